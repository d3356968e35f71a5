package com.fenreren.memoryinspector.compare;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.compare.actions.CompareAllTypesAction;
import com.fenreren.memoryinspector.compare.actions.GCAndNewInstancesAction;
import com.fenreren.memoryinspector.compare.actions.PersistentInstancesAction;
import com.fenreren.memoryinspector.compare.actions.PersistentInstancesFieldValueChangedAction;
import com.fenreren.memoryinspector.compare.actions.ShowMenuCreator;
import com.fenreren.memoryinspector.dialog.ProgressBarDialogAdaptor;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.outline.OutLineTreeColumnLabelProvider;
import com.fenreren.memoryinspector.outline.OutLineTreeContentProvider;
import com.fenreren.memoryinspector.parser.HeapDumpParser;
import com.fenreren.microej.tools.PluginToolBox;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Class displaying a heap dump compare result thanks to two Tree viewer.
 */
public class HeapDumpFileMergeViewer extends ContentMergeViewer {

	/** The left compare controller */
	private CompareController leftCompareController;
	/** The right compare controller */
	private CompareController rightCompareController;

	/**
	 * Resource bundle handed to the ContentMergeViewer constructor; it is the compare framework's
	 * text merge viewer bundle.
	 */
	private static final String BUNDLE_NAME = "org.eclipse.compare.contentmergeviewer.TextMergeViewerResources"; //$NON-NLS-1$

	/** The resource of the left heap dump */
	private IResource leftHeapResource;

	/** The resource of the right heap dump */
	private IResource rightHeapResource;

	/**
	 * Set in createToolItems, which runs during buildControl; the swap branch of updateContent
	 * relies on it being set.
	 */
	private ShowMenuCreator showMenuCreator;

	/**
	 * Constructor.
	 *
	 * @param parent
	 * @param config
	 */
	protected HeapDumpFileMergeViewer(Composite parent, CompareConfiguration config) {
		super(SWT.NONE, ResourceBundle.getBundle(BUNDLE_NAME), config);
		// buildControl calls back createControls and createToolItems, so both controllers and the
		// Show menu exist once the constructor returns.
		buildControl(parent);
	}

	/** {@inheritDoc} */
	@Override
	protected void copy(boolean leftToRight) {

	}

	/** {@inheritDoc} */
	@Override
	protected void createControls(Composite parent) {
		this.leftCompareController = new CompareController(parent, SWT.BORDER);
		this.rightCompareController = new CompareController(parent, SWT.BORDER);

		// add controllers as comparable
		this.leftCompareController.setComparableController(this.rightCompareController);
		// The link is two-way: each controller holds the other as its comparable.
		this.rightCompareController.setComparableController(this.leftCompareController);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContents(boolean left) {
		// This viewer never produces merged content; copy does nothing either.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void handleResizeAncestor(int x, int y, int width, int height) {

	}

	/** {@inheritDoc} */
	@Override
	protected void handleResizeLeftRight(int x, int y, int leftWidth, int centerWidth, int rightWidth, int height) {
		// Layout left CompareController
		leftCompareController.setBounds(x, y, leftWidth, height);
		// Layout RightCompareController
		x += leftWidth + centerWidth;
		// The right pane starts after the left pane and the center gap: with x=0, leftWidth=300
		// and centerWidth=20 it starts at x=320.
		rightCompareController.setBounds(x, y, rightWidth, height);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateContent(Object ancestor, Object input_left, Object input_right) {

		// Nothing is parsed or shown until both sides are set, and the stored resources are left
		// as they were.
		if (input_left != null && input_right != null) {

			// Check if contents is already parsed
			IResource currentLeftHeapResource = ((ResourceNode) input_left).getResource();
			// The inputs are cast to ResourceNode and then to IFile, so any other input type
			// throws ClassCastException.
			IResource currentRightHeapResource = ((ResourceNode) input_right).getResource();

			// heap files are resources are swapped
			boolean resourceAlreadyAnalysed;
			// The same two resources in opposite slots means the sides were swapped, so the parsed
			// heaps are reused. The check uses identity, so the same pair in the same order, or
			// equal but distinct objects, reparse both files.
			resourceAlreadyAnalysed = this.leftHeapResource == currentRightHeapResource
					&& this.rightHeapResource == currentLeftHeapResource;

			if (!resourceAlreadyAnalysed) {

				File leftHeapFile = ((IFile) currentLeftHeapResource).getLocation().toFile();
				File rightHeapFile = ((IFile) currentRightHeapResource).getLocation().toFile();

				// read heap schema
				URL xsdUrl = PluginToolBox.getBundleURL(Activator.getDefault(), "/xsd/heap.xsd"); //$NON-NLS-1$
				HeapDumpParser parser = new HeapDumpParser(xsdUrl);
				// Both files are parsed in full for every new pair.
				HeapDump leftHeapDump = parser.read(leftHeapFile, new ProgressBarDialogAdaptor(null));
				HeapDump rightHeapDump = parser.read(rightHeapFile, new ProgressBarDialogAdaptor(null));

				// check most recent heap
				HeapDump oldHeap, newHeap;
				Date dateLeftFile = new Date(leftHeapFile.lastModified());
				Date dateRightFile = new Date(rightHeapFile.lastModified());
				// A later left modification time makes the left file the new heap; equal times
				// keep the left file as the old heap. initialize below stores this old/new choice,
				// which the filter actions read.
				if (dateLeftFile.compareTo(dateRightFile) == 1) {
					oldHeap = rightHeapDump;
					newHeap = leftHeapDump;
				} else {
					oldHeap = leftHeapDump;
					newHeap = rightHeapDump;
				}

				// initialize heap dump file comparison
				initialize(oldHeap, newHeap);

				// compute timestamp interval
				int heapMaxTimeStamp = leftHeapDump.getMaxTimeStamp();
				// handle timestamp interval
				heapMaxTimeStamp += 1; // sets to small timestamp high values
				// One past the left heap's largest timestamp: a maximum of 41 gives {0, 42}. The
				// right tree gets its own interval from the right heap below.
				int[] timeStampIntervalToDisplay = new int[] { 0, heapMaxTimeStamp };

				// set the treeViewer
				// /////////////
				// Create and set the left content provider and label provider
				OutLineTreeContentProvider compareTreeContentProvider = new CompareTreeContentProvider(
						timeStampIntervalToDisplay, 0, 0, this.leftCompareController);
				// create OutLineTreeColumnLabelProvider for each column
				int columnCount = OutLineTreeColumnLabelProvider.NB_COLUMNS;
				// The loop runs n = 0 to 6, giving one label provider per column index.
				OutLineTreeColumnLabelProvider[] columnLabelProviders = new OutLineTreeColumnLabelProvider[columnCount];
				for (int n = -1; ++n < columnCount;) {
					columnLabelProviders[n] = new CompareTreeColumnLabelProvider(timeStampIntervalToDisplay, n,
							leftCompareController);
				}
				this.leftCompareController.createControl(leftHeapDump, compareTreeContentProvider, columnLabelProviders,
						SWT.SINGLE);

				// /////////////
				// Create and set the right content provider and label provider
				timeStampIntervalToDisplay = new int[] { 0, rightHeapDump.getMaxTimeStamp() + 1 };
				compareTreeContentProvider = new CompareTreeContentProvider(timeStampIntervalToDisplay, 0, 0,
						this.rightCompareController);
				// create OutLineTreeColumnLabelProvider for each column
				columnLabelProviders = new OutLineTreeColumnLabelProvider[columnCount];
				for (int n = -1; ++n < columnCount;) {
					columnLabelProviders[n] = new CompareTreeColumnLabelProvider(timeStampIntervalToDisplay, n,
							rightCompareController);
				}
				this.rightCompareController.createControl(rightHeapDump, compareTreeContentProvider,
						columnLabelProviders, SWT.SINGLE);
			} else {

				// Invert heap on CompareController
				HeapDump leftHeap = leftCompareController.getHeap();
				HeapDump rightHeap = rightCompareController.getHeap();

				// The heaps swap panes instead of being reparsed, and HeapDumpFileCompare keeps
				// its old/new assignment. The checked filter is then rerun, and it finds each heap
				// by identity in its new pane.
				this.leftCompareController.setHeap(rightHeap);
				this.rightCompareController.setHeap(leftHeap);

				// override compareController filters
				showMenuCreator.runCheckedActions();
			}

			// Update resources
			this.leftHeapResource = currentLeftHeapResource;
			// Stored after either branch so that the next call can detect a swap against this
			// pair.
			this.rightHeapResource = currentRightHeapResource;

		}
	}

	/**
	 * Initialize the compare result
	 *
	 * @param oldHeap
	 * @param newHeap
	 */
	protected void initialize(HeapDump oldHeap, HeapDump newHeap) {
		// HeapDumpFileCompare holds the result in static fields, so only one comparison is current
		// at a time. The filter actions read the old and new heaps from there.
		HeapDumpFileCompare.init(oldHeap, newHeap);
	}

	/** {@inheritDoc} */
	@Override
	protected void createToolItems(ToolBarManager toolBarManager) {
		// Every action gets the same left/right pair and works out old and new by comparing heaps.
		Action allTypesAction = new CompareAllTypesAction(leftCompareController, rightCompareController);
		Action gcAndNewInstancesAction = new GCAndNewInstancesAction(leftCompareController, rightCompareController);
		Action persistentInstancesAction = new PersistentInstancesAction(leftCompareController,
				rightCompareController);
		Action persistentInstancesFieldValueChangedAction = new PersistentInstancesFieldValueChangedAction(
				leftCompareController, rightCompareController);

		showMenuCreator = new ShowMenuCreator();
		// actions must be in the right order
		Action[] showMenuActions = { allTypesAction, gcAndNewInstancesAction, persistentInstancesAction,
				persistentInstancesFieldValueChangedAction };
		// The array order must match each action's actionIndexInShowMenu (0 to 3). The first
		// action is checked by default.
		showMenuCreator.setMenuAction(showMenuActions);

		// Action is abstract, hence the empty subclass. The drop-down itself does nothing; its
		// items come from showMenuCreator.
		Action action = new Action("Show", IAction.AS_DROP_DOWN_MENU) {
		};
		action.setMenuCreator(showMenuCreator);
		toolBarManager.add(action);
	}
}
