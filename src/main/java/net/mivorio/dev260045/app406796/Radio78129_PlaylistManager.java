/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, so the static
 * helpers such as isLoadingOrExpanding can query progress from other components through
 * readStatus. The loaded or expanded playlist lives in a static field that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE act on that field, so it must be
 * filled by a LOAD or by setCurrentPlaylist first. CANCEL is handled in onStartCommand on the main
 * thread, which flags the in-flight loader or expander while the worker thread is busy.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78129_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.";
	private final static String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.";

	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast action names sent through LocalBroadcastManager, so only receivers registered in
	 * this process get them; getActionPrefix exposes the shared prefix for matching.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Set to true by CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
	 * name, so setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held so that onStartCommand and onDestroy can mark the running job cancelled from the main
	 * thread; savePlaylist replaces it with a writing loader.
	 */
	private volatile Playlist.PlaylistLoader currentLoader;
	private volatile Playlist.PlaylistBuilder currentExpander;

	private static final String PLAYLIST_MANAGER_PREFERENCES = "net.mivorio.dev260045.app406796.Radio78129.PlaylistManager";
	private final static String STATUS_PREFERENCE = "STATUS";

	/**
	 * Static so the playlist outlives this service instance and is shared with callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio78129_PlaylistManager() {
		super("Radio78129_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so loads started from this
	 * intent never end as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio78129_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. On cancel no
	 * status is written here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long max_age_ms) {
		Playlist result = null;

		PlaylistStatus finalStatus;

		currentLoader = new Playlist.PlaylistLoader();
		if (currentLoader != null) {

			try {
				// Taken before open so the age is measured from when the load began.
				long now = System.currentTimeMillis();

				currentLoader.open(this, filename);

				if (!currentLoader.isCancelled() && !currentLoader.hasFailed()) {
					long age = now - currentLoader.timestamp;
					// With max_age_ms 86,400,000 and a file timestamp two hours old, age is
					// 7,200,000, so the file is read; a timestamp in the future gives a negative
					// age and ends as STALE.
					if (max_age_ms <= 0 || ((age >= 0) && (age <= max_age_ms))) {
						result = currentLoader.read(this);

						finalStatus = PlaylistStatus.FRESH;
						setStatus(finalStatus);

						// AudioService is told about the playlist only after the status has become
						// FRESH.
						AudioService.onPlaylistLoaded(result);
					} else {
						finalStatus = PlaylistStatus.STALE;
						setStatus(finalStatus);
					}
				} else if (currentLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				finalStatus = PlaylistStatus.NOT_FOUND;
				setStatus(finalStatus);
			} catch (IOException e) {
				e.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(finalStatus);
			}
		}

		return result;
	}

	/**
	 * Static so any component with a context can read the persisted progress without binding; with
	 * no stored value it returns UNKNOWN. valueOf throws for a string that is not a PlaylistStatus
	 * constant name, and setStatus stores only status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE)) {
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell a cancellation from an error; the
	 * filename and the playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously, so other components can read the new status as soon as this
	 * returns.
	 */
	private void writeStatusPreference(String prefName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. A successful write returns early, so the
	 * ERROR_SAVING tail runs only for invalid input or an IOException.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if ((currentPlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			currentLoader = new Playlist.PlaylistLoader(currentPlaylist);
			if (currentLoader != null) {
				try {
					currentLoader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together so the in-process value and the persisted
	 * value agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPreference(STATUS_PREFERENCE, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static queries read the persisted status rather than the instance field, so they work
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, before any intent is handled, because every broadcast goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write is not interrupted; otherwise a
		// pending or running loader is marked CANCELLED. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (currentLoader != null && (currentLoader.isPending() || currentLoader.isRunning())) {
				currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (currentExpander != null && (currentExpander.isPending() || currentExpander.isRunning())) {
			currentExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first so that isLoadingOrExpanding reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default max age is 24 hours, 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (currentLoader != null && currentLoader.isCancelled())
							|| (currentExpander != null && currentExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes the current one before the broadcast, so
							// receivers that call getCurrentPlaylist see it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					// The four ids name parallel string-array resources that feed addTracks; an
					// absent extra reads as 0, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save runs only when the flag is set and the filename is not the empty
					// string; a null filename passes this check and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// Checked once before any resource is read, so a CANCEL that arrived earlier
					// skips the expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							currentExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);

							if (currentExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the input's metadata, and its tracks
								// come only from the resource arrays.
								currentExpander.description = inputPlaylist.description;
								currentExpander.category = inputPlaylist.category;
								currentExpander.summary = inputPlaylist.summary;
								currentExpander.format = inputPlaylist.format;
								playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// An expander cancelled during the build wins over a built playlist.
					if (currentExpander != null && currentExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// The order is: EXPANDED, then AudioService is notified, then the current
						// playlist is replaced and broadcast, then the optional save moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, but only when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when an intent is delivered, so CANCEL acts at once instead of
	 * waiting in the queue behind the running job. The intent still goes to super, which queues
	 * it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (currentLoader != null) {
					currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (currentExpander != null) {
					currentExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
