/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the action. Load reads a file through a
 * loader and checks its age. Expand builds a new playlist from the seed held in the static
 * currentPlaylist plus four resource string arrays, optionally saving it. Save writes
 * currentPlaylist. Each stage is recorded by setStatus, both in a volatile field and in private
 * shared preferences, so readStatus and the isLoading/isSaving helpers can query progress from any
 * context, while cancel requests reach the running work through onStartCommand.
 */
package net.mivorio.dev260045.app406796;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78094_PlaylistManager extends IntentService
{
	// Actions we respond to
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Parameters for those actions
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast to indicate successful load
	public static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Broadcast to indicate successful expansion
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// Broadcast to indicate successful saving
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Broadcast for a general error
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Create an intent to load an existing playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio78094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist only marks a file
		// stale when maxAgeMillis is greater than 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 *
	 * @return The common prefix of this service's action strings
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Static, so it outlives a single service instance. Expand uses it as its seed and save writes
	 * it. Successful loads and expansions replace it, and setCurrentPlaylist can set it from
	 * outside.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the main thread in onStartCommand and onDestroy and read on the
	 * worker thread in onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends its name so receivers can
	 * tell which stage failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Constructor
	 */
	public Radio78094_PlaylistManager() { super("Radio78094_PlaylistManager"); }
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here, on the main thread, before super queues the intent.
		// onHandleIntent processes intents one at a time, so a queued cancel would only be seen
		// after the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any pending or running loader or
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel any loader or expander operations in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// Cancel all but saving
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Parse the parameters
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent, but createLoadIntent always
				// supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation seen after loading, whether from the flag, the loader or
					// the expander, wins over the result. A playlist already read is then dropped
					// and not stored as currentPlaylist.
					boolean loaderStopped = playlistLoader != null ? playlistLoader.isCancelled() : false;
					boolean expanderStopped = playlistExpander != null ?
							playlistExpander.isCancelled() : false;
					if (cancelled || loaderStopped || expanderStopped) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored only on a successful, uncancelled load, so a following
								// expand request seeds from it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Must not have found or couldn't load the specified file
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS carries the reason set in loadPlaylist: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else { // Failed to get a filename
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}


			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Parse the parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving here. A null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist seedPlaylist = currentPlaylist;
				String seedPlaylistId = null;
				Playlist playlist = null;

				// With no prior load or setCurrentPlaylist, there is no seed and expansion fails
				// at once with ERROR_EXPANDING.
				if (seedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					seedPlaylistId = seedPlaylist.id;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.id);
						return;
					} else if (seedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks or build runs.
							playlistExpander = new Playlist.PlaylistBuilder(
									seedPlaylist.id,
									seedPlaylist.name);
							if (playlistExpander != null) {
								// Load the Resource String arrays
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the seed's metadata so the expanded playlist keeps its
								// id, name, description, category, summary and format; only the
								// tracks come from the resource arrays.
								playlistExpander.description = seedPlaylist.description;
								playlistExpander.category = seedPlaylist.category;
								playlistExpander.summary = seedPlaylist.summary;
								playlistExpander.format = seedPlaylist.format;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes )
										.build();
							}
						}
					}

					// Checked after build, so a cancel that lands during addTracks reports
					// CANCELLED_EXPANDING instead of success.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the playlist service
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the seed, so a later save request
							// writes the expanded version.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist overwrites the EXPANDED status with SAVING, then SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, seedPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Parse the parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens, is not cancelled or failed, and is fresh
	 * enough; otherwise it returns null, with status holding STALE, NOT_FOUND or ERROR_LOADING.
	 * When cancelled it leaves status at LOADING for onHandleIntent to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned to the field before opening, so a cancel from onStartCommand can reach it
		// during open.
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus loadStatus = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageInMillis = now - playlistLoader.timestamp;
					// A negative age means the stored timestamp is in the future. Example: maxAge
					// 86,400,000 ms and a file stamped two days ago gives age 172,800,000, which
					// exceeds the limit, so the result is STALE and the file is not read.
					if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify the playlist service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is a subclass of
				// it.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (loadStatus != null) {
				setStatus(loadStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reuses the playlistLoader field with a loader wrapping the playlist. While the status is
	 * SAVING, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private final static String PREFERENCES_NAME =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private final static String PREF_STATUS_NAME = "STATUS";

	/**
	 * The status is stored in memory and in preferences, so readStatus in other components sees
	 * every stage change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS_NAME, status);
	}
	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Helper methods to check the status of the playlist manager
	 *
	 * @return true if the action is in progress else false
	 */
	static boolean isLoading(ContextWrapper currentActivity) {
		PlaylistStatus status = readStatus(currentActivity);
		// Counts EXPANDING as loading too; isSaving likewise treats EXPANDING as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper currentActivity) {
		return readStatus(currentActivity) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper currentActivity) {
		PlaylistStatus status = readStatus(currentActivity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static PlaylistStatus readStatus(ContextWrapper currentActivity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = currentActivity.getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		// Gives UNKNOWN when nothing has been stored yet. Stored values come from status.name() in
		// saveStatus, which valueOf maps back to the constant.
		if (settings != null && settings.contains(PREF_STATUS_NAME)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS_NAME,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

		/**
		 * Sets the current playlist.
		 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code supply the seed for expand and the playlist for save without going
		// through a load.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

}
