package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;

/**
 * Persistent instances are the instances that stay still alive between both
 * heap. Actions updates the display of {@link CompareController}'s
 * {@link TreeViewer}
 */
public class PersistentInstancesAction extends AbstractCompareFilterAction {

	/**
	 * Position of this action in the Show menu.
	 */
	private static final int actionIndexInShowMenu = 2;

	public PersistentInstancesAction(CompareController leftController, CompareController rightController) {
		super(leftController, rightController, "Persistent instances", IAction.AS_RADIO_BUTTON); //$NON-NLS-1$
	}

	@Override
	public void run() {
		if (isChecked()) {
			// get left and right controller
			CompareController oldHeapController = getOldHeapController();
			CompareController newHeapController = getNewHeapController();

			oldHeapController.deselectAndCollapseAll();
			newHeapController.deselectAndCollapseAll();

			// get gc types
			ArrayList<ClassType> gcTypes = HeapDumpFileCompare.gcTypes;
			HeapDump newHeap = HeapDumpFileCompare.newHeap;

			// browse left heap types
			ClassType[] classTypes = oldHeapController.getHeap().getClassTypes();
			ArrayList<ClassType> leftControllerPersistentInstancesClassTypes = new ArrayList<ClassType>();
			ArrayList<ClassType> rightControllerPersistentInstancesClassTypes = new ArrayList<ClassType>();
			int classTypesCount = classTypes.length;
			for (int i = -1; ++i < classTypesCount;) {
				ClassType classType = classTypes[i];
				// Types only in the old heap have no counterpart, so they are skipped. The loop
				// walks the old heap only, so types only in the new heap never appear.
				if (!gcTypes.contains(classType)) {
					String name = classType.getName();
					// check type name in the second heap dump
					ClassType newHeapClassType = HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(), name);
					// search only instances present in both heap dump
					ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare
							.getPersistentInstances(classType, newHeapClassType);
					if (persistentsInstances.size() > 0) {
						leftControllerPersistentInstancesClassTypes.add(classType);
					}
					// The check also runs the other way so that the new-heap pane receives its own
					// heap's ClassType object.
					persistentsInstances = HeapDumpFileCompare.getPersistentInstances(newHeapClassType, classType);
					if (persistentsInstances.size() > 0) {
						rightControllerPersistentInstancesClassTypes.add(newHeapClassType);
					}
				}
			}

			oldHeapController.setActionIndexInshowMenu(actionIndexInShowMenu);
			int heapMaxTimeStamp = oldHeapController.getHeap().getMaxTimeStamp();
			heapMaxTimeStamp += 1; // sets to small timestamp high values
			int[] firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp };
			// The left list holds old-heap types and the right list holds new-heap types,
			// whichever side each heap is on.
			oldHeapController.updateTypeTreeViewer(leftControllerPersistentInstancesClassTypes.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);

			newHeapController.setActionIndexInshowMenu(actionIndexInShowMenu);
			heapMaxTimeStamp = newHeapController.getHeap().getMaxTimeStamp();
			heapMaxTimeStamp += 1; // sets to small timestamp high values
			firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp };
			// The interval uses the new heap's own maximum timestamp plus one.
			newHeapController.updateTypeTreeViewer(
					rightControllerPersistentInstancesClassTypes.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);

		}

	}
}
