/*
 * Shows two heap dumps side by side in an Eclipse editor and marks what changed between them. init
 * takes the old and new HeapDump from the editor input's storage and works out, by class name,
 * which types exist only in the old heap (gcTypes) and which only in the new one (newTypes).
 * createPartControl then builds the filter header, the two trees and the footer before giving each
 * tree its heap's class types. Each tree has its own content provider and label provider, and
 * these read the shared combo, check buttons and type lists each time the viewer queries them,
 * matching instances across heaps by their value string. Selecting, expanding or collapsing in
 * either tree is copied to the other tree by item text, and the footer or an instance-field
 * display is updated from the selected element.
 */
package com.fenreren.memoryinspector.editor;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.compare.CompareTreeColumnLabelProvider;
import com.fenreren.memoryinspector.compare.HeapCompareStorage;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * The editor registers itself as selection listener on both trees, the combo and both check
 * buttons, and as expansion listener on both viewers. widgetSelected, treeExpanded and
 * treeCollapsed therefore handle all user input, telling the sources apart by comparing the
 * event's widget or viewer with the fields.
 */
public class HeapComparatorEditor  extends EditorPart implements SelectionListener, ITreeViewerListener, KeyListener{
	
	private TreeViewer typesTreeViewer;
	private TreeViewer fieldsTreeViewer;
	private HeapDump oldHeap;
	private HeapDump newHeap;
	/**
	 * Holds old-heap types whose name appears nowhere in the new heap; filled once in init and
	 * never changed afterwards.
	 */
	private ArrayList<ClassType> gcTypes;
	/**
	 * Holds new-heap types whose name appears nowhere in the old heap; built the same way as
	 * gcTypes with the arguments swapped.
	 */
	private ArrayList<ClassType> newTypes;
	private ObjectInstance instanceSelected;
	/**
	 * The trees are told apart by identity: expandAndCollapseAction and widgetSelected compare a
	 * viewer or its Tree with these fields to pick the opposite tree.
	 */
	private TreeViewer newHeapTreeViewer;
	private TreeViewer oldHeapTreeViewer;
	private Label footerLabel;
	/**
	 * The content provider hard-codes selection indexes 0 to 3 for the four entries added in
	 * createControl, so their order in the combo decides what each filter shows.
	 */
	private Combo comboFilter;
	private Button arrayTypebutton;
	private Button classTypebutton;

	public void doSave(IProgressMonitor monitor) {
	}

	public void doSaveAs() {
	}

	/**
	 * Runs before createPartControl, so both heaps and both type lists exist by the time any
	 * widget or provider reads them.
	 */
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
		try {	
			// The editor input must be a HeapCompareInput whose storage is a HeapCompareStorage;
			// any other input fails the cast.
			HeapCompareStorage storage = (HeapCompareStorage) ((HeapCompareInput) input).getStorage();
			oldHeap = storage.getOldHeap();
			newHeap = storage.getNewHeap();
			ClassType[] oldHeapClassTypes = oldHeap.getClassTypes();
			ClassType[] newHeapClassTypes = newHeap.getClassTypes();
			// A type counts as garbage collected when no new-heap type has the same name. For
			// example, old types {A, B} and new types {B, C} give gcTypes = [A] and newTypes =
			// [C].
			gcTypes = getDiffTypes(oldHeapClassTypes, newHeapClassTypes);
			newTypes = getDiffTypes(newHeapClassTypes, oldHeapClassTypes);
		} catch (CoreException e) {
			// A CoreException from getStorage is rethrown wrapped in Defect, so init never
			// completes with the heaps unset.
			throw new Defect("Exception in init of HeapComparatorEditor", e);
		}
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * createControl has to run first because it creates the viewers and installs their providers;
	 * setInput then passes each viewer the raw ClassType array that getElements casts back.
	 */
	public void createPartControl(Composite parent) {
		createControl(parent);
		ClassType[] oldHeapClassTypes = oldHeap.getClassTypes();
		ClassType[] newHeapClassTypes = newHeap.getClassTypes();
		oldHeapTreeViewer.setInput(oldHeapClassTypes);
		newHeapTreeViewer.setInput(newHeapClassTypes);
		
	}

	public void setFocus() {
	}
	
	private void createControl(final Composite parent) {
		
		// These names and counts are read once here and shown as fixed header text; changing a
		// filter does not update them.
		final String oldHeapfileName = oldHeap.getFile().getName();
		final String newHeapfileName = newHeap.getFile().getName();
		final int oldHeapClassTypesCount = oldHeap.getClassTypes().length;
		final int newHeapClassTypesCount= newHeap.getClassTypes().length;
		final int oldHeapInstancesCount = oldHeap.getObjectInstances().length;
		final int newHeapInstancesCount = newHeap.getObjectInstances().length;
		
		Composite header = null;
		Composite oldHeapComposite = null;
		Composite newHeapComposite = null;
		SashForm sashForm = null;
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);
		// The header images and the font are released when the editor's controls are disposed.
		ResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), parent);
		
		header = new Composite(parent,SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		header.setLayout(new GridLayout(5, false));
		
		Label label = new Label(header, SWT.RIGHT);
		label.setText("Show");
		// The read-only combo allows only these entries. Their order gives indexes 0 all, 1
		// garbage collected and new, 2 persistent, 3 persistent with changed values, which is the
		// order getChildren and getElements test.
		comboFilter = new Combo(header, SWT.READ_ONLY);
		comboFilter.add("All instances");
		comboFilter.add("Garbage collected and new instances");
		comboFilter.add("Persistent instances");
		comboFilter.add("Persistent instances with value changed");
		comboFilter.select(0);
		arrayTypebutton = new Button(header, SWT.CHECK);
		arrayTypebutton.setImage(MemoryImages.Array_Type_Image);
		arrayTypebutton.setText("Array type");
		// With both boxes checked, arrayAndClassTypeFilter hands the input back unfiltered, so the
		// trees first open showing every type.
		arrayTypebutton.setSelection(true);
		classTypebutton = new Button(header, SWT.CHECK);
		classTypebutton.setText("Class type");
		classTypebutton.setImage(MemoryImages.Class_type_Image);
		classTypebutton.setSelection(true);
		
		// Children of the sash are laid out in creation order, so the old-heap panel is on the
		// left and the new-heap panel on the right.
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		oldHeapComposite = new Composite(sashForm, SWT.BORDER);
		newHeapComposite = new Composite(sashForm, SWT.BORDER);
		
		gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		oldHeapComposite.setLayout(gridLayout);
		
		label = new Label(oldHeapComposite, SWT.LEFT);
		label.setImage(resources.createImage(Activator.getDefault().getImageDescriptor("memory_view.gif")));
		label = new Label(oldHeapComposite, SWT.LEFT);
		label.setText("Old heap : "+ oldHeapfileName);
		// One font is created through the local resource manager and shared by both heap title
		// labels.
		Font font = resources.createFont(FontDescriptor.createFrom(new FontData("font", 9, SWT.BOLD | SWT.ITALIC)));
		label.setFont(font);
		label = new Label(oldHeapComposite, SWT.LEFT);
		label.setText(oldHeapClassTypesCount + " types - " + oldHeapInstancesCount + " instances");
		
		// SWT.SINGLE allows one selected item per tree, which matches the single item that
		// selectItemInHeapTreeViewer selects when it copies a selection.
		oldHeapTreeViewer = new TreeViewer(oldHeapComposite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// A span of 3 puts the tree under the icon, title and count labels of the three-column
		// panel.
		gridData.horizontalSpan = 3;
		oldHeapTreeViewer.getTree().setLayoutData(gridData);
		oldHeapTreeViewer.getTree().setLinesVisible(true);
		oldHeapTreeViewer.getTree().setHeaderVisible(false);
		
		
		gridLayout = new GridLayout(3, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		newHeapComposite.setLayout(gridLayout);
		
		label = new Label(newHeapComposite, SWT.LEFT);
		label.setImage(resources.createImage(Activator.getDefault().getImageDescriptor("memory_view.gif")));
		label = new Label(newHeapComposite, SWT.LEFT);
		label.setText("New heap : "+newHeapfileName);
		label.setFont(font);
		label = new Label(newHeapComposite, SWT.LEFT);
		label.setText(newHeapClassTypesCount+ " types - " + newHeapInstancesCount + " instances");
		
		newHeapTreeViewer = new TreeViewer(newHeapComposite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 3;
		newHeapTreeViewer.getTree().setLayoutData(gridData);
		newHeapTreeViewer.getTree().setLinesVisible(true);
		newHeapTreeViewer.getTree().setHeaderVisible(false);
		
		footerLabel = new Label(parent, SWT.LEFT);
		GridData footerGridData = new GridData(GridData.FILL_HORIZONTAL);
		footerLabel.setLayoutData(footerGridData);

		// Each provider is tied to one heap. Its heap == oldHeap test decides whether it compares
		// against the new heap or the old one.
		oldHeapTreeViewer.setContentProvider(new HeapTreeContentProvider(oldHeap));
		newHeapTreeViewer.setContentProvider(new HeapTreeContentProvider(newHeap));
		
		oldHeapTreeViewer.setLabelProvider(new HeapTreeLabelProvider(oldHeap));
		newHeapTreeViewer.setLabelProvider(new HeapTreeLabelProvider(newHeap));
		
		// Expansion events come through the viewer and carry the ClassType element, while
		// selection events come from the SWT Tree and carry the TreeItem.
		oldHeapTreeViewer.addTreeListener(this);
		newHeapTreeViewer.addTreeListener(this);
		oldHeapTreeViewer.getTree().addSelectionListener(this);
		newHeapTreeViewer.getTree().addSelectionListener(this);
		
		comboFilter.addSelectionListener(this);
		arrayTypebutton.addSelectionListener(this);
		classTypebutton.addSelectionListener(this);
	}
	
	/**
	 * The viewer input is a ClassType array. Top-level elements are class types, and their
	 * children are ObjectInstance objects chosen by the current combo index.
	 */
	public class HeapTreeContentProvider implements ITreeContentProvider{
		
		private final HeapDump heap;
		
		public HeapTreeContentProvider(HeapDump heap){
			this.heap = heap;
		}

		/**
		 * The parent is always a ClassType because only top-level items have children. The
		 * same-named type in the other heap is looked up here each time the children are asked
		 * for.
		 */
		public Object[] getChildren(Object parentElement) {
			final ClassType classType = (ClassType) parentElement;
			final ArrayList<ObjectInstance> instances = classType.getObjectInstances();
			final int showInstancesComboIndex = comboFilter.getSelectionIndex();
			final String name = classType.getName();
			// Index 0 returns every instance of the type, whatever the other heap holds.
			if(showInstancesComboIndex == 0) {
				return instances.toArray();
			}
			else if(showInstancesComboIndex == 1){
				// return only new and GC instances
				if(heap == oldHeap){
					// If type has been garbage collected
					if(gcTypes.contains(classType)){
						// A type that vanished from the new heap has no counterpart, so all of its
						// instances count as garbage collected.
						return classType.getObjectInstances().toArray();
					}
					else{
						// If type has not been garbage collected
						final ClassType newHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
						// The result is the old-heap instances whose value string no new-heap
						// instance of the type has.
						final ArrayList<ObjectInstance> gcInstances = getDiffInstances(classType, newHeapClassType);
						return gcInstances.toArray();
					}
					
				}
				else{  // If we are treating the newHeap
					// If type has been gained
					if(newTypes.contains(classType)){
						// A type that only the new heap has counts every one of its instances as
						// new.
						return classType.getObjectInstances().toArray();
					}
					else{
						// If type has not been gained
						final ClassType oldHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
						final ArrayList<ObjectInstance> newInstances = getDiffInstances(classType, oldHeapClassType);
						return newInstances.toArray();
					}
				}
			}
			else if(showInstancesComboIndex == 2){
				// return only persistent instances
				ClassType compareHeapClassType = null;
				// Under filters 2 and 3 the counterpart type is taken from the other heap.
				// getElements shows only types present in both heaps, so the name is expected to
				// resolve.
				if(heap == oldHeap){
					compareHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
				}
				else{
					compareHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
				}
				// The result is the instances of this heap's type whose value string also appears
				// in the other heap's type.
				ArrayList<ObjectInstance> persistentsInstances = getPersistentInstances(classType, compareHeapClassType);
				return persistentsInstances.toArray();
			}
			else{
				// return only persistent instances with field value changed 
				ClassType compareHeapClassType = null;
				if(heap == oldHeap){
					compareHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
				}
				else{
					compareHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
				}
				ArrayList<ObjectInstance> persistentsInstances = getPersistentInstances(classType, compareHeapClassType);
				final int persistentsInstancesCount = persistentsInstances.size();
				final ArrayList<ObjectInstance> persistentsInstancesFieldValueChanged = new ArrayList<ObjectInstance>();
				// This loop form runs j from 0 to count minus 1, because the pre-increment happens
				// before each test. The label lets the inner loops move on to the next instance as
				// soon as one change is found.
				HEAP_INSTANCES: for(int j=-1; ++j<persistentsInstancesCount;){
					final ObjectInstance heapInstance = persistentsInstances.get(j);
					final String instanceId = heapInstance.getValue();
					// The instance is persistent, so the other heap holds an instance with the
					// same value string.
					final ObjectInstance compareInstance = getInstanceById(compareHeapClassType.getObjectInstances(), instanceId);
					// Compare the static fields first, then the instance fields
					ArrayList<Instance> heapInstanceFields = classType.getStaticFields();
					ArrayList<String> heapInstanceFieldNames = classType.getStaticFieldsNames();
					ArrayList<Instance> compareHeapInstanceFields = compareHeapClassType.getStaticFields();
					ArrayList<String> compareHeapInstanceFieldsNames = compareHeapClassType.getStaticFieldsNames();
					// The loop runs twice. The first pass compares the class's static fields, and
					// the end of that pass switches the four lists to the two instances' own
					// fields for the second pass.
					for(int m=-1; ++m<2;){
						for(int k=-1; ++k<heapInstanceFields.size();){
							String heapInstanceFieldName = heapInstanceFieldNames.get(k);
							for(int l=-1; ++l<compareHeapInstanceFields.size();){
								String compareHeapInstanceFieldsName = compareHeapInstanceFieldsNames.get(l);
								// Fields are paired by name, not by position. For example, "size"
								// valued "3" here and "4" in the other heap marks the instance as
								// changed, while a field whose name the other side lacks is never
								// compared.
								if(heapInstanceFieldName.equals(compareHeapInstanceFieldsName)){
									String heapInstanceFieldValue = heapInstanceFields.get(k).getValue();
									String compareHeapInstanceFieldValue = compareHeapInstanceFields.get(l).getValue();
									if(!heapInstanceFieldValue.equals(compareHeapInstanceFieldValue)){
										// If field value changed
										persistentsInstancesFieldValueChanged.add(heapInstance);
										// Adding the instance once and jumping to the next
										// instance keeps it from being listed again for a second
										// changed field.
										continue HEAP_INSTANCES;
									}	
								}
							}
							
						}
						heapInstanceFields = heapInstance.getFields();
						heapInstanceFieldNames = heapInstance.getFieldsNames();
						compareHeapInstanceFields = compareInstance.getFields();
						compareHeapInstanceFieldsNames = compareInstance.getFieldsNames();
					}
				}
				
				
				return persistentsInstancesFieldValueChanged.toArray();
			}
		}

		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Only the type's total instance count is checked, not the current filter.
		 */
		public boolean hasChildren(Object element) {
			if(element instanceof ClassType){
				ClassType classType = (ClassType) element;
				final int instanceCount = classType.getObjectInstances().size();
				if(instanceCount > 0) return true;
			}
			return false;
		}

		/**
		 * The array and class type check boxes are applied first. The combo index then narrows the
		 * types to those that have at least one instance the matching getChildren branch would
		 * return.
		 */
		public Object[] getElements(Object inputElement) {
			// First filter ClassTypes list (ArrayType or ClassType depending on the selected filter)
			ClassType[] classTypes = (ClassType[]) inputElement;
			classTypes = arrayAndClassTypeFilter(classTypes);
			final int classTypesCount = classTypes.length;
			final int showInstancesComboIndex = comboFilter.getSelectionIndex();
			final ArrayList<ClassType> classTypesFiltered = new ArrayList<ClassType>(); 
			// For index 0 the type filter is the only one applied.
			if(showInstancesComboIndex == 0) {
				return classTypes;
			}
			else if(showInstancesComboIndex == 1){
				// return only new and GC instances
				if(heap == oldHeap){
					CLASS_TYPES: for(int i=-1; ++i<classTypesCount;){
						ClassType classType = classTypes[i];
						// if type has been garbage collected
						if(gcTypes.contains(classType)){
							// A vanished type appears only if it had instances. With none, it
							// would have no children to show under this filter.
							if(classType.getObjectInstances().size() > 0){ 
								classTypesFiltered.add(classType);
							}
							continue CLASS_TYPES;
						}
						// if type has not been garbage collected
						else{
							final String name = classType.getName();
							final ClassType newHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
							// A type present in both heaps is kept when at least one of its
							// old-heap instances has no new-heap counterpart with the same value
							// string.
							final ArrayList<ObjectInstance> gcInstances = getDiffInstances(classType, newHeapClassType);
							if(gcInstances.size() > 0){
								classTypesFiltered.add(classType);
							}
						}
					}
					// The kept types stay in the order of the input array.
					classTypes = classTypesFiltered.toArray(new ClassType[0]);
				}
				else{  // If we are treating the newHeap
					CLASS_TYPES: for(int i=-1; ++i<classTypesCount;){
						ClassType classType = classTypes[i];
						// if type has been gained
						if(newTypes.contains(classType)){
							if(classType.getObjectInstances().size() > 0){ 
								classTypesFiltered.add(classType);
							}
							continue CLASS_TYPES;
						}
						// else if type has not been gained
						else{
							final String name = classType.getName();
							final ClassType oldHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
							final ArrayList<ObjectInstance> newInstances = getDiffInstances(classType, oldHeapClassType);
							if(newInstances.size() > 0){
								classTypesFiltered.add(classType);
							}
						}
					}
					classTypes = classTypesFiltered.toArray(new ClassType[0]);
				}
			}
			else if(showInstancesComboIndex == 2){
				// return only persistent instances
					for(int i=-1; ++i<classTypesCount;){
						final ClassType classType = classTypes[i];
						// gcTypes holds old-heap objects and newTypes holds new-heap objects, so
						// testing both excludes one-sided types in whichever tree this provider
						// serves.
						if(gcTypes.contains(classType) || newTypes.contains(classType)){
							continue;
						}
						else{
							final String name = classType.getName();
							final ClassType oldHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
							final ClassType newHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
							// Persistence is always measured from the old heap's type here,
							// whichever tree is asking. Both trees therefore keep the same set of
							// type names.
							final ArrayList<ObjectInstance> persistentsInstances = getPersistentInstances(oldHeapClassType, newHeapClassType);
							if(persistentsInstances.size() > 0){
								classTypesFiltered.add(classType);
							}
						}
					}
					classTypes = classTypesFiltered.toArray(new ClassType[0]);
			}
			else{
				// return only persistent instances with field value changed 
					CLASS_TYPES: for(int i=-1; ++i<classTypesCount;){
						final ClassType classType = classTypes[i];
						if(gcTypes.contains(classType) || newTypes.contains(classType)){
							continue;
						}
						else{
							final String name = classType.getName();
							final ClassType oldHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
							final ClassType newHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
							final ArrayList<ObjectInstance> persistentsInstances = getPersistentInstances(oldHeapClassType, newHeapClassType);
							final int persistentsInstancesCount = persistentsInstances.size();
							for(int j=-1; ++j<persistentsInstancesCount;){
								final ObjectInstance instance = persistentsInstances.get(j);
								final String instanceId = instance.getValue();
								// Both instances are looked up by the shared value string, and
								// getPersistentInstances guarantees that both exist.
								final ObjectInstance oldHeapInstance = getInstanceById(oldHeapClassType.getObjectInstances(), instanceId);
								final ObjectInstance newHeapInstance = getInstanceById(newHeapClassType.getObjectInstances(), instanceId);
								// Compare the static fields first, then the instance fields
								ArrayList<Instance> oldHeapFields = oldHeapClassType.getStaticFields();
								ArrayList<String> oldHeapFieldNames = oldHeapClassType.getStaticFieldsNames();
								ArrayList<Instance> newHeapFields = newHeapClassType.getStaticFields();
								ArrayList<String> newHeapFieldNames = newHeapClassType.getStaticFieldsNames();
								// The two-pass scheme from getChildren is repeated: static fields
								// of the two types first, then the instance's own fields. The
								// static fields are therefore checked again for each persistent
								// instance until a change is found.
								for(int m=-1; ++m<2;){
									for(int k=-1; ++k<oldHeapFields.size();){
										final String oldHeapStaticFieldName = oldHeapFieldNames.get(k);
										for(int l=-1; ++l<newHeapFields.size();){
											final String newHeapStaticFieldName = newHeapFieldNames.get(l);
											if(oldHeapStaticFieldName.equals(newHeapStaticFieldName)){
												String oldHeapStaticFieldValue = oldHeapFields.get(k).getValue();
												String newHeapStaticFieldValue = newHeapFields.get(l).getValue();
												// Values are compared as strings with equals, so any
												// textual difference counts as a change.
												if(!oldHeapStaticFieldValue.equals(newHeapStaticFieldValue)){
													classTypesFiltered.add(classType);
													continue CLASS_TYPES;
												}
											}
										}
									}
									// Take the instance fields
									oldHeapFields = oldHeapInstance.getFields();
									oldHeapFieldNames = oldHeapInstance.getFieldsNames();
									newHeapFields = newHeapInstance.getFields();
									newHeapFieldNames = newHeapInstance.getFieldsNames();
								}
								
							}
						}
					}
					classTypes = classTypesFiltered.toArray(new ClassType[0]);
					// The type filter was already applied on entry, so filtering the result again
					// removes nothing more.
					classTypes = arrayAndClassTypeFilter(classTypes);
				
			}
			return classTypes;
		}

		public void dispose() {
			
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
		
	}
	
	/**
	 * Every icon and colour here depends on which heap this provider serves and on the same name-
	 * and value-based comparisons that the content provider uses.
	 */
	public class HeapTreeLabelProvider extends ColumnLabelProvider{
		
		private final HeapDump heap;
		
		public HeapTreeLabelProvider(HeapDump heap){
			this.heap = heap;
		}

		@Override
		public Image getImage(Object element) {
			if(element instanceof ClassType){
				final ClassType classType = (ClassType) element;
				final String name = classType.getName();
				Image image = null;
				// A trailing "]" in the name marks an array type, the same rule that
				// arrayAndClassTypeFilter uses.
				if(name.endsWith("]")) {
					image = MemoryImages.Array_Type_Image;
				}
				else{
					image = MemoryImages.Class_type_Image;
				}
				// Only old-heap types that vanished get an overlay, and only new-heap types that
				// appeared get the "new" icons. Types present in both heaps keep the plain icon.
				if(heap == oldHeap){
					if(gcTypes.contains(classType)){
						// The shared resource manager makes this image once for every repaint.
						image = JFaceResources.getResources().createImage(new DecorationOverlayIcon(image, Activator.getDefault().getImageDescriptor("del.gif"), IDecoration.TOP_RIGHT));
					}
				}
				else{
					if(newTypes.contains(classType)){
						image = (name.endsWith("]")) ? MemoryImages.New_Array_type_Image : MemoryImages.New_Class_type_Image;
					}
				}
				return image;
			}
			else{
				// Any element that is not a ClassType is cast as an instance, so the tree must
				// hold only these two kinds.
				final ObjectInstance instance = (ObjectInstance) element;
				final ClassType classType = instance.getClassType();
				final String name = classType.getName();
				if(heap == oldHeap){
					if(gcTypes.contains(classType)){
						return MemoryImages.GC_Instance_Image;
					}
					else{
						final ClassType[] newheapClassTypes = newHeap.getClassTypes();
						final ClassType newheapClassType = getTypeByName(newheapClassTypes, name);
						// For each row, the diff of the whole type is recomputed, and the row
						// counts as garbage collected when it is in that diff.
						final ArrayList<ObjectInstance> gcInstances = getDiffInstances(classType, newheapClassType);
						if(gcInstances.contains(instance)){
							return MemoryImages.GC_Instance_Image;
						}
						else {
							return MemoryImages.Instance_Image;
						}
					}
				}
				else{
					if(newTypes.contains(classType)){
						return MemoryImages.New_Instance_Image;
					}
					else{
						final ClassType[] oldheapClassTypes = oldHeap.getClassTypes();
						final ClassType oldheapClassType = getTypeByName(oldheapClassTypes, name);
						final ArrayList<ObjectInstance> newInstances = getDiffInstances(classType, oldheapClassType);
						if(newInstances.contains(instance)){
							return MemoryImages.New_Instance_Image;
						}
						else {
							return MemoryImages.Instance_Image;
						}
					}
				}
				
			}
		}

		@Override
		public Color getBackground(Object element) {
			if(element instanceof ClassType){
				final ClassType classType = (ClassType) element;
				final String name = classType.getName();
				if(heap == oldHeap){
					if(gcTypes.contains(classType)){
						return CompareTreeColumnLabelProvider.getBackgroundColorRemoved();
					}
					else{
						final ClassType[] newheapClassTypes = newHeap.getClassTypes();
						final ClassType newheapClassType = getTypeByName(newheapClassTypes, name);
						final ArrayList<ObjectInstance> gcInstances = getDiffInstances(classType, newheapClassType);
						// A non-empty diff marks the whole type row. For example, old ids {a, b}
						// against new ids {b} give one garbage-collected instance, so the row is
						// coloured.
						if(gcInstances.size() > 0){
							return CompareTreeColumnLabelProvider.getBackgroundColorRemoved();
						}
						else{
							return null;
						}
					}
				}
				else{
					if(newTypes.contains(classType)){
						return CompareTreeColumnLabelProvider.getBackgroundColorAdded();
					}
					else{
						final ClassType[] oldheapClassTypes = oldHeap.getClassTypes();
						final ClassType oldheapClassType = getTypeByName(oldheapClassTypes, name);
						final ArrayList<ObjectInstance> newInstances = getDiffInstances(classType, oldheapClassType);
						if(newInstances.size() > 0){
							return CompareTreeColumnLabelProvider.getBackgroundColorAdded();
						}
						else{
							return null;
						}
					}
				}
			}
			// Instance rows fall through to null, which leaves the tree's default background.
			return null;
		}

		@Override
		public Color getForeground(Object element) {
			// Only instance rows get a foreground colour. It is set just for instances that are
			// absent from the other heap or that belong to a one-sided type, and null keeps the
			// default colour otherwise.
			if(element instanceof ObjectInstance){
				final ObjectInstance instance = (ObjectInstance) element;
				final ClassType classType = instance.getClassType();
				final String name = classType.getName();
				if(heap == oldHeap){
					if(gcTypes.contains(classType)){
						return CompareTreeColumnLabelProvider.getForegroundColorRemoved();
					}
					else{
						final ClassType[] newheapClassTypes = newHeap.getClassTypes();
						final ClassType newheapClassType = getTypeByName(newheapClassTypes, name);
						final ArrayList<ObjectInstance> gcInstances = getDiffInstances(classType, newheapClassType);
						if(gcInstances.contains(instance)){
							return CompareTreeColumnLabelProvider.getForegroundColorRemoved();
						}
					}
				}
				else{
					if(newTypes.contains(classType)){
						return CompareTreeColumnLabelProvider.getForegroundColorAdded();
					}
					else{
						final ClassType[] oldheapClassTypes = oldHeap.getClassTypes();
						final ClassType oldheapClassType = getTypeByName(oldheapClassTypes, name);
						final ArrayList<ObjectInstance> newInstances = getDiffInstances(classType, oldheapClassType);
						if(newInstances.contains(instance)){
							return CompareTreeColumnLabelProvider.getForegroundColorAdded();
						}
					}
				}
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			// Types show their name and instances their value string, and
			// selectItemInHeapTreeViewer matches items in the other tree by exactly this text.
			if(element instanceof ClassType){
				return ((ClassType)element).getName();
			}
			else {
				return ((ObjectInstance)element).getValue();
			}
		}
		
	}
	
	/**
	 * Finds the item by displayed text because the two trees hold different model objects. With a
	 * parent text, only the children of the top-level item with that text are searched. Those
	 * child items exist only once that parent has been expanded, which expandAndCollapseAction
	 * mirrors from the other tree. When nothing matches, the selection is cleared and null is
	 * returned.
	 */
	private TreeItem selectItemInHeapTreeViewer(TreeViewer heapTreeViewer, String itemText, String parentItemText){
		
		// Both searches look only one level deep, either at the top-level items or at the children
		// of one top-level item.
		final Tree heapTree = heapTreeViewer.getTree();
		TreeItem[] parentItemChildren = null;
		if(parentItemText != null){
			TreeItem parentItem = null;
			final TreeItem[] heapItems = heapTree.getItems();
			final int heapItemsCount = heapItems.length;
			
			for(int i=-1;++i<heapItemsCount;){
				final TreeItem heapTreeItem = heapItems[i];
				final String heapItemText = heapTreeItem.getText();
				if(parentItemText.equals(heapItemText)){
					parentItem = heapTreeItem;
					break;
				}
			}
			// An unknown parent, for instance an instance whose type is absent from this heap,
			// leaves the tree with nothing selected.
			if(parentItem == null){
				heapTree.deselectAll();
				return null;
			}
			parentItemChildren = parentItem.getItems();
		}
		else{
			parentItemChildren = heapTree.getItems();
		}
		final int itemsCount = parentItemChildren.length;
		TreeItem heapItemSelected = null;
		
		for(int i=-1;++i<itemsCount;){
			final TreeItem parentItemChild = parentItemChildren[i];
			final String parentItemChildText = parentItemChild.getText();
			if(itemText.equals(parentItemChildText)){
				// The item is scrolled into view before it is selected, so the copied selection is
				// visible in the other tree.
				heapTree.showItem(parentItemChild);
				heapTree.select(parentItemChild);
				heapItemSelected = parentItemChild;
				break;
			}
		}
		if(heapItemSelected == null){
			heapTree.deselectAll();
		}
		return heapItemSelected;
	}

	/**
	 * Copies an expand or collapse from one tree to the other. The source item is found by object
	 * identity, and its counterpart is found by text, because the two trees hold different
	 * ClassType objects.
	 */
	private void expandAndCollapseAction(TreeViewer heapTreeViewer, ClassType classType, boolean expanded){
		
		final Tree heapTree = heapTreeViewer.getTree();
		final TreeItem[] items = heapTree.getItems();
		final int itemsCount = items.length;
		TreeItem expandedItem = null;
		for(int i=-1;++i<itemsCount;){
			final TreeItem item = items[i];
			// Top-level data is always a ClassType because getElements returns only class types.
			final ClassType itemData = (ClassType) item.getData();
			if(classType == itemData){
				expandedItem = item;
				break;
			}
		}
		// A type hidden by the current filters has no item, so nothing is copied.
		if(expandedItem == null) return;
		heapTree.select(expandedItem);
		heapTree.showSelection();
		TreeViewer compareHeapTreeViewer = null;			
		final String expandedItemText = expandedItem.getText();
		if(heapTreeViewer == oldHeapTreeViewer){
			compareHeapTreeViewer = newHeapTreeViewer;
		}
		else{
			compareHeapTreeViewer = oldHeapTreeViewer;
		}
		// A null parent text restricts the search to top-level type items. A type that only one
		// heap has finds no match, and the method stops there.
		final TreeItem heapItemSelected = selectItemInHeapTreeViewer(compareHeapTreeViewer, expandedItemText, null);
		if(heapItemSelected == null) return;
		// Expanding the SWT item directly does not go through the viewer's expansion listeners, so
		// the change is not copied back to the first tree.
		heapItemSelected.setExpanded(expanded);
		compareHeapTreeViewer.refresh();
		if(!expanded) return;
		final TreeItem[] compareHeapItemSelectedItems = heapItemSelected.getItems();
		// After a collapse the method has already returned. After an expansion with no children it
		// returns here, before scrolling to the first child.
		if(compareHeapItemSelectedItems == null || compareHeapItemSelectedItems.length <= 0) return;
		compareHeapTreeViewer.getTree().showItem(compareHeapItemSelectedItems[0]);
	}
	
	/**
	 * The text depends on which type list the argument is in, so the same method serves types from
	 * either tree.
	 */
	private void setFooterLabelDescription(ClassType classType){
		
		String footerLabelDescription = "";
		final String name = classType.getName();
		
		// If type is new or has been garbage collected
		if(gcTypes.contains(classType)){
			footerLabelDescription = "Garbage collected Type " + name + " : " 
					+ classType.getObjectInstances().size() +" instances garbage collected.";
		}
		else if(newTypes.contains(classType)){
			footerLabelDescription = "New Type "+ name +" : " + classType.getObjectInstances().size() +
					" new instances created.";
		}
		else{
			// If type is persistent
			final ClassType oldHeapClassType = getTypeByName(oldHeap.getClassTypes(), name);
			// The type is in neither list, so both lookups resolve by name, as long as the type
			// objects match the ones the lists were built from. For example, old ids {a, b} and
			// new ids {b, c} give 1 garbage collected, 1 new and 1 persistent instance.
			final ClassType newHeapClassType = getTypeByName(newHeap.getClassTypes(), name);
			final ArrayList<ObjectInstance> gcInstances = getDiffInstances(oldHeapClassType, newHeapClassType);
			final ArrayList<ObjectInstance> newInstances = getDiffInstances(newHeapClassType, oldHeapClassType);
			final ArrayList<ObjectInstance> persistentsInstances = getPersistentInstances(oldHeapClassType, newHeapClassType);
			footerLabelDescription = "Type "+name+" : " + gcInstances.size() +" instances garbage collected, "
					+ newInstances.size()+" new instances, "+persistentsInstances.size()+" persistent instances.";
		}
		footerLabel.setText(footerLabelDescription);
	}

	/**
	 * With both boxes checked the same array is returned. With only one checked, the types are
	 * split on a trailing "]". With neither checked, an empty array is returned and both trees
	 * show no types.
	 */
	public ClassType[] arrayAndClassTypeFilter(ClassType[] classTypes){
		
		final boolean arrayTypebuttonSelection = arrayTypebutton.getSelection();
		final boolean classTypebuttonSelection = classTypebutton.getSelection();
		if(arrayTypebuttonSelection && classTypebuttonSelection) return classTypes;
		final ArrayList<ClassType> classTypesFiltered = new ArrayList<ClassType>();
		final int classTypesCount = classTypes.length;
		if(arrayTypebuttonSelection){
			CLASS_TYPES: for(int i=-1;++i<classTypesCount;){
				final ClassType classType = classTypes[i];
				final String name = classType.getName();
				// For example, "int[]" is kept and "java.lang.String" is dropped when only the
				// array box is checked.
				if(name.endsWith("]")){
					classTypesFiltered.add(classType);
					continue CLASS_TYPES;
				}
				else{
					continue CLASS_TYPES;
				}
			}
		}
		else if(classTypebuttonSelection){
			CLASS_TYPES: for(int i=-1;++i<classTypesCount;){
				final ClassType classType = classTypes[i];
				final String name = classType.getName();
				if(!name.endsWith("]")){
					classTypesFiltered.add(classType);
					continue CLASS_TYPES;
				}
				else{
					continue CLASS_TYPES;
				}
			}
		}
		return  classTypesFiltered.toArray(new ClassType[0]);
	}
	
	public void showInstancesFilter(ClassType[] classTypes){
	}

	/**
	 * Returns the types of the first pool whose name no type of the second pool has. Order follows
	 * the first pool, and swapping the arguments gives the opposite difference.
	 */
	public ArrayList<ClassType> getDiffTypes(ClassType[] classTypesPool1, ClassType[] classTypesPool2){
		
		final ArrayList<ClassType> diffTypes = new ArrayList<ClassType>();
		
		for(int i=-1; ++i<classTypesPool1.length;){
			final ClassType classType = classTypesPool1[i];
			boolean typeFound = false;
			CLASS_TYPE_POOL_2: for (int j = -1; ++j < classTypesPool2.length;) {
				// Names are compared with equals, so a null name in the first pool would throw
				// here.
				if (classType.getName().equals(classTypesPool2[j].getName())) {
					typeFound = true;
					break CLASS_TYPE_POOL_2;
				}
			}
			if (!typeFound) {// If type has not been found in the list, this is
								// a diff one
				diffTypes.add(classType);
			}
		}
		return diffTypes;
	}
	
	/**
	 * Adds a first-pool type once for every second-pool type with the same name. A name that
	 * appears twice in the second pool therefore adds the type twice. typeCategory is not read.
	 */
	public ArrayList<ClassType> getUnchangedClassTypes(ClassType[] classTypesPool1, ClassType[] classTypesPool2, String typeCategory){
		
		final ArrayList<ClassType> unchangedTypes = new ArrayList<ClassType>();
		
		for(int i=-1; ++i<classTypesPool1.length;){
			final ClassType classType = classTypesPool1[i];
			for (int j = -1; ++j < classTypesPool2.length;) {
				if (classType.getName().equals(classTypesPool2[j].getName())) {
					unchangedTypes.add(classType);
				}
			}
		}
		return unchangedTypes;
	}
	
	/**
	 * Both types must be non-null. The result lists the first type's instances whose value string
	 * appears nowhere among the second type's instances. For example, {a, b, c} against {b, c, d}
	 * gives [a].
	 */
	public ArrayList<ObjectInstance> getDiffInstances(ClassType classType1, ClassType classType2){
		
		final ArrayList<ObjectInstance> instancesPool1 = classType1.getObjectInstances();
		final ArrayList<ObjectInstance> instancesPool2 = classType2.getObjectInstances();
		final ArrayList<ObjectInstance> diffInstances = new ArrayList<ObjectInstance>();
		
		for(int i=-1; ++i<instancesPool1.size();){
			final ObjectInstance instance = instancesPool1.get(i);
			boolean instanceFound = false;
			INSTANCE_POOL_2: for(int j=-1; ++j<instancesPool2.size();){
				if(instance.getValue().equals(instancesPool2.get(j).getValue())){
					instanceFound = true;
					break INSTANCE_POOL_2;
				}
			}
			if(!instanceFound){// If instance has not been found in the list, this is a diff one
				diffInstances.add(instance);
			}
		}
		return diffInstances;
	}
	
	/**
	 * Complements getDiffInstances. The labelled continue adds each first-pool instance once, even
	 * if several second-pool instances share its value, so {a, b, c} against {b, c, d} gives [b,
	 * c].
	 */
	public ArrayList<ObjectInstance> getPersistentInstances(ClassType classType1, ClassType classType2){
		
		final ArrayList<ObjectInstance> instancesPool1 = classType1.getObjectInstances();
		final ArrayList<ObjectInstance> instancesPool2 = classType2.getObjectInstances();
		final ArrayList<ObjectInstance> persistentInstances  = new ArrayList<ObjectInstance>();
		
		INSTANCE_POOL_1: for(int i=-1; ++i<instancesPool1.size();){
			final ObjectInstance instance = instancesPool1.get(i);
			for(int j=-1; ++j<instancesPool2.size();){
				if(instance.getValue().equals(instancesPool2.get(j).getValue())){
					persistentInstances.add(instance);
					continue INSTANCE_POOL_1;
				}
			}
		}
		return persistentInstances;
	}
	
	/**
	 * Returns the first type with an equal name, or null when the pool has none. The callers above
	 * rely on that name existing whenever the type was not classed as garbage collected or new.
	 */
	public ClassType getTypeByName(ClassType[] classTypePool, String name){
		
		for(int i=-1; ++i<classTypePool.length;){
			if(classTypePool[i].getName().equals(name)){
				return classTypePool[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns the first instance whose value string equals id, or null when none does.
	 */
	public ObjectInstance getInstanceById(ArrayList<ObjectInstance> instancesPool, String id){
		
		for(int i=-1; ++i<instancesPool.size();){
			if(instancesPool.get(i).getValue().equals(id)){
				return instancesPool.get(i);
			}
		}
		return null;
	}
	
	public void widgetDefaultSelected(SelectionEvent e){	
		
	}

	public void widgetSelected(SelectionEvent e) {
		
		Widget widget = e.widget;
		// If event source is one of the tree viewers and user just changed the selection
		if(widget == oldHeapTreeViewer.getTree() || widget == newHeapTreeViewer.getTree()){
			// Selection events on a tree carry the clicked TreeItem in e.item, which is why the
			// item text and data are read from it.
			final Tree heapTree = (Tree) widget;
			final TreeItem item = (TreeItem) e.item;
			String itemText = item.getText();
			String parentItemText = null;
			final Object itemData = item.getData();
			// If data corresponding to selected tree item is an object instance, display the instance fields selected in the tree viewer
			if(itemData instanceof ObjectInstance){
				// An instance is looked up by type name and value string in both heaps. Either
				// side may be null when the type or instance exists in only one heap, and both are
				// handed to the plugin's field display.
				final ObjectInstance instance = (ObjectInstance) itemData;
				final String instanceId = instance.getValue();
				final ClassType itemParentData = instance.getClassType();
				parentItemText = itemParentData.getName();
				final ClassType oldHeapClassType = getTypeByName(oldHeap.getClassTypes(), parentItemText);
				final ClassType newHeapClassType = getTypeByName(newHeap.getClassTypes(), parentItemText);
				ObjectInstance oldHeapInstance = null;
				ObjectInstance newHeapInstance = null;
				// A type that only one heap has makes getTypeByName return null, which is why each
				// lookup is guarded.
				if(oldHeapClassType != null){
					oldHeapInstance = getInstanceById(oldHeapClassType.getObjectInstances(), instanceId);
				}
				if(newHeapClassType != null){
					newHeapInstance = getInstanceById(newHeapClassType.getObjectInstances(), instanceId);
				}
				Activator.getDefault().displayHeapCompareInstanceFields(oldHeapInstance, newHeapInstance);
			}
			else{ // Else just set footer label description
				final ClassType classType = (ClassType) itemData;
				setFooterLabelDescription(classType);
			}

			// And select corresponding element in the compared heap tree viewer
			// Selection in one tree viewer selects the same class type element or class instance element in the other tree viewer (compared heap tree viewer)
			// If the selected element is an instance, its parent type has to be selected (expanded) prior to the instance itself
			if(heapTree == oldHeapTreeViewer.getTree()){
				// For an instance, parentItemText is its type name, so the match is looked for
				// only under that type. The match is found only if that type is expanded in the
				// other tree, which expandAndCollapseAction keeps in step.
				selectItemInHeapTreeViewer(newHeapTreeViewer, itemText, parentItemText);
			}
			else{
				selectItemInHeapTreeViewer(oldHeapTreeViewer, itemText, parentItemText);
			}
		}
		// Else if event source is the filter combo (old, new or persistent instances to display) or a type filter button
		else if(widget == comboFilter || widget == arrayTypebutton || widget == classTypebutton){
			// The providers read the combo and check boxes only when queried, so a refresh is what
			// applies a filter change to both trees.
			oldHeapTreeViewer.refresh();
			newHeapTreeViewer.refresh();
			// Once refreshed, it is necessary to deselect and collapse all tree items in the trees
			oldHeapTreeViewer.getTree().deselectAll();
			oldHeapTreeViewer.collapseAll();
			newHeapTreeViewer.getTree().deselectAll();
			newHeapTreeViewer.collapseAll();
		}
		//else treeItem is an instance
		else if(e.widget == typesTreeViewer.getTree() && e.item.getData() instanceof ObjectInstance){
			instanceSelected = (ObjectInstance) e.item.getData();
			fieldsTreeViewer.setInput(new Object[]{instanceSelected});
		}
		
	}

	/**
	 * Collapsing mirrors the collapse onto the other tree and shows the type's counts in the
	 * footer.
	 */
	public void treeCollapsed(TreeExpansionEvent event) {
		final TreeViewer heapTreeViewer = (TreeViewer) event.getTreeViewer();
		ClassType classType = (ClassType) event.getElement();
		expandAndCollapseAction(heapTreeViewer, classType, false);
		setFooterLabelDescription(classType);
	}

	/**
	 * Expanding mirrors the expansion and scrolls the other tree to its first child before the
	 * footer is updated.
	 */
	public void treeExpanded(TreeExpansionEvent event){
		final TreeViewer heapTreeViewer = (TreeViewer) event.getTreeViewer();
		final ClassType classType = (ClassType) event.getElement();
		expandAndCollapseAction(heapTreeViewer, classType, true);
		setFooterLabelDescription(classType);
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}
}
