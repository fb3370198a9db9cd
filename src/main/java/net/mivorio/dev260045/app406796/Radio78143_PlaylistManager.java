/*
 * An IntentService that, on its worker thread, loads a playlist from a file, expands the current
 * playlist's tracks from four string-array resources, or saves the current playlist, and reports
 * each outcome as a local broadcast. Each step records a PlaylistStatus in the volatile field and
 * in private SharedPreferences, so the static helpers such as readStatus can check progress
 * without binding to the service. A loaded or expanded playlist becomes the static
 * currentPlaylist, which the expand and save actions read. A cancel request is handled in
 * onStartCommand on the main thread: it flags cancelRequested and cancels the active loader or
 * builder, and the worker checks for this after loading or building.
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

public class Radio78143_PlaylistManager extends IntentService {

  /**
   * Every action and broadcast name below begins with this string, which getActionPrefix exposes;
   * the extra keys and PREFS_NAME do not.
   */
  private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.";

  private static final String ACTION_LOAD = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.LOAD";

  private static final String ACTION_EXPAND = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.EXPAND";

  private static final String ACTION_SAVE = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.SAVE";

  private static final String ACTION_CANCEL = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The status is kept in these preferences so that readStatus and the is…() helpers can see it
   * from other components and after this instance is gone.
   */
  private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78143.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it applies only to load intents that lack the
   * max-age extra, since newLoadIntent always sets it to 0.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  /**
   * Static so the playlist outlives each service instance, which stops once its queue is empty;
   * setCurrentPlaylist, broadcastLoaded and broadcastExpanded write it, and EXPAND and SAVE read
   * it.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelRequested;

  /**
   * The last status set, which broadcastError and the not-loaded broadcast send as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Held in a field, not a local, so that onStartCommand and onDestroy can cancel a load or save
   * in progress.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistBuilder playlistBuilder;

  public Radio78143_PlaylistManager() {
    super("Radio78143_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service, so the named file is read whatever its stored
   * timestamp.
   */
  static Intent newLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD);
    intent.setClass(context, Radio78143_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero disables the staleness check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time, and dispatches on the
   * action name.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {

      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before any work so that isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
          // returns a playlist only when FRESH.
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // If cancelled, exit
          if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // If loading playlist returned an error, broadcast that...
            if (playlist == null) {
              final Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(notLoadedIntent);
            } else {
              // Otherwise, broadcast that playlist was loaded
              broadcastLoaded(filename, playlist);
            }
          }
        } else {
          // A null or empty filename counts as a load error, with no file access.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist current = getCurrentPlaylist();
        if (current != null) {
          // Captured up front so the cancellation and error broadcasts below can name the
          // playlist.
          final String playlistId = current.id;
          Playlist playlist = null;
          // All four resource ids are required: a missing extra defaults to 0, and getStringArray
          // then throws Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns the save off; a null filename passes this check, and
          // savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // If cancelled immediately after starting, exit
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
          } else {
            if (current != null) {
              Resources resources = this.getResources();
              if (resources != null) {
                // Stored in the field before tracks are added, so a cancel arriving during
                // addTracks or build can reach it.
                playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.name);
                if (playlistBuilder != null) {
                  final String[] streamUrls = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                  final Playlist.PlaylistBuilder builder = playlistBuilder;
                  // The expanded playlist keeps the current one's id, name and metadata; only the
                  // tracks come from the resources.
                  builder.category = current.category;
                  builder.summary = current.summary;
                  builder.format = current.format;
                  builder.description = current.description;
                  playlist = builder.addTracks(streamUrls, titles, descriptions, trackTypeStrings).
                      build();
                }
              }
            }
            // If cancelled, exit
            if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            } else {
              if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which also becomes current in
                // broadcastExpanded.
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(playlist);
                // Saving happens after the expanded broadcast, so receivers get EXPANDED before
                // SAVED or ERROR for the same request.
                if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
                }
              } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
            }
          }
        } else {
          // There is no current playlist to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist itself reports ERROR_SAVING when there is no current playlist or no
        // filename.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here so it is ready before the first onHandleIntent call, which sends through it.
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        // Loading or saving a playlist may be in progress
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Expanding a playlist may be in progress
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        // stopSelf() with no start id stops the service even if other intents are still queued,
        // which leads to onDestroy.
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Cancel unfinished work, but let a save operation complete
    if (status != PlaylistStatus.SAVING && playlistLoader != null) {
      // Only a loader that is still pending or running is marked cancelled; a finished one is left
      // as it is.
      if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistBuilder != null) {
      // The builder is cancelled whatever the status, unlike the loader above.
      if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
        playlistBuilder.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Opens the file, checks the loader's timestamp against maxAgeMillisecs, and reads the tracks
   * only if the file is fresh; it returns null on every other path.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // The age is measured from before open, so time spent opening doesn't count toward it.
        final long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // A negative age also counts as stale
          final long timeDifference = currentTimeMillis - playlistLoader.timestamp;
          // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the difference
          // exceeds the limit, so the result is STALE; a timestamp 5,000 ms in the future gives
          // −5,000, also STALE; a maxAge of 0 skips the check.
          if (maxAgeMillisecs <= 0 || !(timeDifference < 0 || timeDifference > maxAgeMillisecs)) {
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the loaded broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // Writes the playlist to the given file and broadcasts the result
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // While the status is SAVING, onDestroy leaves the loader alone, so a write can finish after
      // a cancel.
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistLoader with one wrapping the playlist, so onStartCommand's cancel reaches
      // the write in progress.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      } else {
        try {
          playlistLoader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ex) {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /*
  *
  * Store playlist status locally and also using SharedPreferences
  *
  */

  private void setStatus(final PlaylistStatus status) {
    // The field is set first, so a later broadcastError reports this status.
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void saveStatus(final String key, final PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes at once rather than in the background, so readStatus in another component
        // sees the new status straight away.
        editor.commit();
      }
    }
  }

  /*
  *
  * Broadcast loaded, expanded or saved playlist, or an error
  *
  */

  private void broadcastLoaded(final String filename, final Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
      Radio78143_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastExpanded(final Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist get the expanded playlist.
      Radio78143_PlaylistManager.currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(final String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status was set last, so callers set the failure status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }
}
