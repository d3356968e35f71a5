/*
 * Eclipse editor that charts how heap usage develops across a list of heap dumps, broken down by
 * class type, creating thread or creating method. init takes the dump list from the editor input's
 * storage, and createPartControl builds the widgets from it, so init must run first. The widgets
 * are three tabbed virtual tables of names collected from every dump, plus two chart canvases.
 * Selecting a row rebuilds the lower chart for that name, while the upper chart always shows all
 * instances. Typing in a filter field replaces that table's filtered name array, which its SetData
 * listener reads by row index.
 */
package com.fenreren.memoryinspector.progressiveheapusage;

import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.model.SorterManager;
import com.fenreren.memoryinspector.progressiveheapusage.chart.ProgressiveHeapUsageChartCanvas;
import com.fenreren.memoryinspector.progressiveheapusage.chart.ProgressiveHeapUsageChartData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Acts as its own selection, mouse-move and key listener for all three tables and filter fields,
 * and tells the source apart by comparing e.widget with the fields.
 */
public class ProgressiveHeapUsageEditorPart extends EditorPart implements SelectionListener, MouseMoveListener, KeyListener {

    private Table typeTable;
    private Table threadTable;
    private Table methodTable;

    /**
     * Set once in init and passed to both canvases; each chart-data list built below has one map
     * per entry, in this list's order.
     */
    private ArrayList<HeapDump> heapList;

    /**
     * Deduplicated names over all dumps, and the source every filter starts from, so deleting
     * filter text brings rows back.
     */
    private String[] allTypesNames;
    private String[] allThreadsNames;
    private String[] allMethodsNames;

    /**
     * The arrays currently shown; row i of a table displays element i, so each array's length must
     * equal its table's item count.
     */
    private String[] typesNamesFiltered;
    private String[] threadsNamesFiltered;
    private String[] methodsNamesFiltered;

    private ProgressiveHeapUsageChartCanvas chartCanvas;
    private ProgressiveHeapUsageChartCanvas globalChartCanvas;

    /**
     * Lower-chart colours per tab; the red one is reserved for the global "Total" chart.
     */
    private RGB typeChartColorRGB = new RGB(90, 200, 60);
    private RGB threadChartColorRGB = new RGB(90, 60, 200);
    private RGB methodChartColorRGB = new RGB(60, 90, 200);
    private RGB globalChartColorRGB = new RGB(255, 0, 0);
    /**
     * Its selected tab index (0 types, 1 threads, other methods) tells the sort listener which
     * table was clicked.
     */
    private TabFolder folder;

    private Text textTypeFilter;
    private Text textThreadFilter;
    private Text textMethodFilter;

    public ProgressiveHeapUsageEditorPart() {
        super();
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
        setPartName(input.getName());

        // Assumes the input is a ProgressiveHeapUsageEditorInput; a CoreException from getStorage
        // is rethrown as a Defect, so the editor fails to open instead of running without data.
        ProgressiveHeapUsageEditorInput editorInput = (ProgressiveHeapUsageEditorInput) getEditorInput();
        try {
            ProgressiveHeapUsageStorage storage = (ProgressiveHeapUsageStorage) editorInput.getStorage();
            heapList = storage.getHeapDumpsList();
        } catch (CoreException e) {
            throw new Defect("Exception in init of ProgressiveHeapUsageEditorPart", e);
        }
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
        // Must come first: the tables and canvases used below are created here.
        createControl(parent);

        allTypesNames = getAllTypesNames();
        allThreadsNames = getAllThreadsNames();
        allMethodsNames = getAllMethodsNames();

        // The filtered fields start out as the very same arrays as the full ones, so the sorts
        // below reorder both.
        typesNamesFiltered = allTypesNames;
        threadsNamesFiltered = allThreadsNames;
        methodsNamesFiltered = allMethodsNames;

        // Uses the SWT.UP direction that createControl set on each table.
        SorterManager.sortStringArray(typesNamesFiltered, typeTable.getSortDirection());
        SorterManager.sortStringArray(threadsNamesFiltered, threadTable.getSortDirection());
        SorterManager.sortStringArray(methodsNamesFiltered, methodTable.getSortDirection());

        // Only sets item counts; the virtual tables then request row text through SetData.
        refreshTableContent(typeTable, typesNamesFiltered);
        refreshTableContent(threadTable, threadsNamesFiltered);
        refreshTableContent(methodTable, methodsNamesFiltered);

        // Highlights the first row so it matches the chart drawn next; because the arrays are
        // aliased and sorted, allTypesNames[0] is that row's name. This assumes at least one type
        // exists across the dumps.
        typeTable.select(0);

        ProgressiveHeapUsageChartData typeChartData = createTypeChartData(allTypesNames[0]);
        chartCanvas.setChartData(typeChartData);

        // With label and name both "Total", every instance matches, so the upper chart counts all
        // instances of each dump.
        ProgressiveHeapUsageChartData globalChartData = createInstanceCreatorChartData("Total", "Total", globalChartColorRGB);
        globalChartCanvas.setChartData(globalChartData);
    }

    private void createControl(Composite parent) {
        // One column: the title label above the sash that holds everything else.
        parent.setLayout(new GridLayout(1, false));

        // CONTROL
        Label label = new Label(parent, SWT.LEFT);
        label.setText("Progressive heap usage by type, creating thread and creating method");
        // The font is released when the label is disposed.
        label.setFont(new LocalResourceManager(JFaceResources.getResources(), label).createFont(FontDescriptor.createFrom(new FontData("font", 9, SWT.BOLD | SWT.ITALIC))));

        // Children take positions in creation order, so the tab folder is on the left and
        // sashForm2, with the two charts, is on the right.
        SashForm sashForm1 = new SashForm(parent, SWT.HORIZONTAL);
        sashForm1.setLayoutData(new GridData(GridData.FILL_BOTH));

        folder = new TabFolder(sashForm1, SWT.BORDER);

        SashForm sashForm2 = new SashForm(sashForm1, SWT.VERTICAL);

        TabItem itemTypes = new TabItem(folder, SWT.NONE);
        TabItem itemThreads = new TabItem(folder, SWT.NONE);
        TabItem itemMethods = new TabItem(folder, SWT.NONE);
        itemTypes.setText("Types");
        itemThreads.setText("Threads");
        itemMethods.setText("Methods");

        // Two-column grids: the table spans both columns, and the search label and filter text
        // share the row below it.
        Composite compositeTypes = new Composite(folder, SWT.BORDER);
        Composite compositeThreads = new Composite(folder, SWT.BORDER);
        Composite compositeMethods = new Composite(folder, SWT.BORDER);
        compositeTypes.setLayout(new GridLayout(2, false));
        compositeThreads.setLayout(new GridLayout(2, false));
        compositeMethods.setLayout(new GridLayout(2, false));

        itemTypes.setControl(compositeTypes);
        itemThreads.setControl(compositeThreads);
        itemMethods.setControl(compositeMethods);
        // TABLE
        typeTable = new Table(compositeTypes, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

        GridData layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.horizontalSpan = 2;

        typeTable.setLayoutData(layoutData);

        label = new Label(compositeTypes, SWT.LEFT);
        label.setText("Type search");

        textTypeFilter = new Text(compositeTypes, SWT.SEARCH | SWT.ICON_SEARCH);
        textTypeFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        typeTable.setLinesVisible(true);
        typeTable.setHeaderVisible(true);

        TableColumn tableColumnType = new TableColumn(typeTable, SWT.LEFT);
        tableColumnType.setText("Name");
        tableColumnType.setWidth(100);

        threadTable = new Table(compositeThreads, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

        layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.horizontalSpan = 2;

        threadTable.setLayoutData(layoutData);

        label = new Label(compositeThreads, SWT.LEFT);
        label.setText("Thread search");

        textThreadFilter = new Text(compositeThreads, SWT.SEARCH | SWT.ICON_SEARCH);
        textThreadFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        threadTable.setLinesVisible(true);
        threadTable.setHeaderVisible(true);

        TableColumn tableColumnThread = new TableColumn(threadTable, SWT.LEFT);
        tableColumnThread.setText("Name");
        tableColumnThread.setWidth(100);

        methodTable = new Table(compositeMethods, SWT.VIRTUAL | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

        layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.horizontalSpan = 2;

        methodTable.setLayoutData(layoutData);

        label = new Label(compositeMethods, SWT.LEFT);
        label.setText("Method search");

        textMethodFilter = new Text(compositeMethods, SWT.SEARCH | SWT.ICON_SEARCH);
        textMethodFilter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        methodTable.setLinesVisible(true);
        methodTable.setHeaderVisible(true);

        TableColumn tableColumnMethod = new TableColumn(methodTable, SWT.LEFT);
        tableColumnMethod.setText("Name");
        tableColumnMethod.setWidth(100);

        // CHART
        Composite rightTopComposite = new Composite(sashForm2, SWT.BORDER);
        rightTopComposite.setLayout(new FillLayout());
        globalChartCanvas = new ProgressiveHeapUsageChartCanvas(rightTopComposite, SWT.NONE, heapList);

        Composite rightDownComposite = new Composite(sashForm2, SWT.BORDER);
        rightDownComposite.setLayout(new FillLayout());
        chartCanvas = new ProgressiveHeapUsageChartCanvas(rightDownComposite, SWT.NONE, heapList);

        // SORTER
        typeTable.setSortColumn(tableColumnType);
        typeTable.setSortDirection(SWT.UP);

        threadTable.setSortColumn(tableColumnThread);
        threadTable.setSortDirection(SWT.UP);

        methodTable.setSortColumn(tableColumnMethod);
        methodTable.setSortDirection(SWT.UP);

        // Looks up the row's index in the current filtered array; names ending in "]" (for example
        // "int[]") get the array icon and all others get the class icon.
        typeTable.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {

                TableItem item = (TableItem) event.item;
                String typeName = typesNamesFiltered[typeTable.indexOf(item)];
                item.setText(typeName);
                if(typeName.endsWith("]")) {
                    item.setImage(MemoryImages.Array_Type_Image);
                } else {
                    item.setImage(MemoryImages.Class_type_Image);
                }
            }
        });

        threadTable.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                String threadName = threadsNamesFiltered[threadTable.indexOf(item)];
                item.setText(threadName);
                item.setImage(MemoryImages.Thread_Image);
            }
        });

        methodTable.addListener(SWT.SetData, new Listener() {
            public void handleEvent(Event event) {
                TableItem item = (TableItem) event.item;
                String methodName = methodsNamesFiltered[methodTable.indexOf(item)];
                item.setText(methodName);
                item.setImage(MemoryImages.Method_Image);
            }
        });

        // Uses the visible tab to pick the table, because only the visible table's header can be
        // clicked. Each table has one column, so repeated clicks toggle UP/DOWN, and a click on a
        // different column would restart at UP. The filtered array is sorted in place and then the
        // rows are reset so they request their text again.
        Listener sortListener = new Listener() {
            public void handleEvent(Event e) {

                Table table = null;
                String[] tableContent;
                int folderIndex = folder.getSelectionIndex();
                if(folderIndex == 0) {
                    table = typeTable;
                    tableContent = typesNamesFiltered;
                } else if (folderIndex == 1) {
                    table = threadTable;
                    tableContent = threadsNamesFiltered;
                } else {
                    table = methodTable;
                    tableContent = methodsNamesFiltered;
                }

                TableColumn tableColumn = table.getSortColumn();
                TableColumn selectedColumn = (TableColumn)e.widget;
                int sortDirection;
                if (tableColumn == selectedColumn) {
                    if(table.getSortDirection() == SWT.UP) {
                        sortDirection = SWT.DOWN;
                    } else {
                        sortDirection = SWT.UP;
                    }
                } else {
                    sortDirection = SWT.UP;
                }
                table.setSortColumn(selectedColumn);
                table.setSortDirection(sortDirection);
                SorterManager.sortStringArray(tableContent, sortDirection);
                refreshTableContent(table, tableContent);
            }
        };

        // LISTENERS
        typeTable.addSelectionListener(this);
        threadTable.addSelectionListener(this);
        methodTable.addSelectionListener(this);

        typeTable.addMouseMoveListener(this);
        threadTable.addMouseMoveListener(this);
        methodTable.addMouseMoveListener(this);

        textTypeFilter.addKeyListener(this);
        textThreadFilter.addKeyListener(this);
        textMethodFilter.addKeyListener(this);

        tableColumnType.addListener(SWT.Selection, sortListener);
        tableColumnThread.addListener(SWT.Selection, sortListener);
        tableColumnMethod.addListener(SWT.Selection, sortListener);
    }

    /**
     * A HashSet merges names that occur in several dumps; its array order is undefined, which is
     * why callers sort it.
     */
    private String[] getAllTypesNames() {
        HashSet<String> typesNames = new HashSet<String>();
        int heapListSize = heapList.size();
        int i = -1;
        while(++i < heapListSize) {
            HeapDump heap = heapList.get(i);
            ClassType[] classTypes = heap.getClassTypes();
            int length = classTypes.length;
            int ii = -1;
            while(++ii < length) {
                ClassType classType = classTypes[ii];
                String typeName = classType.getName();
                typesNames.add(typeName);
            }
        }
        return typesNames.toArray(new String[0]);
    }

    /**
     * Instances whose creating thread is null are left out, so they never appear as a row.
     */
    private String[] getAllThreadsNames() {
        HashSet<String> threadsNames = new HashSet<String>();
        int heapListSize = heapList.size();
        int i = -1;
        while(++i < heapListSize) {
            HeapDump heap = heapList.get(i);
            ObjectInstance[] instances = heap.getObjectInstances();
            int length = instances.length;
            int ii = -1;
            while(++ii < length) {
                ObjectInstance instance = instances[ii];
                String threadName = instance.getCreatedInThread();
                if(threadName != null) {
                    threadsNames.add(threadName);
                }
            }
        }
        return threadsNames.toArray(new String[0]);
    }

    /**
     * Same as the thread scan, but keyed on the creating method; null methods are skipped.
     */
    private String[] getAllMethodsNames() {
        HashSet<String> methodsNames = new HashSet<String>();
        int heapListSize = heapList.size();
        int i = -1;
        while(++i < heapListSize) {
            HeapDump heap = heapList.get(i);
            ObjectInstance[] instances = heap.getObjectInstances();
            int length = instances.length;
            int ii = -1;
            while(++ii < length) {
                ObjectInstance instance = instances[ii];
                String methodName = instance.getCreatedInMethod();
                if(methodName != null) {
                    methodsNames.add(methodName);
                }
            }
        }
        return methodsNames.toArray(new String[0]);
    }

    /**
     * For each dump, groups that type's instances by creation timestamp. For example, createAt
     * values 5, 5, 7 give {5:[a,b], 7:[c]}. A dump lacking the type still adds an empty map, so
     * list index i always matches heapList index i.
     */
    private ProgressiveHeapUsageChartData createTypeChartData(String classTypeName) {
        ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>> allHeapInstancesByTimeStamp = new ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>>();
        int heapListSize = heapList.size();
        int i = -1;
        while(++i < heapListSize) {
            HeapDump heap = heapList.get(i);
            ClassType classType = getHeapClassTypeByName(heap, classTypeName); // can be null, if the type do not exist in this heap dump
            HashMap<Integer, ArrayList<ObjectInstance>> instanceCountByTimeStamp = new HashMap<Integer, ArrayList<ObjectInstance>>();

            if(classType != null) {
                ArrayList<ObjectInstance> instances = classType.getObjectInstances();
                int totalInstances = instances.size();
                int j = -1;
                while(++j < totalInstances) {
                    ObjectInstance instance = instances.get(j);
                    int timeStamp = instance.getCreateAt();
                    ArrayList<ObjectInstance> listObjectInstances = null;
                    // The first instance seen at a timestamp creates the list; later ones append
                    // to it.
                    if(instanceCountByTimeStamp.get(timeStamp) == null) {
                        listObjectInstances = new ArrayList<ObjectInstance>();
                        listObjectInstances.add(instance);
                        instanceCountByTimeStamp.put(timeStamp, listObjectInstances);
                    } else {
                        listObjectInstances = instanceCountByTimeStamp.get(timeStamp);
                        listObjectInstances.add(instance);
                    }
                }
            }

            allHeapInstancesByTimeStamp.add(instanceCountByTimeStamp);
        }

        String chartTitle = "Heap usage - Type " + classTypeName;
        return new ProgressiveHeapUsageChartData(allHeapInstancesByTimeStamp, chartTitle, typeChartColorRGB);
    }

    /**
     * creatorLabel picks the attribute to compare: "Thread", "Method" or "Total". Any other label
     * leaves the name null, so nothing matches and every per-dump map is empty. Grouping by
     * timestamp works as in createTypeChartData, with one map per dump in heapList order.
     */
    public ProgressiveHeapUsageChartData createInstanceCreatorChartData(String creatorLabel, String creatorName, RGB chartColorRGB) {
        ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>> allHeapInstancesByTimeStamp = new ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>>();
        int heapListSize = heapList.size();
        int i = -1;
        while(++i < heapListSize) {
            HeapDump heap = heapList.get(i);
            HashMap<Integer, ArrayList<ObjectInstance>> instanceCountByTimeStamp = new HashMap<Integer, ArrayList<ObjectInstance>>();
            ObjectInstance[] heapAllInstances = heap.getObjectInstances();
            int length = heapAllInstances.length;
            int ii = -1;
            while(++ii < length) {
                ObjectInstance instance = heapAllInstances[ii];
                String thisInstanceCreatorName = null;
                if(creatorLabel.equals("Thread")) {
                    thisInstanceCreatorName = instance.getCreatedInThread();
                } else if(creatorLabel.equals("Method")) {
                    thisInstanceCreatorName = instance.getCreatedInMethod();
                } else if(creatorLabel.equals("Total")) {
                    thisInstanceCreatorName = "Total";
                }
                // The null check drops instances without a recorded thread or method before equals
                // is called.
                if(thisInstanceCreatorName != null && thisInstanceCreatorName.equals(creatorName)) {
                    int timeStamp = instance.getCreateAt();
                    ArrayList<ObjectInstance> listObjectInstances = null;
                    if(instanceCountByTimeStamp.get(timeStamp) == null) {
                        listObjectInstances = new ArrayList<ObjectInstance>();
                        listObjectInstances.add(instance);
                        instanceCountByTimeStamp.put(timeStamp, listObjectInstances);
                    } else {
                        listObjectInstances = instanceCountByTimeStamp.get(timeStamp);
                        listObjectInstances.add(instance);
                    }
                }
            }
            allHeapInstancesByTimeStamp.add(instanceCountByTimeStamp);
        }
        // The "Total" title leaves out the creator name, which would only repeat the label.
        String chartTitle = null;
        if(creatorLabel.equals("Total")) {
            chartTitle = "Heap usage - " + creatorLabel;
        } else {
            chartTitle = "Heap usage - " + creatorLabel + " " + creatorName;
        }
        return new ProgressiveHeapUsageChartData(allHeapInstancesByTimeStamp, chartTitle, chartColorRGB);
    }

    /**
     * Linear scan by exact name; returns the first match, or null when this dump has no such type.
     */
    private ClassType getHeapClassTypeByName(HeapDump heap, String classTypeName) {
        ClassType[] classTypes = heap.getClassTypes();
        int length = classTypes.length;
        int i = -1;
        while(++i < length) {
            ClassType classType = classTypes[i];
            if(classType.getName().equals(classTypeName)) {
                return classType;
            }
        }
        return null;
    }

    @Override
    public void setFocus() {
        // nothing
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // nothing
    }

    /**
     * The item text is the name SetData wrote into the row, so the chart is rebuilt from the
     * displayed name. Only the lower chart changes; the global chart stays as built in
     * createPartControl.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        //Types
        if (e.widget == typeTable) {
            TableItem item = (TableItem) e.item;
            String typeName = item.getText();
            ProgressiveHeapUsageChartData typeChartData = createTypeChartData(typeName);
            chartCanvas.setChartData(typeChartData);
        }
        // Threads
        else if (e.widget == threadTable) {
            TableItem item = (TableItem) e.item;
            String threadName = item.getText();
            ProgressiveHeapUsageChartData threadChartData = createInstanceCreatorChartData("Thread", threadName, threadChartColorRGB);
            chartCanvas.setChartData(threadChartData);
        }
        // Methods
        else if (e.widget == methodTable) {
            TableItem item = (TableItem) e.item;
            String methodName = item.getText();
            ProgressiveHeapUsageChartData methodChartData = createInstanceCreatorChartData("Method", methodName, methodChartColorRGB);
            chartCanvas.setChartData(methodChartData);
        }
    }

    @Override
    public void mouseMove(MouseEvent e) {
        // Shows the full name of the row under the pointer, since the 100-pixel column can cut
        // long names. Over empty space it returns early and leaves the previous tooltip in place.
        Table table = (Table) e.widget;
        TableItem item = table.getItem(new Point(e.x, e.y));
        if (item == null) {
            return;
        }
        String itemText = item.getText();
        table.setToolTipText(itemText);
    }

    /**
     * A blank or whitespace-only filter keeps the whole content array. Otherwise it keeps items
     * containing the lower-cased filter case-insensitively; for example "str" matches
     * "java.lang.String". Matches keep the input order. Any table other than the type and thread
     * tables is treated as the method table.
     */
    public void filterTableContent(Table table, String[] tableContent, String filterValue) {

        if(!filterValue.trim().equals("")) {
            // The untrimmed value is used for matching, so leading or trailing spaces must also
            // appear in the name.
            filterValue = filterValue.toLowerCase();
            ArrayList<String> tableContentFiltered = new ArrayList<String>();
            int length = tableContent.length;
            int i = -1;
            while(++i < length) {
                String tableTextItem = tableContent[i];
                if(tableTextItem.toLowerCase().contains(filterValue)) {
                    tableContentFiltered.add(tableTextItem);
                }
            }
            tableContent = tableContentFiltered.toArray(new String[0]);
        }

        if(table == typeTable) {
            typesNamesFiltered = tableContent;
        } else if (table == threadTable) {
            threadsNamesFiltered = tableContent;
        } else {
            methodsNamesFiltered = tableContent;
        }
        refreshTableContent(table, tableContent);
    }

    public void refreshTableContent(Table table, String[] content) {
        // Dropping every item discards cached row text, so when the count is restored SetData
        // fires again for each row.
        table.setItemCount(0); // A little trick else the SetData event is not launch
        table.setItemCount(content.length);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // nothing
    }

    /**
     * Every key release filters again from the full arrays rather than the current filtered ones,
     * so removing characters widens the result. Any widget other than the type and thread fields
     * is treated as the method field.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        Table table;
        String[] content;
        String filterValue;
        Widget widget = e.widget;

        if (widget == textTypeFilter) {
            table = typeTable;
            content = allTypesNames;
            filterValue = textTypeFilter.getText();
        } else if (widget == textThreadFilter) {
            table = threadTable;
            content = allThreadsNames;
            filterValue = textThreadFilter.getText();
        } else {
            table = methodTable;
            content = allMethodsNames;
            filterValue = textMethodFilter.getText();
        }

        filterTableContent(table, content, filterValue);
    }

}
