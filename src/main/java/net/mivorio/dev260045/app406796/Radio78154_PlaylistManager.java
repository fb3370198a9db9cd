/*
 * Runs playlist jobs on an IntentService worker thread: loading from a file, expanding from
 * resources and saving to a file, all acting on one static currentPlaylist. The intent's action
 * picks the job, and createLoadIntent builds a load request. A load reads the file through
 * PlaylistLoader and keeps the result only if it is not older than a limit. An expansion rebuilds
 * the playlist from four string-array resources with PlaylistBuilder and may then save it. Each
 * stage writes its status to SharedPreferences for the static query helpers and announces results
 * through local broadcasts, while a CANCEL intent is handled in onStartCommand on arrival.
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

import net.mivorio.dev260045.app406796.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app406796.Playlist.PlaylistLoader;

public class Radio78154_PlaylistManager extends IntentService {
	/**
	 * Name of the SharedPreferences file that holds the status; setStatus writes it and the static
	 * getStatus reads it, so both sides must use this same name.
	 */
	private final static String PREFS_NAME_PREFIX =
			"net.mivorio.dev260045.app406796.Radio78154.PlaylistManager";
	/**
	 * Actions and broadcast names start with this prefix, so senders and receivers must use the
	 * full strings built here.
	 */
	private final static String ACTION_PREFIX = getActionPrefix();
	// Extras use a prefix without the "Radio78154." part
	private final static String EXTRA_PREFIX =
			"net.mivorio.dev260045.app406796.PlaylistManager.";
	private final static String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private final static String MAX_AGE_MILLISECS_EXTRA =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String FILENAME_EXTRA =
			EXTRA_PREFIX + "extra.FILENAME";
	private final static String FILES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String TITLES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_EXTRA =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private final static String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private final static String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private final static String PLAYLIST_ID_EXTRA =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String STATUS_EXTRA =
			EXTRA_PREFIX + "extra.STATUS";
	private final static String PLAYLIST_LOADED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED_BROADCAST =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ERROR_BROADCAST =
			ACTION_PREFIX + "broadcast.ERROR";	
	/**
	 * Used when a LOAD intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms, which
	 * fits in an int before the cast to long.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS =
			(long) (1000 * 60 * 60 * 24);	// 24 hours
			
	private final static String STATUS_PREF = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * assigns this on the worker thread.
	 */
	private volatile PlaylistLoader playlistFileTask;
	private volatile PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status, sent as the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after loading and before building an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a service instance; read by expand and save, and shared with
	 * callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;	

	public Radio78154_PlaylistManager() {
		super("Radio78154_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.";
	}

	/**
	 * Explicit intent for this service; a max age of 0 turns off the staleness check in
	 * loadPlaylist, because that check needs maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
				Radio78154_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they rely on onCreate having run first.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Handles one queued intent at a time on the worker thread; a null intent, an unknown action
	 * and CANCEL do nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				// LOADING is stored before any work, so getStatus callers see it for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
						DEFAULT_MAX_AGE_MILLISECS);
				// An absent or empty filename ends as ERROR_LOADING; the error broadcast then has
				// no filename extra when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns, so a playlist read just
					// as a CANCEL arrived is dropped and never becomes current.
					if (cancelled
							|| (playlistFileTask != null && playlistFileTask.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, before the
								// broadcast, so receivers calling getCurrentPlaylist get the new
								// one.
								currentPlaylist = playlist;
								bcastIntent.putExtra(FILENAME_EXTRA, filename);
								bcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							// The STATUS extra carries the status that loadPlaylist left, such as
							// STALE or NOT_FOUND, so receivers can tell why nothing loaded.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(STATUS_EXTRA, status.name());
							bcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so a setCurrentPlaylist call during the expansion does not
				// change which playlist is expanded.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// The four resource ids default to 0 when absent; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int rezFilesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int rezTitlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int rezDescriptionsId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int rezTrackTypesId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : 
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new PlaylistBuilder(
										playlistToExpand.id, playlistToExpand.name);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(
											rezFilesId);
									final String[] titles = res.getStringArray(
											rezTitlesId);
									final String[] descriptions = res.getStringArray(
											rezDescriptionsId);
									final String[] trackTypes = res.getStringArray(
											rezTrackTypesId);
									// The builder only takes id and name, so the other metadata
									// is copied across by hand.
									playlistExpander.description = playlistToExpand.description;
									playlistExpander.category = playlistToExpand.category;
									playlistExpander.summary = playlistToExpand.summary;
									playlistExpander.format = playlistToExpand.format;
									// A null result from build leads to ERROR_EXPANDING below.
									expandedPlaylist = playlistExpander.addTracks(
											files, titles, descriptions, 
											trackTypes).build();
								}
							}
						}
					}
					// A cancelled builder wins over a finished result, so a playlist built just as
					// CANCEL arrived is not published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; savePlaylist reports
				// ERROR_SAVING if it is null.
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlistToSave, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, so a CANCEL takes effect at once instead of
	 * waiting behind queued intents. The loader is cancelled by setting its state, and the builder
	 * through cancel(). The CANCEL intent is still queued by super and later ignored in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
	    	cancelled = true;
			if (playlistFileTask != null) {
				playlistFileTask.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * While the status is SAVING the loader is left alone so an active write is not cut short; a
	 * pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileTask != null) {
				if (playlistFileTask.isPending() || playlistFileTask.isRunning()) {
					playlistFileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Reads the persisted status, so any component can query it without binding to the service;
	 * returns UNKNOWN if nothing was ever stored. The stored string must be a PlaylistStatus name,
	 * as putStatusPref writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the field and the preference in step; commit writes synchronously, so a getStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF, status);
	}

	private void putStatusPref(final String prefName, PlaylistStatus status) {
		final SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME_PREFIX, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status tells receivers which stage failed; filename and id extras are added only
	 * when non-null.
	 */
	private void sendErrorBroadcast(final String filename, 
			final String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(ERROR_BROADCAST);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			bcastIntent.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			bcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void sendPlaylistSavedBroadcast(final String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(bcastIntent);
	}
	
	/**
	 * Opens the file, checks its timestamp and reads the playlist only if it is fresh enough.
	 * Example: maxAge 86,400,000 and a file written 25 hours ago gives age 90,000,000 > maxAge, so
	 * the result is STALE and null is returned. A timestamp in the future gives a negative age and
	 * is also stale. A maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		playlistFileTask = new PlaylistLoader();
		if (playlistFileTask != null) {
			try {
				// Taken before open, so the time spent opening is not counted in the age.
				long now = System.currentTimeMillis();
				playlistFileTask.open(this, filename);
				if (!playlistFileTask.isCancelled()
						&& !playlistFileTask.hasFailed()) {
					long age = now - playlistFileTask.timestamp;
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFileTask.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException, so a
				// missing file is reported as NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces playlistFileTask with a writer, so onDestroy sees the save through its SAVING
	 * check. A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFileTask = new PlaylistLoader(playlist);
			if (playlistFileTask != null) {
				try {
					playlistFileTask.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					// Returning here skips the error reporting that every failure path falls
					// through to.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
}
