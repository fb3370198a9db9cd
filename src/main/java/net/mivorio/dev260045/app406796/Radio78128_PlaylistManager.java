/*
 * Runs playlist jobs for the app on an IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it. The
 * result is kept in the static currentPlaylist, so it outlives each service instance and other
 * classes can read it, and each outcome is sent as a local broadcast. Load or expand must come
 * before save or expand, since those read currentPlaylist. CANCEL is handled in onStartCommand on
 * the main thread, so it can flag a running loader or builder. Every status change goes to a
 * volatile field and to SharedPreferences, so the static readStatus helpers can see progress from
 * another component.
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

public class Radio78128_PlaylistManager extends IntentService {

	/**
	 * Actions are built from getPrefix(), but the extras below use a different fixed prefix, so
	 * receivers should match these constants rather than rebuild the strings.
	 */
	public static final String LOAD_PLAYLIST_ACTION = getPrefix()	+ "action.LOAD";
	public static final String SAVE_PLAYLIST_ACTION = getPrefix()	+ "action.SAVE";
	public static final String EXPAND_PLAYLIST_ACTION = getPrefix()	+ "action.EXPAND";
	public static final String CANCEL_ACTION = getPrefix() 			+ "action.CANCEL";

	public static final String FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
	public static final String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with the local manager in
	 * this process get them.
	 */
	public static final String PLAYLIST_SAVED_ACTION = getPrefix() 	+ "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION	 = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_ACTION = getPrefix()			+ "broadcast.ERROR";

	/**
	 * Assigned in onCreate and used by every broadcast, so no broadcast may be sent before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never reset, so once it is set this instance treats later loads and
	 * expands as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance between intents; getCurrentPlaylist and
	 * setCurrentPlaylist read and replace it directly.
	 */
	private static Playlist currentPlaylist;

	public Radio78128_PlaylistManager() {
		super("Radio78128_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String singleFileName) {
		final Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio78128_PlaylistManager.class);
		intent.putExtra(FILENAME, singleFileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return "net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * IntentService calls this on its worker thread with one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

				// With a null or empty file name nothing is read: the status becomes ERROR_LOADING
				// and an error broadcast goes out.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

					// After loading, check if cancelled.
					if (!cancelled && //
							(loader == null || !loader.isCancelled()) && //
							(expander == null || !expander.isCancelled())) {

						// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING;
						// the broadcast below carries status.name() so receivers can tell these
						// apart.
						if (loadedPlaylist != null) {

							if (loadedPlaylist != null) {

								final Intent returnIntent = new Intent();
								returnIntent.setAction(PLAYLIST_LOADED_ACTION);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist in response already gets the new playlist.
								currentPlaylist = loadedPlaylist; // Set directly

								returnIntent.putExtra(FILENAME, fileName);
								returnIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(returnIntent);
							}

						} else {
							final Intent returnIntent = new Intent();
							returnIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							returnIntent.putExtra(STATUS, status.name());
							returnIntent.putExtra(FILENAME, fileName);
							broadcastManager.sendBroadcast(returnIntent);
						}

					} else {
						// A cancelled load is reported as ERROR_ACTION with CANCELLED_LOADING, and
						// currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;

					// All four ids must be supplied. A missing extra yields 0, and 0 names no
					// resource that getStringArray can load.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

					final String fileName = intent.getStringExtra(FILENAME);
					// Only an empty name turns saving off. If FILENAME is missing and
					// SAVE_AFTER_EXPANDING is true, saving is still tried and savePlaylist reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					// Check if cancelled before expanding.
					if (!cancelled && loadedPlaylist != null) {

						final Resources res = getResources();
						if (res != null) {

							// Kept in a field so a CANCEL arriving in onStartCommand can stop the
							// build. It starts from the loaded playlist's id and name.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {

								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// Expand existing play list with values from resources
								expander.category = loadedPlaylist.category;
								// Together with category above, these copy the fields the builder
								// constructor does not take, so the expanded playlist keeps the
								// loaded one's metadata.
								expander.summary = loadedPlaylist.summary;
								expander.description = loadedPlaylist.description;
								expander.format = loadedPlaylist.format;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}

					} else {
						// Cancelled before any work: it returns at once, without changing
						// currentPlaylist or telling AudioService.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}

					// After expanding, check if cancelled.
					if (expander == null || !expander.isCancelled()) {

						// newPlaylist is still null here only when getResources() returned null.
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Tell service that playlist is expanded
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {

								final Intent returnIntent = new Intent();
								returnIntent.setAction(PLAYLIST_EXPANDED_ACTION);
								returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast, for the same reason as in the load
								// branch.
								currentPlaylist = newPlaylist; // Set directly

								returnIntent.putExtra(PLAYLIST_ID, newPlaylist.id);

								broadcastManager.sendBroadcast(returnIntent);
							}

							// The save runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
							if (saveAfterExpanding) {

								savePlaylist(newPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is in currentPlaylist; if none is loaded or the name is null or
				// empty, savePlaylist reports ERROR_SAVING.
				final String fileName = intent.getStringExtra(FILENAME);
				final Playlist loadedPlaylist = currentPlaylist;
				savePlaylist(loadedPlaylist, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the file opened, was neither cancelled nor failed, and passed
	 * the age check. Otherwise it returns null with the status showing why. After a cancel the
	 * status stays LOADING, and the caller then reports CANCELLED_LOADING. The loader is kept in a
	 * field so CANCEL and onDestroy can reach it.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open so the time spent loading does not add to the file's age.
				final long nowMillis = System.currentTimeMillis();
				loader.open(this, fileName);

				Playlist newPlaylist = null;
				// After loading, check if cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with the default max of 86,400,000 ms and a file stamped 90,000,000
					// ms before now, the age exceeds the max, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also STALE.
					// A max of 0 skips the check.
					long fileAgeMillis = nowMillis - loader.timestamp;

					// Reject the playlist if it is too old
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);

					} else {

						newPlaylist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						// Tell service that playlist is loaded and can be
						// played
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return newPlaylist;

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Writes through a PlaylistLoader wrapped around the playlist. It replaces the loader field,
	 * which is why onDestroy looks at the SAVING status before cancelling.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String fileName) {
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

		} else {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(fileName);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included; file name and playlist id are added only when non-null,
	 * so receivers must allow for either being absent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * SharedPreferences is updated along with the field so static readers in other components see
	 * the status. commit() writes synchronously, so the new value is stored before the next step
	 * runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void writeStatus(final String propName, final PlaylistStatus value) {
		final SharedPreferences sharePrefs = getSharedPreferences("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager", Context.MODE_PRIVATE);
		if (sharePrefs != null) {
			final SharedPreferences.Editor edit = sharePrefs.edit();
			if (edit != null) {
				edit.putString(propName, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharePrefs = ctxWrapper.getSharedPreferences("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager", Context.MODE_PRIVATE);
		if (sharePrefs != null && sharePrefs.contains("STATUS")) {
			final String name = sharePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(name);
		}
		return stat;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper) {
		final PlaylistStatus readStatus = readStatus(ctxWrapper);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus readStatus = readStatus(ctxWrapper);
		return readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving here too, since an expand may end with a save.
	 */
	static boolean isSaving(final ContextWrapper ctxWrapper) {
		final PlaylistStatus readStatus = readStatus(ctxWrapper);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * CANCEL is handled here because onHandleIntent would only see it after the running job ends.
	 * Setting the flags now lets a load or expand in progress notice the cancel.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is not cancelled, so a save in progress can
		// finish.
		if (status != PlaylistStatus.SAVING && //
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
