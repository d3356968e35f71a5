/*
 * Opens a progressive heap usage editor on the heap dump files selected in the package explorer.
 * isEnabled keeps a selection only if every element is a workspace file. It stores their file
 * system locations in fileList, sorted oldest-modified first, so isEnabled must fill fileList
 * before execute reads it. execute parses those files in order inside a progress dialog. If a file
 * fails to parse, an error names it and no editor opens; otherwise the parsed dumps go, through
 * storage and editor input, into the editor.
 */
package com.fenreren.memoryinspector.progressiveheapusage;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.dialog.IProgressBarDialog;
import com.fenreren.memoryinspector.dialog.ProgressBarDialog;
import com.fenreren.memoryinspector.dialog.ProgressBarDialogAdaptor;
import com.fenreren.memoryinspector.dialog.ProgressBarRunnable;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.parser.HeapDumpParser;
import com.fenreren.microej.tools.PluginToolBox;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Command Handler that creates and opens the progressive heap usage editor whenever the specified command is called.  
 */
public class ProgressiveHeapUsageCmdHandler implements IHandler{

	/**
	 * Shared state between isEnabled and execute: isEnabled rebuilds it for a tree selection, sets
	 * it to null on a non-file element, and leaves it unchanged when the selection is not a tree.
	 */
	private File[] fileList;

	
	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {	}

	@Override
	public void dispose() {	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Fill list of heap dump.
		final URL xsdUrl = PluginToolBox.getBundleURL(Activator.getDefault(), "/xsd/heap.xsd");
		final ArrayList<HeapDump> heapList = new ArrayList<HeapDump>();
		// Holds the file that could not be parsed, if any.
		final File[] failingFileHolder = new File[1];
		// Results leave the runnable through heapList and the one-slot array, since an anonymous
		// class can only capture final locals.
		ProgressBarRunnable runnable = new ProgressBarRunnable() {
			@Override
			public void run(IProgressBarDialog progress) {
				try {
					HeapDumpParser parser = new HeapDumpParser(xsdUrl);
					int filesNumberSelected = fileList.length;
					// Create task.
					progress.open("Loading dump files", filesNumberSelected);

					// Visits indices 0 to filesNumberSelected-1; with three files, i takes 0, 1,
					// 2.
					for(int i=-1;++i<filesNumberSelected;)
					{
						File file = fileList[i];
						progress.task(file.getName());
						// A null result marks the file invalid and stops loading at that file.
						HeapDump heap = parser.read(file, new ProgressBarDialogAdaptor(null));
						if(heap == null)
						{
							failingFileHolder[0] = file;
							// Removes index 0 repeatedly until the list is empty, because j never
							// advances while the size shrinks, so dumps parsed before the failure
							// are discarded.
							for(int j=0;j<heapList.size();)
								heapList.remove(j);
							return;
						}
						heapList.add(heap);
					}
				}
				finally
				{
					// Runs both on the early return after a failure and on any exception, so the
					// dialog is closed in every case.
					progress.close();
				}
			}
		};

		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ProgressBarDialog.open(shell, new ProgressBarDialog(runnable, null), false);
		// A non-null holder means loading stopped early, so the editor is not opened.
		if(failingFileHolder[0] != null)
		{
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", "Could not open progressive heap usage viewer. The file " + failingFileHolder[0].getName() + " is invalid");
			return null;
		}
		
		try {
			ProgressiveHeapUsageStorage progressiveHeapUsageStorage = new ProgressiveHeapUsageStorage(heapList);
			ProgressiveHeapUsageEditorInput progressiveHeapUsageEditorInput = new ProgressiveHeapUsageEditorInput(progressiveHeapUsageStorage);
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
			win.getActivePage().openEditor(progressiveHeapUsageEditorInput,"HeapAnalyzer.ProgressiveHeapUsageEditor");
		} catch (PartInitException e) {
			// Rethrows the checked editor failure as a Defect.
			throw new Defect("Failed to open progressive heap usage editor", e);
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow win = workbench.getActiveWorkbenchWindow();
		ISelectionService selService = win.getSelectionService();
		ISelection selection;
		selection = selService.getSelection("org.eclipse.jdt.ui.PackageExplorer");
		if(selection instanceof TreeSelection)
		{
			TreeSelection treeSelection = (TreeSelection) selection;
			Object[] selections = treeSelection.toArray();
			// An empty selection gives a zero-length fileList and still enables the command.
			int filesNumberSelected = selections.length;
			fileList = new File[filesNumberSelected];
			for(int i=-1;++i<filesNumberSelected;)
			{				
				if(selections[i] instanceof IFile)
				{
					File file = ((IFile)selections[i]).getLocation().toFile();
					fileList[i] = file;
				}
				else
				{
					// Drops the partly filled array as soon as one element is not a workspace
					// file.
					fileList = null;
					return false;
				}
			}

			// Sorts by ascending last-modified time; for files stamped 200 and 100, the one at 100
			// comes first, so dumps reach the editor oldest first.
			Arrays.sort(fileList,new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					Date dateFile1 =  new Date(o1.lastModified());
					Date dateFile2 =  new Date(o2.lastModified());
					return dateFile1.compareTo(dateFile2);
				}
			});


		}
		else
			return false;

		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {	}

}
