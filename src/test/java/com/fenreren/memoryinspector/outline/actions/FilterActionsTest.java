/*
 * Runs the outline filter actions over old.heap. Each filter removes entries from the list it is
 * given, so kept() copies the dump's types into a new list first and returns the names that
 * remain. The type filters keep array types, class types or types with instances. The
 * kernel/feature link filter keeps only kernel instances that reference a feature instance, and
 * keeps only the Node types.
 */
package com.fenreren.memoryinspector.outline.actions;

import static com.fenreren.memoryinspector.Dumps.instance;
import static com.fenreren.memoryinspector.Dumps.read;
import static com.fenreren.memoryinspector.Dumps.type;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilterActionsTest {

	private final HeapDump heap = read("old.heap");

	private List<String> kept(FilterAction action) {
		// Arrays.asList returns a fixed-size list that cannot drop elements, so it is copied into
		// an ArrayList before filtering.
		List<ClassType> types = new ArrayList<ClassType>(Arrays.asList(heap.getClassTypes()));
		action.filterClassTypes(types);
		return types.stream().map(ClassType::getName).toList();
	}

	@Test
	void typeFiltersKeepArraysClassesOrTypesWithInstances() {
		// The actions are built with empty text and null for the other two arguments, and
		// filtering still works this way without a user interface.
		assertEquals(List.of("com.example.Node[]", "int[]"), kept(new ShowArrayTypesAction("", null, null)));
		List<String> classes = kept(new ShowClassTypesAction("", null, null));
		assertTrue(classes.contains("java.lang.Object"));
		assertFalse(classes.contains("int[]"));
		List<String> withInstances = kept(new ShowTypesWithInstancesAction("", null, null));
		assertFalse(withInstances.contains("java.lang.Object"));
		assertTrue(withInstances.contains("com.example.Temp"));
	}

	@Test
	void kernelFeatureLinksKeepKernelInstancesReferencingFeatureInstances() {
		FilterAction links = new ShowKernelFeatureLinksAction("", null, null);
		// #101 (owner 0) holds #102 (owner 1) in its field next; #100 holds only kernel instances
		List<ObjectInstance> nodes = new ArrayList<ObjectInstance>(type(heap, "com.example.Node").getObjectInstances());
		links.filterObjectInstances(nodes);
		assertEquals(List.of(instance(heap, "#101")), nodes);
		// a feature instance itself is filtered out, even when it references another one
		assertTrue(links.isObjectInstanceFiltered(instance(heap, "#120")));
		assertEquals(List.of("com.example.Node", "com.example.Node[]"), kept(links));
		// a type filter leaves instances alone
		List<ObjectInstance> all = new ArrayList<ObjectInstance>(nodes);
		new ShowArrayTypesAction("", null, null).filterObjectInstances(all);
		assertEquals(nodes, all);
	}
}
