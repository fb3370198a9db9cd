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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio78132 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch;
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * Last toolbar swatch colour other than -1; onToolbarSwatchReady paints it as the background
     * of the inflated controls.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle. It survives recreation through the "StatusText"
     * key and is compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Set only by playbackConnection and cleared in onDestroy; it is null until the bind
     * completes, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. When it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass over the playlist's cache states; onStop cancels it and drops the reference
     * so a stopped activity gets no list refresh from it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created and refilled on each onPrepareDialog(2);
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; restored by a posted scrollTo once the description
     * is set, and reset to 0 for every newly built dialog.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, Shoutcast summary and description shown by the track info
     * dialog; showTrackInfoDialog fills them and onSaveInstanceState carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is set before showDialog(3), cleared when
     * the fetch finishes, is cancelled or fails, and saved as "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Task started by onPrepareDialog(3); the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewErrorHtml: a live stream whose uri equals it skips the metadata request
     * and shows the dialog with empty metadata. Being volatile, a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays are expandable, so the list comes through the playlist
     * manager; onRestart and onStop act on the manager only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; refreshList
     * and the connection callback consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, null until onCreateOptionsMenu runs and whenever the
     * refresh action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the refresh item existed; onCreateOptionsMenu replays
     * that request and hideRefreshAction clears it.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist turns out to
     * be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 should be on screen; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog(2) fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Current playlist for the list and the service. The service connection may swap in the
     * service's own instance, and the manager receiver replaces it with each loaded or expanded
     * list.
     */
    private Playlist playlist;
    private PlaylistLoader adHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through StationNames.getLabelId; the share actions pass it to
     * StationNames.getLabel for their fallback text.
     */
    int accentColor;
    /**
     * Pending sound request: this holds the context menu group (1 ringtone, 2 notification, 3
     * alarm) and pendingPermissionType holds the item index. Both are -1 when nothing is pending
     * and are carried across the write-settings screen and the storage permission request.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionType;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast;
    /**
     * Tint for the control icons and texts, set by applyThemeColors; secondaryTint starts equal to
     * it and is then recomputed from the toolbar theme.
     */
    private int primaryTint;
    private int secondaryTint;
    /**
     * serviceBound is true from onServiceConnected until unbinding; bindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while that connection is
     * still pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an action with an icon or
     * removes it.
     */
    private boolean shareMenuEnabled;
    /**
     * Toggled on every blinker tick; it decides whether the next tick shows or hides the time
     * label.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * it; track info results reach the UI through it.
     */
    private final Handler handler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none. The
     * connection callback or refreshList, whichever first has both a playlist and the service,
     * plays it and resets it.
     */
    private int autoPlayTrack;
    private final ServiceConnection playbackConnection;
    private final ServiceConnection cacheConnection;
    /**
     * Runs the runnable built in the constructor repeatedly while playback of this playlist is
     * paused; started on Paused, stopped on Playing, Preparing, Stopped and in onStop.
     */
    private BlinkController blinker;
    /**
     * Self-reposting one-second tick that moves the seek bar and the time label.
     */
    private Runnable progressUpdater;

    /**
     * Writing system settings needs a user grant only from API 23 on; earlier releases report
     * true, so the sound actions go straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    static {
        // Runs once per class load, so parentChecker is shared by every instance of this activity.
        Radio78132.firstLaunch = true;
        Radio78132.parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * The -1 values are sentinels: accent colour not yet resolved, no pending permission, no
     * rotation read, no auto-play index. Sharing is on by default while the ringtone, notification
     * and alarm entries start off.
     */
    public Radio78132() {
        this.accentColor = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
        this.streamMode = PlayerMode.STREAM;
        this.toast = null;
        this.primaryTint = -536870913;
        this.secondaryTint = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect the service is stored, the controls are refreshed and the blinker restarts
        // when this playlist is paused; then the two playlists are reconciled and any pending
        // auto-play runs.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder holds the service through reference. The result may be null, so
                // every use below checks audioService first.
                Radio78132.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
                Radio78132.this.serviceBound = true;
                Radio78132.this.updateProgress();
                // A paused state must blink again after reconnecting, because onStop stopped the
                // blinker and made the time label visible.
                if (Radio78132.this.audioService != null && Radio78132.this.isPlaylistPlaying()
                        && Radio78132.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio78132.this.blinker != null) {
                        Radio78132.this.blinker.start();
                    }
                }
                // Reconciling needs both sides; without a local playlist yet, the manager receiver
                // does it later through syncPlaylistWithService.
                if (Radio78132.this.playlist != null && Radio78132.this.audioService != null) {
                    final Playlist servicePlaylist = Radio78132.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's instance makes the index and player state one
                        // shared object, so row highlights follow the service without copying. A
                        // service playlist that is non-empty but a different list is left as it is
                        // here.
                        if (Radio78132.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio78132.this.playlist = servicePlaylist;
                            Radio78132.this.audioService.playerType = 3;
                            Radio78132.this.audioService.setResumePending(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio78132.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or absent service playlist takes ours, so play and next have
                        // something to act on.
                        Radio78132.this.audioService.setPlaylist(Radio78132.this.playlist);
                        Radio78132.this.audioService.playerType = 3;
                        Radio78132.this.audioService.setResumePending(false);
                    }
                    // An explicit index wins over autoPlayPending: AutoPlayTrack = 2 plays track
                    // 2, resets both requests and returns before the pending check. Unlike
                    // refreshList, this path plays without checking whether the service is idle.
                    if (Radio78132.this.autoPlayTrack >= 0) {
                        Radio78132.this.playTrack(Radio78132.this.autoPlayTrack);
                        Radio78132.this.autoPlayTrack = -1;
                        Radio78132.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio78132.this.autoPlayPending) {
                        Radio78132.this.playTrack(0);
                        Radio78132.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag changes; audioService keeps its last reference until onDestroy.
                Radio78132.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same binder shape as the playback service: the service instance is read from the
                // binder's reference.
                Radio78132.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
                Radio78132.this.cacheBound = true;
                // On every connect the cache service is pointed at "audio_cache.dat" first, and
                // only then asked to merge the activity's own cache file.
                Radio78132.this.audioCacheService.switchFile("audio_cache.dat");
                Radio78132.this.audioCacheService.mergeCacheFile("Radio78132_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Losing the cache service also drops adHolder.
                Radio78132.this.cacheBound = false;
                Radio78132.this.adHolder = null;
            }
        };
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Flips the time label between visible (0) and invisible (4); blinkVisible is
                // inverted after each use, so consecutive ticks alternate. A null label skips the
                // tick without flipping.
                if (Radio78132.this.currentTimeView != null) {
                    final TextView currentTimeView;
                    int visibility;
                    if (Radio78132.this.blinkVisible) {
                        currentTimeView = Radio78132.this.currentTimeView;
                        visibility = 0;
                    } else {
                        currentTimeView = Radio78132.this.currentTimeView;
                        visibility = 4;
                    }
                    currentTimeView.setVisibility(visibility);
                    Radio78132.this.blinkVisible = !Radio78132.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // With no service there is no update and no repost, so the loop ends until
                // updateProgress starts it again.
                if (Radio78132.this.audioService != null) {
                    if (Radio78132.this.seekBar != null) {
                        final int position = Radio78132.this.audioService.getPosition();
                        // A position of -1 means the service has none, shown as "0:00".
                        if (position != -1) {
                            Radio78132.this.seekBar.setProgress(position);
                            Radio78132.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio78132.this.seekBar.setProgress(position);
                            Radio78132.this.setTimeText("0:00");
                        }
                        // Reposts only while playing; once paused or stopped the next tick is not
                        // scheduled and updateProgress must restart it. The repost goes to
                        // whichever view exists, the seek bar first.
                        if (Radio78132.this.audioService.isPlaying()) {
                            Radio78132.this.seekBar.postDelayed(Radio78132.this.progressUpdater, 1000L);
                        }
                    } else {
                        final int position = Radio78132.this.audioService.getPosition();
                        if (position != -1) {
                            Radio78132.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio78132.this.setTimeText("0:00");
                        }
                        if (Radio78132.this.audioService.isPlaying()) {
                            Radio78132.this.currentTimeView.postDelayed(Radio78132.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Binds the playlist to the list and starts any pending auto-play.
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as item-click and context-menu listener;
        // later calls only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio78132));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position comes from the "listIndex" that savePlaylistState wrote in onPause.
        this.restoreScrollPosition();
        // Without both a playlist and the service nothing is consumed; the requests stay for the
        // connection callback.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is idle for us: stopped, or paused on
                // another playlist. A pause on this same playlist is left alone so the paused
                // position is not replaced, yet the request is dropped anyway.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending false, as it already is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences file under the AudioActivity key, holding the shuffle ("PLAYLIST_MODE") and
     * repeat ("REPEAT_MODE") settings; the scroll index and player state go to getPreferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the stored name, then the local playlist's order, then the service's, then
     * SEQUENTIAL. A stored string must be a ShuffleMode constant name, since Enum.valueOf throws
     * on anything else.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode sequential = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                sequential = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (sequential == null) {
            if (this.playlist != null) {
                sequential = this.playlist.playOrder;
            } else if (this.audioService != null) {
                sequential = this.audioService.getPlayOrder();
            } else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sequential;
    }

    /**
     * Reads the activity's own preferences; with no saved value the list scrolls to position 0.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, for example when one row is taller than the
            // list; it is stored as 0.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // Player state and current index are saved alongside only when a playlist
                    // exists; commit writes synchronously before onPause returns.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same list as ours by isSamePlaylist; the
     * receivers and progress updates use it to ignore playback started elsewhere.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Yields "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, then appends a shareable
     * uri. Title "Song", no artist, album "B", year "1999" gives "Song (B, 1999)"; a title alone
     * gives "Song". Without a title the uri alone is used, and a null item yields "". The result
     * is wrapped in the listening_to string.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String string = title + " (";
                    if (hasArtist) {
                        String withArtist = string + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        string = withArtist;
                    } else if (hasAlbum) {
                        string += album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    } else if (hasYear) {
                        string += year;
                    }
                    s = string + ")";
                } else {
                    s = title;
                }
                // The uri is joined after a single space, and only when the item reports it as
                // shareable.
                if (audioItem.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else {
                // An item without a title falls back to its uri, without the shareability check
                // used above.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio78132_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78132_activity_title);

        // Inflates the play, pause and stop controls into the stub; a null inflation hides the
        // stub instead.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the stub imposes no id on the inflated root.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached and gets this activity as click
        // listener; onClick tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // they skip a full re-measure.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getLabelId(this);
        }
        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true if the info dialog was open or a fetch was pending; it
        // makes the load below use an age of 0 instead of one day.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // Keys match those written by onSaveInstanceState, including the spelling
            // "LastBad7Html".
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status is pushed to the title view at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restoring progressRunning lets onCreateOptionsMenu show the refresh progress again
            // after recreation.
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Extras are read only on a fresh start, so recreating after a rotation does not auto-play
        // again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Skipped while the manager is loading or expanding; its broadcast then delivers the list.
        if (!Radio78132_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78132_track_types, R.array.Radio78132_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; the age drops to 0 when the track
                // info dialog is open or a fetch is pending.
                startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built from the resource arrays on the spot, with the
                // stored shuffle mode and repeat OFF, and is bound to the list immediately.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78132/radio_playlist_18";
                final Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Radio78132_track_files,
                        R.array.Radio78132_track_titles, R.array.Radio78132_track_descriptions,
                        R.array.Radio78132_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // With a saved state the flags came from the bundle; a fresh start recomputes them,
            // both taking the same value.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio78132_track_types,
                        R.array.Radio78132_track_files);
            }
            // While expanding, the refresh progress is shown, or deferred until the menu exists.
            if (Radio78132_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read only when a default display is available.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme until a swatch arrives.
        this.applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerMode(this);
        // Binds only when neither bound nor already asked; onStop resets both flags, so each start
        // cycle binds once.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations do not pile up across start cycles.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls if the service is already bound; otherwise the connection
        // callback does it.
        this.updateProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // -1 means no swatch colour: the background stays and only the text tint is applied.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    private void applyThemeColors(final int primaryTint) {
        // -1 takes the theme's foreground colour; any other value is used as given. secondaryTint
        // starts as primaryTint and is replaced by the theme background when a toolbar theme
        // exists, primaryTint serving as that call's fallback.
        if (primaryTint == -1) {
            final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryTint = primaryTint;
        }
        this.secondaryTint = this.primaryTint;
        final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryTint = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryTint);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colours with the tint.
            playImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryTint);
        }
        final TextView timeTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryTint);
        }
        final ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void onItemSelected(final int itemIndex) {
        // Negative positions are ignored.
        if (itemIndex < 0) {
            return;
        }
        this.playTrack(itemIndex);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Keys mirror those read back in onCreate.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // key is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: ads refresh, an EXPANDED manager status triggers another
        // expansion, and a SAVED status reloads the file with the one-day age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio78132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio78132_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            // Stops the progress loop posted on the time label.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Cached views are dropped so they are looked up again; a null trackTitleView also lets
        // updateProgress rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
        if (this.blinker != null) {
            this.blinker.stop();
            // The label is forced visible so a stopped blink cannot leave it hidden.
            if (this.currentTimeView != null)
                this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position, player state and current index are written on every pause.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the pending item and service reference dropped before
        // the superclass tears down.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return Radio78132.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareMenuEnabled the share item is shown as an action with an icon; otherwise it is
        // removed.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // With needRefreshAction the refresh item is kept and remembered, and a progress request
        // made before the menu existed is replayed. Otherwise the item is removed and its
        // reference cleared.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled = 0;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the expansion so the rebuilt list can
                // restore it.
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.goto_current_track: {
                handled = 1;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String listeningText = "";
                // Prefers the service's now-playing text, skipped when empty or equal to no_track,
                // and appends the current item's uri when shareable. Without a service track the
                // local playlist's current item goes through buildListeningText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String s = listeningText;
                // An empty text falls back to listening_to with the station label.
                if (listeningText.length() == 0) {
                    s = this.getString(R.string.listening_to, StationNames.getLabel(this, this.accentColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // Repeat choices count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            case R.id.repeat_mode_all: {
                handled = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = 0;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                break;
            }
            // Stop is handled even without a service, so the superclass never sees it.
            case R.id.stop: {
                handled = 1;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Shuffle choices apply the mode but leave handled at 0, so the return value comes
            // from the superclass.
            case R.id.shuffle_mode_off: {
                handled = 0;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
        }
        // handled = 1 marks the item as handled here; otherwise the superclass decides.
        if (handled != 0 || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2, the track info, is refilled from the trackInfo fields; dialog 3, the progress,
        // starts the metadata fetch for pendingTrackItem.
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to show or its view was not inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String trackInfoTitle;
                // A missing or empty title shows track_has_no_title.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                } else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(trackInfoTitle);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field has a heading, a divider line and a text view: all three are
            // visible with a non-empty value and GONE otherwise, so no empty section remains. The
            // album, year, Shoutcast and description blocks below follow the same rule.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description is laid out;
                        // ScrollView clamps scrollTo to the current content height, which would
                        // cut the restored offset short.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio78132.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else {
            if (id != 3) {
                return;
            }
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams: a uri equal to lastBadHtml, or a null uri, gets the dialog at once
                // with empty metadata; any other uri has StreamInfoTask2 fetch the server
                // metadata.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (!this.isNewErrorHtml(pendingTrackItem.uri)) {
                        this.showTrackInfoDialog(pendingTrackItem, StreamMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    final Radio78132_TrackLoadListener callback = new Radio78132_TrackLoadListener(this, pendingTrackItem);
                    final StreamInfoTask2 metadataTask = new StreamInfoTask2(callback);
                    this.infoTask = metadataTask;
                    metadataTask.execute(new String[]{pendingTrackItem.uri});
                } else {
                    this.pendingTrackItem = pendingTrackItem;
                    final Radio78132_TrackInfoCallback callback = new Radio78132_TrackInfoCallback(this, pendingTrackItem);
                    // Asset items open a file descriptor under the playlist folder: folder "radio"
                    // and uri "a.mp3" give "radio/a.mp3", while a null or empty folder uses the
                    // uri alone.
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try {
                            final String uri = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(s)});
                            return;
                        } catch (IOException ex) {
                            // A failed openFd clears the fetch state and posts the error runnable
                            // for the item through handler.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio78132_TrackInfoErrorRunnable(this, pendingTrackItem));
                            }
                            return;
                        }
                    }
                    // Other non-live items have StreamInfoTask read the uri.
                    final StreamInfoTask streamTask = new StreamInfoTask(callback);
                    this.infoTask = streamTask;
                    streamTask.execute(new String[]{pendingTrackItem.uri});
                }
            } else if (this.handler != null) {
                // Without a pending item the failure runnable is posted instead of starting a
                // task.
                this.handler.post(new Radio78132_TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog o;
        // Each managed dialog is built once; the activity then reuses it and runs onPrepareDialog
        // before every show.
        switch (id) {
            default:
                o = super.onCreateDialog(id);
                break;
            case 2: {
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and back clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                o = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio78132.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio78132.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch, forgets the item and removes dialog 3 so the
                // next showDialog(3) builds it anew; with no task running, cancel does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio78132.this.infoTask != null) {
                            Radio78132.this.infoTask.cancel(true);
                            Radio78132.this.infoTask = null;
                            Radio78132.this.pendingTrackItem = null;
                            Radio78132.this.removeDialog(3);
                        }
                    }
                });
                o = progressDialog;
                break;
            }
        }
        return o;
    }

    @Override
    public final void populateContextMenu(final ContextMenu contextMenu, final int index) {
        // The menu item id is the row index and the group id picks the action in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share. An invalid index adds nothing.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone-capable device as well as its flag.
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 is handed straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info only stores the item and shows dialog 3; onPrepareDialog(3) starts the fetch.
        // The event counts as handled even without a playlist.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound groups first need write-settings access: when granted the request goes on to
            // setSoundWithPermission, otherwise requestWriteSettings asks and onActivityResult
            // resumes. A disallowed type does nothing but still returns true.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
                // Shares the item's text, or the station fallback when empty, as plain text
                // through ACTION_SEND; a missing playlist or item shows a toast instead.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String listeningText = this.buildListeningText(item);
                            final String text = listeningText.length() == 0
                                    ? this.getString(R.string.listening_to, StationNames.getLabel(this, this.accentColor))
                                    : listeningText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live item and plays it when done: the cache side gets a
            // PendingIntent to a PLAY intent carrying index, player type, playlist id, manager
            // prefix and optional title, plus a second PendingIntent built from the manager's load
            // intent for "Radio78132_playlist.json". Each PendingIntent gets its own code from
            // RequestCodes.next().
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable()) {
                    break;
                }
                if (item.type.isLiveStream()) {
                    break;
                }
                final int requestCode = RequestCodes.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                final Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78132_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                }
                final Intent playlistLoadIntent = Radio78132_PlaylistManager.createLoadIntent(this, "Radio78132_playlist.json");
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                // If no PendingIntent could be made, a toast is shown and nothing is downloaded.
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service queues the download directly; otherwise a DOWNLOAD intent
                // starts the service with the uri, the autoplay flag and the play intent.
                if (this.audioCacheService != null) {
                    this.audioCacheService.queueDownload(item.uri, false, true, service);
                } else {
                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", service);
                    this.startService(downloadIntent);
                }
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Plain download: same eligibility checks as above, without autoplay.
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable()) {
                    break;
                }
                if (item.type.isLiveStream()) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(item.uri);
                    break;
                }
                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                    break;
                }
                break;
            }
            // Both groups simply play the item.
            case 14:
            case 15: {
                this.playTrack(itemId);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the item is the current one and the service is
                // playing our playlist; otherwise the event is consumed with no effect.
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setResumePending(false);
                this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    break;
                }
                this.audioService.playerType = 3;
                this.audioService.setResumePending(false);
                this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                break;
            }
            case 18: {
                // When the item is current in our playing list, the player is released and its
                // cached size reset; otherwise only the size is reset, which needs the cache
                // service. The list redraws when anything changed.
                if (this.audioService == null) {
                    break;
                }
                if (this.playlist == null) {
                    break;
                }
                boolean changed;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    changed = true;
                } else {
                    changed = false;
                }
                if (changed) {
                    this.audioService.playerType = 3;
                    this.audioService.setResumePending(false);
                    this.audioService.releasePlayer();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                    }
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Deletes the item's cached file directly, or without the bound cache service
                // through a DELETE intent.
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                if (this.audioCacheService == null) {
                    final Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    break;
                }
                this.audioCacheService.deleteCachedFile(item.uri);
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands our playlist to the service first, then starts at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    this.startService(new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass()).putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0).putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3));
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getActionPrevious(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getActionNext(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode from getPlaylistMode and toasts the new
                // state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the context menu group passed by setSoundWithPermission, mapped to a
        // ringtone type: 1 to 1, 2 to 2, 3 to 4, the values ringtoneTypeName accepts.
        // pendingPermissionType supplies the item index.
        switch (requestCode) {
            case 1: {
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingPermissionType, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, granted or not, including unrelated request
        // codes.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code of the write-settings screen opened by requestWriteSettings. The
        // result code is not consulted; the grant is checked directly, and when present the flow
        // continues with the storage permission using the stored group and item.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second step of setting a sound: stores group and item, then needs WRITE_EXTERNAL_STORAGE.
     * Without it, either the rationale dialog shows or the permission is requested at once, the
     * group serving as request code for onRequestPermissionsResult. With it, the sound is set now,
     * e.g. group 3, item 5 calls setRingtoneForItem(5, 4).
     */
    private void setSoundWithPermission(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button and -2 the negative one; only OK makes the
                        // request, and every other outcome clears the pending state.
                        switch (which) {
                            default: {
                                Radio78132.this.pendingPermissionRequest = -1;
                                Radio78132.this.pendingPermissionType = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio78132.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio78132.this.pendingPermissionRequest);
                                break;
                            }
                            case -2: {
                                Radio78132.this.pendingPermissionRequest = -1;
                                Radio78132.this.pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio78132.this.pendingPermissionRequest = -1;
                        Radio78132.this.pendingPermissionType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
        } else {
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setRingtoneForItem(pendingPermissionType, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneForItem(pendingPermissionType, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneForItem(pendingPermissionType, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * First step: stores the request and asks the user; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult picks up from there.
     */
    private void requestWriteSettings(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Radio78132.this.pendingPermissionRequest = -1;
                        Radio78132.this.pendingPermissionType = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        Radio78132.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio78132.this.pendingPermissionRequest = -1;
                        Radio78132.this.pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio78132.this.pendingPermissionRequest = -1;
                Radio78132.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void playTrack(final int index) {
        // The local index moves first, even when nothing is sent. Playback needs an adapter item
        // at that index and a service; then our playlist goes to the service and a PLAY intent
        // with the index is started.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setResumePending(false);
            final Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view lets updateProgress write the new track's title.
            this.trackTitleView = null;
            // Without a bound service, the same PLAY intent is used to bind, and the connection
            // callback then refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
            } else {
                this.updateProgress();
            }
        }
    }

    private static boolean isStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as capable; otherwise phone type 0, PHONE_TYPE_NONE,
        // means no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private String ringtoneTypeName(final int ringtoneType) {
        int stringResId;
        // Accepts only ringtone types 1, 2 and 4; any other value throws, 3 included, which is why
        // the alarm group 3 is mapped to 4 before this is reached.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                stringResId = R.string.ringtone;
                break;
            }
            case 2: {
                stringResId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringResId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(stringResId);
    }

    private void setRingtoneForItem(final int itemIndex, final int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream,
        // telephony for ringtones; each failure shows its own toast. Otherwise SetRingtoneService
        // receives the item, the playlist folder and the type.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewErrorHtml(final String s) {
        // True for a non-null uri that differs from lastBadHtml; onPrepareDialog(3) requests
        // stream metadata only in that case.
        return s != null && !s.equals(this.lastBadHtml);
    }

    private void showToast(final String s) {
        // Null or empty text shows nothing.
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    private void setTimeText(final String text) {
        // The time label is looked up lazily and kept; onStop does not clear it.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    // Remembers to show the progress later when the menu item does not exist yet.
    private void showRefreshAction() {
        this.progressRunning = (this.refreshMenuItem == null);
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Also clears the deferred flag, so a later onCreateOptionsMenu does not show the progress
        // again.
        this.progressRunning = false;
    }

    private void expandPlaylist() {
        // The manager receives the playlist settings through setCurrentPlaylist before the EXPAND
        // intent is started; the intent carries the four resource array ids, the file name and a
        // save-after-expanding flag. The reply comes as PLAYLIST_EXPANDED or ERROR, and both paths
        // hide the progress shown here.
        final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio78132_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78132/radio_playlist_18";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio78132_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78132_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78132_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78132_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78132_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78132_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds for the saved file.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the
        // receiver expands from the resource arrays.
        final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.action.LOAD", null, this, Radio78132_PlaylistManager.class).putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78132_playlist.json").putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata metadata) {
        // Called by the metadata callbacks: the fetch state is cleared at once and the UI work is
        // posted to handler, so it runs on the handler's thread whatever thread the callback used.
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio78132.this.removeDialog(3);
                    String shoutcastText;
                    // Metadata counts only when it is not the shared empty instance, compared by
                    // reference. With a server title "X", the title becomes the item title, two
                    // line separators, then "X".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        Radio78132.this.trackInfoTitle = metadata.getServerTitle().length() > 0
                                ? audioItem.title + property + property + metadata.getServerTitle()
                                : audioItem.title;
                        // Builds five lines: online or offline from status (non-zero is online),
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(Radio78132.this.getString(metadata.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(property)
                                .append(Radio78132.this.getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                                .append(Radio78132.this.getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners))).append(property)
                                .append(Radio78132.this.getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners))).append(property)
                                .append(Radio78132.this.getString(R.string.metadata_bitrate,
                                        Integer.valueOf(metadata.bitrate))).toString();
                    } else {
                        Radio78132.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Radio78132.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared so the dialog hides those sections; the
                    // description comes from the item and scrolling restarts at the top.
                    Radio78132.this.trackInfoArtist = "";
                    Radio78132.this.trackInfoAlbum = "";
                    Radio78132.this.trackInfoYear = "";
                    Radio78132.this.trackInfoDescription = audioItem.description;
                    Radio78132.this.trackInfoScrollY = 0;
                    Radio78132.this.showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog(2), which fills the view from these
                    // fields.
                    Radio78132.this.showDialog(2);
                    Radio78132.this.isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    private void updateProgress() {
        // Acts only when the service plays our playlist. The title is written only while the
        // cached title view is null, which playTrack and onStop arrange.
        if (this.audioService != null && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }
                this.setTimeText(time);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps at most one tick pending on the label, so
                    // repeated calls do not start parallel loops.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing our playlist and play shows otherwise, so exactly one of
        // the two is visible when both exist.
        final boolean pauseVisible = playing && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (pauseVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (pauseVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        // Applies the order to the local and the service playlists, which can be the same object,
        // and stores it as "PLAYLIST_MODE", which getPlaylistMode reads first from then on.
        if (this.playlist != null) {
            this.playlist.playOrder = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        // Repeat goes through the service's setter, the local playlist and "REPEAT_MODE", which
        // the PLAYLIST_LOADED handler applies to each loaded list.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    private void setTrackTitle(final String statusText) {
        // The text is stored even without a view, so onSaveInstanceState still carries it.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.action.SAVE", null, this, Radio78132_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78132_playlist.json");
        // The manager's static slot is set to the current playlist first, then the SAVE action is
        // started for "Radio78132_playlist.json".
        Radio78132_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private static void syncPlaylistWithService(final Radio78132 radio78132, final Playlist playlist) {
        // Does nothing without a service or a playlist.
        if (radio78132.audioService != null && playlist != null) {
            final Playlist servicePlaylist = radio78132.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service playlist equal to the activity's needs no remapping; one that is not
                // the same list at all leaves both sides untouched and the service keeps its own.
                if (!servicePlaylist.isEqualTo(radio78132.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int indexOf = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points, in the new playlist,
                    // at the item the service reports as current. Otherwise the new playlist is
                    // searched for that item, first by item and then by uri. This lets a reloaded
                    // list with reordered or re-created entries still land on the playing track.
                    if (indexOf == -1 || !AudioItem.areSameItem(playlist.getItem(indexOf), radio78132.audioService.getCurrentItem())) {
                        final AudioItem currentItem = radio78132.audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexOf = playlist.indexOf(currentItem);
                            if (indexOf == -1) {
                                indexOf = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexOf = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's index as it was;
                    // an item that moved from 3 to 5 sets index 5.
                    if (playlist.isValidIndex(indexOf)) {
                        playlist.setCurrentIndex(indexOf);
                    }
                }
                // The player state is copied even when no remapping was needed.
                playlist.playerState = radio78132.audioService.getState();
            }
            // The service then takes the new playlist, also when it had none before.
            radio78132.audioService.setPlaylist(playlist);
            radio78132.audioService.playerType = 3;
        }
    }

    private static boolean isCachedOnDisk(final Radio78132 radio78132, final String pathname) {
        // Resolves the file name through the cache service; false without a service or with a null
        // or empty name.
        return radio78132.audioCacheService != null && pathname != null && pathname.length() > 0 && new File(radio78132.audioCacheService.getFilePath(pathname)).exists();
    }

    /**
     * Handles the playback service's local broadcasts, registered in onStart; every broadcast is
     * ignored unless the service plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio78132.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, as valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing: {
                        Radio78132.this.updateProgress();
                        Radio78132.this.updatePlayPauseButtons(true);
                        if (Radio78132.this.blinker != null && Radio78132.this.currentTimeView != null) {
                            Radio78132.this.blinker.stop();
                            Radio78132.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Preparing shows the pause button, reads the new title and resets bar and
                    // time to zero.
                    case Preparing: {
                        if (Radio78132.this.audioService != null) {
                            Radio78132.this.setTrackTitle(Radio78132.this.audioService.getNowPlayingText());
                        }
                        Radio78132.this.updatePlayPauseButtons(true);
                        if (Radio78132.this.blinker != null && Radio78132.this.currentTimeView != null) {
                            Radio78132.this.blinker.stop();
                            Radio78132.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio78132.this.seekBar != null) {
                            Radio78132.this.seekBar.setProgress(0);
                        }
                        Radio78132.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets bar and time, shows play and blanks the title unless it is
                    // the no_track text.
                    case Stopped: {
                        if (Radio78132.this.seekBar == null) {
                            Radio78132.this.seekBar = (SeekBar) Radio78132.this.findViewById(R.id.seekbar);
                        }
                        if (Radio78132.this.seekBar != null) {
                            Radio78132.this.seekBar.setProgress(0);
                        }
                        Radio78132.this.setTimeText("0:00");
                        Radio78132.this.updatePlayPauseButtons(false);
                        if (Radio78132.this.blinker != null && Radio78132.this.currentTimeView != null) {
                            Radio78132.this.blinker.stop();
                            Radio78132.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio78132.this.statusText != null && !Radio78132.this.statusText.equals(Radio78132.this.getString(R.string.no_track))) {
                            Radio78132.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time label.
                    case Paused: {
                        Radio78132.this.updatePlayPauseButtons(false);
                        if (Radio78132.this.blinker != null) {
                            Radio78132.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so their indicators follow the state.
                final RecyclerView.Adapter adapter = Radio78132.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the label updates; the position defaults to 0.
                if (Radio78132.this.seekBar == null) {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    Radio78132.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    Radio78132.this.seekBar.setProgress(seekPosition);
                    Radio78132.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;
                final String s = title = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, a title other than no_track is blanked
                // instead of replaced.
                if (s == null || s.length() == 0) {
                    title = Radio78132.this.getString(R.string.no_track);
                } else if (Radio78132.this.audioService != null && Radio78132.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio78132.this.statusText != null && !Radio78132.this.statusText.equals(Radio78132.this.getString(R.string.no_track))) {
                    title = "";
                }
                Radio78132.this.setTrackTitle(title);
            } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message when one is given.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio78132.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * doInBackground reads it unconditionally.
         */
        Radio78132 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                final boolean storageReady = NetworkState.canUseExternalCache();
                final boolean connected = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    final boolean playlistActive = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // With another playlist active, the current item is AudioItem.empty(), so no
                    // row counts as current.
                    final AudioItem currentItem = playlistActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameItem(currentItem);
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // An entry flagged as external loses the flag when its file is
                                // gone or the storage is not usable.
                                if (cacheItem.inExternalCache) {
                                    if (!(storageReady && isCachedOnDisk(this.owner, cacheItem.externalFileName))) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedOnDisk(this.owner, cacheItem.externalFileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries resume downloading once connected, if cacheable
                                // and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the current item of
                                    // an active playlist becomes STOPPED.
                                    this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it as it
                            // is.
                            if (playlistActive && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only file presence is reconciled, by the same
                    // rules as above.
                    final int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    if (storageReady && isCachedOnDisk(this.owner, cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedOnDisk(this.owner, cacheItem.externalFileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The rows redraw only for an uncancelled run that changed something while the list
            // exists.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, against the old list: the
                // service takes the new one only if it has none or was playing the old one.
                final boolean updateService = Radio78132.this.audioService != null && (Radio78132.this.audioService.getPlaylist() == null || Radio78132.this.audioService.getPlaylist().isSamePlaylist(Radio78132.this.playlist));
                // Repeat comes from "REPEAT_MODE", OFF when never stored; the stored name must be
                // a RepeatMode constant.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio78132.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playlistMode = Radio78132.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio78132_PlaylistManager.getCurrentPlaylist();
                // Without a manager playlist handling ends and the old list stays.
                if (currentPlaylist == null) {
                    return;
                }
                Radio78132.this.playlist = currentPlaylist;
                // Loaded playlists start with the stored repeat mode. Shuffle is taken from
                // getPlaylistMode, so a saved file cannot bring back a stale mode.
                Radio78132.this.playlist.repeatMode = repeatMode;
                Radio78132.this.playlist.playOrder = playlistMode;
                syncPlaylistWithService(Radio78132.this, Radio78132.this.playlist);
                Radio78132.this.refreshList();
                // The loaded list, now carrying the applied modes, is saved straight back through
                // the manager.
                Radio78132.this.savePlaylist();
                if (updateService) {
                    Radio78132.this.audioService.setPlaylist(Radio78132.this.playlist);
                    Radio78132.this.audioService.playerType = 3;
                }
                // The controls refresh, and a paused state starts blinking again.
                Radio78132.this.updateProgress();
                if (Radio78132.this.audioService != null && Radio78132.this.isPlaylistPlaying()
                        && Radio78132.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio78132.this.blinker != null) {
                        Radio78132.this.blinker.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded leads to an expansion from the resource arrays.
                Radio78132.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Radio78132.this.audioService != null && (Radio78132.this.audioService.getPlaylist() == null || Radio78132.this.audioService.getPlaylist().isSamePlaylist(Radio78132.this.playlist));
                // Expanded lists start with repeat OFF rather than the stored mode, and are not
                // saved here since the expand intent asked the manager to save.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio78132.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio78132_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio78132.this.playlist = currentPlaylist;
                    Radio78132.this.playlist.repeatMode = repeatMode;
                    Radio78132.this.playlist.playOrder = playlistMode;
                    syncPlaylistWithService(Radio78132.this, Radio78132.this.playlist);
                    Radio78132.this.refreshList();
                    if (updateService) {
                        Radio78132.this.audioService.setPlaylist(Radio78132.this.playlist);
                        Radio78132.this.audioService.playerType = 3;
                    }
                }
                // The progress hides even when no playlist came back.
                hideRefreshAction();
            } else if (!"net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406796.Radio78132.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the progress; other statuses are ignored.
                final String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
