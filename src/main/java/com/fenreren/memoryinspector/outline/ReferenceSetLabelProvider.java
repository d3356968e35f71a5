/*
 * Supplies the icon and text for each cell of a two-column reference set table, chosen by the
 * column index fixed at construction and by whether the row is a class type or an instance.
 */
package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the reference set table
 */
public class ReferenceSetLabelProvider extends ColumnLabelProvider {

	/**
	 * The column index
	 */
	private int columnIndex;

	/**
	 * Label provider constructor
	 * 
	 * @param i
	 *            column index
	 */
	public ReferenceSetLabelProvider(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public Image getImage(Object element) {
		if (columnIndex == 0) {
			if (element instanceof ClassType)
				return MemoryImages.Class_type_Image;
			// else return an instance icon
			return MemoryImages.Instance_Image;
		} else if (columnIndex == 1) {
			// Column 1 always shows the type icon, since its text is a type name for either kind
			// of row.
			return MemoryImages.Class_type_Image;
		}
		return null;
	}

	public String getText(Object element) {
		if (columnIndex == 0) {
			if (element instanceof ClassType)
				return ((ClassType) element).getName();
			// Rows must be ClassType or ObjectInstance; any other element fails this cast.
			return ((ObjectInstance) element).getValue();
		} else if (columnIndex == 1) {
			if (element instanceof ClassType)
				return ((ClassType) element).getName();
			return ((ObjectInstance) element).getType();
		}
		// Columns beyond 1 get no text.
		return null;
	}
}
