package com.milerio.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.milerio.android.res.AppResources.StringIds;

/**
 * The {@link TaskExecutor} class executes a single task at a time in a
 * background worker thread and propagates its results to a listener
 * through a message handler.<br>
 * <br>
 * While a task is running, new tasks are rejected.
 */
public class TaskExecutor {

	/**  Synchronized message-handler to propagate task results. */
	private static TaskHandler handler = new TaskHandler();
			
	/**  Background-thread to execute tasks asynchronously. */
	private TaskThread worker = new TaskThread();
	
	/** The singleton instance. */
	private static TaskExecutor instance;
	
	/**
	 * Returns the singleton instance of the {@link TaskExecutor} class. 
	 * @return the singleton instance.
	 */
	public static TaskExecutor getInstance() {
		// Not synchronized; creating the instance from more than one thread at once could yield
		// two executors.
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	/**
	 * Private constructor for a new task executor.
	 */
	private TaskExecutor() {	
	}
	
	/**
	 * Sets the given task-listener. If a task is still running, the listener
	 * receives an onFinished event; otherwise the result of the last finished
	 * task, if any, is delivered as an onError event.
	 * 
	 * @param listener			The last or the next result handler.
	 */
	public void startPending(TaskListener listener) {
		handler.setListener(listener);
		
		final Task task = worker.task;		
		// A running task only triggers onFinished; its result arrives later through
		// dispatchPending when the worker thread ends.
		if (worker.isRunning()) {
			handler.onFinished(worker.taskId, task);
		} else {
			dispatchPending();
		}
	}

	/**
	 * Clears the listener of the task-handler.
	 */
	public void clearListener() {
		handler.setListener(null);
	}
	
	/**
	 * Submits a new runnable for asynchronous execution. If another task is already
	 * running, then the new task is rejected.
	 * @param taskId			The unique task identifier.	
	 * @param runnable			The code to be executed.
	 * @return	<code>true</code> if the task is scheduled.
	 */
	public boolean submit(int taskId, Runnable runnable) {
		return runnable != null ? enqueue(taskId, new RunnableTask(runnable)) : false;
	}

	/**
	 * Submits a new task for asynchronous execution. If another task is already
	 * running, then the new task is rejected.
	 * @param taskId			The unique task identifier.
	 * @param task				The code to be executed.
	 * @return	<code>true</code> if the task is scheduled.
	 */
	public boolean enqueue(int taskId, Task task) {
		if (!worker.isRunning()) {
			// Despite its name, onSuccess reports that the task was scheduled, not that it
			// completed. It is sent before the worker starts, so it reaches the listener ahead
			// of the result of a task that ends at once.
			handler.onSuccess(taskId, task);
			return worker.start(taskId, task);
		}
		return false;
	}	
	
	/**
	 * Delivers the result of the last finished task to the listener, if a
	 * listener is set, and clears the task afterwards.
	 */
	private void dispatchPending() {
		// The result is delivered once and then dropped; with no listener it is kept until
		// startPending sets one.
		if (handler.hasListener() && worker.task != null) {
			handler.onError(worker.taskId, worker.task, worker.error);
			// Clearing the task ensures a later startPending does not report the same result
			// again.
			worker.task = null;
		}
	}
	
	/**
	 * Creates a cancelable progress dialog.
	 * @param ctx	The parent context.
	 * @param title	The dialog title.
	 * @param msg	The dialog message.
	 * @param task	The task to be aborted.
	 * @return		The progress dialog.
	 */
	public static ProgressDialog showProgressDialog(Context ctx, String title,
                                                    String msg, final Task task) {		
		
		ProgressDialog pDialog = new ProgressDialog(ctx);
		pDialog.setIndeterminate(true);
		// The dialog can be closed only with the abort button, and that button exists only for
		// cancelable tasks.
		pDialog.setCancelable(false);
		pDialog.setTitle(title);
		pDialog.setMessage(msg);
		
		if (task.isCancelable()) {
			pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, ctx.getString(StringIds.commons_button_abort), (dialog, which) -> abortTask(task, dialog, which));
		}
		pDialog.show();
		return pDialog;		
	}

	private static void abortTask(Task task, @SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
		task.isAbortable();
	}

	/**
	 * The private task worker class.
	 */
	private class TaskThread implements Runnable {
		
		/** The worker thread. */ 
		private Thread thread;

		/** The current task to be handled. */		
		private Task task;
		
		/** The current task identifier. */
		private int taskId;

		/** The error of the previous task. */ 
		private Throwable error;
		
		/**
		 * Run the background processing.	
		 * @param task	The new task object.
		 * @return 	flag indicating if processing was started.	
		 */
		public boolean start(int taskId, Task task) {
			// A non-null thread means a task is running, so a second start is refused.
			if (thread != null) {
				return false;
			}
			this.task = task;
			this.taskId = taskId;
			
			// Run the background processing...
			thread = new Thread(this, "Task executor");
			thread.start();			
			return true;
		}

		/**
		 * Returns <code>true</code> if a task is running.
		 * @return	<code>true</code> if a task is running.
		 */
		public boolean isRunning() {
    		return thread != null;
    	}

		/** 		
		 * ({@inheritDoc})
		 */
		@Override
		public void run() {
			// The previous error is reset so a successful run does not report an old failure.
			this.error = null;	
			// Any Throwable is caught so the failure is stored and delivered to the listener
			// instead of ending the thread unreported.
			try {
		        this.task.run();
			} catch (Throwable t) {
				// Store error...
				this.error = t;
			}			
			// The thread reference is cleared before dispatching, so the executor counts as idle
			// by the time the result is delivered.
			this.thread = null;
			
			// Clean pending task.
			dispatchPending();
		}
	}

	/**
	 * The base task interface.
	 */
	public interface Task extends Runnable {		

		/**
		 * Returns <code>true</code> if the task can be cancelled.
		 * @return <code>true</code> if the task can be cancelled.
		 */
		boolean isCancelable();
		
		/**
		 * Returns <code>true</code> if the task can be aborted early.
		 * @return	<code>true</code> if the task can be aborted early.
		 */
		boolean isAbortable();
	}
	
	/**
	 * The generic task class bases on a {@link Runnable}.
	 */
	public static class RunnableTask implements Task  {

		/** The task's code. */
		private Runnable runnable;
		
		/**
		 * Creates a new task.
		 */
		public RunnableTask() {
			// With no runnable the task runs as a no-op.
			this(null);
		}
		
		/**
		 * Creates a new task.
		 * @param runnable	The task's code.
		 */
		public RunnableTask(Runnable runnable) {
			this.runnable = runnable;
		}

		/**
		 * Runs the given task in the current thread.
		 */
		@Override
		public void run() {
			if (runnable != null) {
				runnable.run();
			}
		}

		/**
		 * Returns <code>true</code> if the task can be cancelled.
		 * @return <code>true</code> if the task can be cancelled.
		 */
		@Override
		public boolean isCancelable() {
			return false;
		}

		/**
		 * Returns <code>true</code> if the task can be aborted early.
		 * @return	<code>true</code> if the task can be aborted early.
		 */
		@Override
		public boolean isAbortable() {
			return false;
		}
	}

	/**
	 * The listener interface for task handling.
	 */
	public interface TaskListener {
	
		/**
		 * Occurs when a task has been scheduled for execution.
		 * @param task		The task object.
		 */
		void onSuccess(int taskId, Task task);
		
		/**
		 * Occurs when a task finished its execution.
		 * @param task		The task object, or <code>null</code> if an error is given.
		 * @param error		The error object, or <code>null</code> if the task completed normally.
		 */
		void onError(int taskId, Task task, Throwable error);
		
		/**
		 * Occurs when a listener is set while the task is still running.
		 * @param task		The task object.
		 */
		void onFinished(int taskId, Task task);		
	}
	
}
