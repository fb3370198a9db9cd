/*
 * Shows a radio station's playlist in a list, binds to AudioService for playback, and keeps the
 * list, track title, elapsed time and play/pause buttons in step with that service. Playlist data
 * arrives asynchronously: onCreate either builds it from resource arrays or asks
 * Radio247978_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs the
 * result and hands it to the service through syncServicePlaylist. Service state comes back through
 * AudioServiceReceiver broadcasts and through the progressUpdater and blink runnables, which share
 * the view fields and statusText. onStart binds the service and registers three local receivers,
 * and onStop unbinds and unregisters them, so UI updates driven by the service only arrive between
 * those two calls. Context menu and options items send intents to the audio, cache and ringtone
 * services, and ringtone-style actions pass through a permission chain that parks its request in
 * pendingRequestCode and pendingTrackIndex until the user answers.
 */
package net.mivorio.dev260045.app406796;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemSelected and long-press menus are built by
 * populateContextMenu with the row position carried as the menu item id.
 */
public class Radio247978 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Audio service reference
    private AudioService audioService;
    // Connection to the service
    private ServiceConnection audioConnection;


    /**
     * Holds the playlist rows; its adapter is only created in refreshPlaylistView, so code that
     * casts or notifies getAdapter() checks the adapter for null before using it.
     */
    protected RecyclerView recyclerView;

    // Theme index
    int themeIndex = -1;

    // Toast for status messages
    private Toast toast = null;
    // Source type
    private PlayerMode sourceType = PlayerMode.STREAM;

    // Audio playlist
    private Playlist playlist;
    // Has the service been bound?
    private boolean serviceConnected = false;
    // Is the service being bound?
    private boolean serviceBinding = false;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    // Toolbar color used to colorize the music controls
    private int toolbarColor;

    // Accent color
    private int accentColor = -536870913;
    // Secondary accent color
    private int secondaryColor = -536870913;

    // Title text view
    private TextView trackTitleView;
    // Time text view
    private TextView currentTimeView;

    // Do we want to start the progress indicator when the refresh action is ready?
    private boolean progressWhenReady;
    // Do we need to inflate and display the refresh action?
    private boolean needRefresh;
    // Is our available playlist expandable?
    private boolean playlistExpandable;

    // Controls
    private ImageButton playButton;
    /**
     * Play and pause are swapped by updatePlayPauseButtons so that only one of them shows at a
     * time; both are looked up after the controls ViewStub is inflated in onCreate and again
     * lazily if the reference is null.
     */
    private ImageButton pauseButton;
    /**
     * The stop button is looked up once in onCreate for its click listener; applyToolbarTheme
     * colors it through its own findViewById rather than through this field.
     */
    private ImageButton stopButton;

    // Do we display the ringtone directive?
    private boolean ringtoneAllowed = false;
    // Do we display the notification directive?
    private boolean notificationAllowed = false;
    // Do we display the alarm directive?
    private boolean alarmAllowed = false;
    // Do we display the share directive?
    private boolean shareAllowed = true;
    // Do we show the share action in the action bar?
    private boolean shareInActionBar = true;
    // Is the current time shown in the blink cycle?
    private boolean titleVisible = false;
    // Handler for posting UI work
    private final Handler handler = new Handler();
    // Track index to force auto-play a single track
    private int autoPlayTrack = -1;
    // Current screen rotation
    private int rotation = -1;

    // Is the refresh action item available?
    private MenuItem refreshMenuItem;

    // Last download error response
    volatile String lastBadHtml;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and a constant string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Constructor
    public Radio247978() {
        // Define a ServiceConnection to manage the connection to the service
        audioConnection = new ServiceConnection() {
            // Called when the connection is made
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // get service
                audioService = (AudioService) ((ServiceBinder) binder).reference.get();
                // Set before updatePlaybackUi so that playTrack, which binds again only while this
                // flag is false, does not start a second binding once the connection exists.
                serviceConnected = true;
                // Update the UI if necessary.
                updatePlaybackUi();
                // Stop blinking if this is the current playlist and it is paused.
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // A paused service keeps the elapsed time on screen steady instead of
                    // blinking; the other states restart the blinker from AudioServiceReceiver.
                    if (blinkTimer != null)
                        blinkTimer.stop();
                }

                // Check to see if the service is playing a different playlist than this activity
                // has been passed.  This can happen if the same activity is started by selecting
                // an item from the notification or a lockscreen or headset control button.

                if (playlist != null && audioService != null) {
                    // Reconciles the two playlists: a non-empty service playlist that
                    // isSamePlaylist with this one replaces the activity's list, a null or empty
                    // one is replaced by the activity's list, and a non-empty unrelated one is
                    // left untouched with no hand-off.
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // Is there a long-running playlist in the service?
                    if (playingPlaylist != null && playingPlaylist.size() != 0) {
                        // Is the playlist from the service the same as the activity's?
                        if (playlist.isSamePlaylist(playingPlaylist)) {
                            // Replace the activity's playlist with the service playlist
                            // because it may have more current shuffle order and repeat modes.
                            playlist = playingPlaylist;
                            // The value 3 written to playerType is the same one sent in the
                            // PLAYER_TYPE extra by onStart, onClick and the download-and-play
                            // action; each setPlaylist call in this class is followed by this same
                            // assignment.
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            // The adapter may still point at the old Playlist object, so it is
                            // rebound to the service's instance and then draws the same current
                            // index and order that the service uses.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                            // Replace the adapter's association
                            if (playlistAdapter != null)
                                playlistAdapter.setPlaylist(playingPlaylist);
                        }
                    } else {
                        // Hand-off the clean playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        // Make sure the playlist is not changed until
                        // it's time to really play something from it.
                        audioService.setResumePending(false);
                    }

                    // Handle pending play commands
                    if (autoPlayTrack >= 0) {
                        // autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start
                        // and takes priority over refreshPending; both are cleared here so
                        // refreshPlaylistView does not start the track a second time. Unlike
                        // refreshPlaylistView, this path plays without first checking whether the
                        // service is stopped.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else {
                        if (refreshPending) {
                            // With no explicit track, a pending refresh starts playback from the
                            // first row, index 0.
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null, so later null checks on audioService still pass after a
                // disconnect.
                serviceConnected = false;
            }
        };

        // Define a ServiceConnection to manage the connection to the cache service
        cacheConnection = new ServiceConnection() {
            // Called when the connection is made
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast to ServiceBinder and its reference dereferenced, the same way
                // the audio connection obtains its service.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
                cacheBound = true;
                // The order is kept: the service is switched to the shared cache file name first,
                // and the activity-specific cache file is merged afterwards.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio247978_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Dropping pendingLoad together with the bound flag means no loader is held once
                // the cache connection is lost.
                cacheBound = false;
                pendingLoad = null;
            }
        };

        // Define listener for current time blinker
        blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows the time view if titleVisible is set and hides it otherwise,
                // then flips the flag, so ticks alternate; starting from false the view goes
                // invisible, visible, invisible and so on.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });

        // Define the position updater
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Reads the service position and pushes it to the seek bar, when one is held, and
                // to the time text, then reposts itself 1000 ms later only while the service
                // reports playing, so the chain ends by itself after a pause or stop.
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        // A position of -1 means the service has no known position; the time text
                        // falls back to 0:00 in that case.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        // Is the service still playing?
                        if (audioService.isPlaying()) {
                            // Yes, post the same update delayed by one second.
                            seekBar
                                    .postDelayed(progressUpdater, 1000L /* milliseconds */);
                        }
                    } else {
                        // Without a seek bar the update is posted on currentTimeView, the same
                        // view from which updatePlaybackUi and onStop remove pending callbacks.
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        // Is the service still playing?
                        if (audioService.isPlaying()) {
                            // Yes, post the same update delayed by one second.
                            currentTimeView
                                    .postDelayed(progressUpdater, 1000L /* milliseconds */);
                        }
                    }
                }
            }
        };

    }

    // Helper classes

    // Ringtone receiver class
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handle directives received from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for five audio service actions; the check below drops every
            // broadcast unless the service is currently playing this activity's playlist, so
            // playback started from another list never repaints this screen.
            String action = intent.getAction();
            // Only respond to our own playlist.
            if (!isPlayingCurrentPlaylist())
                return;
            // STATE_CHANGED carries the state's enum name, turned back into a PlaybackState with
            // valueOf; each case then sets the buttons, the blinker and the time display for that
            // state.
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Stopped:
                        // Only the Stopped case tries to look up the seek bar; the other cases use
                        // whatever reference is already held and skip it when null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406796.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Stopped resets the elapsed time to 0:00 and shows the play button.
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The view is made visible right after starting the blinker so it does not
                        // stay hidden from the last tick of an earlier cycle.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it is the no-track message, which
                        // stays on screen; a null statusText also leaves the title as it is.
                        if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text straight away along with
                        // the pause button, before any position is known, and resets the time
                        // display.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset time display to zero
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        // Paused shows the play button and stops the blinker, leaving the last
                        // elapsed time on screen.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.stop();
                        break;
                    // Playing first calls updatePlaybackUi, which restarts progressUpdater and
                    // refreshes the time, then shows the pause button and starts the blinker.
                    case Playing:
                        // Synchronize the UI
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Whatever the state, all rows are redrawn so the list reflects the new playback
                // state of the current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the position in the SEEK_POSITION extra, 0 when absent,
                // and updates the seek bar and time text exactly as one progressUpdater tick
                // would.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Chooses the displayed title: a null or empty text gives the no-track string; a
                // non-empty text is blanked while the service is stopped and the current status is
                // something other than the no-track string; otherwise the text is shown as sent.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                String text = "";
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    text = getString(net.mivorio.dev260045.app406796.R.string.no_track);
                } else {
                    // For example, a stopped service whose status still shows an old title gets an
                    // empty title, while a stopped service whose status shows the no-track string
                    // gets the new text.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                        text = "";
                    } else {
                        text = nowPlayingText;
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // ERROR replaces the title with the message when one is supplied; a missing
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from Radio247978_PlaylistManager; it is registered in onStart and
            // unregistered in onStop, so broadcasts sent while stopped are not received here, and
            // onRestart rereads the manager's saved status instead.
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service holds no
                // playlist or one matching the old list; only then is the new list pushed to the
                // service again further down.
                boolean reloadService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                // Repeat comes from the saved preference. Shuffle comes from getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Read while playlist still holds the old list, so with no saved PLAYLIST_MODE the
                // old list's play order carries over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the list the manager just loaded; a null result
                // leaves the current list and the UI untouched.
                Playlist newPlaylist = Radio247978_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // Order matters: syncServicePlaylist compares the service playlist against the
                    // field playlist, so the field must already hold the new list when it runs.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load passes the same object to the manager, because
                    // savePlaylist calls setCurrentPlaylist before sending SAVE.
                    savePlaylist();
                    // Pushes the new list even when syncServicePlaylist returned early because the
                    // service list was from another source; reloadService is only true when the
                    // service list matched the old list or was absent.
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the UI if necessary.
                    updatePlaybackUi();

                    // Stop blinking if this is the current playlist and it is paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                            if (blinkTimer != null)
                                blinkTimer.stop();
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist when it could not be loaded
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same pre-replacement check as in PLAYLIST_LOADED, taken before playlist is
                // overwritten.
                boolean reloadService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                // An expanded list always starts with repeat off, unlike a loaded list, which
                // takes REPEAT_MODE from the audio preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio247978_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Unlike the load branch, nothing is saved here; expandPlaylist sends
                    // SAVE_AFTER_EXPANDING so the manager saves once expansion ends.
                    refreshPlaylistView();
                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Remove refresh animation
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing yet
            } else if ("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; only ERROR_EXPANDING reacts,
                // by stopping the refresh spinner that expandPlaylist started, and a missing name
                // is ignored.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand a freshly loaded playlist to the service, keeping the service's current position
    private void syncServicePlaylist(Playlist freshPlaylist) {
        // Does nothing without a bound service or a list. When the service already has a list,
        // equal lists keep their state, a different list from the same source has its current
        // index carried across, and an unrelated list ends the method before any hand-off.
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Order matters here...
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // An unrelated service list is kept; returning here skips both the index copy
                    // and setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(freshPlaylist))
                        return;
                    // The service playlist's own index is used first. It is replaced by a search
                    // in freshPlaylist when that index is -1, or when in freshPlaylist it no longer
                    // points at the item the service reports as current.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // Worked case: the service list is at index 4, but row 4 of the fresh list now
                    // holds an item different from the one the service reports as current. The
                    // item is then searched for in the fresh list, first with indexOf and then by
                    // its uri, and if found at 2 the fresh list's current index becomes 2.
                    if (servicePosition == -1
                            || !AudioItem.areSameItem(freshPlaylist
                            .getItem(servicePosition), audioService
                            .getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePosition = freshPlaylist.indexOf(serviceItem);
                            if (servicePosition == -1)
                                servicePosition = freshPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            // With no current item on the service there is nothing to match; -1
                            // fails isValidIndex, so the fresh list keeps its own current index.
                            servicePosition = -1;
                        }
                    }
                    if (freshPlaylist.isValidIndex(servicePosition))
                        freshPlaylist.setCurrentIndex(servicePosition);
                }
                // Copies the service's live playback state into the fresh list; saveScrollPosition
                // later writes this state's name to preferences.
                freshPlaylist.playerState =
                        audioService.getState();
            }
            // Reached when the service had no list, or had an equal or same-source list; the
            // service then plays from the fresh object.
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 3;
        }
    }

    // Synchronize the cache states with the playlist

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        // Reference to the activity
        Radio247978 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Walks the activity's playlist on a background thread and reconciles each item's
            // cache record with storage and with playback, returning true when any record changed
            // so that onPostExecute redraws the list.
            boolean needsUpdate = false;
            // Without a playlist or a bound cache service there is nothing to check and no redraw
            // is requested.
            if (activity.playlist == null
                    || activity.audioCacheService == null)
                return needsUpdate;
            // Both NetworkState answers are read once per run and used for every item: the first
            // decides whether external cache files can count as present, the second whether queued
            // items may start downloading.
            boolean mobile = NetworkState.canUseExternalCache();
            boolean wifi = NetworkState.canDownload();
            // With a service bound the loop also updates playback states; without one only the
            // storage checks in the else branch run.
            if (activity.audioService != null) {
                // Is the playlist from the service the same as the activity's?
                boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is compared against each
                // row instead of the service's current item.
                AudioItem curItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = activity.playlist.size();
                // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                // items.
                for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isSameItem = item.isSameItem(curItem);
                        CacheItem cacheItem;
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An externally cached entry loses its external flag when its file is
                            // missing or when the first network check is false.
                            if (cacheItem.inExternalCache) {
                                boolean isDownloaded = mobile && activity.cacheFileExists(cacheItem.externalFileName) ? true : false;
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry not yet flagged external is flagged when its
                                // file exists and otherwise reset to NONE; either way the row
                                // needs redrawing.
                                boolean isDownloaded = mobile && activity.cacheFileExists(cacheItem.externalFileName) ? true : false;
                                if (isDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                            .CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                            // Queued downloads start only when the second network check passes and
                            // the item is cacheable and not a live stream.
                            CacheItem.CacheState state = cacheItem.state;
                            // Handle items in Queued state
                            if (wifi && state == CacheItem.CacheState.QUEUED) {
                                if (!item.isCacheable() || item.type.isLiveStream()) {
                                    // Do nothing
                                } else {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A row left in PLAYING or STREAMING is set to STOPPED unless it
                                // is the service's current item in this same list.
                                if (!isSamePlaylist || !isSameItem) {
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                            .CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }
                        // Is this the current item?
                        if (isSamePlaylist && isSameItem) {
                            // The current item gets STREAMING or PLAYING from the service's live
                            // flags, or PAUSED when paused; a stopped service leaves its state as
                            // it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                            .CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                            .CacheState.PLAYING);
                                needsUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem
                                        .CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the storage checks run; playback states on the records
                // are left unchanged.
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        CacheItem cacheItem;
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.inExternalCache) {
                                boolean isDownloaded = mobile && activity.cacheFileExists(cacheItem.externalFileName) ? true : false;
                                if (!isDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = mobile && activity.cacheFileExists(cacheItem.externalFileName) ? true : false;
                                if (isDownloaded) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem
                                            .CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            }

            // needsUpdate stays false when no record changed, which spares a full adapter refresh.
            return needsUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task finished uncancelled and reported changes,
            // and only if the list view and its adapter still exist.
            boolean needsUpdate = result;
            // Is the last adapter notification still pending?
            if (!isCancelled() && needsUpdate) {
                // Is there a recyclerView?
                if (activity.recyclerView != null) {
                    // Is the adapter still there?
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Returns the entries of the activity_000_classes string array to the base class.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() { }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Main methods

    // Get the shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: the saved PLAYLIST_MODE name, then the current list's order, then the
        // service's order, then SEQUENTIAL. A saved name that matches no enum constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if(shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.playOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlayOrder();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Show an alert dialog box with ok/cancel
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share onClickListener, so the listener tells them apart by its which
        // argument; callers act on BUTTON_POSITIVE and treat any other button like a cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Play a track
    private void playTrack(int trackIndex) {
        // Marks the row as current, then hands the whole list to the service and starts it with
        // the row index in TRACK_INDEX. Nothing is sent when the adapter has no item at that index
        // or no service is bound, though the list's current index has already moved.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Have we got an adapter yet?
        if (adapter != null) {
            // Yes, get the item
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Hand-off the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Make sure the playlist is not changed until
            // it's time to really play something from it.
            audioService.setResumePending(false);
            // Send the play command
            Intent serviceIntent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                    trackIndex);
            // The play command goes through startService, which does not depend on the binding
            // made below.
            startService(serviceIntent);
            // Clearing trackTitleView makes the next updatePlaybackUi look the view up again and
            // fill it with the service's now-playing text, since it only sets the title while this
            // reference is null.
            trackTitleView = null;
            // If the connection is not up yet, the method binds with the same intent and returns;
            // onServiceConnected then calls updatePlaybackUi itself.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection,
                        BIND_AUTO_CREATE);
                return;
            }
            // Make sure the progress bar is in sync
            updatePlaybackUi();
        }
    }

    /**
     * Reuses one Toast and only swaps its text, so a new message replaces the old one on the same
     * toast; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Interface overrides

    @Override
    public final void onItemSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            // Do nothing
            return;
        }
        // This is a content click, so play the track.
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row: each added item uses its group id to name the
        // action and the row position as its item id, which onContextItemSelected reads back. Rows
        // outside the list get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Is anything selected?
            if (item != null) {
                // Set the header
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; a null item still gets the
                // optional actions under a generic header.
                menu.add(ADAPTER_MENU_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Add actionItem for setting as ringtone
            if (ringtoneAllowed && isPhoneAvailable())
                menu.add(ADAPTER_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            // Add actionItem for setting as notification sound
            if (notificationAllowed)
                menu.add(ADAPTER_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            // Add actionItem for setting as alarm sound
            if (alarmAllowed)
                menu.add(ADAPTER_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            // Add actionItem for sharing the track
            if (shareAllowed)
                menu.add(ADAPTER_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    // Event handling for individual menu items
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in populateContextMenu and the group id picks the
        // action; groups not handled here fall through to the base class.
        int position = item.getItemId();
        // The itemId can be -1 when no item is attached
        if (position == -1)
            return super.onContextItemSelected(item);
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // The three sound actions share one path: with system settings writable,
            // applyPendingSound runs at once; otherwise the user is first sent to the
            // write-settings screen and onActivityResult resumes with the same request code and
            // row.
            case ADAPTER_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyPendingSound(requestSetSound, position);
                    } else {
                        requestWriteSettingsPermission(requestSetSound, position);
                    }
                }
                break;
            case ADAPTER_MENU_INFO:
                if (playlist != null) {
                    // Get the currently selected list item
                    AudioItem selected = playlist.getItem(position);
                    // Is anything selected?
                    if (selected != null) {
                        // Fetch the track info while showing a progress dialog
                        pendingItem = selected;
                        // The item is parked in pendingItem so that onPrepareDialog for the
                        // progress dialog knows which track to fetch; it starts the info task, and
                        // showTrackInfo later swaps in the result dialog.
                        showDialog(DIALOG_TEMP_TRACK_INFO);
                    }
                }
                break;
            case ADAPTER_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyPendingSound(requestSetNotification, position);
                    } else {
                        requestWriteSettingsPermission(requestSetNotification, position);
                    }
                }
                break;
            case ADAPTER_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyPendingSound(requestSetAlarm, position);
                    } else {
                        requestWriteSettingsPermission(requestSetAlarm, position);
                    }
                }
                break;
            case ADAPTER_MENU_CACHE: {
                if (playlist == null)
                    break;
                AudioItem selected = playlist.getItem(position);
                if (selected == null)
                    break;
                // Without a bound cache service the delete is sent as a start command carrying the
                // item's uri; with one bound it is called directly.
                if (audioCacheService == null) {
                    // Start the service with the delete action
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.FROM_URI",
                            selected.uri);
                    startService(cacheIntent);
                } else {
                    audioCacheService.deleteCachedFile(selected.uri);
                }
                break;
            }
            // Downloads skip items that are not cacheable and live streams; AUTOPLAY false means
            // the file is only stored, not played.
            case ADAPTER_MENU_DOWNLOAD: {
                if (playlist == null)
                    break;
                AudioItem selected = playlist.getItem(position);
                if (selected == null)
                    break;
                // Is the item downloadable?
                if (!selected.isCacheable() || selected.type.isLiveStream())
                    break;
                // Do we have the service?
                if (audioCacheService == null) {
                    // No, start the cache service with the download action
                    Intent cacheIntent = new Intent(
                            "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.FROM_URI",
                            selected.uri);
                    cacheIntent
                            .putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY",
                                    false);
                    startService(cacheIntent);
                } else {
                    audioCacheService.downloadFile(selected.uri);
                }
                break;
            }
            // Download and play: a play intent for the service is wrapped in a PendingIntent and
            // given to the cache service to fire once the download completes.
            case ADAPTER_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null)
                    break;
                AudioItem selected = playlist.getItem(position);
                if (selected == null)
                    break;
                // Is the item downloadable?
                if (!selected.isCacheable() || selected.type.isLiveStream())
                    break;
                // Each PendingIntent built here gets its own request code from RequestCodes.next.
                int requestCode = RequestCodes.next();
                // Prepare to download, then play the file
                Playlist currentPlaylist = playlist;
                String title = selected.title;
                Intent playIntent = new Intent(
                        "net.mivorio.dev260045.app406796.audio.action.PLAY",
                        null, this,
                        AudioService.class);
                playIntent.putExtra(
                        "net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                        position);
                playIntent.putExtra(
                        "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                        3);
                if (currentPlaylist != null)
                    playIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                playIntent.putExtra(
                        "net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio247978_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                }

                // Allow the service to load the list in case it's been unloaded
                Intent loadIntent = Radio247978_PlaylistManager.createLoadIntent(this, "Radio247978_playlist.json");
                // The load intent names the same playlist file that loadPlaylist and savePlaylist
                // use, and is carried inside the play intent in PLAYLIST_LOAD_INTENT.
                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                // Wrap in a pending intent
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent leaves nothing to fire after the download, so the user gets
                // an error toast instead.
                if (pendingIntent != null) {
                    // Do we have a cache service?
                    if (audioCacheService != null) {
                        // Yes, so queue the download
                        audioCacheService.queueDownload(selected.uri, false, true,
                                pendingIntent);
                    } else {
                        // Download the file and start the play intent on complete
                        Intent cacheIntent = new Intent(
                                "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        // The cache service started this way gets AUTOPLAY true and the
                        // PendingIntent to run when the file is ready.
                        cacheIntent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.FROM_URI",
                                selected.uri);
                        cacheIntent
                                .putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY",
                                        true);
                        cacheIntent
                                .putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                        startService(cacheIntent);
                    }
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case ADAPTER_MENU_CANCEL: {
                // Cancelling needs the bound cache service; with none bound this action does
                // nothing.
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem selected = playlist.getItem(position);
                if (selected != null)
                    audioCacheService.cancelDownload(selected.uri);
                break;
            }
            case ADAPTER_MENU_PAUSE:
                // Pause and stop act only when the row is the service's current item in this same
                // list; on any other row the choice is ignored.
                if (audioService == null || playlist == null)
                    break;
                // Execute the command on the current item
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    // Send the pause command
                    Intent serviceIntent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case ADAPTER_MENU_PLAY:
            case ADAPTER_MENU_PLAY_ALT:
                // Treat this the same as a normal click
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case ADAPTER_MENU_STOP:
                if (audioService == null || playlist == null)
                    break;
                // Execute the command on the current item
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    // Send the stop command
                    Intent serviceIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case ADAPTER_MENU_REMOVE: {
                if (audioService == null || playlist == null)
                    break;
                // Remove releases the player when the row is the current one here; when a cache
                // service is bound, the cached size of the row's uri is set to 0. curPlaying only
                // records that something changed so the list is redrawn.
                boolean curPlaying = false;
                // Execute the command on the current item
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    // Stop playback
                    audioService.releasePlayer();
                    curPlaying = true;
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist
                                .getUri(position), 0);
                    }
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist
                            .getUri(position), 0);
                    curPlaying = true;
                }
                // Only re-draw the list if something changed
                if (curPlaying) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }
            case ADAPTER_MENU_SHARE: {
                if (!shareAllowed)
                    break;
                // Send to another application
                Intent intent = null;
                // Share text comes from buildNowPlayingText, with the station label for themeIndex
                // as the fallback; an error toast replaces the share when the list or item is
                // missing.
                if (playlist != null) {
                    // Get the currently selected list item
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // Construct the "listening to" text
                        String linkText = buildNowPlayingText(selected);
                        // Do we have anything to share?
                        if (linkText.length() == 0) {
                            // Send the station name as plain text
                            linkText = getString(R.string.listening_to,
                                    StationNames.getLabel(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, linkText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group returns true, including cases that broke out early because data was
        // missing, so the base class never sees those items.
        return true;
    }

    /**
     * Called from the info task callbacks; it clears the task and pending item at once, then posts
     * the dialog swap to the handler so the progress dialog is removed before the result dialog is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Make sure the dialog is fully closed
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TEMP_TRACK_INFO);
                    String shoutcastText;
                    // A null metadata or the shared empty instance gives a title-only dialog with
                    // no station section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String EOL = System.getProperty("line.separator");
                        // Example: title Morning Mix with server title Studio Feed gives Morning
                        // Mix, a blank line, then Studio Feed; an empty server title leaves just
                        // Morning Mix.
                        trackInfoTitle = metadata.getServerTitle().length() > 0
                                ? item.title + EOL + EOL + metadata.getServerTitle()
                                : item.title;
                        // The station text shows online when metadata.status is any non-zero value
                        // and offline otherwise. Listeners (current and unique), peak, maximum and
                        // bitrate follow, one per line.
                        shoutcastText = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                EOL + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) +
                                EOL + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                EOL + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                EOL + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // No artist, album or year is set for these items, so onPrepareDialog hides
                    // those sections; only the description is taken from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top; an earlier offset survives only through
                    // onSaveInstanceState.
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * True when the uri is non-null and differs from the value held in lastBadHtml;
     * onPrepareDialog uses this to decide whether a live stream's station info is fetched.
     */
    private boolean hasNewBadHtml(String uri) {
        return (uri == null) ? false :
                !uri.equals(lastBadHtml);
    }

    // Is the cached file present on storage?
    private boolean cacheFileExists(String file) {
        // A file counts only when the cache service is bound, the name is non-empty, and the full
        // path from getFilePath exists on storage.
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    // Show the array adapter contents.
    private void refreshPlaylistView() {

        // Make sure there is something to display into
        if (recyclerView == null)
            return;
        // Creates the adapter on the first call and rebinds the existing one afterwards; the
        // scroll position stored by saveScrollPosition is restored after each call.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio247978));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            // Replace the adapter's association
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // We have items to display, so see if it's time to start anything
        if (playlist != null && audioService != null) {
            // A pending auto-play track starts only if the service is stopped, or paused on a
            // different list, so a playing list or a paused copy of this list is not interrupted;
            // the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Only do this if the service isn't playing something.
                if (audioService.isStopped() ||
                        ((audioService.isPaused())
                                && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                // refreshPending plays the first row under the same condition and is cleared once
                // checked; with neither request pending the method returns early.
                boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Only do this if the service isn't playing something.
                if (audioService.isStopped() ||
                        ((audioService.isPaused())
                                && (!isSamePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from getPreferences, that holds PLAYLIST_MODE and
        // REPEAT_MODE.
        final String PREFERENCE_FILE = "net.mivorio.dev260045.app406796.AudioActivity";
        return getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        // Uses the activity's own preferences; listIndex defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, along with the
            // list's player state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a list exists and the service's list isSamePlaylist with
     * it; the receivers, buttons and UI updates all test this.
     */
    private boolean isPlayingCurrentPlaylist() {
        // See if the service and playlist match
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so the
        // check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestWriteSettingsPermission(int requestId, int position) {
        // Parks the action and row so onActivityResult can resume them; the positive button opens
        // the system write-settings screen for this package, and any other button or a cancel
        // resets both to -1.
        pendingRequestCode = requestId;
        pendingTrackIndex = position;
        // Show a confirmation dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writePermissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writePermissionIntent.setData(Uri.parse(
                                    "package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(writePermissionIntent, REQUEST_WRITE_SETTINGS);
                                return;
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Set a sound file as a ringtone, notification, or alarm tone
    private void applyPendingSound(int requestId, int position) {
        // Stores the action and row first, because both permission paths finish in
        // onRequestPermissionsResult, which reads pendingTrackIndex. requestId doubles as the
        // permission request code, so the result maps back to ringtone, notification or alarm.
        pendingRequestCode = requestId;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Do we need to explain what we're doing?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a confirmation dialog, but don't request permission if cancelled
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestId here, since it was
                                        // set at the top of this method.
                                        ActivityCompat.requestPermissions(Radio247978.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request permission immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // We have permission now
            switch (requestId) {
                // Permission is already held, so the sound is applied directly and the parked
                // request cleared, since no callback will follow.
                case requestSetSound:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case requestSetNotification:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case requestSetAlarm:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }
    private void setAsSound(final int index, final int type) {
        // Checks in order: shared storage mounted, a valid row, not a live stream, and for
        // ringtones a phone radio; each failure shows a toast naming the sound type. On success
        // SetRingtoneService receives the item, the list folder and the type.
        if (!isExternalStorageMounted()) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // Get the currently selected list item
            AudioItem selected = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
            if (selected != null) {
                // Complain if it's a live stream
                if (selected.type.isLiveStream()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(Radio247978.this, message,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Don't allow ringtones on devices without a phone
                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio247978.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", selected);
                intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
    }

    /**
     * themeId is treated as a color: -1 reads the foreground color of the toolbar_theme
     * attribute's theme, any other value becomes the accent. onToolbarSwatchReady passes
     * vibrantColor, so a -1 swatch falls back to the theme color; with no attribute, accentColor
     * keeps its previous value.
     */
    private void applyToolbarTheme(int themeId) {
        // Are we called from theme change or saved instance?
        if (themeId == -1) {
            // Saved instance
            int myThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (myThemeRes != 0) {
                Context myTheme = ThemeUtils.getThemedContext(this, myThemeRes);
                accentColor = ThemeUtils.getForegroundColor(myTheme);
            }
        } else {
            // Called from theme change
            accentColor = themeId;
        }
        // secondaryColor starts as the accent and is replaced by the theme's background color,
        // with the accent as fallback, when the attribute resolves.
        secondaryColor = accentColor;
        int myThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (myThemeRes != 0) {
            Context myTheme = ThemeUtils.getThemedContext(this, myThemeRes);
            secondaryColor = ThemeUtils.getBackgroundColor(myTheme, accentColor);
        }

        // Colorize the controls
        ImageView playButton =
                (ImageView)findViewById(net.mivorio.dev260045.app406796.R.id.play);
        // These locals shadow the fields of the same names, so the views are colored here without
        // being cached.
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =
                (ImageView)findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView =
                (TextView)findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView =
                (TextView)findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView stopButton =
                (ImageView)findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void setCurrentTimeText(String text) {
        // Lazy lookup; when the view is missing the call does nothing.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState and the
        // receivers see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView)findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    // Get the display name of a ring tone type
    private String getRingtoneTypeName(int ringtoneType) {
        int resultId;
        // Only the three RingtoneManager types used in this class map to names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resultId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resultId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resultId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resultId);
    }
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when this list is the one playing and playing is true; otherwise play
        // shows, so exactly one of the two buttons is visible after each call when both exist.
        boolean showPause = isPlayingCurrentPlaylist() ? playing : false;
        // Play button
        if (playButton == null) {
            playButton =
                    (ImageButton)findViewById(net.mivorio.dev260045.app406796.R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton)findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE means
        // no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Analytics helpers
    private static String getAnalyticsEvent() {
        // Returns radio_event, the lower-cased constant word plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247978_activity_title);
    }

    // Loader helper methods

    // Ask the playlist manager to expand the playlist
    private void expandPlaylist() {
        // Gives the manager a new AUTOMATIC list built from the constant path with this class name
        // as id, then sends EXPAND with the four resource arrays and the playlist file name. The
        // manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner started at the end is
        // stopped by either answer.
        Intent serviceIntent = new Intent(
                "net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio247978_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio247978/radio_playlist_28";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        // Repeat is set off, matching how the PLAYLIST_EXPANDED handler installs the result.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives its resource-built list.
        builder.id = getClass().getName();
        Radio247978_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247978_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247978_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247978_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247978_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247978_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save once expansion ends; the PLAYLIST_EXPANDED
        // handler here does not save.
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }
    /**
     * maxAge is in milliseconds; onCreate passes 86400000, one day, or 0 while restoring a
     * track-info dialog, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        // Post a non-blocking load request. The service will send a broadcast if the
        // playlist needs to be expanded.
        Intent serviceIntent = new Intent(
                "net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.action.LOAD", null, this,
                Radio247978_PlaylistManager.class);
        final String fileName = "Radio247978_playlist.json";
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", fileName);
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }
    private void savePlaylist() {
        // Post a non-blocking save request. The service will save it when it's ready.
        Intent serviceIntent = new Intent(
                "net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.action.SAVE", null, this,
                Radio247978_PlaylistManager.class);
        final String fileName = "Radio247978_playlist.json";
        serviceIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", fileName);
        // setCurrentPlaylist runs before the SAVE intent so the manager already has the list to
        // write when it handles the action.
        Radio247978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);

    }
    private void startRefreshAnimation() {
        // If the options menu has not been created yet, the request is remembered in
        // progressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // progressWhenReady is cleared in both cases so a stopped spinner is not restarted when
        // the menu is next created.
        progressWhenReady = false;
    }
    // Synchronize the track title, time and buttons with the service
    private void updatePlaybackUi() {
        // Acts only when the service plays this list. With a track it fills the title if its view
        // reference was cleared and shows the position or 0:00; while playing it restarts
        // progressUpdater one second out.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Is there a current track?
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                // Ask the service for the position
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ?
                        TimeFormatter.format(currentPosition) : "0:00");
                // Start the position updater while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing earlier posts first keeps repeated calls from stacking several
                    // updater chains on the view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L /* milliseconds */);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Build "listening to" text that may include the track's URI
    private String buildNowPlayingText(AudioItem item) {
        // Formats the title, then artist, album and year in parentheses separated by commas, then
        // the uri when shareable. Example: title Song, artist A, year 1999, no album gives Song
        // (A, 1999). With no title the uri alone is used; the result is always wrapped in the
        // listening_to string.
        String trackText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            // What track info is available?
            boolean hasArtist = (item.artist != null && item.artist.length() > 0) ?
                    true : false;
            boolean hasAlbum = (item.album != null && item.album.length() > 0) ?
                    true : false;
            boolean hasYear = (item.year != null && item.year.length() > 0) ?
                    true : false;
            if (hasArtist || hasAlbum || hasYear) {
                trackText = item.title + " (";
                if (hasArtist) {
                    trackText += item.artist;
                    if (hasAlbum)
                        trackText += ", " + item.album;
                    if (hasYear)
                        trackText += ", " + item.year;
                } else if (hasAlbum) {
                    trackText += item.album;
                    if (hasYear)
                        trackText += ", " + item.year;
                } else if (hasYear)
                    trackText += item.year;
                trackText += ")";
            } else
                trackText = item.title;
            // Include the url too
            if (item.hasShareableUri())
                trackText = ((trackText.length() > 0) ? trackText + " " : trackText) + item.uri;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackText = item.uri;
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        // A darkVibrantColor of -1 leaves the control bar background as it was; vibrantColor is
        // forwarded to applyToolbarTheme either way.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            LinearLayout musicControlLayout =
                    (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(vibrantColor);
    }

    // Display the user interface
    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406796.R.layout.audio_main);
    }

    // GUI activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched here, while the receivers themselves are registered in
        // onStart, after this has run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247978_activity_title);

        // Replace the controls
        ViewStub controlsStub = (ViewStub)findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);

        // The ViewStub is swapped for the radio_controls layout; setInflatedId(-1) keeps the
        // inflated layout's own id, and a null inflation hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(net.mivorio.dev260045.app406796.R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflatedLayout = controlsStub.inflate();
            if (inflatedLayout == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Get the play button
        if (playButton == null) {
            // Buttons are looked up after inflation so the stub's content is in place; their
            // clicks are handled in onClick.
            playButton =
                    (ImageButton)findViewById(net.mivorio.dev260045.app406796.R.id.play);
        }
        // Create a click listener for the play button
        if (playButton != null)
            playButton.setOnClickListener(this);
        // Get the pause button
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton)findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        }
        // Create a click listener for the pause button
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // Get the stop button
        if (stopButton == null) {
            stopButton =
                    (ImageButton)findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        }
        // Create a click listener for the stop button
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406796.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list view's own
        // size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex is looked up once per instance and later passed to StationNames.getLabel for
        // share text.
        if (themeIndex == -1)
            themeIndex = StationNames.getLabelId(this);

        // Did we get a saved instance?
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            // Restoring state: showingTrackInfo and hasTrackInfo both start from the saved flag,
            // and a saved pendingItem also sets hasTrackInfo; either one makes the playlist load
            // below use a max age of 0 instead of one day.
            showingTrackInfo = hasTrackInfo =
                    savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml =
                    savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restored text goes through setTrackTitle so the title view shows it right away.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        // Is there an extra in the intent we need to handle?
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not replay
        // its auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // refreshPending starts false on each create; nothing in this method sets it.
        refreshPending = false;
        // If the manager is idle, an expandable list is loaded from its saved file, while a
        // non-expandable list is built from the four resource arrays and shown at once. If the
        // manager is busy, only the flags are recomputed on a fresh start, and the spinner starts
        // when it is expanding.
        if (!Radio247978_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio247978_track_types, R.array.Radio247978_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Tell the playlist manager to load or expand the playlist
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // Create an audio playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio247978/radio_playlist_28";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
                        R.array.Radio247978_track_files,
                        R.array.Radio247978_track_titles,
                        R.array.Radio247978_track_descriptions,
                        R.array.Radio247978_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // Built synchronously, so refreshPlaylistView runs now instead of waiting for a
                // PLAYLIST_LOADED broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.
                        isExpandable(this, R.array.Radio247978_track_types,
                                R.array.Radio247978_track_files);
            // If we're expanding, enable the progress action.
            if (Radio247978_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Use the music volume controls to adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create a banner ad at the bottom
        AdManager.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // rotation is only recorded here.
        if (display != null)
            rotation = display.getRotation();

        // Colorize the controls
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // Inflates the radio menu, then removes items that do not apply: share unless
        // shareInActionBar, refresh unless needRefresh.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Move share action item into the action bar if enabled
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Show in the action bar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove from the Options menu
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh action item if it was inflated
        if (needRefresh) {
            // refreshMenuItem is kept only while the refresh item exists, since the spinner
            // helpers test it for null.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            // Null out our reference
            refreshMenuItem = null;
            // Remove the refresh action
            menu.removeItem(R.id.refresh);
        }

        // Call shared code
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);

    }

    // Handle action bar hits
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set this to true if we handle something. We'll call
        // the super class if we don't.
        boolean handled = false;
        // handled decides whether the base class also gets the item; the shuffle items leave it
        // false, so the base class sees them too after the mode is set.
        int itemId = item.getItemId();
        switch (itemId) {
            case net.mivorio.dev260045.app406796.R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case net.mivorio.dev260045.app406796.R.id.share: {
                String linkText = "";
                // Share text prefers the service's current track: its now-playing text unless
                // empty or the no-track message, then the item's uri if shareable. Without a
                // service track the list's current item is formatted, and with nothing at all the
                // station label is sent.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current service track title
                    String title = audioService.getNowPlayingText();
                    // Add it to the link text if it has something
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        linkText = getString(R.string.listening_to, title);
                    }
                    AudioItem selected = audioService.getCurrentItem();
                    if (selected != null && selected.hasShareableUri()) {
                        if (linkText.length() > 0)
                            linkText += " ";
                        linkText += selected.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    linkText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Do we have anything to share?
                if (linkText.length() == 0) {
                    // Send the station name as plain text
                    linkText = getString(R.string.listening_to,
                            StationNames.getLabel(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(intent);
                handled = true;
                break;
            }
            case net.mivorio.dev260045.app406796.R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app406796.R.id.stop:
                // Send the stop command
                if (audioService != null) {
                    // The stop item sends a stop command only when a service is bound, but counts
                    // as handled either way.
                    Intent stopIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position on each pause lets refreshPlaylistView restore it after
        // recreation or a return.
        saveScrollPosition();
        // retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared here.
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // sourceType is refreshed from preferences each time the activity starts.
        sourceType = PodcastPreferences.getPlayerMode(this);
        // Bind to the audio service
        if (!serviceConnected && !serviceBinding) {
            // serviceBinding blocks a second bindService while the first is pending; playTrack
            // sets it too when it binds.
            serviceBinding = true;
            Intent serviceIntent =  new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this,
                    AudioService.class);
            // The START intent carries PLAYER_TYPE 3, the same value written to playerType on each
            // hand-off.
            serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Initialize the audio broadcast receiver
        if (audioServiceReceiver == null) {
            // Five actions, matching the branches in AudioServiceReceiver; CATEGORY_DEFAULT is
            // added to each of the three filters here.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the receiver
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
        }
        // Initialize the ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            // The ringtone service's result actions arrive through the same local broadcast
            // manager.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
        }
        // Initialize the playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            // The five playlist manager actions handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247978.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the receiver
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
        }
        // Brings the title, time and buttons up to date when the service reference is still held
        // from an earlier start.
        updatePlaybackUi();
    }

    // Save all instance data before we leave the activity
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back; pendingItem is stored only while a request is in
        // flight, and the dialog scroll offset only while the info dialog is showing with its view
        // created.
        super.onSaveInstanceState(savedInstanceState);

        // Save any pending request to get info
        if (pendingItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);

        // Save the lastBadHtml value
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        // Save the showing track info flag
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Do we have a dialog to hold?
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll view in the dialog
            View sv = trackInfoView.
                    findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);
            if (sv != null) {
                // trackInfoScrollY is taken from the live view so onPrepareDialog can scroll back
                // to it.
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Save the underlying track info strings
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the toolbar progress animation state
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressWhenReady);

        // Save the refresh action flag
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);

        // Save the playlist available flag
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save the status text
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, then cancels
        // the cache task, unbinds and unregisters all three receivers so nothing reaches a stopped
        // activity.
        if (playlistExpandable &&
                !Radio247978_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) stops the background loop at its next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceConnected) {
            // serviceBinding is cleared only when the connection was made; onStart then binds
            // again on the next start.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // Release the audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Release the ringtone service receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Release the playlist service receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the progress chain posted on the time view.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Null out UI references
        trackTitleView = null;
        // Dropping these references makes the setters look the views up again after a restart.
        seekBar = null;

        // Remove refresh animation
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight info request so its callback does not post a dialog into a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // audioService is only set to null here; it survives onStop's unbind until the activity is
        // destroyed.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable lists need no refresh on restart.
        if (!playlistExpandable)
            return;

        AdManager.refresh();

        // The manager's saved status decides: EXPANDED runs an expansion again and SAVED reloads
        // with a one-day max age; other statuses do nothing.
        PlaylistStatus status = Radio247978_PlaylistManager.
                readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            // Make sure the playlist is up-to-date
            loadPlaylist(86400000L);
        }
    }

    // General onClick event handler
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Dispatches by view id: the transport buttons send intents to the bound service
            // class, prev and next move the local list instead when the service plays another
            // list, and the two indicators change the play modes.
            int viewId = v.getId();
            Intent serviceIntent;
            if (viewId == net.mivorio.dev260045.app406796.R.id.play) {
                // Play first hands this list to the service so the service plays from the same
                // object.
                if (audioService != null) {
                    // Make sure the playlist is correct
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    // Sends the list's current index, or 0 without a list, so the service plays
                    // the highlighted row.
                    int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == net.mivorio.dev260045.app406796.R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == net.mivorio.dev260045.app406796.R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == net.mivorio.dev260045.app406796.R.id.prev) {
                // Is the service running this playlist?
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(
                            audioService.getActionPrevious(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Perform the previous command on the local playlist
                    if (playlist != null) {
                        // Only the local current index moves; nothing plays until play is pressed.
                        playlist.moveToPrevious();
                        // Update the adapter's selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == net.mivorio.dev260045.app406796.R.id.next) {
                // Is the service running this playlist?
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(
                            audioService.getActionNext(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Perform the next command on the local playlist
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        // Update the adapter's selection
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == net.mivorio.dev260045.app406796.R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL turns into
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == net.mivorio.dev260045.app406796.R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // list's mode, or OFF without a list.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes the mode to this list, to the service's list and to PLAYLIST_MODE in preferences,
     * which getShuffleMode reads first; the toast is shown only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String uiString) {
        // Set the mode on the playlist
        if (playlist != null)
            playlist.playOrder = shuffleMode;
        Playlist servicePlaylist = null;
        // Set the mode on the service playlist if possible
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
        }
        // Get the preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                // Update the cached setting
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (uiString != null && uiString.length() > 0)
            showToast(uiString);
    }
    /**
     * Sets the mode through the service and on this list, then stores REPEAT_MODE, which the
     * PLAYLIST_LOADED handler reads when installing a loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String uiString) {
        // Set the mode on the service if possible
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Set the mode on the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Get the preferences
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                // Update the cached setting
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (uiString != null && uiString.length() > 0)
            showToast(uiString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the parked request is replayed only if settings
        // became writable and a request is still parked; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The request succeeded if we can write the settings
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    applyPendingSound(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Maps the request code back to the sound type and applies it to pendingTrackIndex when
        // the first grant result is GRANTED; an empty result means the request was cancelled.
        // Unknown codes go to the base class, and the parked request is cleared in every case.
        switch (requestCode) {
            case requestSetSound:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case requestSetNotification:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case requestSetAlarm:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use the same strings
     * for the state to come back.
     */
    final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    final static String KEY_STATUS_TEXT = "StatusText";

    final static String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    // Receives directives from broadcast intents inside the app.
    private LocalBroadcastManager
            localBroadcastManager;
    // Receiver for ringtone setting
    private SetRingtoneReceiver ringtoneReceiver;
    // Audio cache service instance
    private AudioCacheService audioCacheService;
    // Connection to the cache service
    private ServiceConnection cacheConnection;
    // Receiver for playlist manager events
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds a running CacheSyncTask; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    // Playlist loader instance
    private PlaylistLoader pendingLoad;
    // Is the audio cache service bound?
    private boolean cacheBound;
    // Remember the view so we can save the scroll position
    private View trackInfoView;
    // Remember the dialog scroll position
    int trackInfoScrollY;
    // Track info shown in the dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item for which we have a pending request for track info
    AudioItem pendingItem;
    // Track info requests run as an async task
    TrackInfoTask infoTask;
    // Show the track info dialog
    boolean showingTrackInfo;
    // Set to true if we should auto-refresh when we are not playing
    private boolean refreshPending;
    // Set while the activity instance is retained across a configuration change
    private boolean retainingInstance;
    // Current status text for state saves
    private String statusText;
    /**
     * Created in onCreate; the scroll helpers check it for null before use.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned only by the Stopped branch of AudioServiceReceiver and cleared in onStop; other
     * code checks it for null.
     */
    private SeekBar seekBar;
    // Update the time slider UI
    private Runnable progressUpdater;
    /**
     * Drives the blinking of the time view through the runnable set up in the constructor.
     */
    private BlinkController blinkTimer;

    // Request codes for permission and settings requests
    static final private int requestSetSound = 1;
    /**
     * Codes 1 to 3 serve both as applyPendingSound identifiers and as permission request codes; 50
     * is kept apart for the settings screen result.
     */
    static final private int requestSetNotification = 2;
    static final private int requestSetAlarm = 3;
    static final private int REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids
    static final private int ADAPTER_MENU_RINGTONE = 1;
    /**
     * Context menu group ids; the row position travels in the item id, so these only need to
     * differ from one another.
     */
    static final private int ADAPTER_MENU_NOTIFICATION = 2;
    static final private int ADAPTER_MENU_ALARM = 3;
    static final private int ADAPTER_MENU_SHARE = 4;
    static final private int ADAPTER_MENU_INFO = 6;
    static final private int ADAPTER_MENU_DOWNLOAD_AND_PLAY = 11;
    static final private int ADAPTER_MENU_DOWNLOAD = 12;
    static final private int ADAPTER_MENU_CANCEL = 13;
    static final private int ADAPTER_MENU_PLAY = 14;
    static final private int ADAPTER_MENU_PLAY_ALT = 15;
    static final private int ADAPTER_MENU_PAUSE = 16;
    static final private int ADAPTER_MENU_STOP = 17;
    static final private int ADAPTER_MENU_REMOVE = 18;
    static final private int ADAPTER_MENU_CACHE = 19;

    // Dialog ids
    static final private int DIALOG_TEMP_TRACK_INFO = 3;
    /**
     * -1 marks no parked sound request; set by applyPendingSound and
     * requestWriteSettingsPermission and reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Must differ from DIALOG_TEMP_TRACK_INFO so onCreateDialog and onPrepareDialog can tell the
     * result dialog from the progress dialog.
     */
    static final private int DIALOG_TRACK_INFO = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each dialog once; the platform reuses it and calls onPrepareDialog before each
        // showing, which is where content is filled in, while removeDialog forces a rebuild.
        Dialog dialog;
        // Set the dialog based on the ID
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // reopened from saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_TEMP_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets the item;
                // with no task running nothing is done here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TEMP_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Called when the dialog is dynamically prepared
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        View headingView;
        View lineView;
        TextView dataTextView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                ScrollView sv;
                // Fills the info dialog only while showingTrackInfo is set; otherwise the previous
                // content stays.
                if (!showingTrackInfo || trackInfoView == null)
                    break;
                titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleTextView.setText((trackInfoTitle == null ||
                            trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                }
                // Artist
                headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                lineView =
                        trackInfoView.findViewById(R.id.artist_line);
                dataTextView =
                        (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                // Each section, artist, album, year, station and description, shows its heading,
                // divider and text only when the text is non-empty and hides all three otherwise;
                // a missing view is skipped.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setText(trackInfoArtist);
                        dataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setVisibility(View.GONE);
                    }
                }
                // Album
                headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                lineView =
                        trackInfoView.findViewById(R.id.album_line);
                dataTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setText(trackInfoAlbum);
                        dataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setVisibility(View.GONE);
                    }
                }
                // Year
                headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                lineView =
                        trackInfoView.findViewById(R.id.year_line);
                dataTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setText(trackInfoYear);
                        dataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setVisibility(View.GONE);
                    }
                }
                // Station information
                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                dataTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setText(trackInfoShoutcast);
                        dataTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setVisibility(View.GONE);
                    }
                }
                // Description
                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineView =
                        trackInfoView.findViewById(R.id.description_line);
                dataTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setText(trackInfoDescription);
                        dataTextView.setVisibility(View.VISIBLE);
                        // Restoring the scroll position needs a delay, so handle it last
                        sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting the scroll lets the text lay out first so the saved offset can
                        // be reached; the offset is restored only when a description is shown,
                        // which is the last section filled.
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (dataTextView != null) {
                        dataTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TEMP_TRACK_INFO:
                // Starts the info task for the parked item each time the progress dialog is
                // prepared; without a parked item the dialog is removed and a toast shown.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Do we have a live stream?
                    if (item.type.isLiveStream()) {
                        // Is this a stream we haven't failed on yet?
                        if (hasNewBadHtml(item.uri)) {
                            // Yes, so fetch its station info and status.
                            pendingItem = item;
                            // For a live stream whose uri differs from lastBadHtml, station info
                            // is fetched and passed to showTrackInfo; a matching uri skips the
                            // fetch and shows empty station info.
                            StreamInfoTask2.OnCompleteListener callback = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public final void taskComplete(StreamMetadata metadata) {
                                    showTrackInfo(item, (StreamMetadata) metadata);
                                }
                            };
                            // Live streams use StreamInfoTask2, whose result carries the
                            // station info. Other items use a listener that shows no station
                            // info.
                            infoTask = new StreamInfoTask2(callback);
                            ((StreamInfoTask2) infoTask).execute(item.uri);
                        } else {
                            // Show the track info with empty station info
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // The non-stream callback ignores the metadata it receives and passes
                        // null, so the station section stays hidden.
                        AssetInfoTask.OnCompleteListener callback = new AssetInfoTask.OnCompleteListener() {
                            @Override
                            public final void taskComplete(StreamMetadata metadata) {
                                showTrackInfo(item, null);
                            }
                        };
                        // Asset files are read through an asset task
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(callback);
                        } else {
                            infoTask = new StreamInfoTask(callback);
                        }
                        if (item.isAsset()) {
                            try {
                                // Asset paths are the item uri prefixed with the list folder and a
                                // slash when the folder is non-empty; for example folder radio and
                                // uri a.mp3 open radio/a.mp3.
                                String uri = item.uri;
                                // Build the asset path from the playlist folder
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                ((AssetInfoTask) infoTask)
                                        .execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                // On failure the task and item are dropped, and the dialog removal
                                // is posted with an error toast, the same clean-up showTrackInfo
                                // does on success.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TEMP_TRACK_INFO);
                                            Toast.makeText(
                                                    Radio247978.this, R.string.error_could_not_open_file,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            ((StreamInfoTask) infoTask)
                                    .execute(item.uri);
                        }
                    }
                } else {
                    // Otherwise just show a toast
                    if (handler != null) {
                        // Removal is posted to the handler, as in the other paths, rather than
                        // done inside onPrepareDialog itself.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TEMP_TRACK_INFO);
                                Toast.makeText(Radio247978.this,
                                        R.string.unable_to_load, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
}
