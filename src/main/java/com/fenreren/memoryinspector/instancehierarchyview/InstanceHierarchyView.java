package com.fenreren.memoryinspector.instancehierarchyview;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelDecorator;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.part.ViewPart;

/**
 * View that shows the instance selected in the outline as a tree, by its fields or by its
 * references. The whole tree is rebuilt on every display call, and each build starts with an empty
 * loop map.
 */
public class InstanceHierarchyView extends ViewPart {

	/**
	 * Option for the maximum number of fields to display when inspecting an object
	 * instance.
	 */
	private static final String MAXIMUM_NB_FIELDS_OPTION = "com.microej.tool.heapanalyzer.instancebrowser.fields.max";

	/**
	 * Default maximum nb of fields to display in the fields table simultaneously
	 */
	private static final int MAXIMUM_NB_FIELDS_DEFAULT = 1024;

	private static final String Fields = "fields";

	private static final String References = "references";

	/**
	 * Instance selected by user and inspected in the fields/references tree
	 */
	private Object outLineTreeElementSelected;

	private TreeViewer detailsTreeViewer;

	private Label headerLabel;

	private String heapFileName;

	/**
	 * integer value of the nb of fields to display in table
	 */
	private final int maxNbFields = Integer.getInteger(MAXIMUM_NB_FIELDS_OPTION,
			MAXIMUM_NB_FIELDS_DEFAULT);

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {

		createControl(parent);

	}

	@Override
	public void setFocus() {
		// Nothing to do
	}

	private void createControl(Composite parent) {

		// Get the state of the show fields command button
		boolean fieldsCmdEnable = getFieldsCmdToggleState();

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		// 1) Create header label
		headerLabel = new Label(parent, SWT.LEFT);
		headerLabel.setText(fieldsCmdEnable ? "Fields" : "References");
		headerLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 2) Create fields table
		detailsTreeViewer = new TreeViewer(parent,
				SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		detailsTreeViewer.getTree().setHeaderVisible(true);
		detailsTreeViewer.getTree().setLinesVisible(true);
		GridData gridDataFieldsTree = new GridData(GridData.FILL_BOTH);
		detailsTreeViewer.getTree().setLayoutData(gridDataFieldsTree);
		// Create ContentProvider
		detailsTreeViewer.setContentProvider(new TreeContentProvider());

		// 3) Create field column


		TreeViewerColumn fieldColumn = new TreeViewerColumn(detailsTreeViewer, SWT.LEFT);
		fieldColumn.getColumn().setText("Field");
		fieldColumn.getColumn().setWidth(250);
		// Create LabelProviders
		fieldColumn.setLabelProvider(new DecoratingStyledCellLabelProvider(
				new FieldColumnLabelProvider(), new FieldColumnLabelDecorator(), null));

		// 4) Create Type column
		TreeViewerColumn typeColumn = new TreeViewerColumn(detailsTreeViewer, SWT.LEFT);
		typeColumn.getColumn().setText("Type");
		typeColumn.getColumn().setWidth(400);
		// Create LabelProvider
		typeColumn.setLabelProvider(new TypeColumnLabelProvider());

		// 5) Create value column
		TreeViewerColumn valueColumn = new TreeViewerColumn(detailsTreeViewer, SWT.RIGHT);
		valueColumn.getColumn().setText("Value");
		valueColumn.getColumn().setWidth(150);
		// Create LabelProvider
		valueColumn.setLabelProvider(new ValueColumnLabelProvider());

		// 6) Create Owner column
		TreeViewerColumn ownerColumn = new TreeViewerColumn(detailsTreeViewer, SWT.RIGHT);
		ownerColumn.getColumn().setText("Owner");
		ownerColumn.getColumn().setWidth(150);
		// Create LabelProvider
		ownerColumn.setLabelProvider(new OwnerColumnLabelProvider());

		detailsTreeViewer.getTree().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// get selected tree item
				TreeItem item = (TreeItem) e.item;
				// Every tree item holds a FieldElement, because the content provider only returns
				// FieldElement objects.
				FieldElement element = (FieldElement) item.getData();
				Object input = element.getInput();
				// Loop nodes are not re-rooted, because their instance is already shown in this
				// tree. Placeholder rows ("..." and "<no ...>") have a null input, so
				// double-clicking them does nothing.
				if (!element.isRecursive() && ((input instanceof ObjectInstance) && ((ObjectInstance) input).isHeapObjectInstance())) {
					displayInstanceDetails(input, heapFileName);
				}else if (input instanceof ClassType) {
					resetInstanceDetails();
					displayInstanceDetails(input, heapFileName);
				}
			}
		});
	}

	/**
	 * Set values to display in View
	 * 
	 * @param objectInstance instance to inspect, or null to keep the current one
	 * @param heapFileName   name of the heap file, or null to keep the current one
	 */
	public void displayInstanceDetails(Object objectInstance,String heapFileName) {
		// A null argument keeps the previous value, so callers can switch modes without passing
		// the selection again. The header is rebuilt on every call, but the tree is only rebuilt
		// once some instance has been selected.
		FieldElement rootElement;

		// Get show fields command state value
		boolean fieldsCmdState = getFieldsCmdToggleState();

		// display header
		headerLabel.setText(fieldsCmdState ? "Fields" : "References");

		// keep the name of heap file
		if (heapFileName != null) {
			this.heapFileName = heapFileName;
		}
		if (this.heapFileName != null) {
			headerLabel.setText(headerLabel.getText() + " - heap file name : " + this.heapFileName);
		}

		// keep selected instance
		if (objectInstance != null) {
			outLineTreeElementSelected = objectInstance;
		}

		if (outLineTreeElementSelected != null ) {
			// Reset tree input
			resetInstanceDetails();

			if (fieldsCmdState) {
				// Build elements tree input following their fields
				rootElement = createFieldsHierarchyRoot(Fields);
			} else {
				// Build elements tree input following their references
				rootElement = createFieldsHierarchyRoot(References);
			}
			// Display elements hierarchy in the table
			detailsTreeViewer.setInput(new Object[] { rootElement });
			// Level 2 shows the root "this" and its direct children, and leaves deeper levels
			// collapsed.
			detailsTreeViewer.expandToLevel(2);
		}

	}


	/**
	 * Create root field element and then construct the hierarchy of its children
	 * 
	 * @param elementsToDisplay string which contains requected fields (fields
	 *                          member
	 *                          of object or fields references)
	 * @return root FieldElement
	 */
	public FieldElement createFieldsHierarchyRoot(String elementsToDisplay) {

		// keep created object instances
		HashMap<ObjectInstance, FieldElement> instancesAlreadyRepresented = new HashMap<>();

		// Root element contains a representation of selected instance ("this")
		FieldElement thisField = new FieldElement();
		// keep the object instance selected by user
		thisField.setInput(outLineTreeElementSelected);
		thisField.setFieldName("this");
		String type;
		String value;
		String owner;
		if (outLineTreeElementSelected instanceof ObjectInstance) {
			type = ((ObjectInstance) outLineTreeElementSelected).getType();
			value = ((ObjectInstance) outLineTreeElementSelected).getValue();
			// A type ending in "]" is an array. The root is put in the loop map, so a child that
			// refers back to it is shown as a loop to "this".
			if (type.endsWith("]")) {
				// Additionally, add number of fields for array
				value = value + " (" + ((ObjectInstance) outLineTreeElementSelected).getFields().size() + " items)";
			}
			// keep this FieldElement
			instancesAlreadyRepresented.put(((ObjectInstance) outLineTreeElementSelected), thisField);
			// Maps the owner id: -1 gives an empty string, 0 gives "Kernel", any other n gives
			// "Feature n".
			owner = getOwnerString(((ObjectInstance) outLineTreeElementSelected).getOwner());
		}else {
			// outLineTreeElementSelected is a ClassType instance
			type = ((ClassType) outLineTreeElementSelected).getName();
			value = type;
			// A ClassType root has no owner; getOwner turns the null into "".
			owner = null;
		}
		thisField.setType(type);
		thisField.setValue(value);
		thisField.setOwner(owner);
		thisField.setImage(MemoryImages.Field_Image);

		int size = 0;
		ArrayList<String> fieldsNames = null;
		ArrayList<? extends Instance> fields = null;
		// get static third part fields of object instance for recursive call
		ArrayList<String> staticFieldsNames = null;
		ArrayList<Instance> staticFields = null;

		// The flag stays true unless a mode below finds no children. With an unknown mode string,
		// no placeholder row is added.
		boolean hasChildren = true;
		if (elementsToDisplay.equals(Fields)) {
			if (outLineTreeElementSelected instanceof ObjectInstance) {
				fieldsNames = ((ObjectInstance) outLineTreeElementSelected).getFieldsNames();
				fields = ((ObjectInstance) outLineTreeElementSelected).getFields();
				size = fields.size();
				// get static third part fields of object instance for recursive call
				staticFieldsNames = ((ObjectInstance) outLineTreeElementSelected).getClassType().getStaticFieldsNames();
				staticFields = ((ObjectInstance) outLineTreeElementSelected).getClassType().getStaticFields();
			}else {
				// get static third part fields of object instance for recursive call
				staticFieldsNames = ((ClassType) outLineTreeElementSelected).getStaticFieldsNames();
				staticFields = ((ClassType) outLineTreeElementSelected).getStaticFields();
			}

			// test if there are children
			hasChildren = (staticFields.size() > 0 || size > 0);

			// create decorated tree items for static third part fields of object instance
			int i = -1;
			// The name and value lists are parallel and matched by index, so they must have the
			// same size.
			while (++i < staticFields.size()) {
				String staticFieldName = staticFieldsNames.get(i);
				Instance staticField = staticFields.get(i);
				createOneChildFieldElementFor(thisField, staticFieldName, staticField, true, instancesAlreadyRepresented , elementsToDisplay);
			}
		}else
			if (elementsToDisplay.equals(References)) {
				if (outLineTreeElementSelected instanceof ObjectInstance) {
					fieldsNames = ((ObjectInstance) outLineTreeElementSelected).getRefsFieldsNames();
					fields = ((ObjectInstance) outLineTreeElementSelected).getReferences();
					size = fields.size();

					// Display type references of object instance
					hasChildren = displayInstanceTypeReferences((ObjectInstance)outLineTreeElementSelected, thisField);
					hasChildren =  hasChildren || ( size > 0);
				}else {
					// A ClassType has no references here. The size stays 0, so the loop below adds
					// nothing.
					hasChildren = false;
				}
			}

		// nbFields displayed
		int nbDisplayedFields = Math.min(size, maxNbFields);

		int i = -1;
		while (++i < nbDisplayedFields) {
			String fieldName = fieldsNames.get(i);
			Instance field = fields.get(i);
			createOneChildFieldElementFor(thisField, fieldName, field, false, instancesAlreadyRepresented , elementsToDisplay);

		}

		// more fields ?
		if (size > nbDisplayedFields) {
			// create a dummy "no more item"
			FieldElement noElement = new FieldElement();
			noElement.setParent(thisField);
			thisField.getChildren().add(noElement);
			noElement.setFieldName("...");
		}

		// if no child is displayed, then create a dummy item labeled "<no
		// fields>"/"<no references>" to let the user know that this class has no
		// children
		if (!hasChildren) {
			FieldElement noElement = new FieldElement();
			noElement.setFieldName("<no " + elementsToDisplay + ">");
			noElement.setType("<none>");
			noElement.setValue("<none>");
			noElement.setOwner("<none>");
			noElement.setParent(thisField);
			thisField.getChildren().add(noElement);
		}

		return thisField;

	}

	/**
	 * Adds one child per class type referencing the instance, with its input set to the ClassType.
	 * These children are not expanded further, and their owner stays null. Returns true only if at
	 * least one child was added.
	 */
	private boolean displayInstanceTypeReferences(ObjectInstance instance, FieldElement parentViewElement) {

		// Get the classes references
		ArrayList<ClassType> classTypeReferences = instance.getClassTypeReferences();
		ArrayList<String> classTypeReferencesNames = instance.getClassTypeReferencesNames();

		int i = -1;
		while (++i < classTypeReferences.size()) {
			ClassType classTypeRef = classTypeReferences.get(i);
			String typeRefFieldName = classTypeReferencesNames.get(i);
			String type = classTypeRef.getName();
			String value = "Type " +classTypeRef.getName();
			
			FieldElement classTypeRefElement = new FieldElement();
			classTypeRefElement.setInput(classTypeRef);
			classTypeRefElement.setFieldName(typeRefFieldName);
			classTypeRefElement.setType(type);
			classTypeRefElement.setValue(value);
			classTypeRefElement.setImage(MemoryImages.Field_Image);
			
			classTypeRefElement.setParent(parentViewElement);
			parentViewElement.getChildren().add(classTypeRefElement);
		}
		
		
		if(classTypeReferences.size() > 0) {
			return true;
		}else {
			return false;
		}
			
	}
	
	/**
	 * Adds one child node and, for a heap object seen for the first time, builds its subtree
	 * depth-first. Below the root, no maxNbFields limit applies, so every child is added. The same
	 * map is shared across the whole build, so each instance is expanded once per tree.
	 */
	private void createOneChildFieldElementFor(FieldElement parentFieldElement, String fieldName, Instance field, boolean isStaticField,
			HashMap<ObjectInstance, FieldElement> instancesAlreadyRepresented , String elementsToDisplay) {

		FieldElement fieldElement = new FieldElement();
		fieldElement.setImage(MemoryImages.Field_Image);
		// keep field selected
		fieldElement.setInput(field);
		fieldElement.setFieldName(fieldName);
		fieldElement.setType(field.getType());
		fieldElement.setValue(field.getValue());
		// set the static attribute
		fieldElement.setStatic(isStaticField);
		if (field instanceof ObjectInstance) {
			fieldElement.setOwner(getOwnerString(((ObjectInstance) field).getOwner()));
		}
		if ((field instanceof ObjectInstance) && field.getType().endsWith("]")) {
			// get field value in order to add it number of items
			fieldElement.setValue(fieldElement.getValue() + " (" + ((ObjectInstance) field).getFields().size() + " items)");
		}
		fieldElement.setParent(parentFieldElement);
		parentFieldElement.getChildren().add(fieldElement);

		// The loop check runs before the heap test, so a repeated instance never gets children
		// again. The map uses ObjectInstance equals/hashCode, so it finds instances that compare
		// equal, not only the same object.
		if (instancesAlreadyRepresented.containsKey(field)) {
			// If already represented instances, we have a loop
			FieldElement item = instancesAlreadyRepresented.get(field);
			// Copy the image to display the fact that we have a loop
			fieldElement.setImage(item.getImage());
			// set the recursive attribute
			fieldElement.setRecursive(true);
			// Compute the path of the already represented instance
			String myFieldPath = item.getFieldName();
			// Walks up to the root to build a dotted path. For example, if "this" → "next" was
			// first shown at "next", a later child "prev" pointing back to it becomes "prev (loop
			// to this.next)".
			while (item.getParent() != null) {
				item = item.getParent();
				myFieldPath = item.getFieldName() + "." + myFieldPath;
			}
			fieldElement.setFieldName(fieldName + " (loop to " + myFieldPath + ")");
			return;
		}

		// Define if the field is HeapObjectin
		if (field.isHeapObjectInstance()) {

			// keep this FieldElement
			instancesAlreadyRepresented.put((ObjectInstance) field, fieldElement);

			
			// The instance was registered above, before its children are built, so any descendant
			// that points back here becomes a loop node. The cast relies on isHeapObjectInstance
			// being true only for ObjectInstance. Non-heap fields stay leaves.
			ArrayList<String> fieldChildrenNames = null ;
			ArrayList<? extends Instance> fieldChildren = null;
			int fieldChildrenSize = 0;
			boolean hasChildren = true;
			if (elementsToDisplay.equals(Fields)) {
				fieldChildrenNames = ((ObjectInstance) field).getFieldsNames();
				fieldChildren = ((ObjectInstance) field).getFields();
				fieldChildrenSize = fieldChildren.size();
				// get static third part fields of object instance for recursive call
				ArrayList<String> staticFieldsNames = ((ObjectInstance) field).getClassType().getStaticFieldsNames();
				ArrayList<Instance> staticFields =((ObjectInstance) field).getClassType().getStaticFields();

				// test if there are children
				hasChildren = (staticFields.size() > 0 || fieldChildrenSize > 0);

				// get static third part fields of object instance
				int i = -1;
				while (++i < staticFields.size()) {
					String staticFieldName = staticFieldsNames.get(i);
					Instance staticField = staticFields.get(i);
					createOneChildFieldElementFor(fieldElement, staticFieldName, staticField, true, instancesAlreadyRepresented, elementsToDisplay);
				}
			}else if (elementsToDisplay.equals(References)) {
				fieldChildrenNames = ((ObjectInstance) field).getRefsFieldsNames();
				fieldChildren = ((ObjectInstance) field).getReferences();
				fieldChildrenSize = fieldChildren.size();

				// test if there are children
				hasChildren = displayInstanceTypeReferences((ObjectInstance)field, fieldElement);
				hasChildren = hasChildren || (fieldChildrenSize > 0) ;
			}


			//Build the tree item of the finded childrens
			int i = -1;
			// Instance fields are added after the static fields, in list order.
			while (++i < fieldChildrenSize) {
				String fieldChildName = fieldChildrenNames.get(i);
				Instance fieldChild = fieldChildren.get(i);
				createOneChildFieldElementFor(fieldElement, fieldChildName, fieldChild, false, instancesAlreadyRepresented , elementsToDisplay);
			}

			// if no child is displayed, then create a dummy item labeled "<no
			// fields>" to let the user know that this element has no fields
			if (!hasChildren) {
				FieldElement noElement = new FieldElement();
				noElement.setFieldName("<no " + elementsToDisplay + ">");
				noElement.setType("<none>");
				noElement.setValue("<none>");
				noElement.setOwner("<none>");
				noElement.setParent(fieldElement);
				fieldElement.getChildren().add(noElement);
			}

		}
	}


	/**
	 * Remove all contents in the tree
	 */
	public void resetInstanceDetails() {
		// Removes all items from the tree widget. Callers set a new input or leave the tree empty.
		detailsTreeViewer.getTree().setItemCount(0);
	}

	/**
	 * Get the show fields check box state
	 * 
	 * @return true if activated command false otherwise
	 */
	public boolean getFieldsCmdToggleState() {
		// Get show fields command button state
		ICommandService commandService = PlatformUI.getWorkbench().getService(ICommandService.class);
		// Reads the toggle state of the show fields command. The value must be a Boolean: true
		// selects the fields tree, false the references tree.
		Command showFieldsCmd = commandService.getCommand("HeapAnalyzer.ShowFieldsCmdId");
		State state = showFieldsCmd.getState("HeapAnalyzer.FieldsCmdToogleStateId");
		// Get command button state value
		return (Boolean) state.getValue();
	}

	/**
	 * Data model for the table tree.
	 * 
	 */
	public class FieldElement {

		/**
		 * Tree node. The parent link is used to build loop paths. The input holds the shown
		 * Instance or ClassType, and is null for placeholder rows.
		 */
		Image image;
		boolean isStatic;
		boolean isRecursive;
		String fieldName;
		String type;
		String value;
		String owner;
		FieldElement parent;
		ArrayList<FieldElement> children;
		Object input;

		/**
		 * @return the image
		 */
		public Image getImage() {
			return image;
		}

		/**
		 * @param image the image to set
		 */
		public void setImage(Image image) {
			this.image = image;
		}

		/**
		 * @return the isStatic
		 */
		public boolean isStatic() {
			return isStatic;
		}

		/**
		 * @param isStatic the isStatic to set
		 */
		public void setStatic(boolean isStatic) {
			this.isStatic = isStatic;
		}

		/**
		 * @return the isRecursif
		 */
		public boolean isRecursive() {
			return isRecursive;
		}

		/**
		 * @param isLoop the isLoop to set
		 */
		public void setRecursive(boolean isLoop) {
			this.isRecursive = isLoop;
		}

		/**
		 * @return the fieldName
		 */
		public String getFieldName() {
			return fieldName;
		}

		/**
		 * @param fieldName the fieldName to set
		 */
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		/**
		 * @param value the value to set
		 */
		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * @return the owner
		 */
		public String getOwner() {
			// Returns "" for a null owner, so the Owner column never shows "null".
			return owner == null ? "" : owner;
		}

		/**
		 * @param owner the owner to set
		 */
		public void setOwner(String owner) {
			this.owner = owner;
		}

		/**
		 * @return the parent
		 */
		public FieldElement getParent() {
			return parent;
		}

		/**
		 * @param parent the parent to set
		 */
		public void setParent(FieldElement parent) {
			this.parent = parent;
		}

		/**
		 * @return the children
		 */
		public ArrayList<FieldElement> getChildren() {
			// Created lazily, so this method never returns null and hasChildren can call it
			// safely.
			if (children == null) {
				children = new ArrayList<>();
			}
			return children;
		}

		/**
		 * @param children the children to set
		 */
		public void setChildren(ArrayList<FieldElement> children) {
			this.children = children;
		}

		/**
		 * @return the input
		 */
		public Object getInput() {
			return input;
		}

		/**
		 * @param input the input to set
		 */
		public void setInput(Object input) {
			this.input = input;
		}

		public boolean hasChildren() {
			return getChildren().size() > 0;
		}
	}

	/**
	 * Tree content provider for the field elements.
	 * 
	 */

	public class TreeContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			return ((FieldElement)parentElement).getChildren().toArray();
		}

		@Override
		public Object getParent(Object element) {
			return ((FieldElement)element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			return ((FieldElement)element).hasChildren();
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is always the one-element Object[] set in displayInstanceDetails.
			return (Object[])inputElement;
		}

		@Override
		public void dispose() {
			// Nothing to do
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Nothing to do
		}

	}

	/**
	 * Label provider for the first column - Field/Reference.
	 * 
	 */
	public class FieldColumnLabelProvider extends ColumnLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

		@Override
		public Image getImage(Object element) {
			return ((FieldElement) element).getImage();
		}

		@Override
		public String getText(Object element) {
			return ((FieldElement) element).getFieldName();
		}

		@Override
		public StyledString getStyledText(Object element) {
			return new StyledString(getText(element));
		}

	}

	public class FieldColumnLabelDecorator extends LabelDecorator {

		@Override
		public Image decorateImage(Image image, Object element, IDecorationContext context) {
			// compute if Image is decorated with 'static' flag
			Image imageDecorated = null;
			// The static overlay goes in the top right corner and the recursive overlay in the top
			// left, so a node can show both. Returning null keeps the undecorated image. The shared resource manager
			// makes each decorated image once and hands the same one back on every update.
			if(((FieldElement) element).isStatic()) {
				imageDecorated = JFaceResources.getResources().createImage(new DecorationOverlayIcon(image, Activator.getDefault().getImageDescriptor("static_co.gif"), IDecoration.TOP_RIGHT));
			}

			// compute if Image is decorated with 'recursive' flag
			if(((FieldElement) element).isRecursive()) {
				if(imageDecorated != null) {
					imageDecorated =  JFaceResources.getResources().createImage(new DecorationOverlayIcon(imageDecorated, Activator.getDefault().getImageDescriptor("recursive_co.gif"), IDecoration.TOP_LEFT));
				}else {
					imageDecorated =  JFaceResources.getResources().createImage(new DecorationOverlayIcon(image, Activator.getDefault().getImageDescriptor("recursive_co.gif"), IDecoration.TOP_LEFT));
				}
			}

			return imageDecorated;
		}

		@Override
		public String decorateText(String text, Object element, IDecorationContext context) {
			// Nothing to do
			return null;
		}

		@Override
		public boolean prepareDecoration(Object element, String originalText, IDecorationContext context) {
			// Nothing to do
			return false;
		}

		@Override
		public Image decorateImage(Image image, Object element) {
			// Nothing to do
			return null;
		}

		@Override
		public String decorateText(String text, Object element) {
			// Nothing to do
			return null;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
			// Nothing to do
		}

		@Override
		public void dispose() {
			// Nothing to do
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			// Nothing to do
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			// Nothing to do
		}

	}

	/**
	 * Label provider for the second column - Type.
	 * 
	 */
	public class TypeColumnLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			return ((FieldElement) element).getType();
		}

		@Override
		public Image getImage(Object element) {
			FieldElement field = ((FieldElement) element);
			String type = field.getType();
			if (type != null && type.endsWith("]")) {
				return MemoryImages.Array_Type_Image;
			} else if (type != null && !type.equals("<none>") && !type.equals("unknown")) {
				return MemoryImages.Class_type_Image;
			}
			return null;
		}
	}

	/**
	 * Label provider for the third column - Value.
	 * 
	 */
	public class ValueColumnLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			return ((FieldElement) element).getValue();
		}
	}

	/**
	 * Label provider for the fourth column - Owner.
	 * 
	 */
	public class OwnerColumnLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			return ((FieldElement) element).getOwner();
		}
	}

	/**
	 * Owner -1 means no owner and gives an empty cell.
	 */
	private static String getOwnerString(int owner) {
		if (owner == -1) {
			return "";
		} else if (owner == 0){
			return "Kernel";
		} else {
			return "Feature " + owner;
		}
	}
	
}
