/*
 * Supplies the text and icon for one column of the outline tree, chosen by the column index given
 * at construction, so the tree needs one instance per column. Each row is either a ClassType or an
 * ObjectInstance. Each switch case decides which of the two kinds it shows a value for, and
 * returns null to leave the cell empty. Type-level counts use the time stamp interval held here,
 * which the caller can replace through setTimeStampIntervaltoDisplay.
 */
package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

public class OutLineTreeColumnLabelProvider extends ColumnLabelProvider {

	// column definition

	public static final int COLUMN_TYPE = 0;
	public static final int COLUMN_NB_INSTANCES = 1;
	public static final int COLUMN_SIZE = 2;
	public static final int COLUMN_REF_INSTANCES = 3;
	public static final int COLUMN_OWNER = 4;
	public static final int COLUMN_METHOD = 5;
	public static final int COLUMN_THREAD = 6;
	/**
	 * Column indices run from 0 to NB_COLUMNS - 1; the controller uses them both as indexes into
	 * its label provider array and as column positions.
	 */
	public static final int NB_COLUMNS = 7;

	/**
	 * column index displayed by this label provider.
	 */
	protected int columnIndex;

	/**
	 * time stamp interval to display the instances in it.
	 */
	protected int[] timeStampIntervaltoDisplay;

	/**
	 * Construction of a label provider that provides a label for a
	 * column of this table.
	 */
	public OutLineTreeColumnLabelProvider(int[] timeStampInterval, int columnIndex) {
		super();
		// The array is kept by reference, so later changes to its two entries show up in the next
		// labels.
		timeStampIntervaltoDisplay = timeStampInterval;
		this.columnIndex = columnIndex;
	}

	/**
	 * Set the time stamp interval.
	 * 
	 * @param timeStampIntervaltoDisplay the timeStampInterval to set
	 */
	public void setTimeStampIntervaltoDisplay(int[] timeStampIntervaltoDisplay) {
		this.timeStampIntervaltoDisplay = timeStampIntervaltoDisplay;
		
	}

	@Override
	public Image getImage(Object element) {

		switch (this.columnIndex) {

		case COLUMN_TYPE:

			if (columnIndex == COLUMN_TYPE) {

				if (element instanceof ClassType) {

					// A type name ending in a bracket, such as int[], marks an array type.
					if (((ClassType) element).getName().endsWith("]")) {
						return MemoryImages.Array_Type_Image;
					}

					return MemoryImages.Class_type_Image;

				} else {
					return MemoryImages.Instance_Image;
				}
			}
		// For a row that is not an instance, this case falls through into the thread case. That
		// case's same test also fails, so null results.
		case COLUMN_METHOD:

			if (element instanceof ObjectInstance) {
				return MemoryImages.Method_Image;
			}
		case COLUMN_THREAD:

			if (element instanceof ObjectInstance) {
				return MemoryImages.Thread_Image;
			}

		}

		return null;
	}

	@Override
	public String getText(Object element) {

		switch (this.columnIndex) {

		case COLUMN_TYPE:

			if (element instanceof ClassType)
				return ((ClassType) element).getName();
			// Any element that is not a ClassType is cast to ObjectInstance, so any other kind of
			// element would raise a ClassCastException.
			return ((ObjectInstance) element).getValue();

		case COLUMN_NB_INSTANCES:

			if (element instanceof ClassType) {

				ClassType classType = (ClassType) element;
				// The cell shows the length of the array the type returns for the current
				// interval.
				int instanceCount = classType.getTimeStampIntervalInstances(
						this.timeStampIntervaltoDisplay).length;
				return "" + instanceCount;
			}
			break;

		case COLUMN_REF_INSTANCES:

			if (element instanceof ClassType) {

				ClassType classType = (ClassType) element;
				int refInstances = classType
						.getReferencedInstances(this.timeStampIntervaltoDisplay);
				return "" + refInstances;
			}

			ObjectInstance instance = (ObjectInstance) element;
			return "" + instance.getReferencedInstancesCount();

		case COLUMN_OWNER:

			if (element instanceof ObjectInstance) {
				// This reuses the instance variable declared in the previous case, since all cases
				// of a switch share one scope.
				instance = (ObjectInstance) element;
				int owner = instance.getOwner();
				return getOwnerString(owner);
			}
			break;

		case COLUMN_METHOD:

			if (element instanceof ObjectInstance) {
				instance = (ObjectInstance) element;
				return instance.getCreatedInMethod();
			}
			break;

		case COLUMN_THREAD:

			if (element instanceof ObjectInstance) {
				instance = (ObjectInstance) element;
				return instance.getCreatedInThread();
			}
			break;

		case COLUMN_SIZE:

			int size;

			if (element instanceof ObjectInstance) {
				instance = (ObjectInstance) element;
				size = instance.getSize();
			} else if (element instanceof ClassType) {

				ClassType classType = (ClassType) element;
				size = classType.getTotalInstancesSize();
			} else
				throw new AssertionError();

			// A size of 0 leaves the cell empty rather than showing 0.
			if (size != 0)
				return "" + size;
			break;

		}

		return null;

	}

	private static String getOwnerString(int owner) {

		// Owner 0 reads as Kernel and any other value as a feature; for example, 3 gives Feature
		// 3.
		if (owner == 0)
			return "Kernel";

		return "Feature " + owner;
	}

}
