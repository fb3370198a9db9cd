/*
 * Shows one station's track list in a RecyclerView and controls playback through a bound
 * AudioService, which it reaches both through startService intents and through direct calls on the
 * bound instance. onStart binds the service and registers local broadcast receivers, and onStop
 * undoes both. Service broadcasts drive the title, time text, seek bar, blinking and the
 * play/pause buttons, but only while the service is on this activity's playlist. Playlist-manager
 * broadcasts swap in a loaded or expanded Playlist, and fixQueue hands it to the service with the
 * current track carried over. Row context menus lead to track info dialogs, sharing, ringtone-type
 * settings behind permission round trips, and cache actions.
 */
package net.mivorio.dev260045.app406796;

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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the player buttons, as the adapter's row-tap listener
 * (onItemSelected) and as its context menu source (populateContextMenu), so every user action
 * funnels into methods of this one class.
 */
public class Radio247980 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /** Permission request codes, also used as context menu groups */
    private static final int RINGTONE = 1;
    /**
     * The three sound types double as context menu group ids and as runtime permission request
     * codes. onRequestPermissionsResult maps a request code straight back to a RingtoneManager
     * type, so these values must stay distinct from each other and from the other group ids used
     * in onContextItemSelected.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by
     * requestWriteSettingsWithPermission. Only onActivityResult checks it, so it is kept apart
     * from the permission request codes 1 to 3.
     */
    private static final int RINGTONE_SETTING = 50;

    /**
     * Refreshed from PodcastPreferences on every onStart, before the service is bound.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private PlaylistLoader cacheQueue;

    private static boolean sFirstRun = true;
    /**
     * These flags gate both the entries added in populateContextMenu and the handling in
     * onContextItemSelected. With the values set here, share is the only one of the four that is
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false, the share item is removed from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Obtained in onCreate. onStart registers all three receivers through it and onStop
     * unregisters them, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcast receivers. One for finding out what the player is doing.
     * The other for handling ringtone setting.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for each local broadcast from the audio service, and turns
         * state, position, text and error events into updates of the title, time, seek bar,
         * buttons and list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            // Every audio broadcast is dropped unless the service is playing this activity's
            // playlist. Without this check, state from some other playlist would flip this
            // screen's buttons and title.
            if (!isPlaybackOfPlaylist()) return;

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName;

                stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws an exception for any other name, and for a missing extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // A new track is starting: show its title, show the pause button, stop any
                    // blinking and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is cleared unless it currently shows the no-track message, so that
                    // message stays visible after a stop.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // updatePlaybackUi also starts the one-second progressUpdater chain, so the
                    // time keeps moving between POSITION_CHANGED broadcasts.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Pausing shows the play button and blinks the frozen time, which marks the
                    // paused state.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so row indicators that depend on the player
                // state stay in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // Position (seek) changed so update progress
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // The seek bar has not been looked up yet, so only the time text can follow
                    // the position.
                    final int seekPosition;

                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed. Just display it in the title bar
                String titleText;

                // A null or empty text becomes the no-track string. A real text is blanked when
                // the service is stopped and the title isn't already the no-track message, which
                // matches what the Stopped case does.
                titleText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTitleText(titleText);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String errorMessage;

                // Service has some kind of error message. Just spit it out to the title bar
                errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                // A null message leaves the current title untouched.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the results of the LOAD, EXPAND and SAVE requests sent to
         * Radio247980_PlaylistManager, and keeps the activity's playlist, its modes and the
         * service queue consistent with whatever the manager now holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist;
                boolean playNow = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Preserve mode settings from before the service reloaded
                if (audioService != null) {
                    // playNow becomes true when the service has no playlist or still holds an
                    // earlier copy of this one (isSamePlaylist). The reloaded copy then replaces
                    // it in the service.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playNow = true;
                    }
                }
                // Repeat mode comes from the REPEAT_MODE preference, with OFF as the default. The
                // expanded branch below uses getPlaylistRepeatMode instead, which always gives
                // OFF.
                repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getPlaylistMode();

                newPlaylist = Radio247980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The field is replaced before fixQueue runs, because fixQueue compares the
                    // service queue against this field.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Carries the service's current track index and player state over to the new
                    // object when the service is on the same playlist.
                    fixQueue(playlist);

                    refreshList();
                    // Writes the loaded playlist, with the mode settings just applied, back to the
                    // JSON file through the manager.
                    savePlaylistToFile();

                    // Keep the service on this playlist if it was using the old version
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        // The value 3 is set every time this activity hands the service a playlist
                        // or sends it a play command.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload, blinking is restored if the service is paused on this
                    // playlist, because nothing else would restart it.
                    if (audioService != null &&
                            isPlaybackOfPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the playlist is rebuilt from the track
                // resources instead. loadExpandedPlaylist also starts the refresh animation.
                loadExpandedPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist newPlaylist;
                boolean playNow = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Preserve mode settings from before the service reloaded
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playNow = true;
                    }
                }
                repeatMode = getPlaylistRepeatMode();
                shuffleMode = getPlaylistMode();

                newPlaylist = Radio247980_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist in place. The animation is still stopped
                // below either way.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    fixQueue(playlist);

                    refreshList();

                    // Keep the service on this playlist if it was using the old version
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation started by loadExpandedPlaylist ends here whether or not a
                // playlist arrived.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We can just ignore this one
            } else if ("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName;

                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect here: it stops the refresh animation that was started before the
                // expand request.
                statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions. Both actions currently fall
     * through with no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /** Audio service */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects and null before that. The cache actions in
     * onContextItemSelected then fall back to sending DOWNLOAD or DELETE intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * The connection callbacks run on the main thread, so they can touch views and the playlist
     * directly.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Playlist newPlaylist;

            // The binder carries a reference whose get() can return null, so audioService may
            // still be null here even though serviceBound is set. This is why each step below
            // checks it.
            audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
            serviceBound = true;

            // Display player UI
            updatePlaybackUi();
            if (audioService != null &&
                    isPlaybackOfPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If we have our own playlist, tell the service the playlist for this activity
            if (playlist != null && audioService != null) {
                // There are three cases. If the service has no playlist or an empty one, it is
                // given ours. If it already has the same playlist, its instance is adopted so the
                // current index and state are shared. If it is on a different playlist, the
                // service is left alone.
                newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // If service has same playlist keep it
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent and wins over autoPlayPending.
                // Both flags are reset so the track plays only once, even if the service
                // reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Try to auto play from beginning
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is first switched to the shared cache file, and then this station's
        // own cache file is merged into it. The merge targets whatever file is current, so the
        // order of these two calls matters.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio247980_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheQueue here ensures that a later reconnect starts from no queue.
            cacheBound = false;
            cacheQueue = null;
        }

    };

    /** Bound to playback service */
    private boolean serviceBound = false;

    /** Flag set soon after service is requested and before service connection is made. */
    private boolean bindRequested = false;

    /** Broadcast receiver for listening to audio service */
    private AudioServiceReceiver audioReceiver;

    /** Broadcast receiver for listening to ringtone setting */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Broadcast receiver for listening to playlist manager */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Returns false whenever either side is missing. It is the gate that keeps service broadcasts,
     * control buttons and auto-play from acting on another playlist.
     */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the analytics event name; for the "Radio" activity type this gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /** Start expanding the playlist from the track resources */
    private void loadExpandedPlaylist() {
        Intent intent;

        // The manager is given an empty builder-made playlist, carrying path, id and modes but no
        // tracks, before the EXPAND intent is sent. The intent passes only resource ids, and the
        // tracks are filled in from those arrays. The result comes back as a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        intent = new Intent("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio247980_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio247980/radio_playlist_25";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.playOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // onCreate uses this same id and path, so a playlist expanded here and one built directly
        // carry the same identity.
        playlistBuilder.id = getClass().getName();
        Radio247980_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247980_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247980_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247980_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247980_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247980" + "_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, so later starts can
        // use loadPlaylist instead of expanding again.
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Static, so one checker is shared by every instance of this activity. It is consulted in
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** Animate the refresh button, or remember to do so once the menu item exists */
    private MenuItem refreshItem;
    /**
     * True when the playlist can be expanded. It decides whether the refresh item stays in the
     * options menu, and it survives recreation through the saved state.
     */
    private boolean refreshAction;
    /**
     * Records that an animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu reads it and starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Expands the refresh item's action view when the menu has already been built; otherwise it
     * only marks the request as pending.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears the pending flag, so a menu created later will not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Chooses where the playlist comes from. When true, it comes through the manager's load,
     * expand and save steps; when false, it is built directly from resources. It also gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /** Refresh list if we load a new one */
    private void refreshList() {
        // recyclerView is only set in onCreate; before that there is no list to refresh.
        if (recyclerView == null) return;

        // The first call creates the adapter, with this activity as both click listener and
        // context menu listener. Later calls reuse the adapter and only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            // Intialize the audio adapter
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio247980));
        } else {
            // We have the right adapter, so just refresh it with a new playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row stored by saveListPosition each time a playlist is shown.
        restoreListPosition();

        // Auto-play starts a track only when the service is stopped, or paused on a different
        // playlist. For example, if the service is paused on this same playlist, autoPlayTrack is
        // cleared and nothing restarts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // When there is nothing to auto-play, the method returns before autoPlayPending is
                // reset.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Track info shown in the track info dialog */
    String trackInfoTitle;
    /**
     * The track info fields are filled by setTrackInfo and shown by onPrepareDialog for dialog 2.
     * They are saved in onSaveInstanceState and read back in onCreate, so an open dialog survives
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description's scroll offset. It is captured in onSaveInstanceState and re-applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and null until then. onPrepareDialog and
     * onSaveInstanceState both look up views inside it.
     */
    private View trackInfoView;

    /** Background task fetching track info */
    TrackInfoTask infoTask;

    /** Audio item being used to get info */
    AudioItem pendingItem;

    /** True if dialog is open showing track info */
    boolean showingTrackInfo;

    /**
     * isNewBadHtml compares stream URIs with this value. A live stream whose URI equals it gets
     * empty metadata at once, without a background fetch. The value is carried across recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True if a track is pending but service might not be ready yet. Once
     * the service is finally ready, we'll request the track.
     */
    private boolean autoPlayPending;

    /** True if activity is being reconstructed through orientation change */
    private boolean configChanging;

    /**
     * Set in onCreate. Several methods call getAdapter on it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;

    /** Layout manager for RecyclerView */
    protected LinearLayoutManager layoutManager;

    /**
     * Pending permission request and the track it applies to, kept so the
     * original action can be retried once the permission is granted.
     */
    private int permissionRequestCode = -1;
    /**
     * A value of -1 in either field means no ringtone action is waiting for a permission or
     * settings result. Each path that finishes or abandons the request resets both fields.
     */
    private int permissionTrackIndex = -1;

    /**
     * Holds the last title text even when the title view is missing. It is saved with the instance
     * state and shown again in onCreate.
     */
    private String statusText;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * consumed once, either when the service connects or in refreshList.
     */
    private int autoPlayTrack = -1;

    /** Playlist */
    private Playlist playlist;

    /** Track view */
    private TextView timeCurrentView;
    /**
     * The view fields are looked up lazily by the setters and cleared in onStop, so each start
     * finds them again.
     */
    private TextView trackTitleView;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * -1 until onCreate resolves it with StationNames.getLabelId. It selects the station label
     * used in the share text fallbacks.
     */
    int themeIndex = -1;
    /**
     * The toolbar swatch's primary color, which is also applied as the background of the controls
     * bar.
     */
    private int toolbarColor;

    /**
     * Handler() binds to the looper of the thread that creates the activity. Posts from background
     * task callbacks therefore run the dialog changes on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int rotation = -1;

    /**
     * Cancelled and cleared in onStop, so a sync in progress does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;

    private boolean blinkOn = false;
    /**
     * BlinkController runs this runnable to alternate the visibility of the time text. The
     * runnable does nothing until timeCurrentView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Blink on or off
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after it is applied, so each run shows the opposite of the
                // previous run.
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time text visible after stopping, so a blink cycle cannot leave it hidden. If the
     * view was never looked up, nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar here if no earlier call has found it. The time text is reset even when
     * no seek bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop go to
     * the service as intents, and prev and next only go through the service when it is on this
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id;

        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                // Play starts at the playlist's current index, or at index 0 when there is no
                // playlist. The service's playlist is set first, so the index refers to that list.
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves, and the rows are redrawn to show the new
            // position.
            if (isPlaybackOfPlaylist()) {
                // Send to service
                final Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio247980.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackOfPlaylist()) {
                // Send to service
                final Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio247980.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;

            shuffleMode = getPlaylistMode();
            // Shuffle is a two-state toggle that starts from the stored mode, and setPlaylistMode
            // shows the matching toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from
            // the playlist's mode, or from OFF when there is no playlist.
            switch (playlist != null ? playlist.repeatMode : getPlaylistRepeatMode()) {
                case OFF:
                    setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setPlaylistRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A negative index means no row, so it is ignored. Any other index starts that track through
     * playTrack.
     */
    @Override
    public final void onItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry's item id is the row index and its group id selects the action. For example,
     * long-pressing row 5 adds group 6 (track info) and group 4 (share), both with item id 5,
     * which onContextItemSelected then dispatches.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony hardware, because a ringtone is only
            // useful on a device that can take calls.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id read as the playlist row index. Item id -1 and
     * unknown groups go to the superclass. Every handled group returns true, even when its guard
     * skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        // Dialog 3 is the progress dialog. Its onPrepareDialog step starts
                        // fetching info for pendingItem and later swaps in dialog 2.
                        showDialog(3);
                    }
                }
                break;
            case RINGTONE:
                if (ringtoneAllowed) {
                    // When settings can't be written, the user is first sent to the system
                    // settings page. The stored type and index let onActivityResult retry once the
                    // user returns.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE, itemId);
                    } else {
                        requestWriteSettingsWithPermission(RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsWithPermission(NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsWithPermission(ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // The share text is the track label, or the station's "listening to"
                            // text when the label comes back empty.
                            String label = buildTrackLabel(item);
                            String shareText = label.length() == 0 ?
                                    getString(R.string.listening_to, StationNames.getLabel(this, themeIndex)) : label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play. Only cacheable, non-live items qualify. The play intent
            // carries the track index, the playlist id, the manager prefix, the title and a
            // pending load intent, so the service can play once the download is done.
            case 11:
                // Download and play from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // The play and load pending intents each get their own RequestCodes.next()
                        // value. PendingIntents that match on request code would otherwise replace
                        // one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247980_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                        }
                        // The load intent points at this station's saved JSON file, so the service
                        // can get the playlist back through the manager.
                        Intent loadIntent = Radio247980_PlaylistManager.createLoadIntent(this,
                                "Radio247980_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service queues the download directly. Otherwise an
                            // explicit DOWNLOAD intent starts it, with AUTOPLAY set and the same
                            // play pending intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, under the same cacheable, non-live rule. AUTOPLAY false means nothing
            // plays when the download finishes.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one the request is
            // dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop from the menu act only on the row that is the current track of the
            // service's playlist. Any other row is ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            // If the row is the current track, the player is released first and then the cached
            // size is zeroed. For any other row, only the size is reset, and only with a bound
            // cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, by direct call when the cache service is bound and by
            // a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Ringtone setting needs external storage, so setTrackAs checks this first.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Update display now playing whenever list changes */
    private void updatePlaybackUi() {
        // Does nothing unless the service is on this playlist. Otherwise the play/pause buttons
        // would reflect another playlist's state.
        if (audioService != null && isPlaybackOfPlaylist()) {
            if (audioService.hasTrack()) {
                int position;

                // The title is only rewritten when the cached view reference is null. playTrack
                // clears that reference so a new track's title gets shown.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                // A position of -1 means the service has none, and the time is shown as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Keep the time display updating while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the callback before posting keeps only one progressUpdater chain
                    // running, even when this method is called repeatedly.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /** Play a single track, binding to the service if needed */
    private void playTrack(int index) {

        // The local index is set before any check, so the selection survives when the adapter or
        // service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist. A missing adapter or service ends
        // the call after the index update.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null || audioService == null) return;

        // Create intent, configure service
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setResumePending(false);
        final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
        // The play intent is sent with startService, so the service keeps running on its own
        // rather than only while bound.
        startService(intent);

        // Clears the cached title view so updatePlaybackUi writes the new track's title.
        trackTitleView = null;

        // This runs when a service reference exists but the binding was dropped. The connection
        // callback refreshes the UI, so the method returns without doing it here.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        // Update current track display
        updatePlaybackUi();
    }

    /**
     * Pause is shown only while the service is playing this playlist; in every other case play is
     * shown. For example, when another playlist is playing, this screen shows play and hides
     * pause.
     */
    private void updateControls(boolean isPlaying) {
        boolean playlistOfPlayback;

        playlistOfPlayback = isPlaying && isPlaybackOfPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistOfPlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistOfPlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the text can still be saved and
     * restored.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use; later calls reuse the cached reference until onStop
     * clears it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the service position once a second and reschedules itself only while the service is
     * playing, so the chain ends on its own at pause or stop. It posts on the seek bar when one
     * exists, and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position;

                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                int position;

                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /** Synchronizes the cache states of the playlist items with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Radio247980 activity;

        /**
         * Returns a Boolean that is true when any cache item's flag or state was changed, which
         * tells onPostExecute to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            boolean networkAvailable;

            changed = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            // External files count as available only when canUseExternalCache allows it. The
            // onlineAccess flag separately decides whether queued downloads are restarted.
            networkAvailable = NetworkState.canUseExternalCache();
            final boolean onlineAccess = NetworkState.canDownload();
            if (activity.audioService != null) {
                AudioItem currentItem;
                boolean isServiceList;

                // When the service is on another playlist, currentItem is AudioItem.empty(), so no
                // row here counts as playing.
                isServiceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                currentItem = isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // The loop checks isCancelled on each pass, so a cancel from onStop ends the scan
                // early.
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                    AudioItem item;
                    String location;
                    boolean trackPlaying;

                    item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    location = item.uri;
                    trackPlaying = item.isSameItem(currentItem);
                    if (activity.audioCacheService.hasItem(location)) {
                        CacheItem cacheItem;

                        cacheItem = activity.audioCacheService.getCacheItem(location);
                        // The item is marked as in the external cache, but its file can't be
                        // reached, so the flag is cleared.
                        if (cacheItem.inExternalCache) {
                            boolean fileAvailable;

                            fileAvailable = networkAvailable && activity.audioCacheService != null &&
                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();
                            if (!fileAvailable) {
                                // File the cache expects is gone, so unpin it
                                activity.audioCacheService.setItemFlag(location, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileAvailable;

                            fileAvailable = networkAvailable && activity.audioCacheService != null &&
                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();
                            if (fileAvailable) {
                                activity.audioCacheService.setItemFlag(location, true);
                            } else {
                                activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // Check cache states to make sure active states are compatible
                        switch (cacheItem.state) {
                            case QUEUED:
                                if (onlineAccess) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                break;
                            case PLAYING:
                            case STREAMING:
                                if (!isServiceList || !trackPlaying) {
                                    activity.audioCacheService.setItemState(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The service's current track gets STREAMING, PLAYING or PAUSED from the live
                    // service state, so the row matches what is actually sounding.
                    if (isServiceList && trackPlaying) {
                        // Playing list with currently playing track
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemState(location, activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(location, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Don't know if playing so check only item availability
                for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;
                    String location = item.uri;
                    if (activity.audioCacheService.hasItem(location)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                        if (cacheItem.inExternalCache) {
                            boolean fileAvailable = networkAvailable && activity.audioCacheService != null &&
                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();
                            if (!fileAvailable) {
                                activity.audioCacheService.setItemFlag(location, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileAvailable = networkAvailable && activity.audioCacheService != null &&
                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();
                            if (fileAvailable) {
                                activity.audioCacheService.setItemFlag(location, true);
                            } else {
                                activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * The adapter is skipped after a cancel and when nothing changed, which saves a redraw of
         * the full list.
         */
        @Override
        protected final void onPostExecute(Object flag) {
            boolean changed;

            if (isCancelled()) return;

            changed = ((Boolean)flag).booleanValue();
            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /** Load a saved playlist that is not older than the given age */
    private void loadPlaylist(long millisecs) {
        // Asks the manager to load the saved JSON file, but only if it is within the given age.
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 86400000
        // (24 hours), or 0 while track info is being restored.
        Intent intent;

        intent = new Intent("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.LOAD", null,
                this, Radio247980_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247980" + "_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /** Save the playlist to a file */
    private void savePlaylistToFile() {
        // The SAVE intent carries only the file name, so the playlist to save is first set as the
        // manager's current playlist.
        Intent intent;

        intent = new Intent("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.action.SAVE", null,
                this, Radio247980_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247980" + "_playlist.json");
        Radio247980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
     * more toasts. Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Stores the type and index so a later permission result can retry the action. The type is
     * also used as the permission request code. For example, NOTIFICATION_SOUND asks with code 2,
     * and onRequestPermissionsResult maps 2 to TYPE_NOTIFICATION.
     */
    private void setRingtoneWithPermission(int type, int index) {

        permissionRequestCode = type;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, which is the type stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Radio247980.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission already granted, so do the action right away
        switch (type) {
            case RINGTONE:
                setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND:
                setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND:
                setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The same click listener handles both buttons and tells them apart by the which argument.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        AlertDialog alert;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        alert = builder.create();
        alert.show();
    }

    /**
     * Throws for any type other than the three RingtoneManager types, which are the only ones this
     * class passes.
     */
    private String ringtoneTypeLabel(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * The checks run in order: external storage mounted, a playlist present, a valid item, not a
     * live stream, and telephony for ringtones. Each failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setTrackAs(int index, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
        }
    }

    /**
     * Returns true when no TelephonyManager is available. Only an explicit PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager;
        boolean isPhone = true;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Before Android M, WRITE_SETTINGS needs no runtime grant, so these versions always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Opens the system page for this app's write-settings access. The result comes back through
     * onActivityResult with RINGTONE_SETTING, where the stored type and index are retried.
     */
    private void requestWriteSettingsWithPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, RINGTONE_SETTING);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /** Color the player controls from the given color, or from the toolbar theme if it is -1 */
    private void applyThemeColors(int paletteColor) {
        // A paletteColor of -1 means no palette color, so primaryColor is taken from the toolbar
        // theme's foreground. If the theme attribute is missing, primaryColor keeps its previous
        // value.
        if (paletteColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = paletteColor;
            }
        } else {
            primaryColor = paletteColor;
        }
        accentColor = primaryColor;

        int themeAccent = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAccent != 0) {
            // The accent is taken from the toolbar theme's background, with primaryColor as the
            // fallback passed in.
            accentColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeAccent), primaryColor);
        }
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks in order at the PLAYLIST_MODE preference, the playlist's order, the service's order,
     * and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;

        mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Always OFF, whatever the REPEAT_MODE preference holds. The expand path and the repeat button
     * with no playlist both start from OFF.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Updates the local playlist, the service's playlist object and the preference, so the change
     * takes effect now and survives restarts.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.playOrder = mode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the new mode through setRepeatMode; the local playlist and the REPEAT_MODE
     * preference are updated alongside.
     */
    private void setPlaylistRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The row comes from this activity's private preferences, with 0 as the default.
     */
    private void restoreListPosition() {
        SharedPreferences preferences;

        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position;

            position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It also
     * stores the player state and current track index when there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // Save to preferences
        final SharedPreferences preferences;

        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * One preference file shared by the audio screens that use this name. It holds PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Hand the new playlist to the service, carrying over its current track and state */
    private void fixQueue(Playlist newPlaylist) {
        // When the service has no queue, the new playlist is handed over as it is. When the
        // service is on a different playlist, the method returns without changing the service.
        Playlist queue;

        if (audioService == null || newPlaylist == null) return;

        queue = audioService.getPlaylist();
        if (queue != null) {
            Playlist.prepare();
            if (!queue.isEqualTo(playlist)) {
                if (!queue.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Find the track the service is on in the new playlist
                int index = queue.getCurrentIndex();
                // The old index is kept when the same item sits at that index in the new list.
                // Otherwise the service's current item is searched for, first as an item and then
                // by URI. For example, a track at 4 in the old list and at 6 in the new one ends
                // up at 6.
                if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1, or one out of range, leaves the new playlist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes the service's player state, so the UI reads the same state
            // from either object.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * On return from the write-settings page, the stored ringtone action is retried if access is
     * now granted. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_SETTING) {
            // Return from settings page
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type chosen in setRingtoneWithPermission. The stored track
     * index is used on grant. The pending fields are reset afterwards, whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Sets up the controls and the list, restores the saved state, reads the auto-play extra, and
     * then picks where the playlist comes from. Receivers and the service binding wait until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Intent intent;
        Display display;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247980_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of replacing it with
            // another id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Every later use of recyclerView relies on this lookup, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getLabelId(this);
        }

        // True if a track info dialog is showing or about to be shown
        boolean gettingTrackInfo;

        // A saved pendingItem means a fetch was running when the activity was destroyed.
        // gettingTrackInfo becomes true so the playlist load below uses a zero max age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The AutoPlayTrack extra is read only on a fresh start. A recreation, such as a
            // rotation, does not replay the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent. Only the
        // expandable flag and the refresh animation are restored here.
        if (!Radio247980_PlaylistManager.isLoadingOrExpanding(this)) {
            Playlist.PlaylistBuilder playlistBuilder;

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247980_track_types, R.array.Radio247980_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // The saved file is accepted if it is up to 86400000 ms (24 hours) old, or with a
                // zero age while track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the track resources
                playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio247980/radio_playlist_25";
                playlistBuilder = playlistBuilder.loadResources(this,
                        R.array.Radio247980_track_files,
                        R.array.Radio247980_track_titles,
                        R.array.Radio247980_track_descriptions,
                        R.array.Radio247980_track_types);
                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.playOrder = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247980_track_types, R.array.Radio247980_track_files);
            }

            if (Radio247980_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust music volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // The controls are colored from the toolbar theme here. onToolbarSwatchReady can recolor
        // them later with the palette.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A primaryColor of -1 leaves the controls background alone. darkColor is passed through, and
     * -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247980_activity_title);
    }

    /**
     * The static parentChecker is asked with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Dialog 2 shows track info, dialog 3 is the progress dialog while fetching it */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not
            // restored after it closes.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog tempDialog;
                tempDialog = new ProgressDialog(this);
                dialog = tempDialog;
                tempDialog.setMessage(getString(R.string.getting_track_info));
                tempDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item.
                // removeDialog discards the dialog, so the next showDialog(3) builds it fresh.
                tempDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * For dialog 2, restores the saved fields into the views. For dialog 3, starts fetching info
     * for pendingItem, and the task callbacks later replace the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled in unless the info dialog is meant to be showing and its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // Restore last track info
            TextView view;
            view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream metadata and description each hide their heading,
            // separator line and text together when empty, so no empty section is shown.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else  {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);

            // Since description is long, restore its scroll position
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) { heading.setVisibility(View.VISIBLE); }
                if (line != null) { line.setVisibility(View.VISIBLE); }
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out, when
                        // the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else  {
                if (heading != null) { heading.setVisibility(View.GONE); }
                if (line != null) { line.setVisibility(View.GONE); }
                if (view != null) { view.setVisibility(View.GONE); }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            // No item is pending, so the progress dialog is removed in a posted runnable, after
            // this prepare call has returned.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // A live stream's metadata is fetched in the background unless its URI equals
            // lastBadHtml. In that case the dialog opens at once with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    // Fetch the stream metadata in the background
                    pendingItem = item;
                    StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.OnCompleteListener() {
                        @Override
                        public void taskComplete(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    });
                    infoTask = task;
                    task.execute(item.uri);
                    return;
                }
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }

            pendingItem = item;
            final String location = item.uri;
            AssetInfoTask.OnCompleteListener callback = new AssetInfoTask.OnCompleteListener() {
                @Override
                public void taskComplete(StreamMetadata metadata) {
                    showTrackInfo(item, metadata);
                }
            };
            if (item.isAsset()) {
                AssetInfoTask assetInfoTask;
                assetInfoTask = new AssetInfoTask(callback);
                infoTask = assetInfoTask;
                try {
                    String fileName;
                    String folder;

                    folder = playlist != null ? playlist.folder : null;
                    // For example, a folder of "music" and a location of "a.mp3" open the asset
                    // "music/a.mp3". A null or empty folder uses the location alone.
                    fileName = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                    assetInfoTask.execute(getAssets().openFd(fileName));
                    return;
                } catch (IOException exc) {
                    exc.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                setTrackInfo(item, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    return;
                }
            }
            StreamInfoTask streamInfoTask;

            // Any other item has its metadata fetched from its URI by StreamInfoTask, with the
            // same completion callback.
            streamInfoTask = new StreamInfoTask(callback);
            infoTask = streamInfoTask;
            streamInfoTask.execute(location);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item is kept only when refreshAction is set, and an animation requested earlier
     * starts as soon as the item is found. Otherwise the reference is cleared so the animation
     * methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true. The shuffle items leave processed false, so they are also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        boolean processed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListPosition can return to the same
                // row once the expanded playlist arrives.
                saveListPosition();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setPlaylistRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setPlaylistRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setPlaylistRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                // The share text is built in order of preference. First comes the service's
                // now-playing text, plus a shareable URI when there is one. Next comes the local
                // current track's label. Last comes the station's "listening to" text.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Send stop action to service only if bound
                if (audioService != null) {
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /** Build the "listening to" text for a track, with artist, album, year and location if known */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                String artist = item.artist;
                hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /** Fill the track info fields from the item and the stream metadata, if any */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;

        // StreamMetadata.empty() is compared by identity, so only that exact instance counts as no
        // metadata. A server title is placed under the item title after a blank line.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator;

            separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getServerTitle().length() > 0 ?
                    item.title + separator + separator + metadata.getServerTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Replace the progress dialog with the track info dialog */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called from task callbacks. The task and item references are cleared at once, while the
        // dialog swap is posted to the handler's thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing.
     * Otherwise the key is not written and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // Remember pending track in case we return before receiving data
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view;

            view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * bindRequested blocks a second bind while a connection is still pending. Each receiver is
     * registered only if its field is null, which matches onStop clearing them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio state receiver
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247980.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // audioService keeps its last reference across a stop, so on a restart the UI can refresh
        // before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync and unbinds.
     * It unregisters the receivers, stops the progress updater, animation and blinking, and drops
     * the cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio247980_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service if we were bound
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Clearing these references makes updatePlaybackUi and the setters look the views up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any track info fetch, so its callback won't show dialogs for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, the manager's status decides the reload. EXPANDED re-expands,
     * SAVED loads a file up to 86400000 ms (24 hours) old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio247980_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remember current list position
        saveListPosition();
        configChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The content ad is loaded again into the same container once delayed ads are allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** True if the URL is not the one that last failed */
    private boolean isNewBadHtml(String trackInfoURL) {
        // Returns false for a null URI and for the URI stored in lastBadHtml. For example, when
        // lastBadHtml equals a stream's URI, that stream is not fetched again.
        boolean rc = false;
        if (trackInfoURL != null) {
            if (!trackInfoURL.equals(lastBadHtml)) {
                rc = true;
            }
        }
        return rc;
    }

}
