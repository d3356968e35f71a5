package com.fenreren.memoryinspector.compare.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * 
 * Fill the menu before opening it
 * 
 */
public class ShowMenuCreator implements IMenuCreator {

	private Action[] menuActions;

	private Menu menu;

	/**
	 * Set menu actions; the first one is checked
	 * 
	 * @param menuActions
	 *            one action per menu entry
	 */
	public void setMenuAction(Action[] menuActions) {
		this.menuActions = menuActions;
		if (menuActions != null && menuActions.length > 0) {
			// Only the first entry is checked here. Other actions keep their current checked
			// state.
			menuActions[0].setChecked(true);
		}
	}

	/**
	 * Dispose menu
	 */
	public void dispose() {
		if (menu != null) {
			menu.dispose();
		}
	}

	/**
	 * Create menu in parent
	 * 
	 * @param parent
	 *            to fill with actions
	 * @return menu corresponding to this creator
	 */
	public Menu getMenu(Control parent) {
		// A new menu is built on every call from the current actions, and the previous one is
		// disposed.
		dispose();
		menu = new Menu(parent);
		if (menuActions != null) {
			int actionsCount = menuActions.length;
			for (int i = -1; ++i < actionsCount;) {
				ActionContributionItem actionItem = new ActionContributionItem(menuActions[i]);
				// The position i keeps menu order equal to array order.
				actionItem.fill(menu, i);
			}
		}
		return menu;
	}

	/**
	 * No cascading submenu is offered.
	 */
	public Menu getMenu(Menu parent) {
		return null;
	}

	/**
	 * Run actions that are checked
	 */
	public void runCheckedActions(){
		// setMenuAction must have been given a non-null array first, or this loop throws. This
		// reruns the selected filter against the current heaps.
		for (Action action : menuActions) {
			if (action.isChecked()) {
				action.run();
			}
		}
	}
}
