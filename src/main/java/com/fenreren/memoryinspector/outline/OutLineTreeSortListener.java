package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.SorterManager;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * This class is in charge of sorting elements of the type outline viewer.
 */
public class OutLineTreeSortListener implements Listener {
  private final TreeViewer outLineTreeViewer;

  /**
   * Creates and initializes the sorter.
   * @param treeViewer the type tree viewer to sort.
   */
  public OutLineTreeSortListener (final TreeViewer treeViewer) {
    this.outLineTreeViewer = treeViewer;
  }

  @Override
  public void handleEvent (final Event e) {
    // Compute the new sort direction.
    final Tree typeTree = this.outLineTreeViewer.getTree ();
    final TreeColumn sortColumn = typeTree.getSortColumn ();
    final TreeColumn selectedColumn = (TreeColumn) e.widget;
    final int direction;
    // Clicking the current sort column while it is DOWN flips it to UP. A different column, or one
    // already UP, gives DOWN.
    if (sortColumn == selectedColumn && typeTree.getSortDirection () == SWT.DOWN) {
      direction = SWT.UP;
    } else {
      direction = SWT.DOWN;
    }
    // Assign the new sort column and direction.
    typeTree.setSortColumn (selectedColumn);
    typeTree.setSortDirection (direction);
    this.sortTypeTreeViewer ();
  }

  /**
   * Sorts the type tree viewer using the current sort column and order.
   */
  public void sortTypeTreeViewer () {
    final Tree typeTree = this.outLineTreeViewer.getTree ();
    final int direction = typeTree.getSortDirection ();
    // Scans columns from last to first for the sort column's index. If no column is the sort
    // column, this throws RuntimeException.
    int sortColumnIndex = typeTree.getColumnCount ();
    do {
      if (--sortColumnIndex < 0) {
        throw new RuntimeException ();
      }
    } while (typeTree.getColumn (sortColumnIndex) != typeTree.getSortColumn ());
    final OutLineTreeContentProvider contentProvider = (OutLineTreeContentProvider) this.outLineTreeViewer.getContentProvider ();
    // The provider must know the new column before refresh, so the children it returns are sorted
    // the same way.
    contentProvider.setSortColumnIndexAndDirection (sortColumnIndex, direction);
    final int[] timeStampInterval = contentProvider.getTimeStampIntervaltoDisplay ();
    final ClassType[] input = (ClassType[]) this.outLineTreeViewer.getInput ();
    // Indexes 0 to 3 sort class types. Higher indexes leave their order unchanged and affect only
    // instance sorting in the provider.
    if (sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_TYPE) { // Column Name
      SorterManager.sortClassTypeByName (input, direction);
    } else if (sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_NB_INSTANCES) { // Column Instance count
      SorterManager.sortClassTypeByInstancesCount (input, direction, timeStampInterval);
    } else if (sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_REF_INSTANCES) { // Column Referenced instances
      SorterManager.sortClassTypeByReferencedInstances (input, direction, timeStampInterval);
    } else if (sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_SIZE) { // Column Size
      SorterManager.sortClassTypeByTotalInstancesSize (input, direction, timeStampInterval);
    }
    this.outLineTreeViewer.refresh ();
  }
}
