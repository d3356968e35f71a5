/*
 * Compares old.heap with new.heap. init keeps the old heap and puts the old dump's Temp type in
 * gcTypes and the new dump's Timer type in newTypes. The instance lookups then pair the Session
 * instances of both dumps by their id value.
 */
package com.fenreren.memoryinspector.compare;

import static com.fenreren.memoryinspector.Dumps.instance;
import static com.fenreren.memoryinspector.Dumps.read;
import static com.fenreren.memoryinspector.Dumps.type;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.model.HeapDump;

import java.util.List;

import org.junit.jupiter.api.Test;

class HeapDumpFileCompareTest {

	/**
	 * JUnit Jupiter creates a new test instance for each test method, so each test parses both
	 * dumps again.
	 */
	private final HeapDump oldHeap = read("old.heap");
	private final HeapDump newHeap = read("new.heap");

	@Test
	void initSortsTypesIntoCollectedAndNew() {
		// init fills static fields, so its results stay after this test ends.
		HeapDumpFileCompare.init(oldHeap, newHeap);
		assertSame(oldHeap, HeapDumpFileCompare.oldHeap);
		assertEquals(List.of(type(oldHeap, "com.example.Temp")), HeapDumpFileCompare.gcTypes);
		assertEquals(List.of(type(newHeap, "com.example.Timer")), HeapDumpFileCompare.newTypes);
	}

	@Test
	void instancesAreMatchedById() {
		var oldSessions = type(oldHeap, "com.example.Session");
		var newSessions = type(newHeap, "com.example.Session");
		// The argument order matters: with old first the result is the Session gone from the new
		// dump (#121), with new first it is the added one (#122), and #120, found in both, is the
		// persistent one.
		assertEquals(List.of(instance(oldHeap, "#121")), HeapDumpFileCompare.getDiffInstances(oldSessions, newSessions));
		assertEquals(List.of(instance(newHeap, "#122")), HeapDumpFileCompare.getDiffInstances(newSessions, oldSessions));
		assertEquals(List.of(instance(oldHeap, "#120")), HeapDumpFileCompare.getPersistentInstances(oldSessions, newSessions));
		assertSame(instance(newHeap, "#120"), HeapDumpFileCompare.getInstanceById(newSessions.getObjectInstances(), "#120"));
		assertNull(HeapDumpFileCompare.getInstanceById(newSessions.getObjectInstances(), "#121"));
		assertNull(HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(), "com.example.Temp"));
	}
}
