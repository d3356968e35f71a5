/*
 * Narrows the two heap views to types that changed between the dumps. The old-heap view keeps
 * types listed in gcTypes that still hold instances, or types whose getDiffInstances result
 * against the same-named new-heap type is non-empty. The new-heap view does the mirror check with
 * newTypes and the old heap. Which controller counts as old or new depends on which one holds
 * HeapDumpFileCompare.oldHeap or newHeap, not on left or right. The static fields of
 * HeapDumpFileCompare must be filled before run.
 */
package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

/**
 * Compare objects collected by GC between the two first heap dumps
 * 
 */
public class GCAndNewInstancesAction extends AbstractCompareFilterAction {
	/**
	 * index in show menu
	 */
	private static final int actionIndexInShowMenu = 1;

	/**
	 * Default constructor
	 * 
	 * @param leftController
	 *            Controller of left heap editor (oldest heap)
	 * @param rightController
	 *            Controller of right heap editor (newest heap)
	 */
	public GCAndNewInstancesAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, "Garbage collected and new instances", AS_RADIO_BUTTON);
	}

	/**
	 * Run method accordingly to previous constructor
	 */
	@Override
	public void run() {
		// Only the checked radio entry does any work, so unchecking this entry when another one is
		// picked changes nothing.
		if (isChecked()) {
			// Throws AssertionError if neither controller holds the heap that HeapDumpFileCompare
			// names as old (or new).
			CompareController oldHeapController = getOldHeapController();
			CompareController newHeapController = getNewHeapController();
			oldHeapController.deselectAndCollapseAll();
			newHeapController.deselectAndCollapseAll();
			// These come from shared static state and must already describe the two dumps being
			// compared.
			ArrayList<ClassType> gcTypes = HeapDumpFileCompare.gcTypes;
			ArrayList<ClassType> newTypes = HeapDumpFileCompare.newTypes;
			HeapDump oldHeap = HeapDumpFileCompare.oldHeap;
			HeapDump newHeap = HeapDumpFileCompare.newHeap;
			ClassType[] classTypesWithGcInstances = oldHeapController.getHeap().getClassTypes();
			int classTypesCount = classTypesWithGcInstances.length;
			ArrayList<ClassType> classTypesGcInstances = new ArrayList<ClassType>();
			// The pre-increment visits indices 0 through classTypesCount - 1, the same as a plain
			// counting loop.
			for (int i = -1; ++i < classTypesCount;) {
				ClassType classType = classTypesWithGcInstances[i];
				if (gcTypes.contains(classType)) {
					// all instances are garbage collected ...
					if (classType.getObjectInstances().size() > 0) {
						// A type in gcTypes that has no instances is left out, so the view only
						// lists types with something to show.
						classTypesGcInstances.add(classType);
					}
				} else {
					// find difference between the 2 types
					String name = classType.getName();
					// The counterpart is looked up by name in the new heap, and getDiffInstances
					// takes the old type first, the reverse of the order used for the new-heap
					// side below.
					ClassType newHeapClassType = HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(),
							name);
					ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(classType,
							newHeapClassType);
					if (gcInstances.size() > 0) {
						classTypesGcInstances.add(classType);
					}
				}
			}
			oldHeapController.setActionIndexInShowMenu(actionIndexInShowMenu);
			// The interval runs from 0 to one past the heap's largest time stamp, e.g. a maximum
			// of 41 gives {0, 42}.
			int heapMaxTimeStamp = oldHeapController.getHeap().getMaxTimeStamp();
			int[] firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp + 1 };
			oldHeapController.updateTypeTreeViewer(classTypesGcInstances.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);

			ClassType[] classTypesWithNewInstances = newHeapController.getHeap().getClassTypes();
			classTypesCount = classTypesWithNewInstances.length;
			ArrayList<ClassType> classTypesNewInstances = new ArrayList<ClassType>();
			// Mirrors the first loop, with newTypes in place of gcTypes and the old heap supplying
			// the counterpart, so this list holds only new-heap types.
			for (int j = -1; ++j < classTypesCount;) {
				ClassType classType = classTypesWithNewInstances[j];
				if (newTypes.contains(classType)) {
					// all instances are new ...
					if (classType.getObjectInstances().size() > 0) {
						classTypesNewInstances.add(classType);
					}
				} else {
					// find new instances
					String name = classType.getName();
					ClassType oldHeapClassType = HeapDumpFileCompare.getTypeByName(oldHeap.getClassTypes(),
							name);
					ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(classType,
							oldHeapClassType);
					if (newInstances.size() > 0) {
						classTypesNewInstances.add(classType);
					}
				}
			}
			newHeapController.setActionIndexInShowMenu(actionIndexInShowMenu);
			heapMaxTimeStamp = newHeapController.getHeap().getMaxTimeStamp();
			firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp + 1 };
			newHeapController.updateTypeTreeViewer(classTypesNewInstances.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);
		}
	}
}
