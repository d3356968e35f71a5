/*
 * Narrows both heap views to types whose getPersistentInstances result is non-empty, skipping
 * types in HeapDumpFileCompare.gcTypes. Only the old heap's types are walked, and each is paired
 * by name with a new-heap type. Each pair is checked twice with the arguments swapped, which fills
 * one list per side. Each controller then gets the menu index and its filtered tree. Types present
 * only in the new heap never reach the new-heap list.
 */
package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

/**
 * Compare persistent instances
 * 
 */
public class PersistentInstancesAction extends AbstractCompareFilterAction {
	/**
	 * index in show menu
	 */
	private static final int actionIndexInShowMenu = 2;

	/**
	 * Default constructor
	 * 
	 * @param leftController
	 *            Controller of left heap editor (oldest heap)
	 * @param rightController
	 *            Controller of right heap editor (newest heap)
	 */
	public PersistentInstancesAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, "Persistent instances", AS_RADIO_BUTTON);
	}

	/**
	 * Run method accordingly to previous constructor
	 */
	@Override
	public void run() {
		// Only the checked radio entry runs the filter.
		if (isChecked()) {
			CompareController oldHeapController = getOldHeapController();
			CompareController newHeapController = getNewHeapController();
			oldHeapController.deselectAndCollapseAll();
			newHeapController.deselectAndCollapseAll();
			ArrayList<ClassType> gcTypes = HeapDumpFileCompare.gcTypes;
			HeapDump newHeap = HeapDumpFileCompare.newHeap;
			ClassType[] classTypes = oldHeapController.getHeap().getClassTypes();
			int classTypesCount = classTypes.length;
			ArrayList<ClassType> leftControllerPersistentInstancesClassTypes = new ArrayList<ClassType>();
			ArrayList<ClassType> rightControllerPersistentInstancesClassTypes = new ArrayList<ClassType>();
			for (int i = -1; ++i < classTypesCount;) {
				ClassType classType = classTypes[i];
				// do not process garbage collected instances
				if (!gcTypes.contains(classType)) {
					String name = classType.getName();
					ClassType newHeapClassType = HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(),
							name);
					// The old type is passed first, and this result decides the old-heap list.
					ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare.getPersistentInstances(
							classType, newHeapClassType);
					if (persistentsInstances.size() > 0) {
						leftControllerPersistentInstancesClassTypes.add(classType);
					}
					// The swapped call decides the new-heap side separately from the old-heap
					// check above.
					persistentsInstances = HeapDumpFileCompare.getPersistentInstances(newHeapClassType,
							classType);
					if (persistentsInstances.size() > 0) {
						// The new-heap counterpart is added rather than the old type, because this
						// list goes to the new heap's tree.
						rightControllerPersistentInstancesClassTypes.add(newHeapClassType);
					}
				}
			}
			oldHeapController.setActionIndexInShowMenu(actionIndexInShowMenu);
			int heapMaxTimeStamp = oldHeapController.getHeap().getMaxTimeStamp();
			// The interval runs from 0 to one past the largest time stamp, e.g. a maximum of 7
			// gives {0, 8}.
			int[] firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp + 1 };
			oldHeapController.updateTypeTreeViewer(leftControllerPersistentInstancesClassTypes
					.toArray(new ClassType[0]), firstToLastTimeStampInterval, true);

			// The new-heap controller is updated after the old side, using its own heap's maximum
			// time stamp.
			newHeapController.setActionIndexInShowMenu(actionIndexInShowMenu);
			heapMaxTimeStamp = newHeapController.getHeap().getMaxTimeStamp();
			firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp + 1 };
			newHeapController.updateTypeTreeViewer(rightControllerPersistentInstancesClassTypes
					.toArray(new ClassType[0]), firstToLastTimeStampInterval, true);
		}
	}

}
