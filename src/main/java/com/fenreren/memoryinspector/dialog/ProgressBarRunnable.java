package com.fenreren.memoryinspector.dialog;

/**
 * Interface to simply run an action with a progress bar popup.
 * This interface can be used with {@link ProgressBarDialog} for a simple 
 * progress bar dialog display.
 * The method run(IProgressBarDialog) must be overridden to implement your 
 * action with progress bar display and it is automatically called by the 
 * method ProgressBarDialog.open.
 * <br>To simply use the progress bar dialogue, you must:
 * <ol>
 * <li>Override the method run(IProgressBarDialog).
 * <li>Create a ProgressBarDialog with your ProgressBarRunnable and pass it
 * 		   to the ProgressBarDialog.open method.
 * </ol>
 * @see ProgressBarDialog
 * @see ProgressBarRunnable
 */
public interface ProgressBarRunnable {
	/**
	 * Method containing the action that you want to execute with a progress bar 
	 * dialog popup.
	 * @param progressBarDialog The progress bar used to show the progress of 
	 * the action.
	 */
	void run(IProgressBarDialog progressBarDialog);
}
