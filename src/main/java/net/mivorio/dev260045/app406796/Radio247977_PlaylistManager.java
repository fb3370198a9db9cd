/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each outcome through in-app local broadcasts and records a status in shared preferences, so
 * other components can query it through readStatus. LOAD opens a file, checks its age against a
 * limit and, on success, makes the result the shared current playlist. EXPAND rebuilds the current
 * playlist with tracks from four string-array resources and may save it afterwards, while SAVE
 * writes the current playlist to a file. A CANCEL intent is seen in onStartCommand on the main
 * thread and flags the in-flight loader or builder, so the worker reports a cancelled status.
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

public class Radio247977_PlaylistManager extends IntentService {

    /**
     * Loader of the running load or save, replaced by each loadPlaylist and savePlaylist call;
     * volatile because the main thread flags it as cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the running expansion; onStartCommand and onDestroy cancel it from outside the
     * worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name so
     * receivers learn why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere, so later LOAD and EXPAND requests handled
     * by this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all callers through the static accessors; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio247977_PlaylistManager() {
        super("Radio247977_PlaylistManager");
    }

    /**
     * Every action and broadcast name used below begins with this string; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.";
    }

    /**
     * Keeps the field and the persisted copy in step, so the static readStatus queries see the
     * same value the worker uses.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
        
    /**
     * These static queries read the persisted status rather than the field, so they work without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running job here instead of waiting behind it; onHandleIntent later ignores the
        // queued CANCEL.
        if (intent != null && "net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // The loader is cancelled by setting its state directly, the builder through cancel();
            // either may be null when no job of that kind has started.
            if ((playlistLoader != null))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
                // Default limit is 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms; createLoadIntent
                // passes 0, which turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns because a cancel can land at any moment; a cancel
                // takes precedence even when a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // loadPlaylist has already set FRESH here, and the broadcast helper also makes
                    // this the current playlist.
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.EXPAND".equals(action)) {
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the shared reference, so a concurrent
                // setCurrentPlaylist does not swap the playlist in the middle of the build.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Ids of four parallel string-array resources, each 0 when the extra is absent.
                final int filesId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
                // A null filename still reads the flag, because only the empty string is excluded;
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before any tracks are added, so a CANCEL arriving
                        // during addTracks or build can reach it.
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Metadata is copied from the source playlist; only the tracks come
                            // from the resources.
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.category = playlist.category;
                            builder.summary = playlist.summary;
                            builder.description = playlist.description;
                            builder.format = playlist.format;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The status after a build is decided here.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast, which then replaces
                    // currentPlaylist; a following save moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    // Reached when resources were null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Returns the playlist only when it was read and is fresh; otherwise returns null with status
     * NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long timestamp, age;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of this load.
                timestamp = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled read sets no status here.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a file stamped two hours earlier gives age 7,200,000, which is
                    // within the default 86,400,000 and is read; a stamp later than now gives a
                    // negative age, which counts as stale unless maxAge is 0 or less.
                    age = timestamp - playlistLoader.timestamp;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Ends either with SAVED and a saved broadcast, or with ERROR_SAVING and an error broadcast
     * carrying the filename; an IOException falls through to the error lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so onDestroy sees it; onDestroy leaves it running while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Besides broadcasting, sets currentPlaylist; a null playlist sends nothing and leaves it
     * unchanged.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Carries the current status name; filename and playlist id are added only when non-null,
        // so receivers find those keys missing otherwise.
        broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the worker
                // moves on.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left running; only a pending or running load is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }
    
    /**
     * maxAge 0 makes loadPlaylist accept the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.LOAD", null, context, Radio247977_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
