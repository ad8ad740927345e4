/*
 * Relays TaskExecutor events as Android messages, with what 0, 1 or 2 and the task id in arg1, and
 * replays them on the handler's thread to whichever listener is set when each message is handled,
 * not when it was sent. Messages handled while no listener is set are dropped.
 */
package com.milerio.android.activity;

import android.os.Handler;
import android.os.Message;

import com.milerio.android.activity.TaskExecutor.Task;
import com.milerio.android.activity.TaskExecutor.TaskListener;

/**
 * The synchronized message-handler to propagate task results. 
 */
public class TaskHandler extends Handler implements TaskListener {

	/** The pluggable message handler. */
	private TaskListener listener;

	public void setListener(TaskListener listener) {
		this.listener = listener;
	}

	public boolean hasListener() {
		return this.listener != null;
	}

	/** 
	 * ({@inheritDoc}) 
     */
	@Override
	public void onSuccess(int taskId, Task task) {
		super.obtainMessage(0, taskId, 0, task).sendToTarget();
	}

	/** 
	 * ({@inheritDoc}) 
     */
	@Override
	public void onFinished(int taskId, Task task) {
		super.obtainMessage(1, taskId, 0, task).sendToTarget();
	}

	/** 
	 * ({@inheritDoc}) 
     */
	@Override
	public void onError(int taskId, Task task, Throwable error) {
		// The single obj slot carries the error, or the task when the run ended normally, so the
		// listener gets one of them and null for the other.
		super.obtainMessage(2, taskId, 0, (error != null) ? error : task).sendToTarget();
	}

	/** 
	 * ({@inheritDoc}) 
     */
	@Override
	public void handleMessage(Message msg) {
		// invoke listener...
		final TaskListener listener = this.listener;
		if (listener != null) {
			final int taskId = msg.arg1;
			switch (msg.what) {
			case 0: listener.onSuccess(taskId, (Task) msg.obj); break;
			case 1: listener.onFinished(taskId, (Task) msg.obj); break;
			case 2:
				// If both were null, obj is null, fails this test, and onError receives a null
				// task and a null error.
				if (msg.obj instanceof Task) {
					listener.onError(taskId, (Task) msg.obj, null);
				} else {
					listener.onError(taskId, null, (Throwable) msg.obj);
				}
				break;
			}
		}
	}	
}
