package com.fenreren.memoryinspector.command;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.Defect;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * <b>Handler of the edit command.</b><br/>
 * The command is executed on all selected files with the HeapViewerEditor :
 * open new editors according to the files selected.
 */
public class HeapViewerCmdHandler implements IHandler {

	/**
	 * Filled by isEnabled; set to null when the selection holds a non-file.
	 */
	private IFile fileList[];

	/**
	 * Constructor.
	 */
	public HeapViewerCmdHandler() {
		super();
	}

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
		// don't need the listener
	}

	@Override
	public void dispose() {
		// nothing to dispose
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		//Open a HeapViewerEditor for all selected files
		int nbFiles = fileList.length;
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// One editor per file in selection order; a failure on one file aborts the rest.
		for (int i = 0; i < nbFiles; i++){
			IFile file = fileList[i];
			try {
				activePage.openEditor(new FileEditorInput(file), Activator.HEAP_EDITOR_ID);
			} catch (PartInitException e) {
				throw new Defect("Exception executing HeapViewerCmdHandler", e);
			}
		}
		
		return null;
	}

	@Override
	public boolean isEnabled() {
		// enabled only if every selected element is a file
		ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();
		ISelection sel = service.getSelection(Activator.PACKAGE_EXPLORER_VIEW_ID);
		if (sel instanceof TreeSelection) {
			TreeSelection selection = (TreeSelection) sel;
			Object[] elementsSelected = selection.toArray();
			int nbElements = elementsSelected.length;
			// An empty selection gives an empty array and enables the command, so execute opens
			// nothing.
			fileList = new IFile[nbElements];
			for(int i = 0; i < nbElements; i++){
				if(!(elementsSelected[i] instanceof IFile)){
					// execute relies on isEnabled having returned true, since fileList is null
					// here.
					fileList = null;
					return false;
				}
				IFile file = (IFile) elementsSelected[i];
				fileList[i] = file;
			}
			return true;
		}
		// A non-tree selection leaves fileList as set by the previous call.
		return false;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
		// nothing to remove
	}
}
