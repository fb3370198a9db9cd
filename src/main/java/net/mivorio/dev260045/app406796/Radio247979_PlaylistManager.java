/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loads go through loadPlaylist. Expansions rebuild the current playlist with extra tracks
 * taken from string-array resources. Saves, made directly or after an expand, go through
 * savePlaylist. Each step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences, which the static helpers read back; the loaded or expanded playlist is kept
 * in a static field, and cancel requests are caught early in onStartCommand.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import net.mivorio.dev260045.app406796.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app406796.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to handle long running tasks, such as loading and
 * expanding new playlists.
 */
public class Radio247979_PlaylistManager extends IntentService {
    /**
     * Preference file that holds the last status under STATUS_PREF_KEY; loadStatus reads the same
     * file, so both sides depend on this name.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio247979.PlaylistManager";
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.";
    private static final String STATUS_PREF_KEY = "STATUS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Receivers can use this to build the broadcast action names, since every action and broadcast
     * constant above starts with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Helper methods for starting intents in order to start a background service

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service, so starting it queues the request for
        // onHandleIntent; the max age of 0 turns off the staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so the playlist outlives any one service instance; it is set after a successful load
     * or expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These volatile fields are written on the worker thread and read or changed from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistLoader loader;

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra carries whatever status was set just before the call, so callers set the
     * status first.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty name, fails at once with ERROR_SAVING and nothing is
        // written.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Create a new loader for doing the save...
            loader = new PlaylistLoader(pl);
            // loader is replaced by one wrapping pl, so onDestroy and a cancel request now act on
            // this writer.
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    // On IOException the status becomes ERROR_SAVING and an error broadcast goes
                    // out in place of PLAYLIST_SAVED.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast happens.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus ps) {
        // The field and the preference are updated together so that components calling loadStatus
        // see the same value the broadcasts report.
        status = ps;
        saveStatusPref(STATUS_PREF_KEY, ps);
    }

    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        // Create a new loader for doing the load...
        loader = new PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            // FileNotFoundException is caught ahead of IOException, its superclass, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // The time is taken before open, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open ends cancelled, neither branch runs: status stays LOADING and null is
                // returned, and onHandleIntent then sees loader.isCancelled() and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the timestamp...
                    long dataAgeMS = now - loader.timestamp;
                    // Zero or less skips the check; otherwise a timestamp in the future or an age
                    // above the limit is stale. Example: limit 86400000 and age 90000000 gives
                    // STALE and null.
                    if (maxAgeSecs > 0L && (dataAgeMS < 0 || dataAgeMS > maxAgeSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation.
                    setStatus(PlaylistStatus.FRESH);
                    // Switch the AudioService to the new one...
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Can't find the file...
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Error loading file...
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public Radio247979_PlaylistManager() {
        // The name labels the single worker thread that runs onHandleIntent.
        super("Radio247979_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any outstanding loads / expands!
        if (status != PlaylistStatus.SAVING && loader != null) {
            // While status is SAVING the loader is writing a file and is left alone; a load or
            // expansion that is still pending or running is cancelled.
            if (loader.isPending() || loader.isRunning())
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day in milliseconds; createLoadIntent sets 0,
                // which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if a cancel request arrived,
                    // or if the loader or the expander has been cancelled
                    boolean fail = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    // Cancellation wins over a result: a playlist that loaded and already went to
                    // AudioService is still reported as CANCELLED_LOADING and is not stored in
                    // currentPlaylist.
                    if (fail) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (pl != null) {
                        // 1. Update the repository
                        // 2. Broadcast appropriatly
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // NOT_LOADED carries the status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one snapshot even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                String playlistId = null;
                if (current != null)
                    playlistId = current.id;

                // A missing resource id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false, and a
                // requested save then fails in savePlaylist with ERROR_SAVING; an empty name
                // forces false.
                boolean saveAfterExpanding = !"".equals(filename)  ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist pl = null;
                // A cancel that arrived earlier stops the expand before any resources are read.
                if (current != null && cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and name, takes over
                        // its description, category, summary and format, then appends tracks from
                        // the four parallel arrays.
                        expander = new PlaylistBuilder(current.id, current.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descs = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            expander.description = current.description;
                            expander.category = current.category;
                            expander.summary = current.summary;
                            expander.format = current.format;
                            pl = expander.addTracks(
                                    files, titles, descs, types).build();
                        }
                    }
                } else {
                    // There is no current playlist...
                    // Can't expand what we don't have...
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Cancellation is checked before the result, so a built playlist is dropped when
                // the expander was cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                } else {
                    // Set the status now....
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist;
                    // currentPlaylist is swapped to pl only below.
                    AudioService.onPlaylistExpanded(pl);
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist makes later expand and save requests build on
                        // the expanded list.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save writes pl, which at this point is also currentPlaylist.
                        savePlaylist(pl, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist overwrites this with SAVED or ERROR_SAVING once it finishes or
                // fails.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives, while onHandleIntent would only see it after the running request
            // finishes.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel me!
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which again cancels anything still
                // pending or running.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus loadStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name; with no stored key the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        // Works without a running service instance and returns whatever the last load, expand or
        // setCurrentPlaylist stored, possibly null.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // These checks read the persisted status rather than the field, so any component with a
        // context can use them; they reflect the last recorded step.
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
         return (loadStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = loadStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
