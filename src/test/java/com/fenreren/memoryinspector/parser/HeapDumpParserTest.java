/*
 * Tests HeapDumpParser against the fixture old.heap and against small dumps written to a temporary
 * directory, checking how classes, instances, fields, arrays and references are linked after
 * parsing. Types are looked up by name and instances by "#id" through the Dumps helpers. JUnit
 * creates a new test instance per method by default, so each test gets its own parse of old.heap
 * in the heap field. Later tests cover ids with no object in the dump, types with no class
 * element, default-package names, invalid files and the parser's type-name and method formatting.
 */
package com.fenreren.memoryinspector.parser;

import static com.fenreren.memoryinspector.Dumps.instance;
import static com.fenreren.memoryinspector.Dumps.parser;
import static com.fenreren.memoryinspector.Dumps.read;
import static com.fenreren.memoryinspector.Dumps.type;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.memoryinspector.dialog.ProgressBarDialogAdaptor;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeapDumpParserTest {

	/**
	 * Parsed once per test instance; the tests only read from it.
	 */
	private final HeapDump heap = read("old.heap");

	/**
	 * JUnit injects a fresh directory for each test, so the hand-written dumps below cannot
	 * collide.
	 */
	@TempDir
	Path tmp;

	@Test
	void readsClassesInstancesAndFields() {
		// The superclass chain runs LeafNode to Node to java.lang.Object, which ends it with null.
		ClassType node = type(heap, "com.example.Node");
		ClassType leaf = type(heap, "com.example.LeafNode");
		assertSame(node, leaf.getSuperClass());
		assertSame(type(heap, "java.lang.Object"), node.getSuperClass());
		assertNull(type(heap, "java.lang.Object").getSuperClass());

		ObjectInstance n100 = instance(heap, "#100");
		ObjectInstance n101 = instance(heap, "#101");
		assertSame(node, n100.getClassType());
		assertEquals(List.of(n100, n101), node.getObjectInstances());
		assertEquals("com.example.Node", n100.getType());
		assertEquals(1, n100.getCreateAt());
		assertEquals("main", n100.getCreatedInThread());
		assertEquals("com.example.Main.main(java.lang.String[]) : void", n100.getCreatedInMethod());
		// Owner, size and hashcode are compared as one list so a failure shows all three values.
		assertEquals(List.of(0, 16, 1001), List.of(n100.getOwner(), n100.getSize(), n100.getHashcode()));

		// instance fields: a reference and a scalar, in document order
		assertEquals(List.of("next", "value", "label"), n100.getFieldsNames());
		assertSame(n101, n100.getFields().get(0));
		Instance value = n100.getFields().get(1);
		assertFalse(value instanceof ObjectInstance);
		assertEquals("int", value.getType());
		assertEquals("5", value.getValue());

		// static fields, and the reference recorded on the referenced instance
		assertEquals(List.of("count", "root"), node.getStaticFieldsNames());
		assertEquals("3", node.getStaticFields().get(0).getValue());
		assertSame(n100, node.getStaticFields().get(1));
		// The static field root holding #100 is recorded on #100 itself, as a class-type reference
		// with the field's name.
		assertEquals(List.of(node), n100.getClassTypeReferences());
		assertEquals(List.of("root"), n100.getClassTypeReferencesNames());

		// references recorded both ways: #101 is held by #100.next, #120.node and the array
		assertEquals(List.of(n100, instance(heap, "#120"), instance(heap, "#200")), n101.getReferences());
		assertEquals(List.of("next", "node", "[1]"), n101.getRefsFieldsNames());

		// #101 reaches #102 through next, and #100, #300 and #201 through Node's static root
		assertEquals(4, n101.getReferencedInstancesCount());
		// #102 counts 0 even though one of its fields holds the id #999, which has no object in
		// the dump.
		assertEquals(0, instance(heap, "#102").getReferencedInstancesCount());
	}

	@Test
	void readsArraysAndStringLiterals() {
		ObjectInstance refs = instance(heap, "#200");
		assertSame(type(heap, "com.example.Node[]"), refs.getClassType());
		assertEquals(List.of("[0]", "[1]", "[2]", "[3]"), refs.getFieldsNames());
		assertSame(instance(heap, "#101"), refs.getFields().get(1));
		// a null element gets the element class's type
		Instance nullElement = refs.getFields().get(2);
		assertEquals("com.example.Node", nullElement.getType());
		assertTrue(nullElement.isZeroOrNull());
		assertFalse(nullElement.isHeapObjectInstance());

		ObjectInstance ints = instance(heap, "#201");
		assertEquals("int[]", ints.getType());
		for (Instance element : ints.getFields()) {
			assertEquals("int", element.getType());
			assertFalse(element instanceof ObjectInstance);
		}
		// The element values come back as strings in array order.
		assertEquals(Arrays.asList("1", "2", "3"),
				ints.getFields().stream().map(Instance::getValue).toList());

		ObjectInstance literal = instance(heap, "#300");
		assertSame(type(heap, "java.lang.String"), literal.getClassType());
		// The literal's first field links to the int[] #201 as an object, while its second field
		// is a plain int.
		assertSame(ints, literal.getFields().get(0));
		assertEquals("int", literal.getFields().get(1).getType());
		assertEquals(List.of(refs.getClassType().getName(), literal.getClassType().getName()),
				List.of("com.example.Node[]", "java.lang.String"));
		// The back reference is also recorded on the array the literal points to.
		assertTrue(ints.getReferences().contains(literal));
	}

	@Test
	void idsOutsideTheHeapAreUnknownInstances() {
		ObjectInstance leaf = instance(heap, "#102");
		Instance zero = leaf.getFields().get(0);
		Instance outside = leaf.getFields().get(2);
		// A zero id becomes an "unknown" instance with value "0" that counts as zero or null.
		assertEquals("unknown", zero.getType());
		assertEquals("0", zero.getValue());
		assertTrue(zero.isZeroOrNull());
		assertEquals("unknown", outside.getType());
		// An id with no object keeps its "#999" text and is neither null nor a heap object.
		assertEquals("#999", outside.getValue());
		assertFalse(outside.isZeroOrNull());
		assertFalse(outside.isHeapObjectInstance());
		assertTrue(leaf.getFields().get(1) instanceof Instance);
		// they are no instances of the dump
		assertTrue(Arrays.stream(heap.getObjectInstances()).noneMatch(o -> o == outside));
	}

	@Test
	void typesWithoutClassElementGetAVirtualClassType() throws Exception {
		// Class elements use the "L...;" descriptor while objects name "p/A;", and p/B has no
		// class element at all.
		String dump = "<heap><class name='Lp/A;' id='1'/>"
				+ "<object id='1' class='p/A;'/><object id='2' class='p/B;' createdAt='7'/></heap>";
		Path file = Files.writeString(tmp.resolve("virtual.heap"), dump);
		HeapDump h = read(file.toFile());
		// p.B is still listed as a class type, yet #2 is not linked to it, as the next line
		// checks.
		assertEquals(List.of("p.A", "p.B"), Arrays.stream(h.getClassTypes()).map(ClassType::getName).toList());
		assertNull(instance(h, "#2").getClassType());
		// The only createdAt value, 7, becomes the dump's maximum timestamp.
		assertEquals(7, h.getMaxTimeStamp());
	}

	@Test
	void defaultPackageTypesReachedThroughFieldsKeepTheirNames() throws Exception {
		// Foo and Bar start with the descriptor letters of float and byte
		String dump = "<heap><class name='LFoo;' id='1'/><class name='LBar;' id='2'/>"
				+ "<object id='10' class='Foo;'><field name='bar' id='20'/></object>"
				+ "<object id='20' class='Bar;'><field name='owner' id='10'/></object></heap>";
		HeapDump h = read(Files.writeString(tmp.resolve("default.heap"), dump).toFile());
		assertEquals("Foo", instance(h, "#10").getType());
		assertEquals("Bar", instance(h, "#20").getType());
		// The class types come out Bar before Foo, the reverse of their order in the document.
		assertEquals(List.of("Bar", "Foo"), Arrays.stream(h.getClassTypes()).map(ClassType::getName).toList());
	}

	@Test
	void invalidFilesGiveNull() throws Exception {
		File notXml = Files.writeString(tmp.resolve("text.heap"), "not a heap dump").toFile();
		// The object element lacks its id attribute.
		File missingAttribute = Files.writeString(tmp.resolve("noid.heap"), "<heap><object class='A;'/></heap>").toFile();
		// Well-formed XML, but the root element is dump rather than heap.
		File otherRoot = Files.writeString(tmp.resolve("root.heap"), "<dump/>").toFile();
		assertNull(read(notXml));
		assertNull(read(missingAttribute));
		assertNull(read(otherRoot));

		// a parser that failed on one file still reads the next
		HeapDumpParser parser = parser();
		assertNull(parser.read(notXml, new ProgressBarDialogAdaptor(null)));
		// The same parser instance reads the real fixture after the failed read.
		assertNotNull(parser.read(new File("src/test/resources/dumps/old.heap"), new ProgressBarDialogAdaptor(null)));
	}

	@Test
	void formatsTypeNamesAndMethods() {
		HeapDumpParser parser = parser();
		// The descriptor has no trailing semicolon, and each leading "[" adds one "[]".
		assertEquals("java.lang.String[][]", parser.getJavaFormatClassTypeName("[[Ljava/lang/String"));
		assertEquals("long[]", parser.getJavaFormatClassTypeName("[J"));
		assertEquals("a.B.run() : void", parser.formatMethod("La/B::run()V+1"));
		// Each parameter descriptor maps to a Java type, the return type follows " : ", and the
		// "+30" suffix is dropped.
		assertEquals("a.B.get(int, java.lang.String[], byte) : a.C", parser.formatMethod("La/B::get(I[Ljava/lang/String;B)La/C;+30"));
	}

}
