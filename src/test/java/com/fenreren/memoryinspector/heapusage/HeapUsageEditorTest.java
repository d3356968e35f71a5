/*
 * Builds chart data from old.heap through HeapUsageEditor. Each test checks the instance counts
 * per creation time stamp, the total and the title of charts for a type, a creating thread, a
 * creating method and the whole dump. It also checks how the GraphViz output file name is derived
 * from a dump file name.
 */
package com.fenreren.memoryinspector.heapusage;

import static com.fenreren.memoryinspector.Dumps.counts;
import static com.fenreren.memoryinspector.Dumps.instance;
import static com.fenreren.memoryinspector.Dumps.read;
import static com.fenreren.memoryinspector.Dumps.type;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.heapusage.chart.HeapUsageChartData;
import com.fenreren.memoryinspector.model.HeapDump;

import java.util.Map;

import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class HeapUsageEditorTest {

	@Test
	void chartsCountInstancesPerCreationTimeStamp() {
		HeapDump heap = read("old.heap");
		HeapUsageEditor editor = new HeapUsageEditor(heap);
		RGB color = new RGB(0, 0, 0);

		HeapUsageChartData session = editor.createTypeChartData(type(heap, "com.example.Session"));
		assertEquals(Map.of(5, 1, 6, 1), counts(session.instancesByTimeStamp));
		assertEquals(2, session.totalInstances);
		assertEquals("Instances of type 'com.example.Session'", session.chartTitle);
		// every chart spans the whole dump, not only the type's own time stamps
		assertEquals(heap.getMaxTimeStamp(), session.maxTimeStamp);

		// The first argument picks the kind of creator and the second its name; these asserts do
		// not check the color.
		HeapUsageChartData worker = editor.createInstanceCreatorChartData("Thread", "worker", color);
		assertEquals(Map.of(3, 1, 5, 1, 6, 2), counts(worker.instancesByTimeStamp));
		assertEquals(4, worker.totalInstances);
		assertEquals("Created by thread 'worker'", worker.chartTitle);

		String open = instance(heap, "#120").getCreatedInMethod();
		HeapUsageChartData method = editor.createInstanceCreatorChartData("Method", open, color);
		assertEquals(Map.of(5, 1, 6, 1), counts(method.instancesByTimeStamp));
		assertEquals("Created by method '" + open + "'", method.chartTitle);

		// The counts add up to 1+1+1+1+3+1+2 = 10, which matches totalInstances below.
		HeapUsageChartData total = editor.createInstanceCreatorChartData("Total", "Total", color);
		// the string literal has no creation time stamp: 0
		assertEquals(Map.of(0, 1, 1, 1, 2, 1, 3, 1, 4, 3, 5, 1, 6, 2), counts(total.instancesByTimeStamp));
		assertEquals(10, total.totalInstances);
		assertEquals("Heap usage - Total", total.chartTitle);
	}

	@Test
	void graphVizFileIsNamedAfterTheDump() {
		HeapUsageEditor editor = new HeapUsageEditor(read("old.heap"));
		// Both extensions of "heap-1.dump.bin" are dropped, not only the last one, and a name with
		// no dot just gets ".gv" appended.
		assertEquals("heap-1.gv", editor.outputGraphVizFileName("heap-1.dump.bin"));
		assertEquals("heap.gv", editor.outputGraphVizFileName("heap"));
	}
}
