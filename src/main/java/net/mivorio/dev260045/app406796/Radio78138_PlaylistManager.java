/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on action strings
 * built from getActionPrefix(): LOAD goes through loadPlaylist, EXPAND builds a new playlist from
 * four string-array resources, and SAVE (or EXPAND with saving requested) goes through
 * savePlaylist. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so loadStatus and the is... helpers can check progress from any context. The
 * loaded or expanded playlist is kept in a static field shared with callers. CANCEL is caught in
 * onStartCommand on the main thread, so it can flag work that is already running.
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
 * A station list manager that manages station lists in a background thread.
 */
public class Radio78138_PlaylistManager extends IntentService {

    /**
     * Key under which setStatus stores the status name; loadStatus reads the same key.
     */
    private static final String TAG_STATUS = "STATUS";

    /**
     * Preference file shared by saveStatus and loadStatus; both must use this name for status
     * queries to see the worker's progress.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78138.PlaylistManager";

    // Extras use a different prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
    
    /**
     * Written by the worker thread after a successful LOAD or EXPAND and read by static callers;
     * EXPAND starts from whatever it holds, so a playlist must be loaded or set first or EXPAND
     * ends in ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate and used for every broadcast, which stays inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Mirror of the last stored status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread; loader is replaced by each load and
     * each save, expander by each expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; checked after a load finishes and before an expand reads its
     * resources.
     */
    private volatile boolean cancelled;
    
    /**
     * Accesses the playlist loaded by the most recent action
     * @return The playlist loaded by the most recent action. May be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    /**
     * Replaces the playlist held by the station list manager.
     * 
     * @param playlist The new current playlist. May be null.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Every action and broadcast name is this prefix plus "action." or "broadcast." and a name,
     * and receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.";
    }

    /**
     * Creates an intent to have the station list manager load a playlist.
     * 
     * @param context The context in which to create the intent.
     * @param playlistPath The playlist path.
     * @return The intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String playlistPath) {
        // Naming the service class makes the intent explicit; onHandleIntent then matches the
        // action string.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio78138_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistPath);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMillis > 0, so the file loads whatever its timestamp; without this extra the
        // one-day default would apply.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Loads the status of the most recent station list manager action.
     * 
     * @param context
     *            The context in which to load the status.
     * @return The status of the most recent station list manager action.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet, for example before the first
        // request.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedState = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The stored value is a name written by saveStatus via name(), turned back into the
        // constant with valueOf.
        if (savedState != null && savedState.contains(TAG_STATUS))
            result = PlaylistStatus.valueOf(savedState.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    
    /**
     * Determines whether the playlist manager is expanding a playlist.
     * 
     * @param context
     *            The context in which to check whether the playlist is
     *            expanding.
     * @return Returns true if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether the playlist manager is loading or expanding a playlist.
     * 
     * @param context
     *            The context in which to check whether the playlist is loading
     *            or expanding.
     * @return Returns true if the playlist manager is loading or expanding a
     *         playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus verse = loadStatus(context);
        return verse == PlaylistStatus.LOADING || verse == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines whether the playlist manager is saving or expanding a playlist.
     * 
     * @param context
     *            The context in which to check whether the playlist is saving
     *            or expanding.
     * @return Returns true if the playlist manager is saving or expanding a
     *         playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus verse = loadStatus(context);
        return verse == PlaylistStatus.SAVING || verse == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a station list manager.
     */
    public Radio78138_PlaylistManager() {
        // The name labels the worker thread on which IntentService handles queued intents one at a
        // time.
        super("Radio78138_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service's context is attached
        // only by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }   

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would reach it only
        // after the current request finished; setting the flag and cancelling the loader and
        // expander lets the running work stop or be reported as cancelled.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The intent, CANCEL included, is still queued for onHandleIntent, where the CANCEL branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
   
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist newPlaylist = null;
                final String playlistPath = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);
                // A null or empty path skips loading and is reported as ERROR_LOADING, with the
                // path left out of the broadcast when it is null.
                if (playlistPath != null && !"".equals(playlistPath)) {
                    newPlaylist = loadPlaylist(playlistPath, maxMillis);
                    // Cancellation is checked first, so a playlist read before the cancel took
                    // effect is dropped instead of published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistPath, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = newPlaylist;
                            playlistLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistPath);
                            playlistLoadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",  newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. A loader failure also leaves ERROR_LOADING.
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistPath);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistPath, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // Each resource id is 0 when its extra is absent; the files, titles,
                    // descriptions and types arrays are read and passed together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING true and a filename other than ""; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes only the id and name. The playlist's details
                                // are copied below.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(typesResId);
                                    expander.category = oldPlaylist.category;
                                    expander.summary = oldPlaylist.summary;
                                    expander.description = oldPlaylist.description;
                                    expander.format = oldPlaylist.format;
                                    newPlaylist = expander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from onStartCommand or onDestroy while
                    // addTracks and build run; such a result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the new playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels work still pending or running when the service is destroyed; a loader in use
        // while status is SAVING is writing a file and is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    
    /**
     * Every status change goes through here, so the field and the stored preference hold the same
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(TAG_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences managerState = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (managerState != null) {
            SharedPreferences.Editor editor = managerState.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a loadStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, with the reason left in
     * status; otherwise returns the read playlist with status FRESH.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMillis) {
        Playlist newPlaylist = null;
        long loadTimestamp = 0;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when loading started.
                final long currentMillis = System.currentTimeMillis();
                loader.open(this, playlistPath);
                // A cancelled loader leaves status at LOADING; onHandleIntent then sees
                // isCancelled and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    newPlaylist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    loadTimestamp = loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, millis is 90,000,000 > 86,400,000, so STALE; a timestamp after now
                    // gives a negative age and is also STALE.
                    long millis = currentMillis - loadTimestamp;
                    if (maxAgeMillis > 0 && (millis < 0 || millis > maxAgeMillis)) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist localPlaylist, String filename) {
        // Starts as an error; only a write that completes clears it.
        boolean error = true;
        if (localPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and replaces the field, so onDestroy
            // sees it.
            loader = new Playlist.PlaylistLoader(localPlaylist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Always carries the current status name; filename and id are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String id) {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            playlistErrorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (id != null)
            playlistErrorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }
}
