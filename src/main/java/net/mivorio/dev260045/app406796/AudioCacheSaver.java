/*
 * Saves one in-memory cache map to disk on the IntentService worker thread and reports SAVED or
 * ERROR as the suffix of a local broadcast action. startInForeground is shared with
 * AudioCacheUpdater, so both keep their foreground notification on the same channel and differ
 * only in notification id.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds for FILENAME to that file in the app's
 * private files, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 * The broadcast carries FILENAME. It is started with startForegroundService, so it runs in the
 * foreground on Android O and later.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called before super queues the intent, so the service enters the foreground right after
		// startForegroundService, as Android O requires; it leaves the foreground when the
		// IntentService stops itself.
		startInForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Puts a cache service started with startForegroundService in the foreground on Android O and
	 * later. The "audio_cache" channel is created by AudioCacheService, which starts these services.
	 */
	static void startInForeground(Service service, int notificationId) {
		// Below O the services run as ordinary background services and show no notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(notificationId,
					new NotificationCompat.Builder(service, "audio_cache")
							.setContentTitle(service.getString(R.string.status_saving_cache))
							.setSmallIcon(android.R.drawable.stat_sys_download_done)
							.build());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
		// The map is written while other threads may update it; writeTo holds the map's lock, so
		// no update can slip in during the write.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				// The whole file is replaced with the map's current contents.
				map.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
