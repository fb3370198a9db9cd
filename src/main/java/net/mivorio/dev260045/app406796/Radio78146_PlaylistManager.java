/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file with an
 * optional age limit, EXPAND builds a new playlist from the current one plus tracks named in
 * string-array resources, and SAVE writes the current playlist to a file. Each step goes through
 * setStatus, which stores the status in SharedPreferences so readStatus and the is... helpers can
 * check progress without a service instance. Results go out as local broadcasts. Loaded or
 * expanded playlists become the static currentPlaylist, which SAVE and the next EXPAND start from.
 * CANCEL is caught in onStartCommand on the main thread and stops work through the volatile flag,
 * loader and builder fields.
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

public class Radio78146_PlaylistManager extends IntentService {
    /**
     * Common start of every ACTION_ string, handed to callers by getActionPrefix; the EXTRA_ keys
     * use a different prefix and do not begin with it.
     */
    static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.";
    static final String ACTION_LOAD = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file for the KEY_STATUS entry; saveStatus writes it and readStatus reads it.
     */
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and package code can read it through
     * getCurrentPlaylist; a successful load or expand sets it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across those threads.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy can reach the loader or builder
     * of the task in progress and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the last status, kept in step with the stored preference by setStatus;
     * broadcastError and broadcastPlaylistNotLoaded put its name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public Radio78146_PlaylistManager() {
        super(Radio78146_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	return new Intent(ACTION_LOAD, null, ctx, Radio78146_PlaylistManager.class)
    		.putExtra(EXTRA_FILENAME, filename)
    		.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns null when the file is missing, fails, is stopped or is stale. When the loader stops
     * without an exception, status keeps whatever the caller set; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age counts from when the load started
                // rather than from when opening finished.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A negative age (timestamp after now) also counts as stale. With maxAgeMillis
                    // 86400000 and timestamp 90000000 ms ago, age exceeds the limit, giving STALE
                    // and null.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is read only after the age check passes. FRESH is set once read
                        // returns without throwing, and AudioService is told of the playlist
                        // before onHandleIntent broadcasts it.
                        p = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Reads the stored status, so it works from any ContextWrapper without a running service; an
     * absent key gives UNKNOWN. Values round-trip because saveStatus stores the enum name() that
     * valueOf parses.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
    
    /**
     * Receivers learn which failure happened from EXTRA_STATUS, which is taken from the status
     * field, so setStatus must run before this call; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    // also makes the loaded playlist the current one
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (p != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(i);
        }
    }

    /**
     * Sent when a load returns null without being cancelled; EXTRA_STATUS carries the status
     * loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    // also makes the expanded playlist the current one
    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcaster.sendBroadcast(i);
        }
    }
    
    /**
     * commit() writes synchronously, so once setStatus returns, readStatus in another component
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                ed.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
        // SAVING is set before writing, which makes onDestroy leave the loader alone so the write
        // can finish.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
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
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, status);
    }
    
    // package scope
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored status, not the field, so callers without a service instance
     * can check progress; the status is EXPANDING from the start of an EXPAND until its outcome is
     * recorded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = readStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before onStartCommand and onHandleIntent, so broadcaster is
        // ready before any broadcast method runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise a load or save in progress
        // is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // stops the running load or save
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            } 
        }
        // The builder is cancelled even while SAVING, unlike the loader above.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit (86400000 ms); the 0 sent by
                // createLoadIntent disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: even a non-null playlist is then reported
                    // as CANCELLED_LOADING. The builder field is checked as well, including one
                    // left by an earlier EXPAND on this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            broadcastPlaylistLoaded(p, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist after = null;
                String oldId = null;
                // Read once into a local so the base stays the same for the whole build, even if
                // currentPlaylist is replaced meanwhile.
                Playlist before = currentPlaylist;
                if (before != null) {
                    oldId = before.id;
                    
                    // Missing IDs read as 0, which is not a valid resource ID, so getStringArray
                    // would throw Resources.NotFoundException; callers need to send all four
                    // arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveOnCompletion = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty string turns the save flag off. With a missing filename (null)
                    // the flag is still read, and if it is true, savePlaylist later gets null and
                    // records ERROR_SAVING.
                    if (!"".equals(saveOnCompletion)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Snapshot of the cancel flag; if CANCEL already arrived, the build is skipped
                    // and the cancellation is reported right away.
                    boolean cancelledEarly = cancelled;
                    if (cancelledEarly) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, before.id);
                    } else if (before != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder replaces any earlier one in the field, so a CANCEL
                            // arriving now reaches this build.
                            playlistBuilder = new Playlist.PlaylistBuilder(before.id, before.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder takes the current playlist's details and keeps its
                                // id and name, then addTracks takes the resource arrays.
                                playlistBuilder.category = before.category;
                                playlistBuilder.summary = before.summary;
                                playlistBuilder.description = before.description;
                                playlistBuilder.format = before.format;
                                after = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if (cancelledEarly) {
                        // already reported before building
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else if (after != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist; the next line also makes it
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(after);
                        broadcastPlaylistExpanded(after);
                        // Saving only follows a successful expand, and its SAVING, then SAVED or
                        // ERROR_SAVING, replaces EXPANDED as the stored status.
                        if (saveAfterExpanding) {
                            savePlaylist(after, saveOnCompletion);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist uses currentPlaylist, so a SAVE before any load or expand finds
                // null and ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so
     * CANCEL can reach work already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    // loadPlaylist and onHandleIntent see this state later through isCancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation pass; the intent still goes to super below, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    
}
