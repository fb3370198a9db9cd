/*
 * Runs playlist load, expand and save commands one at a time on a background worker thread, and
 * records progress as a PlaylistStatus kept both in a field and in a private SharedPreferences
 * file, so the static helpers can query it from other components. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and caches the result in the static lastPlaylist. An
 * expand rebuilds that cached playlist with tracks taken from string-array resources, and a save
 * writes it back to a file. Each outcome goes out as a local broadcast carrying the filename, the
 * playlist id or the status name. Cancel intents are caught in onStartCommand, before they are
 * queued, by setting flags that the worker checks between steps.
 */
package net.mivorio.dev260045.app406796;

import static net.mivorio.dev260045.app406796.PlaylistStatus.*;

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
 * As an IntentService, it handles each queued intent in turn on a single worker thread.
 */
public class Radio78100_PlaylistManager extends IntentService {


    private static final String TAG = "Radio78100_PlaylistManager";
    /**
     * Action names are built from PACKAGE, while extras use EXTRA_PREFIX, which lacks the
     * Radio78100 segment, so the two use different namespaces.
     */
    private static final String PACKAGE = "net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.";
    /**
     * writeStatus and readStatus use this preferences file, and they store only the STATUS key in
     * it.
     */
    private static final String PREFS_FILE = "net.mivorio.dev260045.app406796.Radio78100.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int without overflow.
     * It is the age limit used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * read or change them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * This is static so the playlist outlives the service instance, and a later expand or save in
     * a new instance still finds the last loaded playlist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set by a cancel intent and never reset here, so once set, every later load in this instance
     * ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;


    /**
     * Passes a max age of 0, which accepts the file whatever its timestamp; an intent built
     * without this extra falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(CMD_LOAD, null, context, Radio78100_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); //0 = no age limit
        return intent;
    }

    /**
     * Return the prefix for all actions.
     *
     * @return Action prefix
     */
    @SuppressWarnings("unused")
    public static String getActionPrefix() {

        return PACKAGE;
    }



    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component; the value is whatever the last setStatus wrote, and it remains after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper cw) {

        return readStatus(cw) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);
        return status == LOADING || status == EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);
        return status == SAVING || status == EXPANDING;
    }




    /**
     * TAG names the worker thread. UNKNOWN is held only in memory until the first setStatus writes
     * a status.
     */
    public Radio78100_PlaylistManager() {

        super(TAG);
        status = UNKNOWN;
    }



    private static final String CMD_LOAD = PACKAGE + "action.LOAD";




    @Override
    public void onCreate() {

        super.onCreate();
        // Broadcasts go only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (CMD_LOAD.equals(action)) {
                // LOADING is persisted before the read starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio78100_PlaylistManager.MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, and it wins even if a
                    // playlist was read; the FRESH status set by loadPlaylist is then overwritten.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(MIVORIO_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is cached before the broadcast, so a receiver calling
                            // getLastPlaylist already sees it.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(MIVORIO_BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was returned: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (CMD_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works only on the cached playlist, from the last load or from
                // setLastPlaylist; without one the error broadcast carries no id.
                Playlist source = lastPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Each id should name a string-array resource; the four arrays are handed
                    // together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander field is assigned first so that a cancel arriving
                            // during the build can reach it.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // The builder starts with only the id and name, so the playback
                                // settings are copied over from the source.
                                builder.playOrder = source.playOrder;
                                builder.category = source.category;
                                builder.repeatMode = source.repeatMode;
                                builder.summary = source.summary;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over any playlist the build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(MIVORIO_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the cache means a later SAVE writes the expanded playlist.
                        lastPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the expanded broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (CMD_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever is cached; savePlaylist sets SAVING again and rejects a null
                // playlist or filename.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (CMD_CANCEL.equals(action)) {
                //Cancel requests are handled in onStartCommand()
            }
        }
    }


    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // If the stored string is not a constant name, valueOf throws; setStatus only ever
            // stores names.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, UNKNOWN.name()));
        }
        return status;
    }



    /**
     * Example: with a timestamp 1,000 ms before now and a limit of 86,400,000, the playlist is
     * read and marked FRESH. A future timestamp gives a negative age, which counts as STALE unless
     * the limit is 0 or less. If the loader was cancelled without failing, the status stays
     * LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        // Kept in the field so onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age_milliseconds = now - loader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (age_milliseconds >=0 && age_milliseconds <= maxAgeMilliseconds)) {
                        playlist = loader.read(this);
                        setStatus(FRESH);

                        // AudioService is told only about fresh loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }


            return playlist;
        }
        return null;
    }


    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or a
                // reader checks it.
                ed.commit();
            }
        }
    }


    /**
     * Keeps the field and the stored value in step; the field supplies the status extra in
     * broadcasts.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }





    @Override
    public void onDestroy() {

        // While saving, the loader is doing the write, so it is left running.
        if (status != SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private static final String MIVORIO_BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796" + ".Radio78100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String MIVORIO_BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796" + ".Radio78100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String MIVORIO_BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796" + ".Radio78100.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String MIVORIO_BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796" + ".Radio78100.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String MIVORIO_BROADCAST_ERROR = "net.mivorio.dev260045.app406796" + ".Radio78100.PlaylistManager.broadcast.ERROR";
    private static final String CMD_EXPAND = PACKAGE + "action.EXPAND";
    private static final String CMD_SAVE = PACKAGE + "action.SAVE";
    private static final String CMD_CANCEL = PACKAGE + "action.CANCEL";

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect even
     * while the worker is busy. The cancel intent is still passed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (CMD_CANCEL.equals(action)) {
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




    static Playlist getLastPlaylist() {

        return lastPlaylist;
    }

    /**
     * Lets other components supply the playlist that the next expand or save will use.
     */
    static void setLastPlaylist(Playlist playlist) {

        lastPlaylist = playlist;
    }


    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(MIVORIO_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * carrying whatever filename was passed.
     */
    private void savePlaylist(Playlist playlist, String saveAsFilename) {

        if (playlist != null && saveAsFilename != null && !"".equals(saveAsFilename)) {
            setStatus(SAVING);

            // The new loader replaces the field, and onDestroy leaves it running while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, saveAsFilename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(saveAsFilename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(saveAsFilename, null);
                }

            }
        }
        else {
            setStatus(ERROR_SAVING);
            broadcastError(saveAsFilename, null);
        }
    }


    /**
     * The status extra comes from the field, so callers must call setStatus first; the filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction(MIVORIO_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
