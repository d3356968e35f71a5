/*
 * Narrows both heap views to types where some persistent instance has a field whose value differs
 * between dumps. For each old-heap type not in gcTypes, the same-named new type is found. Each
 * instance from getPersistentInstances is then looked up by its value in both heaps. Fields are
 * compared by name and string value, first the static fields of the two types and then the
 * instance's own fields. The first difference adds the old type to the left list and the new type
 * to the right list, so the two lists always grow together.
 */
package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

/**
 * Compare persistent instances with a field value changed
 * 
 * 
 */
public class PersistentInstancesFieldValueChangedAction extends AbstractCompareFilterAction {
	/**
	 * index in show menu
	 */
	private static final int actionIndexInShowMenu = 3;

	/**
	 * Default constructor
	 * 
	 * @param leftController
	 *            Controller of left heap editor (oldest heap)
	 * @param rightController
	 *            Controller of right heap editor (newest heap)
	 */
	public PersistentInstancesFieldValueChangedAction(CompareController leftController,
			CompareController rightController) {
		super(leftController, rightController, "Persistent instances with value changed", AS_RADIO_BUTTON);
	}

	/**
	 * Run method accordingly to previous constructor
	 */
	@Override
	public void run() {
		if (isChecked()) {
			CompareController oldHeapController = getOldHeapController();
			CompareController newHeapController = getNewHeapController();
			oldHeapController.deselectAndCollapseAll();
			newHeapController.deselectAndCollapseAll();
			ArrayList<ClassType> gcTypes = HeapDumpFileCompare.gcTypes;
			HeapDump newHeap = HeapDumpFileCompare.newHeap;
			ClassType[] classTypes = oldHeapController.getHeap().getClassTypes();
			int classTypesCount = classTypes.length;
			ArrayList<ClassType> leftControllerInstancesFieldChangedClassTypes = new ArrayList<ClassType>();
			ArrayList<ClassType> rightControllerInstancesFieldChangedClassTypes = new ArrayList<ClassType>();
			for (int i = -1; ++i < classTypesCount;) {
				ClassType classType = classTypes[i];
				// do not process garbage collected instances
				if (!gcTypes.contains(classType)) {
					String name = classType.getName();
					ClassType newHeapClassType = HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(),
							name);
					ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare.getPersistentInstances(
							classType, newHeapClassType);
					int persistentsInstancesCount = persistentsInstances.size();
					// The label lets the first difference found end the search for this type, so
					// each old type is added at most once to each list.
					search_field_value_difference: for (int j = -1; ++j < persistentsInstancesCount;) {
						ObjectInstance instance = persistentsInstances.get(j);
						// The instance's value serves as the id for finding the matching object in
						// each heap's instance list.
						String instanceId = instance.getValue();
						ObjectInstance oldHeapInstance = HeapDumpFileCompare.getInstanceById(classType
								.getObjectInstances(), instanceId);
						ObjectInstance newHeapInstance = HeapDumpFileCompare.getInstanceById(newHeapClassType
								.getObjectInstances(), instanceId);
						// The static field lists are reloaded for every persistent instance,
						// because the instance pass below overwrites these variables.
						ArrayList<Instance> oldHeapFields = classType.getStaticFields();
						ArrayList<String> oldHeapFieldNames = classType.getStaticFieldsNames();
						ArrayList<Instance> newHeapFields = newHeapClassType.getStaticFields();
						ArrayList<String> newHeapFieldNames = newHeapClassType.getStaticFieldsNames();
						// first pass on static fields, second pass on instance fields
						for (int m = -1; ++m < 2;) {
							// Every old field is tried against every new field, and a name found
							// on only one side is never compared. Names are indexed by the field
							// lists' positions, so each names list must be at least as long as its
							// field list.
							for (int k = -1; ++k < oldHeapFields.size();) {
								String oldHeapStaticFieldName = oldHeapFieldNames.get(k);
								for (int l = -1; ++l < newHeapFields.size();) {
									String newHeapStaticFieldName = newHeapFieldNames.get(l);
									if (oldHeapStaticFieldName.equals(newHeapStaticFieldName)) {
										String oldHeapStaticFieldValue = oldHeapFields.get(k).getValue();
										String newHeapStaticFieldValue = newHeapFields.get(l).getValue();
										// Values are compared as strings, e.g. "3" against "4"
										// counts as a change.
										if (!oldHeapStaticFieldValue.equals(newHeapStaticFieldValue)) {
											leftControllerInstancesFieldChangedClassTypes.add(classType);
											rightControllerInstancesFieldChangedClassTypes.add(newHeapClassType);
											// This also leaves the instance loop and moves
											// straight to the next class type.
											break search_field_value_difference;
										}
									}
								}
							}
							// Switches the same four variables to the instance's own fields, so
							// the second pass of m reuses the comparison loop unchanged.
							oldHeapFields = oldHeapInstance.getFields();
							oldHeapFieldNames = oldHeapInstance.getFieldsNames();
							newHeapFields = newHeapInstance.getFields();
							newHeapFieldNames = newHeapInstance.getFieldsNames();
						}
					}
				}
			}
			oldHeapController.setActionIndexInShowMenu(actionIndexInShowMenu);
			int heapMaxTimeStamp = oldHeapController.getHeap().getMaxTimeStamp();
			// For example, a largest time stamp of 12 gives the interval {0, 13}.
			int[] firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp + 1 };
			oldHeapController.updateTypeTreeViewer(leftControllerInstancesFieldChangedClassTypes
					.toArray(new ClassType[0]), firstToLastTimeStampInterval, true);

			// The new-heap tree is updated last, using its own heap's maximum time stamp.
			newHeapController.setActionIndexInShowMenu(actionIndexInShowMenu);
			heapMaxTimeStamp = newHeapController.getHeap().getMaxTimeStamp();
			firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp + 1 };
			newHeapController.updateTypeTreeViewer(rightControllerInstancesFieldChangedClassTypes
					.toArray(new ClassType[0]), firstToLastTimeStampInterval, true);
		}
	}
}
