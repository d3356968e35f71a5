package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.outline.OutLineController;
import com.fenreren.memoryinspector.outline.actions.ClassTypeShowAction;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Applies the class-type filter to both compare trees with the checked state shared by this single
 * action.
 */
public class CompareClassTypeShowAction extends ClassTypeShowAction {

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
	public CompareClassTypeShowAction(String actionName, ImageDescriptor imageDescriptor, CompareController leftController, CompareController rightController) {
		super(actionName, imageDescriptor, leftController);
		this.rightController = rightController;
	}

	@Override
	public void run() {
		// First, restore the expanded state of the tree viewer
		((CompareController) controller).deselectAndCollapseAll();
		// Collapsing both sides before filtering keeps their expanded states consistent.
		rightController.deselectAndCollapseAll();

		// Calls the method of the super class for the left treeViewer
		super.run();

		// super.run() only knows the inherited 'controller', so it is swapped to the right side
		// for the second pass. It is restored afterwards so the next run starts from the left
		// again.
		OutLineController tmpController = controller;
		controller = rightController;

		// Calls the method of the super class for the right treeViewer
		super.run();

		// Restores the initial Left controller
		controller = tmpController;
	}
}
