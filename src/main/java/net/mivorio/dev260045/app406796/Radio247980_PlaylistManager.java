/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader, an expand builds a new playlist from the current one plus string-array
 * resources through Playlist.PlaylistBuilder, and a save writes the current playlist back out. The
 * static currentPlaylist links these steps: a successful load or expand replaces it, and expand
 * and save read it. Every status change also goes into SharedPreferences, so the static
 * is…/getStatus helpers can read it from any context. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach work that is already running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * This class should be instantiated with createLoadIntent().
 */
public class Radio247980_PlaylistManager extends IntentService {

	public Radio247980_PlaylistManager() {
		super("Radio247980_PlaylistManager");
	}

	// Actions and extras for intent
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast action
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.ERROR";
	
	public static final String PRIMARY_PREFERENCES_FILE = "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager";
	public static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Static, so it is shared by all instances of the service and outlives onDestroy for the life
	 * of the process.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the main thread by onStartCommand and read by the worker, hence volatile. Nothing
	 * resets it, so once set it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Status of our last operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Create the intent for loading a playlist.
	 * <p>
	 * @param ctx Context to use for instantiating the Intent.
	 * @param filename Filename of playlist.
	 * @return Intent for starting the service, with the needed extra parameters filled in.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		// The action selects the branch in onHandleIntent, and the class makes the intent start
		// this service.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio247980_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Say old playlist are OK
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys.
		return "net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.";
	}

	/**
	 * Load a playlist
	 * <p>
	 * @param filename Name of the file containing the playlist
	 * @param maxAge Maximum age of the playlist in milliseconds.  If the playlist is too old then it is considered STALE.  If 0 or less then age doesn't matter.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist retval = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long sysTime = System.currentTimeMillis();
				// Stored in playlistStore before open runs, so a cancel from onStartCommand or
				// onDestroy can mark this loader CANCELLED while it is working.
				playlistStore.open(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// open was cancelled or failed.
					retval = null;
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86400000 and a timestamp 90,000,000 ms old, the age
					// exceeds maxAge, so the result is STALE and null is returned. A timestamp in
					// the future gives a negative age and is also STALE.
					long age = sysTime - playlistStore.timestamp;
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell AudioService about this new playlist
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PRIMARY_PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			String statusString = prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			retval = PlaylistStatus.valueOf(statusString);
		}
		return retval;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so setStatus must run before this for receivers to see
		// the reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(String preferenceName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PRIMARY_PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(preferenceName, value.name());
				// commit writes synchronously on the worker thread, so a later getStatus from
				// another thread sees the new value.
				ed.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename skips the write and goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets onDestroy see the save loader. onDestroy leaves it
			// alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the failure steps below from running after a successful
				// write.
				return;	// Did it!
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Updates both the in-memory field used by the broadcasts and the persisted preference
		// used by the static status queries.
		status = newStatus;
		saveStatusPreference(STATUS_PREFERENCE, newStatus);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// The load counts only if neither the service flag, the loader nor a leftover
				// expander was cancelled. If any was, the branch reports CANCELLED_LOADING, even
				// when a playlist was read.
				if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on this success path, so later expand
							// and save requests act on the playlist that was just broadcast.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Send a broadcast to tell the world that the playlist failed to load
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean doSaveAfterExpanding = false;
			// Expansion works only from an existing playlist, set by an earlier load, an expand or
			// setCurrentPlaylist.
			Playlist template = currentPlaylist;
			Playlist newPlaylist = null;
			if (template != null) {
				String c$pid = template.id;
				// Each resource id defaults to 0 when the extra is missing. getStringArray needs a
				// valid string-array id and throws Resources.NotFoundException otherwise.
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int nameResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, which is not "", so the save flag is still read.
				// savePlaylist then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					doSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					// Don't start expanding if we were cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					Resources res = getResources();
					if (res != null) {
						// Assigned to the field before building, so onStartCommand can call cancel
						// on it during addTracks or build.
						playlistExpander = new Playlist.PlaylistBuilder(template.id, template.name);
						if (playlistExpander != null) {
							String[] uris = res.getStringArray(fileResId);
							String[] names = res.getStringArray(nameResId);
							String[] descs = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							// Only these metadata fields are copied from the template. The tracks
							// come wholly from the four resource arrays, matched by index.
							playlistExpander.description = template.description;
							playlistExpander.category = template.category;
							playlistExpander.summary = template.summary;
							playlistExpander.format = template.format;
							newPlaylist = playlistExpander.addTracks(uris, names, descs, types).build();
						}
					}
				}
				// Checked after building, because build may still return a playlist after a
				// cancel. The cancel result wins over it.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// We were cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, c$pid);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Tell AudioService that the playlist was expanded
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (doSaveAfterExpanding) {
						// Saves newPlaylist directly; it is also currentPlaylist by this point.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, c$pid);
				}
			} else {
				// We can't do anything without a current template
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds when this intent is handled, which may be null
			// and then yields ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do - this is handled below in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					// Setting the state directly makes the loader report isCancelled, which
					// loadPlaylist and onHandleIntent check.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// The super call still queues the intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// Reads the persisted status, so it reflects the last setStatus call even from a destroyed
		// instance.
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast method uses
		// broadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Quit any playlist operations that might be running
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
