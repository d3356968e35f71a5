/*
 * Tests that ProgressiveHeapUsageEditorPart builds chart data holding one map per heap dump, in
 * the order the dumps were given. The editor is initialised with a proxy IEditorSite whose every
 * method returns null, so init runs without a workbench. Charts are reduced to comparable maps
 * through countsPerDump.
 */
package com.fenreren.memoryinspector.progressiveheapusage;

import static com.fenreren.memoryinspector.Dumps.read;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.Dumps;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.progressiveheapusage.chart.ProgressiveHeapUsageChartData;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorSite;
import org.junit.jupiter.api.Test;

class ProgressiveHeapUsageEditorPartTest {

	/**
	 * Turns each per-dump entry of heapsInstancesByTimeStamp into a map through Dumps::counts,
	 * keeping dump order.
	 */
	private static List<Map<Integer, Integer>> countsPerDump(ProgressiveHeapUsageChartData chart) {
		return chart.heapsInstancesByTimeStamp.stream().map(Dumps::counts).toList();
	}

	@Test
	void chartsHoldOneMapPerDumpInDumpOrder() throws Exception {
		ArrayList<HeapDump> heaps = new ArrayList<HeapDump>(List.of(read("old.heap"), read("new.heap")));
		ProgressiveHeapUsageEditorPart editor = new ProgressiveHeapUsageEditorPart();
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorSite.class }, (proxy, method, args) -> null);
		editor.init(site, new ProgressiveHeapUsageEditorInput(new ProgressiveHeapUsageStorage(heaps)));
		// The part name joins the dump names with " - " in list order.
		assertEquals("old.heap - new.heap", editor.getPartName());

		// the type tables call this on selection; it is private
		Method typeChart = ProgressiveHeapUsageEditorPart.class.getDeclaredMethod("createTypeChartData", String.class);
		typeChart.setAccessible(true);
		ProgressiveHeapUsageChartData session = (ProgressiveHeapUsageChartData) typeChart.invoke(editor, "com.example.Session");
		// Session has one instance under keys 5 and 6 in old.heap and under 5 and 7 in new.heap.
		assertEquals(List.of(Map.of(5, 1, 6, 1), Map.of(5, 1, 7, 1)), countsPerDump(session));
		// a type of the newer dump only
		ProgressiveHeapUsageChartData timer = (ProgressiveHeapUsageChartData) typeChart.invoke(editor, "com.example.Timer");
		// The older dump has no Timer, yet it still gets an empty map, so each list index keeps
		// matching its dump.
		assertEquals(List.of(Map.of(), Map.of(8, 1)), countsPerDump(timer));

		ProgressiveHeapUsageChartData worker = editor.createInstanceCreatorChartData("Thread", "worker", new RGB(0, 0, 0));
		// Counts come from instances created in the thread named worker; old.heap has two under
		// key 6.
		assertEquals(List.of(Map.of(3, 1, 5, 1, 6, 2), Map.of(5, 1, 7, 1)), countsPerDump(worker));
		// The title is built from the creator kind and name passed in.
		assertEquals("Heap usage - Thread worker", worker.chartTitle);
	}
}
