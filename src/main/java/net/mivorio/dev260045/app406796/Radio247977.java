/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist is either built at once from array
 * resources or obtained from Radio247977_PlaylistManager, a service that loads a saved JSON file
 * or expands the resources and reports back through local broadcasts. The PlaylistManagerReceiver
 * installs each result, keeps the service's current track when both hold the same playlist, and
 * pushes it to the service. The title, time text and play/pause buttons follow the service's
 * broadcasts plus a one-second polling runnable. Context-menu actions open track-info dialogs, set
 * ringtones after permission round trips, share text or work on cached files. Receivers and the
 * service binding are set up in onStart and released in onStop, so the UI is only updated while
 * the activity is started.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the inflated control buttons and as the row-click and
 * context-menu callback of PlaylistAdapter. Each adapter row's position is used as an index into
 * the same playlist.
 */
public class Radio247977 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through StationNames.getLabelId. The share actions then
     * pass it to StationNames.getLabel as fallback text when no track text is available.
     */
    int themeIndex = -1;

    /**
     * Read only on a fresh launch, when there is no saved state, so that recreating the activity
     * does not start the same track again.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * saveListState writes the list index, player state and track keys to this activity's own
     * preferences. The shuffle and repeat keys go to the shared player preferences returned by
     * getPlayerPreferences.
     */
    private static final String SAVE_LIST_INDEX = "listIndex";
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_TRACK = "currentTrack";
    private static final String SAVE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String SAVE_REPEAT_MODE = "REPEAT_MODE";
    private static final String SAVE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Keys of the instance-state bundle. They hold the track-info dialog contents, its scroll
     * position and the pending lookup, so that the dialog and its progress step survive
     * recreation.
     */
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_STREAM = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and then
     * continues with the storage-permission step.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as runtime-permission request codes and as selectors.
     * setRingtoneWithPermission and onRequestPermissionsResult map them to the RingtoneManager
     * ringtone, notification and alarm types.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Both values keep the request code and the playlist index across the asynchronous permission
     * or settings round trip. -1 in either means nothing is pending. Every outcome path sets them
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog. The progress dialog
     * starts the lookup; the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the playlist index of the row the menu was opened on.
     */
    private static final int SET_RINGTONE_CHANNEL = 1;
    private static final int SET_NOTIFICATION_CHANNEL = 2;
    private static final int SET_ALARM_CHANNEL = 3;
    private static final int SHARE_CHANNEL = 4;
    private static final int SELECT_TRACK_FOR_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int DOWNLOAD_TRACK_TO_CACHE = 12;
    private static final int CANCEL_CACHE = 13;
    private static final int GOTO_AUTO_PLAY_TRACK = 14;
    private static final int GOTO_TRACK = 15;
    private static final int PAUSE_CURRENT_TRACK = 16;
    private static final int STOP_CURRENT_TRACK = 17;
    private static final int CLEAR_CACHED_TRACK = 18;
    private static final int DELETE_CACHED_TRACK = 19;

    /**
     * A single static checker shared by every instance. It is consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the binder connects and cleared only in onDestroy. After an unbind it can still
     * point at the last service, so code that depends on playback also checks
     * isPlayingCurrentPlaylist or the service state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheService audioCacheService;

    // track information
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata lookup for this item is requested or running. It is saved to the
     * bundle so that a recreated activity knows a lookup was in flight.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the stream task's onHtml callback and read on the UI thread, hence volatile.
     * isNewBadHtml compares against it before a stream is queried again.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True when the playlist is managed by Radio247977_PlaylistManager rather than built directly.
     * It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    private boolean cacheServiceBound;
    /**
     * Asks refreshPlaylistAdapter or the service connection to start track 0 once both a playlist
     * and a service exist. Whichever path handles it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and reset in onPause.
     */
    private boolean keepPlayerOnRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
     * starts the spinner when it finds this set, and the flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;

    private final Handler handler = new Handler();

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the text of the one already shown
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * These are initial values that applyToolbarTheme overwrites when a toolbar theme attribute is
     * found or an explicit color is passed.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested stops
     * onStart and playTrack from issuing a second bindService call while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * With ringtone, notification and alarm false, populateContextMenu adds no sound-setting
     * entries and onContextItemSelected ignores those groups. shareInToolbar decides whether the
     * share item is pinned in the toolbar or removed from the menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;

    /**
     * The next visibility the blink runnable applies. It flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation captured at creation. It stays -1 if no default display is found.
     */
    private int rotation = -1;

    /**
     * Index of the track to start automatically, taken from the launch intent. It is cleared to -1
     * once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the AudioService binding. Once connected, it reconciles this activity's playlist
     * with the one the service holds and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from a reference stored in the binder, and get() can return null.
            // That is why the following steps test audioService before using it.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // if we're already playing this, update the current time text;
            // ignore it if not playing this one
            updatePlaybackUi();

            // When the service is paused on this playlist the blinker is stopped, in the same way
            // the Paused state broadcast handles it.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist aplaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's instance so both share its current index and
                // state. If the service holds none or an empty one, it receives this playlist. A
                // different non-empty playlist is left untouched.
                if (aplaylist != null && aplaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aplaylist)) {
                        playlist = aplaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        // set the adapter playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aplaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // An explicit track from the launch intent takes priority over the generic pending
                // autoplay. For example, a launch with AutoPlayTrack 2 calls playTrack(2), then
                // both flags are cleared so nothing starts a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        // may have gotten playlist after onResume
                        playTrack(0);
                        autoPlayPending = false;
                    }
               }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache-service binding. On connect it points the service at the shared cache file
     * and then merges this activity's own older cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            // merge any old cache file
            audioCacheService.mergeCacheFile("Radio247977_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the connection.
            trackInfoLoader = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. A position of -1 means there is none and shows
     * 0:00. It reposts itself only while the service reports playing, so the loop ends by itself
     * on pause or stop. It posts through the seek bar when there is one, otherwise through the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives AudioService broadcasts and updates title, time, buttons and rows. It drops every
     * broadcast unless the service's playlist is the one shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // The state name is parsed with Enum.valueOf. A missing extra throws
            // NullPointerException, and a name that is not a PlaybackState constant throws
            // IllegalArgumentException.
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is being prepared: it shows the service's title, switches to the
                    // pause button, starts the blinker and resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again because onStop nulls the cached reference.
                    // The title is blanked unless it currently shows the no-track message.
                    case Stopped:
                        // reset the UI
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    // Playing re-reads title and position through updatePlaybackUi, which also
                    // restarts the one-second poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and stops the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    // there is no seek bar, just update the time text
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // a stopped player keeps its cleared title
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else
            if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: it installs loaded or expanded playlists, falls
     * back to expanding when nothing was loaded, and stops the refresh spinner when expansion
     * finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // sync is computed before playlist is replaced, so it records whether the service had
            // no playlist or was following the old local one. Repeat comes from the saved
            // preference, with OFF as the default.
            if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(SAVE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio247977_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Repeat comes from the saved preference. Shuffle comes from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // The adapter is refreshed and the loaded playlist is written back through
                    // savePlaylist. When sync holds, it is pushed to the service again after
                    // syncServicePlaylist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // If the service is paused on this playlist, the blinker is stopped, as in the
                    // Paused broadcast.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else
            if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt by expanding the array
                // resources.
                loadPlaylistFromResources();
            }
            else
            if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist always starts with repeat OFF instead of the saved repeat
                // preference. It is not saved here, because the expand request already asks the
                // manager to save after expanding.
                boolean sync = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio247977_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else
            if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else
            if ("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING ends the spinner. A status string that is not a
                // PlaylistStatus constant makes valueOf throw.
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for an item and wraps it in the listening_to string. Example: title
     * "Jazz", artist "A", no album and year "1999" give "Jazz (A, 1999)"; if the uri is shareable
     * it is appended after a space. With no title the bare uri is used, and a null item formats
     * empty text.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Metadata is appended in parentheses only when at least one of artist, album or
                // year is present. Present parts are joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";

                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else
                    if (hasAlbum) {
                        s += album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else
                    if (hasYear)
                        s += year;

                    title = s + ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    text = title + item.uri;
                }
                else
                    text = title;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request and the playlist index first, so that the dialog and permission
     * callbacks can resume with them. Without storage permission it shows a rationale or requests
     * the permission, and the result arrives in onRequestPermissionsResult. With permission it
     * sets the sound at once and clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int channel) {
        pendingRequestCode = requestCode;
        pendingRequestArg = channel;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode was set from requestCode on entry, so the
                                    // request carries the same code that the result switch
                                    // matches.
                                    ActivityCompat.requestPermissions(Radio247977.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }

                                // Declining, any other button and cancelling all clear the pending
                                // values, so a later settings or permission result does nothing.
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // We already have permission for storage, so just save the ring tone
            switch (requestCode) {
                // Each request code selects its RingtoneManager type. A code matching none of the
                // three sets nothing, but the pending values are still cleared.
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setRingtone(channel, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setRingtone(channel, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setRingtone(channel, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Used when writing system settings is not yet allowed. It explains why, then opens the system
     * write-settings screen for this package. The return lands in onActivityResult, which
     * continues with the storage-permission step using the pending values.
     */
    private void setRingtoneWithoutPermissionCheck(int requestCode, int channel) {
        pendingRequestCode = requestCode;
        pendingRequestArg = channel;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package: scheme opens the settings page for this application.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * After the write-settings screen, the flow continues only if writing is now allowed and both
     * pending values are set; otherwise the request is abandoned. The superclass receives every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps each storage-permission code to its ringtone type and uses the stored playlist index.
     * The pending values are cleared after any result, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Moves the local cursor first, so the service receives a playlist that already points at the
     * track. Nothing is sent unless the adapter has an item at that index and a service exists.
     * Clearing trackTitleView makes the next updatePlaybackUi read the new title from the service.
     */
    private void playTrack(int trackNum) {
        if (playlist != null)
            playlist.setCurrentIndex(trackNum);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackNum) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackNum);
            startService(intent);

            trackTitleView = null;          // so we can update during playback
            // Without a binding, the play intent itself is used to bind. The connection callback
            // then updates the UI.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only when the service's playlist is this one. The title is taken from the service only
     * while no title view is cached, that is, first use or after playTrack or onStop. The poll is
     * removed before being reposted, so no second one-second loop is started.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Playing counts only when the service is on this playlist. The views are looked up lazily,
     * and exactly one of play and pause is visible whenever both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view cannot be found, because it is saved with the
     * instance state and compared by the Stopped and now-playing handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Passing -1 derives the text color from the toolbar theme attribute, keeping the previous
     * color if the attribute is absent. The secondary color starts as the text color and is
     * replaced by the theme's background color when a theme exists. The icons are tinted with
     * SRC_IN so that only their shape takes the color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        secondaryColor = this.textColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null)
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null)
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.textColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.textColor);

        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null)
            imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The view is found on first use and after onStop has not cleared it. Calls before the layout
     * exists are ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The manager takes the playlist from a static slot. It must be set before startService so
     * that the service finds it when handling SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.SAVE", null, this, Radio247977_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247977_playlist.json");
        // the playlist is handed over statically, as only one can be passed
        Radio247977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before handing a new playlist to the service, it keeps the service's current track selected.
     * If the service's playlist equals the local one, only the player state is copied. If they
     * differ and are not the same playlist, it returns without pushing anything.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist aplaylist = audioService.getPlaylist();
            if (aplaylist != null) {
                Playlist.prepare();
                if (!aplaylist.isEqualTo(playlist)) {
                    if (!aplaylist.isSamePlaylist(newPlaylist))
                        return;

                    // keep the service's current track selected in the new playlist
                    int index = aplaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index not found, -1, leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, then persists it
     * with a synchronous commit so that getPlaylistMode reads it back at once. A toast appears
     * only for non-empty messages.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist aplaylist = null;

        if (playlist != null)
            playlist.playOrder = mode;

        if (audioService != null)
            aplaylist = audioService.getPlaylist();
        if (aplaylist != null)
            aplaylist.playOrder = mode;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SAVE_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The saved preference wins. Without one, the mode comes from the local playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String name = settings.getString(SAVE_SHUFFLE_MODE, null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.playOrder;
            else
            if (audioService != null)
                mode = audioService.getPlayOrder();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The service is updated through its own setter, while the local playlist field and the
     * preference are set directly. The preference is committed synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SAVE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Null or empty messages are ignored. Otherwise the reused toast gets the new text and is
     * shown again.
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

    /**
     * Inflates the controls before looking up the buttons, restores track-info and menu state from
     * the bundle, and reads autoplay only on a fresh launch. It then either asks the playlist
     * manager for the playlist or builds it at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247977_activity_title);

        // The stub is swapped to the radio controls layout. Inflation replaces the stub in the
        // hierarchy, so the button lookups that follow find the controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View mainView = viewStub.inflate();
            if (mainView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getLabelId(this);
        }

        // Set when a track-info lookup was in flight at save time. It makes the load below use a
        // maximum age of 0.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingAudioItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_STREAM);
            trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

            // The title is restored before any service is bound, so the previous text shows at
            // once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager that is already loading or expanding is left to finish, and its broadcast will
        // deliver the playlist.
        if (!Radio247977_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247977_track_types, R.array.Radio247977_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager receives the value as its maximum age in milliseconds: 0 when a
                // track-info dialog is involved, otherwise DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000.
                startPlaylistLoad((showingTrackInfo || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with repeat OFF and the saved shuffle order.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio247977/radio_playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Radio247977_track_files, R.array.Radio247977_track_titles, R.array.Radio247977_track_descriptions, R.array.Radio247977_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // if this is first create, we never expanded yet
            if (savedInstanceState == null) {
                // On a first create during a busy manager the flags are computed here, because no
                // saved state carries them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247977_track_types, R.array.Radio247977_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner; a plain load does not.
            if (Radio247977_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status is expanded again from
     * resources, a SAVED status is reloaded from the file with a one-day maximum age, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio247977_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                loadPlaylistFromResources();
            else
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position and the player state are saved on every pause, so that restoreListScroll
     * can return to them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        keepPlayerOnRetain = false;
    }

    /**
     * The flag marks a configuration-change retain. onPause resets it on the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        keepPlayerOnRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reverses onStart. It saves an expandable playlist when the manager is not already saving or
     * expanding, cancels the cache task, unbinds, unregisters the three receivers and stops the
     * poll. The cached title and seek bar views are dropped so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio247977_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound != false) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running lookup and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247977_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged. The text color is always
     * passed on, and applyToolbarTheme treats -1 as taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            // Set toolbar color in activity container to match
            this.toolbarColor = swatchColor;
            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls != null)
                music_controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is pinned to the toolbar with its own icon or removed. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now. The
     * superclass receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // override android:showAsAction
        if (shareInToolbar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries set handled to false after applying the mode, so the superclass also
     * receives them. Repeat entries report unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                saveListState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }

            // The share text comes from the service's now-playing text when the service has a
            // track, whichever playlist it plays. Otherwise it comes from the local current item,
            // and if still empty, from the station label.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && text.equals(getString(R.string.no_track)) == false)
                        title = getString(R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = nowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                break;
            }

            default: {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The info dialog is filled from the saved fields each time it is shown. The progress dialog
     * starts the lookup when it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                // Each optional field shows or hides its heading, divider and text together, so a
                // missing value leaves no empty row. The same pattern repeats for album, year,
                // stream and description.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textValue != null) {
                        textValue.setText(trackInfoArtist);
                        textValue.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textValue != null)
                        textValue.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textValue != null) {
                        textValue.setText(trackInfoAlbum);
                        textValue.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textValue != null)
                        textValue.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textValue != null) {
                        textValue.setText(trackInfoYear);
                        textValue.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textValue != null)
                        textValue.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textValue != null) {
                        textValue.setText(trackInfoShoutcast);
                        textValue.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textValue != null)
                        textValue.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textValue = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textValue != null) {
                        textValue.setText(trackInfoDescription);
                        textValue.setVisibility(View.VISIBLE);
                        // scroll to the last y position, to display correct text
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. Otherwise there would be no content height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textValue != null)
                        textValue.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == DIALOG_TRACK_PROGRESS) {
            // A live stream is queried for metadata unless isNewBadHtml reports a match with
            // lastBadHtml, in which case the dialog shows empty metadata with title and
            // description only. The onHtml callback stores the returned page for that check.
            if (pendingAudioItem != null) {
                final AudioItem item = pendingAudioItem;
                if (item.type.isLiveStream()) {
                    // stream metadata is only requested again when the last lookup did not fail for this stream
                    if (isNewBadHtml(item.uri)) {
                        pendingAudioItem = item;
                        StreamInfoTask2.LoadListener streamHandler = new StreamInfoTask2.LoadListener() {
                            @Override
                            public void taskComplete(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onHtml(String html, int result) {
                                lastBadHtml = html;
                            }
                        };

                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamHandler);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingAudioItem = item;
                    // Files and assets use one callback. A non-null result shows the dialog with
                    // the item's own fields and no stream metadata; a null result clears the
                    // lookup and closes the progress dialog.
                    InfoCallback trackHandler = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file whose tags could not be read (null) only closes the
                            // progress dialog.
                            if (info != null) {
                                showTrackInfo(item, null);
                                return;
                            }
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackHandler);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // An asset path is prefixed with the playlist folder when the folder
                            // is set. For example, folder "music" and uri "song.mp3" open
                            // "music/song.mp3".
                            if (playlist != null && playlist.folder != null && playlist.folder.equals("") == false)
                                uri = playlist.folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        }
                        catch (IOException ie) {
                            ie.printStackTrace();

                            // An asset that cannot be opened ends the lookup like a failed one.
                            infoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                // delay to prevent changing dialog before returning it as visible
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_PROGRESS);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset files are read from their uri by StreamInfoTask.
                        StreamInfoTask trackTask = new StreamInfoTask(trackHandler);
                        infoTask = trackTask;
                        trackTask.execute(item.uri);
                    }
                }
            }
            else {
                // delay to prevent changing dialog before returning it as visible
                if (handler != null) {
                    // Without a pending item, for example after recreation with no lookup saved,
                    // the progress dialog is removed again straight away.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates each dialog once. The inflated info view is kept in trackInfoView so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the info dialog by OK or cancel clears the flag, so it
                                // is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_TRACK_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling acts only while a lookup runs. It stops the task, forgets the item
                // and removes the dialog, so any late result is not shown.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            // no longer making a request for selected track
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll position is read from the live dialog only while it is showing. The status text
     * goes under the plain "StatusText" key that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_STREAM, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once to AudioService with the start action unless a bind is bound or pending, and
     * registers the three local receivers with the default category. Then it refreshes the UI from
     * any already connected service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Clears the lookup state at once on the calling thread and leaves the dialog work to the main
     * handler. With real metadata, the title gets the server title after two line breaks, for
     * example "Station" plus "Live" gives "Station", a blank line, then "Live". The stream section
     * lists status, listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // async task is done
        infoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            // delay to prevent changing dialog before returning it as visible
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    String text = "";
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (metadata.getServerTitle().length() > 0)
                            trackInfoTitle += newline + newline + metadata.getServerTitle();
                        text += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        text += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        text += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        text += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        text += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so those rows hide. The description comes
                    // from the item and the scroll starts at the top.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml, so null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }

    /**
     * Needs the cache service, a non-empty name and an existing file at the path the service
     * reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts its current index. That index is
        // passed as is, including -1, and is 0 when there is no playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // setting the playlist now makes it current, but we could have a different current item in the service
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    final int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", track);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // if it is the current playlist, send command to service
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                // if it is the current playlist, send command to service
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                String msg = "";
                // The toggle reads the effective mode, which includes the saved preference, and
                // flips between SEQUENTIAL and SHUFFLE with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode is treated as OFF, so a click turns on single-track
                // repeat.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                /*
                 * when repeat button clicked, set the scope to next one.
                 */
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id is the action. Nothing is added for
     * an invalid index, and the info entry needs a non-null item.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(SELECT_TRACK_FOR_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, checked through hasCellularPhone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(SET_RINGTONE_CHANNEL, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_CHANNEL, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_ALARM_CHANNEL, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_CHANNEL, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem itemId) {
        AudioItem contextMenuItem = null;
        Intent intent = null;
        int id = itemId.getItemId();
        // An item id of -1 carries no row index, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(itemId);
        }

        int channel = itemId.getGroupId();

        switch (channel) {
            case SELECT_TRACK_FOR_INFO: {
                if (playlist != null) {
                    contextMenuItem = playlist.getItem(id);
                    if (contextMenuItem != null) {
                        pendingAudioItem = contextMenuItem;
                        showDialog(DIALOG_TRACK_PROGRESS);          // then show track info
                    }
                }
                break;
            }

            case SET_RINGTONE_CHANNEL:
                if (ringtoneEnabled) {
                    // Each sound type first needs permission to write system settings. Without it,
                    // the settings screen is opened before the storage-permission step.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                    else {
                        setRingtoneWithoutPermissionCheck(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                    }
                }
                break;

            case SET_NOTIFICATION_CHANNEL:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    }
                    else {
                        setRingtoneWithoutPermissionCheck(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                    }
                }
                break;

            case SET_ALARM_CHANNEL:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    }
                    else {
                        setRingtoneWithoutPermissionCheck(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                    }
                }
                break;

            // Shares the row's text, with the station label as fallback for empty text. A missing
            // item or playlist shows an error toast instead.
            case SHARE_CHANNEL:
                if (shareEnabled) {
                    if (playlist != null) {
                        contextMenuItem = playlist.getItem(id);
                        if (contextMenuItem != null) {
                            String text = nowPlayingText(contextMenuItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Only cacheable, non-live items qualify. A PendingIntent is built to play this index
            // in AudioService once the download completes, carrying playlist id, manager prefix,
            // title and a nested PendingIntent that reloads the saved playlist file. Each
            // PendingIntent gets its own request code from RequestCodes.next, so they do not
            // replace one another.
            case DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null) {
                    contextMenuItem = playlist.getItem(id);
                    if (contextMenuItem != null && contextMenuItem.isCacheable() && !contextMenuItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist activityList = playlist;
                        String title = contextMenuItem.title;
                        Intent playTrackIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", id);
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        if (activityList != null)
                            playTrackIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", activityList.id);
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio247977_PlaylistManager.getActionPrefix());
                        // the title is passed along, as the item in the activity may have changed when the download completes
                        if (title != null && !title.isEmpty())
                            playTrackIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                        Intent loadPlaylistIntent = Radio247977_PlaylistManager.createLoadIntent(this, "Radio247977_playlist.json");
                        playTrackIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayDownloadIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

                        if (autoPlayDownloadIntent != null) {
                            // A bound cache service queues the download directly. Otherwise a
                            // DOWNLOAD intent with the same autoplay PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(contextMenuItem.uri, false, true, autoPlayDownloadIntent);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", contextMenuItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", autoPlayDownloadIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same eligibility as download-and-play, but without autoplay.
            case DOWNLOAD_TRACK_TO_CACHE:
                if (playlist != null) {
                    contextMenuItem = playlist.getItem(id);
                    if (contextMenuItem != null && contextMenuItem.isCacheable() && !contextMenuItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", contextMenuItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(contextMenuItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. No intent is sent when it is unbound.
            case CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    contextMenuItem = playlist.getItem(id);
                    if (contextMenuItem != null) {
                        audioCacheService.cancelDownload(contextMenuItem.uri);
                    }
                }
                break;

            case GOTO_AUTO_PLAY_TRACK:
            case GOTO_TRACK:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the chosen row is the current track of the service's
            // playlist, so another playlist's playback is left alone.
            case PAUSE_CURRENT_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getActionPause(), null, Radio247977.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_CURRENT_TRACK:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getActionStop(), null, Radio247977.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // A row that is currently playing first has its player released, then its cached size
            // set to 0. Other rows only get the size reset, which needs the cache service. The
            // rows are redrawn when anything changed.
            case CLEAR_CACHED_TRACK:
                if (audioService != null && playlist != null) {
                    boolean sync = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    boolean notify = false;

                    if (sync) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        notify = true;
                    }
                    else
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        notify = true;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting goes through the bound cache service, or a DELETE intent when it is
            // unbound.
            case DELETE_CACHED_TRACK:
                if (playlist != null) {
                    contextMenuItem = playlist.getItem(id);
                    if (contextMenuItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", contextMenuItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(contextMenuItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(itemId);
        }

        return true;
    }

    /**
     * Asks the manager to load the saved JSON file. The age limit is passed through as
     * MAX_AGE_MILLISECS.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.LOAD", null, this, Radio247977_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247977_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager, through its static slot, a playlist shell with path, id and modes, plus
     * the four resource array ids to fill it from. SAVE_AFTER_EXPANDING makes the manager save the
     * result. The spinner runs until the EXPANDED or expanding-error broadcast.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio247977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247977_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio247977/radio_playlist_13";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // the playlist is handed over statically, as only one can be passed
        Radio247977_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247977_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247977_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247977_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247977_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247977_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the list
     * scroll. Autoplay starts only when the service is stopped, or paused on a different playlist,
     * since && binds tighter than ||. A service paused on this same playlist is left as it is.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247977));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                // Start play of the requested track if nothing playing or not same playlist
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is cleared even when playback was not started, so it is
                // never tried a second time.
                autoPlayTrack = -1;
            }
            else
            if (autoPlayPending == false)
                return;
            else {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Background pass that reconciles cache entries with Wi-Fi availability and the player's
     * state. It reads the playlist and both services through the activity field, and a cancel
     * check on every index ends the loop early.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio247977 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] ignoredArgs) {
            Playlist playlist = activity.playlist;
            boolean refreshList = false;
            if (playlist != null && activity.audioCacheService != null) {
                // canUseExternalCache decides whether external cache files count as available, and
                // canDownload whether queued entries may start.
                boolean onWiFi = NetworkState.canUseExternalCache();
                boolean onCell = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayItem = item.isSameItem(playItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked as external loses the mark unless Wi-Fi is
                                // usable and its file exists.
                                if (cacheItem.inExternalCache) {
                                    if (!(onWiFi && activity.isCachedFileAvailable(cacheItem.externalFileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshList = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshList = true;
                                }

                                CacheItem.CacheState rowState = cacheItem.state;
                                // Queued cacheable, non-live entries start downloading when
                                // downloads are allowed.
                                if (onCell && rowState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else
                                if ((rowState == CacheItem.CacheState.PLAYING || rowState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayItem)) {
                                    // a playing item that is no longer the play item is reset to Stopped
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // the current item of the current playlist reflects the player state
                            if (samePlaylist && isPlayItem) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(uri, newState);
                                refreshList = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the external-cache and downloaded checks run, and
                    // every changed entry requests a redraw.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    if (onWiFi && activity.isCachedFileAvailable(cacheItem.externalFileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (onWiFi && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshList = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(refreshList);
        }

        /**
         * The rows are redrawn only if the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object refresh) {
            Boolean refreshList = (Boolean) refresh;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One named file holds the shuffle and repeat choices, separate from this activity's own
     * preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads this activity's own preferences and scrolls to the saved row, defaulting to 0.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(SAVE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(SAVE_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(SAVE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVE_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Checks in this order: mounted external storage, a valid index, not a live stream, and a
     * phone radio for ringtones. Each failed check shows a toast and returns; otherwise
     * SetRingtoneService receives the item, folder and type.
     */
    private void setRingtone(int channel, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(channel) ? playlist.getItem(channel) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else
                if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Start intent to call SetRingtoneService and set ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String string,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(string)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present the spinner expands at once and the flag is cleared. Without it
     * the flag stays set until onCreateOptionsMenu starts the spinner.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        // If the menu item is not created yet, start the refresh progress when it is
        startProgressWhenReady = refreshMenuItem == null;
    }

    /**
     * Also clears the flag, so a menu created later does not start the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }
}
