package com.fenreren.memoryinspector.leaksuspect;

import com.fenreren.memoryinspector.Activator;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.MemoryImages;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * An {@code LeakSuspectsEditorPart} provides an analyzes of memory dump. This analyzes
 * allows to identify suspects memory leaks.
 */
public class LeakSuspectsEditorPart extends EditorPart implements SelectionListener {
	/** The {@code HeapDump} model that these editor part is associated with. */
	private HeapDump heapDump;
	/** The heap file name*/
	private String heapFileName;
	/** The subgraph associated with a {@code GroupDominatorTree} */ 
	private HashMap<ObjectInstance, ArrayList<ObjectInstance>> dominatorTreeInstancesByReference;
	/** the selected accumulated point	*/
	private ObjectInstance accumulationPointSelected;
	/** The suspect type table	*/
	private Table suspectedTypeTable;
	/** The accumulated point table	*/
	private Table accumulationPointsTable;
	/** The accumulated instances table	*/
	private Table accumulatedInstancesTable;
	/** percentage minimum of accumulation	*/
	private static final int accumulationBasePercentage=10;
	/** The accumulation point HashMap key = instance , value is an accumulated instance */
	private HashMap<ObjectInstance, ArrayList<ObjectInstance>> accumulationPoint;
	/** Suspects types list including for each type a list of instances */
	private HashMap<ClassType, ArrayList<ObjectInstance>> suspectedInstanceByType;

	
	
	/**
	 * The maps are kept by reference. In the dominator map each key is a candidate accumulation
	 * point and its value lists the instances under it.
	 */
	public LeakSuspectsEditorPart(
			HeapDump pHeapDump,
			ObjectInstance pDominatorTreeRoot,
			HashMap<ObjectInstance, ArrayList<ObjectInstance>> pDominatorTreeInstancesByReference) {
		super();
		// save the heap dump
		heapDump = pHeapDump;
		//save the heap name   
		this.heapFileName=heapDump.getFile().getName();
		this.dominatorTreeInstancesByReference=pDominatorTreeInstancesByReference;
		this.suspectedInstanceByType=new HashMap<ClassType, ArrayList<ObjectInstance>>();
		this.accumulationPoint=new HashMap<ObjectInstance,ArrayList<ObjectInstance>>();
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor pMonitor) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	public void doSaveAs() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite pSite, IEditorInput pInput)
			throws PartInitException {
		setInput(pInput);
		setSite(pSite);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	public boolean isDirty() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite pParent) {
		// create the control
		createControl(pParent);
		
		//identify the leak suspects
		leakSuspected();
		// Add the suspects types Amount to the table
		suspectedTypeTable.setItemCount(suspectedInstanceByType.keySet().size());
		// accumulation Point
		accumulationPoints();
		// Add the accumulation points amount to the table
		accumulationPointsTable.setItemCount(accumulationPoint.keySet().size());
		}

	/**
	 * Create the control.
	 * 
	 * @param pParent the parent.
	 */
	private void createControl(Composite pParent) {
			// set the layout
		pParent.setLayout(new FillLayout());
		// create the sash form
		SashForm sashForm = new SashForm(pParent, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
			// first composant of leak suspects
		Composite composite = new Composite(sashForm, SWT.BORDER);
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		composite.setLayout(gridLayout);
		// add title
		Label label = new Label(composite, SWT.LEFT);
		// Puts the high-priority decoration at the top left of the class type icon. The image is
		// released when the label is disposed.
		Image image = new LocalResourceManager(JFaceResources.getResources(), label).createImage(new DecorationOverlayIcon(MemoryImages.Class_type_Image,MemoryImages.High_Image_Descr,IDecoration.TOP_LEFT));
		label.setImage(image);
		//label
		GridData gridData=new GridData();
		gridData.horizontalIndent=3;
		label.setLayoutData(gridData);
		// add label
		label=new Label(composite,SWT.LEFT);
		label.setText("Types");
		gridData=new GridData();
		label.setLayoutData(gridData); 
		//label
		label=new Label(composite,SWT.LEFT);
		label.setText("suspected");
		gridData=new GridData();
		label.setLayoutData(gridData); 
		// add the selection Table
		suspectedTypeTable = new Table(composite,SWT.VIRTUAL|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL );
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan=3;
		suspectedTypeTable.setLayoutData(gridData);
			//Accumulation point index and accumulationPointObject 
		composite=new Composite(sashForm,SWT.BORDER);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		composite.setLayout(gridLayout);
			// add title
		label = new Label(composite, SWT.LEFT);
		label.setText("Accumulation points");
		// Add the Label
		gridData=new GridData();
		label.setLayoutData(gridData); 
		// Add the selection Table
		accumulationPointsTable = new Table(composite,SWT.VIRTUAL|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL );
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan=1;
		accumulationPointsTable.setLayoutData(gridData);
        accumulationPointsTable.setHeaderVisible(true);
        accumulationPointsTable.setLinesVisible(true);
        TableColumn accPointsObjectColumn = new TableColumn(accumulationPointsTable, SWT.LEFT);
        accPointsObjectColumn.setText("Instance");
        accPointsObjectColumn.setWidth(150);
        TableColumn accPointsTypeColumn = new TableColumn(accumulationPointsTable, SWT.LEFT);
        accPointsTypeColumn.setText("Type");
        accPointsTypeColumn.setWidth(100);	
			// accumulatedOBject composite
		composite=new Composite(sashForm,SWT.BORDER);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginHeight = 0;
		composite.setLayout(gridLayout);
			// add title
		label = new Label(composite, SWT.LEFT);
		label.setText("Accumulated instances");
			// Add the Label
		gridData=new GridData();
		label.setLayoutData(gridData); 
			// Add the selection Table
		accumulatedInstancesTable = new Table(composite,SWT.VIRTUAL|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL );
        accumulatedInstancesTable.setHeaderVisible(true);
        accumulatedInstancesTable.setLinesVisible(true);
        TableColumn accumulatedObjectColumn = new TableColumn(accumulatedInstancesTable, SWT.LEFT);
        accumulatedObjectColumn.setText("Instance");
        accumulatedObjectColumn.setWidth(150);
        TableColumn accumulatedObjectTypeColumn = new TableColumn(accumulatedInstancesTable, SWT.LEFT);
        accumulatedObjectTypeColumn.setText("Type");
        accumulatedObjectTypeColumn.setWidth(100);	
		gridData = new GridData(GridData.FILL_BOTH);
		accumulatedInstancesTable.setLayoutData(gridData);
		// Set the weights of the composites
		sashForm.setWeights(new int[] {150, 150,300,});
	
		// Add the table item listeners
		suspectedTypeTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event pEvent) {
				TableItem item = (TableItem) pEvent.item;
				// The key array is rebuilt for every row and indexed by row position. This relies
				// on the HashMap iteration order, which stays the same as long as the map is not
				// modified after setItemCount.
				ClassType[] highlyTypesSuspected =(suspectedInstanceByType.keySet().toArray(new ClassType[0]));
				String type=highlyTypesSuspected[suspectedTypeTable.indexOf(item)].getName();
				item.setText(type);
				// A type name ending in "]" is treated as an array type.
				item.setImage((type.endsWith("]")) ?MemoryImages.Array_Type_Image:MemoryImages.Class_type_Image);
			}
		});	
		accumulationPointsTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event pEvent) {
				TableItem item = (TableItem) pEvent.item;
				ObjectInstance objectsAccumulationPoints[] = (accumulationPoint.keySet().toArray(new ObjectInstance[0]));
				ObjectInstance objectInstance=objectsAccumulationPoints[accumulationPointsTable.indexOf(item)];
				String instanceValue=objectInstance.getValue();
				String instanceType=objectInstance.getType();
				// Stores the instance on the row so the selection handlers can read it back
				// without recomputing the index.
				item.setData(objectInstance);
				item.setText(new String[] {instanceValue,instanceType});
				item.setImage(new Image[] {
						MemoryImages.Instance_Image,
						(instanceType.endsWith("]")) ?MemoryImages.Array_Type_Image:MemoryImages.Class_type_Image});
			}
		});	
		accumulatedInstancesTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event pEvent) {
				TableItem item = (TableItem) pEvent.item;
				// accumulationPointSelected is set in widgetSelected before the item count is
				// raised, so rows here always belong to the selected point.
				ArrayList<ObjectInstance> accumulatedObjects =(accumulationPoint.get(accumulationPointSelected));
				ObjectInstance objectInstance= accumulatedObjects.get(accumulatedInstancesTable.indexOf(item));
				String instanceValue=objectInstance.getValue();
				String instanceType=objectInstance.getType();
				item.setData(objectInstance);
				item.setText(new String[] {instanceValue,instanceType});
				item.setImage(new Image[] {
						MemoryImages.Instance_Image,
						(instanceType.endsWith("]")) ?MemoryImages.Array_Type_Image:MemoryImages.Class_type_Image});
			}
		});	
		accumulationPointsTable.addSelectionListener(this);
		accumulatedInstancesTable.addSelectionListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
	}
	
	/**
	 * Analyze a heap and identify the subgraph suspected in this analysis 
	 */
	private void leakSuspected(){
		// Stage 1 keeps the thread of the newest instance. The strict > keeps the first instance
		// found when several share the highest timestamp.
		int maxTimeStamp=0;
		String lastThread="";
		ObjectInstance [] heapObjectInstances=heapDump.getObjectInstances();
		int heapInstancesCount=heapObjectInstances.length;
		int instanceIndex=-1;
		//stage 1 
		//identifier the last thread to created instance  limits all identified leak 
		//to leak that are created in this threads
		while (++instanceIndex<heapInstancesCount){
			ObjectInstance instance=heapObjectInstances[instanceIndex];
			int timeStampInstance=instance.getCreateAt();
			if (timeStampInstance>maxTimeStamp) {
				maxTimeStamp=timeStampInstance;
				lastThread=instance.getCreatedInThread();
			}
		}
		//stage 2
		// identified the types that are created in threads
		HashSet<ClassType> types=new HashSet<ClassType>();
		int typeScanIndex=-1;
		while (++typeScanIndex<heapInstancesCount){
			ObjectInstance instance=heapObjectInstances[typeScanIndex];
			// A type qualifies if any of its instances was created in that thread. Stage 3 then
			// analyses all instances of the type, whatever thread created them.
			if (lastThread.equals(instance.getCreatedInThread())){
				ClassType classType=instance.getClassType();
				if (classType!=null)
					types.add(classType);
				}
		}
		// stage 3	
		// analyze each type in last Thread
		Iterator<ClassType> iter=types.iterator();
		while (iter.hasNext()){
			// Groups the type's instances by creation timestamp. Each distinct timestamp is one
			// point on the timeline in timesStampAnalyze.
			HashMap<Integer,ArrayList<ObjectInstance>> objectInstancesByTimeStamp= new HashMap<Integer, ArrayList<ObjectInstance>>();
			ClassType classType=iter.next();
			ArrayList<ObjectInstance> objectInstances=classType.getObjectInstances();
			int objectInstancesSize=objectInstances.size();
			//create the instance table this table will be used to 
			// sort the instances according the creation time
			int timeStampIndex=-1 ;
			while (++timeStampIndex<objectInstancesSize){
				ObjectInstance instance=objectInstances.get(timeStampIndex);
				int timeStamp= instance.getCreateAt();
				ArrayList<ObjectInstance> timeStampObjectInstances=objectInstancesByTimeStamp.get(timeStamp);
				if (timeStampObjectInstances==null){
					timeStampObjectInstances=new ArrayList<ObjectInstance>();
					objectInstancesByTimeStamp.put(timeStamp, timeStampObjectInstances);
					}
				timeStampObjectInstances.add(instance);
			}
			ArrayList<ObjectInstance> instancesSuspected=new ArrayList<ObjectInstance>();
			// This is integer division before widening: maxTimeStamp 23 gives a base interval of
			// 4.0, a fifth of the timeline rounded down.
			double timeStampFrequency= maxTimeStamp / 5;
			double timeStampAnalyzeResult=timesStampAnalyze(objectInstancesByTimeStamp,timeStampFrequency,maxTimeStamp,instancesSuspected);
			// Only a negative result marks the type, and zero does not. The suspected list is
			// filled either way and is dropped when the type is not marked.
			if (timeStampAnalyzeResult<0) {
				//memory leak suspected type
				suspectedInstanceByType.put(classType, instancesSuspected);
			}
		}
	}
		
	/**
	 * Counts the creation time intervals of a type; an interval shorter than the base
	 * frequency is abnormal and its instances are added to the suspected instances.
	 * A negative result means more abnormal than normal intervals.
	 */
	private double timesStampAnalyze(HashMap<Integer,ArrayList<ObjectInstance>> objectInstancesByTimeStamp,double baseTimeStampFrequency,int maxTimeStamp, ArrayList<ObjectInstance> instancesSuspected){
		// Example with base 4, timestamps {1,2,3,10} and max 20. The gaps 1,1,1 are abnormal and 7
		// is normal. The tail (20-10)%4=2 adds another normal interval, so the result is 2-3 = -1
		// and the type is suspected.
		double suspectsTypesTimeStampLength=0.0;
		double normalTimeIntervalCount=0;
		double abnormalTimeIntervalCount=0.0;
		// sorting creation time to identify the anormal intervals
		Integer[] times= (objectInstancesByTimeStamp.keySet().toArray(new Integer[0]));
		// sorting time
		Arrays.sort(times);
		//used to save suspect time 
		ArrayList<Integer> timeStampsSuspected=new ArrayList<Integer>();
		// identify the instances that are suspected peers time
		double previousTime=0.0;
		double nextTime=0.0;
		int timesLength = times.length;
		int timeIndex=-1;
		while (++timeIndex<timesLength){
			// The first gap is measured from time 0.
			previousTime=nextTime;
			nextTime=times[timeIndex].intValue();
			double timeShift=nextTime-previousTime;
			// With a base of 0 (maxTimeStamp below 5), any positive gap divides to Infinity and
			// counts as normal. A zero gap gives NaN and counts as abnormal.
			if (timeShift/baseTimeStampFrequency >=1){
				normalTimeIntervalCount++;
				continue;}
			else{
				// update suspect structures
				timeStampsSuspected.add((int)nextTime);
				// The instances suspected are those at the end timestamp of a short gap, not those
				// at its start.
				instancesSuspected.addAll(objectInstancesByTimeStamp.get((int)nextTime));
				abnormalTimeIntervalCount++;
			}
		}
		// The tail from the last timestamp to maxTimeStamp adds one normal interval unless it is
		// an exact multiple of the base, including 0.
		if ((maxTimeStamp-nextTime)%baseTimeStampFrequency>0)
			normalTimeIntervalCount++;
		suspectsTypesTimeStampLength=normalTimeIntervalCount-abnormalTimeIntervalCount;
		return suspectsTypesTimeStampLength;
		}
	
	/**
	 * Search the accumulation points in a memory leak to the suspected types 
	 * if any
	 */
	private void accumulationPoints(){
		HashMap<ClassType, ArrayList<ObjectInstance>> instanceSuspectedByClassType=suspectedInstanceByType;
		ClassType [] classTypesSuspected=(suspectedInstanceByType.keySet().toArray(new ClassType[0]));
		//search for all accumulationPoints in a GroupDominatorTree
		//stage 1
		//first Analyze the top levels
		//each top level is an accumulation point
		//search in all the thread if any of the top level object are suspect
		int classTypesSuspectedLength=classTypesSuspected.length;
		int suspectedTypeIndex=-1;
		while (++suspectedTypeIndex<classTypesSuspectedLength){
			ClassType classTypeSuspected= classTypesSuspected[suspectedTypeIndex];
		ArrayList<ObjectInstance> instancesSuspected=instanceSuspectedByClassType.get(classTypeSuspected);
		// Every dominator tree node is tested against every suspected type. The cost grows with
		// nodes × suspected instances × children, because contains scans the list.
		Iterator<ObjectInstance> dominatorTreeInstanceIterator=dominatorTreeInstancesByReference.keySet().iterator();
			//Analyze all dominatorTree elements
			while (dominatorTreeInstanceIterator.hasNext()){
				ObjectInstance dominatorTreeInstance=dominatorTreeInstanceIterator.next();
				ArrayList<ObjectInstance> dominatorTreeInstanceChildren=dominatorTreeInstancesByReference.get(dominatorTreeInstance);
				ArrayList<ObjectInstance> accumulatedInstance=new ArrayList<ObjectInstance>();
				int suspectedIndex=-1;
				while (++suspectedIndex<instancesSuspected.size()){
					ObjectInstance instanceSuspected=instancesSuspected.get(suspectedIndex);
					if (dominatorTreeInstanceChildren.contains(instanceSuspected)){
						accumulatedInstance.add(instanceSuspected);
					}
				} 
				// This is integer percentage: 1 of 11 gives 9 and 2 of 11 gives 18. With the
				// strict > below, exactly 10% does not make an accumulation point.
				double accumulationPercentage=(accumulatedInstance.size()*100)/instancesSuspected.size();
				if(accumulationPercentage>accumulationBasePercentage){
					// A node matched by several types keeps the first list stored, and later
					// matches are appended to it. The same instance can appear in the lists of
					// several nodes.
					ArrayList<ObjectInstance> dominatorTreeInstanceAccObject=accumulationPoint.get(dominatorTreeInstance);
					if (dominatorTreeInstanceAccObject==null){
						accumulationPoint.put(dominatorTreeInstance,accumulatedInstance);
				}
					else
						dominatorTreeInstanceAccObject.addAll(accumulatedInstance);
				
				}
			}
		}	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		if ((e.widget==accumulationPointsTable)||(e.widget==accumulatedInstancesTable)){ 
		TableItem item = (TableItem)e.item;
		ObjectInstance objectInstance=(ObjectInstance)item.getData();
		Activator.getDefault().openInstanceDetailsView(objectInstance, heapFileName);
		}
		}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget==accumulationPointsTable){
		TableItem item = (TableItem)e.item;
		accumulationPointSelected=(ObjectInstance)item.getData();
		// Dropping to 0 first discards the cached virtual rows of the previous point. Otherwise
		// rows at the same indices would keep their old text.
		accumulatedInstancesTable.setItemCount(0);
		accumulatedInstancesTable.setItemCount(accumulationPoint.get(accumulationPointSelected).size());
		}
	}
	
	/**
	 * Flattens every accumulation point's list, so an instance under several points appears once
	 * per point. The result is empty until createPartControl has run.
	 */
	public ArrayList<ObjectInstance> getLeakSuspectedInstances() {
		Collection<ArrayList<ObjectInstance>> leakSuspectedInstancesCollection = accumulationPoint.values();
		ArrayList<ObjectInstance> leakSuspectedInstances = new ArrayList<ObjectInstance>();
		for (Iterator<ArrayList<ObjectInstance>> iterator = leakSuspectedInstancesCollection.iterator(); iterator.hasNext();) {
			ArrayList<ObjectInstance> instancesSuspected = iterator.next();
			leakSuspectedInstances.addAll(instancesSuspected);
		}
		return leakSuspectedInstances;
	}
	
}
