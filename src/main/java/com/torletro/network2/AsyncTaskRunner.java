/*
 * Runs one ApiTask off the main thread and reports the result to a ResultCallback2. A thrown
 * Exception becomes the task's result, so onPostExecute can tell success from failure without
 * another field.
 */
package com.torletro.network2;

import android.os.AsyncTask;

import com.torletro.i.api.ApiTask;

public class AsyncTaskRunner extends AsyncTask<Void, Integer, Exception> {
	private static final String TAG = AsyncTaskRunner.class.getSimpleName();
	private final ApiTask task;
	private final ResultCallback2 callback;

	public AsyncTaskRunner(ApiTask task, ResultCallback2 callback) {
		this.task = task;
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Void... voids) {
		return this.executeTask();
	}

	/**
	 * Executes the task.
	 */
	private Exception executeTask() {
		try {
			task.run();
			return null;
		} catch (Exception e) {
			// Only Exception is caught here; Errors still propagate out of the background thread.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Exception result) {
		// On success, onComplete always receives null, not any task output.
		if (result == null) {
			callback.onComplete(null);
		} else {
			callback.onError(result);
		}
	}

	@Override
	protected void onCancelled() {
		callback.onCancelled(null);
	}
}
