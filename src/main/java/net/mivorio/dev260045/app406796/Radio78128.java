/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it play, pause, stop, previous and next intents. Loading
 * and expansion happen in Radio78128_PlaylistManager, which answers through local broadcasts.
 * PlaylistManagerReceiver turns those answers into a new playlist field, a refreshed list and a
 * handoff to the service, while AudioServiceReceiver copies playback state, position and
 * now-playing text into the controls. The playlist and audioService fields are shared by nearly
 * every method, and isPlaybackActive, which needs both and a matching service playlist, gates most
 * control updates. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so broadcasts reach the screen only between those two calls.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. That is why refreshList passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Radio78128 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Handles the audio service's local broadcasts while registered between onStart and onStop.
     * Every broadcast is dropped unless isPlaybackActive holds, so a service playing some other
     * playlist never changes these controls or this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so every STATE_CHANGED sender must include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While a track prepares, the service's text is shown at once, the play button
                    // gives way to pause, the time view starts blinking, and both the bar and the
                    // time go back to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updateNowPlaying reposts the one-second progressRunnable when the service
                    // reports that it is playing, so the time view starts ticking from this state.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pause shows the play button again and stops the blinker, leaving the time
                    // view as the last blink tick set it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    case Stopped: {
                        // The seek bar is looked up again here because onStop clears the field,
                        // and a stopped state should always reset the bar to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no-track string, so a
                        // stopped player drops the old track name but keeps that message on
                        // screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each state change rebinds every row, so per-row views follow the service state.
                // recyclerView is used without a check because onCreate always assigns it before
                // any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0. Both branches format the same value, and
                // the bar is moved only once it has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. While the service is
                // stopped and the title shows something other than that string, the title is
                // blanked rather than showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // A missing error text leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the play modes, give it to the service and redraw. NOT_LOADED falls
     * back to expanding from resource arrays, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service has no playlist, or holds one matching the
                // list shown until now. In either case, replacing the service's playlist cannot
                // interrupt playback of a different list.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // The stored repeat mode falls back to OFF when absent. A stored name that is not
                // a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Loaded playlists get the stored repeat mode and the order from
                // getPlaylistOrder, not whatever was stored with them.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist currentPlaylist = Radio78128_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the new list already carries
                    // the service's current index and player state when the adapter binds it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving straight after a load writes back the repeat mode and order that were
                    // just applied. savePlaylist puts this playlist in the manager's slot first.
                    savePlaylist();
                    // audioService is non-null here because wasPlaying can only become true inside
                    // the null check above.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused service stops the blinker, so the time does not blink while the
                    // screen shows a paused track.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.stop();
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from resource arrays. The
                // manager answers with PLAYLIST_EXPANDED, or with ERROR carrying a status.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // Unlike a loaded list, an expanded one starts with repeat OFF and is not saved
                // here. expandPlaylist already asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist currentPlaylist = Radio78128_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist, so it cannot stay
                // up after an expansion result arrives.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels under a key without the Radio78128 part. Only ERROR_EXPANDING
                // hides the spinner, and a name that is not a PlaylistStatus constant makes
                // valueOf throw.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Station label id from StationNames, filled in onCreate while still -1. The share actions use
     * it to build the fallback text when no track can be described.
     */
    int themeId = -1;

    /**
     * Content view of dialog 2, replaced each time that dialog is created. onPrepareDialog fills
     * it from the trackInfo strings below.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog. setTrackInfo sets them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is saved from the live dialog and applied
     * after layout in onPrepareDialog, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    /**
     * Item whose info dialog 3 is fetching. It is saved in the instance state, and a restored
     * non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Current info fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared with a live stream's uri in onPrepareDialog. When they match, the dialog shows
     * empty metadata instead of starting a fetch. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * starts the spinner and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set in onCreate from playlistExpandable
     * and restored from the instance state.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * True when the playlist comes through the manager's load and expand cycle rather than
     * straight from resource arrays. onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * When true, the first track plays once both the playlist and the service are ready.
     * refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Refresh menu item, or null before the menu is built and whenever the refresh action was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track to auto-play, taken from the launch intent's AutoPlayTrack extra on a fresh start. -1
     * means none, and it is reset to -1 once refreshList or the service connection uses it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Service taken from the binder in onServiceConnected. It is null before the first connection
     * and after onDestroy, which is why most callers check it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and track index of a permission flow
     * still in progress. The result callbacks finish that flow from these fields, and -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * serviceBound is true between connection and onStop. bindRequested stops onStart from binding
     * a second time while a bind is in flight, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistCacheTask cacheTask;
    /**
     * List shown on screen. It is replaced when the manager loads or expands, and replaced by the
     * service's own instance when the two match at connection time.
     */
    private Playlist playlist;
    private PlaylistLoader trackInfoLoader;
    private static boolean defaultFlag = true;
    private PlayerMode streamMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control buttons, title and time, set by applyThemeColors. secondaryColor comes
     * from the toolbar theme's background when that theme exists.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private String statusText;
    /**
     * Gate the ringtone, notification and alarm entries of the context menu and their handlers.
     * With the starting values here, only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the action bar. When false, it is removed from the
     * options menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Toggled by each blink tick. The tick shows the time view when it is true and hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Handler created on the thread that builds the activity, which is the main thread. Runnables
     * posted to it therefore touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;      // initially invalid
    /**
     * Each run alternates the time view between visible and invisible. BlinkController decides
     * when the runs happen.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays, and reposts itself on the seek bar
     * when one exists, otherwise on the time view. A position of -1 shows 0:00 and passes -1 to
     * the bar, which clamps it to its minimum. The loop ends as soon as the service stops playing,
     * and updateNowPlaying starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * On connection it stores the service, refreshes the controls and reconciles playlists. A
     * service with no playlist, or an empty one, is given this playlist. A matching one is
     * adopted, so screen and service share one instance, and a different one is left playing.
     * Pending auto-play then starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder inBinder) {
            // The cast assumes the service's onBind returns a ServiceBinder, and the service is
            // read from its reference field.
            ServiceBinder binder = (ServiceBinder) inBinder;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none. The first screen to bind
                // installs its list and clears the resume-pending flag.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance keeps the on-screen index and player state
                    // in step with playback, and the adapter is pointed at that same object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Auto-play waits for the bind because playTrack needs audioService. An explicit
                // index wins over autoPlayPending, and both requests are cleared once they are
                // used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, it is pointed at audio_cache.dat and this screen's own
     * cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder inBinder) {
            ServiceBinder binder = (ServiceBinder) inBinder;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            String currentCacheFilename = "audio_cache.dat";
            audioCacheService.switchFile(currentCacheFilename);
            audioCacheService.mergeCacheFile("Radio78128_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection also drops trackInfoLoader along with the bound flag.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Checks each playlist item's cache record against the files on disk and the service state on
     * a background thread, and returns whether anything changed. onPostExecute then redraws the
     * list. The activity field must be set before execute, because doInBackground reads it without
     * a check. isCancelled is tested before each item, so a cancel ends the loop early.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio78128 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once, so connectivity changes during the loop are
                // not seen until the next run.
                boolean isWifi = NetworkState.canUseExternalCache();
                boolean isConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The playing item counts only when the service holds this same playlist.
                    // Otherwise every item is compared with AudioItem.empty().
                    boolean tracksAreSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = tracksAreSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flag survives only while the external cache is usable and the
                                // cached file is still present; otherwise it is cleared.
                                if (cacheItem.inExternalCache) {
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.externalFileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                boolean queued = (state == CacheItem.CacheState.QUEUED);
                                boolean playing = (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING);
                                // Queued items start downloading only while connected, and only if
                                // cacheable and not a live stream. An item still marked PLAYING or
                                // STREAMING that is not the service's current track is set to
                                // STOPPED.
                                if (isConnected && queued) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (playing && (!tracksAreSame || !currentTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service. If the service is neither playing nor paused,
                            // continue moves on without marking a change.
                            if (tracksAreSame && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {    // no audio service
                    // Without the service, only the external-cache flag and the DOWNLOADED state
                    // are checked, using the same rules as above. Playing states are left
                    // untouched, and items that are already consistent skip the change mark
                    // through continue.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.inExternalCache) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;
            // doInBackground returns a boolean on every path, so the unboxing never meets null. A
            // cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the cache
     * service resolves for it exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null text that differs from lastBadHtml, and false for null. It only reads
     * the field. For example, with lastBadHtml null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String htmlText) {
        boolean isNew = (htmlText != null && !htmlText.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Builds the share sentence: the title, then in parentheses whichever of artist, album and
     * year are non-empty, then the uri when it is shareable. Without a title the bare uri is used,
     * and with neither the format gets an empty argument. For title T, artist A, no album and year
     * Y, the text inside the listening_to format is "T (A, Y)".
     */
    private String describeItem(AudioItem item) {
        String trackDescription = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            trackDescription = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                trackDescription += " (";
                if (hasArtist) {
                    trackDescription += artist;
                    if (hasAlbum) {
                        trackDescription += (", " + album);
                    }
                    if (hasYear) {
                        trackDescription += (", " + year);
                    }
                } else if (hasAlbum) {
                    trackDescription += album;
                    if (hasYear) {
                        trackDescription += (", " + year);
                    }
                } else if (hasYear) {
                    trackDescription += (year);
                }
                trackDescription += ")";
            }
            if (item.hasShareableUri()) {
                // trackDescription already holds a non-empty title here, so a space always
                // separates it from the uri.
                if (trackDescription.length() > 0)
                    trackDescription += " ";
                trackDescription += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackDescription = item.uri;
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the pending request, then either explains and asks for external storage write, asks
     * directly, or, when that permission is already granted, goes straight to setRingtone.
     * requestType is the playlist index of the track.
     */
    private void requestRingtonePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The grant or refusal comes back to onRequestPermissionsResult
                                // under this code, which picks the sound type from it.
                                ActivityCompat.requestPermissions(Radio78128.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // don't request permission
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;

                    }
                };
                showPermissionDialog(permissionRequest, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 choose ringtone, notification and alarm sound. Any other code does
            // nothing here but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * A stored PLAYLIST_MODE wins. Otherwise the order comes from the current playlist, then from
     * the service, then defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String saved = preferences.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                order = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Applies the order to the screen's playlist and the service's, which may be the same object,
     * and stores it so that lists built later through getPlaylistOrder get it too. order must be
     * non-null because name() is called on it. commit writes synchronously on the calling thread.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String successMessage) {
        if (playlist != null)
            playlist.playOrder = order;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Passes the mode to the service and to the screen's playlist, then stores REPEAT_MODE, which
     * the PLAYLIST_LOADED handler reads back. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Always explains first. OK opens the system write-settings screen for this package under
     * request code 50, and onActivityResult picks the flow up again from there. Cancel, the
     * negative button or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // don't request permission
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;

            }
        };
        showPermissionDialog(permissionRequest, listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String permissionRequest,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(permissionRequest).setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker appHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base class. audio_main must contain the music_controls stub and the recycler
     * view, because onCreate uses the recycler view without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
     * pending, the flow moves on to the storage permission step. If not, the pending request is
     * dropped. Every code still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the current playlist to the service and starts it at the playlist's current
     * index. Pause and stop only send their action. Previous and next go through the service while
     * it plays this playlist; otherwise they only move the on-screen index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // setPlaylist runs before the intent, so the service plays this list even if
                    // it held another. With no playlist, the index extra is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(
                            audioService.getActionPlay(), null, this, audioService.getClass());
                    serviceIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionPause(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // isPlaybackActive guarantees audioService is non-null on this branch.
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionNext(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. Any order other
                // than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // With no playlist, the cycle starts from OFF, so the first press picks ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Inflates the radio menu and either pins share to the action bar or removes it. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested before the menu
     * existed starts now. The base call gets the inflater and false as extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String data = "";
                // Share text prefers the service's now-playing text plus the current item's
                // shareable uri. Next comes a description of the playlist's current item, and last
                // the station label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        data = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (data.length() > 0)
                            data += " ";
                        data += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    data = describeItem(playlist.getCurrentItem());
                }
                if (data.length() == 0) {
                    data = getString(R.string.listening_to,
                            StationNames.getLabel(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(intent);
                handled = true;
                break;
            }
            // Scroll position and current track are saved before the manager is asked to rebuild
            // the list from resource arrays.
            case R.id.refresh:
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries count as handled only when a playlist exists. Otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An extracted color of -1 leaves the controls' background alone. The primary color is applied
     * either way, and applyThemeColors treats -1 as a request to use the toolbar theme's
     * foreground.
     */
    @Override
    protected void onToolbarSwatchReady(int extractedColor, int primaryColor) {
        if (extractedColor != -1) {
            toolbarColor = extractedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(primaryColor);
    }

    /**
     * With -1, the color comes from the toolbar theme's foreground, and the field keeps its old
     * value when there is no toolbar_theme attribute. secondaryColor starts equal to the primary
     * color and becomes the toolbar theme's background when that theme exists. Play, pause, stop,
     * the title and the time are then tinted with the primary color.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.primaryColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(this.primaryColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is running. onCreate treats its presence
        // as a fetch in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise nothing is
        // written under that key, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View descView = trackInfoView.findViewById(R.id.scrollview);
            if (descView != null) {
                trackInfoScrollY = descView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sets up controls and the list, restores saved state, then picks a source for the playlist.
     * If the manager is already reading, its broadcast will supply the list. If the playlist is
     * expandable, the manager loads the saved file. Otherwise the list is built straight from
     * resource arrays. Receivers are registered only in onStart, so manager results are handled
     * after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78128_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep the id set in their own
            // layout.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }
        // The buttons are also looked up lazily in updatePlayPauseButtons, so each lookup here
        // runs only if the field is still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = StationNames.getLabelId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // Restoring the title before any service state arrives keeps the last text on screen
            // across recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still reading a playlist, nothing is built here. The LOADED or
        // EXPANDED broadcast fills the list once receivers are registered.
        boolean readingPlaylist = Radio78128_PlaylistManager.isLoading(this);
        if (!readingPlaylist) {
            // A true result from isExpandable marks the playlist as expandable. It is then loaded
            // from the saved file with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one
            // day). The age is 0 instead when the track info dialog is showing or being fetched.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78128_track_types, R.array.Radio78128_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the list from the four resource arrays with AUTOMATIC type, the stored
                // order, repeat OFF and the class name as id, then shows it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path as expandPlaylist uses.
                builder.path = "Radio78128/radio_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
                        R.array.Radio78128_track_files, R.array.Radio78128_track_titles,
                        R.array.Radio78128_track_descriptions, R.array.Radio78128_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags were restored from the bundle, so the expandability
            // check runs only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78128_track_types, R.array.Radio78128_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner now, or once the menu exists through
            // startProgressWhenReady.
            boolean expanding = Radio78128_PlaylistManager.isExpanding(this);
            if (expanding)
                showRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applies the toolbar theme's colors before any toolbar swatch is extracted.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout, and OK or cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate spinner shown while info is fetched. Cancelling it cancels the
     * task and removes the dialog so it is built again next time. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, a cancel leaves pendingTrackItem and the cached
                        // dialog as they are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each of artist, album, year, stream info and description shows its heading,
     * separator and text only when the value is non-empty, and the title falls back to a no-title
     * string. For dialog 3, preparing the dialog is what starts the fetch, so pendingTrackItem
     * must be set before showDialog(3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is true. showTrackInfo sets it just
            // before showing dialog 2.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out.
                        // ScrollView clamps scrollTo to the child's height, so an earlier call
                        // could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // item.type must be non-null. Live streams use StreamInfoTask2 with a load
                // listener, and other items use the track info callback.
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml, or a null uri, skips the fetch and shows the
                    // dialog with empty metadata.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        pendingTrackItem = item;
                        Radio78128_TrackLoadListener callback = new Radio78128_TrackLoadListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    pendingTrackItem = item;
                    Radio78128_TrackInfoCallback callback = new Radio78128_TrackInfoCallback(this, item);
                    // Asset paths get the playlist folder prepended when it is non-empty. For
                    // folder f and uri a.mp3, the asset opened is f/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor aFd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{aFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio78128_TrackErrorRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dialog 3 shown without a pending item reports through Radio78128_MissingTrackRunnable.
                if (mainHandler != null) {
                    mainHandler.post(new Radio78128_MissingTrackRunnable(this));
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found. The text is then still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the time view lazily, because onStop and the first callbacks can run before the
     * field is set.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible once both are found. Pause shows only when playing
     * is true and the service holds this playlist; play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = (playing && isPlaybackActive());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The fetch state is cleared at once, and the dialog switch is posted to mainHandler so it
     * runs on the UI thread whatever thread calls this. The spinner dialog is removed before
     * dialog 2 shows, and the description starts scrolled to the top.
     */
    protected void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With metadata, the title becomes the item title, a blank line, then the stream title,
     * followed by a block of listener and bitrate lines; a nonzero status reads as online.
     * Artist, album and year are always blank, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // The check against StreamMetadata.empty() compares identity, so only that exact instance
        // counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getServerTitle().length() > 0
                    ? item.title + separator + separator + metadata.getServerTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands newPlaylist to the bound service while keeping its place. If the service holds a
     * playlist that matches neither the current field nor newPlaylist, the service is left alone,
     * because it is playing something else. When the service's current index is -1 or in
     * newPlaylist no longer points at the item it is playing, the index is recovered in
     * newPlaylist, first by item and then by uri. An index that is not valid in newPlaylist is not
     * applied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 3 but the playing item now sits at 5
                    // in newPlaylist, indexOf returns 5 and that index is applied when it is
                    // valid.
                    if (currentIndex == -1 || !AudioItem.areSameItem(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Reached when the service's list equals the current field or matches newPlaylist.
                // Copying the state lets rows show playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service holds no playlist at all, newPlaylist is handed over without any
            // index or state change.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to load Radio78128_playlist.json with the given maximum age in
     * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expires) {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.action.LOAD", null,
                this, Radio78128_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78128_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", expires);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is first put in the
     * manager's static slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.action.SAVE", null,
                this, Radio78128_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78128_playlist.json");
        Radio78128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts a playlist built from only path, type, order, repeat OFF and id into the manager's
     * slot, then sends the four resource array ids for the manager to fill it and save it
     * afterwards. The application context is used for the intent, and the spinner is shown while
     * the manager works.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78128_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78128/radio_playlist_14";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78128_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78128_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78128_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78128_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78128_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78128_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears any queued request.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the menu is not ready yet, start progress once it is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels a spinner queued for when the menu is built, so a later menu creation does not
     * show it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = false;
        }
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only a reported PHONE_TYPE_NONE rules
     * ringtones out.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            hasRadio = (type != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasRadio = true;
        }
        return hasRadio;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * position is a playlist index and type a RingtoneManager type. Checks run in order: storage
     * mounted, playlist present, valid item, not a live stream, and a phone radio for ringtones.
     * Then SetRingtoneService gets the item, the folder and the type. Each failed check shows its
     * own toast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeNameString = getRingtoneTypeName(type);
                        String error = getString(R.string.unable_to_set_live_stream, typeNameString);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeNameString = getRingtoneTypeName(type);
            String error = getString(R.string.unable_to_set_no_external_storage, typeNameString);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, which setRingtone does not catch.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own preferences, which saveState uses for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing unless the service plays this playlist. The title is fetched only when
     * trackTitleView is null, which playTrack and onStop arrange, since broadcasts keep it current
     * otherwise. While playing, any queued progress tick is removed before a new one is posted, so
     * only one loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the bound service holds a playlist that matches the screen's list. Most control
     * updates depend on this.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Stores the first fully visible row, turning INVALID_POSITION (-1) into 0, together with the
     * playlist's player state and index, in this activity's private preferences. restoreScroll
     * reads listIndex back.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == ListView.INVALID_POSITION)
                firstItem = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores
     * scroll. With a service present, a pending auto-play starts only if the service is stopped,
     * or paused on another playlist, so running playback is not replaced. The request is cleared
     * in both cases.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio78128));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored. Any other position is played through playTrack.
     */
    @Override
    public void onItemSelected(int position) {
        if (position < 0)
            return;
        // Send track index to player service
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index moves even when nothing ends up playing. The item comes from the adapter,
     * so the adapter must hold the same list as the field. When not bound, the play intent is also
     * used to bind. trackTitleView is cleared so the next updateNowPlaying fetches the new title.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent serviceIntent = new Intent(
                    audioService.getActionPlay(), null, this, audioService.getClass());
            serviceIntent.putExtra(
                    "net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's stored status decides
     * between expanding again and reloading with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds with the START action unless already bound or binding, and registers each receiver
     * only if it is not already registered. Controls are then refreshed from the service when it
     * is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(
                    "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds and unregisters everything, and stops the progress loop. seekBar and trackTitleView
     * are cleared so they are looked up again when the screen returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio78128_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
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
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission. On a grant, the stored track index is
     * applied with the matching sound type. The pending request is cleared for every code,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * playlist index.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int position) {
        // menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setRingtone makes
            // later.
            if (ringtoneAllowed && hasPhoneRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group picks the action and the item id is the playlist index, and an id of -1 goes to
     * the base class. Every recognised group returns true, even when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // Sound requests go through the write-settings screen first when that
                    // permission is missing, then through the storage permission. Both steps carry
                    // the type code and index.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        requestRingtonePermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        requestRingtonePermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        requestRingtonePermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String data = describeItem(item);
                            if (data.length() == 0) {
                                data = getString(R.string.listening_to,
                                        StationNames.getLabel(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, data);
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
            case 11:
                // download the track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // The track is downloaded and then played. The PLAY intent for the track is
                    // wrapped in a PendingIntent, along with a second PendingIntent that reloads
                    // the playlist file, and both go with the download request. Without a bound
                    // cache service, the same request is sent to AudioCacheService as a DOWNLOAD
                    // intent with autoplay on.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent intent = new Intent(
                                "net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78128_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                        }
                        Intent returnIntent = Radio78128_PlaylistManager.createLoadIntent(
                                this, "Radio78128_playlist.json");
                        intent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), returnIntent, 0));
                        PendingIntent pi = PendingIntent.getService(
                                this, requestCode, intent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item.uri, false, true, pi);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pi);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Downloads without autoplay, either through the bound cache service or by
                // starting AudioCacheService with a DOWNLOAD intent. Live streams and items that
                // are not cacheable are skipped.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service. Without it, nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent serviceIntent = new Intent(
                            audioService.getActionPause(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent serviceIntent = new Intent(
                            audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                // For the current track of this list, the player is released. In both cases, the
                // cached size is reset to 0 when the cache service is bound, and the list is
                // redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound cache service, or by starting
                // AudioCacheService with a DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

}
