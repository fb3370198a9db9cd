/*
 * Radio station screen that shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate either asks the playlist manager service to load a saved, expandable
 * playlist or builds one directly from bundled resource arrays. onStart binds to the audio service
 * and registers local receivers for playback and playlist-manager broadcasts, and onStop undoes
 * both. The receivers and the service connection reconcile the activity's playlist with the one
 * the service plays. They also keep the title, time, seek bar and play/pause buttons in step with
 * the service. autoPlayTrackIndex and refreshPending are consumed once, by whichever of
 * onServiceConnected or refreshList first has both a playlist and a service. Context menu groups
 * encode the action and item ids encode the row position, covering ringtone permissions, sharing,
 * the track info dialogs and audio cache downloads.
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
 * The activity registers itself as click listener for its own control buttons and as the
 * item-click and context-menu listener of the PlaylistAdapter it creates in refreshList.
 */
public class Radio78092 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily by setTrackTitle and set back to null in onStop and playTrack;
     * updateNowPlaying only rewrites the title while this is null, so nulling it forces the next
     * update to refresh the title.
     */
    private TextView trackTitleView;
    /**
     * Never looked up in onCreate; it is only found on a Stopped broadcast, and while it is null
     * the position updates only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText; progressRunnable is posted to and removed from this view.
     */
    private TextView currentTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until it is read from StationNames in onCreate.
     */
    int themeId = -1;

    /**
     * Holds the refresh action only while needRefresh is true; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is available; it is kept across recreation
     * through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;

    private static boolean sFirstResume = true;
    /**
     * Static, so every instance of this screen shares one checker when isParentReachable asks
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The list the screen shows; it may be replaced by the service's own instance on connect, or
     * by the manager's current playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * Track to start automatically, read from the "AutoPlayTrack" extra only on a fresh start; -1
     * means none, and it is reset to -1 after its first use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no autoplay index is set, the first track (index 0) is played once the list
     * and service are both ready; onCreate sets it to false.
     */
    private boolean refreshPending;

    /**
     * The ringtone request code (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * grant, or -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending ringtone request refers to, or -1 when nothing is
     * pending; cleared together with pendingRequestCode.
     */
    private int pendingTrackId = -1;
    /**
     * Set back to null when the cache service disconnects.
     */
    private PlaylistLoader adHolder;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved, restored and compared with the "no track" message.
     */
    private String statusText;

    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * Alpha 0xdf is 223, and 223/255 gives about 0.87, which is the 87% opacity of white used
     * until theme or palette colours arrive.
     */
    private int accentColor = 0xdfffffff; // Default is 87% white for icons and text on dark background
    private int textColor = 0xdfffffff;   // 87% white
    private int toolbarColor;

    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it decides
     * between loading, saving and expanding through the manager, or building the list locally.
     */
    private boolean playlistExpandable;
    /**
     * The ringtone, notification and alarm entries are added to a row's context menu only while
     * their flag is true; sharing is on by default.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    /**
     * When true, the share action is pinned to the toolbar with an icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareInMenu = true;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called, so onStart does not bind a second time while a
     * connection is pending; cleared in onStop.
     */
    private boolean bindRequested = false;
    private boolean cacheBound = false;

    /**
     * Managed dialog id for the finished track info dialog, used with showDialog and removeDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;

    /**
     * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
     * info lookup for pendingTrackInfoItem.
     */
    static final int TRACK_INFO_TASK = 3;

    /**
     * Track info dialog contents; they are filled from the lookup result and saved in the instance
     * state, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; it is saved only while the dialog is showing and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is open; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched; non-null while the progress dialog's lookup is
     * outstanding, and saved as a parcelable so recreation can continue it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared in hasNewHtml; a live stream's metadata is fetched only when its URL
     * differs from this value. Volatile because lookups may finish off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Current phase of the time-view blink; flipped on each blink tick.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so its posts run on the main thread; lookup callbacks use it to
     * reach removeDialog and showDialog.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService; on connect it adopts or provides the playlist and starts any
     * pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service whose get may yield null, which is why
            // the following steps check audioService.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // Update UI with current playback state
            updateNowPlaying();

            // The blink timer is stopped in onStop, so a service that is still paused on this list
            // restarts the blinking here.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Reconciles the two playlists: if the service plays the same list, the activity
            // switches to the service's instance so its current index and state follow playback;
            // an empty or missing service list is replaced by the activity's.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if (sameList) {
                        // Use the playlist from the service
                        playlist = servicePlaylist;
                        // Player type 3 is the value this screen uses in every call to the service
                        // and in its intents.
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        // The adapter is rebound to the service's instance so rows reflect the
                        // index the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist from the service has no tracks. Provide it with the one from
                    // the activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // Autoplay takes priority over refreshPending, and both are cleared so neither
                // fires again; for example an "AutoPlayTrack" extra of 2 plays the third row here
                // when the service connects after the list exists.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it points the service at the temporary cache
     * file first and then merges the main cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder form as the audio connection: the service comes from the binder's
            // reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            String tempCacheFilename = "audio_cache.dat";
            audioCacheService.switchFile(tempCacheFilename);

            String mainCacheFilename = "Radio78092_cache.dat";
            audioCacheService.mergeCacheFile(mainCacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops adHolder.
            cacheBound = false;
            adHolder = null;
        }
    };

    @Override
    protected void setContentView() {
        // The base class receives the audio_main layout through this hook.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78092_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Loads the content ad again into contentAdLayout after the base class's delayed ad step;
     * onCreate also loads it once.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and the list, restores saved state, then either starts a playlist load
     * through the manager or builds the playlist from resources and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78092_activity_title);

        // The ViewStub is swapped for radio_controls; setting the inflated id to NO_ID leaves the
        // inflated root with the id it has in radio_controls.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The three control buttons are looked up only when not yet known, and the activity
        // becomes their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId stays -1 only until this first read; sharing uses it to name the station.
        if (themeId == -1) {
            themeId = StationNames.getLabelId(this);
        }

        // Becomes true when the saved state shows an open info dialog or a pending lookup, which
        // later suppresses the playlist update check.
        boolean stopGettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore audio activity state to continue on config change/return to foreground.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            stopGettingTrackInfo = showingTrackInfo;
            // Restores the stream URL that hasNewHtml compares against, under the saved key
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                stopGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is put straight back on the title view, so an error or
            // now-playing message survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restore any status text to the track title view
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not autoplay the
        // same track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Check if we need to expand the playlist from the playlist manager
        // using entries in arrays bundled as resources in the app.
        if (!Radio78092_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78092_track_types, R.array.Radio78092_track_files);

            if (playlistExpandable) {
                needRefresh = true;
            }

            // A load with 86400000 ms, which is 24 hours, is normal; 0 is passed instead while the
            // info dialog is showing or a lookup is pending.
            if (playlistExpandable) {
                boolean checkForUpdate = !(showingTrackInfo || stopGettingTrackInfo);
                long maxAge = 86400000L;
                if (!checkForUpdate) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // No expandable playlist, so create the one from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78092/radio_playlist_12";
                builder = builder.loadResources(this, R.array.Radio78092_track_files,
                        R.array.Radio78092_track_titles,
                        R.array.Radio78092_track_descriptions,
                        R.array.Radio78092_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                // Shuffle mode follows the saved preference via getPlaylistMode; repeat always
                // starts OFF here.
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed again; on recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78092_track_types, R.array.Radio78092_track_files);
                needRefresh = playlistExpandable;
            }

            boolean isExpanding = Radio78092_PlaylistManager.isExpanding(this);
            // startRefreshAnimation defers itself through progressWhenReady when the menu does not
            // exist yet, which is the usual case this early.
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // We want the volume hardware keys to change music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set default colors. Re-set available colors when palette is ready
        applyToolbarColors(-1);
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a menu built later does
     * not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Binds to the audio service, registers the three local receivers once each and refreshes the
     * now-playing display; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to service to pick up audio service state.
        if (!serviceBound) {
            // Binding uses the START action with player type 3; BIND_AUTO_CREATE creates the
            // service if it is not already running.
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Playback receiver: state, now-playing text, position, track change and error broadcasts;
        // registered only while the field is null, so a repeated onStart does not register it
        // twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receiver for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses whatever audioService reference is still held; it does nothing while that reference
        // is null or the service plays another list.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist only: refreshes ads, re-expands when the manager's stored status
     * is EXPANDED, or reloads with a 24-hour age when it is SAVED; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78092_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position, the player state and the current index on every pause.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78092_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Removes the pending progress update posted to the time view, so no update runs while the
        // screen is stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // The cached views are dropped so they are looked up again later.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // Stopping the blink can leave the time hidden mid-cycle, so it is made visible again.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no palette swatch: the controls' background keeps its colour and only the contrast
     * colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int contrastBackground) {
        if (swatchBackground != -1) {
            toolbarColor = swatchBackground;

            // The controls container is found by the music_controls id and painted with the swatch
            // colour.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contrastBackground);
    }

    /**
     * Chooses accentColor from the theme's foreground when given -1, or from the given contrast
     * colour otherwise, then tints the play, pause and stop icons and colours the title and time
     * text with it.
     */
    private void applyToolbarColors(int swatchBackground) {
        // Ensure that the icons and text on the audio controls are visible on the chosen background
        if (swatchBackground == -1) {
            int paletteThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (paletteThemeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, paletteThemeId));
            }
        } else {
            accentColor = swatchBackground;
        }
        textColor = accentColor;

        // textColor is derived from the toolbar theme's background with accentColor as the
        // fallback argument.
        int paletteThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (paletteThemeId != 0) {
            textColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, paletteThemeId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Make the text color the same
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False while unbound or before a playlist exists. The comparison uses isSamePlaylist, so another
     * instance of the same list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null &&
                playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Does not call the superclass, so the base activity's leave-hint handling is skipped on this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves exactly the keys onCreate restores; the scroll offset is read from the live dialog
     * only while it is showing, so otherwise the key is missing and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info lookup and drops the service reference; receivers and the binding were
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Code 50 is the return from the system write-settings screen; if write access is now granted
     * the stored ringtone request continues with the storage permission step, otherwise it is
     * discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackId != -1) {
                    requestSavePermission(pendingRequestCode, pendingTrackId);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission request codes are the ringtone codes, so 1, 2 and 3 map to ringtone,
     * notification and alarm sounds; an empty result array, such as an interrupted request, counts
     * as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, whether granted or not, including
        // codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * Inflates the radio options menu, pins or removes the share action, and keeps the refresh
     * action only when a refresh is possible, starting any deferred animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be assigned before startRefreshAnimation so the deferred request
        // can expand its action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's three-argument overload with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the two managed dialogs; their contents and the lookup itself are handled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog cancels the lookup task, forgets the item and removes
            // the dialog, so the next showDialog builds a fresh one; nothing happens if no task is
            // running.
            case TRACK_INFO_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(TRACK_INFO_TASK);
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
     * Runs each time a managed dialog is shown: it fills the info dialog from the trackInfo
     * fields, or starts the lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Each optional field (artist, album, year, stream details, description) shows its
                // heading, divider and text only when non-empty; an empty title falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            infoText = trackInfoTitle;
                        else
                            infoText = getString(R.string.track_has_no_title);
                        textView.setText(infoText);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;
            case TRACK_INFO_TASK:
                // Live streams use StreamInfoTask2 for server metadata, but only when the URL
                // differs from lastBadHtml; otherwise the dialog opens at once with empty
                // metadata.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask2.OnCompleteListener taskCallback = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(taskCallback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Non-stream items share one callback that clears the lookup state and
                        // posts the dialog switch; a null trackInfo gives empty title, album,
                        // artist and year and no description.
                        pendingTrackInfoItem = item;
                        InfoCallback taskCallback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // Posting keeps removeDialog and showDialog on the main thread,
                                // whichever thread calls onTrackInfo.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_TASK);

                                            String title = "";
                                            String album = "";
                                            String artist = "";
                                            String year = "";
                                            String description = null;

                                            if (trackInfo != null) {
                                                title = item.title;
                                                album = trackInfo.album;
                                                artist = trackInfo.artist;
                                                year = trackInfo.year;
                                                description = item.description;
                                            }

                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors under the playlist folder when it
                        // is non-empty; for example folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskCallback);
                            trackInfoTask = task;
                            try {
                                String trackFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackFileName = folder + "/" + trackFileName;
                                }
                                task.execute(getAssets().openFd(trackFileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_TASK);
                                            Toast.makeText(Radio78092.this, getString(R.string.error_unable_to_access_item, item.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-stream item is read from its URI by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(taskCallback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Ensure dialog is not shown
                                removeDialog(TRACK_INFO_TASK);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the lookup state at once on the calling thread, then on the main thread replaces the
     * progress dialog with the info dialog built from the stream metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
        // Callback from getting info - show the dialogs in the UI thread
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_TASK);

                    String shoutcast = "";

                    // With metadata, the server title is appended after a blank line, for example
                    // "Jazz" plus "Live set" becomes "Jazz", an empty line, "Live set"; the stream
                    // details then list status, listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (streamMetadata.getServerTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamMetadata.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero as offline.
                        shoutcast = getString(streamMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += newline +
                                getString(R.string.metadata_current_listeners,
                                        streamMetadata.currentListeners, streamMetadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        streamMetadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        streamMetadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Streams have no album, artist or year, so those fields are emptied and their
                    // rows are hidden by onPrepareDialog.
                    String album = "";
                    String artist = "";
                    String year = "";

                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL; otherwise true unless the URL equals lastBadHtml, so with lastBadHtml
     * null every URL counts as new.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if (url != null) {
            hasNew = !url.equals(lastBadHtml);
        }
        return hasNew;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options that are not handled here, including the two shuffle entries, fall through to the
     * base class because handled stays false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // This entry only shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                handled = true;

                String shareText = "";
                // With a service track, the share text is "listening to" the now-playing text,
                // unless that text is empty or the "no track" message, followed by the item's URI
                // when it is shareable.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {

                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current item is described instead;
                    // the station label is the final fallback when the text is still empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeTrack(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getLabel(this, themeId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                break;
            case R.id.refresh:
                handled = true;

                // Back up listIndex to preferences
                saveListPosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;
            // Repeat entries take effect only when a playlist exists; otherwise they are passed to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;

                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;

                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;

                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * "REPEAT_MODE", which the loaded-playlist broadcast reads back; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist, which may be one
     * object, and stores its name under "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Hands the manager an empty playlist that carries only the path, type, modes and id, then
     * asks it to expand that playlist from the resource arrays and save the result to the JSON
     * file; the outcome arrives as an EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78092_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78092/radio_playlist_12";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78092_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78092_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78092_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78092_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78092_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78092_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();

    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public void onItemSelected(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands the service this playlist and starts it at the playlist's current index, or
        // at 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise they
            // just move the local current index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any stored mode other than SEQUENTIAL counts as shuffle, so the toggle switches to
            // the opposite mode and shows a toast.
            boolean shuffle = getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffle) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            } else {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row position, which
     * onContextItemSelected decodes; the track info entry is added only for rows with an item.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since hasTelephony reports none only
            // for PHONE_TYPE_NONE.
            if (allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into an action for the row stored in the item id; every listed group
     * returns true even when its flag blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem audioItem;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        int groupId = item.getGroupId();

        switch (groupId) {
            // Groups 1 to 3 each need WRITE_SETTINGS on API 23 and above; without it the user is
            // sent to the settings screen first and onActivityResult continues the request.
            case 1:
                if (allowRingtone) {
                    boolean canSet = true;
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        canSet = Settings.System.canWrite(this);
                    }

                    if (canSet) {
                        requestSavePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    boolean canSet = true;
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        canSet = Settings.System.canWrite(this);
                    }

                    if (canSet) {
                        requestSavePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    boolean canSet = true;
                    if (android.os.Build.VERSION.SDK_INT >= 23) {
                        canSet = Settings.System.canWrite(this);
                    }

                    if (canSet) {
                        requestSavePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // A row that cannot be fetched produces a toast and no share intent; otherwise the
            // shared text comes from describeTrack, with the station label as fallback.
            case 4:
                if (allowShare) {
                    boolean sharing = false;
                    String shareText = "";
                    AudioItem sharedItem = null;

                    if (playlist != null) {
                        AudioItem oneItem = playlist.getItem(position);
                        if (oneItem != null) {
                            sharing = true;
                            sharedItem = oneItem;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharedItem != null) {
                        String trackDescription = describeTrack(sharedItem);
                        shareText = trackDescription;
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, StationNames.getLabel(this, themeId));
                        }
                    }

                    if (sharing) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Sets the item first, because preparing the TRACK_INFO_TASK dialog starts the lookup
            // for pendingTrackInfoItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem oneItem = playlist.getItem(position);
                    if (oneItem != null) {
                        pendingTrackInfoItem = oneItem;
                        showDialog(TRACK_INFO_TASK);
                    }
                }
                break;
            // Download with autoplay, only for cacheable items that are not live streams; the PLAY
            // intent carries the position, playlist id, manager prefix, title and a pending load
            // intent for the saved playlist.
            case 11:
                // Download and autoplay
                if (playlist != null) {
                    AudioItem oneItem = playlist.getItem(position);
                    if (oneItem != null &&
                            oneItem.isCacheable() && !oneItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = oneItem.title;
                        Intent si = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                        si.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
                        si.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            si.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        si.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78092_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            si.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", trackTitle);
                        }

                        Intent ldI = Radio78092_PlaylistManager.createLoadIntent(Radio78092.this,
                                "Radio78092_playlist.json");
                        // Each PendingIntent gets its own RequestCodes.next() code, so the load
                        // and play intents stay separate PendingIntents instead of matching an
                        // earlier one.
                        PendingIntent ldPI = PendingIntent.getService(Radio78092.this, RequestCodes.next(),
                                ldI, 0);
                        si.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", ldPI);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, si, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly, with non-Wi-Fi
                            // transfer disabled; otherwise the DOWNLOAD action is sent to the
                            // cache service with the autoplay intent attached.
                            if (audioCacheService != null) {
                                String cacheUrl = oneItem.uri;
                                boolean allowNonWiFi = false;

                                audioCacheService.queueDownload(cacheUrl, allowNonWiFi, true, pendingIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", oneItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio78092.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same cacheable, non-stream check, without an autoplay intent.
            case 12:
                // Download without autoplay
                if (playlist != null) {
                    AudioItem oneItem = playlist.getItem(position);
                    if (oneItem != null &&
                            oneItem.isCacheable() && !oneItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(oneItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", oneItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                // Cancel download
                if (playlist != null &&
                    audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Playing from the cache and streaming from the server both go through playTrack; the
            // service is left to pick the source.
            case 14:
                // Play from audio cache
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Stream from server
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the current item of the list the service
            // is playing.
            case 16:
                // Pause
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Releases the player when the row is the service's current item, and resets the
            // cached size to 0 when the cache service is bound; rows are redrawn only if one of
            // these happened.
            case 18:
                if (audioService != null &&
                        playlist != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean changed = false;
                    if (thisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly through a bound cache service, or with the DELETE
            // action otherwise.
            case 19:
                // Clear audio cache for selected item
                if (playlist != null) {
                    AudioItem oneItem = playlist.getItem(position);
                    if (oneItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(oneItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", oneItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Accepts the ringtone service's success and error broadcasts without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the service's broadcasts onto the controls, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinkTimer != null &&
                                currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null &&
                                currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and starts blinking the time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // Stopped resets the progress and buttons and clears the title, unless the
                    // title is showing the "no track" message.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null &&
                                currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear title only if it's currently not the "No track" message
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so each row's playing mark follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track"; while the service is stopped, any other text is
                // replaced by an empty title unless the title already reads "no track".
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    // Show the "No track" message
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Use an empty string unless "no track" is shown
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load falls back to expanding, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist remotePlaylist;

            if ("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // either has no list or plays the same list as this screen.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist takes the repeat mode stored under "REPEAT_MODE", defaulting
                // to OFF, and the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                remotePlaylist = Radio78092_PlaylistManager.getCurrentPlaylist();

                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    // A freshly loaded list starts with the saved repeat mode and the current
                    // shuffle mode, whatever it was stored with.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter with the latest playlist
                    refreshList();

                    // The loaded playlist is saved back to the JSON file right away.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same paused-state blink restore as on service connect, since the list object
                    // has just changed.
                    updateNowPlaying();
                    if (audioService != null &&
                            isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Unlike a load, an expanded playlist always starts with repeat OFF and is not
                // saved here; the expand request already asks the manager to save it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                remotePlaylist = Radio78092_PlaylistManager.getCurrentPlaylist();

                if (remotePlaylist != null) {
                    playlist = remotePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter with the latest playlist
                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The animation stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status string must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    //
    //  Utility methods
    //

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is with the playlist field, which both callers have just set to
                // newPlaylist; when they are equal, index mapping is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the ongoing track selected in the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if the new list's item at that index is
                    // still the item the service is playing. Otherwise the playing item is looked
                    // up in the new list, first as an item and then by file name. A result of -1
                    // leaves the new list's index as it was.
                    if (newIndex == -1 ||
                            !AudioItem.areSameItem(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);

                            // Use filename instead
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list takes the service's playback state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);

        Dialog dialog = b.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Records the request, then asks for storage permission if needed, showing a rationale dialog
     * first when Android advises one. The ringtone code doubles as the permission request code, so
     * onRequestPermissionsResult can pick the sound type.
     */
    private void requestSavePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78092.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already granted the sound is set directly, and the pending request
            // is cleared because no result callback follows.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The required permission was already granted. No need to try again.
            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package
     * with request code 50; declining or cancelling discards the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackId = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    // Toggles the current time view on and off while blinking
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * The pause button replaces play only when playing is reported and the service plays this
     * list; for example, when another list is playing the play button stays visible.
     */
    private void updatePlayButtons(boolean playing) {
        // Show the pause button only while this playlist is playing
        boolean reservedForPlaying = playing &&
                isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reservedForPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (reservedForPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView =(TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, for example "Song (A, 1999)"
     * with no album, or just the title when none is set. A shareable URI is appended after a
     * space, a missing title falls back to the URI, and the result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = title + " (";
                    if (hasArtist) {
                        trackDescription += artist;

                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackDescription += album;

                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackDescription += year;
                            }
                        }
                    }

                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }

                if (item.hasShareableUri()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String trackFilename = item.uri;
                if (trackFilename != null && trackFilename.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        // The wrapping happens even for a null item, which is formatted with an empty description.
        int translationId = R.string.listening_to;
        String translated = getString(translationId, trackDescription);

        return translated;
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise it checks that the
     * service's path for the name exists on disk.
     */
    private boolean cacheFileExists(String cacheFileName) {
        return audioCacheService != null &&
                cacheFileName != null &&
                cacheFileName.length() > 0 &&
                new File(audioCacheService.getFilePath(cacheFileName)).exists();
    }

    /**
     * Moves the playlist's current index even without a service, then asks the service to play the
     * adapter's item at that index if both exist.
     */
    private void playTrack(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = null;
        if (adapter != null) {
            playlistAdapter = (PlaylistAdapter)adapter;
        }

        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackId);
        }

        if (audioItem != null &&
                audioService != null) {
            // The service gets this playlist and the index, and a pending resume is cancelled, so
            // the requested track starts instead of a resumed one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getActionPlay(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackId);
            startService(intent);

            // Nulling the title view makes the following updateNowPlaying refresh the title, since
            // it only sets the title while the view is unknown.
            trackTitleView = null;
            // When not yet bound, the play intent is reused to bind, so onServiceConnected updates
            // the screen once the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent si = new Intent("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.action.SAVE", null, this,
                Radio78092_PlaylistManager.class);
        si.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78092_playlist.json");
        Radio78092_PlaylistManager.setCurrentPlaylist(playlist);
        startService(si);
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound through SetRingtoneService, after
     * checking for mounted external storage, a valid non-stream item and, for ringtones only, a
     * phone radio; each failure shows its own toast.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem trackToAdd = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        trackToAdd = item;
                    }
                }

                if (trackToAdd != null) {
                    if (!trackToAdd.type.isLiveStream()) {
                        // Ringtones need telephony
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", trackToAdd);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Updates the title, time and buttons only while the service plays this list; a position of -1
     * shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String time;

                if (seekPosition != -1) {
                    time = TimeFormatter.format(seekPosition);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single one-second update chain running,
                        // however often this is called.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the current position and reposts itself every 1000 ms while the service is playing;
     * the chain ends by itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String time = TimeFormatter.format(seekPosition);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter once, with this activity in all three listener roles, and rebinds it to
     * the current playlist on later calls; it then restores the scroll and may start a pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio78092);
            recyclerView.setAdapter(adapter);
        } else {
            // Set the full data set for the changed listing
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null &&
                audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list; if
            // it is playing, the request is dropped, since the index is cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 23 the user has to grant WRITE_SETTINGS in the system settings panel
            return Settings.System.canWrite(this);
        }

        // Below API 23 no runtime grant is needed for system settings, so this always returns true
        // there.
        return true;
    }

    /**
     * Asks the manager to load the JSON playlist if it is no older than maxAgeMillis; the reply is
     * a loaded or not-loaded broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.action.LOAD", null,
                this, Radio78092_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78092_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Precedence: the stored "PLAYLIST_MODE" name, then the playlist's order, then the service's
     * order, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shared preferences file for repeat and shuffle modes; the list position uses getPreferences
     * instead, a separate file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Scrolls back to the saved first row, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        // Also save playback state
                        AudioService.PlaybackState playbackState = playlist.playerState;
                        String playbackStateText = playbackState.name();
                        editor.putString("playerState", playbackStateText);

                        int currentTrackId = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackId);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background reconciliation of the cache state of each playlist item with the files on disk
     * and with what the service is playing; it reads everything through the activity field, and
     * onPostExecute redraws the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio78092 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Synchronize the cache states of the playlist items with the cache drive
            // and the audio service.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.canUseExternalCache();
                boolean networkAvailable = NetworkState.canDownload();

                // With the service bound, the playing marks are reconciled too; when the service
                // plays another list, an empty item stands in so no row matches as the current
                // track.
                if (activity.audioService != null) {
                    boolean playlistsOk = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = playlistsOk ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean sameTrack = item.isSameItem(audioItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // An item flagged as in the external cache loses the flag unless
                                // Wi-Fi is usable and its file exists; a downloaded item gains the
                                // flag under those conditions and is reset to NONE otherwise.
                                if (cacheItem.inExternalCache) {
                                    if (!(wifiConnected && activity.cacheFileExists(cacheItem.externalFileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Items queued while offline are requested again once downloads
                                // are possible; a PLAYING or STREAMING mark on any row other than
                                // the service's current track becomes STOPPED.
                                if (networkAvailable &&
                                        cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Nudge the items that were queued while no network was available
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistsOk || !sameTrack)) {
                                    activity.audioCacheService.setItemState(key,
                                            CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused.
                            if (playlistsOk && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key,
                                            CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the external-cache flags and downloaded states are
                    // reconciled; rows that already match are skipped with continue, so they do
                    // not count as changes.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.inExternalCache) {
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cacheFileExists(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
