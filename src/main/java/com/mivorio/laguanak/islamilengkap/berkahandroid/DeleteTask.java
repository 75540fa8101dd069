/*
 * Removes one file on AsyncTask's background thread and passes File.delete's result to the
 * callback in onPostExecute.
 */
package com.mivorio.laguanak.islamilengkap.berkahandroid;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the callback on the main
 * thread whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}
	
	private final DeleteCallback callback;
	
	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete returns false for a missing file or a non-empty
		// folder.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}
}
