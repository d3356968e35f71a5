/*
 * Loads the plug-in's icons into public static fields that the user interface code can share, all
 * during the class's first initialization. Each entry asks the plug-in activator for a descriptor
 * by file name, and then either keeps that descriptor or turns it straight into an SWT Image.
 * Because every lookup runs in static initializers, Activator.getDefault() must already return the
 * running plug-in before any field here is first read. Otherwise initialization fails, and later
 * uses of the class fail as well. The Images created here live as long as the class, and nothing
 * in this class disposes them.
 */
package com.fenreren.memoryinspector.model;

import com.fenreren.memoryinspector.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Shared images and image descriptors
 */
public class MemoryImages {

    /**
     * Fields typed Image are created once and shared, so users must not dispose them. The fields
     * are not final, so any caller can reassign them.
     */
    public static Image Class_type_Image = Activator.getDefault()
        .getImageDescriptor("class_obj.gif").createImage();//$NON-NLS-1$
    public static Image New_Class_type_Image = Activator.getDefault()
        .getImageDescriptor("new_class.gif").createImage();//$NON-NLS-1$
    public static Image New_Array_type_Image = Activator.getDefault()
        .getImageDescriptor("new_array_obj.gif").createImage();//$NON-NLS-1$
    public static Image New_Instance_Image = Activator.getDefault()
        .getImageDescriptor("new_instances.gif").createImage();//$NON-NLS-1$
    public static Image GC_Instance_Image = Activator.getDefault()
        .getImageDescriptor("gc_instances.gif").createImage();//$NON-NLS-1$
    /**
     * This file is also kept as the descriptor Instance_Image_Descr below, for callers that need a
     * descriptor rather than a ready Image.
     */
    public static Image Instance_Image = Activator.getDefault()
        .getImageDescriptor("all_instances.gif").createImage();//$NON-NLS-1$

    public static Image Array_Type_Image = Activator.getDefault()
        .getImageDescriptor("array_obj.gif").createImage();//$NON-NLS-1$
    /**
     * This file name is looked up three times: once here as an Image, and twice as descriptors
     * (Static_FIELD_IMAGE_DESCRIPTOR and Static_Field_Image_Descr).
     */
    public static Image Static_Field_Image = Activator.getDefault()
        .getImageDescriptor("static_co.gif").createImage();//$NON-NLS-1$
    /**
     * ImageDescriptor fields leave Image creation to the caller. Each createImage call on them
     * yields a new Image that the caller then owns and must dispose.
     */
    public static ImageDescriptor Static_FIELD_IMAGE_DESCRIPTOR = Activator
        .getDefault().getImageDescriptor("static_co.gif");//$NON-NLS-1$
    public static ImageDescriptor RECURSIVE_IMAGE_DESCRIPTOR = Activator
        .getDefault().getImageDescriptor("recursive_co.gif");//$NON-NLS-1$

    public static Image Field_Image = Activator.getDefault().getImageDescriptor(
        "fields_co.gif").createImage();//$NON-NLS-1$
    public static Image Add_Image = Activator.getDefault().getImageDescriptor("add.gif").createImage();//$NON-NLS-1$
    public static Image Delete_Image = Activator.getDefault().getImageDescriptor(
        "delete.gif").createImage();//$NON-NLS-1$
    public static Image Folder_Image = Activator.getDefault()
        .getImageDescriptor("fldr_obj.gif").createImage();//$NON-NLS-1$     
    
    /**
     * Note that this is a descriptor, despite the "Image" in its name.
     */
    public static ImageDescriptor Array_Ico_Image = Activator.getDefault().getImageDescriptor("array_obj_3.gif");//$NON-NLS-1$
    public static Image Tools_Image = Activator.getDefault().getImageDescriptor("tools_obj.gif").createImage();//$NON-NLS-1$
    public static ImageDescriptor Instance_Ico_Image = Activator.getDefault()
        .getImageDescriptor("all_instances_1.gif");//$NON-NLS-1$
    public static ImageDescriptor Instance_Image_Descr = Activator.getDefault().getImageDescriptor(
        "all_instances.gif");//$NON-NLS-1$
    public static ImageDescriptor Class_Task_Co = Activator.getDefault()
        .getImageDescriptor("class_tsk.gif");//$NON-NLS-1$
    public static ImageDescriptor Calle_Co = Activator.getDefault()
    .getImageDescriptor("calle_co.gif");//$NON-NLS-1$
    public static ImageDescriptor Caller_Co = Activator.getDefault()
    .getImageDescriptor("caller_co.gif");//$NON-NLS-1$
    public static ImageDescriptor Static_Field_Image_Descr = Activator
        .getDefault().getImageDescriptor("static_co.gif");//$NON-NLS-1$
    public static ImageDescriptor High_Image_Descr = Activator.getDefault().getImageDescriptor("high_ovr.gif");//$NON-NLS-1$
    public static ImageDescriptor Weak_Image_Descr = Activator.getDefault().getImageDescriptor("weak_ovr.gif");//$NON-NLS-1$
    public static Image Thread_Image = Activator.getDefault().getImageDescriptor("thread_obj.gif").createImage();//$NON-NLS-1$
    public static Image Method_Image = Activator.getDefault().getImageDescriptor("jmeth_obj.gif").createImage();//$NON-NLS-1$
    public static Image Tree_Image = Activator.getDefault()
        .getImageDescriptor("tree_explorer.gif").createImage();//$NON-NLS-1$
    /**
     * The field name says time stamp, but the file loaded is date.gif.
     */
    public static Image Time_Stamp_Image = Activator.getDefault()
    .getImageDescriptor("date.gif").createImage();//$NON-NLS-1$
}
