/*
 * onHandleIntent reads the extras, picks a folder and the MediaStore flags from the type, and
 * opens the audio. It then hands the stream to one of two save methods, chosen by Android version,
 * and finally sets the default and broadcasts the outcome. Both save methods share copy, which
 * closes only the output; the input is closed by onHandleIntent.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type). The track's audio (AUDIO_ITEM), an asset under AUDIO_FOLDER or a remote
 * file at its url, is copied into the shared Ringtones, Notifications or Alarms folder as a
 * MediaStore entry of that kind of sound, which is then set as the default. Broadcasts RINGTONE_SET
 * when done, or ERROR when the audio cannot be read or copied or MediaStore does not take it.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so the network
	 * and copy work stay off the main thread. The string is that worker thread's name.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER");
		// With no RINGTONE_TYPE extra, the type is TYPE_RINGTONE.
		int type = intent.getIntExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Any type other than notification or alarm, TYPE_RINGTONE included, uses the Ringtones
		// folder.
		String directoryType = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directoryType = Environment.DIRECTORY_ALARMS;
		}
		String name = item.isAsset() ? item.uri : URLUtil.guessFileName(item.uri, null, null);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the name's extension and is null when the extension is not
		// known.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For the three known types exactly one of these flags is true; any other type sets none
		// of them.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// Stays ERROR unless a sound entry was made and set as the default. The broadcast below
		// goes out in every case that reaches it.
		String result = "ERROR";
		try {
			InputStream in;
			if (item.isAsset()) {
				// The asset is the playlist folder joined to the item uri, or the uri alone with no folder.
				in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
			} else {
				in = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
			}
			Uri soundUri;
			try {
				// The finally closes in whether or not saving throws, because copy closes only the
				// output stream.
				soundUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
						? saveToMediaStore(in, values, directoryType, name)
						: saveToPublicDirectory(in, values, directoryType, name);
			} finally {
				in.close();
			}
			// soundUri is null when MediaStore added no row. In that case the default is left
			// unchanged and ERROR is broadcast.
			if (soundUri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
				result = "RINGTONE_SET";
			}
		} catch (IOException e) {
			// An IOException from opening, copying or closing the audio leaves result at ERROR.
			e.printStackTrace();
		}

		// The action is the service's prefix followed by RINGTONE_SET or ERROR.
		Intent broadcast = new Intent("net.mivorio.dev260045.app406796.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers only to receivers registered in this app's own process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * From Android 10 on, shared storage is written through MediaStore: the new entry names the
	 * folder, MediaStore makes the file there and the audio is written into it. Returns the entry,
	 * or null when MediaStore does not add it; a failed copy removes it again.
	 */
	private Uri saveToMediaStore(InputStream in, ContentValues values, String directoryType, String name) throws IOException {
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		// The folder name given as RELATIVE_PATH, for example Ringtones, makes MediaStore place
		// the new file in that shared folder.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
		Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (soundUri != null) {
			try {
				// openOutputStream opens the file that MediaStore created for the new row.
				copy(in, getContentResolver().openOutputStream(soundUri));
			} catch (IOException e) {
				// Deleting the row on failure keeps a partly written entry out of MediaStore
				// before the error is rethrown.
				getContentResolver().delete(soundUri, null, null);
				throw e;
			}
		}
		return soundUri;
	}

	/**
	 * Before Android 10, the audio is copied into the public folder and the entry added for that
	 * file, replacing a row left from setting the same file before. Returns the entry, or null when
	 * MediaStore does not add it; a failed copy deletes the file again.
	 */
	private Uri saveToPublicDirectory(InputStream in, ContentValues values, String directoryType, String name) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		directory.mkdirs();
		File file = new File(directory, name);
		try {
			// FileOutputStream replaces any file of the same name, so setting the same track again
			// overwrites it.
			copy(in, new FileOutputStream(file));
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		String path = file.getAbsolutePath();
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Matches rows by their DATA path, passed as a selection argument.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		return getContentResolver().insert(contentUri, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// out is closed even when a read or write fails; in is left for the caller to close.
			out.close();
		}
	}
}
