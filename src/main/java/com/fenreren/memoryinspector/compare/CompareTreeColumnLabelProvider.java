/*
 * Chooses icons and colors for rows of a heap comparison tree so that class types and instances
 * found only in the older dump read as removed, and those only in the newer dump read as added.
 * The side is decided by comparing the controller's heap by reference with
 * HeapDumpFileCompare.oldHeap; any other heap is treated as the newer one. Each check first tests
 * the whole-type sets gcTypes or newTypes, then finds the same-named type in the other dump and
 * asks getDiffInstances for the instances that differ.
 */
package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.OutLineTreeColumnLabelProvider;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * this class provides CompareTree labels images and color .
 * 
 *
 * 
 * @see OutLineTreeColumnLabelProvider
 * 
 */
public class CompareTreeColumnLabelProvider extends OutLineTreeColumnLabelProvider {

	private final CompareController controller;

	/**
	 * {@inheritDoc}
	 */
	public CompareTreeColumnLabelProvider(int[] timeStampInterval, int columnIndex, CompareController controller) {
		super(timeStampInterval, columnIndex);
		// The controller is kept so each call reads its current heap, which decides which side of
		// the comparison the row belongs to.
		this.controller = controller;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image getImage(Object element) {
		HeapDump heap = controller.getHeap();
		switch (columnIndex) {
			case 0:
				if (element instanceof ClassType){
					
					ClassType classType= (ClassType) element;
					String typeName = classType.getName();
					Image defaultImage=null;
					// A type name ending in ']' is taken as an array type, so "int[]" gets the
					// array icon.
					if (typeName.endsWith("]")) {
						defaultImage=MemoryImages.Array_Type_Image;
					}
					else{
						defaultImage=MemoryImages.Class_type_Image;
					}
					
					if (heap==HeapDumpFileCompare.oldHeap) {
						if (HeapDumpFileCompare.gcTypes.contains(classType)) {
							// garbage collected class type: decorate with the delete icon
							ImageDescriptor imgDescriptor =  Activator.getDefault().getImageDescriptor("del.gif");
							// The overlay image with the delete icon in the top-right corner is made
							// once by the shared resource manager and reused on every repaint.
							DecorationOverlayIcon overlayIcon = new DecorationOverlayIcon(defaultImage, imgDescriptor,IDecoration.TOP_RIGHT);
							return JFaceResources.getResources().createImage(overlayIcon);
						}
					}
					else{
						// On the new side an added type gets its own icon instead of a decorated
						// overlay.
						if (HeapDumpFileCompare.newTypes.contains(classType)) {
							if (typeName.endsWith("]")) {
								return MemoryImages.New_Array_type_Image;
							}
							return MemoryImages.New_Class_type_Image;
						}
					}
					return defaultImage;
				}
				else {
					// Any column-0 element that is not a ClassType is cast to ObjectInstance, so
					// only these two kinds may appear in the tree.
					ObjectInstance instance=(ObjectInstance) element;
					ClassType classType = instance.getClassType();
					String typeName = classType.getName();
					
					if (heap==HeapDumpFileCompare.oldHeap) {
						if (HeapDumpFileCompare.gcTypes.contains(classType)) {
							return MemoryImages.GC_Instance_Image;
						}

						// The type itself is still present, so the instance is checked against the
						// same-named type of the new dump.
						ClassType[] newheapClassTypes = HeapDumpFileCompare.newHeap.getClassTypes();
						ClassType newheapClassType = HeapDumpFileCompare.getTypeByName(newheapClassTypes, typeName);

						ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(classType, newheapClassType);
						if (gcInstances.contains(instance)) {
							return MemoryImages.GC_Instance_Image;
						}
						return MemoryImages.Instance_Image;
					}
					else{
						if (HeapDumpFileCompare.newTypes.contains(classType)) {
							return MemoryImages.New_Instance_Image;
						}
						// Mirrors the old-side check: the instance is compared against the
						// same-named type of the old dump.
						ClassType[] oldheapClassTypes = HeapDumpFileCompare.oldHeap.getClassTypes();
						ClassType oldheapClassType = HeapDumpFileCompare.getTypeByName(oldheapClassTypes, typeName);
						ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(classType, oldheapClassType);
						if (newInstances.contains(instance)) {
							return MemoryImages.New_Instance_Image;
						}
						return MemoryImages.Instance_Image;
					}
				}
			// Cases 5 and 6 have no break: a non-instance row in column 5 falls through the
			// column-6 test to default and gets no image.
			case 5:
				if (element instanceof ObjectInstance){
					return MemoryImages.Method_Image;
				}
			case 6:
				if (element instanceof ObjectInstance){
					return MemoryImages.Thread_Image;
				}
			default:
				return null;
		}
	}


	/**
	 * provides background color value according to element value
	 */
	@Override
	public Color getBackground(Object element) {
		HeapDump heap = controller.getHeap();

		// Only type rows get a background, in every column; instance rows and unchanged types
		// return null and keep the viewer default.
		if (element instanceof ClassType) {
			
			ClassType indexedType = (ClassType) element;
			String currentTypeName = indexedType.getName();
			
			if (heap==HeapDumpFileCompare.oldHeap) {
				if (HeapDumpFileCompare.gcTypes.contains(indexedType)) {
					return getBackgroundColorRemoved();
				}

				ClassType[] newheapClassTypes = HeapDumpFileCompare.newHeap.getClassTypes();
				ClassType newheapClassType = HeapDumpFileCompare.getTypeByName(newheapClassTypes, currentTypeName);

				ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(indexedType, newheapClassType);
				// One differing instance is enough to tint the whole type row; if getDiffInstances
				// returns a list of size 1, the row on the old side turns light red.
				if(gcInstances.size()>0) {
					return getBackgroundColorRemoved();
				}
			}
			else{
				if (HeapDumpFileCompare.newTypes.contains(indexedType)) {
					return getBackgroundColorAdded();
				}

				ClassType[] oldheapClassTypes = HeapDumpFileCompare.oldHeap.getClassTypes();
				ClassType oldheapClassType = HeapDumpFileCompare.getTypeByName(oldheapClassTypes, currentTypeName);

				ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(indexedType, oldheapClassType);
				if(newInstances.size()>0) {
					return getBackgroundColorAdded();
				}
			}
		}
		return null;
	}

	/**
	 * provides foreground color value according to element value
	 */
	@Override
	public Color getForeground(Object element) {
		HeapDump heap = controller.getHeap();
		// Instance text colors apply to the name column only; other columns keep the default text
		// color.
		if(columnIndex==0) {
			if (element instanceof ObjectInstance) {

				ObjectInstance indexedInstance = (ObjectInstance) element;
				ClassType instanceParentType = indexedInstance.getClassType();
				String instanceParentTypeName = instanceParentType.getName();

				if (heap==HeapDumpFileCompare.oldHeap) {
					if (HeapDumpFileCompare.gcTypes.contains(instanceParentType)) {
						return getForegroundColorRemoved();
					}

					ClassType[] newheapClassTypes = HeapDumpFileCompare.newHeap.getClassTypes();
					ClassType newheapClassType = HeapDumpFileCompare.getTypeByName(newheapClassTypes, instanceParentTypeName);

					ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(instanceParentType, newheapClassType);
					if (gcInstances.contains(indexedInstance)) {
						return getForegroundColorRemoved();
					}
				}
				else{
					if (HeapDumpFileCompare.newTypes.contains(instanceParentType)) {
						return getForegroundColorAdded();
					}


					ClassType[] oldheapClassTypes = HeapDumpFileCompare.oldHeap.getClassTypes();
					ClassType oldheapClassType = HeapDumpFileCompare.getTypeByName(oldheapClassTypes, instanceParentTypeName);

					ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(instanceParentType, oldheapClassType);

					if(newInstances.contains(indexedInstance)) {
						return getForegroundColorAdded();
					}
				}
			}
		}
		return null;
	}


	/**
	 * get red Color for foreground
	 * @return
	 */
	public static  Color getForegroundColorRemoved(){
		// Each call creates a new Color on the default display from fixed RGB values.
		return new Color(Display.getDefault(),236, 75, 75);
	}

	/**
	 * get light green Color for background
	 * @return
	 */
	public static  Color getBackgroundColorAdded() {
		return new Color(Display.getDefault(),173, 236, 173);
	}

	/**
	 * get dark Green Color for foreground
	 * @return
	 */
	public static  Color getForegroundColorAdded(){
		return new Color(Display.getDefault(),62, 150, 31);
	}

	/**
	 * get light red Color for background
	 * @return
	 */
	public static  Color getBackgroundColorRemoved() {
		return new Color(Display.getDefault(),236, 173, 173);
	}


}
