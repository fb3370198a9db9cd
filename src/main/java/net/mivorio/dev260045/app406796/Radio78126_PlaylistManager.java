/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread.
 * It reports each outcome through local broadcasts and through a status kept both in memory and in
 * private shared preferences. A LOAD request reads a file, checks its age and, on success, stores
 * the result in the static currentPlaylist. An EXPAND request builds a new playlist from
 * string-array resources on top of currentPlaylist and can then save it, and a SAVE request writes
 * currentPlaylist to a file. CANCEL is acted on at once from onStartCommand, which flags the work
 * and cancels the loader and builder that onHandleIntent is using.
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

public class Radio78126_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "net.mivorio.dev260045.app406796";

    /**
     * Name of the shared-preferences file that stores the last status under the key "STATUS";
     * readStatus and saveStatus must both use this name.
     */
    private static final String optionsPrefsFilename = PACKAGE_NAME +
            ".Radio78126.PlaylistManager";

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing here
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives the service instance; successful loads and expansions replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The most recent loader, kept in a field so that onStartCommand and onDestroy can cancel work
     * in progress from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * In-memory copy of the status; setStatus keeps this copy and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio78126_PlaylistManager() {
        super("Radio78126_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Radio78126.PlaylistManager.";
    }

    /**
     * Sends a max age of 0, which loadPlaylistFile treats as "any age", so the 86400000 default in
     * onHandleIntent applies only to LOAD intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Radio78126_PlaylistManager.class);
        i.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", filename);
        final long maxAgeMillis = 0;
        i.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return i;
    }

    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS",
                status.name());
        if (fileName != null)
            intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio78126_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preference file or key is missing; valueOf expects a constant name
     * as written by saveStatus and throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences optsPrefs = context.getSharedPreferences(optionsPrefsFilename,
                MODE_PRIVATE);
        if (optsPrefs != null && optsPrefs.contains("STATUS")) {
            final String statusName = optsPrefs.getString("STATUS",
                    status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status rather than the instance field, so any component with a
     * Context can use them without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every broadcast in this class goes
        // through this object.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one writing the playlist, so it is left
        // alone; any other pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException from write also leaves success false
     * and takes the same path; otherwise the status becomes SAVED and PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the loader field, so if onDestroy runs while the status is SAVING, it does
            // not cancel this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            try {
                loader.write(this, filename);
                success = true;

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null unless the file loads, the loader is neither cancelled nor failed, and the age
     * check passes; the status records the outcome.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // Taken before open, so time spent reading the file does not count toward its age.
            final long nowMillis = System.currentTimeMillis();

            loader.open(this, fileName);

            // A cancelled loader leaves the status unchanged, so onHandleIntent can report
            // CANCELLED_LOADING instead of a load error.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long ageMillis = nowMillis - loader.timestamp;
                // maxAgeMillis <= 0 accepts any age; otherwise the age must lie in
                // 0..maxAgeMillis. With a one-day limit, a file created 90000000 ms ago is STALE,
                // and so is one with a future timestamp.
                if (maxAgeMillis <= 0 || !(ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told of the playlist before onHandleIntent sets
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (builder != null)
                builder.cancel();
            // stopSelf leads to onDestroy, which again cancels any loader or builder that is still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // Set before the filename is checked, so isLoadingOrExpanding is already true while
            // the request is being validated.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylistFile(fileName, maxAgeMillis);
            // Checked after loadPlaylistFile returns; a cancellation overrides whatever status the
            // load set, including FRESH.
            if (cancelRequested || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // status is what loadPlaylistFile left: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, so receivers that call getCurrentPlaylist
                // get the newly loaded playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            return;

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on a snapshot, so a setCurrentPlaylist call during expansion does not change
            // the source.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String sourcePlaylistId = sourcePlaylist.id;

            // Each of the four ids must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for any other id, including the default 0.
            final int filesResId = intent.getIntExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.FILENAME");
            // A save needs the flag set to true and a filename other than ""; a null filename
            // passes this test, but savePlaylist then rejects it and ends in ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFileName)
                    && intent.getBooleanExtra(PACKAGE_NAME +
                    ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Playlist expandedPlaylist;

            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
                return;

            } else {
                Resources res = null;
                if (sourcePlaylist != null && (res = getResources()) != null) {

                    // Stored in the builder field so that CANCEL and onDestroy can reach it; it
                    // takes the id and name of the source playlist.
                    builder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                            sourcePlaylist.name);
                    if (builder != null) {

                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the source's id, name, category,
                        // description, format and type.
                        builder.category = sourcePlaylist.category;
                        builder.description = sourcePlaylist.description;
                        builder.format = sourcePlaylist.format;
                        builder.type = sourcePlaylist.type;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                .build();

                    } else expandedPlaylist = null;

                } else expandedPlaylist = null;
            }

            // A cancel that arrives during the build is noticed only after build returns, and
            // CANCELLED_EXPANDING then replaces any result.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notified with the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);

                }

                // The save runs only after currentPlaylist has been replaced, so a failed save
                // still leaves the expanded playlist in memory, with the status moving on to
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFileName);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }

            return;

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVING is set here even if savePlaylist then rejects its inputs and moves straight
            // to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME"));

        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Every status change is written through saveStatus, which uses commit and so writes to disk
     * synchronously on the calling thread before returning.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences optsPrefs = getSharedPreferences(optionsPrefsFilename,
                MODE_PRIVATE);
        if (optsPrefs != null) {
            final SharedPreferences.Editor editor = optsPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }
}
