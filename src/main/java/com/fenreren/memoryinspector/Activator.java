/*
 * Plug-in activator that keeps the running instance in a static field between start and stop. It
 * also gives the rest of the plug-in shared workbench ids, icon lookup, and helpers that push data
 * into two views. Each view helper takes the active window's active page, optionally shows the
 * view, then looks it up by id and hands it the data. With display false, a helper only refreshes
 * a view that is already open in that page.
 */
package com.fenreren.memoryinspector;

import com.fenreren.memoryinspector.compare.views.HeapCompareInstanceFieldsView;
import com.fenreren.memoryinspector.instancehierarchyview.InstanceHierarchyView;
import com.fenreren.memoryinspector.model.ObjectInstance;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * <b>The Memory inspector main class.</b><br/>
 * Plug-in activator holding the shared instance.
 * <br/>
 */
public class Activator extends AbstractUIPlugin implements IStartup {
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.fenreren.heap.analyzer";
	/**
	 * Workbench ids: the Package Explorer id is where the command handlers read the selection, and
	 * the others are looked up by string in showView, findViewReference and openEditor, so each
	 * must match its declared id exactly.
	 */
	public static final String PACKAGE_EXPLORER_VIEW_ID = "org.eclipse.jdt.ui.PackageExplorer";
	public static final String HEAP_COMPARE_INSTANCE_FIELDS_VIEW_ID = "HeapAnalyzer.HeapCompareInstanceFieldsViewId";
	public static final String HEAP_EDITOR_ID = "HeapAnalyzer.heapEditorId";
	public static final String HEAP_COMPARE_EDITOR_ID = "HeapAnalyzer.HeapComparatorEditorId";
	public static final String PROGRESSIVE_HEAP_USAGE_EDITOR_ID = "HeapAnalyzer.ProgressiveHeapUsageEditor";
	public static final String HEAP_INSTANCE_HIERARCHY_VIEW_ID = "HeapAnalyzer.InstanceHierarchyViewId";
	public static final String HEAP_SHOW_FIELDS_CMD_ID = "HeapAnalyzer.ShowFieldsCmdId";
	public static final String HEAP_SHOW_REFERENCES_CMD_ID = "HeapAnalyzer.ShowReferencesCmdId";
	public static final String HEAP_SHOW_FIELDS_CMD_TOGGLE_STATE_ID = "HeapAnalyzer.FieldsCmdToogleStateId";
	public static final String HEAP_SHOW_REFERENCES_CMD_TOGGLE_STATE_ID = "HeapAnalyzer.ReferencesCmdToogleStateId";
	public static final String HEAP_USAGE_DETAILS_VIEW_ID = "HeapAnalyzer.HeapUsageDetailsViewId";
	public static String HEAP_FILE_SELECTED;
	// The shared instance
	private static Activator plugin;
	
	
	public Activator() {
		super();
	}

	/**
	 * The shared instance is set only after the superclass start completes.
	 */
	@Override
	public void start(BundleContext context) throws Exception {
			super.start(context);
			plugin = this;
	}


	/**
	 * The shared instance is cleared before the superclass stop runs, so getDefault returns null
	 * once stopping begins.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Returns null before start and after stop.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Resolves the path under the icons folder of the PLUGIN_ID bundle, so "compare.gif" becomes
	 * "icons/compare.gif"; the result is null when no such image exists.
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		StringBuilder builder = new StringBuilder();
		builder.append("icons/");
		builder.append(path);
		return imageDescriptorFromPlugin(PLUGIN_ID, builder.toString());
	} 
	
	public void openInstanceDetailsView(Object instance, String dump) {
		updateInstanceDetailsView(instance, dump, true);
	}
	
	/**
	 * When display is false, the view is not shown, so it is updated only when it is already open
	 * in the active page.
	 */
	public void updateInstanceDetailsView(Object instance, String dump, boolean display) {
		IWorkbenchWindow currentWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage activePage = currentWindow.getActivePage();
		try {
			if (display) {
				activePage.showView(HEAP_INSTANCE_HIERARCHY_VIEW_ID);
			}
		} catch (PartInitException e) {
			// A view that fails to open is only logged, and no view is touched.
			getLog().log(e.getStatus());
			return;
		}
		// The lookup runs even when display is true, because the result of showView is not kept; a
		// null reference means the view is not open, so with display false the update is skipped.
		IViewReference reference = activePage.findViewReference(HEAP_INSTANCE_HIERARCHY_VIEW_ID);
		if (reference == null) {
			return;
		}
		// getView(true) restores the part if needed, and the casts below assume this id maps to an
		// InstanceHierarchyView; the old details are cleared before the new instance and dump are
		// displayed.
		IViewPart view = reference.getView(true);
		((InstanceHierarchyView) view).resetInstanceDetails();
		((InstanceHierarchyView) view).displayInstanceDetails(instance, dump);
	}
	
	public void displayHeapCompareInstanceFields(ObjectInstance heap1Instance, ObjectInstance heap2Instance) {
		updateHeapCompareInstanceFields(heap1Instance, heap2Instance, true);
	}
	
	/**
	 * Follows the same show-then-find order as updateInstanceDetailsView, but passes both
	 * instances to the compare fields view with no reset step.
	 */
	public void updateHeapCompareInstanceFields(ObjectInstance heap1Instance, ObjectInstance heap2Instance, boolean display) {
		IWorkbenchWindow currentWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage activePage = currentWindow.getActivePage();
		try {
			if (display) {
				activePage.showView(HEAP_COMPARE_INSTANCE_FIELDS_VIEW_ID);
			}
		} catch (PartInitException e) {
			getLog().log(e.getStatus());
			return;
		}
		IViewReference reference = activePage.findViewReference(HEAP_COMPARE_INSTANCE_FIELDS_VIEW_ID);
		if (reference == null) {
			return;
		}
		IViewPart view = reference.getView(true);
		((HeapCompareInstanceFieldsView)view).displayHeapCompareInstanceFields(heap1Instance, heap2Instance);
	}

	@Override
	public void earlyStartup() {
	}

}
