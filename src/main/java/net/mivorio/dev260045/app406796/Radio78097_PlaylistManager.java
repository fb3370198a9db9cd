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
 * An {@link android.app.IntentService} that handles asynchronous tasks for managing playlists,
 * including loading, saving and expanding them.
 * <p/>
 * Helper methods are available for performing these tasks.
 */
public class Radio78097_PlaylistManager extends IntentService {

    // Actions handled by this service
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.SAVE";

    // Action for cancelling whatever the service is doing
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.CANCEL";

    // Parameters
    // Maximum age of playlist in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Default value: 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    // Resource ID for file list
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
    // Resource ID for list of track titles
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
    // Resource ID for list of track descriptions/captions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Resource ID for list of acceptable track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Name of file holding playlist
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
    // Flag indicating whether playlist should be saved after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Indicates success in expanding a playlist
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final private static String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";

    /**
     * Static, so the current playlist outlives any one service instance and is shared with every
     * caller of getCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the value persisted by setStatus. The volatile fields are read on the main thread by
     * onStartCommand and onDestroy while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    // Broadcasts messages to receivers within the application
    private LocalBroadcastManager broadcaster;

    public Radio78097_PlaylistManager() {
        super("Radio78097_PlaylistManager");
    }

    @Override
    public void onCreate() {


        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an intent that starts this service to load a playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio78097_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a playlist loaded through this intent is
        // accepted however old it is; leaving the extra out would apply the 24-hour default
        // instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * @return the prefix used for all actions handled by this service
     */
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys do not,
        // as they lack the Radio78097 segment.
        return "net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.";
    }

    /**
     * Reads the status last persisted by setStatus, so it stays readable after the service has
     * stopped. An absent key yields UNKNOWN; a stored value must be a PlaylistStatus name, since
     * valueOf throws on anything else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load a playlist from the given file, first checking to see if the playlist is too old.
     *
     * @param filename   file containing playlist.
     * @param maxAge     maximum allowed age in milliseconds; zero or less disables the check.
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when loading is cancelled, fails, finds a stale or missing file, or hits an
        // IOException; the cancelled case sets no status here, a failure sets ERROR_LOADING.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Load playlist in current thread
                long now = System.currentTimeMillis();
                // The clock was read before this call, so time spent loading is not counted in the
                // age.
                loader.open(this, filename);

                // Only continue if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check age of playlist
                    long age = now - loader.timestamp;

                    // A non-positive maxAge accepts any age. Otherwise a timestamp in the future,
                    // giving a negative age, counts as stale. Example: maxAge 86,400,000 and a
                    // playlist 90,000,000 ms old gives STALE and a null result.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows and readStatus callers see it.
                editor.commit();
            }
        }
    }

    /**
     * Updates both the field used by onDestroy and the broadcast extras and the persisted copy
     * read by readStatus. Call it before broadcasting, since broadcastError copies the current
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this application
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the error status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this application
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
        // plus an error broadcast; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so onDestroy and a cancel see the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // Stop any loading still in progress, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Nothing in this class clears cancelled, so every later LOAD or EXPAND handled by
            // this instance reports a cancellation; SAVE does not check it.
            if (ACTION_CANCEL.equals(action)) {
                // Flag the cancellation so that queued requests are not processed, and stop any running work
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

        // The cancel intent is still queued and reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final Playlist playlist;

                // LOADING is persisted before validation so isLoadingOrExpanding reports true
                // while this request runs.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the 24-hour default applies; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because a cancel can arrive through onStartCommand while
                // load runs. expander refers to the most recent expand request, if any.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast an intent that another client can use to retrieve the loaded playlist from this
                        // IntentService.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcasts the Intent to receivers in this application
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status is STALE, NOT_FOUND or ERROR_LOADING here.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcasts the Intent to receivers in this application
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first in this process.
                playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // Resource IDs required by playlist expander
                int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // File to save to
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Don't expand if the service has been cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The builder gets the same id and name, and the settings below are
                        // copied, so the expanded playlist keeps them.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(fileListResId);
                            String[] titles = resources.getStringArray(titleListResId);
                            String[] descriptions = resources.getStringArray(descriptionListResId);
                            String[] trackTypes = resources.getStringArray(trackTypeListResId);
                            // Clone playlist values
                            expander.category = playlist.category;
                            expander.summary = playlist.summary;
                            expander.description = playlist.description;
                            expander.format = playlist.format;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Don't do anything if expanding has been cancelled
                if (expander != null && expander.isCancelled()) {
                    // A cancel during addTracks or build wins over any result build returned.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Broadcast an intent that another client can use to retrieve the expanded playlist from this IntentService
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers read the expanded playlist; it
                        // replaces the loaded one.
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        // Broadcasts the Intent to receivers in this application
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs only after the expanded broadcast, so a save failure is reported
                    // separately as ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and treats a null current playlist as an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
