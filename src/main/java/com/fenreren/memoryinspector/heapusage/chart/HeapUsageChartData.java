package com.fenreren.memoryinspector.heapusage.chart;

import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.RGB;

/**
 * Data used to draw details of chart canvas.
 *
 */
public class HeapUsageChartData {

	/** instances count for title display*/
	public int totalInstances;
	
	/**
	 * Highest time stamp. The x axis is scaled so that every stamp from 0 up to this value falls
	 * in a column; values of 0 or less keep the default label width.
	 */
	public int maxTimeStamp;
		
	/** instances by time stamp for time to instance graphical representation*/
	public HashMap<Integer, ArrayList<ObjectInstance>> instancesByTimeStamp;
	
	/** rectangle fill color*/
	public RGB colorRGB;
	
	/** title for this graph */
	public String chartTitle;
	
	/**
	 * 
	 * @param totalInstances
	 * @param maxTimeStamp
	 * @param instanceCountByTimeStamp
	 * @param colorRGB rgb color used to fill the chart rectangles
	 * @param chartTitle chart title to display
	 */
	public HeapUsageChartData(int totalInstances, int maxTimeStamp, HashMap<Integer, ArrayList<ObjectInstance>> instanceCountByTimeStamp, RGB colorRGB, String chartTitle) {
		this.totalInstances = totalInstances;
		this.maxTimeStamp = maxTimeStamp;
		// The map is kept by reference, so changes made to it later appear on the next repaint.
		instancesByTimeStamp = instanceCountByTimeStamp;
		this.colorRGB = colorRGB;
		this.chartTitle = chartTitle;
	}
}
