/*
 * Acts as an Eclipse content outline page whose real content is an OutLineController built over
 * the heap dump passed in with the editor. createControl creates that controller and resets the
 * editor's charts to their defaults. setActionBars then adds four filter toggles to the page
 * toolbar and hands the same actions to the controller. The actions capture the controller field
 * when they are built, so createControl has to run before setActionBars. The selection methods
 * keep nothing: listeners are dropped and no selection is ever reported.
 */
package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.heapusage.HeapViewerEditor;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.outline.actions.FilterAction;
import com.fenreren.memoryinspector.outline.actions.ShowArrayTypesAction;
import com.fenreren.memoryinspector.outline.actions.ShowClassTypesAction;
import com.fenreren.memoryinspector.outline.actions.ShowKernelFeatureLinksAction;
import com.fenreren.memoryinspector.outline.actions.ShowTypesWithInstancesAction;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class HeapViewerOutLine implements IContentOutlinePage {


	/**
	 * Stays null until createControl runs; getControl and the actions built in setActionBars both
	 * read it.
	 */
	private OutLineController controller;
	private HeapDump heap;
	private HeapViewerEditor heapViewerEditor;
	

	public HeapViewerOutLine(HeapViewerEditor heapViewerEditor,
			HeapDump heap) {
		this.heapViewerEditor = heapViewerEditor;
		this.heap = heap;

	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {

	}

	@Override
	public void createControl(Composite parent) {
		// The controller builds its own tree and filter widgets and fills the tree with every type
		// of the heap.
		controller = new OutLineController(parent, heap, SWT.NONE);
		
		// clean the charts (display the default chart)
		heapViewerEditor.displayDefaultCharts();
	}

	@Override
	public void dispose() {
		// nothing to do
	}

	@Override
	public Control getControl() {
		return controller;
	}

	@Override
	public ISelection getSelection() {
		// No selection is exposed here; clicks in the tree are handled inside the controller
		// instead.
		return null;
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {

	}

	@Override
	public void setActionBars(IActionBars actionBars) {
		
		// add actions
		IToolBarManager toolBarManager = actionBars.getToolBarManager();

		FilterAction showArrayTypesAction = new ShowArrayTypesAction(
				"Show only Array Types", Activator.getDefault()
						.getImageDescriptor("array_obj.gif"), controller);

		FilterAction showClassTypesAction = new ShowClassTypesAction(
				"Show only Class Types", Activator.getDefault()
						.getImageDescriptor("class_obj.gif"), controller);
		
		FilterAction showTypesInstancesAction = new ShowTypesWithInstancesAction(
				"Show only Types with Instances", Activator.getDefault()
						.getImageDescriptor("all_instances.gif"), controller);
		
		FilterAction showKernelFeatureLinksAction = new ShowKernelFeatureLinksAction(
				"Show only Kernel Instances Referencing Feature Instances", Activator.getDefault()
						.getImageDescriptor("ch_callers.gif"), controller);

		// Buttons appear on the toolbar in the order they are added.
		toolBarManager.add(showArrayTypesAction);
		toolBarManager.add(showClassTypesAction);
		toolBarManager.add(showTypesInstancesAction);
		toolBarManager.add(showKernelFeatureLinksAction);
		
		// The controller keeps its own copy of this array. When it totals instances and bytes, it
		// skips any instance that a checked action filters out.
		controller.setFilterActions(new FilterAction[] { showArrayTypesAction,
				showClassTypesAction, showTypesInstancesAction, showKernelFeatureLinksAction});

	}

	@Override
	public void setFocus() {

	}

	@Override
	public void setSelection(ISelection selection) {


	}
}
