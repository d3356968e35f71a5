package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.model.SorterManager;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sort the reference set table class type and their instance
 * 
 */
public class ReferenceSetTableSortListener implements Listener {

	/**
	 * Reference viewer
	 */
	private TableViewer referenceSetTableViewer;

	/**
	 * @param referenceSetTableViewer
	 */
	ReferenceSetTableSortListener(TableViewer referenceSetTableViewer) {
		this.referenceSetTableViewer = referenceSetTableViewer;
	}

	/**
	 * Handles that an event has occurred
	 * 
	 * @param event
	 */
	public void handleEvent(Event event) {
		Table table = referenceSetTableViewer.getTable();
		TableColumn sortColumn = table.getSortColumn();
		// Get the selected column
		TableColumn selectedColumn = (TableColumn) event.widget;

		// determine new sort column and direction
		int dir;
		// Clicking the current sort column while it is descending switches to ascending. Any other
		// click, including on a new column, starts with SWT.DOWN.
		if (sortColumn == selectedColumn && table.getSortDirection() == SWT.DOWN) {
			dir = SWT.UP;
		} else {
			dir = SWT.DOWN;
		}
		// Assign the sort criteria to the selected table (table.setSortColumn)
		// along with the sort order (table.setSortDirection)
		table.setSortColumn(selectedColumn);
		table.setSortDirection(dir);
		// Sort the table with the new criteria
		sortReferenceSetTable();
	}

	/**
	 * Sort the Table according to the selected column.
	 */
	public void sortReferenceSetTable() {
		// The input must be an Object[]. The sorted result is not set back as input, so the
		// displayed order relies on this array being reordered.
		Object[] elements = (Object[]) referenceSetTableViewer.getInput();
		Table table = referenceSetTableViewer.getTable();
		int dir = table.getSortDirection();

		// Column 0 sorts types and instances by their own label. Any other column sorts by type
		// name, and so does the case where no sort column is set yet.
		if (table.getColumn(0) == table.getSortColumn()) {
			SorterManager.sortClassTypeAndInstanceArray(elements, dir);
		} else {
			SorterManager.sortClassTypeAndInstanceByTypeName(elements, dir);
		}
		referenceSetTableViewer.refresh();
	}
}
