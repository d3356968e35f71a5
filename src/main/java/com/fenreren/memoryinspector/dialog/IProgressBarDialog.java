package com.fenreren.memoryinspector.dialog;

/**
 * Interface declaring methods allowing to manage to progress bar dialog 
 * displays.
 */
public interface IProgressBarDialog {
	/**
	 * Gives the object associated with this interface.
	 */
	Object get();

	/**
	 * Notifies the dialog that the given number of work units have just been
	 * completed. If <code>title</code> is not null, update the dialog title.
	 * @return Return <code>true</code> if the dialog cancel has been requested,
	 * <code>false</code> otherwise.
	 */
	boolean task(String title, int increment);

	/**
	 * Notifies the dialog that the given number of work units have just been
	 * completed.
	 * @return Return <code>true</code> if the dialog cancel has been requested,
	 * <code>false</code> otherwise.
	 */
	boolean task(int increment);

	/**
	 * Update the dialog title.
	 * @return Return <code>true</code> if the dialog cancel has been requested,
	 * <code>false</code> otherwise.
	 */
	boolean task(String title);

	/**
	 * Notifies the dialog that one work unit have just been completed.
	 * @return Return <code>true</code> if the dialog cancel has been requested,
	 * <code>false</code> otherwise.
	 */
	boolean task();

	/**
	 * Close the dialog.
	 * @return Return <code>true</code> if the dialog cancel has been requested,
	 * <code>false</code> otherwise.
	 */
	boolean close();

	/**
	 * Open the dialog display.
	 */
	void open(String title, int numberOfItems);
}
