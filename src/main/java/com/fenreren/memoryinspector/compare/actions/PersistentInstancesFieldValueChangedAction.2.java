package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.ClassType;
import com.fenreren.memoryinspector.model.HeapDump;
import com.fenreren.memoryinspector.model.Instance;
import com.fenreren.memoryinspector.model.ObjectInstance;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;

/**
 * Persistent instances with field value changed are the instances that stay
 * still alive between both heap but have a field value changed. Actions
 * updates the display of {@link CompareController}'s {@link TreeViewer}
 */
public class PersistentInstancesFieldValueChangedAction extends AbstractCompareFilterAction {

	/**
	 * Position of this action in the Show menu.
	 */
	private static final int actionIndexInShowMenu = 3;

	public PersistentInstancesFieldValueChangedAction(CompareController leftController,
			CompareController rightController) {
		super(leftController, rightController, "Persistent instances with value changed", IAction.AS_RADIO_BUTTON); //$NON-NLS-1$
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
			int classTypesCount = classTypes.length;

			ArrayList<ClassType> leftControllerInstancesFieldChangedClassTypes = new ArrayList<ClassType>();
			ArrayList<ClassType> rightControllerInstancesFieldChangedClassTypes = new ArrayList<ClassType>();

			for (int i = -1; ++i < classTypesCount;) {
				// get old heap type
				ClassType classType = classTypes[i];
				if (!gcTypes.contains(classType)) {
					String name = classType.getName();
					// check type name in the other heap dump
					ClassType newHeapClassType = HeapDumpFileCompare.getTypeByName(newHeap.getClassTypes(), name);
					// search only instances present in both heap dump
					ArrayList<ObjectInstance> persistentsInstances = HeapDumpFileCompare
							.getPersistentInstances(classType, newHeapClassType);
					int persistentsInstancesCount = persistentsInstances.size();
					// Labeled loop: the first changed field of any persistent instance adds the
					// type pair once and moves on to the next type. A type therefore appears at
					// most once in each list.
					search_instance_with_field_changed: for (int j = -1; ++j < persistentsInstancesCount;) {
						// get old heap instance
						ObjectInstance instance = persistentsInstances.get(j);
						// The instance's value serves as its id for matching the same object
						// across both heaps.
						String instanceId = instance.getValue();
						ObjectInstance oldHeapInstance = HeapDumpFileCompare
								.getInstanceById(classType.getObjectInstances(), instanceId);
						// get new heap instance
						ObjectInstance newHeapInstance = HeapDumpFileCompare
								.getInstanceById(newHeapClassType.getObjectInstances(), instanceId);
						// loop on static then instance fields
						ArrayList<Instance> oldHeapFields = classType.getStaticFields();
						// Pass n=0 compares the class's static fields; pass n=1 compares the
						// instance fields of this instance pair. Names and values are parallel
						// lists, matched by index.
						ArrayList<String> oldHeapFieldNames = classType.getStaticFieldsNames();
						ArrayList<Instance> newHeapFields = newHeapClassType.getStaticFields();
						ArrayList<String> newHeapFieldNames = newHeapClassType.getStaticFieldsNames();
						for (int n = -1; ++n < 2;) {
							// loop on first old heap static fields then
							// instance fields
							for (int m = -1; ++m < oldHeapFields.size();) {
								String oldHeapStaticFieldName = oldHeapFieldNames.get(m);
								// search corresponding new Heap field
								for (int k = -1; ++k < newHeapFields.size();) {
									String newHeapStaticFieldName = newHeapFieldNames.get(k);
									// Fields are paired by name, not position, so reordered fields
									// still match. A field present on only one side is ignored.
									if (oldHeapStaticFieldName.equals(newHeapStaticFieldName)) {
										// look if value changed
										String oldHeapStaticFieldValue = oldHeapFields.get(m).getValue();
										String newHeapStaticFieldValue = newHeapFields.get(k).getValue();
										// Values compare as strings, so any textual difference
										// counts as a change. A changed static field marks the
										// type at its first persistent instance.
										if (!oldHeapStaticFieldValue.equals(newHeapStaticFieldValue)) {
											// value is not the same
											leftControllerInstancesFieldChangedClassTypes.add(classType);
											rightControllerInstancesFieldChangedClassTypes.add(newHeapClassType);
											break search_instance_with_field_changed;
										}
									}
								}
							}
							// Switch to instance fields for the second pass.
							oldHeapFields = oldHeapInstance.getFields();
							oldHeapFieldNames = oldHeapInstance.getFieldsNames();
							newHeapFields = newHeapInstance.getFields();
							newHeapFieldNames = newHeapInstance.getFieldsNames();
						}

					}
				}
			}

			oldHeapController.setActionIndexInshowMenu(actionIndexInShowMenu);
			int heapMaxTimeStamp = oldHeapController.getHeap().getMaxTimeStamp();
			heapMaxTimeStamp += 1; // sets to small timestamp high values
			int[] firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp };
			// The old-heap pane gets old-heap types and the new-heap pane gets the matching
			// new-heap types, each with its own heap's maximum timestamp plus one.
			oldHeapController.updateTypeTreeViewer(
					leftControllerInstancesFieldChangedClassTypes.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);

			newHeapController.setActionIndexInshowMenu(actionIndexInShowMenu);
			heapMaxTimeStamp = newHeapController.getHeap().getMaxTimeStamp();
			heapMaxTimeStamp += 1; // sets to small timestamp high values
			firstToLastTimeStampInterval = new int[] { 0, heapMaxTimeStamp };
			newHeapController.updateTypeTreeViewer(
					rightControllerInstancesFieldChangedClassTypes.toArray(new ClassType[0]),
					firstToLastTimeStampInterval, true);

		}

	}
}
