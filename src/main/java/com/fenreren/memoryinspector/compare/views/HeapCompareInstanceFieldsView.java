/*
 * Shows the fields of one object instance side by side as it appears in an old heap and a new
 * heap, in a tree with four columns: name, type, old value and new value.
 * displayHeapCompareInstanceFields stores both instances in fields that the inner content and
 * label providers read, then makes the viewer's input a one-element array whose single root stands
 * for the instance. The content provider turns that root into Field rows by pairing each field's
 * old and new values by name. One label provider per column draws the text and icons. Background
 * colours mark rows as removed, added or changed. createPartControl must run first, because it
 * creates the viewer that the display method uses.
 */
package com.fenreren.memoryinspector.compare.views;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.compare.CompareTreeColumnLabelProvider;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * This class is used to create the Fields View, which contains the informations about fields of the selected instance.
 */
public class HeapCompareInstanceFieldsView extends ViewPart
{
    /**
     * Created in createPartControl, so it is null until the part's controls exist.
     */
    private TreeViewer fieldsTreeViewer;

    /**
     * Shared with the inner provider classes. They compare elements against these two fields by
     * identity to tell the root row from Field rows.
     */
    private ObjectInstance oldHeapInstance;
    private ObjectInstance newHeapInstance;
    
    
    /**
     * This method fill the table with objects informations.
     * @param oldHeapInstance the instance in the old heap, or null.
     * @param newHeapInstance the instance in the new heap, or null.
     */
    public void displayHeapCompareInstanceFields(ObjectInstance oldHeapInstance, ObjectInstance newHeapInstance) 
    {
        // The fields are set before setInput because setInput makes the viewer ask the providers
        // for children and labels, and those read these fields.
        this.oldHeapInstance = oldHeapInstance;
        this.newHeapInstance = newHeapInstance;

        // The new instance is preferred as the root, and the old one is used only when no new one
        // exists. If both are null, the input is left unchanged.
        if (newHeapInstance != null)
        {
            fieldsTreeViewer.setInput(new Object[] {newHeapInstance});
        }
        else if (oldHeapInstance != null)
        {
            fieldsTreeViewer.setInput(new Object[] {oldHeapInstance});
        }
        // Level 2 shows the root together with its Field rows. Field rows never have children, so
        // nothing deeper exists.
        fieldsTreeViewer.expandToLevel(2);
    }

    public HeapCompareInstanceFieldsView()
    {
    }

    @Override
    public void createPartControl(Composite parent)
    {
        // A single-column grid with no side or bottom margins lets the tree fill the whole part.
        GridLayout gridLayout = new GridLayout(1,false);
        gridLayout.marginWidth = 0;
        gridLayout.marginTop = 5;
        gridLayout.marginHeight = 0;
        parent.setLayout(gridLayout);

        // Create tree
        fieldsTreeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        fieldsTreeViewer.getTree().setLinesVisible(true);
        fieldsTreeViewer.getTree().setHeaderVisible(true);
        fieldsTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Configure columns
        TreeViewerColumn fieldNameColumn = new TreeViewerColumn(fieldsTreeViewer, SWT.LEFT | SWT.NONE);
        // The order in which columns are created fixes the indices 0 to 3 that are passed to the
        // label providers below.
        fieldNameColumn.getColumn().setText("Fields");
        fieldNameColumn.getColumn().setWidth(250);
        TreeViewerColumn typeColumn = new TreeViewerColumn(fieldsTreeViewer, SWT.LEFT | SWT.NONE);
        typeColumn.getColumn().setText("Type");
        typeColumn.getColumn().setWidth(400);
        TreeViewerColumn oldHeapvalueColumn = new TreeViewerColumn(fieldsTreeViewer, SWT.RIGHT | SWT.NONE);
        oldHeapvalueColumn.getColumn().setText("Old value");
        oldHeapvalueColumn.getColumn().setWidth(170);
        TreeViewerColumn newHeapvalueColumn = new TreeViewerColumn(fieldsTreeViewer, SWT.RIGHT | SWT.NONE);
        newHeapvalueColumn.getColumn().setText("New value");
        newHeapvalueColumn.getColumn().setWidth(170);

        // Configure providers
        fieldsTreeViewer.setContentProvider(new HeapCompareInstanceFieldContentProvider());
        // Each provider is given its column's position. getText, getImage and getBackground all
        // branch on that index, so the index must match the column order above.
        fieldNameColumn.setLabelProvider(new HeapCompareInstanceFieldLabelProvider(0));
        typeColumn.setLabelProvider(new HeapCompareInstanceFieldLabelProvider(1));
        oldHeapvalueColumn.setLabelProvider(new HeapCompareInstanceFieldLabelProvider(2));
        newHeapvalueColumn.setLabelProvider(new HeapCompareInstanceFieldLabelProvider(3));
    }

    @Override
    public void setFocus()
    {
    }

    /**
     * This class represents the content provider for the fields tab.
     */
    public class HeapCompareInstanceFieldContentProvider implements ITreeContentProvider 
    {
        @Override
        public Object[] getElements(Object inputElement)
        {
            // The input is always the Object[] built in displayHeapCompareInstanceFields, so its
            // single element becomes the root row.
            return (Object[]) inputElement;
        }

        @Override
        public void dispose()
        {
        }
        

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
        
        @Override
        public Object[] getChildren(Object parentElement)
        {
            // The rows are built from the shared instance fields and not from parentElement.
            // Static fields come first, then instance fields.
            ArrayList<Field> children = new ArrayList<Field>();
            
            ArrayList<Instance> oldHeapInstancestaticFields = null;
            ArrayList<String> oldHeapInstancestaticFieldsNames = null;
            ArrayList<Instance> oldHeapInstanceFields = null;
            ArrayList<String> oldHeapInstanceFieldsNames= null;

            // The old heap's lists are loaded only when an old instance exists. The old-only
            // branch below reads them when there is no new instance.
            if (oldHeapInstance != null)
            {
                oldHeapInstancestaticFields = oldHeapInstance.getClassType().getStaticFields();
                oldHeapInstancestaticFieldsNames = oldHeapInstance.getClassType().getStaticFieldsNames();
                oldHeapInstanceFields = oldHeapInstance.getFields();
                oldHeapInstanceFieldsNames = oldHeapInstance.getFieldsNames();
            }
            
            // The new instance's field lists decide which rows appear and in what order. A field
            // that exists only in the old heap gets no row. For example, new static names [a, b]
            // and old names [b, c] give the rows a (old null) and b (both values), and c is left
            // out.
            if (newHeapInstance != null)
            {
                ArrayList<Instance> newHeapInstancestaticFields = newHeapInstance.getClassType().getStaticFields();
                ArrayList<String> newHeapInstancestaticFieldsNames = newHeapInstance.getClassType().getStaticFieldsNames();
                ArrayList<Instance> newHeapInstanceFields = newHeapInstance.getFields();
                ArrayList<String> newHeapInstanceFieldsNames = newHeapInstance.getFieldsNames();
                
                // Filling the tree with new heap and old heap fields
                int staticFieldsSize = newHeapInstancestaticFields.size();
                int fieldSize = newHeapInstanceFields.size();
                // Starting at -1 with a pre-increment visits indices 0 to size-1, and an empty
                // list runs no iterations. Names and values are read at the same index, so the two
                // lists are expected to line up.
                for (int staticIndex=-1; ++staticIndex<staticFieldsSize; )
                {
                    String fieldName = newHeapInstancestaticFieldsNames.get(staticIndex);
                    Instance fieldNewValue = newHeapInstancestaticFields.get(staticIndex);
                    Instance fieldOldValue = null;
                    
                    if (oldHeapInstance != null)
                    {
                        // Old values are matched by name with indexOf, not by position, so a field
                        // at a different index in the old dump still pairs up. If names repeat,
                        // the first occurrence wins.
                        int index = oldHeapInstancestaticFieldsNames.indexOf(fieldName);
                        if (index != -1)
                        {
                            fieldOldValue = oldHeapInstancestaticFields.get(index);
                        }
                    }
                    // isStatic true makes column 0 draw the field icon with the static overlay.
                    Field field = new Field(fieldName, true, fieldOldValue, fieldNewValue);
                    children.add(field);
                }
                for (int instanceIndex=-1; ++instanceIndex<fieldSize; )
                {
                    String fieldName = newHeapInstanceFieldsNames.get(instanceIndex);
                    Instance fieldNewValue = newHeapInstanceFields.get(instanceIndex);
                    Instance fieldOldValue = null;

                    if (oldHeapInstance != null)
                    {
                        // Instance fields are matched against the old instance's own field names,
                        // kept apart from the static names.
                        int index = oldHeapInstanceFieldsNames.indexOf(fieldName);
                        if (index != -1)
                        {
                            fieldOldValue = oldHeapInstanceFields.get(index);
                        }
                    }
                    Field field = new Field(fieldName, false, fieldOldValue, fieldNewValue);
                    children.add(field);
                }
            }
            else
            {
                // Only the old heap
                int staticFieldsSize = oldHeapInstancestaticFields.size();
                int fieldSize = oldHeapInstanceFields.size();
                for (int staticIndex=-1; ++staticIndex<staticFieldsSize; )
                {
                    String fieldName = oldHeapInstancestaticFieldsNames.get(staticIndex);
                    Instance fieldOldValue = oldHeapInstancestaticFields.get(staticIndex);
                    Field field = new Field(fieldName, true, fieldOldValue, null);
                    children.add(field);
                }
                for (int instanceIndex=-1; ++instanceIndex<fieldSize; )
                {
                    String fieldName = oldHeapInstanceFieldsNames.get(instanceIndex);
                    Instance fieldOldValue = oldHeapInstanceFields.get(instanceIndex);
                    Field field = new Field(fieldName, false, fieldOldValue, null);
                    children.add(field);
                }
            }
            
            // When no fields exist, one placeholder row is added. Its name doubles as a marker
            // that getText checks in the value columns, and because both its values are null,
            // column 0 shows no icon for it.
            if (children.size() == 0)
            {
                children.add(new Field("<no fields>", false, null, null));
            }
            return children.toArray();
        }

        @Override
        public Object getParent(Object element)
        {
            // Parents are not tracked, so every element reports null.
            return null;
        }

        @Override
        public boolean hasChildren(Object element)
        {
            // Only the root, recognised by identity, can be expanded. Field rows are leaves even
            // when their value is an object, so nested objects cannot be opened here.
            if ((element == newHeapInstance) || (element == oldHeapInstance))
            {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Represents a field
     */
    public class Field
    {
        /**
         * This text is shown in column 0 and is also compared against the placeholder marker in
         * the value columns.
         */
        String name;
        boolean isStatic;
        /**
         * A null value means the field was not found in that heap's instance, or that heap has no
         * instance. Both values are null only on the placeholder row.
         */
        Instance oldValue;
        Instance newValue;

        public Field(String name, boolean isStatic, Instance oldValue, Instance newValue) 
        {
            super();
            this.name = name;
            this.isStatic = isStatic;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }
    
    /**
     * This class represents a label provider for the fields tab.
     */
    public class HeapCompareInstanceFieldLabelProvider extends ColumnLabelProvider
    {
        /**
         * 0 is the field name, 1 the type, 2 the old value and 3 the new value.
         */
        private final int columnIndex;
        
        /**
         * The constructor.
         * @param columnIndex index of the current column.
         */
        public HeapCompareInstanceFieldLabelProvider(int columnIndex) 
        {
            this.columnIndex = columnIndex;
        }
        
        @Override
        public Image getImage(Object element)
        {
            // The root and non-static fields get the plain field icon, and static fields get the
            // overlaid icon. The placeholder matches no case and falls through to return null.
            if (columnIndex == 0)
            {
                if ((element == newHeapInstance) || (element == oldHeapInstance)) 
                {
                    return MemoryImages.Field_Image;
                }
                // Any element that is not the root is taken to be a Field.
                Field field = (Field)element;
                if (field.isStatic) 
                {
                    // The static overlay sits in the top right of the field icon. The shared resource manager makes that image once for every row.
                    return JFaceResources.getResources().createImage(new DecorationOverlayIcon(MemoryImages.Field_Image, Activator.getDefault().getImageDescriptor("static_co.gif"), IDecoration.TOP_RIGHT));
                }
                else if ((field.oldValue == null) && (field.newValue == null))
                {
                    // do nothing
                }
                else
                {
                    return MemoryImages.Field_Image;
                }
            }
            // An array icon is chosen when the type string ends with "]", and a class icon
            // otherwise. For Field rows an icon appears only when a value is an ObjectInstance,
            // with the new value checked first. Other values, and the type "unknown", get no icon.
            if (columnIndex == 1)
            {
                if ((element == newHeapInstance) || (element == oldHeapInstance)) 
                {
                    String type = ((ObjectInstance)element).getType();
                    if (type.endsWith("]"))
                    {
                        return MemoryImages.Array_Type_Image;       
                    }
                    return MemoryImages.Class_type_Image;
                }
                else 
                {
                    Field field = (Field)element;
                    if ((field.newValue instanceof ObjectInstance) || (field.oldValue instanceof ObjectInstance))
                    {
                        String type;
                        if (field.newValue instanceof ObjectInstance)
                        {
                            type = field.newValue.getType();                            
                        }
                        else
                        {
                            type = field.oldValue.getType();
                        }
                        if (type.endsWith("]"))
                        {
                            return MemoryImages.Array_Type_Image;       
                        }
                        else if (!type.equals("unknown"))
                        {
                            return MemoryImages.Class_type_Image;       
                        }
                    }
                }                
            }
            return null;
        }

        @Override
        public String getText(Object element)
        {
            if (columnIndex == 0)
            {
                // The root row is labelled "this", whichever heap it came from.
                if ((element == newHeapInstance) || (element == oldHeapInstance))
                {
                    return "this";
                }
                else
                {
                    return  ((Field)element).name;
                }
            }
            else if (columnIndex == 1)
            {
                String type = "<none>";
                if ((element == newHeapInstance) || (element == oldHeapInstance))
                {
                    type = ((ObjectInstance)element).getType();
                }
                else
                {
                    Field field = (Field)element;
                    // The new heap's type is preferred. The old type is shown only for a field
                    // missing from the new heap.
                    if (field.newValue != null)
                    {
                        type = field.newValue.getType();
                    }
                    else if (field.oldValue != null)
                    {
                        type = field.oldValue.getType();
                    }
                }
                return type;
            }
            else if (columnIndex == 2)
            {
                String oldValue = null;
                // On the root row this column shows the old instance's own value, or null when
                // there is no old instance.
                if ((element == newHeapInstance) || (element == oldHeapInstance))
                {
                    if (oldHeapInstance != null)
                    {
                        oldValue = oldHeapInstance.getValue();
                    }
                }
                else
                {
                    Field field = (Field)element;
                    if (field.oldValue != null)
                    {
                        oldValue = field.oldValue.getValue();
                    }
                    else if (field.name.equals("<no fields>"))
                    {
                        oldValue = "<none>";
                    }
                }
                
                return oldValue;
            }
            else if (columnIndex == 3)
            {
                String newValue = null;
                // This mirrors the old value column but reads the new instance or the field's new
                // value.
                if ((element == newHeapInstance) || (element == oldHeapInstance))
                {
                    if (newHeapInstance != null)
                    {
                        newValue = newHeapInstance.getValue();
                    }
                }
                else
                {
                    Field field = (Field)element;
                    if (field.newValue != null)
                    {
                        newValue = field.newValue.getValue();
                    }
                    else if (field.name.equals("<no fields>"))
                    {
                        newValue = "<none>";
                    }
                }
                return newValue;
            }
            return null;
        }
        
        @Override
        public Color getBackground(Object element) 
        {
            // The root row is never coloured. Only Field rows get a background, chosen by which
            // heaps are present and whether the values differ.
            if (element instanceof Field) 
            {
                // With no new instance, every row is marked removed in all columns except the new
                // value column, which stays plain.
                if (newHeapInstance == null)
                {
                    // All the members have been removed
                    if (columnIndex==3)
                    {
                        return null;
                    }
                    return CompareTreeColumnLabelProvider.getBackgroundColorRemoved();
                } 
                else 
                {
                    // With no old instance, every row is marked added in all columns except the
                    // old value column, which stays plain.
                    if (oldHeapInstance == null)
                    {
                        // All the members have been created
                        if (columnIndex==2)
                        {
                            return null;
                        }
                        return CompareTreeColumnLabelProvider.getBackgroundColorAdded();
                    }
                    else 
                    {
                        Field field = (Field)element;
                        // A missing side counts as "", so a field present in only one heap with a
                        // non-empty value counts as different. For example, old "3" and new "4"
                        // differ, and absent against "5" becomes "" against "5", which also
                        // differs.
                        String oldValue = "";
                        String newValue = "";
                        if (field.oldValue != null)
                        {
                            oldValue = field.oldValue.getValue();
                        }
                        if (field.newValue != null)
                        {
                            newValue = field.newValue.getValue();
                        }
                        // Any difference uses the added colour across the whole row. Equal values,
                        // including two missing ones, leave the row uncoloured.
                        if (!oldValue.equals(newValue))
                        {
                            return CompareTreeColumnLabelProvider.getBackgroundColorAdded();
                        }
                    }
                }
            }
            return null;
        }
    }
}
