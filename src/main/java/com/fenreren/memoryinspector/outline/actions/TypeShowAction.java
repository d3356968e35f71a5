package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.outline.OutLineController;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This Action is used to show the Class Type or Array Type objects on the Outline Viewer.
 * 
 */
public abstract class TypeShowAction extends Action {

	/**
	 * The other ClassType or ArrayType Action
	 */
	protected TypeShowAction otherTypeShowAction;

	/**
	 * the outline viewer controller
	 */
	protected OutLineController controller;

	/**
	 * TypeShowAction.
	 * 
	 * @param actionName
	 *            the name of the action
	 * @param imageDescriptor
	 *            the icon image representing the action
	 * @param controller
	 *            the associated controller
	 */
	public TypeShowAction(String actionName, ImageDescriptor imageDescriptor,
			OutLineController controller) {
		super(actionName);
		this.controller = controller;
		setImageDescriptor(imageDescriptor);
		// to be changed manually: both are selected by default
		setChecked(true);
	}

	/**
	 * Sets the other Action. Necessary to know if both ClassType and arrayTyep
	 * objects have to be shown.
	 * 
	 * @param otherTypeShowAction
	 *            the other {@link ArrayTypeShowAction} or
	 *            {@link ClassTypeShowAction}
	 */
	public void setOtherTypeShowAction(TypeShowAction otherTypeShowAction) {
		// Must be set before run(), which dereferences the other action without a null check.
		this.otherTypeShowAction = otherTypeShowAction;
	}

	/**
	 * Method called when the user trigger the associated action.
	 */
	public void run() {
		// the state of the current action
		boolean actionState = isChecked();
		// the state of the other action
		boolean secondActionState = otherTypeShowAction.isChecked();
		// Filtering always starts from the controller's full list, so rechecking an action brings
		// back types an earlier run hid.
		ClassType[] classTypes = controller.getOutLineClassTypes();

		// Both checked shows every type. One checked shows that action's subset. Neither checked
		// shows an empty tree.
		if (actionState && secondActionState) { // both are chosen
			controller.updateTypeTreeViewer(classTypes);
		} else { // the other is not or this one if not
			if (actionState) { // only the current is chosen
				classTypes = getTypeToShow(classTypes);
			} else if (secondActionState) { // the other is chosen
				// The other action applies its own rule, so each subclass owns exactly one filter.
				classTypes = otherTypeShowAction.getTypeToShow(classTypes);
			} else { // none of both is chosen: the tree view is empty
				// An empty array is passed rather than null, so the viewer update gets a valid
				// input.
				classTypes = new ClassType[0];
			}
			controller.updateTypeTreeViewer(classTypes);
		}
	}

	/**
	 * @param classTypes
	 *            all the classTypes instances of an heap image
	 * @return An array composed by the class types shown by this action.
	 */
	public abstract ClassType[] getTypeToShow(ClassType[] classTypes);
}
