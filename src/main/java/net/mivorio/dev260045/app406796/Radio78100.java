/*
 * Drives a radio playlist screen: a RecyclerView of audio items plus play, pause and stop controls
 * that command AudioService by starting it with action intents, while a bound connection gives
 * direct access to its playlist and state. Service state, playlist-manager results and ringtone
 * results come back as local broadcasts to receivers registered in onStart and dropped in onStop.
 * The playlist is either built at once from resource arrays or loaded or expanded by
 * Radio78100_PlaylistManager, whose result is read from its last-playlist slot when its broadcast
 * arrives. Row context menus fetch track metadata into dialogs, set sounds after permission
 * checks, share text and drive AudioCacheService.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so rows report back by playlist index and every action is dispatched
 * from here.
 */
public class Radio78100 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker activityChecker = new MivorioActivity.ParentChecker();

    /**
     * Request codes for the runtime storage-permission request; setRingtoneWithPermission and
     * onRequestPermissionsResult also use them to choose the RingtoneManager type (1 ringtone, 2
     * notification sound, 3 alarm sound).
     */
    private final static int RINGTONE_REQUEST = 1;
    private final static int NOTIFICATION_SOUND_REQUEST = 2;
    private final static int ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from 1 to 3 so the two permission flows report back under different codes.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each, and the progress dialog (3) is shown while metadata is fetched before the info dialog
     * (2) replaces it.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int TRACK_INFO_PROGRESS = 3;

    /**
     * Player type written into AudioService.playerType and into play intents each time this
     * activity hands the service a playlist.
     */
    private final static int RADIO_PLAYER_TYPE = 3;

    /**
     * Context-menu group ids: populateContextMenu puts the action in the group id and the playlist
     * index in the item id, and onContextItemSelected switches on the group. They are distinct
     * from the request codes above even where the values match.
     */
    private final static int RINGTONE_CONTEXT_MENU = 1;

    private final static int NOTIFICATION_CONTEXT_MENU = 2;

    private final static int ALARM_CONTEXT_MENU = 3;

    private final static int SHARE_CONTEXT_MENU = 4;

    private final static int TRACK_INFO_CONTEXT_MENU = 6;

    /**
     * Group ids for the cache and per-track playback actions; onContextItemSelected handles each
     * of them with the item id read as a playlist index.
     */
    private final static int AUDIO_CACHE_CONTEXT_MENU = 11;
    private final static int AUDIO_DOWNLOAD_CONTEXT_MENU = 12;
    private final static int AUDIO_CANCEL_CONTEXT_MENU = 13;
    private final static int AUDIO_START_TRACK_CONTEXT_MENU = 14;
    private final static int AUDIO_RESUME_TRACK_CONTEXT_MENU = 15;
    private final static int AUDIO_PAUSE_TRACK_CONTEXT_MENU = 16;
    private final static int AUDIO_STOP_TRACK_CONTEXT_MENU = 17;
    private final static int AUDIO_PURGE_TRACK_CONTEXT_MENU = 18;
    private final static int AUDIO_DELETE_CONTEXT_MENU = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the two methods must
     * use the same strings or the state silently restores as defaults.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private final static String LAST_BAD_HTML = "LastBad7Html";

    private final static String TRACK_INFO_ITEM = "GettingTrackInfo";

    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";

    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private final static String TRACK_INFO_YEAR = "TrackInfoYear";

    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private final static String STATUS_TEXT = "StatusText";

    private final static String SHOW_PROGRESS = "StartProgressWhenActionReady";

    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra naming the playlist index to start playing; read only when the activity is
     * created without saved state.
     */
    private final static String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Last text put in the track title view; saved across recreation and compared against the
     * no_track string to decide when a stopped state may blank the title.
     */
    private String statusText;

    /**
     * Taken from the service binder in onServiceConnected and nulled in onDestroy; uses check it
     * for null because it is absent until the first bind completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by the cacheConnection callbacks; several context actions fall back to starting
     * AudioCacheService by intent when audioCacheService is null.
     */
    private boolean cacheConnected;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Background reconciliation of cache records; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for the track info dialog, then searched by id in onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track info shown by the dialog: written by showTrackInfo on the handler, read by
     * onPrepareDialog and kept across recreation under the bundle keys above; trackInfoScrollY
     * restores the description's scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read there
     * to start a task, cleared when the task completes or is cancelled, and saved so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item URI by hasNewHtml: a live stream whose URI equals this value skips the
     * stream metadata task. Volatile, so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as one the playlist manager must expand
     * rather than one built directly; it enables the refresh action, the restart reload and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both service and playlist are available; cleared after
     * being acted on.
     */
    private boolean pendingAutoPlay;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean resumingFromConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, held only while the menu keeps it; its action view is expanded to show
     * progress and collapsed when done.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu honors it once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be shown or restored; the dialog's OK button and its
     * cancel both clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private PlaylistLoader cacheLoader;

    /**
     * Views are looked up lazily; seekBar and trackTitleView are nulled in onStop so the next use
     * finds the current view again.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index of the station label used in share text; -1 until onCreate resolves it.
     */
    int themeIndex = -1;

    /**
     * Permission request pending across a system dialog: the request code picks ringtone,
     * notification or alarm, while pendingRingtoneType holds the playlist index of the chosen row
     * as passed by onContextItemSelected. Both are -1 when nothing is pending and are always reset
     * together.
     */
    private int pendingRequestCode = -1;

    private int pendingRingtoneType = -1;

    /**
     * Player mode read from PodcastPreferences on every onStart.
     */
    private PlayerMode playbackSource = PlayerMode.STREAM;

    /**
     * One reusable toast, so successive messages replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * Tint for control icons and texts; applyToolbarColor replaces this initial value when a title
     * color is given or the toolbar theme supplies one.
     */
    private int toolbarTint = -536870913;

    /**
     * Derived in applyToolbarColor from the tint and the toolbar theme's background color.
     */
    private int toolbarAccent = -536870913;

    /**
     * serviceBound is true between a completed bind and onStop or disconnection; bindPending stops
     * onStart and playTrack from binding again while a bind is still in flight.
     */
    private boolean serviceBound = false;

    private boolean bindPending = false;

    private boolean ringtoneMenuEnabled = false;

    private boolean notificationMenuEnabled = false;

    private boolean alarmMenuEnabled = false;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the time view takes on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to
     * remove the progress dialog outside onPrepareDialog and to show fetched track info.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; stays -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Index to auto-play from the start intent, -1 for none. Consumed by onServiceConnected or
     * refreshTrackList, whichever first has both a playlist and a service, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Bind callbacks for AudioService. On connect it reconciles playlists: when the service holds
     * a non-empty playlist of the same family, the activity adopts the service's instance so the
     * list shows the service's current index; when the service holds none or an empty one, it
     * receives the activity's list. A different non-empty playlist leaves both sides as they were.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference whose get() may yield null, which
            // is why the later steps check audioService.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried; it does
            // nothing unless the service is playing this playlist.
            updateNowPlaying();
            // A paused session for this playlist restarts the blinking time display that onStop
            // switched off.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setResumePending(false);
                }
                // An explicit auto-play index from the start intent wins over pendingAutoPlay; the
                // return skips that second check. Example: autoPlayTrack 4 plays index 4 and track
                // 0 is left alone.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference it held.
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService; on connect the service is switched to the common cache
     * file and this screen's own cache file is merged in, and on disconnect the loader is dropped
     * with the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheConnected = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78100_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheLoader = null;
        }
    };

    // Toggles the time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time text and flips blinkVisible, so two ticks make one
            // on-off cycle; the tick rate is set by BlinkController.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position in seconds and re-posts itself every 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 means
     * none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, the bar and the time text are updated and the loop is posted on
                // the bar; without one only the time text changes and the loop is posted on the
                // time view.
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        String timeString = TimeFormatter.format(seconds);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                    return;
                }
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    String timeString = TimeFormatter.format(seconds);
                    setTimeText(timeString);
                } else setTimeText("0:00");
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Builds the string "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406796.R.string.Radio78100_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app406796.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether a parent activity can be reached, using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body: the superclass implementation is not called when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406796.R.layout.audio_main);
    }

    /**
     * Instead of trusting resultCode, write-settings access is read again with canWriteSettings;
     * when granted and a request is pending, it is retried through the storage-permission check,
     * and when refused the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType); // retry
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Every request code, including this one, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons by view id. Play, pause and stop need a service reference and go
     * out as service intents; previous and next fall back to moving the local list cursor when the
     * service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        if (id == net.mivorio.dev260045.app406796.R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service first, replacing whatever it
                // held, and starts at the list's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                final Intent audioServiceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                startService(audioServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == net.mivorio.dev260045.app406796.R.id.pause) {
            if (audioService != null) {
                final Intent audioServiceIntent = new Intent(audioService.getActionPause(), null,
                        this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == net.mivorio.dev260045.app406796.R.id.stop) {
            if (audioService != null) {
                final Intent audioServiceIntent = new Intent(audioService.getActionStop(), null,
                        this, audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else if (id == net.mivorio.dev260045.app406796.R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent audioServiceIntent = new Intent(audioService.getActionPrevious(), null,
                        this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if (playlist != null) {
                // Only the cursor moves here; no playback starts, and the adapter refresh lets the
                // rows reflect the new current item.
                playlist.moveToPrevious();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == net.mivorio.dev260045.app406796.R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent audioServiceIntent = new Intent(audioService.getActionNext(), null,
                        this, audioService.getClass());
                startService(audioServiceIntent);
            }
            else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (id == net.mivorio.dev260045.app406796.R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so a press from any such mode
            // returns it to SEQUENTIAL.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();

            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == net.mivorio.dev260045.app406796.R.id.indicator_repeat) {
            // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

            // With no playlist the current mode counts as OFF, so the first press still stores
            // ONE_TRACK in preferences and on the service.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(net.mivorio.dev260045.app406796.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(net.mivorio.dev260045.app406796.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(net.mivorio.dev260045.app406796.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up views first, then restores saved state, then obtains the playlist in one of three
     * ways: load a saved expandable playlist through the manager, build it directly from
     * resources, or wait for a manager that is already busy. The service itself is bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app406796.R.string.Radio78100_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
        // Inflates the control bar in place of the stub; an inflated id of -1 leaves the inflated
        // root with the id from its own layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(net.mivorio.dev260045.app406796.R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }

        // Buttons are looked up only after the stub is inflated; a button that is not found simply
        // gets no listener.
        if (playButton == null) playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406796.R.id.recycler);
        // Tells RecyclerView its own size does not depend on adapter contents, so content changes
        // need not trigger a full relayout of the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value already set is kept; -1 triggers the lookup.
        if (themeIndex == -1) themeIndex = StationNames.getLabelId(this);

        boolean showingDialog = false;

        if (savedInstanceState != null) {
            // A restored pendingTrackItem means a metadata fetch was under way; it forces
            // showingDialog, so a saved playlist is loaded with a max age of 0 instead of a day.
            showingDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (pendingTrackItem != null) showingDialog = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Restores the title text before the service connects so the bar is not blank in the
            // meantime.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(SHOW_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        final Intent startIntent = getIntent();
        // Only a start without saved state reads the auto-play extra, so a recreation after
        // rotation does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, the expandable check decides the source; when it is already
        // loading or expanding, its finishing broadcast will deliver the playlist, so none is
        // built here.
        if (!Radio78100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406796.R.array.Radio78100_track_types,
                    net.mivorio.dev260045.app406796.R.array.Radio78100_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load possibly saved playlist. age limit of 24 hours = 86,400,000 milliseconds.
                loadPlaylist(showingTrackInfo || showingDialog ? 0 : 86400000L);
            }
            else {
                // Non-expandable: the list comes straight from four parallel resource arrays
                // (files, titles, descriptions, types), gets the saved shuffle mode, repeat OFF
                // and the class name as id, and is shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio78100/radio_playlist_22";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadResources(this,
                        net.mivorio.dev260045.app406796.R.array.Radio78100_track_files, net.mivorio.dev260045.app406796.R.array.Radio78100_track_titles,
                        net.mivorio.dev260045.app406796.R.array.Radio78100_track_descriptions, net.mivorio.dev260045.app406796.R.array.Radio78100_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // Without saved state the flags are computed anew; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406796.R.array.Radio78100_track_types,
                        net.mivorio.dev260045.app406796.R.array.Radio78100_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is shown only for an expansion, not for a plain load.
            if (Radio78100_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // The value -1 asks applyToolbarColor to take the title color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Dialogs are created once per id and cached by the activity until removeDialog is called;
     * onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater factory;
        switch (id) {
            case TRACK_INFO_DIALOG:
                factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(net.mivorio.dev260045.app406796.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(net.mivorio.dev260045.app406796.R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps the dialog from
                                // reopening after recreation.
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

            // Indeterminate progress while track info is fetched; cancelling it stops the task and
            // removes the dialog from the activity's cache.
            case TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(net.mivorio.dev260045.app406796.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running nothing is cleaned up, and the cancel only
                        // dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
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
     * Inflates the menu and trims it: share is pinned to the action bar or removed, and refresh is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(net.mivorio.dev260045.app406796.R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem share = menu.findItem(net.mivorio.dev260045.app406796.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(net.mivorio.dev260045.app406796.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(net.mivorio.dev260045.app406796.R.id.share);

        // Captures the refresh item and, if showRefreshAction ran before the menu existed, shows
        // its progress now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app406796.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference so late callbacks find no
     * service; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items that set success are consumed, and the rest, including the
     * two shuffle items, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case net.mivorio.dev260045.app406796.R.id.refresh:
                // Saves the scroll position before expansion replaces the adapter's playlist, so
                // refreshTrackList can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;

            // This item only shows a fixed toast.
            case net.mivorio.dev260045.app406796.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case net.mivorio.dev260045.app406796.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case net.mivorio.dev260045.app406796.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case net.mivorio.dev260045.app406796.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case net.mivorio.dev260045.app406796.R.id.stop:
                if (audioService != null) {
                    final Intent audioServiceIntent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                success = true;
                break;

            case net.mivorio.dev260045.app406796.R.id.share:
                // Share text is built in order of preference: the service's now-playing text plus
                // the item URI when shareable, else the activity playlist's current item, else a
                // generic line naming the station label.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String stationName = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a station name.
                    if (stationName != null && stationName.length() > 0 && !stationName.equals(
                            getString(net.mivorio.dev260045.app406796.R.string.no_track))) text = getString(
                            net.mivorio.dev260045.app406796.R.string.listening_to, stationName);

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    text = getNowPlayingText(audioItem);
                }

                // Reached when no branch produced text, for example when the service has a track
                // whose text is the no_track placeholder and whose item has no shareable URI.
                if (text.length() == 0) {
                    text = getString(net.mivorio.dev260045.app406796.R.string.listening_to,
                            StationNames.getLabel(this, themeIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                success = true;
                break;

            default:
                success = false;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Persists list position, player state and current index whenever the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        resumingFromConfig = false;
    }

    /**
     * Fills a dialog before each showing. For the info dialog each section (heading, divider line,
     * text) is shown only when its text is non-empty; for the progress dialog the metadata fetch
     * for pendingTrackItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Does nothing when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) return;

                TextView titleTextView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    boolean trackIsTitled = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    titleTextView.setText(trackIsTitled ? trackInfoTitle : getString(
                            net.mivorio.dev260045.app406796.R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                        net.mivorio.dev260045.app406796.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                net.mivorio.dev260045.app406796.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out with its
                            // new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
                break;

            case TRACK_INFO_PROGRESS:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams go to the stream metadata task unless their URI matches
                    // lastBadHtml, in which case the info dialog opens at once with empty
                    // metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            final StreamInfoTask2.OnCompleteListener listener = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };

                            // Used to retrieve Shoutcast metadata.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    else {
                        pendingTrackItem = audioItem;
                        final AssetInfoTask.OnCompleteListener listener = new AssetInfoTask.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // Assets are opened through an asset file descriptor with the playlist
                        // folder prefixed: folder "radio" and URI "a.mp3" open "radio/a.mp3", and
                        // a null or empty folder uses the URI as is. Other items are read by URI.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = audioItem.uri;
                                String dirName = (playlist != null) ? playlist.folder : null;
                                if (dirName != null && !"".equals(
                                        dirName)) path = dirName + "/" + path;

                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request started by setRingtoneWithPermission: the request
     * code picks the sound type and pendingRingtoneType supplies the playlist index, while a
     * denial does nothing. The pending pair is cleared on every path, unrelated request codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // we have storage permission so set ringtone
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // we have storage permission so set notification sound
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // we have storage permission so set alarm sound
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart: the manager's status decides whether to
     * repeat an expansion or reload the saved file with a one-day limit, and any other status
     * leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // try to load possibly saved playlist. age limit is 24 hours = 86,400,000 milliseconds.
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, fetch and menu state under the bundle keys. The scroll position is captured
     * only while the info dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so a restore reads null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SHOW_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service and registers three local receivers. Each receiver is created only when
     * its field is null, and onStop nulls the fields after unregistering, so each start registers
     * each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerMode(this);

        // bindPending prevents a second bind while one is in flight; BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives in audioConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent audioServiceIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers go through LocalBroadcastManager, so only broadcasts sent through it
            // within this process reach them.
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Refreshes from whatever service reference is held; on a first start the reference is
        // still null and nothing happens until the bind completes.
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels cache sync, unbinds, unregisters the
     * receivers, stops the position loop and blinking, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so this save is not started during one
        // of the manager's own runs.
        if (playlistExpandable && !Radio78100_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        // Dropped so the next use looks them up again; a null trackTitleView also lets
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        if (blinkController != null) {
            blinkController.stop();
            // Leaves the time visible in case blinking stopped on its hidden phase.
            if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch of -1 means none was found, so only the tint changes; otherwise the control bar
     * takes the swatch as its background before the tint is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    @Override
    public void onItemSelected(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's long-press menu: every entry's item id is the row's playlist index and its
     * group id names the action. Track info needs a real item and the ringtone entry also needs
     * telephony; the flags start with ringtone, notification and alarm off and share on.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_CONTEXT_MENU, index, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(net.mivorio.dev260045.app406796.R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_CONTEXT_MENU, index, 0,
                    net.mivorio.dev260045.app406796.R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_CONTEXT_MENU, index, 0,
                    net.mivorio.dev260045.app406796.R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(ALARM_CONTEXT_MENU, index, 0,
                    net.mivorio.dev260045.app406796.R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(SHARE_CONTEXT_MENU, index, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the chosen context action on the playlist item at the item id. An item id of -1 or an
     * unknown group goes to the superclass; every handled group returns true even when nothing
     * could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        boolean success = false;

        if (itemId != -1) {
            // The group id picks the action and the item id is the playlist index, as encoded by
            // populateContextMenu.
            switch (item.getGroupId()) {
                case TRACK_INFO_CONTEXT_MENU:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The pending item must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case RINGTONE_CONTEXT_MENU:
                    if (ringtoneMenuEnabled) {
                        // Sound actions need write-settings access first; once it is granted,
                        // setRingtoneWithPermission still checks storage permission before the
                        // sound is set.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;

                case NOTIFICATION_CONTEXT_MENU:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_SOUND_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, itemId);
                        }
                    }
                    break;

                case ALARM_CONTEXT_MENU:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_SOUND_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST, itemId);
                        }
                    }
                    break;

                case SHARE_CONTEXT_MENU:
                    if (shareMenuEnabled) {
                        Intent searchIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(net.mivorio.dev260045.app406796.R.string.listening_to,
                                            StationNames.getLabel(this, themeIndex));
                                }

                                searchIntent = new Intent(Intent.ACTION_SEND);
                                searchIntent.setType("text/plain");
                                searchIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (searchIntent != null) startActivity(searchIntent);
                    }
                    break;

                case AUDIO_START_TRACK_CONTEXT_MENU:
                case AUDIO_RESUME_TRACK_CONTEXT_MENU:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case AUDIO_STOP_TRACK_CONTEXT_MENU:
                    // Stop and pause act only when the service holds this playlist and the row is
                    // its current track; otherwise the entry does nothing.
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setResumePending(false);
                            final Intent audioServiceIntent = new Intent(audioService.getActionStop(), null,
                                    this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                case AUDIO_PAUSE_TRACK_CONTEXT_MENU:
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setResumePending(false);
                            final Intent audioServiceIntent = new Intent(audioService.getActionPause(), null,
                                    this, audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                // Purge releases the player when the row is the playing track and zeroes the
                // item's cached size in the cache service; the rows refresh only when something
                // changed, and without a bound cache service a row that is not current is left
                // alone.
                case AUDIO_PURGE_TRACK_CONTEXT_MENU:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;

                        final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = RADIO_PLAYER_TYPE;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case AUDIO_DOWNLOAD_CONTEXT_MENU:
                    if (playlist != null) {
                        Intent audioCacheServiceIntent;
                        final AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable, non-live items are downloaded; without a bound cache
                        // service the download goes through a service intent with autoplay off.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                audioCacheServiceIntent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        audioItem.uri);
                                audioCacheServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(audioCacheServiceIntent);
                            }
                            else audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;

                case AUDIO_CACHE_CONTEXT_MENU:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        Intent audioCacheServiceIntent;
                        // Queue for playback after download: a PendingIntent will play this index
                        // through AudioService, carrying the playlist id, the manager's action
                        // prefix, the title and a second PendingIntent that reloads the saved
                        // playlist file.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Pending intent to start audio player after it is downloaded.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            final Intent audioServiceIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                                    RADIO_PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78100_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", itemTitle);

                            // Pending intent to load playlist after it is downloaded.
                            Intent plsIntent = Radio78100_PlaylistManager.buildLoadIntent(this,
                                    "Radio78100_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); intents that differ only in extras would
                            // otherwise resolve to the same PendingIntent and carry its earlier
                            // extras.
                            PendingIntent plsPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), plsIntent, 0);

                            audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", plsPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    audioServiceIntent, 0);
                            // Handed to the bound cache service when there is one, otherwise to
                            // AudioCacheService started by an intent with autoplay on.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    audioCacheServiceIntent = new Intent(
                                            "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    audioCacheServiceIntent.putExtra(
                                            "net.mivorio.dev260045.app406796.extra.FROM_URI",
                                            audioItem.uri);
                                    audioCacheServiceIntent.putExtra(
                                            "net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    audioCacheServiceIntent.putExtra(
                                            "net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(audioCacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case AUDIO_CANCEL_CONTEXT_MENU:
                    // Cancel needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case AUDIO_DELETE_CONTEXT_MENU:
                    Intent audioCacheServiceIntent;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                audioCacheServiceIntent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        audioItem.uri);
                                startService(audioCacheServiceIntent);
                            }
                            else audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            success = true;
        }
        else {
            return super.onContextItemSelected(item);
        }

        return success || super.onContextItemSelected(item);
    }

    /**
     * Builds share text from an item's metadata: the title with any album, artist and year in
     * brackets, then the URI when shareable, all wrapped in the listening_to string. Example:
     * title "Song", artist "B", year "1999" and no album give "Song (B, 1999)"; with album "A" as
     * well, "Song (A, B, 1999)".
     */
    private String getNowPlayingText(AudioItem nowPlaying) {
        String text = "";
        if (nowPlaying != null) {
            String trackTitle = nowPlaying.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = nowPlaying.album;
                String trackArtist = nowPlaying.artist;
                String trackYear = nowPlaying.year;
                boolean hasAlbum = trackAlbum != null && (trackAlbum.length() > 0);
                boolean hasArtist = trackArtist != null && (trackArtist.length() > 0);
                boolean hasYear = trackYear != null && (trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackTitle + " (";
                    if (hasAlbum) {
                        details += trackAlbum;
                        if (hasArtist) details += ", " + trackArtist;
                        if (hasYear) details += ", " + trackYear;
                    }
                    else if (!hasArtist) {
                        // No album and no artist leaves only the year, as in "Song (1999)".
                        if (hasYear) details += trackYear;
                    }
                    else {
                        details += trackArtist;
                        if (hasYear) details += ", " + trackYear;
                    }
                    trackTitle = details + ")";
                }
                text = nowPlaying.hasShareableUri()
                        ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + nowPlaying.uri
                        : trackTitle;
            }
            else {
                // Without a title the bare URI is used; with neither, the string is formatted
                // around an empty text.
                String uri = nowPlaying.uri;
                if (uri != null && uri.length() > 0) text = nowPlaying.uri;
            }
        }

        return getString(net.mivorio.dev260045.app406796.R.string.listening_to, text);
    }

    /**
     * Second permission gate for sounds: storage write access. If missing, a rationale dialog or
     * the system request is shown and onRequestPermissionsResult finishes the job; if granted, the
     * sound is set at once. requestCode picks the sound type and ringtoneType carries the playlist
     * index.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        // Check for external storage permission, which is required to set ringtone.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we are requesting permission.
                String message = getString(net.mivorio.dev260045.app406796.R.string.file_save_permission_request);
                DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode, which still holds this call's
                                // requestCode unless something reset it while the rationale was
                                // open.
                                ActivityCompat.requestPermissions(Radio78100.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionRationale(message, onPositive, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // we have storage permission so set ringtone
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis; the
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
     * NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // try to load possibly saved playlist.
        final Intent loadIntent = new Intent("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.action.LOAD", null, this,
                Radio78100_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78100_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * One listener serves OK and Cancel, so it must tell them apart by its which argument, as both
     * callers in this class do.
     */
    private void showPermissionRationale(final String message, DialogInterface.OnClickListener onPositive,
                                         DialogInterface.OnCancelListener onCancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onPositive)
                .setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Completion callback of the metadata tasks. Fetch state is cleared at once so the progress
     * dialog's cancel handler finds no task, and the dialog switch is posted to the handler. With
     * metadata, the title gets the server title after two line separators and the stream section
     * lists status, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);
                    String nowPlayingInfo = "";
                    // Compared by identity with StreamMetadata.empty(), so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getServerTitle().length() > 0) ? audioItem.title
                                + separator + separator + metadata.getServerTitle() : audioItem.title;
                        // Any non-zero status reads as online.
                        int statusString = (metadata.status != 0) ? net.mivorio.dev260045.app406796.R.string.metadata_status_online :
                                net.mivorio.dev260045.app406796.R.string.metadata_status_offline;
                        nowPlayingInfo += getString(statusString) + separator;
                        nowPlayingInfo += getString(net.mivorio.dev260045.app406796.R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + separator;
                        nowPlayingInfo += getString(net.mivorio.dev260045.app406796.R.string.metadata_peak_listeners, metadata.peakListeners)
                                + separator;
                        nowPlayingInfo += getString(net.mivorio.dev260045.app406796.R.string.metadata_max_listeners, metadata.maxListeners) + separator;
                        nowPlayingInfo += getString(net.mivorio.dev260045.app406796.R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = nowPlayingInfo;
                    // Artist, album and year are blanked, which hides those sections in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * another instance, then stores its name under PLAYLIST_MODE for getPlaylistMode; commit
     * writes synchronously. The toast is skipped for null or empty text, as sent from the options
     * menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) playlist.playOrder = shuffleMode;
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) currentPlaylist.playOrder = shuffleMode;
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) showToast(statusText);
    }

    /**
     * Same pattern for repeat: service, local playlist, then REPEAT_MODE in preferences, which
     * PLAYLIST_LOADED reapplies to a loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) showToast(statusText);
    }

    /**
     * Pause shows only while the service is playing this activity's playlist, and exactly one of
     * play and pause stays visible, so playback of another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null URI passes.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First permission gate for sounds: explains, then opens the system write-settings screen for
     * this package. onActivityResult sees the return under WRITE_SETTINGS_REQUEST and retries the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(net.mivorio.dev260045.app406796.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionRationale(message, onPositive, onCancel);
    }

    // Hands the new playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the activity's, the index is left alone; a
                // playlist of another family makes the method return without handing anything
                // over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) return;
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while it still points, in the new list, at the
                    // item the service is playing. Otherwise the item is searched for in the new
                    // list, first as an item and then by URI.
                    if (newIndex == -1 || !AudioItem.areSameItem(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // need to find audio item because index has changed
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Example: the service plays index 4 and the new list has two items
                            // inserted earlier; index 4 now holds another item, so the item is
                            // found at 6 and 6 becomes current.
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index still at -1 leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
                }
                // The service's playback state is copied onto the new list before it replaces the
                // old one in the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Stops only when the time view is known, so it can be left visible.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) blinkController.start();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406796.R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Mirrors service broadcasts onto the control bar. Everything is ignored unless the service is
     * playing this activity's playlist, so another screen's playback leaves this bar untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true/*isPlaying*/);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false/*isPlaying*/);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(
                                getString(net.mivorio.dev260045.app406796.R.string.no_track))) setTrackTitle("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true/*isPlaying*/);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false/*isPlaying*/);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change refreshes the rows.
                final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in seconds as sent by the service; a missing extra shows 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                    return;
                }
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                String timeString = TimeFormatter.format(seekPosition);
                setTimeText(timeString);
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty or missing text turns into no_track; non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Blank the status text while stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(net.mivorio.dev260045.app406796.R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the ringtone service's result and error broadcasts but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager: loaded and expanded playlists are taken from the manager's
     * last-playlist slot, given the stored modes, synced to the service and shown; a failed load
     * starts an expansion; an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, so it compares the service's list with the list this
                // screen showed until now: the service gets the new list when it had none or one
                // of the same family.
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list gets the repeat mode saved in preferences, default OFF; an
                // expanded one below always starts with OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist lastPlaylist = Radio78100_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, an expansion from resources is
                // started.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist lastPlaylist = Radio78100_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only in the fully mounted state; read-only and every other state count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Scrolls to the index saveListState stored in this activity's private preferences, or to 0
     * when none was stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) return;
        // First completely visible row, or 0 when no row is fully visible and the call returns -1.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state name and current index are stored next to the scroll
                    // position.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Starts playback of a row. The playlist's current index moves first, even if the adapter has
     * no item there and the method returns. With a service, the playlist is handed over and a play
     * intent sent; trackTitleView is cleared so updateNowPlaying rewrites the title, and an
     * unbound service is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        AudioItem audioItem = (recyclerViewAdapter != null) ? (AudioItem) ((PlaylistAdapter)
                recyclerViewAdapter).getItem(index) : null;
        if (audioItem == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setResumePending(false);
            final Intent audioServiceIntent = new Intent(audioService.getActionPlay(), null, this,
                    audioService.getClass());
            audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
            startService(audioServiceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                // To show track and playback position, the service must be bound.
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The family test used throughout: service present, playlist present and isSamePlaylist true
     * for the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below API 23 write-settings access comes with the install, so only newer systems check it at
     * runtime.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= 23) hasPermission = Settings.System.canWrite(this);
        return hasPermission;
    }

    /**
     * Records the text in statusText for saving and comparisons even when the view cannot be
     * found.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        }

        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    /**
     * Expands the refresh item's action view as a progress indicator or, with no menu item yet,
     * sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Syncs the bar with the service when it plays this playlist: title only if the view reference
     * was dropped, time, buttons, and a restart of the 1000 ms position loop while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int seconds = audioService.getPosition();
                setTimeText(seconds != -1 ? TimeFormatter.format(seconds) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The updater re-posts itself every 1000 ms while the service reports playing.
                    // Each call here replaces the pending run.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts an expansion: the manager's last-playlist slot is seeded with a playlist built
     * without resources but carrying this screen's path, id and modes, and the intent passes the
     * four resource array ids and the save file name with save-after set. The result returns as
     * PLAYLIST_EXPANDED while progress is shown.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78100_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio78100/radio_playlist_22";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.playOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio78100_PlaylistManager.setLastPlaylist(playlistBuilder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78100_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78100_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78100_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78100_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78100_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, restores the
     * scroll position, then handles pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;
        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        if (recyclerViewAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev260045.app406796.R.layout.audio_list_row_radio78100));
        } else {
            recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter != null) ((PlaylistAdapter) recyclerViewAdapter).setPlaylist(playlist);
        }

        restoreScrollPosition();

        final int currentTrack = autoPlayTrack;

        // Auto-play waits while either is missing; onServiceConnected handles it when the service
        // arrives.
        if (playlist == null || audioService == null) return;

        Playlist currentPlaylist;
        boolean isCurrentPlaylist;

        if (currentTrack >= 0) {
            currentPlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
            // Plays only when the service is stopped, or paused on another playlist. Example:
            // autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the
            // index is still consumed.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(currentTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            // Without an index, only a pendingAutoPlay request plays track 0.
            if (!pendingAutoPlay) return;
            currentPlaylist = audioService.getPlaylist();
            isCurrentPlaylist = playlist.isSamePlaylist(currentPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) playTrack(0);
        }
        pendingAutoPlay = false;
    }

    /**
     * Shuffle mode is resolved in order: saved preference, then the activity's playlist, then the
     * service, then SEQUENTIAL. setShuffleMode writes the preference with name(), the form valueOf
     * expects.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.playOrder;
            else if (audioService != null) shuffleMode = audioService.getPlayOrder();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Shared preferences file for shuffle and repeat modes, separate from the getPreferences file
     * used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks storage, playlist, index and item type before starting SetRingtoneService with the
     * item, playlist folder and RingtoneManager type. A live stream cannot be set as a sound, and
     * a ringtone needs telephony while notification and alarm sounds do not; each failure shows a
     * toast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        } else Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String errorMessage = getString(
                                net.mivorio.dev260045.app406796.R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String errorMessage = getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
     * value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = net.mivorio.dev260045.app406796.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = net.mivorio.dev260045.app406796.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = net.mivorio.dev260045.app406796.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeName);
    }

    /**
     * Tints the control icons and texts. A titleColor of -1 takes the foreground color of the
     * toolbar theme, or keeps the previous tint when no theme attribute is set; the accent is the
     * theme's background color with the tint as default.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app406796.R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarTint = titleColor;
            }
        }
        else this.toolbarTint = titleColor;

        toolbarAccent = toolbarTint;
        int themeId = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app406796.R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccent = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarTint);
        }

        ImageView buttonImage = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        if (buttonImage != null) buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        buttonImage = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        if (buttonImage != null) buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

        // These locals shadow the cached view fields, so tinting leaves those fields untouched.
        TextView trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(toolbarTint);

        TextView timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setTextColor(toolbarTint);

        buttonImage = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        if (buttonImage != null) buttonImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Puts the current playlist, possibly null, in the manager's last-playlist slot and asks the
     * manager to save it to the JSON file; PLAYLIST_SAVED comes back to the receiver.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("net.mivorio.dev260045.app406796.Radio78100.PlaylistManager.action.SAVE", null, this,
                Radio78100_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78100_playlist.json");
        Radio78100_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles the cache service's record of every playlist item with files on disk and with
     * playback on a background thread, returning Boolean.TRUE when any record changed;
     * onPostExecute then refreshes the rows. The activity field must be set before execute, and
     * the loops check isCancelled on each item.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio78100 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isNetworkConnected;
            boolean isWiFiConnected;
            boolean result;

            // Without a playlist or a bound cache service there is nothing to sync.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }

                result = false;
                return result;
            }

            // Network state is read once per run: the first flag gates trust in external cache
            // files, the second allows downloading queued items.
            isNetworkConnected = NetworkState.canUseExternalCache();
            isWiFiConnected = NetworkState.canDownload();

            // If the audio service is available, sync cache with it.
            if (activity.audioService != null) {
                boolean isPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                // With the service on another playlist the empty item is used and isPlaylist stays
                // false, so no row is treated as current.
                AudioItem currentItem = (isPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                boolean isSyncNeeded = false;
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isItem = item.isSameItem(currentItem);
                        boolean isCached = activity.audioCacheService.hasItem(uri);
                        if (isCached) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An item in the external cache keeps its flag only when the network
                            // check passes and the named file exists; otherwise the flag is
                            // cleared.
                            if (cacheItem.inExternalCache) {
                                if (isNetworkConnected &&
                                        activity.audioCacheService != null &&
                                        cacheItem.externalFileName != null &&
                                        cacheItem.externalFileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists())) {
                                    // File is marked as cached and it exists, so it is cached.
                                }
                                else {
                                    // File is marked as cached but not found, so set it to not cached.
                                    activity.audioCacheService.setItemFlag(uri, false /*isCached*/);
                                    isSyncNeeded = true;
                                }
                            }
                            else {
                                // A downloaded item outside the external cache is marked cached
                                // when its file exists and reset to NONE otherwise; either way a
                                // sync is reported.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isNetworkConnected &&
                                            activity.audioCacheService != null &&
                                            cacheItem.externalFileName != null &&
                                            cacheItem.externalFileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists())) {
                                        // File is marked as downloaded and it exists, so it is cached.
                                        activity.audioCacheService.setItemFlag(uri, true /*isCached*/);
                                    }
                                    else {
                                        // Otherwise, set it to not cached.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    isSyncNeeded = true;
                                }
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            if (isWiFiConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                // If the file is queued for download and Wi-Fi is connected, download it.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else {
                                // A PLAYING or STREAMING record that is not the service's current
                                // item is out of date and becomes STOPPED.
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylist || !isItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    isSyncNeeded = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it
                        // unchanged.
                        if (isPlaylist && isItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                isSyncNeeded = true;
                            }
                            else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    isSyncNeeded = true;
                                }
                            }
                        }
                    }
                }
                result = Boolean.valueOf(isSyncNeeded);
                return result;
            }

            // The audio service is not available, so sync cache only.
            boolean isSyncNeeded = false;
            // Without the service only the file checks run; playback states and queued downloads
            // are left as they are.
            int size = activity.playlist.size();
            for (int i = 0; i < size && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String uri = item.uri;
                    final boolean isCached = activity.audioCacheService.hasItem(uri);
                    if (isCached) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.inExternalCache) {
                            if (isNetworkConnected &&
                                    activity.audioCacheService != null &&
                                    cacheItem.externalFileName != null &&
                                    cacheItem.externalFileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists())) {
                                // File is marked as cached and it exists, so it is cached.
                            } else {
                                // File is marked as cached but not found, so set it to not cached.
                                activity.audioCacheService.setItemFlag(uri, false /*isCached*/);
                                isSyncNeeded = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isNetworkConnected &&
                                        activity.audioCacheService != null &&
                                        cacheItem.externalFileName != null &&
                                        cacheItem.externalFileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists())) {
                                    // File is marked as downloaded and it exists, so it is cached.
                                    activity.audioCacheService.setItemFlag(uri, true /*isCached*/);
                                } else {
                                    // Otherwise, set it to not cached.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                isSyncNeeded = true;
                            }
                        }
                    }
                }
            }
            result = Boolean.valueOf(isSyncNeeded);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object syncResult) {

            // Cancelled runs and runs without changes leave the list alone.
            if (!isCancelled() && ((Boolean) syncResult).booleanValue() &&
                    activity.recyclerView != null) {
                // If cache was updated, update recycler view.
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

}
