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

/**
 * This handler class implements the Show References command. Its role is to set the
 * command state to the right value and request a refresh of the instances view. 
 * 
 */
public class ShowReferencesCmd implements IHandler, IElementUpdater {

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#addHandlerListener(org.eclipse.core.commands.IHandlerListener)
	 */
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// check the references toggle state
		Command showReferencesCmd = event.getCommand();
		// Always sets true rather than flipping it, so pressing Show References never unchecks it.
		// Only Show Fields is cleared below, so the two commands act as a radio pair.
		State toggleState = showReferencesCmd.getState("HeapAnalyzer.ReferencesCmdToogleStateId");
		toggleState.setValue(true);

		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		// get the show fields command and uncheck its toggle state
		Command showFieldsCmd = commandService.getCommand("HeapAnalyzer.ShowFieldsCmdId");
		State fieldsState = showFieldsCmd.getState("HeapAnalyzer.FieldsCmdToogleStateId");
		fieldsState.setValue(false);
		// now request toolbar refreshs in order to update toggle state icons
		commandService.refreshElements(showReferencesCmd.getId(), null);
		// refreshElements makes the framework call updateElement on each command's handler, so the
		// toolbar check marks follow the new state values. The null filter means every element of
		// that command.
		commandService.refreshElements(showFieldsCmd.getId(), null);

		// refresh the instance hierarchy view
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// getView(true) creates the view if it is not open yet. The cast requires this view id to
		// be registered as an InstanceHierarchyView.
		IViewPart instanceView = page.findViewReference("HeapAnalyzer.InstanceHierarchyViewId").getView(true);
		((InstanceHierarchyView)instanceView).displayInstanceDetails(null, null);
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#isEnabled()
	 */
	public boolean isEnabled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#isHandled()
	 */
	public boolean isHandled() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#removeHandlerListener(org.eclipse.core.commands.IHandlerListener)
	 */
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.commands.IElementUpdater#updateElement(org.eclipse.ui.menus.UIElement, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public void updateElement(UIElement pElement, Map pParameters) {
		// set the checked state if needed
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		// Reads the state through the command service instead of caching it, so the check mark
		// shows whatever execute last set.
		Command showReferencesCmd = commandService.getCommand("HeapAnalyzer.ShowReferencesCmdId");
		State toggleState = showReferencesCmd.getState("HeapAnalyzer.ReferencesCmdToogleStateId");
		// The state must hold a Boolean. The unboxing in setChecked throws NullPointerException on
		// null.
		Boolean state = (Boolean) toggleState.getValue();
		pElement.setChecked(state);
	}

}
