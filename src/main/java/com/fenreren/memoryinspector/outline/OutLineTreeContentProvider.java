package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.model.SorterManager;
import com.fenreren.memoryinspector.outline.actions.FilterAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * This class is in charge of providing all data needed to display the type outline tree viewer.
 */
public class OutLineTreeContentProvider implements ITreeContentProvider {
  /**
   * Interval as [start, end): start is inclusive and end is exclusive, per
   * getTimeStampIntervalInstances. The array is kept as passed, not copied.
   */
  protected int[]                   timeStampIntervaltoDisplay;
  protected int                     sortColumnIndex;
  protected int                     sortDirection;

  protected final OutLineController controller;

  /**
   * Creates and initializes the content provider.
   * @param timeInterval the start and end time stamps used to compute all data displayed on the view tree.
   * @param sortColumnIndex the index of the column used to sort class types.
   * @param sortDirection the direction (SWT.UP or SWT.DOWN) of the sort.
   * @param controller the controller is used to access all filter action.
   */
  public OutLineTreeContentProvider (final int[] timeInterval, final int sortColumnIndex, final int sortDirection, final OutLineController controller) {
    super ();
    this.timeStampIntervaltoDisplay = timeInterval;
    this.sortColumnIndex = sortColumnIndex;
    this.sortDirection = sortDirection;
    this.controller = controller;
  }

  /**
   * Sets the index of the column used to sort items and the sort direction.
   * @param index the index of the sort column.
   * @param direction the sort direction.
   */
  public void setSortColumnIndexAndDirection (final int index, final int direction) {
    this.sortColumnIndex = index;
    this.sortDirection = direction;
  }

  /**
   * Sets the start and end time stamps used to compute data displayed in the view tree's columns.
   * @param timeInterval the start and end time stamps used to compute data.
   */
  public void setTimeStampInterval (final int[] timeInterval) {
    this.timeStampIntervaltoDisplay = timeInterval;
  }

  /**
   * Returns the start and end time stamps used to compute data displayed in the view tree's columns.
   * @return the time line time stamp interval to display in views.
   */
  public int[] getTimeStampIntervaltoDisplay () {
    return this.timeStampIntervaltoDisplay;
  }

  @Override
  public Object[] getChildren (final Object parentElement) {
    final ClassType classType = (ClassType) parentElement;
    ObjectInstance[] children = classType.getTimeStampIntervalInstances (this.timeStampIntervaltoDisplay);
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and filters
    // remove elements through its iterator.
    final List<ObjectInstance> childrenList = new ArrayList<> (Arrays.asList (children));
    // Filter
    for (final FilterAction action : this.controller.getFilterActions ()) {
      if (action.isChecked ()) {
        action.filterObjectInstances (childrenList);
      }
    }
    children = childrenList.toArray (new ObjectInstance[childrenList.size ()]);
    // Sort by the selected column
    if (this.sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_TYPE) { // Column ID
      SorterManager.sortObjectInstanceByID (children, this.sortDirection);
    } else if (this.sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_REF_INSTANCES) {
      SorterManager.sortObjectInstanceByReferencedInstances (children, this.sortDirection);
    }
    if (this.sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_OWNER) {
      SorterManager.sortObjectInstanceByOwner (children, this.sortDirection);
    }
    if (this.sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_METHOD) {
      SorterManager.sortObjectInstanceByMethodCreator (children, this.sortDirection);
    }
    if (this.sortColumnIndex == OutLineTreeColumnLabelProvider.COLUMN_THREAD) {
      SorterManager.sortObjectInstanceByThread (children, this.sortDirection);
    }
    return children;
  }

  @Override
  public Object getParent (final Object element) {
    // Parents are not tracked, so this returns null for every element.
    return null;
  }

  @Override
  public boolean hasChildren (final Object element) {
    // Counts all instances of the type, ignoring the time interval and filters used in
    // getChildren. A type can therefore report children yet yield an empty array.
    if (element instanceof ClassType) {
      if (((ClassType) element).getObjectInstances ().size () > 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object[] getElements (final Object inputElement) {
    // The input must be an Object[], or this cast throws ClassCastException. The sort listener
    // reads it back as ClassType[].
    return (Object[]) inputElement;
  }

  @Override
  public void dispose () {}

  @Override
  public void inputChanged (final Viewer viewer, final Object oldInput, final Object newInput) {}

  /**
   * Returns an array containing all Object instance of a list in the time stamps interval.
   * @param objectInstances the collection of object instance to filter.
   * @return an array containing all Object instance of the list in the time stamps interval.
   */
  public ObjectInstance[] getTimeStampIntervalInstances (final ArrayList<ObjectInstance> objectInstances) {
    ObjectInstance instance;
    int timeStamp;
    final int instanceCount = objectInstances.size ();
    final ArrayList<ObjectInstance> timeStampIntervalInstances = new ArrayList<> ();
    int i = -1;
    while (++i < instanceCount) {
      instance = objectInstances.get (i);
      timeStamp = instance.getCreateAt ();
      // For interval [10, 20], instances created at 10 through 19 are kept, and one created at 20
      // is dropped.
      if (timeStamp >= this.timeStampIntervaltoDisplay[0] && timeStamp < this.timeStampIntervaltoDisplay[1]) {
        timeStampIntervalInstances.add (instance);
      }
    }
    return timeStampIntervalInstances.toArray (new ObjectInstance[0]);
  }
}
