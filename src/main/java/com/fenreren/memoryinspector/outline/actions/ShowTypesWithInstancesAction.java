package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.outline.OutLineController;

import org.eclipse.jface.resource.ImageDescriptor;

public class ShowTypesWithInstancesAction extends FilterAction {

  /**
   * Creates a new filter with a name, an icon and an outline view controller used to access view utilities and its class type filter method.
   * @param actionName the name of the new action.
   * @param imageDescriptor the icon of the new action.
   * @param controller the outline view controller used to access view utilities and its class type filter method.
   */
  public ShowTypesWithInstancesAction (final String actionName, final ImageDescriptor imageDescriptor, final OutLineController controller) {
    super (actionName, imageDescriptor, controller, false);
  }

  @Override
  public boolean isClassTypeFiltered (final ClassType classType) {
    // Removes types that have no instances at all. All instances count, so a type whose instances
    // all fall outside the time interval is still kept.
    return classType.getObjectInstances ().isEmpty ();
  }
}
