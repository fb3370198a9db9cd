/*
 * Runs playlist work requested by intents, one at a time on the IntentService worker thread: it
 * loads a playlist from a file, expands the current playlist with tracks read from string-array
 * resources, or saves the current playlist to a file. A cancel intent is acted on at once in
 * onStartCommand, on the main thread, by flagging the service and the loader or builder held in
 * volatile fields. Results go out as local broadcasts that carry the status name, the filename and
 * the playlist id as extras. Every status change is also written to a private SharedPreferences
 * file, so the static is* helpers can read it through any context. The static currentPlaylist
 * links the actions: the load and expand broadcasts set it, and expand and save read it.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio78101_PlaylistManager extends IntentService {

    /**
     * Extras for ACTION_EXPAND: the resource ids of the string arrays that supply the track files,
     * titles, descriptions and types; each reads as 0 when absent.
     */
    static final String FILES_RES_ID_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";

    static final String TITLES_RES_ID_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";

    static final String DESCRIPTIONS_RES_ID_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String TRACK_TYPES_RES_ID_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The file to load or save, which is also copied into the result broadcasts.
     */
    static final String LAUNCH_FILENAME_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";

    /**
     * A long in milliseconds; when absent, loading uses one day, and 0 turns the age check off.
     */
    static final String MAX_AGE_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    static final String SAVE_AFTER_EXPAND_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() of the status current when the broadcast is sent.
     */
    static final String STATUS_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";

    static final String PLAYLIST_ID_EXTRA =
            "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every action is the prefix plus a suffix, e.g.
     * "net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * 86,400,000 ms, which still fits in an int before it widens to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private static final String PREFS_FILE_NAME =
            "net.mivorio.dev260045.app406796.Radio78101.PlaylistManager";

    private static final String STATUS_PREF_NAME = "STATUS";

    /**
     * Static, so it outlives each service instance and other classes can reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist; // The most recent playlist fetched/expanded

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save; a save replaces the load's loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and not cleared in this class, so later loads or expands handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service class.
     */
    static Intent createLoadIntent(Context startingActivity, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, startingActivity, Radio78101_PlaylistManager.class);

        // A maximum age of zero loads the file without a date check.
        intent.putExtra(LAUNCH_FILENAME_EXTRA, filename);
        // The 0l literal stores a long; getLongExtra would not read an int extra and would fall
        // back to the one-day default.
        intent.putExtra(MAX_AGE_EXTRA, 0l);
        return intent;
    }

    public Radio78101_PlaylistManager() {
        // The name given to the worker thread.
        super("Radio78101_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406796" + ".Radio78101.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a service field, so it works without a service
     * instance and gives UNKNOWN if nothing is stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStoredStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStoredStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so it must be set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is stored before the filename is checked, so even a bad request leaves a
                // load status behind.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(LAUNCH_FILENAME_EXTRA);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, ONE_DAY_MILLIS);

                // A null or empty filename skips loading and broadcasts ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation counts if the service flag is set or if the loader or the
                    // builder (including one left from an earlier expand) is cancelled.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    } else {
                        // The error broadcast carries CANCELLED_LOADING because broadcastError
                        // reads the status field.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the static field, so the expand works on one playlist even if it
                // is replaced meanwhile.
                final Playlist origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    String origPlaylistId = origPlaylist.id;
                    // All four ids must be given: a missing one reads as 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(LAUNCH_FILENAME_EXTRA);
                    // E.g. filename "" gives false whatever the flag; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !("".equals(filename)) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);

                    // A cancel that arrived before this point ends the expand before any builder
                    // is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the volatile field before addTracks runs,
                            // so a cancel from onStartCommand can reach it while tracks are being
                            // added.
                            expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander; // local copy of the volatile field
                                // The constructor takes only the id and name, so the other
                                // metadata is copied from the original by hand.
                                builder.description = origPlaylist.description;
                                builder.category = origPlaylist.category;
                                builder.summary = origPlaylist.summary;
                                builder.format = origPlaylist.format;
                                playlist = builder.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // expander stays null only if getResources() returned null; then playlist is
                    // null too and the result is ERROR_EXPANDING.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Order: status EXPANDED, AudioService, broadcast (which sets
                            // currentPlaylist), then the optional save, which moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                                broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpand)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error has
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
                // broadcasts ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(LAUNCH_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each start arrives, before the intent is queued for the worker,
     * so a cancel reaches work already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flags the service, marks the loader CANCELLED by setting its state, cancels the
                // builder, then asks the service to stop.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is under way, so a write in
        // progress is not cut off.
        if ((status != PlaylistStatus.SAVING) && ((playlistStore != null) &&
                (playlistStore.isPending() || playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // super.onDestroy() is called last, after the worker's loader and builder have been
        // flagged.
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hit an IO error. Only
     * a cancel leaves the status unchanged here. do/while(false) acts as a breakable
     * block: a break skips the setStatus(s) at the bottom, which runs only after a catch.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each call, kept in the field so cancel and onDestroy can mark it.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) do {
            PlaylistStatus s;
            try {
                // The time is taken before open, so the age also counts the time spent opening.
                final long currentMillis = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A failed open sets ERROR_LOADING; a cancelled open breaks out with the status
                // left as LOADING.
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    break;
                // E.g. saved at 1,000 and now 86,401,001 gives age 86,400,001, which exceeds one
                // day, so STALE; a negative age (saved in the future) is stale too.
                final long savedMillis = playlistStore.timestamp;
                final long ageMillis = currentMillis - savedMillis;

                // Zero maximum age means the playlist's age is not checked
                if((maxAgeMillis > 0)
                		&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    break;
                }

                // AudioService gets the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                playlist = playlistStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                break;
            } catch (FileNotFoundException e) {
                // FileNotFoundException must come before IOException, its superclass, or Java
                // rejects the catch as unreachable.
                s = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                s = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after a catch, because every path through the try ends in a break.
            setStatus(s);
        } while (false);

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING without
     * ever setting SAVING; an IOException from the write falls through to the same report.
     */
    private void savePlaylist(Playlist p, String filename) {
        do {
            if ((p == null) || (filename == null) || "".equals(filename)) {
                break;
            }

            setStatus(PlaylistStatus.SAVING);
            // Replacing the load's loader means onDestroy sees this one, and the SAVING status
            // keeps it from being cancelled.
            playlistStore = new Playlist.PlaylistLoader(p);

            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        // CATEGORY_DEFAULT lets receivers filter on it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(LAUNCH_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers that call getCurrentPlaylist
            // get the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(LAUNCH_FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(LAUNCH_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status first, since the name is read from the field here.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null)
            intent.putExtra(LAUNCH_FILENAME_EXTRA, filename);

        if (id != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field serves this instance's broadcasts; the preference serves getStoredStatus callers
     * in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(STATUS_PREF_NAME, status);
    }

    private void putStatusPreference(String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStoredStatus call made right after
                // returns the new value.
                editor.commit();
            }
        }
    }

    /**
     * Values come from putStatusPreference as enum names, so valueOf maps them back; with no
     * stored key the result is UNKNOWN.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_PREF_NAME))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_NAME,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }
}
