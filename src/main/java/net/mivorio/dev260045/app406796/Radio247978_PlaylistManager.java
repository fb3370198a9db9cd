/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with local broadcasts. onHandleIntent picks the path by action:
 * load opens a file through Playlist.PlaylistLoader and checks its age, expand rebuilds the
 * current playlist with tracks from four string-array resources, and save writes the current
 * playlist. setStatus writes every step both to the volatile status field and to
 * SharedPreferences, so static queries such as isLoading work from other components. The static
 * currentPlaylist is shared by all paths and is replaced after a successful load or expand.
 * Cancels arrive on the main thread in onStartCommand and reach the worker through the loader, the
 * expander and the cancelled flag.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio247978_PlaylistManager extends IntentService {
    /**
     * Broadcast actions reuse this prefix and PREFS_NAME is derived from it, so changing it also
     * moves the stored status to another preferences file; extras use the separate EXTRA_PREFIX,
     * so senders must use these constants rather than rebuild the keys.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Drops the trailing dot, so the preferences file name is the prefix ending in
     * "PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String STATUS_KEY = "STATUS";

	/**
	 * Mirrors the last setStatus value; volatile because the worker writes it while onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted,
     * unlike the 24-hour default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247978_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Static, so it outlives a single service instance; load and expand replace it, while expand
     * and save read it.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These keep the in-flight loader and builder reachable from the main thread so cancels can
	 * get to them; savePlaylist also stores its writing loader in this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;

    public Radio247978_PlaylistManager() {
        super("Radio247978_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// While SAVING the writing loader is not marked cancelled, so destroying the service does
		// not flag a save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file opens, the loader neither failed nor was cancelled,
	 * and the data is young enough; in every other case it returns null and the status field holds
	 * the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
		if (loader != null) {
			try {
                // Taken before open, so time spent opening the file is not added to the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled load sets no status here, leaving LOADING, and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = (now - loader.timestamp);
                    // Example: with maxAge 86,400,000 (24 hours) and a timestamp 25 hours before
                    // now, age is 90,000,000, so the status becomes STALE; a timestamp after now
                    // gives a negative age and is also STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (final FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
                ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
     * error broadcast, as does a write that throws IOException. Storing the writing loader in the
     * loader field is why onDestroy checks for SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS takes the status field as it is when sent, so every caller sets the status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the stored status rather than a service field, so it works without a running instance
	 * and returns UNKNOWN when nothing is stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
		return result;
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker goes on
				// to broadcast or to the next step.
				ed.commit();
			}
		}
	}

	/**
	 * Keeps the field, used for broadcast extras, and the preferences, used by the static queries,
	 * in step.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		putStatus(STATUS_KEY, value);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Expanding counts as loading here too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so the static queries report
				// loading from the start.
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(Radio247978_PlaylistManager.EXTRA_FILENAME);
			    // When the extra is missing the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
			    // day.
			    final long maxAge = intent.getLongExtra(Radio247978_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L
                        * 60 * 60 * 1000);
			    if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			    } else {
				    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel wins even when a playlist was read, and a cancelled expander left
                    // from an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
                        // Reached when nothing loaded and no cancel was seen. EXTRA_STATUS tells
                        // STALE, NOT_FOUND and ERROR_LOADING apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist original = currentPlaylist;
                String originalId = null;
				int fileResId = 0;
				int titleResId = 0;
				int descResId = 0;
				int typeResId = 0;
				String filename = null;
				boolean save = false;
				// Expanding needs a playlist already in currentPlaylist, from a load, an earlier
				// expand or setCurrentPlaylist.
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				originalId = original.id;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
                    fileResId = intent.getIntExtra(Radio247978_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titleResId = intent.getIntExtra(Radio247978_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(Radio247978_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					typeResId = intent.getIntExtra(Radio247978_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Radio247978_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still reads the save extra,
					// and savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(Radio247978_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
                    if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the original's id and name, and the four
                            // metadata fields below are copied from it as well.
                            expander = new Playlist.PlaylistBuilder(original.id, original.name);
                            if (expander != null) {
								final String[] files = res.getStringArray(fileResId);
								final String[] titles = res.getStringArray(titleResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] types = res.getStringArray(typeResId);
                                expander.category = original.category;
                                expander.summary = original.summary;
                                expander.description = original.description;
                                expander.format = original.format;
								// build can be cut short by expander.cancel from onStartCommand or
								// onDestroy, which the check below catches.
								result = expander.addTracks(files, titles, descs, types).build();
								if (expander != null && expander.isCancelled()) {
									setStatus(PlaylistStatus.CANCELLED_EXPANDING);
									broadcastError(null, originalId);
									return;
								}
							}
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before currentPlaylist is replaced by the
					// result.
					AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = result;
                        broadcast.putExtra(Radio247978_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
					// The save runs after the expanded broadcast, so listeners see
					// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error.
					if (save) {
						savePlaylist(result, filename);
					}
				}
            } else if (ACTION_SAVE.equals(action)) {
				// Stored before the filename is read, so invalid input still goes from SAVING to
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Radio247978_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No implementation needed here, all handled in onStartCommand()
            }
        }
    }
}
