package com.fenreren.memoryinspector.progressiveheapusage.chart;

import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.RGB;

/**
 * <code>
 * 		<pre>
 * 		Simple class to pass charts values
 * 		</pre>
 * </code>
 * 
 */
public class ProgressiveHeapUsageChartData {
	
	/** Heap number array, along time (0 for initial state), and containing an instances pool corresponding to creation times */
	public ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>> heapsInstancesByTimeStamp;
	
	/** Chart title */
	public String chartTitle;
	
	/** Chart color */
	public RGB chartColorRGB;
	
	/**
	 * <code>
	 * 		<pre>
	 * 		Set chart values
	 * 		</pre>
	 * </code>
	 * 
	 * 
	 */
	public ProgressiveHeapUsageChartData(	ArrayList<HashMap<Integer, ArrayList<ObjectInstance>>> heapsInstancesByTimeStamp,
											String chartTitle,
											RGB chartColorRGB){
		// References are kept as given and read at every repaint. Entry i must match heap i of the
		// canvas heap list, and maps are keyed by creation stamp.
		this.heapsInstancesByTimeStamp = heapsInstancesByTimeStamp;
		this.chartTitle = chartTitle;
		this.chartColorRGB = chartColorRGB;
	}
}
