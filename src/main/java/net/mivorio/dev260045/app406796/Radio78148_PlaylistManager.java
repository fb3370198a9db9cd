/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file into a playlist, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist links these steps, so EXPAND and SAVE fail unless a LOAD or setCurrentPlaylist
 * came first. Each status change is kept in a volatile field and committed to SharedPreferences,
 * where the static readStatus helpers read it. CANCEL is acted on in onStartCommand by flagging
 * the running loader and builder.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio78148_PlaylistManager extends IntentService {

    /**
     * Shared by the action names, the broadcast names, the preferences file name and
     * getActionPrefix, so changing it renames all of them at once, and a status stored under the
     * old file name is no longer read.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78148.PlaylistManager";
    // Actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    // Parameters (the extras prefix does not include the activity name)
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name, which a receiver can turn back into the enum
     * with valueOf; EXTRA_PLAYLIST_ID carries Playlist.id.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast.";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them, and each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The status lives in a preferences file named after ACTION_PREFIX under the single key
     * PREF_STATUS, and every setStatus overwrites it.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so that the result of one LOAD or EXPAND intent is still there as the input of a
     * later EXPAND or SAVE, even after this service instance has been destroyed, as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
     * cancelled from another thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;

    public Radio78148_PlaylistManager() {
        super("Radio78148_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Intent createLoadIntent(final Context context, final String relativeUrl) {
        // Explicit intent aimed at this service class, carrying the file name that the LOAD branch
        // of onHandleIntent reads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78148_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, relativeUrl);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load every time
        return intent;
    }

    /**
     * Returns null on not-found, I/O error, staleness, cancellation or loader failure. For
     * cancellation the status stays LOADING, and the caller decides what to report; a loader
     * failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String relativeUrl, final long maxAge) {
        Playlist playlist = null;
        // Stored in the field before open is called, so a CANCEL that arrives during open or read
        // can reach this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from the moment the request started.
                long timestamp = System.currentTimeMillis();
                playlistLoader.open(this, relativeUrl);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = timestamp - playlistLoader.timestamp;
                    // A maxAge of zero or less disables the check; otherwise the age must lie in
                    // 0..maxAge. Example: maxAge 86400000 with a loader timestamp 5000 ms before
                    // now gives age 5000 and loads; a timestamp 1000 ms in the future gives age
                    // -1000 and marks the playlist STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file has its own status, so a receiver of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Lets code that holds no service instance query the last status committed by setStatus; if
     * the key was never written, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(final String relativeUrl) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, relativeUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so one ERROR broadcast covers every kind of failure; the
     * file name and playlist id are added only when they are not null.
     */
    private void broadcastError(final String relativeUrl, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (relativeUrl != null) {
            intent.putExtra(EXTRA_FILENAME, relativeUrl);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus sees the new value.
     */
    private void writeStatusPreference(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code install a playlist for a later EXPAND or SAVE without running a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING and an ERROR broadcast
     * without touching the loader. Otherwise playlistLoader is replaced by a writer for the
     * playlist, and because the status is then SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(final Playlist playlist, final String relativeUrl) {
        if (playlist == null || relativeUrl == null || "".equals(relativeUrl)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(relativeUrl, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, relativeUrl);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(relativeUrl);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(relativeUrl, null);
            }
        }
    }

    /**
     * These three helpers compare the committed status, so they answer about the last request even
     * while no service instance is running.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every broadcast helper can use it; onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; only a loader that is still pending or running
        // is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled whenever it is pending or running, whatever the status is,
        // unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Updates the in-memory field first, which broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read, and then commits it for readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String relativeUrl;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                relativeUrl = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a maximum age of 86400000 ms (24 hours);
                // createLoadIntent passes 0, which skips the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (relativeUrl != null && !"".equals(relativeUrl)) {
                    final Playlist playlist = loadPlaylist(relativeUrl, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist that
                    // was fully read before CANCEL arrived is still dropped and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(relativeUrl, null);
                    } else if (playlist != null) {
                        // Broadcast that the playlist is ready
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist finds the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, relativeUrl);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: NOT_FOUND, ERROR_LOADING or STALE.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, relativeUrl);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                } else {
                    // A null or empty file name skips loading and reports ERROR_LOADING through
                    // the generic ERROR broadcast rather than PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(relativeUrl, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static reference once, so a setCurrentPlaylist call during expansion
                // does not change the source playlist.
                final Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = partialPlaylist.id;
                Playlist expandedPlaylist = null;
                // These four ids name the string-array resources that hold the track data passed
                // to addTracks; each id is 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveRelativeUrl = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a file name that is not the empty string; a null
                // name passes this test, and savePlaylist then reports ERROR_SAVING. Example: flag
                // true with name "a.m3u" saves, and flag true with name "" skips saving.
                final boolean saveAfterExpanding = !"".equals(saveRelativeUrl) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Check for cancellation before parsing the tracks
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the partial playlist's id and name and copies its
                        // category, summary, description and format below, so only the tracks come
                        // from the resources.
                        playlistExpander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.category = partialPlaylist.category;
                            builder.summary = partialPlaylist.summary;
                            builder.description = partialPlaylist.description;
                            builder.format = partialPlaylist.format;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                                      .build();
                        }
                    }
                }
                // A CANCEL that arrives while the tracks are being added is caught here, after
                // build, and it takes priority over a playlist that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so after ERROR_EXPANDING or
                            // CANCELLED_EXPANDING the partial playlist stays current.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs in the same worker call after EXPANDED was broadcast, so the status
                        // then moves on to SAVING and ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveRelativeUrl);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent joins the IntentService queue, so CANCEL reaches a
        // running load or expansion at once instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to super here, so it is queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
