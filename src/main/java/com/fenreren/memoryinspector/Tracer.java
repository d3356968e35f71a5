package com.fenreren.memoryinspector;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple timer measuring the time spent in successive tasks.
 */
public class Tracer {
	/**
	 * Holds one finished task and the time at which it was marked finished.
	 */
	private static class TracerTask {
		/** Time done */
		private long finishTime;

		private String taskName;

		public TracerTask(String task) {
			// The finish time is taken when finished() is called, not when the task began.
			this.finishTime = System.currentTimeMillis();
			this.taskName = task;
		}
	}

	/** Time at start */
	private final long startTime;

	/** Times for each the task */	
	private final List<TracerTask> tasks = new ArrayList<TracerTask>();

	/** Start trace */
	public Tracer() {
		startTime = System.currentTimeMillis();
	}

	/** Mark task completetion */
	public void finished(String task){
		tasks.add(new TracerTask(task));
	}

	/** Prints the time spent in each completed task, in completion order, followed by the total time. */
	public void showResults()
	{
		// The total also counts time after the last finished task until this call.
		final long endTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		long lastStartTime = startTime;
		for (TracerTask task: tasks) {
			sb.append(task.taskName);
			sb.append(" took ");
			// Each duration runs from the previous task's finish, or from tracer creation, e.g.
			// start 0 with finishes at 100 and 250 prints 100 and 150.
			sb.append(task.finishTime-lastStartTime);
			sb.append("\n");
			lastStartTime = task.finishTime;
		}
		sb.append("Total time was ");
		sb.append(endTime-startTime);
		sb.append("\n");
		System.out.println(sb.toString());
	}
	
}
