/*
 * Keeps the current AudioCacheMap in `cache` and parks every named map in the static cacheMaps,
 * swapping them through switchFile and setCurrentFile. Loading and saving run in the
 * AudioCacheLoader and AudioCacheSaver services, started by intent; their results come back as
 * local broadcasts to the inner receivers, which clear loadingFileName or savingFileName.
 * queueDownload starts FileDownloader, adds the URI to pendingDownloads and counts it in
 * activeDownloads to hold the foreground notification. Downloader broadcasts then update item
 * state and the progress notification and release that count. The status listener on each map
 * stamps lastUpdateTime, and isCacheDirty compares it with the lastSaveTime set on SAVED to decide
 * whether a save is due.
 */
package net.mivorio.dev260045.app406796;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.mivorio.dev260045.app406796.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps an AudioCacheMap per cache file, starts downloads and shows the download notification
public class AudioCacheService extends Service implements PlaylistLoader
{
	/**
	 * Time of the last status change or load, set by notifyListener and the loader receiver;
	 * isCacheDirty compares it with lastSaveTime.
	 */
	private long lastUpdateTime;
	/**
	 * Set only when the saver reports SAVED for the name held in savingFileName, so a save that
	 * ends with CANCELLED or ERROR leaves the cache dirty.
	 */
	private long lastSaveTime;
	/**
	 * Name under which `cache` is registered in cacheMaps; empty until switchFile picks a file,
	 * and while empty, saves of the current map are skipped.
	 */
	private String currentFileName = "";
	/**
	 * File to load once the save in flight ends; each saver outcome loads it and then clears it,
	 * and loadCache clears it when it is loaded directly.
	 */
	private String nextFileName = "";
	/**
	 * Name of the save in flight, or empty when none; startSaving drops a repeat request for it
	 * and the saver receiver acts only on broadcasts carrying it. onCreate sets it to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the plain load in flight, or empty when none; loadCache drops a repeat request for
	 * it and plain LOADED, CANCELLED and error broadcasts for other names are ignored.
	 */
	private String loadingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Receives every status change after the local broadcast when it is non-null.
	 */
	private PlaylistLoader.StatusListener externalListener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads that currently hold the foreground notification; every queueDownload call counts
	 * one before its checks, and each end of a download releases one.
	 */
	private int activeDownloads;
	/**
	 * URIs of downloads started or reported as downloading; created lazily and set back to null
	 * whenever the last entry is removed, so null means none.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through it, so it stays
	 * inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheMap cache;

	/**
	 * Shared by all instances; startSaving registers a map here and passes only its file name to
	 * the saver. Created lazily as a ConcurrentHashMap, which rejects null keys and values, hence
	 * the checks in putCacheMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	// Count a new download and keep the service in the foreground with the given notification.
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		// Uses the same notification id as the progress updates in FileDownloaderReceiver, so each
		// progress update replaces this notification rather than adding one.
		startForeground(R.id.audio_download_notification, notification);
	}

	// Uncount a download that ended or was not started, and leave the foreground when none remain.
	// Saving before leaving the foreground writes out the status changes from this batch of
	// downloads.
	private void releaseForegroundNotification() {
		activeDownloads--;
		// A release can come for a URI that a DOWNLOADING broadcast added to pendingDownloads
		// without a matching count, so the count is clamped: at 1, two releases give 0, not -1.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A null map removes the entry instead of storing it, and a null or empty name is ignored,
	 * because the concurrent map accepts neither as a key or value.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cache) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}

		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(fileName, cache);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty name, before any map was ever registered, or when none
		// is stored under the name.
		return (((filename != null) && (filename.length() > 0)) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Sets the "notfound_" flag for the name in the "AudioCacheService" preferences;
	 * mergeCacheFile reads the same key to skip files already merged or missing. apply writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putBoolean("notfound_" + fileName, true);
				prefsEditor.apply();
			}
		}
	}

	/**
	 * Registers the map under the name before starting the saver, because the intent carries only
	 * the name.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if ((fileName == null) || (fileName.length() <= 0) || (cache == null)) {return;}
		// A second request for the file being saved is dropped, not queued; a request for a
		// different file replaces savingFileName, so the earlier save's broadcasts are then
		// ignored by the saver receiver.
		if (fileName.equals(savingFileName)) {return;}

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		putCacheMap(fileName, cache);
		saveIntent.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);

		savingFileName = fileName;

		ContextCompat.startForegroundService(this, saveIntent);
	}

	// Files' cache maps are switched into and out of the current cache, but can also remain in memory behind the scenes
	private void setCurrentFile(String fileName, boolean merge) {
		// With no map in memory, a fresh empty map becomes current at once and a load starts; the
		// plain LOADED broadcast calls back here with merge set and picks up whatever map is then
		// registered under the name.
		AudioCacheMap newCache = getCacheMap(fileName);
		if (newCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			putCacheMap(fileName, cache);
			loadCache(fileName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			// Only a different map is merged: mergeFrom runs on the incoming map with the outgoing
			// one as its argument, so entries of the old current map are folded into the new one.
			if (merge && (cache != null) && (newCache != cache)) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Saves the current map under currentFileName only when a status change came after the last
	 * completed save; startSaving ignores the call while currentFileName is empty.
	 */
	private void saveIfChanged() {
		if (isCacheDirty()) {
			long now = System.currentTimeMillis();
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * Sent by queueDownload in place of a download when the file is already on disk, so listeners
	 * get the path without DOWNLOADED.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Strictly greater: an update at 1000 and a save at 900 is dirty, a save at 1200 makes it
	 * clean until the next status change, and equal times count as clean.
	 */
	private boolean isCacheDirty() {return lastUpdateTime > lastSaveTime;}

	/**
	 * Built once on the "audio_cache" channel and reused; queueDownload and the progress handler
	 * only overwrite the content text and progress, so any other setting on the builder carries
	 * into later notifications.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
										  .setContentTitle(getString(R.string.status_downloading))
										  .setCategory(Notification.CATEGORY_SERVICE)
										  .setSmallIcon(android.R.drawable.stat_sys_download)
										  .setTicker("")
										  .setOnlyAlertOnce(true)
										  .setOngoing(true)
										  .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Being a set, adding a URI that is already pending changes nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Saves the current map under the given name, whatever it is; startSaving also registers the
	 * current map under that name, so a SAVE_CACHE for another file stores this map there.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, cache);
	}

	/**
	 * A repeat request for the file already loading is dropped. Unlike saving, this uses
	 * startService, and clears nextFileName when it names the same file.
	 */
	void loadCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0) || fileName.equals(loadingFileName)) {return;}

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);

		loadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);

		loadingFileName = fileName;

		startService(loadIntent);

		if (fileName.equals(nextFileName)) {
			nextFileName = "";
		}
	}

	/**
	 * Bound clients get a binder built around this instance and call its public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() {
		// The broadcast manager is set first, because the receivers below are registered with it;
		// NetworkState and AudioCacheMap are initialised before any download or map work.
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		AudioCacheMap.init(this);

    	notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen and without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
				channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				channel.setShowBadge(false);
				channel.enableLights(false);
				channel.enableVibration(false);
				notificationManager.createNotificationChannel(channel);
		}

		// A fresh map stands in until switchFile names a file; it is not registered in cacheMaps,
		// so switchFile merges it into the first named file.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null, and onDestroy
		// unregisters and nulls it, so registration stays one-to-one.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev260045.app406796.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev260045.app406796.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev260045.app406796.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app406796.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Registering the saver receiver also sets savingFileName to empty, so the first save is
		// not mistaken for a repeat.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		// Likewise sets loadingFileName to empty, so the first load is not dropped by the repeat
		// check in loadCache.
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered before `cache` is cleared, so no broadcast reaches a null map
	 * afterwards.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before saveIfChanged below keeps startSaving from dropping
			// that final save as a repeat of an earlier one.
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while `cache` is still set; its save, if any, takes the map from cacheMaps by name.
		saveIfChanged();

		// The map may stay in the static cacheMaps after this service is gone, so its listeners
		// are detached to stop it calling back into a destroyed instance.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START only brings the service up, running onCreate the
	 * first time. START_NOT_STICKY means the platform does not recreate the service on its own
	 * after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent.getAction();

		if (action.equals("net.mivorio.dev260045.app406796.AudioCache.action.START")) {
		} else if (action.equals("net.mivorio.dev260045.app406796.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFileName; if both are empty,
			// startSaving does nothing.
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					fileName = currentFileName;
				}
			}
			// Saves unconditionally unless ONLY_IF_CHANGED is true, in which case it saves only
			// while isCacheDirty holds.
			if (!intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.ONLY_IF_CHANGED", false) || isCacheDirty()) {
				saveCache(fileName);
			}
		} else if (action.equals("net.mivorio.dev260045.app406796.AudioCache.action.LOAD_CACHE")) {
			// Same fallback to currentFileName as SAVE_CACHE; loadCache ignores an empty name.
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0)) {
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					fileName = currentFileName;
				}
			}
			loadCache(fileName);
		} else if (action.equals("net.mivorio.dev260045.app406796.AudioCache.action.SET_ITEM")) {
			// STATUS must be the exact name of a CacheState constant, because valueOf throws for
			// any other string.
			setItemState(intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI"), CacheState.valueOf(intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATUS")));
		} else if (action.equals("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false; AUTOPLAY_INTENT is optional and is passed
			// on to the downloader when present.
			String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT");

			queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("net.mivorio.dev260045.app406796.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	// Forward any cache status changes to both local clients and external listeners
	private void notifyListener(String fileName, CacheState status) {
		// Stamping the time here marks the cache dirty, so saveIfChanged and ONLY_IF_CHANGED saves
		// pick up this change.
		lastUpdateTime = System.currentTimeMillis();
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.STATUS", status.name());
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcast);

		if (externalListener != null) {
			externalListener.onStatusChanged(fileName, status);
		}
	}

	/**
	 * Tells clients a download finished; sent by the downloader and updater receivers with the
	 * source URI and target path.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Tells clients a cached file was removed from disk.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", fromUri);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Callers pass a URI as fileName, so the FILE extra of this ERROR broadcast carries the item
	 * key.
	 */
	void broadcastErrorMessage(String fileName, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * ERROR with an empty FILE, for failures not tied to one item, such as loads and saves.
	 */
	void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent after a plain load or a merge has been applied in memory.
	 */
	void broadcastLoaded(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sent when a save or plain load in flight is cancelled.
	 */
	void broadcastCancelled(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	// Ensure that the specified cache file is fully merged into the current cache in memory
	public void mergeCacheFile(String fileName) {
		// Asks the loader to load the file with MERGE_AND_DELETE set; nothing happens for the
		// current file or one whose "notfound_" flag is set. The loader receiver does the merge
		// when LOADED arrives.
		boolean notFound = false;

		if (((fileName.length() > 0) && (fileName.length() > 0)) &&
			!fileName.equals(currentFileName)) {
			SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}

			if (!notFound) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);

				loadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);
				loadIntent.putExtra("net.mivorio.dev260045.app406796.extra.MERGE_AND_DELETE", true);

				startService(loadIntent);
			}
		}
	}

	/**
	 * This and the setters below do nothing while no map is current.
	 */
	public void setItemState(String key, CacheState state) {
		if (cache != null) {
			cache.setState(key, state);
		}
	}

	public void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	public void setItemSize(String key, int size) {
		if (cache != null) {
			cache.setSize(key, size);
		}
	}

	public void setItemProgress(String key, int progress, CacheState state) {
		if (cache != null) {
			cache.setProgress(key, progress, state);
		}
	}

	// Start actual download processing
	public boolean queueDownload(final String fromUri, boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// A URI already pending returns true without counting another foreground hold.
		if (isPendingDownload(fromUri)) {return true;}

		Notification notification = getNotificationBuilder()
		  								.setContentText("")
									   	.build();
		// Counted before any check, so every path below either releases this hold or leaves it for
		// the download's outcome broadcast to release.
		showForegroundNotification(notification);

		// Paths: already on disk and no overwrite gives READY, ALREADY_IN_CACHE, release, true;
		// online starts FileDownloader and returns true; no map, empty URI or offline releases and
		// returns false.
		if (cache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				if (!overwrite && cache.isDownloaded(fromUri)) {
					String fromPath = cache.getPath(fromUri);
					File file = new File(fromPath);
					if (file.exists()) {
						cache.setState(fromUri, CacheState.READY); // Ensure state is not "ERROR", etc.
						broadcastAlreadyInCache(fromUri, fromPath);
						releaseForegroundNotification();
						return true;
					}
				}

				if (NetworkState.isConnected()) {
					// Create the cache directory, if not already present
					setItemState(fromUri, CacheState.QUEUED);

					// mkdirs returns false without throwing when the directory already exists.
					File mapDirectory = new File(cache.getDirectory());
					mapDirectory.mkdirs();

					// Build a new path for the file
					String toPath = cache.buildPath(fromUri);
					// Storing the new path first lets TO_PATH below be read back from the map.
					cache.setPath(fromUri, toPath);

					// Start the download
					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					// AUDIO_CACHE_FILENAME tags the request with the cache file current now; the
					// downloader receiver compares it with currentFileName to decide which map
					// records the result.
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", fromUri);
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.TO_PATH", cache.getPath(fromUri));
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", autoplay);
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUDIO_CACHE_FILENAME", currentFileName);
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					downloaderIntent.putExtra("net.mivorio.dev260045.app406796.extra.OVERWRITE", false);

					// text/html is listed as unacceptable, so a page served in place of audio is
					// not treated as the file.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloaderIntent.putStringArrayListExtra("net.mivorio.dev260045.app406796.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					startService(downloaderIntent);

					addPendingDownload(fromUri);
					return true;
				}
			}
		}

		releaseForegroundNotification();
		return false;
	}

	/**
	 * A plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public boolean downloadFile(final String fromUri) {
		return queueDownload(fromUri, false, false, null);
	}

	/**
	 * Only items in QUEUED or DOWNLOADING get a CANCEL request; state and the foreground hold
	 * change later, when the downloader's CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String fromUri) {
		if (cache == null) return;
		if ((fromUri == null) || (fromUri.length() <= 0)) return;

		CacheState state = cache.getState(fromUri);

		if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING))
		{
			Intent downloaderCancelIntent = new Intent("net.mivorio.dev260045.app406796.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			downloaderCancelIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", fromUri);
			downloaderCancelIntent.putExtra("net.mivorio.dev260045.app406796.extra.TIMESTAMP", System.currentTimeMillis());
			downloaderCancelIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUDIO_CACHE_FILENAME", currentFileName);

			startService(downloaderCancelIntent);
		}
	}

	/**
	 * Returns false with no map, an empty URI, no connection, or an item not marked downloaded;
	 * returns true when no path is recorded, changing nothing.
	 */
	public boolean deleteCachedFile(final String fromUri) {
		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) || !NetworkState.isConnected()) {
			return false;
		}

		if (!cache.isDownloaded(fromUri)) {
			return false;
		}

		final String path = cache.getPath(fromUri);
		if ((path == null) || (path.length() <= 0)) {return true;}

		File savedFile = new File(path);

		// An existing file is deleted on FileDeleteTask and the map is updated only in its
		// callback; a missing file just has its flag cleared and state set to READY, with no
		// broadcast.
		if (savedFile.exists()) {
			FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteFinished(boolean result) {
					if (result) {
						cache.setFlag(fromUri, false);
						cache.setState(fromUri, CacheState.READY);
						broadcastDeleted(fromUri, path);
					} else {
						broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			deleter.execute(path);
		} else {
			cache.setFlag(fromUri, false);
			cache.setState(fromUri, CacheState.READY);
		}

		return true;
	}

	/**
	 * With no current map, the lookups below return "", CacheItem.empty(), false, "", false and ""
	 * respectively.
	 */
	public String getFilePath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}

	public CacheItem getCacheItem(String key) {
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}

	public boolean hasItem(String fromUri) {
		return (cache != null) ? cache.hasKey(fromUri) : false;
	}

	public String getItemKey(String fromPath) {
		return (cache != null) ? cache.getKey(fromPath) : "";
	}

	public boolean isDownloaded(String fromUri) {
		return (cache != null) ? cache.isDownloaded(fromUri) : false;
	}

	public String getCacheDirectory() {return (cache != null) ? cache.getDirectory() : "";}

	/**
	 * An empty name is ignored, and switching to the current file changes nothing.
	 */
	public void switchFile(String fileName) {
		if (fileName.length() <= 0) {return;}

		if (cache != null) {
			if (fileName.equals(currentFileName)) {
				return;
			}

			// A named current file is registered and saved before the switch, and the new file
			// then starts without a merge.
			if ((currentFileName != null) && (currentFileName.length() > 0)) {
				putCacheMap(currentFileName, cache);
				saveCache(currentFileName);
			} else {
				setCurrentFile(fileName, true);
				return;
			}
		}

		setCurrentFile(fileName, false /* Don't merge in our file */);
	}

	/**
	 * Installed on every map made current; reports deletions the map makes as DELETED, or as an
	 * error naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String name, String fileName, boolean success) {
			if (success) {
				broadcastDeleted(name, fileName);
			} else {
				broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};

	/**
	 * Installed on every map made current; each status change goes to notifyListener, which also
	 * marks the cache dirty.
	 */
	private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
	   	@Override
        public void onStatusChanged(String result, CacheState state) {
	    	notifyListener(result, state);
	    }
	};

	// Respond to download status broadcasts
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A broadcast is applied to `cache` when it was tagged with the current file or its URI is
		 * already a key there, so downloads for other files stay out of the current map.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String bcIntentFileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.AUDIO_CACHE_FILENAME");
			boolean bcIntentIsForCurrentFile = (bcIntentFileName != null) && bcIntentFileName.equals(currentFileName);

			if ("net.mivorio.dev260045.app406796.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (bcIntentIsForCurrentFile || cache.hasKey(fromUri)) {
						String toPath = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.TO_PATH");

						cache.setState(fromUri, CacheState.DOWNLOADING);

						// Adds the URI even when it was not queued here, so its end later counts
						// as pending; no foreground hold is taken for it.
						addPendingDownload(fromUri);

						Intent dlIngBC = new Intent();
						dlIngBC.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.DOWNLOADING");
						dlIngBC.addCategory(Intent.CATEGORY_DEFAULT);
						dlIngBC.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", fromUri);
						dlIngBC.putExtra("net.mivorio.dev260045.app406796.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(dlIngBC);
					}
				}
			}

			if ("net.mivorio.dev260045.app406796.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (bcIntentIsForCurrentFile || cache.hasKey(fromUri))
					{
						String toPath = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.TO_PATH");

						cache.setFlag(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
						if (autoplay) {
							// The autoplay PendingIntent is fired once the file is marked
							// downloaded; a cancelled PendingIntent is ignored.
							PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Taken before the URI is removed below, since removal would make
						// isPendingDownload return false.
						boolean wasPending = bcIntentIsForCurrentFile || isPendingDownload(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (wasPending) {
							releaseForegroundNotification();
						}
					}

					// Downloads for another cache file are recorded in that file by the updater
					if (!bcIntentIsForCurrentFile) {
						// This also runs when the URI is a key in the current map, so such a
						// download is recorded both here and in its own file.
						String toPath = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.TO_PATH");
						// All of the cache file name, URI and path must be non-empty for the
						// updater request to be sent.
						if (bcIntentFileName != null && !bcIntentFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent =
								new Intent("net.mivorio.dev260045.app406796.AudioCacheUpdater.action.SET_DOWNLOADED",
										   null,
										   AudioCacheService.this.getApplicationContext(),
										   AudioCacheUpdater.class);

							if (intent != null) {
								// Copies every downloader extra, so AUTOPLAY and AUTOPLAY_INTENT
								// go along with the request.
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUDIO_CACHE_FILENAME", bcIntentFileName);
							updaterIntent.putExtra("net.mivorio.dev260045.app406796.extra.KEY", fromUri);
							updaterIntent.putExtra("net.mivorio.dev260045.app406796.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406796.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (bcIntentIsForCurrentFile || cache.hasKey(fromUri)) {
						// Byte counts default to 0 and are cast to int for setProgress, so values
						// above 2147483647 wrap.
						long byteCount = intent.getLongExtra("net.mivorio.dev260045.app406796.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("net.mivorio.dev260045.app406796.extra.TOTAL_BYTES", 0);
						String fileLabel = "";

						// Show only the file name part of the target path
						String toPath = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.TO_PATH");
						// "/music/a.mp3" gives "a.mp3", "C:\x\y.mp3" gives "y.mp3", and a path
						// with neither separator is shown whole.
						if (toPath != null) {
							int slashIdx = toPath.lastIndexOf('/');
							if (slashIdx < 0) {slashIdx = toPath.lastIndexOf('\\');}
							if (slashIdx >= 0) {fileLabel = toPath.substring(slashIdx + 1);}
							else {fileLabel = toPath;}
						}

						Notification notification = getNotificationBuilder()
														.setContentText(fileLabel)
														.setProgress((int) totalBytes, (int) byteCount, false)
														.build();

						// Same id as the foreground notification, so it updates that notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("net.mivorio.dev260045.app406796.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (bcIntentIsForCurrentFile || cache.hasKey(fromUri)) {
						// CANCELLED is recorded for any matching item, but the foreground hold is
						// released only for the current file or a pending URI.
						cache.setState(fromUri, CacheState.CANCELLED);

						if (bcIntentIsForCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							releaseForegroundNotification();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406796.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (bcIntentIsForCurrentFile || cache.hasKey(fromUri)) {
						cache.setState(fromUri, CacheState.ERROR);

						// The downloader's ERROR_MESSAGE is sent as the FILE extra of this ERROR
						// broadcast; without one, an ERROR with an empty FILE is sent.
						String fileTitle = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
						if ((fileTitle != null) && (fileTitle.length() > 0)) {
							Intent errorBC = new Intent();
							errorBC.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.ERROR");
							errorBC.addCategory(Intent.CATEGORY_DEFAULT);
							errorBC.putExtra("net.mivorio.dev260045.app406796.extra.FILE", fileTitle);
							localBroadcastManager.sendBroadcast(errorBC);
						} else {
							broadcastError();
						}

						// Same release rule as CANCELLED: current file or pending URI only.
						if (bcIntentIsForCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							releaseForegroundNotification();
						}
					}
				}
			}
		}
	}

	/**
	 * False for a null key or while no download is pending.
	 */
	boolean isPendingDownload(String key) {
		return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	}

	/**
	 * Acts only on broadcasts for the file in savingFileName. Each outcome clears it and loads
	 * nextFileName if one is set. Only SAVED stamps lastSaveTime, so the cache stays dirty after
	 * CANCELLED or ERROR.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();

					Intent saveBC = new Intent();
					saveBC.setAction("net.mivorio.dev260045.app406796.AudioCache.broadcast.SAVED");
					saveBC.addCategory(Intent.CATEGORY_DEFAULT);
					saveBC.putExtra("net.mivorio.dev260045.app406796.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(saveBC);

					savingFileName = "";

					if ((nextFileName != null) && (nextFileName.length() > 0)) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					savingFileName = "";

					if ((nextFileName != null) && (nextFileName.length() > 0)) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if ((nextFileName != null) && (nextFileName.length() > 0)) {
						loadCache(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Merge loads and plain loads are handled apart: a MERGE_AND_DELETE result replaces the
	 * current map with the merged one, while a plain one is applied only for loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					if (intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.MERGE_AND_DELETE", false)) {
						// The loaded file's map must already be registered under its name; with
						// none, the broadcast is dropped before any delete or flag.
						if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
							AudioCacheMap mergeCache = getCacheMap(fileName);
							if (mergeCache != null) {
								if (mergeCache != null) {
									mergeCache.deleteListener = deleteListener;
									mergeCache.statusListener = statusListener;
									if ((mergeCache != cache) && (cache != null)) {
										mergeCache.mergeFrom(cache);
									}

									// The merged map becomes current and is registered under
									// currentFileName, so it takes over that name.
									cache = mergeCache;

									putCacheMap(currentFileName, cache);
								}

								// The merged file sits in the app's private files directory and is
								// removed asynchronously, ignoring the result; the "notfound_"
								// flag then stops mergeCacheFile from loading it again.
								File mergedFile = getFileStreamPath(fileName);
								final String path = mergedFile.getAbsolutePath();
								if (mergedFile.exists()) {
									FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteFinished(boolean result) {
										}
									});
									deleter.execute(path);
								}
								markNotFound(AudioCacheService.this, fileName);
							} else {
								return;
							}

							// The merged file's own entry is dropped from cacheMaps, since its
							// contents now live in the current map.
							if ((fileName != null) && (fileName.length() > 0)) {
								if (cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
							}

							// Marks the merged contents dirty, so the next save writes them under
							// currentFileName.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(loadingFileName)) {
						// A plain load is applied, as the current file, only when it is the load in
						// flight; loads for a file switched away from are ignored.
						setCurrentFile(fileName, true);

						// Matches what loadCache does, so the same file is not loaded again after
						// the next save.
						if (fileName.equals(nextFileName)) {
							nextFileName = "";
						}

						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				// A missing merge source is flagged, so mergeCacheFile skips it from then on; a
				// missing plain load is reported as an error only when it is the load in flight.
				if (intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.FILENAME");
				// Errors from merge loads are ignored; plain load errors count only when they
				// match loadingFileName.
				if (!intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.MERGE_AND_DELETE", false)) {
					if ((fileName != null) && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED fires
	 * autoplay and always broadcasts DOWNLOADED, and releases the foreground hold only for a
	 * pending key. CANCELLED and ERROR release only for a pending key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String toPath = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Releasing only for pending keys keeps activeDownloads in step with the holds
					// taken here.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, toPath);

						releaseForegroundNotification();
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.KEY");
				if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					releaseForegroundNotification();
				}
			} else if ("net.mivorio.dev260045.app406796.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.KEY");
				if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					releaseForegroundNotification();
				}
			}
		}
	}

}
