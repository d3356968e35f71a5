package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.outline.OutLineController;
import com.fenreren.memoryinspector.outline.actions.ArrayTypeShowAction;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This Action is used to only show the Array Type object on the Compare View.
 * 
 */
public class CompareArrayTypeShowAction extends ArrayTypeShowAction {

	/**
	 * The left controller is 'controller', See the constructor
	 */
	private CompareController rightController;

	/**
	 * CompareController.
	 * 
	 * @param actionName
	 *            the name of the action
	 * @param imageDescriptor
	 *            the icon image representing the action
	 * @param leftController
	 * @param rightController
	 */
	public CompareArrayTypeShowAction(String actionName, ImageDescriptor imageDescriptor, CompareController leftController, CompareController rightController) {
		super(actionName, imageDescriptor, leftController);
		this.rightController = rightController;
	}

	/**
	 * The same filter is applied to both sides, each using its own controller's types, so the
	 * compare trees stay aligned.
	 */
	@Override
	public void run() {
		((CompareController) controller).deselectAndCollapseAll();
		// Both trees are collapsed first so no expanded or selected nodes remain from the previous
		// filter.
		rightController.deselectAndCollapseAll();

		// Calls the method of the super class for the left treeViewer
		super.run();

		// switch to right tree viewer
		OutLineController tmpController = controller;
		// super.run() acts on the inherited 'controller' field, so the right controller is swapped
		// in temporarily. It must be restored afterwards, or later runs would only update the
		// right view.
		controller = rightController;

		// Calls the method of the super class for the right treeViewer
		super.run();

		// Restores the initial Left controller
		controller = tmpController;
	}
}
