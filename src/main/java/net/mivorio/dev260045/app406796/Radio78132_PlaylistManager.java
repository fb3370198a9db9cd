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
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. ACTION_CANCEL is the exception: it is handled on the main thread in
 * onStartCommand. Results go out as local broadcasts, and each status change is also persisted to
 * shared preferences.
 */
public class Radio78132_PlaylistManager extends IntentService {
	private static final String PREFIX="net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.";
	private static final String EXTRA_PREFIX="net.mivorio.dev260045.app406796.PlaylistManager.extra.";

	// Broadcast actions
	private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	/**
	 * Broadcasted after successfully loading a playlist file.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Broadcasted after failing to load a playlist file.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcasted after the current playlist is expanded.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Broadcasted when the playlist is saved to disk.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Broadcasted when an error happens.
	 */
	public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * If maxAgeMilliseconds is 0 the file is always loaded.  Otherwise it is only loaded if the file
	 * was updated at most maxAgeMilliseconds ago.
	 *
	 * Required extra: PlaylistManager.EXTRA_FILENAME string:	fully-qualified path to playlist file
	 * Optional extra: PlaylistManager.EXTRA_MAX_AGE_MILLISECS: long: maximum age of the file in milliseconds.
	 */
	static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Expands the current playlist with the track arrays given in the extras.
	 *
	 * Optional extra: PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING boolean: whether to save playlist file after expanding
	 * Optional extra: PlaylistManager.EXTRA_FILENAME string:	fully-qualified path to playlist file
	 * Required extra: PlaylistManager.EXTRA_FILES_RES_ID: int: resource id of an array containing all file names for the playlist
	 * Required extra: PlaylistManager.EXTRA_TITLES_RES_ID: int: resource id of an array containing all track titles for the playlist
	 * Required extra: PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID: int: resource id of an array containing all track descriptions for the playlist
	 * Required extra: PlaylistManager.EXTRA_TRACK_TYPES_RES_ID: int: resource id of an array containing all track types for the playlist
	 */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Saves the current playlist to a file.
	 *
	 * Required extra: PlaylistManager.EXTRA_FILENAME string: fully-qualified path to playlist file
	 */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
		// Required extra: PlaylistManager.EXTRA_FILENAME: fully-qualified path to playlist file

	/**
	 * Cancels the ACTION_LOAD or ACTION EXPAND operations.
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
		// No extras

	// Extras for broadcasts and commands
	/**
	 * Full path to the playlist file with the results of this operation.  Contained in ACTION_*
	 * commands.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * The resource ID of an array of all track file locations.  Contained in ACTION_EXPAND command.
	 */
	public static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * The resource ID of an array of all titles used in the playlist.  Contained in ACTION_EXPAND command.
	 */
	public static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * The resource ID of an array of all track descriptions.  Contained in ACTION_EXPAND command.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of an array of track types corresponding to all tracks.  Contained
	 * in ACTION_EXPAND command.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Whether or not the playlist information is saved to the file after expanding.  Contained
	 * in ACTION_EXPAND command.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Number of milliseconds before the existing file is considered stale.  Contained in ACTION_LOAD command.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Status of current playlist.  Contained in ACTION_BROADCAST_* messages.
	 */
	public static final String EXTRA_STATUS=EXTRA_PREFIX + "STATUS";

	/**
	 * playlistId value from the current playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFS_NAME="net.mivorio.dev260045.app406796.Radio78132.PlaylistManager";
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns. It is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	/**
	 * Returns the prefix of the actions handled by this service.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN if no status was ever written. The stored string must be a PlaylistStatus
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus temp = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			temp = PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}

		return temp;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus temp = getStatus(context);
		return temp == PlaylistStatus.LOADING || temp == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus temp = getStatus(context);
		return temp == PlaylistStatus.SAVING || temp == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key,newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Constructor.  Called by OS.
	 */
	public Radio78132_PlaylistManager() {
		super("Radio78132_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any ongoing ACTION_LOAD command
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			// Skipped while SAVING because savePlaylist reuses the loader field, so tearing down
			// does not cut off a save in progress.
			loader.state = LoaderState.CANCELLED;
		}

		// Cancel any ongoing ACTION_EXPAND command
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent, which runs queued intents one at a time and
		// would only see the cancel after the running load or expand had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Cancel any ongoing ACTION_LOAD command
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}

			// Cancel any ongoing ACTION_EXPAND command
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent matches no branch for it and ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles requests to load and expand the playlist.
	 *
	 * @param intent
	 *            The value passed to
	 *            {@link Context#startService(Intent)}. The intent should have
	 *            one of the types ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // The default 86400000 ms is 24 × 60 × 60 × 1000, so without the extra a file older
		    // than one day is stale.
		    final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

		    if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
		    }

			Playlist playlist = loadPlaylist(filename,maxAgeMilliseconds);

			// Checked before the result, so a cancel reports CANCELLED_LOADING even if a playlist
			// was read.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
			} else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is NOT_FOUND, STALE or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS,status.name());
				broadcast.putExtra(EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Failed or stale loads keep the previous playlist.
					currentPlaylist = playlist;

					broadcast.putExtra(EXTRA_FILENAME,filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null;
			final Playlist oldPlaylist=currentPlaylist;

			// Expansion builds on the current playlist, so a load must have succeeded first.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}

			int filesResId=0;
			int titlesResId=0;
			int descriptionsResId=0;
			int trackTypesResId=0;
			boolean saveAfterExpanding = false;
			String filename="";
			if (oldPlaylist != null) {
				playlistId = oldPlaylist.id;
				filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				filename=intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename with the flag set still
				// attempts a save, which then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id,oldPlaylist.name);
					if (expander != null) {
						// All four array ids are required: with the default 0, getStringArray
						// throws Resources.NotFoundException.
						String[] files=resources.getStringArray(filesResId);
						String[] titles=resources.getStringArray(titlesResId);
						String[] descripts=resources.getStringArray(descriptionsResId);
						String[] trackTypes=resources.getStringArray(trackTypesResId);

						// id and name pass through the constructor; these fields are
						// copied so the expanded playlist keeps the old metadata.
						expander.category = oldPlaylist.category;
						expander.summary = oldPlaylist.summary;
						expander.description = oldPlaylist.description;
						expander.format = oldPlaylist.format;

						playlist = expander
							.addTracks(files,titles,descripts,trackTypes)
							.build();
					}
				}
			}

			// Checked after build, so a cancel arriving mid-build discards the result instead of
			// replacing currentPlaylist.
			if ((expander != null && expander.isCancelled())) {
				// expand was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Notify the audio service.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist=playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Runs after the EXPANDED broadcast, so listeners hear of the expansion before the
				// save result.
				if (saveAfterExpanding) {
					savePlaylist(playlist,filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static playlist; a null playlist or a missing filename gives ERROR_SAVING.
            savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when loading was cancelled or
	 * failed. The status set here tells which.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist tempPlaylist = null;
	    loader = new PlaylistLoader();
	    if (loader == null) {
	    	return tempPlaylist;
	    }

		try {
			// Captured before loading, so the time spent reading does not count toward the file's
			// age.
			long currentTime = System.currentTimeMillis();
			loader.open(this,filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				// loading was cancelled or failed
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return tempPlaylist;
			}

			// Example: maxAge 86400000 and a timestamp 25 hours old give 90000000, which exceeds
			// it, so the file is STALE. A negative value, meaning a timestamp in the future, is
			// also stale. A maxAge of 0 or below skips the check.
			long timeSinceLastLoad=currentTime - loader.timestamp;
			if (maxAgeMilliseconds > 0 &&
				 (timeSinceLastLoad < 0 || timeSinceLastLoad > maxAgeMilliseconds))
			{
				// playlist file is too old
				setStatus(PlaylistStatus.STALE);
			} else {
				// playlist file is recent enough.
				tempPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// The audio service also has to load in the playlist.
				AudioService.onPlaylistLoaded(tempPlaylist);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
			
		return tempPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which onDestroy checks against SAVING before cancelling.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.write(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	/**
	 * Updates both the in-memory status carried in broadcasts and the persisted copy read by
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS",value);
	}

	// Messages broadcast from this service
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads status at call time, so setStatus must run before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD,null,context,Radio78132_PlaylistManager.class);

	    intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L); // 0: load the file regardless of its age.

		return intent;
	}
}
