/*
 * Command handler that compares two heap dump files selected in the Package Explorer. The
 * workbench calls isEnabled first, which stores the selection count and the two chosen files,
 * oldest first, in fields. execute then reads those fields and parses both files under a progress
 * dialog into the dump fields. If both dumps are present, it opens a compare editor on a storage
 * built from them; if either is null, it shows an error dialog instead.
 */
package com.fenreren.memoryinspector.command;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.compare.HeapCompareStorage;
import com.fenreren.memoryinspector.dialog.IProgressBarDialog;
import com.fenreren.memoryinspector.dialog.ProgressBarDialog;
import com.fenreren.memoryinspector.dialog.ProgressBarDialogAdaptor;
import com.fenreren.memoryinspector.dialog.ProgressBarRunnable;
import com.fenreren.memoryinspector.editor.HeapCompareInput;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.parser.HeapDumpParser;
import com.fenreren.microej.tools.PluginToolBox;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * <b>Command executed by the Compare button in the GUI.</b><br/>
 * Parse both files by a progress bar dialog and open a heap comparator editor
 * on them.
 * <br/>
 */
public class HeapComparatorCmdHandler implements IHandler {

	/**
	 * The progress runnable writes these dumps, and execute reads them back once the dialog call
	 * returns.
	 */
	private HeapDump heapDump1;
	private HeapDump heapDump2;
	/**
	 * Set by isEnabled so that heapFile1 is never newer than heapFile2.
	 */
	private File heapFile1;
	private File heapFile2;
	/**
	 * Counts every selected element, files or not, as last seen by isEnabled.
	 */
	private int filesNumberSelected;
	
	/**
	 * Constructor.
	 */
	public HeapComparatorCmdHandler() {
		super();
	}
	
	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
		// empty
	}

	@Override
	public void dispose() {
		// empty

	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Only a selection of exactly two proceeds; isEnabled also allows three elements whose
		// first two are files, and that case reaches the warning branch.
		if (filesNumberSelected == 2){
			
			//Parse the 2 heap dump files
			final URL xsdUrl = PluginToolBox.getBundleURL(Activator.getDefault(), "/xsd/heap.xsd");
			
			ProgressBarRunnable action = new ProgressBarRunnable() {
				public void run(IProgressBarDialog dialog) {
					try{
						// Three steps: one task per file, then a final empty task; the finally
						// block closes the dialog even when parsing throws.
						int step = 3;
						dialog.open("Loading dump files", step);
						// Load the heap dump
						HeapDumpParser heapParser = new HeapDumpParser(xsdUrl);
						//Progress bar on the first dump file
						dialog.task(heapFile1.getName());
						heapDump1 = heapParser.read(heapFile1,
								new ProgressBarDialogAdaptor(null));
						//Progress bar on the second dump file
						dialog.task(heapFile2.getName());
						heapDump2 = heapParser.read(heapFile2,
								new ProgressBarDialogAdaptor(null));
						dialog.task();			
					} finally {
						dialog.close();
					}
				}
			};

			//Open the progress bar
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ProgressBarDialog.open( shell, new ProgressBarDialog(action, null), false);
	
			//Test if the dump files are valid
			if (heapDump1 == null){
				// The first file is checked first, so at most one error dialog is shown.
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", "Could not perform the comparison. The heap file : " + heapFile1.getName() + " is invalid");
				return null;
			}
			else if (heapDump2 == null){
				MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", "Could not perform the comparison. The heap file : " + heapFile2.getName() + " is invalid");
				return null;
			}
			else{
				try {
						// The older dump becomes the first side of the comparison, matching the
						// order set in isEnabled.
						HeapCompareStorage heapCompare = new HeapCompareStorage(heapDump1, heapDump2);
						HeapCompareInput heapCompareInput = new HeapCompareInput(heapCompare);
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(heapCompareInput, Activator.HEAP_COMPARE_EDITOR_ID);
					} catch (PartInitException e) {
						// A failure to open the editor is rethrown as an unchecked Defect, not
						// shown in a dialog.
						throw new Defect("Failed to open heap comparator", e);
					}
				
			}
		}
		else {
			// Discards the pair recorded by isEnabled.
			heapFile1 = null;
			heapFile2 = null;
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), "Message", "You have selected more than 2 files - only 2 heap dump files can be compared.");
		}

		return null;
	}


	/**
	 * Stores the selection size, and enables the command only when at least two elements are
	 * selected and the first two are workspace files; later elements are not checked.
	 */
	@Override
	public boolean isEnabled() {	
		ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();
		ISelection sel = service.getSelection(Activator.PACKAGE_EXPLORER_VIEW_ID);
		if (sel instanceof TreeSelection) {
			TreeSelection selection = (TreeSelection) sel;
			Object[] elementsSelected = selection.toArray();
			filesNumberSelected = elementsSelected.length;
			if (elementsSelected.length >= 2) {
				//check that both selected elements are files
				if(elementsSelected[0] instanceof IFile && elementsSelected[1] instanceof IFile ){
					heapFile1 = ((IFile) elementsSelected[0]).getLocation().toFile();
					heapFile2 = ((IFile) elementsSelected[1]).getLocation().toFile();
					// the older file comes first
					Date date1 = new Date(heapFile1.lastModified());
					Date date2 = new Date(heapFile2.lastModified());
					// Date.compareTo returns 1 only when date1 is later; for example, modified
					// times 2000 and 1000 swap the files so heapFile1 is the older, while equal
					// times keep the selection order.
					if (date1.compareTo(date2) == 1){
						//swap the files
						File tmp = heapFile1;
						heapFile1 = heapFile2;
						heapFile2 = tmp;
					}
					
					return true;
				}
				
			} 
		}
		// When disabled here, the file fields keep their previous values.
		return false;
	}
	

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
		// empty
		
	}

}
