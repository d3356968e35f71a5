/*
 * Switches the instance hierarchy view to fields mode. Executing the command sets this command's
 * toggle state to true and the references command's state to false, refreshes both commands' menu
 * and toolbar elements, then asks the view to rebuild its tree. updateElement reads the same state
 * id, so the check mark follows the stored value.
 */
package com.fenreren.memoryinspector.instancehierarchyview;

import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.commands.State;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public class ShowFieldsCmd implements IHandler, IElementUpdater {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
		// Do nothing
	}

	@Override
	public void dispose() {
		// Do nothing
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Get show fields command button
		Command showFieldsCmd = event.getCommand();
		State state = showFieldsCmd.getState("HeapAnalyzer.FieldsCmdToogleStateId");
		// Set command button state value
		state.setValue(true);
		
		// get show Reference command and set it's state to false
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command showReferencesCmd = commandService.getCommand("HeapAnalyzer.ShowReferencesCmdId");
		State stateRef = showReferencesCmd.getState("HeapAnalyzer.ReferencesCmdToogleStateId");
		// Clearing the references toggle keeps the two toggles from both showing as checked.
		stateRef.setValue(false);

		// refresh command buttons
		commandService.refreshElements(showFieldsCmd.getId(), null);
		// Refreshing makes each command's UI elements re-read their new states through
		// updateElement.
		commandService.refreshElements(showReferencesCmd.getId(), null);

		// Display instance details with all its fields
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Passing null for both arguments makes the view keep its current instance and heap file
		// name. It rebuilds the tree in fields mode because it re-reads the toggle state set
		// above.
		IViewPart instanceView = page.findViewReference("HeapAnalyzer.InstanceHierarchyViewId").getView(true);
		((InstanceHierarchyView)instanceView).displayInstanceDetails(null, null);
		
		return null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
		// Do nothing
	}

	@SuppressWarnings({ "rawtypes", "restriction" })
	@Override
	public void updateElement(UIElement element, Map parameters) {
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		Command showFieldsCmd = commandService.getCommand("HeapAnalyzer.ShowFieldsCmdId");
		// This is the same command and state id the view reads in getFieldsCmdToggleState, so the
		// check mark and the view's mode agree.
		State state = showFieldsCmd.getState("HeapAnalyzer.FieldsCmdToogleStateId");
		// Get command button state value
		element.setChecked((Boolean)state.getValue());
	}
}
