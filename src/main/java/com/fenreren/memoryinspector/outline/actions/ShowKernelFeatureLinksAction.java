package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.OutLineController;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class ShowKernelFeatureLinksAction extends FilterAction {

  /**
   * Creates a new filter with a name, an icon and an outline view controller used to access view utilities and its class type filter method.
   * @param actionName the name of the new action.
   * @param imageDescriptor the icon of the new action.
   * @param controller the outline view controller used to access view utilities and its class type filter method.
   */
  public ShowKernelFeatureLinksAction (final String actionName, final ImageDescriptor imageDescriptor, final OutLineController controller) {
    super (actionName, imageDescriptor, controller, true);
  }

  @Override
  public boolean isClassTypeFiltered (final ClassType classType) {
    // Get instances of the class type
    for (final ObjectInstance objectInstance : classType.getObjectInstances ()) {
      // Keep the class type if at least one of its object instances is not filtered.
      if (!this.isObjectInstanceFiltered (objectInstance)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isObjectInstanceFiltered (final ObjectInstance objectInstance) {
    // Only instances with owner 0 can be kept.
    if (objectInstance.getOwner () == 0) {
      // Keep the instance if one of its fields refers to an instance with a positive owner.
      for (final Instance field : objectInstance.getFields ()) {
        // Fields that are not ObjectInstance are ignored. An owner of zero or less does not count
        // as a link.
        if ((field instanceof ObjectInstance) && (((ObjectInstance) field).getOwner () > 0)) {
          return false;
        }
      }
    } else {
      return true;
    }
    return true;
  }
}
