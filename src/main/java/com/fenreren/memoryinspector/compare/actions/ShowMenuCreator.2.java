package com.fenreren.memoryinspector.compare.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Builds the Show tool item's drop-down from the given actions, in array order.
 */
public class ShowMenuCreator implements IMenuCreator {

	/** List of action that must be done on the controllers */
	private Action[] menuActions;

	/** {@link Menu} displays by {@link IMenuCreator} */
	private Menu menu;

	/*
	 * Set the menu actions
	 */
	public void setMenuAction(Action[] menuActions) {
		this.menuActions = menuActions;

		// Default checking
		if (menuActions != null && menuActions.length > 0) {
			// The first action starts checked, so runCheckedActions has a filter to reapply before
			// one is picked from the menu.
			menuActions[0].setChecked(true);
		}
	}

	@Override
	public void dispose() {
		// nothing to do

	}

	@Override
	public Menu getMenu(Control parent) {
		// create menu for ToolItem
		menu = new Menu(parent);

		if (menuActions != null) {
			// add items to the menu
			int actionsCount = menuActions.length;
			for (int n = -1; ++n < actionsCount;) {
				ActionContributionItem actionItem = new ActionContributionItem(menuActions[n]);
				// Passing index n keeps menu order equal to array order, matching each action's
				// actionIndexInShowMenu.
				actionItem.fill(menu, n);
			}
		}
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		// nothing to do
		return null;
	}

	/** Run all checked actions */
	public void runCheckedActions() {
		// run actions which are checked
		for (Action action : menuActions) {
			// Reapplies the current filter to the swapped heaps. It throws NullPointerException if
			// setMenuAction was never called.
			if (action.isChecked()) {
				action.run();
			}
		}
	}
}
