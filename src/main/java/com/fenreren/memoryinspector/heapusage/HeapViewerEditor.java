/*
 * Opens a heap dump file as a read-only, three-tab editor. createPages parses the file and builds
 * a dominator tree inside a progress dialog. It then gives the same parsed heap, tree root and
 * parent-to-children map to the dominator tree, heap usage and leak suspects pages, and passes the
 * leak suspects to the heap usage page. The outline page is created lazily by getAdapter, and the
 * outline and chart methods forward to it and to the heap usage page. A workspace listener closes
 * the editor when the file changes or is removed, and dispose unregisters it.
 */
package com.fenreren.memoryinspector.heapusage;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.dialog.IProgressBarDialog;
import com.fenreren.memoryinspector.dialog.ProgressBarDialog;
import com.fenreren.memoryinspector.dialog.ProgressBarRunnable;
import com.fenreren.memoryinspector.dominatortree.DominatorTreeEditorPart;
import com.fenreren.memoryinspector.leaksuspect.LeakSuspectsEditorPart;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.HeapViewerOutLine;
import com.fenreren.memoryinspector.outline.OutLineController;
import com.fenreren.memoryinspector.parser.HeapDumpParser;
import com.fenreren.microej.tools.PluginToolBox;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class HeapViewerEditor extends MultiPageEditorPart {

	/**
	 * Null until createPages parses the input, and stays null when the file is not a valid dump,
	 * which selects the error page and disables the outline adapter.
	 */
	private HeapDump heap;

	/**
	 * Created on the first outline request in getAdapter; the outline update methods below
	 * dereference it without a check, so they rely on that request having happened.
	 */
	private HeapViewerOutLine heapViewerOutLine;

	private HeapUsageEditor heapUsageEditor;

	/**
	 * Stays null when createPages returns early for an invalid heap, which is why dispose checks
	 * it.
	 */
	private IResourceChangeListener workspaceChangeListener;

	/**
	 * The parsed heap's file, or the raw input file when parsing failed, so the error page and the
	 * listener can still use it.
	 */
	private File heapResource;

	@Override
	protected void createPages() {
		try {
			Shell shell = getSite().getWorkbenchWindow().getShell();
			// These locals are shared with the anonymous runnable, so they must be effectively
			// final; the one-element array carries the computed root back out.
			final ArrayList<ObjectInstance> instancesAlreadyAdded = new ArrayList<ObjectInstance>();
			final HashMap<ObjectInstance, ArrayList<ObjectInstance>> dominatorTreeInstancesByReference = new HashMap<ObjectInstance, ArrayList<ObjectInstance>>();
			final ObjectInstance[] dominatorTreeRootHolder = new ObjectInstance[1];

			ProgressBarRunnable runnable = new ProgressBarRunnable() {
				@Override
				public void run(IProgressBarDialog progress) {
					try {
						// read heap resource
						initHeap(progress);

						// compute dominators if heap has been parsed
						if (heap != null) {
							progress.task("Finding dominators");
							ObjectInstance dominatorTreeRoot = dominatorTreeRoot();
							dominatorTreeRootHolder[0] = dominatorTreeRoot;
							// The root is marked visited before traversal, so a field pointing
							// back to it is never listed as one of its own children.
							instancesAlreadyAdded.add(dominatorTreeRoot);
							progress.task();
							dominatorTreeInstancesByReference(dominatorTreeRoot, instancesAlreadyAdded,
									dominatorTreeInstancesByReference);
						}

					} finally {
						// Closing in finally dismisses the dialog even when parsing or traversal
						// throws.
						progress.close();
					}
				}
			};

			// The code after this call reads heap and the root holder, so it relies on the
			// runnable having finished by the time open returns.
			ProgressBarDialog.open(shell, new ProgressBarDialog(runnable, null), false);

			if (heap == null) {
				// invalid heap file
				addPage(new InvalidContentEditor(
						"The file '" + this.heapResource.getName() + "' is not a valid heap dump"), getEditorInput());
				return;
			}

			// Null when no instance references anything, in which case traversal returned at once
			// and the map is empty.
			ObjectInstance dominatorTreeRoot = dominatorTreeRootHolder[0];

			// show outline
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// With no active page the outline view is simply not opened.
			if (page != null) {
				try {
					page.showView("org.eclipse.ui.views.ContentOutline");
				} catch (PartInitException e) {
					throw new Defect("Unable to show outline", e);
				}
			}

			// editor instantiations :
			// dominator tree, heap usage and leak suspect views
			heapUsageEditor = new HeapUsageEditor(heap);
			String heapFileName = heap.getFile().getName();
			DominatorTreeEditorPart dominatorTreeEditorPart = new DominatorTreeEditorPart(heapFileName, dominatorTreeRoot,
					dominatorTreeInstancesByReference);
			LeakSuspectsEditorPart leakSuspectsEditorPart = new LeakSuspectsEditorPart(heap, dominatorTreeRoot,
					dominatorTreeInstancesByReference);
			// Add pages in editor tab
			addPage(dominatorTreeEditorPart, getEditorInput());
			addPage(heapUsageEditor, getEditorInput());
			addPage(leakSuspectsEditorPart, getEditorInput());
			// Set pages title
			setPageText(0, "Dominator tree");
			setPageText(1, "Heap usage");
			setPageText(2, "Leak suspects");

			// The suspects come from the leak page, which derives them from the shared root and
			// map, so both pages must exist before this hand-off.
			ArrayList<ObjectInstance> leakSuspectedInstances = leakSuspectsEditorPart.getLeakSuspectedInstances();
			// Pass the leak suspects to the heap usage editor
			heapUsageEditor.setLeakSuspectedInstances(leakSuspectedInstances);

			// Installed only after all pages were built, never for an invalid heap.
			installResourceChangeListener();
		} catch (PartInitException e) {
			throw new Defect("Exception creating HeapViewerEditor", e);
		}
	}

	/*
	 * The life time of this listener is identical to the one of this editor:
	 * disposed when this editor is disposed
	 */
	private void installResourceChangeListener() {
		workspaceChangeListener = new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				try {
					IResourceDelta delta = event.getDelta();
					if (delta == null) {
						return;
					}
					// The delta is keyed by workspace paths, so the file's location is mapped to its
					// workspace file first.
					IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(heapResource.toURI());
					// A file outside the workspace has no IFile, so files is empty and every event
					// is ignored; findMember returns null when this event does not touch the file.
					IResourceDelta resourceDelta = files.length == 0 ? null : delta.findMember(files[0].getFullPath());
					if (resourceDelta == null) {
						return;
					}

					// Delta kinds are bit flags, so each is tested with a mask.
					final boolean fileHasChanged = (resourceDelta.getKind() & IResourceDelta.CHANGED) != 0;
					boolean fileHasBeenDeleted = (resourceDelta.getKind() & IResourceDelta.REMOVED) != 0;
					if (fileHasChanged || fileHasBeenDeleted) {
						// Close the editor asynchronously on the UI thread
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								// Passing false closes without a save prompt; asyncExec moves the
								// close onto the UI thread, because resource events may arrive on
								// another thread.
								getSite().getPage().closeEditor(HeapViewerEditor.this, false);
							}
						});
					}
				} catch (Throwable t) {
					// Catching everything keeps a failure here from reaching the workspace's
					// notification loop.
					t.printStackTrace();
				}

			}
		};
		ResourcesPlugin.getWorkspace().addResourceChangeListener(workspaceChangeListener);
	}

	/**
	 * Empty because the editor never becomes dirty; isSaveAsAllowed also returns false.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Runs inside the progress runnable: inputs from outside the workspace are resolved through
	 * their URI and workspace files through their location, and any other input type fails the
	 * cast.
	 */
	private void initHeap(IProgressBarDialog progress) {
		setPartName(getEditorInput().getName());

		// The parser is given the schema bundled with the plug-in.
		URL xsdUrl = PluginToolBox.getBundleURL(Activator.getDefault(), "/xsd/heap.xsd");
		HeapDumpParser parser = new HeapDumpParser(xsdUrl);

		IEditorInput input = getEditorInput();
		boolean fileNotPartOfWorkspace = (input instanceof FileStoreEditorInput);
		File file = fileNotPartOfWorkspace ? new File(((FileStoreEditorInput) input).getURI())
				: ((IFileEditorInput) input).getFile().getLocation().toFile();
		heap = parser.read(file, progress);
		heapResource = heap != null ? heap.getFile() : file;
	}

	/**
	 * find the root instance of the dominator tree : the instance with the
	 * highest referenced instances count
	 */
	public ObjectInstance dominatorTreeRoot() {
		// Only a strictly greater count replaces the candidate, so ties keep the earliest
		// instance: counts 3, 5, 5 pick index 1; with no instances or all counts 0 the result is
		// null.
		ObjectInstance[] instances = heap.getObjectInstances();
		int maxReferencedInstance = 0;
		ObjectInstance dominatorTreeRoot = null;
		for (int instanceIndex = -1; ++instanceIndex < instances.length;) {
			ObjectInstance instance = instances[instanceIndex];
			int referencedInstance = instance.getReferencedInstancesCount();
			if (referencedInstance > maxReferencedInstance) {
				maxReferencedInstance = referencedInstance;
				dominatorTreeRoot = instance;
			}
		}

		return dominatorTreeRoot;
	}

	/**
	 * Add all referencedFields instances and their referenced instances in an
	 * ArrayList
	 * 
	 * @param dominatorTreeInstance
	 *            root instance where searches
	 * @param instanceAlreadyAdded
	 *            an ArrayList of all instances objects that have already been
	 *            added in the dominatorTreeInstancesByReference
	 * @param dominatorTreeInstancesByReference
	 *            the dominator tree structure of instance obtained with heapfile
	 */
	public void dominatorTreeInstancesByReference(ObjectInstance dominatorTreeInstance,
			ArrayList<ObjectInstance> instanceAlreadyAdded,
			HashMap<ObjectInstance, ArrayList<ObjectInstance>> dominatorTreeInstancesByReference) {
		// Depth-first: each instance is attached to the first parent that reaches it, so the map
		// forms a tree, and instances that gain no new children get no key.
		if (dominatorTreeInstance == null) {
			return;
		}
		ArrayList<ObjectInstance> dominatorTreeInstancesFields = null;
		ArrayList<Instance> fields = dominatorTreeInstance.getFields();
		int fieldsSize = fields.size();
		for (int fieldIndex = -1; ++fieldIndex < fieldsSize;) {
			Instance field = fields.get(fieldIndex);
			if (field.isHeapObjectInstance()) {
				// The visited list is scanned linearly, so each check costs time proportional to
				// the instances added so far.
				if (instanceAlreadyAdded.contains(field)) {
					continue;
				}
				// The entry is created on the first unvisited child, which is why leaves are
				// absent from the map.
				dominatorTreeInstancesFields = dominatorTreeInstancesByReference.get(dominatorTreeInstance);
				if (dominatorTreeInstancesFields == null) {
					dominatorTreeInstancesFields = new ArrayList<ObjectInstance>();
					dominatorTreeInstancesByReference.put(dominatorTreeInstance, dominatorTreeInstancesFields);
				}
				dominatorTreeInstancesFields.add((ObjectInstance) field);
				instanceAlreadyAdded.add((ObjectInstance) field);
			}
		}
		// Static fields
		ArrayList<Instance> staticFields = (dominatorTreeInstance.isUnknownObject()) ? new ArrayList<Instance>()
				: dominatorTreeInstance.getClassType().getStaticFields();

		int staticFieldsSize = staticFields.size();
		for (int staticFieldIndex = -1; ++staticFieldIndex < staticFieldsSize;) {
			Instance field = staticFields.get(staticFieldIndex);
			if (field.isHeapObjectInstance()) {
				if (instanceAlreadyAdded.contains(field)) {
					continue;
				}
				dominatorTreeInstancesFields = dominatorTreeInstancesByReference.get(dominatorTreeInstance);
				if (dominatorTreeInstancesFields == null) {
					dominatorTreeInstancesFields = new ArrayList<ObjectInstance>();
					dominatorTreeInstancesByReference.put(dominatorTreeInstance, dominatorTreeInstancesFields);
				}
				dominatorTreeInstancesFields.add((ObjectInstance) field);
				instanceAlreadyAdded.add((ObjectInstance) field);
			}
		}

		// Propagate
		if (dominatorTreeInstancesFields != null) {
			// Recursion depth equals the depth of the resulting tree.
			for (int i = -1; ++i < dominatorTreeInstancesFields.size();) {
				ObjectInstance dominatorTreeInstanceField = dominatorTreeInstancesFields.get(i);
				dominatorTreeInstancesByReference(dominatorTreeInstanceField, instanceAlreadyAdded,
						dominatorTreeInstancesByReference);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class required) {
		// Without a parsed heap no outline is offered; once created, the same outline instance is
		// returned on every request.
		if (heap != null && IContentOutlinePage.class.equals(required)) {
			if (heapViewerOutLine == null) {
				heapViewerOutLine = new HeapViewerOutLine(this, heap);
			}
			return heapViewerOutLine;
		}
		return super.getAdapter(required);
	}

	public void updateOutLineTreeViewer(ClassType[] classTypes, int[] timeStampinterval) {
		// Requires getAdapter to have created the outline, since heapViewerOutLine is used without
		// a null check.
		OutLineController controller = (OutLineController) heapViewerOutLine.getControl();
		controller.updateTypeTreeViewer(classTypes, timeStampinterval, false);
	}

	public void showAllTypesAndInstancesInOutline() {
		OutLineController controller = (OutLineController) heapViewerOutLine.getControl();
		controller.showAllTypesAndInstances();
	}

	/**
	 * heapUsageEditor is only set for a valid heap, so these chart calls rely on createPages
	 * having succeeded.
	 */
	public void displayDefaultCharts() {
		heapUsageEditor.displayGlobalHeapUsageChart();
	}

	public void displayHeapUsageByTypeChart(ClassType classType) {
		heapUsageEditor.displayHeapUsageByTypeChart(classType);
	}

	public void displayHeapUsageByThreadAndMethodChart(String methodName, String threadName) {
		heapUsageEditor.displayHeapUsageByThreadAndMethodChart(methodName, threadName);
	}

	@Override
	public void dispose() {
		// Removing the listener here keeps the workspace from calling into a disposed editor.
		if (workspaceChangeListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(workspaceChangeListener);
		}
		super.dispose();
	}
}
