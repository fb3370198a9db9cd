/*
 * Runs playlist jobs for load, expand, save and cancel intents, queued one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast whose action starts
 * with getActionPrefix(). Loading reads a playlist file and rejects it when too old, expanding
 * rebuilds the current playlist from four string-array resources, and saving writes the current
 * playlist to a file. Load and expand store their result in a static current playlist that expand
 * and save read, so expanding or saving needs an earlier load in the same process. Every status
 * change is kept in a volatile field and also written to shared preferences, where the static
 * readStatus helpers read it back. Cancel intents are acted on in onStartCommand, so they can flag
 * a job already running on the worker thread.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports
 * the results through local broadcasts.
 */
public class Radio78089_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // Set once a cancel request has been received
    private volatile boolean cancelled;

    // Helper class for sending local broadcast messages
    private LocalBroadcastManager broadcastManager;

    // Current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist
    private static Playlist     currentPlaylist;

    /**
     * The string passed to super names the worker thread.
     */
    public Radio78089_PlaylistManager() {
        super("Radio78089_PlaylistManager");
    }

    /**
     * Returns a literal, so the static ACTION_ initializers can call it whatever their position in
     * the class.
     */
    public static String getActionPrefix() { return "net.mivorio.dev260045.app406796.Radio78089.PlaylistManager."; }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and each branch returns after its one action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day; buildLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename != null && !"".equals(filename)) {
                    // Returns null when the file is stale, missing, failed or cancelled, and sets
                    // the matching status inside, so the not-loaded broadcast's status tells these
                    // cases apart.
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Skip reporting the result if loading was cancelled
                    if (cancelled || (loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled() )  ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (pl != null) {
                        if (pl != null) {
                            Intent bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(pl);
                            bi.putExtra(EXTRA_FILENAME, filename);
                            bi.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        // The status name sent here is whatever loadPlaylist left, for example
                        // STALE or NOT_FOUND.
                        Intent bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bi);

                    }
                } else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the static current playlist, so it fails with
                // ERROR_EXPANDING and no playlist id when nothing has been loaded or expanded in
                // this process.
                Playlist pl = getCurrentPlaylist();
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                if (pl != null) {
                    playlistId = pl.id;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename =  intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test: with the save flag set, doSave is
                // true and savePlaylist then reports ERROR_SAVING with its own error broadcast.
                boolean doSave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Avoid beginning expansion if caller no longer cares

                Playlist exPl = null;
                // A cancel received before this point stops the job before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;

                } else if (pl != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder takes the source id and name, and the next lines copy
                        // description, format, summary and category, so the expanded playlist
                        // keeps the source metadata.
                        expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                        if ( expander != null ) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            expander.description = pl.description;
                            expander.format = pl.format;
                            expander.summary = pl.summary;
                            expander.category = pl.category;
                            exPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Avoid updating status and broadcasting if caller no longer cares
                if (expander != null && expander.isCancelled() ) {
                    // A cancel can arrive while addTracks runs; the builder's own flag catches
                    // that case, and no EXPANDED status or broadcast follows.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (exPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the expanded playlist before the broadcast is sent.
                    AudioService.onPlaylistExpanded(exPl);
                    if (exPl != null) {
                        Intent bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(exPl);
                        bi.putExtra(EXTRA_PLAYLIST_ID, exPl.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    // Saving comes after the EXPANDED broadcast, so listeners get a second
                    // broadcast, PLAYLIST_SAVED or ERROR, and the status moves on to SAVED or
                    // ERROR_SAVING.
                    if ( doSave ) {
                        savePlaylist(exPl, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again, to SAVING or to ERROR_SAVING for a missing
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                return;
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null)  {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the flag, the
            // loader state and the builder's cancel reach a job that is still running.
            if ( ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel too, is still queued by super and later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so only load work is cancelled when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ( loader.isRunning() || loader.isPending() ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null ) {
            if (expander.isRunning() || expander.isPending() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

// Private methods

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The new loader is kept in the field so that onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist pl = null;
        try {
            boolean stale = false;
            // Time is taken before opening, so the age is measured against when the load began.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if ( loader.isCancelled() || loader.hasFailed() ) {
                if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return pl;
            }
            // With the one-day default of 86,400,000 ms, a file stamped two days earlier has age
            // 172,800,000 and is stale; a negative age, from a timestamp in the future, is also
            // stale, and a max age of 0 or less turns the check off.
            long age =  now - loader.timestamp;
            if ((maxAgeMillis > 0) && ( age < 0 || age > maxAgeMillis)) {
                stale = true;
            }
            if (!stale) {
                pl = loader.read(this);
                // FRESH is set before AudioService hears of the playlist.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Sends its own broadcast on every path, PLAYLIST_SAVED on success and ERROR otherwise, so
     * callers broadcast nothing themselves.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the writer, which onDestroy spares while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must accept an ERROR
     * broadcast with neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }

        if ( playlistId != null ) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Each change is written with commit, which blocks until stored, so readStatus in another
     * component sees it once this returns; setStatus is called only from worker-thread code.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatusPref(STATUS_PREF_STATUS, this.status);
    }

    private void storeStatusPref(String prefKey, PlaylistStatus status) {
        // Private mode keeps the file to this app; the key is STATUS_PREF_STATUS and the value is
        // the enum name.
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sp != null) {
            Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(prefKey, status.name());
                ed.commit();
            }
        }
    }

    // Static helpers for caller convenience
    // Caller should register BroadcastReceiver to listen for events in order to update UI

    // Load a playlist from a file
    public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    // Expand the current playlist using the supplied resources
    public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    // Save current playlist
    public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    // Cancel current running operations
    public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public final static String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * readStatus reads this same file and key, so both names must stay in step with
     * storeStatusPref.
     */
    public final static String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app406796.Radio78089.PlaylistManager";
    public final static String STATUS_PREF_STATUS = "STATUS";

    // Default maximum playlist age
    private final static long MILLISECS_IN_A_DAY = 1000 * 60 * 60 * 24;

    /**
     * Builds an intent that loads the given playlist file whatever its age.
     *
     * @param context
     * @param filename
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(Radio78089_PlaylistManager.ACTION_LOAD, null, context, Radio78089_PlaylistManager.class);
        i.putExtra(Radio78089_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Radio78089_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with callers in the
     * same process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(Radio78089_PlaylistManager.PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(Radio78089_PlaylistManager.STATUS_PREF_STATUS)) {
            st = PlaylistStatus.valueOf(sp.getString(Radio78089_PlaylistManager.STATUS_PREF_STATUS, st.name()));
        }
        return st;
    }

    /**
     * These helpers use the stored status rather than the live field, so any component with a
     * context can query them without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
}
