package com.fenreren.memoryinspector.compare.actions;

import com.fenreren.memoryinspector.compare.CompareController;
import com.fenreren.memoryinspector.compare.HeapDumpFileCompare;
import com.fenreren.memoryinspector.model.HeapDump;

import org.eclipse.jface.action.Action;

/**
 * The action relative to the comparison between two heap
 */
public class AbstractCompareFilterAction extends Action {

	/** The left {@link CompareController} **/
	protected final CompareController leftController;

	/** The right {@link CompareController} **/
	protected final CompareController rightController;

	/**
	 * Constructor.
	 *
	 * @param leftController
	 *            : the first controller
	 * @param rightController
	 *            : the second controller
	 * @param actionTitle
	 * @param actionStyle
	 */
	public AbstractCompareFilterAction(CompareController leftController, CompareController rightController,
			String actionTitle, int actionStyle) {
		super(actionTitle, actionStyle);
		this.leftController = leftController;
		this.rightController = rightController;
	}

	/**
	 * Get the {@link CompareController} relative to old heap
	 *
	 * @return the controller
	 */
	public CompareController getOldHeapController() {
		// The controller is found by heap identity, not by side, so the result follows the heap
		// after the panes are swapped.
		return getHeapController(HeapDumpFileCompare.oldHeap);
	}

	/**
	 * Get the {@link CompareController} relative to new heap
	 *
	 * @return the controller
	 */
	public CompareController getNewHeapController() {
		return getHeapController(HeapDumpFileCompare.newHeap);
	}

	/**
	 * Get the desired {@link CompareController}
	 *
	 * @param heap
	 * @return the controller
	 */
	private CompareController getHeapController(HeapDump heap) {
		if (leftController.getHeap() == heap) {
			return leftController;
		} else if (rightController.getHeap() == heap) {
			return rightController;
		} else {
			// Neither pane shows the requested heap. Callers get an AssertionError instead of a
			// null controller.
			throw new AssertionError();
		}
	}

}
