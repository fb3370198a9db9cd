/*
 * Runs playlist loading, expanding and saving as queued intents on an IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD, EXPAND and SAVE are handled one at a
 * time in onHandleIntent. CANCEL is acted on in onStartCommand so it can reach the loader or
 * builder already at work. A successful load or expand becomes the static currentPlaylist, which
 * EXPAND and SAVE work on, so one must be loaded or set first. Each status change is kept in a
 * volatile field and also persisted in private preferences, which the static query helpers read.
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

public class Radio78090_PlaylistManager extends IntentService {

    /**
     * Latest status, written by onHandleIntent on the worker thread and read by onDestroy on the
     * main thread, hence volatile; the error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and builder in use are kept in fields so that a CANCEL handled on the main thread, or
     * onDestroy, can stop them while the worker thread is still running them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent; checked after a load returns and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist stays reachable through getCurrentPlaylist after the service
     * instance that produced it has stopped.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;

    public Radio78090_PlaylistManager() {
        super("Radio78090_PlaylistManager");
    }

    /**
     * Uses a max age of 0, which turns off the staleness check in loadPlaylist, so a saved file is
     * read however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,null,context, Radio78090_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            // The loader is marked cancelled and the builder cancelled before stopSelf; the CANCEL
            // intent is still passed to super, reaches onHandleIntent later and matches none of
            // its branches.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, because savePlaylist reuses this field
        // for the write in progress; otherwise a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())
                ) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning()
                 || playlistExpander.isPending()
                    ) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // overrides any playlist it produced and is reported with status
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist comes with the status loadPlaylist set, such as STALE or
                    // NOT_FOUND, and the not-loaded broadcast carries that name so receivers can
                    // tell the cases apart.
                    if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
                else {
                    // A null or empty file name is not loaded at all and is reported as
                    // ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole branch works on one reference even if the static field is
                // replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Ids of four string-array resources, passed to addTracks in the order files,
                    // titles, descriptions, types; each extra defaults to 0 when absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);

                    final String fname = intent.getStringExtra(EXTRA_FILE_NAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a name other than the empty
                    // string; a missing name passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(fname) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else { // playlist is not null
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final  String[] types = res.getStringArray(typesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                // The result keeps the source playlist's id, name, category,
                                // summary, description and format and takes its tracks from the
                                // resource arrays.
                                expander.category = playlist.category;
                                expander.summary = playlist.summary;
                                expander.description = playlist.description;
                                expander.format = playlist.format;
                                expandedPlaylist = expander
                                     .addTracks(files, titles, descs, types)
                                     .build();
                            }
                        }
                    }
                    // A cancel received during the build is caught here and reported with the
                    // source id before anything is published or saved.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // AudioService is told first, then the broadcast makes the result current, and
                    // only then is it saved, so a failed save leaves the expansion in place.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save)
                            savePlaylist(expandedPlaylist, fname);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                     }
                    return;
                }
                // No current playlist means there is nothing to expand, reported with neither file
                // name nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is handled; savePlaylist
                // sets the final status and broadcast.
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILE_NAME));
                return;
            }
        }
    }

    /**
     * Opens the file, rejects it if stale, otherwise reads it and notifies AudioService; any other
     * path returns null with status saying why, except after a cancel, where status stays LOADING
     * for the caller to replace.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus retStatus;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from when the load began.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this,path);
                // if cancelled playlist will be invalid
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {
                    // With maxAge 86400000 and a timestamp 172800000 ms before now, age is
                    // 172800000, greater than maxAge, so STALE and null; a timestamp after now
                    // gives a negative age, also STALE; maxAge of 0 or less accepts any age.
                    final long age = now - playlistLoader.timestamp;
                    if (maxAge > 0
                            && (age < 0
                            || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnf) {
                retStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                retStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(retStatus);
        }
        return playlist;
    }

    /**
     * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist sees it;
     * the intent itself carries only the file name and id.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Construct our Intent specifying the Action
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add extra 
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILE_NAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast the Intent.
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Construct our Intent specifying the Action
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add extras
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE_NAME, filename);
        // Broadcast the Intent.
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Set before the broadcast for the same reason as in broadcastPlaylistLoaded.
            setCurrentPlaylist(playlist);
            // Construct our Intent specifying the Action
            
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Add extra 
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast the Intent.
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Construct our Intent specifying the Action
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add extra 
        intent.putExtra(EXTRA_FILE_NAME, filename);
        // Broadcast the Intent.
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so callers set the status before calling; file name and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Construct our Intent specifying the Action
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILE_NAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        // Broadcast the Intent.
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces playlistLoader with one wrapping the playlist, which onDestroy leaves running while
     * status is SAVING; a null playlist or a null or empty path gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist != null
                && path != null && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this,path);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(path, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }
    
    /**
     * Each change updates the in-memory field and the persisted copy, so static helpers in other
     * components see it too.
     */
    private void setStatus(PlaylistStatus statusIn) {
        status = statusIn;
        writeStatusPref(PREF_STATUS, statusIn);
    }
    
    /**
     * Returns UNKNOWN when nothing was stored; stored values are enum names written by
     * writeStatusPref, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                ret = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, 
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * commit writes synchronously, so the stored value matches the field by the time setStatus
     * returns.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        // save Playlist status to private Shared Preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared by every action and broadcast name below and returned by getActionPrefix; extras use
     * their own prefix.
     */
    private static final String ACTION_PREFIX
    = "net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.";

    // prefix of the keys of the intent extras
    private static final String EXTRA_PREFIX
    = "net.mivorio.dev260045.app406796.PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST =
        ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST =
        ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST =
        ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILE_NAME =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // file containing private preferences for the 
    // PlaylistManager itself
    static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78090.PlaylistManager";

    // keys in the preferences file that hold config data
    static final String PREF_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylistIn) {
        currentPlaylist = currentPlaylistIn;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service and
     * reflects the last status any instance wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }
}
