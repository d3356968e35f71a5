package com.fenreren.memoryinspector.progressiveheapusage.chart;

import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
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

/**
 * <code>
 * 		<pre>
 * 		Canvas for progressive heap usage chart drawing
 * 		</pre>
 * </code>
 * 
 */
public class ProgressiveHeapUsageChartCanvas extends Canvas implements PaintListener, MouseMoveListener {
	
	private static final RGB BACKGROUND = new RGB(255, 255, 255);
	private static final RGB GRID = new RGB(170, 170, 170);
	private static final RGB AXES = new RGB(0, 0, 0);
	private static final int PADDING = 10;
	
	private ProgressiveHeapUsageChartData chartData;
	
	/** Mouse move event X */
	private int mouseMoveEventX;
	/** Mouse move event Y */
	private int mouseMoveEventY;
	
	/** Heaps list */
	public ArrayList<HeapDump> heapList;

	/**
	 * <code>
	 * 		<pre>
	 * 		Create a canvas with standard SWT constructor arguments
	 * 		Add a Paint Listener
	 * 		</pre>
	 * </code>
	 * 
	 * @param parent parent composite
	 * @param style canvas style
	 * @param heapList heap list to be graphed into the canvas
	 * 
	 * 
	 */
	public ProgressiveHeapUsageChartCanvas(Composite parent, int style, ArrayList<HeapDump> heapList) {
		// NO_BACKGROUND skips the erase before each paint, because paintControl covers the whole
		// control with one image. Nothing is painted while chartData is null.
		super(parent, style | SWT.NO_BACKGROUND);
		
		this.heapList = heapList;
		
		addPaintListener(this);
		
		addMouseMoveListener(this);
	}
	/**
	 * <code>
	 * 		<pre>
	 * 		Drawing process
	 * 		</pre>
	 * </code>
	 * 
	 * 
	 */
	public void paintControl(PaintEvent e) {
		if (chartData != null){
			int w = getSize().x;
			int h = getSize().y;
	
			// Drawing goes to an off-screen image the size of the control, which is then copied in
			// one step. The GC is disposed before the image it draws on.
			Image chartImage = new Image(e.gc.getDevice(), w, h);
	
			GC g = new GC(chartImage);
			drawChart(g);
	
			e.gc.drawImage(chartImage, 0, 0);
			g.dispose();
			chartImage.dispose();
		}
	}
	/**
	 * <code>
	 * 		<pre>
	 * 		Draws chart by using a graphics context
	 * 		</pre>
	 * </code>
	 * 
	 * @param g the graphics context used to draw the chart
	 * 
	 * 
	 */
	private void drawChart(GC g) {
		//Time stamps (components of the graphic lines)
		int maxTimeStamp = getMaxTimeStamp();
		//Canvas size
		int w = getSize().x;
		int h = getSize().y;

		//Components of the graphic lines
		ArrayList<Integer> xValues = new ArrayList<Integer>();
		ArrayList<Integer> xValuesX = new ArrayList<Integer>();
		ArrayList<Integer> yValues = new ArrayList<Integer>();
		ArrayList<Integer> yValuesY = new ArrayList<Integer>();

		//Sizes of the canvas values
		Point verticalGridLeftValueSize = g.stringExtent("000");
		Point horizontalGridValueSize = g.stringExtent("0000");
		// Column width fits the largest time stamp plus one digit. For example, max 1234 is
		// measured as "12340".
		if (maxTimeStamp>0)
			horizontalGridValueSize = g.stringExtent(maxTimeStamp+"0");
		
		int leftMargin = verticalGridLeftValueSize.x + 20;
		int topMargin = g.getFontMetrics().getHeight() + 60;
		int bottomMargin = 50 + horizontalGridValueSize.y;

		//Background grid color
		g.setBackground(new Color(g.getDevice(), GRID));
		g.setAlpha(20);
		//Graphic canvas sizes
		Rectangle zone = new Rectangle(leftMargin, topMargin, w - 2 * leftMargin, h - topMargin - bottomMargin);
		//Lines count
		int verticalCount = zone.height / (2 * verticalGridLeftValueSize.y);
		int horizontalCount = zone.width / horizontalGridValueSize.x;
		
		int verticalShift = 0;
		int verticalValueShift = 0;
			
		//If graph can be drawn
		if (((verticalCount > 0) && (horizontalCount > 0))) {
			//Graphic canvas
			g.fillRectangle(zone);

			//Graphic space
			int xLeft = zone.x;
			int xRight = xLeft+zone.width;
			int yTop = zone.y;
			int yBottom = yTop+zone.height;

			//Title texts
			String chartTitle = this.chartData.chartTitle;
			String axeXDesignation = "Instances";
			String axeYDesignation = "Time stamp";
			
			//Titles sizes
			Point axeYDesignationValueSize = g.stringExtent(axeYDesignation);
			Point chartTitleValueSize = g.stringExtent(chartTitle);

			//Axes color
			g.setForeground(new Color(g.getDevice(),AXES));
			g.setAlpha(200);
			
			//Axes
			int xOrigin = xLeft;
			int yOrigin = yBottom;
			g.drawLine(xOrigin, yTop, xOrigin, yOrigin);
			g.drawLine(xOrigin, yOrigin, xRight, yOrigin);
			
			g.setBackground(new Color(g.getDevice(), BACKGROUND));
			//Chart title
			g.drawString(chartTitle, (w/ 2 - chartTitleValueSize.x / 2), PADDING);
			
			//Chart Axes designation
			int xDescriptionShift = 10;
			g.drawString(axeXDesignation, xDescriptionShift, 50);
			g.drawString(axeYDesignation, w - axeYDesignationValueSize.x - 10, yBottom + 10 + axeYDesignationValueSize.y);
			
			//X AXE (significant time stamps + time stamps values)
			//Canvas size relative to X value
			int horizontalShift = zone.width / horizontalCount;
			//Corresponding time stamp range
			int horizontalValueShift = (maxTimeStamp + horizontalCount)/ horizontalCount;

			int xPosition = xOrigin;
			//X Values
			int horizontalValue = horizontalValueShift;
			//drawing loop
			g.setLineStyle(SWT.LINE_DOT);
			// Runs count+1 times: a tick at 0 on the origin, then one per step. The origin's X
			// label is not drawn.
			for (int horizontalIndex = -1; ++horizontalIndex < horizontalCount + 1;) {
				if (horizontalIndex == 0) 
					horizontalValue = 0;
				// xValues and xValuesX are parallel lists: the tick value and its pixel X at the
				// same index.
				xValues.add(horizontalValue);
				xValuesX.add(xPosition);
				String stringValue = horizontalValue+"";
				g.setAlpha(40);
				g.drawLine(xPosition, yBottom, xPosition, yTop);
				g.setAlpha(210);
				if (horizontalIndex > 0)
					g.drawString(
							stringValue,
							(xPosition - horizontalGridValueSize.x / 2),
							yBottom + horizontalGridValueSize.y / 2);
				//Next loop value
				xPosition += horizontalShift;
				horizontalValue += horizontalValueShift;
			}
			//Y AXE (Instances count)
			int maxInstanceCount = 0;
			// Every time stamp from 0 to max is scanned, and each call scans all heaps.
			for(int i = - 1; ++i<= maxTimeStamp;){
				int timeStampToReach = i;
				int instanceCount = getTimeStampToReachInstanceCount(timeStampToReach);
				if (maxInstanceCount < instanceCount)
					maxInstanceCount = instanceCount;
			}
			verticalShift = zone.height / verticalCount;
			//Corresponding instance count range
			verticalValueShift = (maxInstanceCount + verticalCount)/ verticalCount;
			// Shrinks the row count to the fewest steps that cover the maximum. For max 25 with
			// count 10, the step is 3 and the count becomes 9 (27 ≥ 25). With max 0 the count is
			// unchanged.
			if (maxInstanceCount % verticalValueShift > 0)
				verticalCount = (maxInstanceCount/ verticalValueShift) + 1;
			else if ((maxInstanceCount / verticalValueShift) > 0)
				verticalCount = maxInstanceCount / verticalValueShift;
			
			// Row height is recomputed for the new count, so the rows still fill the zone.
			verticalShift = zone.height / verticalCount;
			
			int yPosition = yOrigin;
			//Y values
			int verticalValue = verticalValueShift;
			//drawing loop
			g.setLineStyle(SWT.LINE_DOT);
			for (int verticalIndex = -1; ++verticalIndex < verticalCount + 1;) {
				if (verticalIndex == 0) 
					verticalValue = 0;
				yValues.add(verticalValue);
				yValuesY.add(yPosition);
				String stringValue = verticalValue+"";

				//Y destination point for axe labels.
				g.setAlpha(40);
				g.drawLine(xOrigin, yPosition, xRight, yPosition);
				g.setBackground(new Color(g.getDevice(), BACKGROUND));
				g.setAlpha(210);
				g.drawString(
						stringValue,
						(xOrigin - 10 - g.stringExtent(stringValue).x),
						(yPosition - verticalGridLeftValueSize.y / 2));
				//Next loop values
				yPosition -= verticalShift;
				verticalValue += verticalValueShift;
			}
			//Checked value
			Point pointA = null, pointB = null;
			int xValuesSize = xValues.size();
			//Instance count corresponding to mouse position
			int mouseMoveTimeStampValue = 0;
			int mouseMoveTimeStampInstanceCountY = -1;
			int mouseMoveTimeStampInstanceCount = 0;
			//Draw points
			int lastXValue = xValues.get(xValuesSize - 1);
			for (int i = -1; ++i <= lastXValue;) {
				pointA = pointB;
				int timeStampToReach = i;
				int instanceCount = getTimeStampToReachInstanceCount(timeStampToReach) ;
				//Draw point corresponding to loop value
				int timeStampToReachX = -1;
				//Time stamp known value reached X value
				for (int xValueIndex = -1; ++xValueIndex < xValues.size();){
					if (xValues.get(xValueIndex).intValue() == timeStampToReach){
						timeStampToReachX = xValuesX.get(xValueIndex);
						break;
					}
				}
				//Time stamp not known
				if (timeStampToReachX == -1) {
					// Linear interpolation between the two ticks around the value. With a step of
					// 10 and 50 px columns, stamp 23 lands 15 px right of tick 20.
					for (int xIndex = -1; ++xIndex < xValues.size() - 1;) {
						//Intermediate time stamp values between 2 ruler values
						if (timeStampToReach > xValues.get(xIndex) && timeStampToReach < xValues.get(xIndex + 1)) {
							//Ex. : far intermediate points
							//Corresponding time stamp
							int valueDiff = timeStampToReach - xValues.get(xIndex);
							//X position for this point
							timeStampToReachX = xValuesX.get(xIndex) + ( (valueDiff * horizontalShift / horizontalValueShift) );
						}
					}
				}
				//Draw point corresponding to number of instances
				
				int instanceCountY = 0;
				for (int yValueIndex = -1; ++yValueIndex < yValues.size();){
					if (yValues.get(yValueIndex).intValue() == instanceCount){
						instanceCountY = yValuesY.get(yValueIndex);
						break;
					}
				}
				//Instance count not known
				if (instanceCountY == 0) {
					for (int yIndex = -1; ++yIndex < yValues.size() - 1;) {
						//Intermediate instance count values between 2 ruler values
						if (instanceCount > yValues.get(yIndex) && instanceCount < yValues.get(yIndex + 1)) {
							//Ex. : far intermediate points
							//Corresponding instance count
							int valueDiff = instanceCount - yValues.get(yIndex);
							//Y position for this point
							instanceCountY = yValuesY.get(yIndex) - ( (valueDiff * verticalShift / verticalValueShift) );
						}
					}
				}
				pointB = new Point(timeStampToReachX, instanceCountY);
				// The first point only seeds pointB; each later point is joined to the one before
				// it.
				if (pointA != null) {
					g.setForeground(new Color(g.getDevice(), this.chartData.chartColorRGB));
					g.setLineStyle(SWT.LINE_SOLID);
					g.drawPolyline(new int[] { pointA.x, pointA.y, pointB.x, pointB.y });
				}
				//Test if times stamp corresponds to mouse position and get corresponding instance count
				if (timeStampToReachX == this.mouseMoveEventX){
					mouseMoveTimeStampInstanceCountY = instanceCountY;
					mouseMoveTimeStampInstanceCount = instanceCount;
					mouseMoveTimeStampValue = timeStampToReach;
				}
			}
			//Draw point corresponding to mouse position
			if ( (mouseMoveTimeStampInstanceCountY!=-1) && (this.mouseMoveEventY > yTop && this.mouseMoveEventY < yOrigin) ) {
				//Set tooltip
				String toolTipText = 	"Time stamp : "+mouseMoveTimeStampValue+"\n"+
										"Instances"+" : "+mouseMoveTimeStampInstanceCount;
				this.setToolTipText(toolTipText);
				//Draw point
				g.setBackground(new Color(g.getDevice(), AXES));
				g.setForeground(new Color(g.getDevice(), AXES));
				g.setLineStyle(SWT.LINE_DOT);
				g.drawLine(this.mouseMoveEventX, yOrigin, this.mouseMoveEventX, yTop);
				g.fillOval(this.mouseMoveEventX - 2, mouseMoveTimeStampInstanceCountY - 2, 5, 5);
			}
		}
	}
	/**
	 * <code>
	 * 		<pre>
	 * 		Sets chart data corresponding to chart values
	 * 		</pre>
	 * </code>
	 * 
	 * @param chartData provided chart data values
	 * 
	 * 
	 */
	public void setChartData(ProgressiveHeapUsageChartData chartData) {
		this.chartData = chartData;
		redraw();
	}

	public void mouseMove(MouseEvent e) {
		//Remove any displayed tooltip
		this.setToolTipText("");
		this.mouseMoveEventX = e.x;
		this.mouseMoveEventY = e.y;
		redraw();
	}

	/**
	 * <code>
	 * 		<pre>
	 * 		Get heap index for instance count included into value range where time stamp given argument is included
	 * 		</pre>
	 * </code>
	 * 
	 * @param timeStampToReach time stamp to be reached (heap index)
	 * @return the heap index for timeStampToReach value
	 * 
	 * 
	 */
	public int getHeapIndexForTimeStampToReachInstanceCount(int timeStampToReach){
		// Returns the first heap holding any instance created at or after the stamp. If none does,
		// it returns the last index, which is -1 for an empty list.
		int heapListLength = heapList.size();
		for(int i =-1; ++i< heapListLength;){
			HeapDump heap = heapList.get(i);
			ObjectInstance[] instances = heap.getObjectInstances();
			int length = instances.length;
			for(int j =-1; ++j< length;){
				Integer heapTimeStamp = instances[j].getCreateAt();
				if (heapTimeStamp.intValue() >= timeStampToReach)
					return i;
			}
		}
		//Last heap index if no more heap to read
		return (heapListLength - 1);
	}
	/**
	 * <code>
	 * 		<pre>
	 * 		Get max time stamp corresponding to any heaps instances
	 * 		</pre>
	 * </code>
	 * 
	 * @return the max time stamp corresponding to any heaps instances
	 * 
	 * 
	 */
	public int getMaxTimeStamp(){
		int heapListLength = heapList.size();
		// Starts at 0, so negative stamps never raise it, and no instances gives 0.
		int maxTimeStamp = 0;
		for(int i =-1; ++i< heapListLength;){
			HeapDump heap = heapList.get(i);
			ObjectInstance[] instances = heap.getObjectInstances();
			int length = instances.length;
			for(int j =-1; ++j< length;){
				ObjectInstance instance = instances[j];
				int instanceTimeStamp = instance.getCreateAt();
				if (instanceTimeStamp > maxTimeStamp){
					maxTimeStamp = instanceTimeStamp;
				}
			}
		}
		return maxTimeStamp;
	}
	/**
	 * <code>
	 * 		<pre>
	 * 		Get instance count corresponding to time stamp given argument
	 * 		</pre>
	 * </code>
	 * 
	 * @param timeStampToReach time stamp to be reached (instance count)
	 * @return the instance count for timeStampToReach value
	 * 
	 * 
	 */
	public int getTimeStampToReachInstanceCount(int timeStampToReach){
		// Needs chartData set. This list is indexed like heapList, through the heap index found
		// below.
		ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>> heapsInstancesByTimeStamp = this.chartData.heapsInstancesByTimeStamp;
		int heapIndex = getHeapIndexForTimeStampToReachInstanceCount(timeStampToReach);
		
		HashMap<Integer, ArrayList<ObjectInstance>> instancesByTimeStamp = heapsInstancesByTimeStamp.get(heapIndex);
		//For each continuous time stamp values from time stamp originating point to time stamp given argument
		//get instances count
		int instanceCount = 0;
		// Adds up the instances whose creation stamp is at or below the given one in the chosen
		// heap. Map order does not affect the sum.
		Set<Integer> timeStampPool = instancesByTimeStamp.keySet();
		for(Iterator<Integer> iter = timeStampPool.iterator();iter.hasNext();){
			Integer timeStamp = iter.next();
			if (timeStamp.intValue() <= timeStampToReach){
				ArrayList<ObjectInstance> timeStampObjectInstances = instancesByTimeStamp.get(timeStamp);
				instanceCount += timeStampObjectInstances.size();
			}
		}
		return instanceCount;
	}
}
