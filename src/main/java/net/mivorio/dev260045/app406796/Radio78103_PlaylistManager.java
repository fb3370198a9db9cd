/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks from
 * resource string arrays, and saves a playlist. Requests run one at a time on the worker thread in
 * onHandleIntent. Each step records a PlaylistStatus in the volatile field and also in
 * SharedPreferences, so the static helpers can read progress from other components. Results go out
 * as local broadcasts that carry the status, filename and playlist id. The static currentPlaylist
 * is shared: loading and expanding replace it, saving writes it, and AudioService is told of
 * loaded and expanded playlists. Cancel is handled in onStartCommand on the calling thread and
 * sets flags that the worker checks.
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

public class Radio78103_PlaylistManager extends IntentService {

    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences file.
     */
    private static final String STATUS = "STATUS";

    private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager";

    /**
     * Loader of the current load or save. It is volatile because onStartCommand and onDestroy mark
     * it CANCELLED from another thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, so
     * it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_BASE = "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

     static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
     static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
     static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
     static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
     static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    /**
     * Extras use their own prefix, which differs from ACTION_BASE.
     */
    private static final String EXTRA_BASE = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_BASE
            + "FILENAME";
    public static final String EXTRA_FILES_ID = EXTRA_BASE
            + "FILES_RES_ID";
    public static final String EXTRA_TITLES_ID = EXTRA_BASE
            + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_ID = EXTRA_BASE
            + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_ID = EXTRA_BASE
            + "TRACK_TYPES_RES_ID";
    /**
     * Age limit in milliseconds; a value of 0 or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_BASE
            + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
            + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
            + "PLAYLIST_ID";

    public static final String EXTRA_STATUS = EXTRA_BASE
            + "STATUS";

    /**
     * Set by a cancel request; the load and expand paths check it on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the current expansion, kept in a field so that cancel and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; load, expand and setCurrentPlaylist replace
     * it, and save and expand read it.
     */
    private static Playlist currentPlaylist;

    public Radio78103_PlaylistManager() {
        super("Radio78103_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a playlist loaded through this intent is never reported STALE,
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78103_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, (filename));
        intent.putExtra(EXTRA_MAX_AGE, (0L));
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns the playlist only when the status ends FRESH; otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING. The caller builds the broadcast from that
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        final Playlist.PlaylistLoader store = new Playlist.PlaylistLoader();
        playlistStore = store;
        Playlist result = null;
        if (playlistStore != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                store.open(this, filename);
                if (playlistStore.isCancelled()
                        || playlistStore.hasFailed()) {
                    // Loading was cancelled or failed; a cancel is reported as CANCELLED_LOADING
                    // by the caller.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: maxAge 86,400,000 (24 h) with a timestamp 25 h old gives age
                    // 90,000,000, which is STALE; a timestamp in the future gives a negative age,
                    // which is also STALE.
                    final long age = now - store.timestamp;
                    if (maxAgeInMilliSecs > 0
                            && (age < 0
                                || age > maxAgeInMilliSecs)) {
                        // Playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // read is called only after open succeeded and the age check passed.
                        result = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context. It returns
     * UNKNOWN when nothing has been stored. valueOf expects a name written by persistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS)) {
                result = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field, so callers set it first. A null filename or id is left out
     * of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows it is
     * sent.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename ends in ERROR_SAVING and an error
     * broadcast without writing. Otherwise the playlist is wrapped in a new loader that replaces
     * playlistStore, and the method reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored value match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below compare the persisted status, not the field of a running
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus persistedStatus = getStatus(contextWrapper);
        return (persistedStatus == PlaylistStatus.LOADING
                || persistedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus persistedStatus = getStatus(contextWrapper);
        return (persistedStatus == PlaylistStatus.SAVING
                || persistedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast path uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader doing the write is not marked CANCELLED; the expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null
                    && (playlistStore.isPending()
                            || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the max age is 24 h (86,400,000 ms); createLoadIntent always
                // passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, (long) (24 * 60 * 60) * 1000L);
                // A null or empty filename goes from LOADING straight to ERROR_LOADING without
                // touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel seen after the load replaces whatever status loadPlaylist set with
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result sends NOT_LOADED with the status that explains it, for
                        // example STALE or NOT_FOUND.
                        if (playlist == null) {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                final Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // A missing id extra gives 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true passes the empty-string test, so
                    // saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrives before building returns at once, without creating a
                    // builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The expanded playlist keeps the current id, name, category,
                                // summary, description and format. Only the tracks come from the
                                // resource arrays.
                                playlistExpander.category = current.category;
                                playlistExpander.summary = current.summary;
                                playlistExpander.description = current.description;
                                playlistExpander.format = current.format;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build is reported as
                    // CANCELLED_EXPANDING, even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist;
                        // currentPlaylist switches to it just after.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the builder gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist; if it is null, savePlaylist turns SAVING into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This gets handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
