package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.OutLineController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Base of the outline filter toggles. Each filter removes class types, and when built as an
 * instance filter it also removes object instances from a type's children.
 */
public abstract class FilterAction extends Action {
  protected OutLineController controller;
  private final boolean       isInstanceFilter;

  /**
   * Creates a new filter with a name, an icon, an outline view controller used to access view utilities and its class type filter method.
   * @param actionName the name of the new action.
   * @param imageDescriptor the icon of the new action.
   * @param controller the outline view controller used to access view utilities and its class type filter method.
   * @param isInstanceFilter defines if the action is a class type filter or an object instance filter.
   */
  public FilterAction (final String actionName, final ImageDescriptor imageDescriptor, final OutLineController controller,
      final boolean isInstanceFilter) {
    super (actionName);
    this.controller = controller;
    this.isInstanceFilter = isInstanceFilter;
    this.setImageDescriptor (imageDescriptor);
    // Starts unchecked, so no filter applies until toggled.
    this.setChecked (false);
  }

  /**
   * Returns true if the action is an OBJECT INSTANCE FILTER, false if it is a CLASS TYPE FILTER.
   * @return true if the action is an OBJECT INSTANCE FILTER, false if it is a CLASS TYPE FILTER.
   */
  public boolean isInstanceFilter () {
    return this.isInstanceFilter;
  }

  @Override
  public void run () {
    // Get the class type array
    ClassType[] classTypes = this.controller.getOutLineClassTypes ();
    // Copied into an ArrayList because a list from Arrays.asList cannot remove elements.
    final List<ClassType> classTypesList = new ArrayList<> (Arrays.asList (classTypes));
    // Filter
    for (final FilterAction action : this.controller.getFilterActions ()) {
      if (action.isChecked ()) {
        action.filterClassTypes (classTypesList);
      }
    }
    classTypes = classTypesList.toArray (new ClassType[classTypesList.size ()]);
    // Update
    this.controller.updateTypeTreeViewer (classTypes);
  }

  /**
   * Filters a collection of class types.
   * @param classTypes the collection to filter.
   */
  public void filterClassTypes (final List<ClassType> classTypes) {
    // Removes through the iterator, so the list can shrink while it is being walked without
    // ConcurrentModificationException.
    final Iterator<ClassType> iterator = classTypes.iterator ();
    while (iterator.hasNext ()) {
      final ClassType classType = iterator.next ();
      if (this.isClassTypeFiltered (classType)) {
        iterator.remove ();
      }
    }
  }

  /**
   * Filters a collection of object instance.
   * @param objectInstances the collection to filter.
   */
  public void filterObjectInstances (final List<ObjectInstance> objectInstances) {
    // Filters built with isInstanceFilter false never remove instances, whatever
    // isObjectInstanceFiltered returns.
    if (this.isInstanceFilter) {
      final Iterator<ObjectInstance> iterator = objectInstances.iterator ();
      while (iterator.hasNext ()) {
        final ObjectInstance instance = iterator.next ();
        if (this.isObjectInstanceFiltered (instance)) {
          iterator.remove ();
        }
      }
    }
  }

  /**
   * Returns true if the class type is rejected by the filter otherwise returns false.
   * @param classType the class type to test.
   * @return true if the class type is rejected by the filter otherwise returns false.
   */
  public abstract boolean isClassTypeFiltered (final ClassType classType);

  /**
   * Returns true if the object instance is rejected by the filter otherwise returns false.
   * @param objectInstance the object instance to test.
   * @return true if the object instance is rejected by the filter otherwise returns false.
   */
  public boolean isObjectInstanceFiltered (final ObjectInstance objectInstance) {
    // By default every instance is kept.
    return false;
  }
}
