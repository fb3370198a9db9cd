/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts whose actions start with getActionPrefix(). onHandleIntent
 * dispatches on the intent action. LOAD reads a saved file through loadPlaylist, EXPAND rebuilds
 * the current playlist from string-array resources, and SAVE writes it out through savePlaylist.
 * Each status change goes through setStatus, which keeps it both in a field and in shared
 * preferences, so the static readStatus helpers can report progress to other components. CANCEL is
 * caught in onStartCommand before it is queued, so it can flag and stop work that is already
 * running.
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

public class Radio78125_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before
     * they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it outlives any one service instance. LOAD and a successful EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker. Nothing in this class
     * clears it, so later LOAD and EXPAND requests on the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the running EXPAND request, kept in a field so a cancel can reach it while
     * addTracks runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio78125_PlaylistManager() {
        super("Radio78125_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved file of any age. An intent without this
     * extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.LOAD", null, context, Radio78125_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Incoming request actions and outgoing broadcast actions share this prefix, followed by
     * "action." or "broadcast." and the name.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, a loader that is writing is left alone so the write can
        // finish. Otherwise a pending or running load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
                // Without the extra, 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) is the max age.
                // createLoadIntent always sets 0.
                long maxAgeMs = intent.getLongExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // A null or empty file name fails at once with ERROR_LOADING, without creating a
                // loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation wins over a returned playlist. By then loadPlaylist may already
                    // have passed the playlist to AudioService, but it is neither made current nor
                    // announced as loaded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending, so any receiver that calls getCurrentPlaylist
                            // finds the new playlist.
                            Radio78125_PlaylistManager.setCurrentPlaylist(playlist);

                            bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
                            bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    } else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            else if("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static current playlist, so a LOAD must have succeeded (or
                // setCurrentPlaylist been called) first. Otherwise the request ends with
                // ERROR_EXPANDING and carries neither a file name nor an id.
                Playlist playlist = currentPlaylist;
                String filename = null;
                Playlist expandedPlaylist = null;
                String id = null;

                if(playlist != null) {
                    id = playlist.id;
                    // Each extra names a string-array resource. The four arrays go to addTracks in
                    // the same order: files, titles, descriptions, track types.
                    int filesId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
                    boolean savePlaylist = false;

                    // Only an empty name rules out saving. A null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if(!("".equals(filename))) {
                        savePlaylist = intent.getBooleanExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before expansion began ends the request here with
                    // CANCELLED_EXPANDING.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null) {

                        Resources resources = getResources();

                        if(resources != null) {

                            // A new builder for each request keeps the playlist's id and name. The
                            // lines below copy category, summary, description and format, so only
                            // the tracks come from the resources.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if(playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                playlistExpander.category = playlist.category;
                                playlistExpander.summary = playlist.summary;
                                playlistExpander.description = playlist.description;
                                playlistExpander.format = playlist.format;

                                Playlist.PlaylistBuilder pb = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = pb.build();
                            }
                        }
                    }

                    // Checked after build, so a cancel received while addTracks ran discards the
                    // result.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the expanded playlist before it becomes current
                        // and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expandedPlaylist);

                            bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // Saving runs on the same worker after the EXPANDED broadcast, so the
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE writes whatever playlist is current. savePlaylist reports ERROR_SAVING if
                // there is none or the name is null or empty.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist. Missing input and an IOException
     * both end in ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        boolean error = false;

        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, which onDestroy checks, but it skips cancelling
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        else {
            error = true;
        }

        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the read playlist only when the file opens, is not cancelled, has not failed and is
     * fresh enough. In every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if(playlistLoader == null) {
            return playlist;
        }

        try {

            // The time is taken before open, so the time spent opening does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);

            if(playlistLoader.isCancelled()) {
                return playlist;
            }

            if(!playlistLoader.hasFailed()) {

                // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms ago,
                // the age exceeds the limit, giving STALE and a null result. A timestamp in the
                // future gives a negative age, which is also STALE.
                long age = now - playlistLoader.timestamp;

                // A non-positive max age accepts any saved playlist
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh read reaches AudioService, and read's result is passed on as
                    // returned.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // Caught before the broader IOException, so a missing file yields NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Sends the current status name, so callers set the failure status first. The file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");

        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS", status.name());

        if(filename != null) {
            bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            bcastIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Runs on the main thread before the intent joins the worker's queue, so a CANCEL can reach a
     * load or expansion already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean cancel = false;
        if(intent != null && "net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancel = true;
        }

        if(cancel) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf ends the service, and onDestroy then repeats the cancellation on any loader
            // or builder still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void writeStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the value setStatus last stored and returns UNKNOWN when none exists. setStatus stores
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves other components
     * through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    /**
     * These checks read the preference, not a live instance, so they report the last status
     * written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
