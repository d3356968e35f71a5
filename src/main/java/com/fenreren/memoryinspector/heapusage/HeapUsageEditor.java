/*
 * Shows when a heap dump's object instances were created, as four charts, and exports the dump's
 * object graph as a GraphViz dot file. createControl must run first, because it builds the four
 * canvases that the display methods fill. Each display method builds chart data by grouping
 * instances into per-timestamp lists, then hands that data to one canvas. The field maxTimeStamp
 * is fixed once at construction and passed into every chart, so all charts get the same dump-wide
 * value. The export button calls generateGraphVizFile, which reads the list given to
 * setLeakSuspectedInstances, so that list must be set before any export.
 */
package com.fenreren.memoryinspector.heapusage;

import com.fenreren.memoryinspector.heapusage.chart.HeapUsageChartCanvas;
import com.fenreren.memoryinspector.heapusage.chart.HeapUsageChartData;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Heap usage graphic editor
 *
 */
public class HeapUsageEditor extends EditorPart {

  /**
   * Heap dump
   */
  private final HeapDump heapDump;

  /**
   * Heap usage charts canvas
   */
  private HeapUsageChartCanvas heapUsageByTypeCanvas, globalHeapUsageCanvas, heapUsageByMethodCanvas, heapUsageByThreadCanvas;

  /**
   * Heap usage chart colors
   */
  private final RGB typeChartColorRGB = new RGB(90, 200, 60), 
      threadChartColorRGB = new RGB(90, 60, 200),
      methodChartColorRGB = new RGB(60, 90, 200),
      globalChartColorRGB = new RGB(219, 77, 77);
  
  /**
   * Max time stamp
   */
  private final int maxTimeStamp;
  
  /**
   * Leak suspected objects
   */
  private ArrayList<ObjectInstance> leakSuspectedInstances;
  
  /**
   * GraphViz file generation button
   */
  private Button graphVizFileGenButton;

  /**
   * Creates an editor for the given heap dump
   */
  public HeapUsageEditor(final HeapDump heapDump) {
    this.heapDump = heapDump;
    // Read once from the dump; every HeapUsageChartData built here receives this same value,
    // whatever subset of instances the chart holds.
    maxTimeStamp = heapDump.getMaxTimeStamp();
  }

  /**
   * @see IEditorPart#doSave(IProgressMonitor)
   */
  @Override
  public void doSave(IProgressMonitor monitor) {
  }

  /**
   * @see IEditorPart#doSaveAs()
   */
  @Override
  public void doSaveAs() {
  }

  /**
   * @see IEditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
   */
  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    setSite(site);
    setInput(input);
  }

  /**
   * @see IEditorPart#isDirty()
   */
  @Override
  public boolean isDirty() {
    // Since the editor never reports itself dirty, the workbench does not ask to save it, so the
    // empty doSave and doSaveAs are never needed.
    return false;
  }

  /**
   * @see IEditorPart#isSaveAsAllowed()
   */
  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  /**
   * Create control of this editor
   */
  @Override
  public void createPartControl(Composite parent) {
    createControl(parent);

  }

  /**
   * Display heap usage by type chart and clear the method and thread charts
   */
  public void displayHeapUsageByTypeChart(final ClassType classType) {
    final HeapUsageChartData typeChartData = createTypeChartData(classType);
    // Works only after createControl has run, because the canvas fields stay null until then; the
    // thread and method canvases get null so they no longer hold the previous selection's data.
    heapUsageByTypeCanvas.setChartData(typeChartData);
    heapUsageByThreadCanvas.setChartData(null);
    heapUsageByMethodCanvas.setChartData(null);
  }

  /**
   * Display heap usage by method and by thread charts
   */
  public void displayHeapUsageByThreadAndMethodChart(final String methodName, final String threadName) {
    // Each call to createInstanceCreatorChartData scans the whole instance array, so this method
    // makes two full passes over the dump.
    final HeapUsageChartData heapUsageByMethodChartData = createInstanceCreatorChartData("Method", methodName, methodChartColorRGB);
    heapUsageByMethodCanvas.setChartData(heapUsageByMethodChartData);
    final HeapUsageChartData heapUsageByThreadChartData = createInstanceCreatorChartData("Thread", threadName, threadChartColorRGB);
    heapUsageByThreadCanvas.setChartData(heapUsageByThreadChartData);
  }

  /**
   * Display global heap usage chart
   */
  public void displayGlobalHeapUsageChart() {
    // Passing "Total" as both category and name makes every instance match, so this chart counts
    // all object instances in the dump.
    final HeapUsageChartData globalChartData = createInstanceCreatorChartData("Total", "Total", globalChartColorRGB);
    globalHeapUsageCanvas.setChartData(globalChartData);
  }

  /**
   * @see EditorPart#setFocus()
   */
  @Override
  public void setFocus() {

  }

  /**
   * Creates client graphic controls
   * 
   * @param parent
   */
  public void createControl(final Composite parent) {
    final String heapFileName = heapDump.getFile().getName();
    // Two columns: the title label on the left and the export button on the right; the sash form
    // below spans both columns.
    parent.setLayout(new GridLayout(2, false));
    final Label label = new Label(parent, SWT.LEFT);
    label.setText("Instance creation over time, by type, creating thread and creating method");
    // The font is released when the label is disposed.
    label.setFont(new LocalResourceManager(JFaceResources.getResources(), label).createFont(FontDescriptor.createFrom(new FontData("font", 9, SWT.BOLD + SWT.ITALIC))));
    
    graphVizFileGenButton = new Button(parent, SWT.PUSH);
    graphVizFileGenButton.setText("Generate graphViz file");
    graphVizFileGenButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_RED));
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    // FILL_HORIZONTAL lets the cell grab the row's spare width, and overriding the alignment to
    // END keeps the button at the right edge instead of stretching it.
    gridData.horizontalAlignment = GridData.END;
    graphVizFileGenButton.setLayoutData(gridData);
    
    // A vertical sash holds two horizontal sashes, which gives a two-by-two grid of charts.
    SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
    gridData = new GridData(GridData.FILL_BOTH);
    gridData.horizontalSpan = 2;
    sashForm.setLayoutData(gridData);

    // Divise la zone en deux
    SashForm sashForm2 = new SashForm(sashForm, SWT.HORIZONTAL);
    // SashForm lays out children in creation order, so sashForm2, created first, is the top row
    // and sashForm1 the bottom row.
    SashForm sashForm1 = new SashForm(sashForm, SWT.HORIZONTAL);
    // Cree les deux composites dans les sousforms
    final Composite globalChartComposite = new Composite(sashForm2, SWT.BORDER);
    final Composite heapUsageComposite = new Composite(sashForm2, SWT.BORDER);
    final Composite heapUsageByThreadComposite = new Composite(sashForm1, SWT.BORDER);
    final Composite heapUsageByMethodComposite = new Composite(sashForm1, SWT.BORDER);

    // FillLayout makes each chart canvas take the whole of its bordered composite.
    heapUsageComposite.setLayout(new FillLayout());
    heapUsageByMethodComposite.setLayout(new FillLayout());
    heapUsageByThreadComposite.setLayout(new FillLayout());
    globalChartComposite.setLayout(new FillLayout());
    
    // All four canvases get the instance count of the whole dump and the heap file name, including
    // the charts that show only a subset.
    heapUsageByTypeCanvas = new HeapUsageChartCanvas(heapUsageComposite, SWT.NONE, heapDump.getObjectInstances().length, heapFileName);
    heapUsageByMethodCanvas = new HeapUsageChartCanvas(heapUsageByMethodComposite, SWT.NONE, heapDump.getObjectInstances().length, heapFileName);
    heapUsageByThreadCanvas = new HeapUsageChartCanvas(heapUsageByThreadComposite, SWT.NONE, heapDump.getObjectInstances().length, heapFileName);
    globalHeapUsageCanvas = new HeapUsageChartCanvas(globalChartComposite, SWT.NONE, heapDump.getObjectInstances().length, heapFileName);
    // Only a normal press of the button starts the export; default selection does nothing.
    graphVizFileGenButton.addSelectionListener(new SelectionListener() {
        public void widgetSelected(SelectionEvent e) {
          generateGraphVizFile();
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }
    });
  }

  /** 
   * @return Heap usage chart data for a given type
   */
  public HeapUsageChartData createTypeChartData(final ClassType classType) {
    // Groups the type's instances by creation timestamp; for createAt values 3, 5, 3 the map is
    // {3: [first, third], 5: [second]} and totalInstances is 3.
    final ArrayList<ObjectInstance> instances = classType.getObjectInstances();
    final int totalInstances = instances.size();
    int maxTimeStamp = 0;
    final HashMap<Integer, ArrayList<ObjectInstance>> instanceCountByTimeStamp = new HashMap<Integer, ArrayList<ObjectInstance>>();
    // Starting at -1 with a pre-increment visits indexes 0 to size-1.
    for (int i = -1; ++i < totalInstances;) {
      final ObjectInstance instance = instances.get(i);
      final int timeStamp = instance.getCreateAt();
      ArrayList<ObjectInstance> listObjectInstances = null;
      // The first instance seen at a timestamp creates that timestamp's list; later ones at the
      // same timestamp are appended to it.
      if (instanceCountByTimeStamp.get(timeStamp) == null) {
        listObjectInstances = new ArrayList<ObjectInstance>();
        listObjectInstances.add(instance);
        instanceCountByTimeStamp.put(timeStamp, listObjectInstances);
      } else {
        listObjectInstances = instanceCountByTimeStamp.get(timeStamp);
        listObjectInstances.add(instance);
      }
    }
    final Object[] allTimeStamp = instanceCountByTimeStamp.keySet().toArray();
    for (int timeStampIndex = -1; ++timeStampIndex < allTimeStamp.length;) {
      if (((Integer) allTimeStamp[timeStampIndex]).intValue() > maxTimeStamp) {
        maxTimeStamp = ((Integer) allTimeStamp[timeStampIndex]).intValue();
      }
    }
    // "Type".toLowerCase() gives "type", so a class named Foo gets the title "Instances of type
    // 'Foo'".
    final String chartTitle = "Instances of " + "Type".toLowerCase() + " '" + classType.getName() + "'";
    // The dump-wide maximum from the field is passed, so the type chart gets the same value as the
    // other three charts.
    return new HeapUsageChartData(totalInstances, this.maxTimeStamp, instanceCountByTimeStamp, typeChartColorRGB, chartTitle);
  }

  /**
   * Create chart data for the instances created by the given creator
   * 
   * @param creatorCategory "Thread", "Method" or "Total"
   */
  public HeapUsageChartData createInstanceCreatorChartData(final String creatorCategory, final String creatorName,
      final RGB chartColorRGB) {
    // Scans every instance in the dump and keeps those whose creator in the given category equals
    // creatorName, grouped by creation timestamp as in createTypeChartData.
    final HashMap<Integer, ArrayList<ObjectInstance>> instanceCountByTimeStamp = new HashMap<Integer, ArrayList<ObjectInstance>>();
    final ObjectInstance[] heapAllInstances = heapDump.getObjectInstances();
    String thisInstanceCreatorName;
    ArrayList<ObjectInstance> listObjectInstances;
    int totalInstances = 0;
    for (int i = -1, length = heapAllInstances.length; ++i < length;) {
      final ObjectInstance instance = heapAllInstances[i];
      // Reset for each instance; with any category other than the three known ones it stays null,
      // nothing matches, and the chart gets a total of 0 and an empty map.
      thisInstanceCreatorName = null;
      if (creatorCategory.equals("Thread")) {
        thisInstanceCreatorName = instance.getCreatedInThread();
      } else if (creatorCategory.equals("Method")) {
        thisInstanceCreatorName = instance.getCreatedInMethod();
      } else if (creatorCategory.equals("Total")) {
        thisInstanceCreatorName = "Total";
      }
      // Instances with a null thread or method name never match, and a null creatorName matches
      // nothing because equals(null) is false.
      if (thisInstanceCreatorName != null && thisInstanceCreatorName.equals(creatorName)) {
        // Counts only the matching instances, so the total passed to the chart is the size of this
        // subset, not of the dump.
        totalInstances++;
        final int timeStamp = instance.getCreateAt();
        listObjectInstances = null;
        if (instanceCountByTimeStamp.get(timeStamp) == null) {
          listObjectInstances = new ArrayList<ObjectInstance>();
          listObjectInstances.add(instance);
          instanceCountByTimeStamp.put(timeStamp, listObjectInstances);
        } else {
          listObjectInstances = instanceCountByTimeStamp.get(timeStamp);
          listObjectInstances.add(instance);
        }
      }
    }
    String chartTitle = null;
    // For example, "Total" gives "Heap usage - Total", while category "Thread" with name "main"
    // gives "Created by thread 'main'".
    if (creatorCategory.equals("Total")) {
     chartTitle = "Heap usage - " + creatorCategory; 
    }
    else {
      chartTitle = "Created by " + creatorCategory.toLowerCase() + " '" + creatorName + "'";
    }
    return new HeapUsageChartData(totalInstances, maxTimeStamp, instanceCountByTimeStamp, chartColorRGB, chartTitle);
  }

  /**
   * Set leak suspected objects list
   * @param leakSuspectedInstances
   */
  public void setLeakSuspectedInstances(ArrayList<ObjectInstance> leakSuspectedInstances) {
    // The list is stored as given; generateGraphVizFile calls contains on it for every node, so it
    // must be set before the export button is used.
    this.leakSuspectedInstances = leakSuspectedInstances;
  }
  
  /**
   * Output Graphviz file name
   * @param fileName heap dump file name 
   * @return output Graphviz file name
   */
  public String outputGraphVizFileName(String fileName) {
    int index = fileName.indexOf("."); 
    // Everything from the first dot on is dropped, so "heap-1.dump.bin" gives "heap-1.gv". A name
    // with no dot is kept whole, so "heap" gives "heap.gv".
    if (index != -1) {
      fileName = fileName.substring(0, index);
    }
    fileName += ".gv";
    return fileName;
   }
  
  /**
   * Based on the current heap dump instances graph and the suspected leak
   * objects, generate a dot file readable by GraphViz ("dot" command)
   */
  public void generateGraphVizFile() {
    final File heapFile = heapDump.getFile();
    final String fileName = heapFile.getName();
    // The heap file needs a parent directory, because getParentFile returns null for a bare name
    // with no path.
    final String parentPath = heapFile.getParentFile().getAbsolutePath();
    final String graphVizFolderName = "graphviz";
    final File outputGraphVizDir = new File (parentPath, graphVizFolderName);
    // mkdirs also creates missing parent folders, and its result is ignored; if the folder cannot
    // be made, opening the FileWriter throws IOException and the error dialog is shown.
    outputGraphVizDir.mkdirs();
    final String outputFileName = outputGraphVizFileName(fileName);
    final File outputGraphVizFile = new File(outputGraphVizDir, outputFileName);
    // FileWriter replaces any existing file with the same name in that folder. The writer is
    // closed even when a write fails.
    try (final Writer w = new BufferedWriter(new FileWriter(outputGraphVizFile))) {
			  // Write digraph first line
			  int index = outputFileName.indexOf("."); 
				// The output name always ends in ".gv", so a dot is always found; "heap-1.dump"
				// gives "heap-1.gv" and then the graph name "heap1", because an unquoted DOT
				// identifier cannot contain a hyphen.
				String digraphName = outputFileName.substring(0, index);
				digraphName = digraphName.replaceAll("-", "");
			  // The graph's attributes and closing brace are written after all nodes and edges, at
			  // the end of the try block.
			  w.write("digraph " + digraphName + "{\n\n");
			  // Write nodes
			  final ObjectInstance[] instances = heapDump.getObjectInstances();
			  // Two passes over the same array: all node lines first, then all edge lines, so
			  // every edge refers to an id that has already been declared as a node.
			  final int instancesCount = instances.length;
			  int instanceId;
			  ArrayList<ObjectInstance> instanceReferences;
			  ArrayList<ClassType> instanceClassTypeReferences;
			  for (int i=-1; ++i < instancesCount;) {
			   final ObjectInstance instance = instances[i];
			   // The instance's value id is the DOT node name; the edge loop below uses the same
			   // ids, so edges attach to these nodes.
			   instanceId = instance.getValueId();
			   String type = instance.getType();
			   String createInMethod = instance.getCreatedInMethod();
			   String createInThread = instance.getCreatedInThread();
			   String referencedInstances = instance.getReferencedInstancesCount() + "";
         instanceReferences = instance.getReferences();
         int referencesCount = instanceReferences.size();
         String references = "";
         // Referenced values are listed first, then referenced class type names, each followed by
         // ", ".
         for (int j=-1;++j < referencesCount;) {
          references += instanceReferences.get(j).getValue() + ", ";
         }
         instanceClassTypeReferences = instance.getClassTypeReferences();
         referencesCount = instanceClassTypeReferences.size();
         for (int j=-1;++j < referencesCount;) {
          references += instanceClassTypeReferences.get(j).getName() + ", ";
         }
         String toolTipInfos = "";
         // An empty string means the instance has neither kind of reference, so the tooltip ends
         // with "No references".
         if (references.equals("")) {
          toolTipInfos = "Type " + type 
                         + ". Created in method " + createInMethod 
                         + ". Created in thread " + createInThread
                         + ". Has " + referencedInstances + " referenced instances. No references ";
         }
         else {
          // Drops the trailing separator, so "a, b, " becomes "a, b".
          references = references.substring(0, references.length() - 2);
          toolTipInfos = "Type " + type 
                         + ". Created in method " + createInMethod 
                         + ". Created in thread " + createInThread
                         + ". Has " + referencedInstances + " referenced instances. References : " + references;
         }
			   String graphvizNode = "";
			   // contains does a linear search of the suspect list for each instance; suspected
			   // instances are drawn filled in red.
			   if (leakSuspectedInstances.contains(instance)) {
			    graphvizNode = instanceId + "[style = filled, fillcolor = red, tooltip = \"" 
			    + toolTipInfos + "\"];";
			   }
			   else {
			   // Get node tool tip (must be the written instance informations)  
	       graphvizNode = instanceId + "[tooltip = \"" 
			                + toolTipInfos + "\"];"; 
			   }
			   w.write(graphvizNode + "\n");
			  }
			  // Write edges
			  ArrayList<Instance> fields;
			  Instance field, staticField;
			  int fieldValueId, staticFieldValue;
			  for (int i=-1; ++i < instancesCount;) {
			    final ObjectInstance instance = instances[i];
			  	instanceId = instance.getValueId();
			    // static fields references edges
			    final ArrayList<Instance> staticsFields = instance.getClassType().getStaticFields();
          final int staticFieldsCount = staticsFields.size();
          for (int j=-1;++j < staticFieldsCount;) {
           staticField = staticsFields.get(j);
           // Only fields that hold heap object instances become edges; other field values are
           // skipped.
           if (staticField.isHeapObjectInstance()) {
            staticFieldValue = ((ObjectInstance) staticField).getValueId();
            w.write(instanceId + "->" + staticFieldValue + "[color=blue];\n");  
           }    
          }
          // instance fields references edges
					fields = instance.getFields();
					final int fieldsCount = fields.size();
		      for (int j=-1;++j < fieldsCount;) {
		    	  field = fields.get(j);
		    	  if (field.isHeapObjectInstance()) {
		    	    fieldValueId = ((ObjectInstance) field).getValueId();
		    	    // Instance-field edges keep the default colour, which separates them from the
		    	    // blue static-field edges.
		    	    w.write(instanceId + "->" + fieldValueId + ";\n");	
		    	  }
          }
			  }
			  // Other dot parameters
			  w.write("overlap = false\n");
			  w.write("label = \"Graphviz model for heap dump " + fileName + "\"\n");
			  w.write("fontsize = 12\n\n}");
			  // Closing here flushes the buffer before the confirmation dialog appears, so the
			  // file is complete when it is announced; the later close by try-with-resources has
			  // no further effect on a closed writer.
			  w.close();
			  // Display confirmation alert
			  MessageDialog.openInformation(Display.getDefault().getActiveShell(),
        							                     "Confirmation", // Dialog's title
                                         "GraphViz file " + outputFileName + " has been successfully generated." 
                                         + "\nRefresh your project and find it in the folder " + outputGraphVizDir);
			  }
      catch (IOException e) {
        // Display error alert
        MessageDialog.openError(Display.getDefault().getActiveShell(),
                                           "Error", // Dialog's title
                                           "GraphViz file " + outputFileName + " generation failed");
			  }
  }
}
