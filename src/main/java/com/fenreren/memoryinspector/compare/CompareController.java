/*
 * Mirrors user actions between two outline trees that each show one heap dump of a comparison.
 * Each controller handles events from its own widgets and forwards them to its paired controller:
 * filter text, filter combo choice, scroll bar positions, type expansion and collapse, and row
 * selection, which is matched in the paired tree by displayed text. createControl registers the
 * tree and scroll bar listeners. setComparableController must run before any of these events
 * arrive, because every forwarding handler uses the paired controller. The static old and new
 * dumps in HeapDumpFileCompare serve both controllers for instance lookups.
 */
package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.OutLineController;
import com.fenreren.memoryinspector.outline.OutLineTreeColumnLabelProvider;
import com.fenreren.memoryinspector.outline.OutLineTreeContentProvider;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * this class is the controller of outline (Heap comparison)
 * 
 * @see OutLineController
 * @see ITreeViewerListener
 * 
 */
@SuppressWarnings("restriction")
public class CompareController extends OutLineController implements ITreeViewerListener {

	// comparable Heap comparison
	CompareController comparableController;

	/**
	 * Create a new Compare controller 
	 * @param parent
	 * @param style
	 */
	public CompareController(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @see OutLineController#createControl(HeapDump, OutLineTreeContentProvider, OutLineTreeColumnLabelProvider[], int)
	 */
	@Override
	public void createControl(final HeapDump heap, final OutLineTreeContentProvider contentProvider,final OutLineTreeColumnLabelProvider[] columnLabelProviders, int selectionStyle) {

		super.createControl(heap, contentProvider, columnLabelProviders, selectionStyle);
		TreeViewer treeViewer = getTreeViewer();
		// Expanding or collapsing a type row calls treeExpanded or treeCollapsed, which repeat the
		// change in the paired tree.
		treeViewer.addTreeListener(this);
		// Horizontal and vertical scrolling arrive in widgetSelected, which copies the position to
		// the paired tree.
		treeViewer.getTree().getHorizontalBar().addSelectionListener(this);
		treeViewer.getTree().getVerticalBar().addSelectionListener(this);
		
	}

	/**
	 * set the ComparableController, 
	 * @param controller
	 */
	public void setComparableController(CompareController controller) {
		// The link is one-way, so each of the two controllers needs its own call with the other as
		// argument for changes to mirror both ways. It must be set before the first key, selection
		// or expansion event, since those handlers use it without a null check.
		this.comparableController = controller;
	}

	/**
	 * store the index of the action selected in the MenuShow
	 * @param actionIndexInShowMenu
	 */
	public void setActionIndexInShowMenu(int actionIndexInShowMenu) {
		// The cast requires the viewer to have been created with a CompareTreeContentProvider; any
		// other provider throws ClassCastException here.
		CompareTreeContentProvider contentProvider = (CompareTreeContentProvider) getTreeViewer().getContentProvider();
		contentProvider.setIndexOfSelectedActionInShowMenu(actionIndexInShowMenu);
	}
	
	/**
	 * deslect and collapse All tree view
	 */
	public void deselectAndCollapseAll() {
		TreeViewer treeViewer = getTreeViewer();
		// Only this tree is reset; the paired controller needs its own call.
		treeViewer.getTree().deselectAll();
		treeViewer.collapseAll();
		
	}
	
	/**
	 * @see OutLineController#keyReleased(KeyEvent)
	 */
	@Override
	public void keyReleased(KeyEvent event) {
		super.keyReleased(event);
		// After the superclass applies the typed filter here, the same text is copied into the
		// paired filter field and that tree is rebuilt, so both dumps show the same filtered
		// types.
		comparableController.setFilterTextValue(getFilterText().getText());
		comparableController.updateTypeTreeViewer();
	}
	
	/**
	 * @see OutLineController#widgetSelected(SelectionEvent)
	 */
	@Override	
	public void widgetSelected(SelectionEvent event) {
	
		Widget w = event.widget;
		
		// Events are told apart by their source widget, tested in this order.
		if (w == getFilterCombo()) {

			updateTypeTreeViewer();

			// The combo index, not its text, is copied, so both controllers must list the same
			// filter choices in the same order.
			comparableController.selectFilterComboIndex(getFilterCombo().getSelectionIndex());
			comparableController.updateTypeTreeViewer();
		} 
		
		else if (w == getTreeViewer().getTree().getHorizontalBar()) {
			ScrollBar bar = getTreeViewer().getTree().getHorizontalBar();
			ScrollBar nextBar = comparableController.getTreeViewer().getTree().getHorizontalBar();
			// Only the raw scroll value is copied, so the trees line up only while their rows up
			// to that point correspond.
			nextBar.setSelection(bar.getSelection());
		} 
		
		else if (w == getTreeViewer().getTree().getVerticalBar()) {
			ScrollBar bar = getTreeViewer().getTree().getVerticalBar();
			ScrollBar nextBar = comparableController.getTreeViewer().getTree().getVerticalBar();
			nextBar.setSelection(bar.getSelection());
		}

		else if (event.widget == getTreeViewer().getTree()) {
			TreeItem itemSelected = (TreeItem) event.item;
			String typeName = itemSelected.getText();
			String instanceParentTypeName = null;
			Object data = itemSelected.getData();
			if (data instanceof ObjectInstance) {
				ObjectInstance instance = (ObjectInstance) data;
				// The instance's value serves as its id when it is looked up in each dump.
				String instanceID = instance.getValue();
				ClassType parentType = instance.getClassType();
				instanceParentTypeName = parentType.getName();

				ClassType parentOldType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.oldHeap.getClassTypes(),instanceParentTypeName);
				ClassType parentNewType = HeapDumpFileCompare.getTypeByName(HeapDumpFileCompare.newHeap.getClassTypes(),instanceParentTypeName);

				// Instances are matched across dumps by their value; the result is null when the
				// instance, or its whole type, is missing from that dump.
				ObjectInstance oldInstance = parentOldType == null ? null : HeapDumpFileCompare.getInstanceById(parentOldType.getObjectInstances(),instanceID);
				ObjectInstance newInstance = parentNewType == null ? null : HeapDumpFileCompare.getInstanceById(parentNewType.getObjectInstances(),instanceID);

				// Both dumps must hold the instance for a side-by-side field view; an instance
				// found only in the new dump leaves oldInstance null, so isComparisonView is false
				// and the details view gets true.
				boolean isComparisonView = oldInstance != null && newInstance != null;
				
				Activator.getDefault().updateHeapCompareInstanceFields(oldInstance,newInstance,isComparisonView);

				Activator.getDefault().updateInstanceDetailsView(instance,null,!isComparisonView);
			}
			// For an instance row the parent type name limits the search to that type's children;
			// for a type row it stays null and top-level rows are searched.
			selectItemInHeapTreeViewer(typeName, instanceParentTypeName);
		} 
	}

	/**
	 * @see ITreeViewerListener#treeCollapsed(TreeExpansionEvent)
	 */
	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		// The cast assumes that only ClassType rows can be expanded in this tree.
		ClassType element = (ClassType) event.getElement();

		expandAndCollapseAction(element, false);

	}

	/**
	 * @see ITreeViewerListener#treeExpanded(TreeExpansionEvent)
	 */
	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		ClassType element = (ClassType) event.getElement();

		expandAndCollapseAction(element, true);

	}

	/**
	 * select item in the comparable tree from compareTree 
	 * 
	 * @param itemText
	 * @param treeParentItemTypeName
	 * @return
	 */
	private TreeItem selectItemInHeapTreeViewer(String itemText,String treeParentItemTypeName) {
		Tree comparableTree = comparableController.getTreeViewer().getTree();
		TreeItem[] treeItems = null;
		// Rows match on displayed text and the first match wins; selecting row "x" under type
		// "java.util.HashMap" finds the top-level "java.util.HashMap" row in the paired tree, then
		// searches only its children for "x".
		if (treeParentItemTypeName != null) {

			TreeItem selectedParentItem = null;
			for (TreeItem treeItem : comparableTree.getItems()) {
				String classTypeName = treeItem.getText();
				if (treeParentItemTypeName.equals(classTypeName)) {
					selectedParentItem = treeItem;
					break;
				}
			}

			// When the paired tree has no row for the parent type, no instance row can match.
			treeItems = selectedParentItem == null ? new TreeItem[0] : selectedParentItem.getItems();
		} else {
			treeItems = comparableTree.getItems();
		}

		TreeItem selectedItem = null;
		for (TreeItem treeItem : treeItems) {
			String text = treeItem.getText();
			if (itemText.equals(text)) {
				comparableTree.showItem(treeItem);
				comparableTree.select(treeItem);
				selectedItem = treeItem;
				break;
			}
		}
		// Without a match the paired tree is cleared rather than left on an unrelated row, and the
		// null result makes expandAndCollapseAction skip the peer.
		if(selectedItem==null)
			comparableTree.deselectAll();

		return selectedItem;
	}

	/**
	 * shared code of treeCollapsed and treeExpanded events
	 * @param element
	 * @param expanded
	 */
	private void expandAndCollapseAction(ClassType element, boolean expanded) {

		Tree tree = getTreeViewer().getTree();

		TreeItem[] items = tree.getItems();
		TreeItem item = null;
		for (TreeItem treeItem : items) {
			ClassType classType = (ClassType) treeItem.getData();
			// Only top-level rows are searched, matched by identity with the expanded element.
			if (element == classType) {
				item = treeItem;
				break;
			}
		}

		if (item != null) {
			tree.select(item);
			tree.showSelection();

			String itemText = item.getText();
			// The peer's type row is found by its text, not its data.
			TreeItem selectedItem = selectItemInHeapTreeViewer(itemText,null);
			TreeViewer comparableHeapTreeViewer = comparableController.getTreeViewer();
			if (selectedItem != null) {
				selectedItem.setExpanded(expanded);
				comparableHeapTreeViewer.refresh();
				// On expansion the first child row is scrolled into view so the opened type's
				// contents show in the paired tree.
				if (expanded) {
					TreeItem[] selecteditems = selectedItem.getItems();
					if ((selecteditems != null) && (selecteditems.length > 0)) {
						comparableHeapTreeViewer.getTree().showItem(selecteditems[0]);
					}
				}
			}
		}
	}
}
