package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;

/**
 * The old-heap pane lists types with instances missing from the new heap. The new-heap pane lists
 * types with instances missing from the old heap.
 */
public class GCAndNewInstancesAction extends AbstractCompareFilterAction {

	private static final int actionIndexInShowMenu = 1;

	public GCAndNewInstancesAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, "Garbage collected and new instances", IAction.AS_RADIO_BUTTON); //$NON-NLS-1$
	}

	@Override
	public void run() {
		if (isChecked()) {
			// Old and new are resolved by heap identity, so each result goes to the correct pane
			// even after a swap.
			CompareController oldHeapController = getOldHeapController();
			CompareController newHeapController = getNewHeapController();

			oldHeapController.deselectAndCollapseAll();
			newHeapController.deselectAndCollapseAll();

			// get gcTypes, newTypes, old heap and new heap
			ArrayList<ClassType> gcTypes = HeapDumpFileCompare.gcTypes;
			ArrayList<ClassType> newTypes = HeapDumpFileCompare.newTypes;
			HeapDump oldHeap = HeapDumpFileCompare.oldHeap;
			HeapDump newHeap = HeapDumpFileCompare.newHeap;
			ClassType[] classTypesWithGcInstances;
			ArrayList<ClassType> classTypesGcInstances;
			// Dealing with gc instances
			classTypesWithGcInstances = oldHeapController.getHeap().getClassTypes();
			classTypesGcInstances = new ArrayList<ClassType>();
			int classTypesCount = classTypesWithGcInstances.length;
			// A type that exists only in the old heap counts if it has any instance. A type in
			// both heaps counts only if getDiffInstances finds instances missing from the new
			// heap.
			for (int i = -1; ++i < classTypesCount;) {
				ClassType classType = classTypesWithGcInstances[i];
				// for the gc instances, treat type by type
				// first case, if type is in gc
				if (gcTypes.contains(classType)) {
					// add only if there are instances
					int instancesNb = classType.getObjectInstances().size();
					if (instancesNb > 0) {
						classTypesGcInstances.add(classType);
					}
				} else {
					// check type name in the other heap dump
					String name = classType.getName();
					ClassType newHeapClassType = HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(), name);
					// search only instances not present in the other heap dump
					ArrayList<ObjectInstance> gcInstances = HeapDumpFileCompare.getDiffInstances(classType,
							newHeapClassType);
					// add only if there are gc instances
					if (gcInstances.size() > 0) {
						classTypesGcInstances.add(classType);
					}
				}
			}
			oldHeapController.setActionIndexInshowMenu(actionIndexInShowMenu);
			int heapMaxTimeStamp = oldHeapController.getHeap().getMaxTimeStamp();
			heapMaxTimeStamp += 1; // sets to small timestamp high values
			int[] firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp };
			// Each pane uses its own heap's maximum: a maximum of 99 gives the interval {0, 100}.
			oldHeapController.updateTypeTreeViewer(classTypesGcInstances.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);

			// Dealing with new instances
			ClassType[] classTypesWithNewInstances;
			ArrayList<ClassType> classTypesNewInstances;
			// get new instances
			classTypesWithNewInstances = newHeapController.getHeap().getClassTypes();
			classTypesNewInstances = new ArrayList<ClassType>();
			classTypesCount = classTypesWithNewInstances.length;
			// Mirror of the loop above: types only in the new heap count if they have any
			// instance; shared types count if they have instances missing from the old heap.
			for (int i = -1; ++i < classTypesCount;) {
				ClassType classType = classTypesWithNewInstances[i];
				// for the new instances, treat type by type
				// first case, if type is in new type
				if (newTypes.contains(classType)) {
					// add only if there are instances
					int instancesNb = classType.getObjectInstances().size();
					if (instancesNb > 0) {
						classTypesNewInstances.add(classType);
					}
				} else {
					// check type name in the other heap dump
					String name = classType.getName();
					ClassType oldHeapClassType = HeapDumpFileCompare.getTypeByName(oldHeap.getClassTypes(), name);
					// search only instances not present in the other heap dump
					ArrayList<ObjectInstance> newInstances = HeapDumpFileCompare.getDiffInstances(classType,
							oldHeapClassType);
					// add only if there are new instances
					if (newInstances.size() > 0) {
						classTypesNewInstances.add(classType);
					}
				}
			}
			newHeapController.setActionIndexInshowMenu(actionIndexInShowMenu);
			heapMaxTimeStamp = newHeapController.getHeap().getMaxTimeStamp();
			heapMaxTimeStamp += 1; // sets to small timestamp high values
			firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp };
			// The interval again comes from this pane's own heap maximum, not the old heap's.
			newHeapController.updateTypeTreeViewer(classTypesNewInstances.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);
		}

	}

}
