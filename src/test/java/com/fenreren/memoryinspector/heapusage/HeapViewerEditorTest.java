package com.fenreren.memoryinspector.heapusage;

import static com.fenreren.memoryinspector.Dumps.instance;
import static com.fenreren.memoryinspector.Dumps.read;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeapViewerEditorTest {

	@Test
	void dominatorTreeListsEachInstanceUnderItsFirstParent() {
		HeapDump heap = read("old.heap");
		ObjectInstance root = instance(heap, "#110");
		ArrayList<ObjectInstance> added = new ArrayList<ObjectInstance>(List.of(root));
		HashMap<ObjectInstance, ArrayList<ObjectInstance>> tree = new HashMap<ObjectInstance, ArrayList<ObjectInstance>>();

		new HeapViewerEditor().dominatorTreeInstancesByReference(root, added, tree);

		// fields first, then the static field Cache.instance, which is the root itself
		assertEquals(List.of(instance(heap, "#200"), instance(heap, "#201")), tree.get(root));
		// #200's elements; its null element is no heap object
		assertEquals(List.of(instance(heap, "#100"), instance(heap, "#101"), instance(heap, "#102")),
				tree.get(instance(heap, "#200")));
		// #101 is reached through #200 first, so #100 does not list it; #100's static root is itself
		assertEquals(List.of(instance(heap, "#300")), tree.get(instance(heap, "#100")));
		assertNull(tree.get(instance(heap, "#101")));
		assertNull(tree.get(instance(heap, "#300")));
		assertEquals(7, added.size());
	}
}
