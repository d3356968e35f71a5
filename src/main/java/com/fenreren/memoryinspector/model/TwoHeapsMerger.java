package com.fenreren.memoryinspector.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pairs objects of two heap dumps that look like the same object, then gives each pair a shared
 * "#n" value.
 */
public class TwoHeapsMerger {

	private static class UnMergeableHeapException extends RuntimeException {
	}

	/**
	 * @return true if merge was ok, false if the heap dumps were not
	 *         merge-able
	 */
	public boolean merge(HeapDump h1, HeapDump h2) {
		// UnMergeableHeapException means the dumps disagree on structure: a non-array type with
		// different field counts or field names, or an object field facing a non-null primitive.
		try {
			merge0(h1, h2);
			return true;
		} catch (UnMergeableHeapException e) {
			return false;
		}
	}

	private HashMap<ObjectInstance, ObjectInstance> mergedObjects;

	private void merge0(HeapDump h1, HeapDump h2) {
		// A fresh map on each call. Every pair is stored in both directions, so a lookup works
		// from either heap.
		mergedObjects = new HashMap<ObjectInstance, ObjectInstance>();

		// 1st step : merge by unique hashcode with same type
		mergeByUniqueHashcode(h1, h2);

		// 2nd step : consider all objects :
		for (ObjectInstance o1 : h1.getObjectInstances()) {
			// Objects already paired in step 1 are skipped. The inner loop stops at the first h2
			// object isSame accepts, because isSame has already recorded the pair.
			if (getMergedObject(o1) == null) {
				for (ObjectInstance o2 : h2.getObjectInstances()) {
					if (isSame(o1, o2)) {
						break;
					}
				}
			}
		}

		int nextMergedId = 1;
		for (ObjectInstance mergedO1 : mergedObjects.keySet()) {
			ObjectInstance mergedO2 = mergedObjects.get(mergedO1);

			// Zero or null objects may only pair with zero or null objects. They keep their own
			// value and consume no id.
			if (mergedO1.isZeroOrNull()) {
				if (!mergedO2.isZeroOrNull()) {
					throw new AssertionError();
				}
				continue;
			}

			// object is same => give it the same id
			String mergedValue = "#" + (nextMergedId++);
			mergedO1.setValue(mergedValue);
			mergedO2.setValue(mergedValue);
		}
	}

	private void mergeByUniqueHashcode(HeapDump h1, HeapDump h2) {
		for (ObjectInstance o1 : h1.getObjectInstances()) {
			ObjectInstance o2SameTypeAndHashcode = null;
			for (ObjectInstance o2 : h2.getObjectInstances()) {
				// Hashcode 0 never counts as a match, so those objects are left to the
				// field-by-field comparison.
				if (o1.type.equals(o2.type) && o1.getHashcode() == o2.getHashcode() && o1.getHashcode() != 0) {
					// found !!! there may be multiple objects with same type
					// and hashcode
					if (o2SameTypeAndHashcode != null) {
						// match in second heap is not unique: do not merge
						// by hashcode
						o2SameTypeAndHashcode = null;
						// A second candidate cancels the match, and o1 is left for step 2.
						break;
					} else {
						o2SameTypeAndHashcode = o2;
					}
				}
			}
			// The hashcode must be unique in the first heap too, or two objects would be paired with
			// the same one.
			for (ObjectInstance other : h1.getObjectInstances()) {
				if (o2SameTypeAndHashcode != null && other != o1 && o1.type.equals(other.type) && o1.getHashcode() == other.getHashcode()) {
					o2SameTypeAndHashcode = null;
					break;
				}
			}
			if (o2SameTypeAndHashcode != null) {
				addMergedObject(o1, o2SameTypeAndHashcode);
			}
		}

	}

	private ObjectInstance getMergedObject(ObjectInstance o) {
		return mergedObjects.get(o);
	}

	private boolean isSame(ObjectInstance o1, ObjectInstance o2) {
		ObjectInstance mo1 = getMergedObject(o1);
		if (mo1 != null) {
			if (mo1 == o2) {
				return true;
			} else {
				// o2 is not mo1
				return false;
			}
		}
		ObjectInstance mo2 = getMergedObject(o2);
		if (mo2 != null) {
			// o1 is not mo2 so they are different
			return false;
		}

		if (o1.type.equals("unknown")) {
			// o1 and o2 are the same if their value is the same
			if (o2.type.equals("unknown") && o1.value.equals(o2.value)) {
				// same string value, it can now be merged without performing
				// further comparisons
				addMergedObject(o1, o2);
				return true;
			}
			return false;
		}

		String type = o1.type;
		// type of objects d not match, cannot be same
		if (!type.equals(o2.type)) {
			return false;
		}
		// These values are compared directly and are not recorded in the map, so they get no "#n"
		// label.
		if (type.equals("String_or_Immutable_or_Class_Object_Outside_Heap")) {
			return o1.value.equals(o2.value);
		}

		ArrayList<Instance> fields1 = o1.getFields();
		ArrayList<Instance> fields2 = o2.getFields();
		int nbFields1 = fields1.size();
		int nbFields2 = fields2.size();

		if (ClassType.isArray(type)) {
			// arrays of different lengths are simply different objects
			if (nbFields1 != nbFields2) {
				return false;
			}
		} else {
			if (nbFields1 != nbFields2) {
				throw new UnMergeableHeapException();
			}
		}

		// The pair is recorded before its fields are compared. A reference cycle that leads back
		// to this pair then finds it in the map and returns true instead of recursing without end.
		addMergedObject(o1, o2);

		boolean result = true;
		for (int i = 0; i < nbFields1; i++) {
			Instance field1 = fields1.get(i);
			Instance field2 = fields2.get(i);
			String fieldName1 = o1.getFieldsNames().get(i);
			if (!fieldName1.equals(o2.getFieldsNames().get(i))) {
				throw new UnMergeableHeapException();
			}
			if (!field1.type.equals(field2.type)) {
				// types don't match, objects are different
				result = false;
				break;
			}
			if (field1 instanceof ObjectInstance) {
				if (!(field2 instanceof ObjectInstance)) { // primitive type on
															// 2nd
															// heap
					if (field2.isZeroOrNull()) {
						// object against null: different fields
						result = false;
						break;
					}
					// field in instance is another object, field in second heap
					// is not an object
					throw new UnMergeableHeapException();
				}
				if (!isSame((ObjectInstance) field1, (ObjectInstance) field2)) {
					result = false;
					break;
				}
			} else {
				if (field2 instanceof ObjectInstance) { // primitive type on
														// first heap
					if (field1.isZeroOrNull()) {
						// null against object: different fields
						result = false;
						break;
					}
					// field in instance is a primitive, on second is another
					throw new UnMergeableHeapException();
				}
				if (!field1.value.equals(field2.value)) {
					result = false;
					break;
				}
			}
		}
		if (result) {
			// nothing to do, already added
			return true;
		}
		// Only this pair is undone. Pairs recorded by nested isSame calls on earlier fields stay
		// in the map.
		removeMergedObject(o1, o2);
		return false;
	}

	private void addMergedObject(ObjectInstance o1, ObjectInstance o2) {
		mergedObjects.put(o1, o2);
		mergedObjects.put(o2, o1);
	}

	private void removeMergedObject(ObjectInstance o1, ObjectInstance o2) {
		mergedObjects.remove(o1);
		mergedObjects.remove(o2);
	}

}
