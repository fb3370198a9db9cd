/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Load opens a file through a
 * PlaylistLoader, checks its age against a maximum, and on success stores the result in the static
 * current playlist. Expand rebuilds that current playlist from four resource string arrays,
 * replaces it, and can then save it. Save writes the current playlist to a named file. Every
 * status change is kept in a field and also persisted to shared preferences, so other components
 * can query it through the static helpers. Cancel requests are acted on in onStartCommand on the
 * main thread, through volatile fields that the worker checks.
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

public class Radio78152_PlaylistManager extends IntentService {
    /*
        Intent Actions and Extras
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.";
    }
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
    /**
     * ACTION_PREFIX comes from a method call, so it is not a compile-time constant and is set in
     * declaration order; the ACTION_ and BROADCAST_ constants below depend on it and must stay
     * after it, or they would be built from null.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";           // load playlist
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";		        // name of playlist file to load
    /**
     * A value of 0 or less accepts the file whatever its age; when the extra is absent,
     * onHandleIntent uses 86400000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // cached playlist will be stale after this length of time
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";        //     expand playlist into an array of items
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";        // used in broadcast intents (not in input intents)
    /**
     * These resource ids default to 0 when absent, and getStringArray throws
     * Resources.NotFoundException for an id that names no array.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";        // R.array.<array_name>
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";           //     save playlist to EXTRA_FILENAME file
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";         //     cancel load or expand
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Holds PlaylistStatus.name(), which is the current status at the moment the broadcast is
     * sent.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * This is set in onCreate, which runs before any intent is handled; all broadcasts stay inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes this field and onDestroy reads it on the main thread, hence
     * volatile; setStatus mirrors it to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is static, so it outlives a stopped service instance for the life of the process and is
     * shared with callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in fields so that onStartCommand and onDestroy on the main thread can cancel the
     * instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    public Radio78152_PlaylistManager() {
        super("Radio78152_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service; EXPANDING counts as busy for both loading and saving.
     */
    static boolean isBusyLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySaving(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that matches no
     * constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match those used in putStatusPref.
        SharedPreferences prefs = activity.getSharedPreferences("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // create intent to load a playlist
        Intent intent = new Intent(Radio78152_PlaylistManager.ACTION_LOAD, null, context, Radio78152_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 makes loadPlaylist accept the file regardless of its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // halt any loading of an incoming playlist unless it's saving the current playlist
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish, but a running or pending builder is cancelled
            // in every case.
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work starts, so isBusyLoading returns true while
                // the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over a result: even when a playlist was read,
                    // a cancel from any of the three signals reports CANCELLED_LOADING and does
                    // not replace the current playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // success
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful, uncancelled
                            // load.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS says why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // The id is captured here so the error broadcasts after the build can still
                    // name the source playlist.
                    String playlistId = sourcePlaylist.id;
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String dstFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes through, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(dstFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // The check comes before any resources are read, so a cancel that arrived
                    // earlier ends the expand at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the build so that a cancel arriving
                            // during addTracks or build can reach it.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (builder != null) {
                                String[] filesArray = resources.getStringArray(fileResId);
                                String[] titleArray = resources.getStringArray(titleResId);
                                String[] descriptionArray = resources.getStringArray(descriptionResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypeResId);
                                // The expanded playlist keeps the original id, name, category,
                                // summary, description and format. Only the items come from the
                                // resource arrays.
                                builder.category = sourcePlaylist.category;
                                builder.summary = sourcePlaylist.summary;
                                builder.description = sourcePlaylist.description;
                                builder.format = sourcePlaylist.format;
                                // The four arrays are handed to addTracks together as parallel
                                // lists of item fields.
                                playlist = builder.addTracks(filesArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // A cancelled builder wins even if build returned a playlist, which is then
                    // discarded.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later ACTION_SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites the EXPANDED status with SAVING and then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, dstFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist itself rejects a null playlist or a null or empty filename with
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued. A CANCEL handled only in
     * onHandleIntent would wait until the running load or expand had finished. Setting the flags
     * here lets the worker see them mid-task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the loader and
                // builder cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
        Assumptions:
            1. does not run on UI thread

    */
    private Playlist loadPlaylist(String srcFilename, long maxAge) {
        // The method returns null when the load is cancelled, has failed, is missing or stale, or
        // throws; the status tells these cases apart, except for cancellation, which leaves
        // LOADING in place.
        Playlist playlist = null;
        // The field is set before open so that a cancel can mark this loader CANCELLED while open
        // is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, srcFilename);
                // A cancelled load leaves the status unchanged and returns null; a failed one
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled, or the file held no playlist
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: timestamp 1000 ms before now and maxAge 86400000 gives age 1000, so
                    // the file is FRESH. A timestamp in the future gives a negative age, which
                    // counts as STALE unless maxAge is 0 or less.
                    long ageDetected = now - loader.timestamp;
                    if ((maxAge <= 0) || ((ageDetected >= 0) && (ageDetected <= maxAge))) {
                        // The playlist body is read only after the age check passes, and
                        // AudioService is told about it as soon as it is read.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private void savePlaylist(Playlist playlist, String dstFilename) {
        if ((playlist == null) || (dstFilename == null) || ("".equals(dstFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(dstFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader used for writing; this replaces the loader field, and
            // onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, dstFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(dstFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(dstFilename, null);
            }
        }
    }

    /**
     * The field feeds the broadcasts and onDestroy, while the preference copy serves readStatus
     * callers outside this instance.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String key, PlaylistStatus code) {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, code.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status before calling, because the broadcast carries the current status;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
