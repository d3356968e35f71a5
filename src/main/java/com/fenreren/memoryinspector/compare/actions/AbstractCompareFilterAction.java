package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.HeapDump;

import org.eclipse.jface.action.Action;

/**
 * 
 * Parent class for compare actions
 * 
 */
public class AbstractCompareFilterAction extends Action {
	/**
	 * Controller corresponding to left viewer
	 */
	protected final CompareController leftController;
	/**
	 * Controller corresponding to the right viewer
	 */
	protected final CompareController rightController;

	/**
	 * Default constructor
	 * 
	 * @param leftController
	 *            Controller of left heap editor (oldest heap)
	 * @param rightController
	 *            Controller of right heap editor (newest heap)
	 * @param actionTitle
	 *            name of action
	 * @param actionStyle
	 *            Styles as defined for the "style" property. Must be one of the
	 *            as defined in IAction or one of principal styles AS_PUSH_BUTTON,
	 *            AS_CHECK_BOX, AS_DROP_DOWN_MENU, AS_RADIO_BUTTON, or AS_SEPARATOR
	 *            style value.
	 */
	public AbstractCompareFilterAction(CompareController leftController, CompareController rightController, String actionTitle,
			int actionStyle) {
		// The style is passed through to Action unchanged. Every filter action in this package
		// uses AS_RADIO_BUTTON.
		super(actionTitle, actionStyle);
		this.leftController = leftController;
		this.rightController = rightController;
	}

	/**
	 * Get controller corresponding to left (oldest) heap dump
	 * 
	 * @return Controller corresponding to left (oldest) heap dump
	 */
	public CompareController getOldHeapController() {
		// Old and new are found by the heap each controller holds, not by left or right position.
		return getHeapController(HeapDumpFileCompare.oldHeap);
	}

	/**
	 * Get controller corresponding to right (latest) heap dump
	 * 
	 * @return Controller corresponding to right (latest) heap dump
	 */
	public CompareController getNewHeapController() {
		return getHeapController(HeapDumpFileCompare.newHeap);
	}

	/**
	 * Get Controller corresponding to a specific heap dump
	 * 
	 * @param heap
	 *            heapdump to find
	 * @return Controller corresponding to the parameter heap
	 * @throws AssertionError
	 *             if heap dump doesn't correspond any of the current controller
	 */
	private CompareController getHeapController(HeapDump heap) {
		// This compares object identity, not equals. A controller matches only if it holds the
		// very HeapDump object stored in HeapDumpFileCompare.
		if (leftController.getHeap() == heap) {
			return leftController;
		} else if (rightController.getHeap() == heap) {
			return rightController;
		} else {
			// Reached when neither controller holds the requested heap object.
			throw new AssertionError();
		}
	}
}
