/*
 * Test helpers that load heap dumps and look up their types and instances. read(String) resolves a
 * name under the test dumps folder, and read(File) parses it with a new parser built from the
 * heap.xsd schema. The lookups scan linearly and fail the test with an AssertionError when nothing
 * matches, so callers get a found element and not null.
 */
package com.fenreren.memoryinspector;

import com.fenreren.memoryinspector.dialog.ProgressBarDialogAdaptor;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;
import com.fenreren.memoryinspector.parser.HeapDumpParser;

import java.io.File;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the test dumps through the plug-in's schema, and finds their types and instances.
 */
public class Dumps {

	public static HeapDumpParser parser() {
		try {
			// The schema path is relative, so it resolves against the working directory, which
			// must hold xsd/heap.xsd. A malformed URL becomes an AssertionError, so callers need
			// no checked exception.
			return new HeapDumpParser(new File("xsd/heap.xsd").toURI().toURL());
		} catch (MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	public static HeapDump read(File file) {
		return parser().read(file, new ProgressBarDialogAdaptor(null));
	}

	public static HeapDump read(String name) {
		return read(new File("src/test/resources/dumps/" + name));
	}

	public static ObjectInstance instance(HeapDump heap, String value) {
		// Matches on the instance value, its "#id" text, and returns the first match.
		for (ObjectInstance o : heap.getObjectInstances()) {
			if (o.getValue().equals(value)) {
				return o;
			}
		}
		throw new AssertionError("no instance " + value);
	}

	public static ClassType type(HeapDump heap, String name) {
		for (ClassType c : heap.getClassTypes()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		throw new AssertionError("no type " + name);
	}

	/** The number of instances per creation time stamp of a chart's map. */
	public static Map<Integer, Integer> counts(Map<Integer, ? extends List<ObjectInstance>> byTimeStamp) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		// Keeps each key and replaces its list with that list's size, so {5=[a], 6=[b, c]} gives
		// {5=1, 6=2}.
		byTimeStamp.forEach((timeStamp, instances) -> counts.put(timeStamp, instances.size()));
		return counts;
	}
}
