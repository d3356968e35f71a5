package com.fenreren.memoryinspector.heapusage.chart;

import com.fenreren.memoryinspector.Defect;
import com.fenreren.memoryinspector.heapusage.HeapViewerEditor;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Heap usage chart canvas to display paint and fill rectangles.
 *
 */
public class HeapUsageChartCanvas extends Canvas implements PaintListener, MouseMoveListener, MouseListener {

	private static final RGB GRID = new RGB(170, 170, 170);

	private static final RGB AXES = new RGB(0, 0, 0);

	private static final RGB BACKGROUND = new RGB(255, 255, 255);
	
	private static final int PADDING = 10; 

	private int heapAllInstanceCount;

	private HeapUsageChartData chart;
	
	/* informations for each rectangle */
	private int mouseMoveEventX, mouseMoveEventY;
	private boolean showHeapUsageDetails;
	private int[] timeStampInterval = new int[2];
	private ClassType[] timeStampIntervalClassTypes;
	
	
	public HeapUsageChartCanvas(Composite parent, int style, int heapAllInstanceCount, final String heapFileName) {
		// NO_BACKGROUND stops the system from clearing the control, so paintControl must cover the
		// whole area itself. It does this by copying one full-size image.
		super(parent, style | SWT.NO_BACKGROUND);
		this.heapAllInstanceCount = heapAllInstanceCount;
		addPaintListener(this);
		addMouseMoveListener(this);
		addMouseListener(this);
	}

	/**
	 * draw grid and rectangles
	 */
	public void paintControl(PaintEvent e) {
		int width = getSize().x;
		int height = getSize().y;

		// The chart is drawn off screen first and then copied in one step, so the grid and bars
		// appear together.
		Image chartImage = new Image(e.gc.getDevice(), width, height);
		GC g = new GC(chartImage);
		if (this.chart!=null)
			drawGrid(g);
		e.gc.drawImage(chartImage, 0, 0);
		g.dispose();
		chartImage.dispose();
	}
	
	/**
	 * Draw an horizontal and vertical grid and display stringValues for each grid line where inflection point are.
	 * horizontal grid will contain instance count and vertical grid timeStamp.
	 * 
	 * @param g the graphics used to draw a canvas to graph chart.
	 */
	private void drawGrid(GC g) {
		
		/* get canvas size */
		int width = getSize().x;
		int height = getSize().y;
		
		/* list of horizontal grid stringValue and position */
		ArrayList<Integer> xValues = new ArrayList<Integer>();
		ArrayList<Integer> xValuesX = new ArrayList<Integer>();
		
		/* list of vertical grid stringValue and position */
		ArrayList<Integer> yValues = new ArrayList<Integer>();
		ArrayList<Integer> yValuesY = new ArrayList<Integer>();

		// This is only reached when chart is set, so chart and its fields can be read directly.
		int maxTimeStamp = this.chart.maxTimeStamp;
		
		Point verticalGridLeftValueSize = g.stringExtent("000");
		Point horizontalGridValueSize = g.stringExtent("0000");
		// Labels are sized for the largest time stamp plus one extra digit, so each column fits
		// its label. For example, maxTimeStamp 1234 is measured as "12340".
		if (maxTimeStamp>0)
			horizontalGridValueSize = g.stringExtent(maxTimeStamp+"0");
		
		int leftMargin = verticalGridLeftValueSize.x + 20;
		int topMargin = g.getFontMetrics().getHeight() + 60;
		int bottomMargin = horizontalGridValueSize.y + 50;

		g.setBackground(new Color(g.getDevice(), GRID));
		
		g.setAlpha(20);
		
		// The left margin is also kept on the right, so the plot zone is centred.
		Rectangle zone = new Rectangle(leftMargin, topMargin, width - 2 * leftMargin, height - topMargin - bottomMargin);

		// Each grid row gets twice the height of a label, so the y labels do not overlap.
		int verticalCount = zone.height / (2 * verticalGridLeftValueSize.y);
		int horizontalCount = zone.width / horizontalGridValueSize.x;
		
		int verticalShift=0;
		int verticalValueShift=0;
		
		// If either count is zero, the divisions below by horizontalCount and verticalCount would
		// fail, so only a message is drawn.
		if (verticalCount> 0 && horizontalCount> 0) {
		
			/* fill rectangle area*/
			g.fillRectangle(zone);
			
			int xLeft = zone.x;
			int xRight = xLeft + zone.width;
			int yTop = zone.y;
			int yBottom = yTop + zone.height;
			
			String chartTitle = chart.chartTitle;
			String axeXDesignation = "Instances";
			String axeYDesignation = "Time stamp";
			
			Point axeYDesignationValueSize = g.stringExtent(axeYDesignation);
			Point chartTitleValueSize = g.stringExtent(chartTitle);
			
			String heapUsage = "Heap usage : "+this.chart.totalInstances+"/"+heapAllInstanceCount+" "+"instance(s)";
			Point heapUsageStringValueSize = g.stringExtent(heapUsage);
			

			g.setForeground(new Color(g.getDevice(), AXES));
			
			/* set full alpha */
			g.setAlpha(0xFF);
			
			/* draw vertical axis */
			g.drawLine(xLeft, yTop, xLeft, yBottom);

			/* draw horizontal axis */
			g.drawLine(xLeft, yBottom, xRight, yBottom);

			g.setBackground(new Color(g.getDevice(), BACKGROUND));
			
			g.drawString(chartTitle, width/2-chartTitleValueSize.x/2, PADDING);
			g.drawString(heapUsage, width/2-heapUsageStringValueSize.x/2, PADDING*3);
			g.drawString(axeXDesignation, PADDING, PADDING*5);
			g.drawString(axeYDesignation, width-axeYDesignationValueSize.x-PADDING, yBottom+PADDING+axeYDesignationValueSize.y);
			
			/* calculate each horizontal gap, increase a timesTamp from previous on each gap in horizontal scale */
			int horizontalShift = zone.width / horizontalCount;
			// The step is floor(max/count)+1, so it is at least 1 and count*step is larger than
			// maxTimeStamp. For example, max 100 with 8 columns gives step 13 and a last label of
			// 104.
			int horizontalValueShift = (maxTimeStamp + horizontalCount) / horizontalCount;
		
			/* draw an horizontal grid for each timeStamp: draw a vertical line*/
			int vX = xLeft;
			int horizontalValue = horizontalValueShift;
			g.setLineStyle(SWT.LINE_DOT);

			int horizontalIndex=-1;
			// This draws horizontalCount+1 vertical lines, so there are horizontalCount columns
			// between them.
			while (++horizontalIndex < horizontalCount + 1) {
				// Column i starts at i*step, and the first line is forced to 0.
				if (horizontalIndex==0)
					horizontalValue = 0;
				xValues.add(horizontalValue);
				xValuesX.add(vX);
				/* draw a string correpsonding to each vertical grid*/
				String stringValue = horizontalValue + "";
				g.setAlpha(40);
				g.drawLine(vX, yBottom, vX, yTop);
				g.setAlpha(210);
				/* draw string value */
				if (horizontalIndex>0) {
					int horizontalShiftX = vX - horizontalGridValueSize.x/2;
					int horizontalShiftY = yBottom + horizontalGridValueSize.y/2;
					g.drawString(stringValue, horizontalShiftX, horizontalShiftY);
				}

				vX += horizontalShift;
				horizontalValue += horizontalValueShift;
			}

			// The largest count in any column sets the scale of the y axis.
			int xValuesSize = xValues.size();
			int nbTimeStampIntervals = xValuesSize-1;			
			int instanceCount=0;
			int maxInstanceCount=0;
			HashMap<Integer,ArrayList<ObjectInstance>> values = this.chart.instancesByTimeStamp;
			Set<Integer> timeStampPool = values.keySet(); 			
			int instanceIndex=-1;
			/* for each vertical grid*/
			while (++instanceIndex < nbTimeStampIntervals) {
				instanceCount=0;
				/* find instances / time stamp */
				Iterator<Integer> iter = timeStampPool.iterator();
				while (iter.hasNext()) {
					Integer timeStamp = iter.next();
					int timeStampIntValue = timeStamp.intValue();
					// Intervals are half-open, so each time stamp is counted in exactly one
					// column.
					if (timeStampIntValue>=xValues.get(instanceIndex) && timeStampIntValue<xValues.get(instanceIndex+1)) {
						ArrayList<ObjectInstance> timeStampObjectInstances = values.get(timeStamp);
						instanceCount+=timeStampObjectInstances.size();
					}
				}					
				if (maxInstanceCount<instanceCount) {
					maxInstanceCount=instanceCount;
				}
			}

			verticalShift = zone.height / verticalCount;
			// This uses the same +count rounding as the x axis, so verticalValueShift is at least
			// 1 and the modulo below cannot divide by zero.
			verticalValueShift = (maxInstanceCount + verticalCount) / verticalCount;
			
			// Rows are cut down until the top line is the first multiple of the step that reaches
			// the maximum. For example, max 25 with 10 rows gives step 3 and 9 rows, with a top
			// label of 27. A maximum of 0 leaves the row count unchanged.
			if (maxInstanceCount % verticalValueShift>0)
				verticalCount = maxInstanceCount/verticalValueShift + 1;
			else
			if (maxInstanceCount / verticalValueShift>0)
				verticalCount = maxInstanceCount/verticalValueShift;
			
			// Rows are recomputed because verticalCount may have shrunk, which makes each row
			// taller.
			verticalShift = zone.height / verticalCount;

			g.setLineStyle(SWT.LINE_DOT);
			
			int vY = yBottom;			
			int verticalValue = verticalValueShift;			
			int verticalIndex=-1;
			while (++verticalIndex < verticalCount + 1) {
				if (verticalIndex==0)
					verticalValue = 0;
				yValues.add(verticalValue);
				yValuesY.add(vY);
				g.setBackground(new Color(g.getDevice(), GRID));
				g.setAlpha(40);
				/* draw an horizontal line*/
				g.drawLine(xLeft, vY, xRight, vY);
				/* draw a string correpsonding to each horizontal grid*/
				String stringValue = verticalValue + "";
				g.setBackground(new Color(g.getDevice(), BACKGROUND));
				g.setAlpha(210);
				int verticalShiftX = xLeft - PADDING - g.stringExtent(stringValue).x; 
				int verticalShiftY = vY - verticalGridLeftValueSize.y/2;
				g.drawString(stringValue, verticalShiftX, verticalShiftY);
				vY -= verticalShift;
				verticalValue += verticalValueShift;
			}
			
			/* set line style */
			g.setLineStyle(SWT.LINE_SOLID);
			
			/* draw rectangle and tooltips*/
			int drawIndex=-1;
			while (++drawIndex < xValuesSize-1) {
				int leftTimeStamp = xValues.get(drawIndex);
				int rightTimeStamp = xValues.get(drawIndex+1);
				int leftTimeStampX = xValuesX.get(drawIndex);
				int rightTimeStampX = xValuesX.get(drawIndex+1);
				drawChart(g, leftTimeStamp, rightTimeStamp, leftTimeStampX, rightTimeStampX, yBottom, yTop, yValues, yValuesY,verticalShift, verticalValueShift);
			}
			
		} else {
			g.setBackground(new Color(g.getDevice(), BACKGROUND));
			g.setForeground(new Color(g.getDevice(), AXES));
			g.setAlpha(0xFF);
			g.drawString("Graph area too small", 5, height/2);
		}
	}

	/**
	 * draw a rectangle depending on instances count
	 * 
	 * @param g the graphics used to draw a canvas to graph chart.
	 * @param leftTimeStamp left horizontal grid timestamp to draw.
	 * @param rightTimeStamp right horizontal grid timestamp to draw.
	 * @param leftTimeStampX left horizontal grid xValue to draw.
	 * @param rightTimeStampX right horizontal grid xValue to draw.
	 * @param yBottom y value max.
	 * @param yTop yValue min.
	 * @param yValues list of horizontal grid stringValue
	 * @param yValuesY list of horizontal grid yValue
	 * @param verticalShift vertical gap between two horizontal grid lines
	 * @param verticalValueShift vertical grid shift
	 */
	private void drawChart(GC g, int leftTimeStamp, int rightTimeStamp, int leftTimeStampX, int rightTimeStampX, int yBottom, int yTop, ArrayList<Integer> yValues, ArrayList<Integer> yValuesY, int verticalShift, int verticalValueShift) {
		
		int instanceCount=0;
		HashMap<Integer, ArrayList<ObjectInstance>> instancesByTimeStamp = chart.instancesByTimeStamp;
		Set<Integer> timeStampPool = instancesByTimeStamp.keySet();
		
		/* find instances / time stamp */
		Iterator<Integer> iter = timeStampPool.iterator();
		HashMap<Integer,ArrayList<ObjectInstance>> currentInstancesByTimeStamp = new HashMap<Integer,ArrayList<ObjectInstance>>();
		String toolTipInfo="";
		while (iter.hasNext()) {
			Integer timeStamp = iter.next();
			int timeStampIntValue = timeStamp.intValue();
			if (timeStampIntValue>=leftTimeStamp && timeStampIntValue<rightTimeStamp) {
				ArrayList<ObjectInstance> timeStampObjectInstances = instancesByTimeStamp.get(timeStamp);
				currentInstancesByTimeStamp.put(timeStamp, timeStampObjectInstances);
				instanceCount+=timeStampObjectInstances.size();
			}
		}
		toolTipInfo = "Instances created : "+instanceCount;
		int instanceCountY = 0;
		
		/* find equivalent position for instance count */
		int valueIndex = -1;
		// A count that equals a grid label takes that line's y. A count of 0 matches the bottom
		// line, which gives a zero-height bar that still reacts to hover.
		while (++valueIndex < yValues.size()) {
			if (yValues.get(valueIndex).intValue()==instanceCount) {
				instanceCountY = yValuesY.get(valueIndex).intValue();
				break;
			}
		}
		/* node not in ordered values list */
		if (instanceCountY==0) {			
			valueIndex = -1;
			while (++valueIndex < yValues.size()-1) {
				// The bounds are strict because exact matches were handled above.
				if (instanceCount>yValues.get(valueIndex) && instanceCount<yValues.get(valueIndex+1)) {
					int valueDiff = instanceCount-yValues.get(valueIndex);
					// The y is interpolated between grid lines, multiplying before dividing. For
					// example, with step 3 and rows 30 px apart, 25 sits 1*30/3 = 10 px above the
					// line for 24.
					instanceCountY = yValuesY.get(valueIndex)-valueDiff*verticalShift/verticalValueShift;
				}
			}
		}
		
		// A count above every label finds no y, so no bar is drawn for it.
		if (instanceCountY>0) {
			g.setBackground(new Color(g.getDevice(), this.chart.colorRGB));
			g.fillRectangle(leftTimeStampX, instanceCountY, rightTimeStampX-leftTimeStampX, yBottom-instanceCountY);
			g.drawRectangle(leftTimeStampX, instanceCountY, rightTimeStampX-leftTimeStampX, yBottom-instanceCountY);
			// Hover state is worked out while painting, using the last mouse position. The column
			// test is half-open, so a shared border pixel belongs to the right-hand column.
			if (mouseMoveEventX >= leftTimeStampX && mouseMoveEventX < rightTimeStampX
					&& mouseMoveEventY >= yTop && mouseMoveEventY <= yBottom) {			
				showHeapUsageDetails=true;
				String description = "From time stamp "+leftTimeStamp+" to "+rightTimeStamp;
				this.setToolTipText(description+"\n"+toolTipInfo);
				// A new array is made each time because the old one may already have been passed
				// to the editor.
				this.timeStampInterval = new int[]{leftTimeStamp,rightTimeStamp};
				HashSet<ClassType> currentTimeStampPoolClassType = new HashSet<ClassType>();
				Set<Integer> currentTimeStampPool = currentInstancesByTimeStamp.keySet();
				Iterator<Integer> timeIter = currentTimeStampPool.iterator();
				while (timeIter.hasNext()) {
					Integer timeStamp = timeIter.next();
					ArrayList<ObjectInstance> timeStampObjectInstances = currentInstancesByTimeStamp.get(timeStamp);
					int timeStampInstanceCount = timeStampObjectInstances.size();
					int instanceIndex=-1;
					/* loop on instances list */
					while (++instanceIndex < timeStampInstanceCount) {
						ClassType classType = timeStampObjectInstances.get(instanceIndex).getClassType();
						currentTimeStampPoolClassType.add(classType);
					}
				}
				// The HashSet keeps each class type once, even if it has many instances in the
				// interval.
				this.timeStampIntervalClassTypes = currentTimeStampPoolClassType.toArray(new ClassType[0]);
			}
		}		
	}


	/**
	 * Set the data to display and redraw the chart.
	 */
	public void setChartData(HeapUsageChartData chartData) {
		this.chart=chartData;
		redraw();
	}

	/*
	 * MouseMoveListerner method
	 * 
	 */
	public void mouseMove(MouseEvent e) {
		// Hover state is cleared before repainting; the paint sets it again only if the pointer
		// lies over a bar.
		showHeapUsageDetails=false;
		this.setToolTipText("");
		mouseMoveEventX=e.x;
		mouseMoveEventY=e.y;
		redraw();
	}

	/*
	 * MouseListener methods
	 * 
	 */
	public void mouseDoubleClick(MouseEvent e) {		
	}
	public void mouseDown(MouseEvent e) {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // The active editor must be a HeapViewerEditor, or this cast throws.
        HeapViewerEditor heapViewerEditor = (HeapViewerEditor)page.getActiveEditor();
    	// This reads the hover state left by the last paint.
    	if (showHeapUsageDetails) {
    		heapViewerEditor.updateOutLineTreeViewer(this.timeStampIntervalClassTypes, this.timeStampInterval);		
    	} else {
    		heapViewerEditor.showAllTypesAndInstancesInOutline();		
    	}        
		try {
			page.showView("org.eclipse.ui.views.ContentOutline");
		}
		catch (PartInitException e1) {
			// mouseDown cannot declare checked exceptions, so the failure is rethrown as a Defect.
			throw new Defect("Unable to show outline", e1);			
		}
	}
	public void mouseUp(MouseEvent e) {		
	}
}
