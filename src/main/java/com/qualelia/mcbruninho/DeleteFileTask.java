/*
 * An AsyncTask that deletes one file off the main thread and reports File.delete's result back on
 * the main thread.
 */
package com.qualelia.mcbruninho;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the listener on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a missing file gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The listener is optional; null skips the report.
		if (listener != null)
			listener.onResult(deleted);
	}
}
