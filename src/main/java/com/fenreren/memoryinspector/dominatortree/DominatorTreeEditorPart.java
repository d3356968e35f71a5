/*
 * Shows a dominator tree of object instances in a sortable tree viewer, with a lower panel that
 * groups every instance reachable from the root by type, creating thread or creating method. The
 * constructor receives the root and a map from each instance to its direct children;
 * createPartControl builds the widgets, fills the groups and then sorts them into a virtual tree.
 * The content provider, the label providers and the group builder all read that one map. Column
 * clicks change shared sort state that the viewer and the consumers tree read back. Choosing a
 * combo entry rebuilds the groups, and a double-click on an instance row opens its details view.
 */
package com.fenreren.memoryinspector.dominatortree;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.model.SorterManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The class is its own selection listener for the combo and both trees: widgetSelected reacts only
 * to the combo, and widgetDefaultSelected only to the two trees.
 */
public class DominatorTreeEditorPart extends EditorPart implements SelectionListener {
	/* Name of the heap file used to generate the profile. */
	private String heapFileName;

	private TreeViewer dominatorTreeViewer;
	private ObjectInstance dominatorTreeRoot;
	/**
	 * Maps an instance to its direct children; an instance with no entry is a leaf. Nothing here
	 * changes it, and every count, sort and child lookup reads it.
	 */
	private HashMap<ObjectInstance, ArrayList<ObjectInstance>> dominatorTreeInstancesByReference;
	/**
	 * Holds one of the combo texts "Types", "Threads" or "Methods"; any other value is treated
	 * like "Methods" both when grouping and when choosing row images.
	 */
	private String topConsumersSortedCategory;
	/**
	 * Group name to member instances. groupedTopConsumers only appends to it, so a fresh map must
	 * be in place before each regrouping or members would be counted twice.
	 */
	private HashMap<String, ArrayList<ObjectInstance>> topConsumers;
	private Tree topConsumersTree;
	private Combo comboTopConsumers;

	/**
	 * Sorted group names whose array index is the row index in the virtual consumers tree; the
	 * SetData listener depends on that match.
	 */
	private String[] topConsumersNames;

	/**
	 * Starts at 0, the instance column, which matches the sort column set when the controls are
	 * built.
	 */
	private int dominatorTreeSortColumnIndex;

	public DominatorTreeEditorPart(String heapFileName, ObjectInstance dominatorTreeRoot,
			HashMap<ObjectInstance, ArrayList<ObjectInstance>> dominatorTreeInstancesByReference) {
		this.heapFileName = heapFileName;
		this.dominatorTreeRoot = dominatorTreeRoot;
		this.dominatorTreeInstancesByReference = dominatorTreeInstancesByReference;

		this.topConsumers = new HashMap<String, ArrayList<ObjectInstance>>();
		// Matches the combo's first entry, which createControl selects.
		topConsumersSortedCategory = "Types";
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		createControl(parent);
		// Must follow createControl, because sortAndFillTopConsumersTree reads the sort column and
		// direction of the consumers tree that createControl creates.
		groupedTopConsumers(dominatorTreeRoot, topConsumersSortedCategory);
		sortAndFillTopConsumersTree();
	}

	public void createControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		// Header strip with an icon, a bold italic title and a description, laid out in three
		// columns.
		Composite desc = new Composite(parent, SWT.BORDER);
		desc.setLayout(new GridLayout(3, false));
		desc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label label = new Label(desc, SWT.LEFT);
		label.setImage(MemoryImages.Tree_Image);

		label = new Label(desc, SWT.LEFT);
		label.setText("Dominator tree");
		// The fonts are released when their labels are disposed.
		label.setFont(new LocalResourceManager(JFaceResources.getResources(), label).createFont(FontDescriptor.createFrom(new FontData("font", 9, SWT.BOLD | SWT.ITALIC))));

		label = new Label(desc, SWT.LEFT);
		label.setText(": Instance hierarchy that contains greatest number of instances");

		// Splits the view vertically: dominator tree on top, grouped consumers below.
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite dominatorTreeComposite = new Composite(sashForm, SWT.NONE);
		dominatorTreeComposite.setLayout(new FillLayout());

		Composite topConsumersComposite = new Composite(sashForm, SWT.BORDER);
		topConsumersComposite.setLayout(new GridLayout(3, false));

		dominatorTreeViewer = new TreeViewer(dominatorTreeComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		dominatorTreeViewer.getTree().setLinesVisible(true);
		dominatorTreeViewer.getTree().setHeaderVisible(true);

		TreeViewerColumn dominatorTreeColumn = new TreeViewerColumn(dominatorTreeViewer, SWT.LEFT);
		dominatorTreeColumn.getColumn().setText("Dominator tree instances");
		dominatorTreeColumn.getColumn().setWidth(200);

		TreeViewerColumn typeTreeColumn = new TreeViewerColumn(dominatorTreeViewer, SWT.LEFT);
		typeTreeColumn.getColumn().setText("Type");
		typeTreeColumn.getColumn().setWidth(400);

		TreeViewerColumn shallowColumn = new TreeViewerColumn(dominatorTreeViewer, SWT.RIGHT);
		shallowColumn.getColumn().setText("Shallow instances");
		shallowColumn.getColumn().setWidth(200);

		TreeViewerColumn referencedInstanceColumn = new TreeViewerColumn(dominatorTreeViewer, SWT.RIGHT);
		referencedInstanceColumn.getColumn().setText("Referenced instances");
		referencedInstanceColumn.getColumn().setWidth(200);

		Label labelTopConsumers = new Label(topConsumersComposite, SWT.LEFT);
		labelTopConsumers.setText("Dominator tree instances grouped by");
		labelTopConsumers = new Label(topConsumersComposite, SWT.LEFT);
		labelTopConsumers.setFont(new LocalResourceManager(JFaceResources.getResources(), labelTopConsumers).createFont(FontDescriptor.createFrom(new FontData("font", 9, SWT.BOLD | SWT.ITALIC))));
		labelTopConsumers.setText("type, thread or method");

		// Read-only, so getText always returns one of the three entries that the category
		// comparisons expect.
		comboTopConsumers = new Combo(topConsumersComposite, SWT.READ_ONLY);
		comboTopConsumers.add("Types");
		comboTopConsumers.add("Threads");
		comboTopConsumers.add("Methods");
		comboTopConsumers.select(0);

		// Virtual tree: rows start empty and are filled on demand by the SetData listener below.
		topConsumersTree = new Tree(topConsumersComposite, SWT.VIRTUAL | SWT.V_SCROLL | SWT.H_SCROLL);
		topConsumersTree.setHeaderVisible(true);
		topConsumersTree.setLinesVisible(true);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		topConsumersTree.setLayoutData(gridData);

		TreeColumn topConsumersColumn = new TreeColumn(topConsumersTree, SWT.LEFT);
		topConsumersColumn.setText("Top consumers");
		topConsumersColumn.setWidth(390);

		TreeColumn topConsumersInstanceCountColumn = new TreeColumn(topConsumersTree, SWT.RIGHT);
		topConsumersInstanceCountColumn.setText("Instances");
		topConsumersInstanceCountColumn.setWidth(100);

		// Sort indicator on the dominator tree header
		final Tree dominatorTree = dominatorTreeViewer.getTree();
		dominatorTree.setSortColumn(dominatorTreeColumn.getColumn());
		dominatorTree.setSortDirection(SWT.DOWN);

		// SWT.UP on the count column makes the comparator in sortAndFillTopConsumersTree negate
		// its result, so the largest groups come first when the view opens.
		topConsumersTree.setSortColumn(topConsumersInstanceCountColumn);
		topConsumersTree.setSortDirection(SWT.UP);

		// Toggles the direction: clicking the current column while it is DOWN switches it to UP,
		// and any other click sets DOWN. For example, a first click on "Shallow instances" sorts
		// ascending by child count and a second click sorts descending.
		Listener dominatorTreeSortListener = new Listener() {
			public void handleEvent(Event e) {
				final Tree dominatorTree = dominatorTreeViewer.getTree();

				// Set sort column and direction on the dominator tree
				TreeColumn sortColumn = dominatorTree.getSortColumn();
				TreeColumn selectedColumn = (TreeColumn) e.widget;
				int direction;
				if (sortColumn == selectedColumn && dominatorTree.getSortDirection() == SWT.DOWN) {
					direction = SWT.UP;
				} else {
					direction = SWT.DOWN;
				}
				dominatorTree.setSortColumn(selectedColumn);
				dominatorTree.setSortDirection(direction);

				// Find the index of the selected column
				int columnCount = dominatorTree.getColumnCount();
				// Scans from the last column towards the first for the clicked one; the listener
				// is added only to this tree's four columns, so the scan stops on a match.
				do {
					if (--columnCount < 0) {
						throw new RuntimeException();
					}
				} while (dominatorTree.getColumn(columnCount) != selectedColumn);
				dominatorTreeSortColumnIndex = columnCount;

				// Refresh the dominator tree
				dominatorTreeViewer.refresh();
			}
		};

		Listener topConsumersSortListener = new Listener() {
			public void handleEvent(Event e) {
				TreeColumn sortColumn = topConsumersTree.getSortColumn();
				TreeColumn selectedColumn = (TreeColumn) e.widget;
				int direction;
				if (sortColumn == selectedColumn && topConsumersTree.getSortDirection() == SWT.DOWN) {
					direction = SWT.UP;
				} else {
					direction = SWT.DOWN;
				}
				topConsumersTree.setSortColumn(selectedColumn);
				topConsumersTree.setSortDirection(direction);

				// Only the order changes here, so the groups are re-sorted and reloaded but not
				// rebuilt.
				sortAndFillTopConsumersTree();
			}
		};

		dominatorTreeColumn.getColumn().addListener(SWT.Selection, dominatorTreeSortListener);
		typeTreeColumn.getColumn().addListener(SWT.Selection, dominatorTreeSortListener);
		shallowColumn.getColumn().addListener(SWT.Selection, dominatorTreeSortListener);
		referencedInstanceColumn.getColumn().addListener(SWT.Selection, dominatorTreeSortListener);

		topConsumersColumn.addListener(SWT.Selection, topConsumersSortListener);
		topConsumersInstanceCountColumn.addListener(SWT.Selection, topConsumersSortListener);

		// Fills row i with the group name at index i of topConsumersNames and its member count,
		// picks an icon by category, and adds one child row per member carrying the instance as
		// data so a double-click can open it.
		topConsumersTree.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;
				for (String consumer : topConsumersNames) {
					if (topConsumersTree.indexOf(item) == Arrays.asList(topConsumersNames).indexOf(consumer)) {
						ArrayList<ObjectInstance> consumerInstances = topConsumers.get(consumer);
						int size = consumerInstances.size();
						item.setText(new String[] { consumer, "" + size });
						if (topConsumersSortedCategory.equals("Types")) {
							// Type names ending in "]" are array types, for example "int[]".
							if (consumer.endsWith("]")) {
								item.setImage(MemoryImages.Array_Type_Image);
							} else {
								item.setImage(MemoryImages.Class_type_Image);
							}
						} else if (topConsumersSortedCategory.equals("Threads")) {
							item.setImage(MemoryImages.Thread_Image);
						} else {
							item.setImage(MemoryImages.Method_Image);
						}

						// Counts i from 0 to size - 1: the pre-increment runs before each test.
						for (int i = -1; ++i < size;) {
							ObjectInstance consumerInstance = consumerInstances.get(i);
							TreeItem consumerInstanceItem = new TreeItem(item, SWT.NONE);
							consumerInstanceItem.setData(consumerInstance);
							consumerInstanceItem.setText(consumerInstance.getValue());
							consumerInstanceItem.setImage(MemoryImages.Instance_Image);
						}
						break;
					}
				}
			}
		});

		dominatorTreeViewer.setContentProvider(new DominatorTreeContentProvider());

		dominatorTreeColumn.setLabelProvider(new DominatorTreeColumnLabelProvider(0));
		typeTreeColumn.setLabelProvider(new DominatorTreeColumnLabelProvider(1));
		shallowColumn.setLabelProvider(new DominatorTreeColumnLabelProvider(2));
		referencedInstanceColumn.setLabelProvider(new DominatorTreeColumnLabelProvider(3));

		dominatorTreeViewer.getTree().addSelectionListener(this);
		topConsumersTree.addSelectionListener(this);
		comboTopConsumers.addSelectionListener(this);

		// getElements casts the input to Object[], so the single root is wrapped in a one-element
		// array.
		dominatorTreeViewer.setInput(dominatorTreeRoot == null ? null : new Object[] { dominatorTreeRoot });
	}

	@Override
	public void setFocus() {
	}

	/**
	 * Gives the top-level elements from the input array and children from the shared map, sorting
	 * the children on every request so a column click plus refresh reorders them.
	 */
	public class DominatorTreeContentProvider implements ITreeContentProvider {
		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			// Get list of instances
			ObjectInstance parent = (ObjectInstance) parentElement;
			ArrayList<ObjectInstance> children = dominatorTreeInstancesByReference.get(parent);
			// Copies into a fresh array so sorting never reorders the shared lists that the
			// grouping and counting code walk.
			ObjectInstance[] childrenSorted = children.toArray(new ObjectInstance[0]);

			// Sort list of objects
			int sortDirection = dominatorTreeViewer.getTree().getSortDirection();
			sortDominatorTree(childrenSorted, sortDirection);

			return childrenSorted;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Instances without a map entry report no children, so the viewer shows no expand
			// arrow for them.
			if (dominatorTreeInstancesByReference.get(element) != null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Columns 0 and 1 are sorted by SorterManager; columns 2 and 3 compare child counts directly,
	 * ascending for SWT.DOWN and descending for SWT.UP.
	 */
	public void sortDominatorTree(ObjectInstance[] objectInstances, int sortDirection) {
		if (dominatorTreeSortColumnIndex == 0) {
			SorterManager.sortObjectInstanceByID(objectInstances, sortDirection);

		} else if (dominatorTreeSortColumnIndex == 1) {
			SorterManager.sortObjectInstanceByType(objectInstances, sortDirection);

		} else {
			Arrays.sort(objectInstances, new Comparator<ObjectInstance>() {
				@Override
				public int compare(ObjectInstance o1, ObjectInstance o2) {
					int o1ChildrenCount = 0;
					int o2ChildrenCount = 0;
					if (dominatorTreeSortColumnIndex == 2) {
						ArrayList<ObjectInstance> o1ShallowInstances = dominatorTreeInstancesByReference.get(o1);
						ArrayList<ObjectInstance> o2ShallowInstances = dominatorTreeInstancesByReference.get(o2);
						if (o1ShallowInstances != null) {
							o1ChildrenCount = o1ShallowInstances.size();
						}
						if (o2ShallowInstances != null) {
							o2ChildrenCount = o2ShallowInstances.size();
						}
					} else {
						// The referenced count is recomputed recursively for each comparison, so
						// sorting by column 3 walks each compared subtree again.
						o1ChildrenCount = getReferencedInstancesCountFor(o1);
						o2ChildrenCount = getReferencedInstancesCountFor(o2);
					}

					if (o1ChildrenCount == o2ChildrenCount) {
						return 0;
					}

					int result;
					if (o1ChildrenCount < o2ChildrenCount) {
						result = -1;
					} else {
						result = 1;
					}
					// Example: o1 has 2 children and o2 has 5; result is -1, so DOWN puts o1 first
					// and UP returns 1 and puts o2 first.
					return sortDirection == SWT.UP ? -result : result;
				}
			});
		}
	}

	/**
	 * One instance per viewer column; columnIndex selects which field of the instance is shown.
	 */
	public class DominatorTreeColumnLabelProvider extends ColumnLabelProvider {
		private int columnIndex;

		public DominatorTreeColumnLabelProvider(int columnIndex) {
			this.columnIndex = columnIndex;
		}

		@Override
		public Image getImage(Object element) {
			if (columnIndex == 0) {
				return MemoryImages.Instance_Image;
			} else if (columnIndex == 1) {
				String type = ((ObjectInstance) element).getType();
				if (type.endsWith("]")) {
					return MemoryImages.Array_Type_Image;
				}
				return MemoryImages.Class_type_Image;

			}
			// The two count columns show no image.
			return null;
		}

		@Override
		public String getText(Object element) {
			ObjectInstance instance = (ObjectInstance) element;
			if (columnIndex == 0) {
				return instance.getValue();

			} else if (columnIndex == 1) {
				return instance.getType();

			} else if (columnIndex == 2) {
				ArrayList<ObjectInstance> shallowInstances = dominatorTreeInstancesByReference.get(instance);
				if (shallowInstances != null) {
					return "" + shallowInstances.size();
				}
				// Leaves have no map entry and show zero.
				return "0";

			} else if (columnIndex == 3) {
				int referencedInstancesCount = getReferencedInstancesCountFor(instance);
				return "" + referencedInstancesCount;
			}
			return null;
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only the combo is handled here; a plain click on a tree row does nothing.
		if (e.widget == comboTopConsumers) {
			topConsumersSortedCategory = comboTopConsumers.getText();
			// A fresh map is required because grouping appends to whatever map is present.
			topConsumers = new HashMap<String, ArrayList<ObjectInstance>>();

			groupedTopConsumers(dominatorTreeRoot, topConsumersSortedCategory);
			sortAndFillTopConsumersTree();
		}
	}

	/**
	 * Walks the subtree depth first and appends each instance to the group named by its type,
	 * thread or method, creating the group on first use. A null instance ends the walk, and
	 * recursion depth equals tree depth.
	 */
	public void groupedTopConsumers(ObjectInstance dominatorTreeInstance, String sortedCategory) {
		if (dominatorTreeInstance == null) {
			return;
		}

		String consumer;
		if (sortedCategory.equals("Types")) {
			consumer = dominatorTreeInstance.getType();
		} else if (sortedCategory.equals("Threads")) {
			consumer = dominatorTreeInstance.getCreatedInThread();
		} else {
			consumer = dominatorTreeInstance.getCreatedInMethod();
		}

		ArrayList<ObjectInstance> consumersInstances = topConsumers.get(consumer);
		if (consumersInstances == null) {
			consumersInstances = new ArrayList<ObjectInstance>();
			topConsumers.put(consumer, consumersInstances);
		}
		consumersInstances.add(dominatorTreeInstance);

		ArrayList<ObjectInstance> referencedInstances = dominatorTreeInstancesByReference.get(dominatorTreeInstance);
		if (referencedInstances != null) {
			int size = referencedInstances.size();
			for (int i = -1; ++i < size;) {
				ObjectInstance referencedInstance = referencedInstances.get(i);
				groupedTopConsumers(referencedInstance, sortedCategory);
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Double-click or Enter on a row. Group rows in the consumers tree carry no data and are
		// ignored, so only instance rows open the details view.
		if (e.widget == dominatorTreeViewer.getTree() || e.widget == topConsumersTree) {
			TreeItem item = (TreeItem) e.item;
			Object data = item.getData();
			if (data instanceof ObjectInstance) {
				ObjectInstance instance = (ObjectInstance) data;
				Activator.getDefault().openInstanceDetailsView(instance, heapFileName);
			}
		}
	}

	/**
	 * Counts every descendant: the direct children plus, recursively, each child's own count.
	 * Example: a root with children A and B, where A has three leaf children, gives 3 for A, 0 for
	 * B and 2 + 3 + 0 = 5 for the root. It relies on the map forming a tree.
	 */
	public int getReferencedInstancesCountFor(ObjectInstance dominatorTreeInstance) {
		int shallowCount = 0;
		ArrayList<ObjectInstance> shallowInstances = dominatorTreeInstancesByReference.get(dominatorTreeInstance);
		if (shallowInstances != null) {
			int referencedCount = 0;
			shallowCount = shallowInstances.size();

			for (int i = -1; ++i < shallowCount;) {
				ObjectInstance shallowInstance = shallowInstances.get(i);
				referencedCount += getReferencedInstancesCountFor(shallowInstance);
			}
			referencedCount += shallowCount;
			return referencedCount;
		}
		// A leaf has no map entry and returns 0.
		return shallowCount;
	}

	/**
	 * Finds the index of the sort column, orders the group names by name or by member count in the
	 * current direction, stores them, and resets the virtual tree's row count.
	 */
	public void sortAndFillTopConsumersTree() {
		final int direction = topConsumersTree.getSortDirection();
		int columnCount = topConsumersTree.getColumnCount();
		for (;;) {
			if (--columnCount < 0) {
				throw new RuntimeException();
			}
			if (topConsumersTree.getColumn(columnCount) == topConsumersTree.getSortColumn()) {
				break;
			}
		}
		final int sortColumnIndex = columnCount;
		String[] consumers = topConsumers.keySet().toArray(new String[0]);
		Arrays.sort(consumers, new Comparator<String>() {
			@Override
			public int compare(String consumer1, String consumer2) {
				int result;
				if (sortColumnIndex == 0) {
					// Name column: String.compareTo orders the names, ascending for DOWN and
					// reversed for UP.
					result = consumer1.compareTo(consumer2);
				} else {
					ArrayList<ObjectInstance> consumer1Instances = topConsumers.get(consumer1);
					ArrayList<ObjectInstance> consumer2Instances = topConsumers.get(consumer2);
					int nbConsumer1Instances = consumer1Instances.size();
					int nbConsumer2Instances = consumer2Instances.size();
					if (nbConsumer1Instances == nbConsumer2Instances) {
						result = 0;
					} else {
						if (nbConsumer1Instances < nbConsumer2Instances) {
							result = -1;
						} else {
							result = 1;
						}
					}
				}
				return direction == SWT.UP ? -result : result;
			}
		});

		this.topConsumersNames = consumers;
		// Dropping to zero removes the old rows and their children, so every row is filled again
		// through SetData in the new order instead of keeping its previous text.
		topConsumersTree.setItemCount(0);
		topConsumersTree.setItemCount(consumers.length);
	}
}
