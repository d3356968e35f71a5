package com.fenreren.memoryinspector.dialog;

/**
 * Adaptor class of the interface {@link IProgressBarDialog}.
 * @see {@link IProgressBarDialog}.
 */
public class ProgressBarDialogAdaptor
	implements IProgressBarDialog {

	/** Variable used to store the object class associated with this progress bar*/
	private final Object object;

	/**
	 * Create a new ProgressBarDialogAdaptor object.
	 * @param object Object class associated with this interface.
	 */
	public ProgressBarDialogAdaptor(Object object) {
		// Kept as given, possibly null, and handed back unchanged by get.
		this.object = object;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object get() {
		return this.object;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean task(String taskName, int increment) {
		// Default with no dialog behind it: nothing is shown and cancellation is never reported,
		// so callers can pass this where progress display is not wanted.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean task(int increment) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean task(String taskName) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean task() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean close() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void open(String taskName, int numberOfTasks) {
	}
}
