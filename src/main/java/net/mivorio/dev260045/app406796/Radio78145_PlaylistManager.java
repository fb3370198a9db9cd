/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared by all callers, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so other components can poll progress through readStatus and the
 * is…Expanding helpers without binding to the service. Cancel requests are acted on in
 * onStartCommand as they arrive, by flagging the live loader or builder, and onHandleIntent later
 * sees the flag and reports a cancelled status. Expanding works from whatever playlist a load, an
 * earlier expand or setCurrentPlaylist last stored, so one of those must come first.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app406796.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app406796.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app406796.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78145_PlaylistManager extends IntentService
{
    private static final String ACTION_BASE = "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist so any saved copy is accepted; without this extra, onHandleIntent falls back to
     * a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio78145_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Broadcast action names also start with this prefix, because BROADCAST_BASE is built from
     * ACTION_BASE.
     */
    public static String getActionPrefix() {
    	return ACTION_BASE;
    }

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    static private final String EXTRA_BASE = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";

    static private final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    static private final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    static private final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * Status is kept in this preferences file rather than only in memory, so readStatus can report
     * the last step even after the service instance is gone.
     */
    private static final String STATUS_PREFERENCES_FILE = "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    private LocalBroadcastManager localBroadcastManager;


    /**
     * Static so the latest playlist outlives each service instance, since an IntentService stops
     * once its queue is empty; load and expand replace it and save reads it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status field rather than a status passed in, so callers must call
     * setStatus first; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Assigned on the worker thread and read on the main thread by onDestroy; setStatus mirrors
     * every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand when a cancel arrives and not cleared within this instance, so later
     * load and expand requests it handles are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_PREFERENCE, newStatus);
    }

    public Radio78145_PlaylistManager() {
        super("Radio78145_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Leaves the loader alone while a save is in progress, because during a save the loader is the
     * one writing the playlist; pending or running loads and expansions are flagged as cancelled.
     */
    @Override public void onDestroy() {
        // Cancel any work still in progress
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread; each load or save replaces the loader and each
     * expansion replaces the builder.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Called on the worker thread for each queued intent in turn; a cancel intent also arrives
     * here after onStartCommand has acted on it, and it does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        	    setStatus(PlaylistStatus.LOADING);
        	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	    // Intents without this extra default to one day (86400000 ms); createLoadIntent
        	    // always sends 0, which means no age limit.
        	    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	    // A missing or empty filename fails with ERROR_LOADING before any loader is
        	    // created.
        	    if (filename == null || "".equals(filename)) {
        	        setStatus(PlaylistStatus.ERROR_LOADING);
        	        broadcastError(filename, null);
        	    }
        	    else {
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation is checked after the load returns, so a cancel that arrives
            		// mid-load is reported even if a playlist was read; the expander test also
            		// fires if the last builder, possibly left from an earlier request, was
            		// cancelled.
            		if (cancelled ||
            		        (playlistLoader != null && playlistLoader.isCancelled()) ||
            		        (playlistExpander != null && playlistExpander.isCancelled())) {
            		    setStatus(PlaylistStatus.CANCELLED_LOADING);
            		    broadcastError(filename, null);
            		}
            		else if (playlist != null) {
            		    if (playlist != null) {
                            Intent _intent = new Intent();
                            _intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current one before the
                            // broadcast goes out, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            _intent.putExtra(EXTRA_FILENAME, filename);
                            _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(_intent);
            		    }
            		}
            		else {
            		    // The status extra, set by loadPlaylist (for example STALE, NOT_FOUND or
            		    // ERROR_LOADING), tells receivers why no playlist came back.
            		    Intent _intent = new Intent();
            		    _intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		    _intent.addCategory(Intent.CATEGORY_DEFAULT);
            		    _intent.putExtra(EXTRA_STATUS, status.name());
                        _intent.putExtra(EXTRA_FILENAME, filename);
            		    localBroadcastManager.sendBroadcast(_intent);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Missing ids default to 0, which is never a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException; each expand intent must carry all
                // four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires both the flag and a filename that is not empty; a null filename passes
                // this test and is then rejected by savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Reads the shared playlist once so the whole expansion uses the same source even
                // if setCurrentPlaylist is called meanwhile.
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = source.id;
                Playlist resultPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the source's id and name and copies its category,
                        // summary, description and format, so only the tracks come from the four
                        // resource arrays.
                        playlistExpander = new PlaylistBuilder(source.id, source.name);
                        if (playlistExpander != null) {
                            // Build the expanded playlist from the resource arrays
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.category = source.category;
                            playlistExpander.summary = source.summary;
                            playlistExpander.description = source.description;
                            playlistExpander.format = source.format;
                            resultPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands while the builder runs takes priority over any playlist it
                // produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast, and the shared playlist is
                    // replaced so that later expand or save requests use the expanded version.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent _intent = new Intent();
                        _intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        _intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        _intent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        localBroadcastManager.sendBroadcast(_intent);
                    }

                    // The save runs within this same handler call, so its SAVED or ERROR_SAVING
                    // status replaces EXPANDED.
                    if (saveAfterExpand) {
                        savePlaylist(resultPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is current when this intent is handled, not the one
                // current when it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file through a new loader, which is also the object that cancel requests flag,
     * then either marks the playlist stale or reads and returns it; each null return leaves a
     * status explaining why, except a cancelled load, which the caller detects itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Check the age of the playlist
                    long playlistAge = timestamp - playlistLoader.timestamp;
                    // With a limit of 86400000 and a playlist written 90000000 ms ago, the age
                    // exceeds the limit and the status becomes STALE; a stored timestamp later
                    // than now gives a negative age and also counts as stale, while a limit of 0
                    // or less skips the check.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        Playlist playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes through a new loader wrapping the playlist, which also replaces playlistLoader so
     * that cancel sees it; a null playlist, a null or empty filename, or an IOException each end
     * in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            // Broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
            String statusName = prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    private void writeStatus(String preference, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEd = prefs.edit();
            if (prefEd != null) {
                prefEd.putString(preference, status.name());
                prefEd.commit();
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still being handled; the intent is then passed on to the
     * superclass as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
    		final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel all actions
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers poll the persisted status, so they work from any component even when the
     * service isn't running; a status left behind by a process killed mid-task still reads as in
     * progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
