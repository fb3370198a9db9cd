/*
 * Loads a saved cache map in the background and announces the outcome through a local broadcast.
 * The service reads the file into a fresh map, publishes that map to AudioCacheService by file
 * name, and only then broadcasts. The result string becomes the last part of the broadcast action,
 * so receivers listen for one action per outcome.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService.putCacheMap and then broadcasts LOADED; or FILE_NOT_FOUND
 * when there is no such file, or ERROR when it cannot be read. The broadcast carries FILENAME and
 * echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
		// getFileStreamPath resolves the name in the app's private files directory, the same place
		// AudioCacheSaver and AudioCacheUpdater write to.
		File file = getFileStreamPath(fileName);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			// The delete listener is null, so entries evicted while the file is read still have
			// their downloads deleted, but no one is told.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				map.readFrom(file);
				// Registered before the broadcast, since the receiver fetches the map by name.
				AudioCacheService.putCacheMap(fileName, map);
				result = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast." + result);
		// Local broadcasts match through IntentFilter, which requires each category of the intent
		// to appear in the filter, so receivers must list DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
