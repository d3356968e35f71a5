package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.outline.actions.AllTypeAction;

import org.eclipse.jface.action.Action;

/**
 * Action is used to show all instances and types on the compare view
 * 
 */
public class CompareAllTypeShowAction extends AbstractCompareFilterAction {

	/**
	 * Always show all when switching filter selection
	 */
	private static final int actionIndexInShowMenu = 0;

	/**
	 * Both controllers receive the same name and radio style, so this entry joins the other radio
	 * choices in the compare show menu.
	 */
	public CompareAllTypeShowAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, AllTypeAction.ALL_TYPES_AND_INSTANCES, Action.AS_RADIO_BUTTON);
	}

	@Override
	public void run() {
		// A radio action can also run when it loses selection; only the newly checked choice acts.
		if (isChecked()) {
			// First, restore the expaded state of the tree viewer
			leftController.deselectAndCollapseAll();
			rightController.deselectAndCollapseAll();
			// save the index state
			leftController.setActionIndexInShowMenu(actionIndexInShowMenu);
			// Both sides store the same index so left and right views stay on the same filter.
			rightController.setActionIndexInShowMenu(actionIndexInShowMenu);
			leftController.showAllTypesAndInstances();
			rightController.showAllTypesAndInstances();
		}
	}

}
