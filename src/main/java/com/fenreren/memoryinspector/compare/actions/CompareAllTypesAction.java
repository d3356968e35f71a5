package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;

/**
 * Compare all heap dumps
 * 
 */
public class CompareAllTypesAction extends AbstractCompareFilterAction {
	/**
	 * Constant for label of this action
	 */
	private static final String ALL_TYPES_AND_INSTANCES = "All types and instances";
	/**
	 * index in show menu
	 */
	private static final int actionIndexInShowMenu = 0;

	/**
	 * Default constructor
	 * 
	 * @param leftController
	 *            Controller of left heap editor (oldest heap)
	 * @param rightController
	 *            Controller of right heap editor (newest heap)
	 */
	public CompareAllTypesAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, ALL_TYPES_AND_INSTANCES, AS_RADIO_BUTTON);
	}

	/**
	 * Run method accordingly to previous constructor
	 */
	@Override
	public void run() {
		// A radio action's run may also be called when it is being unchecked. Only the checked
		// entry refreshes the views.
		if (isChecked()) {
			this.leftController.deselectAndCollapseAll();
			this.rightController.deselectAndCollapseAll();
			// Index 0 is this entry's position in the show menu.
			this.leftController.setActionIndexInShowMenu(actionIndexInShowMenu);
			this.rightController.setActionIndexInShowMenu(actionIndexInShowMenu);
			this.leftController.showAllTypesAndInstances();
			this.rightController.showAllTypesAndInstances();
		}
	}

}
