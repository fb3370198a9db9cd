package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app406796.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app406796.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app406796.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio78131_PlaylistManager extends IntentService {
	/**
	 * Status is persisted under this preferences file so the static getters can read it from any
	 * context, even when no instance of this service exists.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager";
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.";

	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.SAVE";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance; other classes reach it through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These three are touched by onStartCommand and onDestroy on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;

	/**
	 * Returns the broadcast action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns an intent to load the playlist specified by filename.
	 *
	 * @param context the context for the intent
	 * @param playlistFilename name or full path of playlist file
	 * @return the intent
	 */
	static Intent loadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio78131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to one day.
		long maxAge = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	/**
	 * Sets status and saves it in shared preferences
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_KEY, this.status);
	}

	public Radio78131_PlaylistManager() {
		super("Radio78131_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the status of the PlaylistManager.  Note that this 
	 * is not the same as the status of the Playlist.
	 * @param contextWrapper the context wrapper
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reports UNKNOWN.
			if (prefs.contains(STATUS_KEY)) {
				String status = prefs.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	/**
	 * Returns true if and only if the playlist is currently loading or expanding.
	 * @param contextWrapper the context wrapper
	 * @return true if loading or expanding, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio78131_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if and only if the playlist is currently saving or expanding.
	 * @param contextWrapper the context wrapper
	 * @return true if saving or expanding, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio78131_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if and only if the playlist is currently expanding.
	 * @param contextWrapper the context wrapper
	 * @return true if expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio78131_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Loads the playlist from file unless it is older than maxAge.
	 *
	 * @param playlistFilename filename or full path of playlist to load
	 * @param maxAge maximum age in milliseconds, or 0 for no limit
	 * @return Playlist, if successful, null if not
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, playlistFilename);
				// On cancel, no status is set here and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: timestamp 1,000, now 5,000 and maxAge 3,000 give age 4,000, so the
					// result is STALE and null. A negative age, where the timestamp is later than
					// now, also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// loaded playlist is old or appears to be old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only fresh playlists reach AudioService; stale ones return null.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch has to stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Broadcasts playlist saved event.
	 * @param filename filename or full path to where the playlist was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	/**
	 * Broadcast an error indicating that the playlist is not loaded, expanded or saved.
	 * @param filename filename if loading or saving
	 * @param playlistId playlist id if expanding
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from the status at the time of sending, such as ERROR_SAVING
		// or CANCELLED_LOADING.
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	/**
	 * Sets a preference for this class.
	 * @param key the preference KEY
	 * @param value the preference value
	 */
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call elsewhere sees the new value
				// once this returns.
				editor.commit();
			}
		}

	}

	/**
	 * Sets the current playlist.
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to file. 
	 * @param p the playlist
	 * @param filename filename or full path of where to save.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean ok = true;
		// A null playlist or a null or empty filename never creates a loader and ends in
		// ERROR_SAVING plus an error broadcast.
		if (p == null) {
			ok = false;
		} else if (filename == null || "".equals(filename)) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy and a cancel request reach the loader doing this
			// save.
			playlistLoader = new PlaylistLoader(p);

			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Status is SAVED before the broadcast, so receivers that check getStatus see
					// it.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone. Otherwise, a loader still pending or
		// running is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}


	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 1000*60*60*24 = 86,400,000
				// ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

			
				Playlist playlist = null;
				String broadcastAction = null;
				Intent intentToBroadcast = null;

				// A null or empty filename fails with ERROR_LOADING without creating a loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge); 
					// Cancellation wins over a result: a playlist loaded just before a cancel is
					// dropped and never becomes current.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcastAction = BROADCAST_PLAYLIST_LOADED;
							intentToBroadcast = new Intent();
							intentToBroadcast.setAction(broadcastAction);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist get this
							// playlist.
							setCurrentPlaylist(playlist);
							intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
					} else {
						broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
						intentToBroadcast = new Intent();
						intentToBroadcast.setAction(broadcastAction);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING
						// set by loadPlaylist.
						intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentToBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the current playlist. With none, it ends in ERROR_EXPANDING
				// with no id.
				Playlist playlist = Radio78131_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				boolean expanded = false;

				if (playlist != null) {
					playlistId = playlist.id;
					// Missing extras give id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one keeps the flag, and
					// savePlaylist then ends in ERROR_SAVING.
					boolean saveAfter = "".equals(saveFilename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// build the playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistBuilder = new PlaylistBuilder(playlist.id, 
										playlist.name);
								if (playlistBuilder != null) {
									String[] files = resources.getStringArray(fileResId);
									String[] titles = resources.getStringArray(titleResId);
									String[] descriptions = resources.getStringArray(descriptionResId);
									String[] trackTypes = resources.getStringArray(trackTypeResId);
									PlaylistBuilder b = playlistBuilder;
									// The builder takes only id and name, so the remaining
									// metadata is copied over.
									b.summary = playlist.summary;
									b.format = playlist.format;
									b.description = playlist.description;
									b.category = playlist.category;
									b = b.addTracks(files, titles, descriptions, trackTypes);
									Playlist p = b.build();
									expandedPlaylist = p;
									expanded = expandedPlaylist != null;
								}
							}
						}
					}
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							String broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(broadcastAction);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as after a load.
							setCurrentPlaylist(expandedPlaylist);
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						boolean continuing = saveAfter && expanded;
						if (continuing) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, this ends in ERROR_SAVING.
				savePlaylist(Radio78131_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} 
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// stopSelf with no id stops the service regardless of other pending start requests.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
