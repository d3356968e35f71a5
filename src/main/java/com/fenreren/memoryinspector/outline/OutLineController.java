package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.heapusage.HeapViewerEditor;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.outline.actions.FilterAction;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Panel with an instance count label, a time stamp interval label, the type tree and a type-name
 * filter row. Tree nodes are ClassType for types; any other node is handled as ObjectInstance.
 */
public class OutLineController extends Composite implements KeyListener,
		SelectionListener {


	private HeapDump heap;

	// the types we have to filter
	private ClassType[] baseClassTypesForFilter;

	// the types tree viewer
	private TreeViewer typeTreeViewer;

	// the filter elements
	private Combo filterChoiceCombo;
	private Text filterText;

	// class types coming from the heap that are displayed in the outLine
	private ClassType[] outLineClassTypes;

	// the filter managers
	SearchTypeFilterManager typeFilterManager;

	// the action objects
	private FilterAction[] filterActions;

	private OutLineTreeSortListener sortListener;
	private Label classInstanceCountLabel;
	private Label timeStampIntervalLabel;


	
	/**
	 * Builds no widgets, so all fields stay null.
	 */
	public OutLineController(Composite parent, int style) {
		super(parent, style);
		
	}

	public OutLineController(Composite parent, HeapDump heap,
			int style) {
		super(parent, style);


		// Slot 0 stays 0 and slot 1 is one past the greatest time stamp, e.g. a maximum of 41
		// gives {0, 42}. This one array is shared by the content provider and every label provider
		// until a setter replaces it.
		int[] timeStampIntervalToDisplay = new int[2];

		// interval set to the first to last time stamp
		
		timeStampIntervalToDisplay[1] = heap.getMaxTimeStamp()+1;

		OutLineTreeContentProvider contentProvider = new OutLineTreeContentProvider(
				timeStampIntervalToDisplay, 0, 0, this);

		OutLineTreeColumnLabelProvider[] columnLabelProviders = new OutLineTreeColumnLabelProvider[OutLineTreeColumnLabelProvider.NB_COLUMNS];
		// Visits columns 0 to NB_COLUMNS - 1, with one label provider per column index.
		for (int column = -1; ++column < OutLineTreeColumnLabelProvider.NB_COLUMNS;) {
			columnLabelProviders[column] = new OutLineTreeColumnLabelProvider(
					timeStampIntervalToDisplay, column);
		}


		createControl(heap, contentProvider, columnLabelProviders, SWT.MULTI);
	}






	/**
	 * Order matters here. The widgets come first because the filter manager takes the combo and
	 * the text. filterActions must be non-null before the first refresh. setHeap fills
	 * outLineClassTypes, which the final refresh reads.
	 */
	public void createControl(HeapDump heap,
			OutLineTreeContentProvider contentProvider,
			OutLineTreeColumnLabelProvider[] columnLabelProviders,
			int selectionStyle) {

		// GENERATE this OutLineController PANEL
		// ////////////////////////////////////

		createControl(this, contentProvider, columnLabelProviders, selectionStyle);

		// Create the manager
		this.typeFilterManager = new SearchTypeFilterManager(this.filterChoiceCombo, this.filterText);
		
		// Add the filter actions table. Empty for the moment
		this.filterActions = new FilterAction[0];

		// Default is to show the first to last time stamp
		this.timeStampIntervalLabel.setText("(from first to last time stamp)");

		
		// set the heap
		setHeap(heap);

		
		// fill the treeviewer with all heap's types
		this.updateTypeTreeViewer(this.outLineClassTypes);

	}
	
	/**
	 * Set the heap that is displayed inside this outline
	 * 
	 * @param heap
	 *            . the heap to set
	 */
	public void setHeap(HeapDump heap) {
		this.heap = heap;

		// set all class types to display as default
		this.setOutLineClassTypes(heap.getClassTypes());

	}

	/**
	 * @return the heap
	 */
	public HeapDump getHeap() {
		return this.heap;
	}

	/**
	 * The class types to display in this outLine. Each action filter has only
	 * to work on theses types.
	 * 
	 * @return the outLineClassTypes
	 */
	public ClassType[] getOutLineClassTypes() {
		return outLineClassTypes;
	}

	/**
	 * The class types to display in this outLine. Each action filter has only
	 * to work on theses types.
	 * 
	 * @param outLineClassTypes
	 *            the outLineClassTypes to set
	 */
	private void setOutLineClassTypes(ClassType[] outLineClassTypes) {
		this.outLineClassTypes = outLineClassTypes;
	}

	/**
	 * Builds the panel's children. Columns are created in index order, so viewer column N gets
	 * columnLabelProviders[N] and getLabelProvider(N) returns it.
	 */
	public void createControl(Composite parent,
			OutLineTreeContentProvider contentProvider,
			OutLineTreeColumnLabelProvider[] columnLabelProviders,
			int selectionStyle) {

		GridLayout grid = new GridLayout(2, false);
		grid.marginWidth = 0;
		grid.marginTop = 0;
		grid.marginHeight = 0;
		parent.setLayout(grid);

		// create the instances count label
		classInstanceCountLabel = new Label(parent, SWT.LEFT);
		// The font is released when the label is disposed.
		classInstanceCountLabel.setFont(new LocalResourceManager(JFaceResources.getResources(), classInstanceCountLabel).createFont(
				FontDescriptor.createFrom(new FontData("font", 9, SWT.BOLD | SWT.ITALIC))));

		// create the time stamp interval label
		timeStampIntervalLabel = new Label(parent, SWT.LEFT);

		// création du typetreeviewer
		typeTreeViewer = new TreeViewer(parent, selectionStyle | SWT.V_SCROLL
				| SWT.H_SCROLL);

		typeTreeViewer.setContentProvider(contentProvider);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		typeTreeViewer.getTree().setLayoutData(gridData);
		typeTreeViewer.getTree().setLinesVisible(true);
		typeTreeViewer.getTree().setHeaderVisible(true);

		TreeViewerColumn typeColumn = null;
		TreeViewerColumn countColumn = null;
		TreeViewerColumn refcountColumn = null;
		TreeViewerColumn ownerColumn = null;
		TreeViewerColumn methodColumn = null;
		TreeViewerColumn threadColumn = null;
		TreeViewerColumn sizeColumn = null;

		// Creating columns in constant order keeps each viewer column index equal to its COLUMN_
		// constant. For example, "Size" is the third column because COLUMN_SIZE is 2.
		for (int column = -1; ++column < OutLineTreeColumnLabelProvider.NB_COLUMNS;) {

			switch (column) {
			case OutLineTreeColumnLabelProvider.COLUMN_TYPE:
				typeColumn = new TreeViewerColumn(typeTreeViewer, SWT.LEFT);
				break;
			case OutLineTreeColumnLabelProvider.COLUMN_NB_INSTANCES:
				countColumn = new TreeViewerColumn(typeTreeViewer, SWT.RIGHT);
				break;
			case OutLineTreeColumnLabelProvider.COLUMN_SIZE:
				sizeColumn = new TreeViewerColumn(typeTreeViewer, SWT.RIGHT);
				break;
			case OutLineTreeColumnLabelProvider.COLUMN_REF_INSTANCES:
				refcountColumn = new TreeViewerColumn(typeTreeViewer, SWT.RIGHT);
				break;
			case OutLineTreeColumnLabelProvider.COLUMN_OWNER:
				ownerColumn = new TreeViewerColumn(typeTreeViewer, SWT.LEFT);
				break;
			case OutLineTreeColumnLabelProvider.COLUMN_METHOD:
				methodColumn = new TreeViewerColumn(typeTreeViewer, SWT.LEFT);
				break;
			case OutLineTreeColumnLabelProvider.COLUMN_THREAD:
				threadColumn = new TreeViewerColumn(typeTreeViewer, SWT.LEFT);
				break;

			default:
				// A column constant with no case fails here instead of leaving a null column
				// below.
				throw new AssertionError();
			}
		}

		typeColumn.getColumn().setText("Type name");
		countColumn.getColumn().setText("Instances");
		refcountColumn.getColumn().setText("Referenced instances");
		ownerColumn.getColumn().setText("Owner");
		methodColumn.getColumn().setText("Method");
		threadColumn.getColumn().setText("Thread");
		sizeColumn.getColumn().setText("Size");

		typeColumn.getColumn().setWidth(400);
		countColumn.getColumn().setWidth(100);
		refcountColumn.getColumn().setWidth(150);
		ownerColumn.getColumn().setWidth(150);
		methodColumn.getColumn().setWidth(400);
		threadColumn.getColumn().setWidth(100);
		sizeColumn.getColumn().setWidth(100);

		// Partie filtrage par nom de type

		Composite filterComposite = new Composite(parent, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		filterComposite.setLayoutData(gridData);

		grid = new GridLayout(3, false);
		grid.marginWidth = 0;
		grid.marginTop = 0;
		grid.marginHeight = 0;
		filterComposite.setLayout(grid);

		Label label = new Label(filterComposite, SWT.NONE);
		label.setText("Type filter:");

		filterChoiceCombo = new Combo(filterComposite, SWT.BORDER | SWT.READ_ONLY);

		// Combo indices follow insertion order, from 0 "Starts with" to 4 "Subclass of".
		filterChoiceCombo.add("Starts with");
		filterChoiceCombo.add("Contains");
		filterChoiceCombo.add("Ends with");
		filterChoiceCombo.add("Regular expression");
		filterChoiceCombo.add("Subclass of");
		// The default mode is "Contains".
		filterChoiceCombo.select(1);

		filterText = new Text(filterComposite, SWT.BORDER);
		filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// SETS LABELS PROVIDERS
		// /////////////////////

		typeColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_TYPE]);
		countColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_NB_INSTANCES]);
		refcountColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_REF_INSTANCES]);
		ownerColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_OWNER]);
		methodColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_METHOD]);
		threadColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_THREAD]);
		sizeColumn
				.setLabelProvider(columnLabelProviders[OutLineTreeColumnLabelProvider.COLUMN_SIZE]);

		// SETS SORT LISTENERS FOR EACH COLUMNS
		// ////////////////////////////////////

		this.sortListener = new OutLineTreeSortListener(this.typeTreeViewer);
		// One shared listener sorts by whichever header is clicked.
		typeColumn.getColumn().addListener(SWT.Selection, this.sortListener);
		countColumn.getColumn().addListener(SWT.Selection, this.sortListener);
		refcountColumn.getColumn().addListener(SWT.Selection, this.sortListener);
		ownerColumn.getColumn().addListener(SWT.Selection, this.sortListener);
		methodColumn.getColumn().addListener(SWT.Selection, this.sortListener);
		threadColumn.getColumn().addListener(SWT.Selection, this.sortListener);
		sizeColumn.getColumn().addListener(SWT.Selection, this.sortListener);

		// The initial sort is by type name with SWT.DOWN.
		this.typeTreeViewer.getTree().setSortColumn(typeColumn.getColumn());
		this.typeTreeViewer.getTree().setSortDirection(SWT.DOWN);

		// ADDS LISTENERS
		// //////////////

		this.typeTreeViewer.getTree().addSelectionListener(this);

		this.filterChoiceCombo.addSelectionListener(this);

		this.filterText.addKeyListener(this);

	}


	/**
	 * Replaces the base set that the text filter is applied to, then refreshes.
	 */
	public void updateTypeTreeViewer(ClassType[] classTypes) {

		this.baseClassTypesForFilter = classTypes;
		updateTypeTreeViewer();

	}
	
	/**
	 * Resets the outline to every type of the heap and the full time stamp range.
	 */
	public void showAllTypesAndInstances(){
		// set all class types to display as default
		ClassType[] allClassTypes = this.heap.getClassTypes();

		// set the time interval to the first to last time stamp
		int[] firstToLastTimeStampInterval = new int[2];
		// Uses the same bounds as the constructor, {0, max + 1}.
		firstToLastTimeStampInterval[1] = heap.getMaxTimeStamp()+1;

		// update the tree viewer
		this.updateTypeTreeViewer(allClassTypes,
				firstToLastTimeStampInterval, true);
	}

	/**
	 * The providers get the new interval before the refresh, so counts are computed with it.
	 */
	public void updateTypeTreeViewer(ClassType[] classTypes,
			int[] timeStampInterval, boolean firstToLastTimeStamp) {

		// update the class types to display in this outline
		this.setOutLineClassTypes(classTypes);

		// set the interval in the model content provider
		OutLineTreeContentProvider contentProvider = (OutLineTreeContentProvider) this.typeTreeViewer
				.getContentProvider();
		contentProvider.setTimeStampInterval(timeStampInterval);

		// set the interval to display in each column label provider
		for (int column = -1; ++column < OutLineTreeColumnLabelProvider.NB_COLUMNS;) {
			OutLineTreeColumnLabelProvider labelProvider = (OutLineTreeColumnLabelProvider) this.typeTreeViewer
					.getLabelProvider(column);
			labelProvider.setTimeStampIntervaltoDisplay(timeStampInterval);
		}

		this.updateTypeTreeViewer(classTypes);

		// update the time stamp interval
		if (firstToLastTimeStamp)
			timeStampIntervalLabel.setText("(from first to last time stamp)");
		else {

			timeStampIntervalLabel.setText("(from time stamp "
					+ timeStampInterval[0] + " to " + timeStampInterval[1]
					+ ")");
		}

		// The interval label may change length, so the panel is laid out again.
		this.layout();

	}

	/**
	 * Update the outline tree-viewer with the new choice.
	 * 
	 */
	protected void updateTypeTreeViewer() {

		// Filters the base types by the combo mode and the text. outLineClassTypes is left
		// unchanged.
		ClassType[] classTypes = this.typeFilterManager
				.searchTypeFilter(this.baseClassTypesForFilter);

		this.typeTreeViewer.setInput(classTypes);

		// Sorting follows setInput so the new input takes the current sort column.
		this.sortListener.sortTypeTreeViewer();

		// update on the display the instances count
		int instanceCount = 0, totalSize = 0;

		// Counts every instance of each shown type, not limited to the time stamp interval.
		// Instances hidden by any checked filter action are skipped.
		for (ClassType classType : classTypes) {

			for (ObjectInstance instance : classType.getObjectInstances()) {

				boolean filtered = false;
				for (FilterAction action : this.filterActions) {
					if (action.isChecked() && action.isObjectInstanceFiltered(instance)) {
						filtered = true;
						break;
					}
				}

				if (!filtered) {
					instanceCount++;
					totalSize += instance.getSize();
				}
			}
		}
		// The size part appears only when positive, e.g. "3 types - 12 instances - 480 bytes".
		classInstanceCountLabel.setText(classTypes.length + " types - "
				+ instanceCount + " instances"
				+ ((totalSize > 0) ? " - " + totalSize + " bytes" : ""));

		this.layout();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// nothing to do
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// update the tree viewer type or instances according to the filter
		// action
		if (e.widget == this.filterText)
			updateTypeTreeViewer();

	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// nothing to do

	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// update the model selection object and send event

		if (e.widget == this.typeTreeViewer.getTree()) {

			// Item data is a ClassType; any other node is taken to be an ObjectInstance.
			TreeItem treeIt = (TreeItem) e.item;

			Object data = treeIt.getData();

			// The details view opens even when the check below finds no active editor.
			Activator.getDefault().openInstanceDetailsView(data, this.heap.getFile().getAbsolutePath());

			// update the charts with type or instance

			IWorkbenchWindow window = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow();

			IWorkbenchPage page = window.getActivePage();

			HeapViewerEditor heapViewerEditor = (HeapViewerEditor) page
					.getActiveEditor();

			// Without an active editor the charts are left as they are.
			if (heapViewerEditor == null)
				return;

			if (data instanceof ClassType) {

				ClassType classType = (ClassType) data;
				heapViewerEditor.displayHeapUsageByTypeChart(classType);

			} else {

				ObjectInstance instance = (ObjectInstance) data;
				ClassType instanceType = instance.getClassType();

				String methodName = instance.getCreatedInMethod();
				String threadName = instance.getCreatedInThread();

				heapViewerEditor.displayHeapUsageByTypeChart(instanceType);
				heapViewerEditor.displayHeapUsageByThreadAndMethodChart(
						methodName, threadName);
			}

		} else if (e.widget == this.filterChoiceCombo) {

			// update the tree view when the combo selection change
			updateTypeTreeViewer();
		}
	}

	/**
	 * Add some filtered action
	 * 
	 * @param filterActions
	 */
	public void setFilterActions(FilterAction[] filterActions) {
		// Stores a copy, so later changes to the caller's array have no effect.
		this.filterActions = filterActions.clone();
	}

	/**
	 * Return the text filter.
	 * 
	 * @return
	 */
	public Text getFilterText() {
		return filterText;
	}

	/**
	 * Return the combo filter.
	 * 
	 * @return
	 */
	public Combo getFilterCombo() {
		return filterChoiceCombo;
	}
	
	/**
	 * Set the filter text value
	 * 
	 * @param value
	 */
	public void setFilterTextValue(String value) {
		// Does not refresh the tree. A refresh follows only key releases in the field or a call to
		// updateTypeTreeViewer().
		filterText.setText(value);
	}
	
	/**
	 * Select a filter choice for the filter combo.
	 * 
	 * @param index filter choice index
	 */
	public void selectFilterComboIndex(int index) {
		// Does not refresh the tree either.
		filterChoiceCombo.select(index);		
	}

	/**
	 * Return the tree
	 * 
	 * @return
	 */
	public TreeViewer getTreeViewer() {
		return typeTreeViewer;
	}

	/**
	 * Return a clone of filter actions.
	 * 
	 * @return
	 */
	public FilterAction[] getFilterActions() {
		return filterActions.clone();
	}

}
