package com.fenreren.memoryinspector.dialog;

import com.fenreren.memoryinspector.Defect;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog is used to display a progress bar. This class extends the class
 * {@link ProgressBarDialogAdaptor}, and implements the class 
 * {@link IRunnableWithProgress}. 
 */
public class ProgressBarDialog extends ProgressBarDialogAdaptor 
							   implements IRunnableWithProgress {
	/** The runnable to launch. */
	private final ProgressBarRunnable runnable;

	/** The Eclipse progress monitor. */
	private IProgressMonitor monitor;

	/**
	 * Open a progress bar dialog on the Eclipse Display thread. 
	 * @param shell The parent shell of the dialog. Could be <code>null</code>.
	 * @param runnable The runnable to run.
	 * @param cancelable If <code>true</code>, the cancel button of the dialog is
	 * enable.
	 */
	public static void open(Shell shell, IRunnableWithProgress runnable, boolean cancelable) {
		// Forks the runnable onto a non-UI thread (first argument true), so work inside it must
		// not touch widgets directly. Both checked failures are rethrown as the unchecked Defect,
		// so callers see no checked exceptions.
		try {
			new ProgressMonitorDialog(shell).run(true, cancelable, runnable);
		} catch (InvocationTargetException e) {
			throw new Defect("Error showing progress dialog", e);
		} catch (InterruptedException e) {
			throw new Defect("Error showing progress dialog", e);
		}
	}

	/**
	 * Creates a new progress bar dialog object.
	 * @param runnable The runnable to run.
	 * @param object The object associated with this progress bar.
	 */
	public ProgressBarDialog(ProgressBarRunnable runnable, Object object) {
		super(object);
		this.runnable = runnable;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run(final IProgressMonitor monitor) 
										throws InvocationTargetException, InterruptedException {
		// Must be stored before the runnable starts, because open, task and close all dereference
		// this monitor; calling them outside run fails.
		this.monitor = monitor;

		// Launch the runnable
		this.runnable.run(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open(String title, int numberOfItems) {
		// A count of zero or less becomes the unknown total, giving an indeterminate bar instead
		// of a range of zero.
		this.monitor.beginTask(title, numberOfItems <= 0 ? IProgressMonitor.UNKNOWN : numberOfItems);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean task(String title, int increment) {
		if (title != null) {
			monitor.subTask(title);
		}
		monitor.worked(increment);
		// Every step returns the cancel state, so a long loop can poll it on each increment and
		// stop early.
		return monitor.isCanceled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean task(String title) {
		// Also counts one work unit along with the title change.
		return task(title, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean task(int increment) {
		return task(null, increment);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean task() {
		return task(1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean close() {
		// Still reports cancellation after done, so the caller can tell a cancelled run from a
		// finished one.
		monitor.done();
		return monitor.isCanceled();
	}
}
