/*
 * Marks a finished download in a cache file on the IntentService worker thread, working on the map
 * that AudioCacheService holds for that file when there is one, and then writes the whole map
 * back. The result string ends the broadcast action, and all of the start intent's extras are
 * copied onto the broadcast, so its receiver gets back the key, path and autoplay data it passed
 * in.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app406796.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: for action
 * SET_DOWNLOADED it takes the map of AUDIO_CACHE_FILENAME (the one in memory, else read from the
 * file), marks KEY as downloaded to PATH and writes the file. Then it broadcasts SAVED, or ERROR
 * when the file cannot be read or written, with the extras it was started with (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT among them). It is started with startForegroundService, so it runs in
 * the foreground on Android O and later.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Puts the service in the foreground before the intent is queued, using its own
		// notification id.
		AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.KEY");
		String path = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.PATH");
		File file = getFileStreamPath(fileName);
		String result = "SAVED";
		try {
			// When the map is in memory it is changed in place, so AudioCacheService sees the new
			// state and its status listener is called.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				// A file that does not exist yet counts as an empty map, so the first download
				// recorded for a cache file creates it.
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists()) {
					map.readFrom(file);
				}
			}
			// Only the file name of PATH is kept; it must lie in the shared cache directory for
			// getPath to find it again.
			map.setPath(key, path);
			map.setFlag(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			// When the map was read from disk, its capacity may evict older entries as it is
			// loaded, so the written file can hold fewer entries than the old one.
			map.writeTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra is copied, AUDIO_CACHE_FILENAME included, so receivers can tell which cache
		// file was changed.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
