/*
 * Deletes files off the main thread through AsyncTask and reports one combined result to the
 * callback.
 */
package net.mivorio.dev260045.app406796;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the callback, on the main
 * thread, whether every delete succeeded.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteFinished(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// The non-short-circuit &= tries every path even after a failure; one failed delete
			// makes the result false, and with no paths it stays true.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteFinished(result);
	}
}
