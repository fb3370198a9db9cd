/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the loaded one plus four string-array resources, and SAVE writes the
 * loaded playlist to a file. Callers start it with intents, and createLoadIntent builds the LOAD
 * one. They learn the outcome through local broadcasts carrying a status name, filename or
 * playlist id. The loaded playlist lives in a static field, so EXPAND and SAVE need a prior LOAD
 * or setLoadedPlaylist. Every status change is also written to a private preferences file that
 * readStatus and the is... helpers read back, while CANCEL is handled in onStartCommand on the
 * main thread.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving playlists.
 */
 public class Radio78141_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string below starts with this prefix, and getActionPrefix exposes
	 * it so receivers can match on it.
	 */
	private static final String ACTION_PREFIX =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.";
	private static final String PREFS_NAME =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions, and the FILENAME, STATUS and PLAYLIST_ID
	 * keys appear both in incoming intents and in outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist that is currently loaded
	private static Playlist loadedPlaylist;
	/**
	 * Last value set by setStatus; broadcastError copies its name into every ERROR broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Local broadcast manager used for sending messages
	private	 LocalBroadcastManager broadcastManager;

	/**
	 * loader and expander are assigned on the worker thread but cancelled from onStartCommand or
	 * onDestroy on the main thread, hence volatile; savePlaylist also reuses loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so once set every later LOAD or
	 * EXPAND handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Radio78141_PlaylistManager() {
		super("Radio78141_PlaylistManager");
	}

	/**
	 * Generates and returns an Intent that will cause PlaylistManager to
	 * load a playlist in a file.
	 */
	static Intent createLoadIntent(Context ctx,
								   String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				ctx, Radio78141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read; without this extra onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the prefix for PlaylistManager intent actions.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Loads the given playlist from a file. If maxAgeMillis is positive and
	 * the file is older than that (or dated in the future), the playlist is
	 * not read and the status is set to STALE.
	 * Returns the Playlist object that was loaded. On error, returns null
	 * and sets the status to a value indicating the error.
	 */
	private Playlist loadPlaylist(String filename,
								  long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dateMillis = loader.timestamp,
							ageMillis = currentTime - dateMillis;
					// With the default of 86,400,000 ms, a file stamped 25 hours ago gives
					// ageMillis 90,000,000 and is STALE, and a future timestamp gives a negative
					// age and is also STALE; with maxAgeMillis 0 neither test applies.
					if (maxAgeMillis > 0 &&
							(ageMillis < 0 || ageMillis > maxAgeMillis)) {
						// File exists, but it is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Status becomes FRESH and AudioService is told only after read returns
						// without throwing.
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException dnfEx) {
				// A missing file gets its own NOT_FOUND status, separate from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Returns the value of PlaylistStatus that was last captured in the
	 * status preference file when PlaylistManager ran.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusStr = prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			// An absent key or null preferences yields UNKNOWN; valueOf throws
			// IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so every broadcast helper can use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses this field for the
		// write; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist newPlaylist = null;
			final String action = intent.getAction();
			String playlistId = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// one day.
				final long MILLIS_PER_HOUR = 1000 * 60 * 60,
						MAX_AGE_MILLIS = MILLIS_PER_HOUR * 24;
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLIS);
				// A missing or empty filename fails before any file access, and the ERROR
				// broadcast carries neither filename nor playlist id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked whatever loadPlaylist returned, so a cancel
					// overrides a successful read and the playlist is not stored.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					} else if (newPlaylist != null) {
						// Loaded it
						if (newPlaylist != null) {
							// Broadcast that playlist was loaded
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_LOADED);
							resultIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful, uncancelled
							// load.
							loadedPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// Without cancellation a null playlist means the status is STALE,
						// NOT_FOUND or ERROR_LOADING, and the status extra tells receivers which.
						Intent resultIntent = new Intent();
						resultIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy of the static field, so a concurrent setLoadedPlaylist cannot swap
				// the playlist partway through.
				final Playlist thisPlaylist = loadedPlaylist;
				if (thisPlaylist != null) {
					playlistId = thisPlaylist.id;
					// All four array ids default to 0, which is not a valid resource id, so
					// callers must supply each of them.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a missing one passes this test, and
					// if SAVE_AFTER_EXPANDING is true savePlaylist then reports ERROR_SAVING.
					final boolean save =
							!"".equals(saveFilename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// A CANCEL received before this point ends the request without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand the playlist
							expander =
									new Playlist.PlaylistBuilder(thisPlaylist.id,
											thisPlaylist.name);
							if (expander != null) {
								String files[] =
										res.getStringArray(filesResId);
								String titles[] =
										res.getStringArray(titlesResId);
								String descriptions[] =
										res.getStringArray(descriptionsResId);
								String trackTypes[] =
										res.getStringArray(trackTypesResId);
								// The new playlist keeps the loaded one's id, name and these four
								// fields, and its tracks come from the four arrays passed to
								// addTracks.
								expander.description = thisPlaylist.description;
								expander.category = thisPlaylist.category;
								expander.summary = thisPlaylist.summary;
								expander.format = thisPlaylist.format;
								newPlaylist = expander.addTracks(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					} else {
						newPlaylist = null;
					}
					// A cancel arriving from onStartCommand during building takes priority over
					// any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// Expanded it
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Broadcast that playlist was expanded
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or ERROR.
						if (save) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND without a loaded playlist fails, and neither filename nor id is
					// broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING if nothing is loaded or
				// the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				// Save the playlist that's currently loaded
				savePlaylist(getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore this here - taken care of in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time on its worker thread, so CANCEL is
			// acted on here, on the main thread, rather than waiting behind the current job.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on and queued for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was set just before the call, so callers must call setStatus
		// first.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		savePreference(STATUS_KEY, status);
	}

	private void savePreference(String key, PlaylistStatus pStatus) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, pStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Saves the playlist to the given file and broadcasts whether it was
	 * saved or an error occurred.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails without touching the loader field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds a writer for this playlist, and onDestroy's SAVING check
			// keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Lets other code install a playlist that EXPAND and SAVE then use without a LOAD.
		loadedPlaylist = playlist;
	}

	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns true if the last recorded status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last recorded status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so callers need no service instance.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the last recorded status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

}
