package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;

import org.eclipse.jface.action.IAction;

/**
 * Resets both panes to the full type and instance list, with no comparison filter.
 */
public class CompareAllTypesAction extends AbstractCompareFilterAction {

	/** The name of this action in the DropDown menu */
	private static final String ALL_TYPES_AND_INSTANCES = "All types and instances"; //$NON-NLS-1$

	/**
	 * This action corresponds to the first action in the drop down menu, so the
	 * index of this action is 0.
	 */
	private static final int actionIndexInShowMenu = 0;

	public CompareAllTypesAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, ALL_TYPES_AND_INSTANCES, IAction.AS_RADIO_BUTTON);
	}

	@Override
	public void run() {
		// run may be called while the action is unchecked; only the checked state changes the
		// panes.
		if (isChecked()) {
			leftController.deselectAndCollapseAll();
			rightController.deselectAndCollapseAll();

			// Index 0 is this action's position in the Show menu.
			leftController.setActionIndexInshowMenu(actionIndexInShowMenu);
			rightController.setActionIndexInshowMenu(actionIndexInShowMenu);

			leftController.showAllTypesAndInstances();
			rightController.showAllTypesAndInstances();
		}
	}

}
