package com.fenreren.memoryinspector.outline.actions;

import com.fenreren.memoryinspector.outline.OutLineController;

import org.eclipse.jface.action.Action;

/**
 * Action is used to show all instances and types on the treeviewer
 * 
 */
public class AllTypeAction extends Action {
	/**
	 * Constant string for all type txt value.
	 */
	public static final String ALL_TYPES_AND_INSTANCES = "All types and instances";

	protected OutLineController controller;

	/**
	 * AllTypeAction constructor
	 * 
	 * @param style
	 * 		The action style: to use a button or a radio button
	 * @param controller
	 */
	public AllTypeAction(int style, OutLineController controller) {
		// The label is the constant the compare view also passes as its name, so changing it
		// renames both menus.
		super(ALL_TYPES_AND_INSTANCES, style);
		this.controller = controller;
	}

	/**
	 * Runs whatever the checked state is, unlike the compare variant, which acts only when
	 * checked.
	 */
	public void run() {
		controller.showAllTypesAndInstances();
	}
}
