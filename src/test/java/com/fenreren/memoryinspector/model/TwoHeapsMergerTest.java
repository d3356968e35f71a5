/*
 * Tests how TwoHeapsMerger renumbers two dumps so that an object found in both carries the same
 * "#id" value in each. Objects pair by type and a hashcode unique within its dump or, without
 * hashcodes, by equal field values. Objects that pair with nothing keep their own ids. merge
 * returns false when same-class objects have different fields. After merging, the compare helpers
 * find persistent and collected instances through the shared ids.
 */
package com.fenreren.memoryinspector.model;

import static com.fenreren.memoryinspector.Dumps.instance;
import static com.fenreren.memoryinspector.Dumps.read;
import static com.fenreren.memoryinspector.Dumps.type;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TwoHeapsMergerTest {

	@TempDir
	Path tmp;

	private HeapDump dump(String name, String xml) throws Exception {
		// Wraps the given objects in a heap element with one class declaration, writes the file
		// into the JUnit temporary folder and parses it. That folder is removed after each test.
		return read(Files.writeString(tmp.resolve(name), "<heap><class name='Lp/A;' id='1'/>" + xml + "</heap>").toFile());
	}

	@Test
	void pairsRenumberedObjectsUnderSharedIds() {
		HeapDump oldHeap = read("old.heap");
		HeapDump newHeap = read("renumbered.heap");
		ObjectInstance oldNode = instance(oldHeap, "#100");
		ObjectInstance newNode = instance(newHeap, "#5100");
		ObjectInstance oldSession = instance(oldHeap, "#121");

		// merge changes instance values in place, so references taken before the call see the new
		// ids afterwards.
		assertTrue(new TwoHeapsMerger().merge(oldHeap, newHeap));

		// same type and unique hashcode: one object, one id in both dumps
		assertEquals(oldNode.getValue(), newNode.getValue());
		// a collected object keeps its own id, which no new object carries
		assertEquals("#121", oldSession.getValue());
		// getPersistentInstances matches by id, so these counts rely on the ids that merge shared
		// between the two dumps.
		assertEquals(2, HeapDumpFileCompare.getPersistentInstances(type(oldHeap, "com.example.Node"),
				type(newHeap, "com.example.Node")).size());
		assertEquals(1, HeapDumpFileCompare.getDiffInstances(type(oldHeap, "com.example.Session"),
				type(newHeap, "com.example.Session")).size());
	}

	@Test
	void withoutHashcodesObjectsPairByFieldValues() throws Exception {
		HeapDump h1 = dump("1.heap", "<object id='1' class='p/A;'><field name='v' type='-10' value='1'/></object>"
				+ "<object id='2' class='p/A;'><field name='v' type='-10' value='2'/></object>");
		HeapDump h2 = dump("2.heap", "<object id='7' class='p/A;'><field name='v' type='-10' value='2'/></object>"
				+ "<object id='8' class='p/A;'><field name='v' type='-10' value='3'/></object>");

		assertTrue(new TwoHeapsMerger().merge(h1, h2));

		ObjectInstance[] a = h1.getObjectInstances();
		ObjectInstance[] b = h2.getObjectInstances();
		// Pairing follows field values, not position or id. h1's second object (v=2) pairs with
		// h2's first. v=1 and v=3 have no match and keep #1 and #8.
		assertEquals(a[1].getValue(), b[0].getValue());
		assertEquals("#1", a[0].getValue());
		assertEquals("#8", b[1].getValue());
	}

	@Test
	void aHashcodeSharedInTheFirstHeapPairsNoObjectByHashcode() throws Exception {
		HeapDump h1 = dump("1.heap", "<object id='11' class='p/A;' hashcode='5'><field name='v' type='-10' value='1'/></object>"
				+ "<object id='12' class='p/A;' hashcode='5'><field name='v' type='-10' value='2'/></object>");
		HeapDump h2 = dump("2.heap", "<object id='7' class='p/A;' hashcode='5'><field name='v' type='-10' value='2'/></object>");

		// Both h1 objects share hashcode 5, so the hashcode cannot single one out. Pairing falls
		// back to fields, where v=2 matches h2's only object.
		assertTrue(new TwoHeapsMerger().merge(h1, h2));

		// only the object with the same fields is paired, and the other keeps its own id
		ObjectInstance[] a = h1.getObjectInstances();
		assertEquals(a[1].getValue(), h2.getObjectInstances()[0].getValue());
		assertEquals("#11", a[0].getValue());
	}

	@Test
	void dumpsOfDifferentStructureCannotBeMerged() throws Exception {
		HeapDump h1 = dump("1.heap", "<object id='1' class='p/A;'><field name='v' type='-10' value='1'/></object>");
		HeapDump h2 = dump("2.heap", "<object id='1' class='p/A;'/>");
		// h2's object has no field v, and h3's has w in place of v, so each is built differently
		// from h1's.
		assertFalse(new TwoHeapsMerger().merge(h1, h2));

		HeapDump h3 = dump("3.heap", "<object id='1' class='p/A;'><field name='w' type='-10' value='1'/></object>");
		assertFalse(new TwoHeapsMerger().merge(h1, h3));
	}
}
