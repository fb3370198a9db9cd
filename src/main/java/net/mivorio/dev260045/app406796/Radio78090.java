/*
 * Plays this screen's radio playlist and mirrors what a bound AudioService is doing. The playlist
 * is built directly from resource arrays or, when expandable, loaded and expanded by
 * Radio78090_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both. The list reaches the service through onServiceConnected, syncServicePlaylist or
 * playTrack, and controls are sent as service intents. Service broadcasts update the title, time
 * text, blinking pause indicator and play/pause buttons only while isPlaylistActive confirms the
 * service holds this same list. Context-menu actions set sounds after permission checks, share,
 * manage cache downloads or open a track-info dialog filled by background metadata tasks.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Activity that plays the tracks of the radio playlist.
 */
public class Radio78090 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Supplies the layout the base activity shows. Every later findViewById in this class searches
     * it: the play, pause and stop buttons, the recycler, the time and title text, the seek bar
     * and the music_controls stub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A sound-setting action waiting on a permission dialog or the write-settings screen: the
     * request code (1 ringtone, 2 notification, 3 alarm) and the playlist index. Both return to -1
     * when the action runs, is declined or is cancelled. onActivityResult resumes only when
     * neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * setupAdapter and onServiceConnected first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing so that
     * onSaveInstanceState can save it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * The list shown in the recycler. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's list after a load or expansion. Code therefore
     * compares lists with isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    private PlaylistLoader adHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    private static boolean isFirstLoad = true;
    /**
     * Static, so shared by every instance of this activity. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private PlayerMode displayMode = PlayerMode.STREAM;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. Together
     * with bindRequested it keeps onStart and playTrack from issuing a second bindService while
     * one binding is live or pending.
     */
    private boolean serviceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its reference field. Everything after this
            // checks audioService for null before use, so a missing service only skips the UI and
            // playlist steps.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // If we're already playing this playlist, set the current track title
            updatePlaybackUi();

            // When the service is paused on this list, the time text starts blinking.
            if(audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            /*
                If the service is running but the playlist has just been loaded, need to send it to the
                player
            */
            if(playlist != null && audioService != null) {
                // Three cases. If the service has no list or an empty one, it receives this list.
                // If it holds the same list, this activity adopts the service's instance, which
                // carries its current index and state, and the adapter is pointed at it. If it
                // holds a different list, that list is left in the service untouched.
                Playlist playlistState = audioService.getPlaylist();
                if(playlistState == null || playlistState.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else if(playlist.isSamePlaylist(playlistState)) {
                    playlist = playlistState;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlistState);
                    }
                }
                // A pending auto-play track takes priority over startPlaybackPending, and both
                // requests are cleared here so setupAdapter will not start playback again. Unlike
                // setupAdapter, this path does not first check whether the service is stopped or
                // paused.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if(startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null, so updatePlaybackUi and the receivers can still reach it in the
            // meantime.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78090_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            adHandle = null;
        }
    };

    /**
     * Reads the service position once, writes it to the seek bar (if found) and the time text, and
     * re-posts itself after 1000 ms only while the service reports playing. Pausing or stopping
     * ends the loop without any explicit removal. A position of -1 means the service has none, and
     * the time then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        // ProgressBar clamps progress into its range, so passing the -1 position
                        // shows an empty bar.
                        seekBar.setProgress(ms);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's local broadcasts to this screen. Every broadcast is dropped
     * unless the service currently holds this activity's playlist, so playback of another list
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing. A STATE_CHANGED sender
                // must therefore always include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                switch(state) {
                    // A new track is starting: show its now-playing text, show the pause button,
                    // stop any blinking, and reset progress and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stopping the blinker can leave the time view in its invisible phase, so
                        // it is made visible explicitly. The same pair appears for Playing,
                        // Stopped and in onStop.
                        if(blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, whose runnable toggles
                    // the time view between visible and invisible until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop, except when nothing has been shown yet or
                        // it already reads no_track. In those cases the empty branch leaves the
                        // text as it is.
                        if(statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Keep the current track title as is
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their indicators can follow the new
                // state. recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION and defaults to 0 when absent. The seek
                // bar moves only if one has been found, while the time text is updated either way.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes no_track. Real text is blanked while the service
                // is stopped and a real title was showing, which keeps the title consistent with
                // the Stopped case above.
                String sNowPlaying = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                if(sNowPlaying == null || sNowPlaying.length() == 0) {
                    sNowPlaying = getString(R.string.no_track);
                } else if((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))) {
                        // Clear the title while the player is stopped
                        sNowPlaying = "";
                }

                setTrackTitle(sNowPlaying);
            } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR has an effect: its ERROR_MESSAGE, when
                // present, replaces the title.
                String sMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");

                if(sMessage != null) {
                    setTrackTitle(sMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED adopt the manager's
     * current playlist. NOT_LOADED starts an expansion. ERROR with status ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. A service holding no list counts as the same, and a missing service
                // counts as not the same.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A newly loaded list starts with the saved repeat mode; shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // getCurrentPlaylist reads a static slot on the manager. A null result leaves the
                // current list, adapter and controls as they were.
                Playlist newPlaylist = Radio78090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // Save the playlist now that it has been loaded
                    savePlaylist();

                    // isSamePlaylist was measured against the old list. So a service that held the
                    // old list, or none, receives the new one here even when syncServicePlaylist
                    // returned early because the service's list no longer matches the new one.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A load can arrive while the service is paused on this list. The blinker is
                    // restarted so the paused indicator survives the adapter rebuild.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Play list manager will expand the playlist now so show the refresh
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, except that an expanded list starts with
                // repeat OFF instead of the saved REPEAT_MODE and is not saved from here.
                // refreshPlaylist asks the manager to save after expanding.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio78090_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refresh wheel
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A STATUS extra, when present, must be a PlaylistStatus name or valueOf throws.
                // Of the statuses, only ERROR_EXPANDING has an effect here.
                String sStatus = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if(sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh wheel
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track when both
     * lists are the same.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a list nothing is sent. With a service that has no list yet, the
        // index logic is skipped and the new list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.prepare();

                // Callers in this file assign playlist to newPlaylist before calling, so this asks
                // whether the service holds an equal list. An equal list needs no index sync. A
                // list that is not even the same playlist makes the method return, leaving the
                // service's list in place.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player's playlist is the same list as the current so sync it
                    int indexActive = activePlaylist.getCurrentIndex();
                    int index = -1;
                    // An index of -1, or a slot in the new list holding a different item than the
                    // service's, means the index can't be trusted. The service's item is then
                    // looked up in the new list, first by item and then by URL. The index is only
                    // applied when isValidIndex accepts it, so a miss leaves the new list's
                    // current index untouched.
                    if ((indexActive == -1) || !AudioItem.areSameItem(newPlaylist.getItem(indexActive), audioService.getCurrentItem())) {
                        // The player's current is something other than the current active, so try to locate
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    } else {
                        // The player's current is at the same index as the active
                        index = indexActive;
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's current playback state whenever the service
                // already held a list, whether or not the index was synced.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service had no list, or its list was equal to or the same as
            // the new one. The early return above is the only path that keeps the service's old
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * AsyncTask to sync the download cache to the currently displayed playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78090 activity;

        // Sync the cache to the playlist, return true if the cache was changed
        @Override
        protected final Object doInBackground(Object[] aobjParams) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both network checks are read once per run. canUseExternalCache decides whether
                // externally stored files still count, and canDownload decides whether QUEUED
                // items start downloading.
                boolean bOnline = NetworkState.canUseExternalCache();
                boolean bWifi = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()); // Is this the same playlist the service is playing
                    // currentIsCurrent is only used together with isCurrentPlaylist, so when the
                    // service plays another list the item compared against has no effect.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass at the next item rather than after the whole list.
                    for (int i = 0; i < size; i++) {
                        // Break out of the loop if the task is canceled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;

                        String url = item.uri;
                        boolean currentIsCurrent = item.isSameItem(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // Rules for each URL the cache knows. An externally cached item loses
                            // its external flag once offline or once its file is missing. A
                            // DOWNLOADED item gets the flag when online with its file present, and
                            // otherwise falls back to NONE. Each of these marks the result as
                            // changed.
                            if (cacheItem.inExternalCache) {
                                // Pinned files stay pinned only while online and the file still exists
                                if (!(bOnline && activity.isCachedFileAvailable(cacheItem.externalFileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset the state to mirror the presence of the file
                                if (bOnline && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Example: a QUEUED item that is cacheable and not a live stream
                            // starts downloading when canDownload is true. A PLAYING or STREAMING
                            // row that is not the service's current item in this list is set to
                            // STOPPED.
                            if (bWifi && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                /*
                                    If the item is marked as running but is either *not* the current playlist or *not* the
                                    current item, reset it to be stopped
                                 */
                                if (!isCurrentPlaylist || !currentIsCurrent) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item, when it belongs to this list, is set to
                        // STREAMING or PLAYING while playing, or to PAUSED while paused. A stopped
                        // service leaves it as the rules above set it. This step also runs for
                        // URLs the cache does not know.
                        if (isCurrentPlaylist && currentIsCurrent) {
                            // Update for the current item depending upon playback state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, simply reset urls that have been deleted
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        // Break out of the loop if the task is canceled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // Same reset rules as the service branch, without the queue and
                            // playback-state handling. continue skips rows that need no change, so
                            // only real updates set changed.
                            if (cacheItem.inExternalCache) {
                                if (bOnline && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (bOnline && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean, so the cast holds. The rows redraw only when a
            // cache entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            if(!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Resolves the name through the cache service's getFilePath and checks that the file exists. A
     * missing cache service or a null or empty name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * User clicked on a track in the list.
     *
     * @param index the index of the clicked track
     */
    @Override
    public final void onItemSelected(int index) {
        // Negative indexes are ignored. Others go to playTrack, which moves the list's current
        // index and starts playback when the adapter has an item there and the service exists.
        if(index < 0) return;
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * User long clicked on an item in the list and is expecting a context menu to be created for
     * that item.
     *
     * @param menu      the menu that will be shown
     * @param index     the index of the item that was long clicked
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Each entry stores its action in the group id (6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share) and the track index in the item id. onContextItemSelected decodes both
        // back in that form.
        if((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone additionally needs telephony. Of the enabled flags, only sharing starts on,
        // per the field initialisers.
        if(ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing nMaxAge as
     * MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers refreshPlaylist. onCreate passes 0 while restoring a track-info dialog and
     * DateUtils.DAY_IN_MILLIS (86400000) otherwise.
     */
    private void loadPlaylistIfStale(long nMaxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.action.LOAD", null, this, Radio78090_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78090_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAge);
        startService(intent);
    }

    /**
     * The request is stored first so that a later permission or settings callback can resume it.
     * With storage write permission already granted, the sound is set at once and the pending pair
     * is cleared. Otherwise permission is requested, after a rationale dialog when Android
     * recommends one. The request code doubles as the permission request code, so
     * onRequestPermissionsResult maps it back to 1 ringtone, 2 notification or 3 alarm.
     */
    private void applyRingtoneWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        // Check if we have write permission
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write something to external storage

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK requests the permission, reusing the stored request code. Cancel, any
                // other button and dismissal all clear the pending pair, so no stale request is
                // resumed later.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78090.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }

            // Request permission directly, otherwise
            ActivityCompat.requestPermissions(Radio78090.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // Permission has been granted so set the sound
            switch(requestCode) {
                // The request codes equal the context-menu group ids, mapped here to
                // RingtoneManager types. Any other code sets nothing but still clears the pending
                // pair.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. It explains the need, and on OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult picks up the
     * stored action when the user returns. Cancel or dismissal clears it instead.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen. If writing is now allowed, the stored action is retried
        // through applyRingtoneWithPermission, which may still ask for storage permission. If not,
        // the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id it receives
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Contents of the track-info dialog. They are filled by showTrackInfoDialog, read in
     * onPrepareDialog, and saved in onSaveInstanceState so that onCreate can restore them after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog shows. It is saved and
     * restored across recreation, and onCreate treats a restored item as a visible info dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml. When they are equal, the metadata fetch is
     * skipped and the dialog opens with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True from when the info dialog is shown until its OK button or cancel. It is saved across
     * recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private boolean playlistIsExpandable;
    private boolean startPlaybackPending;
    private boolean isRetaining;

    /**
     * Called from a metadata task's completion listener. It clears the task and pending item at
     * once, then does the UI work on mainHandler: it removes the progress dialog, fills the dialog
     * fields, sets showingTrackInfo and shows DIALOG_TRACK_INFO, whose onPrepareDialog reads those
     * fields.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Metadata counts as present unless it is null or the StreamMetadata.empty()
                    // object itself. Example: item title T with server title S gives T, two line
                    // separators, then S; an empty server title leaves just T. The statistics text
                    // is five lines, and a status of 0 selects the offline string.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getServerTitle().length() > 0 ? item.title + newline + newline + metadata.getServerTitle() : item.title;
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied for this dialog, so
                    // onPrepareDialog hides those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio78090.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, then stores it as
     * PLAYLIST_MODE in the shared player preferences, which getPlaylistMode reads before anything
     * else. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.playOrder = shuffleMode;
        }

        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(playerPlaylist != null) {
            playerPlaylist.playOrder = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes before returning, so the stored mode is already in place for the
                // next getPlaylistMode call.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, this list's field is
     * set, and REPEAT_MODE is stored. PLAYLIST_LOADED restores that value later, while refreshed
     * and expanded lists start at OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause. The playing flag is honoured only while this playlist
     * is the service's, so playback of another list leaves the play button showing here. The
     * buttons are looked up lazily because they belong to the stub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistActive();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * A single Toast is created on first use and its text replaced each time, so a new message
     * takes the place of the previous one rather than queueing behind it.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means none was supplied. The accent then comes from the toolbar theme's
     * foreground colour when that theme attribute resolves, and otherwise the previous accent
     * stays. The secondary colour is the theme's background colour, with the accent as fallback.
     * The accent then tints play, pause and stop and colours the title and time text.
     */
    private void applyToolbarColor(int color) {
        if(color != -1) {
            accentColor = color;
        } else {
            final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if(themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));    // Use the toolbar color if indicated
                accentColor = color;
            }
        }

        secondaryColor = accentColor;
        final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if(stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage, a playlist, a valid index and an item. A live stream
     * can't be set as a sound, and a ringtone needs telephony. Each failure shows a long toast
     * naming the sound type. The work itself is done by SetRingtoneService, which receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (! isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Set the time text.
     *
     * @param value the text to display for the time.
     */
    private void setTimeText(String value) {
        // Looked up lazily because onStop does not keep other views cached, and the time view may
        // not exist before the stub is inflated.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private AudioService audioService;
    /**
     * Each run toggles the time view between visible and invisible and flips blinkVisible, so
     * successive runs alternate. Paused starts it. The other states and onStop stop it and then
     * force the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });

    private AudioCacheService audioCacheService;

    /**
     * The list's current index moves first, even when nothing else happens. Playback starts only
     * if the adapter yields an item at index and a service exists: the list is handed over and a
     * play intent carrying TRACK_INDEX is started. Without a live binding, the same intent is used
     * to bind, and the UI then refreshes in onServiceConnected. recyclerView must already be set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlaybackUi sets the title only while this view is null, so clearing it makes
            // the next refresh reload the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the text still survives
     * recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     * setAsSound is only reached with those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ids for showDialog and onCreateDialog: 2 is the filled info dialog, and 3 is the
     * indeterminate progress dialog whose preparation starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set just before bindService, so onStart does not bind again while a connection is pending.
     * onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    private Toast toast = null;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * -1 until onCreate asks StationNames for a label id. The share actions use it for the station
     * label when there is no track text.
     */
    int themeIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Publishes a playlist with this screen's path, id and modes, built without loading the
     * resource arrays, to the manager's static slot. It then asks the manager to expand it from
     * the track resource arrays and save the result as JSON. The manager answers with
     * PLAYLIST_EXPANDED or an ERROR status. The spinner starts now and stops on either reply.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78090_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78090/radio_playlist_3";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78090_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78090_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78090_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78090_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78090_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78090_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll position. With both a list and a service, a pending auto-play or start
     * request plays only if the service is stopped, or paused on another list. The request is
     * cleared either way. Without a service the request waits for onServiceConnected.
     */
    private void setupAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78090));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if(startPlaybackPending) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Starting colours, used until applyToolbarColor runs at the end of onCreate.
     */
    private int accentColor = -536870913, secondaryColor = -536870913;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 means no toolbar colour, and the control bar keeps its background. The accent
     * is still applied, and applyToolbarColor treats an accent of -1 as a request to take the
     * theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if(color != -1) {
            toolbarColor = color;

            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);

            if(toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    private boolean blinkVisible = false;
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Opened by name, so every screen that uses the same name shares these shuffle and repeat
     * modes. The scroll position, by contrast, goes to getPreferences, which is private to this
     * activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE comes first. Without one, the mode falls back to this list's, then
     * the service's, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null) {
            String saved = prefs.getString(PREF_PLAYLIST_MODE, null);
            if(saved != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if(audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when none is fully visible (-1), together with
     * the list's player state and current index. It is called from onPause and before a manual
     * refresh.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == -1) {
                listIndex = 0;
            }

            // Save the list position to be able to speed up positioning on a subsequent startup
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;

            if(editor != null) {
                editor.putInt("listIndex", listIndex);

                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The gate used by the receivers and the UI updates: true only with a service and a list, and
     * only when the service's list is the same playlist by isSamePlaylist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for system settings, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE rules one out, which
     * disables the ringtone entry and setting.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Equal to the context-menu group ids and to the cases in applyRingtoneWithPermission and
     * onRequestPermissionsResult, so all three must stay in step.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is wanted. startProgressWhenReady
     * remembers a spinner request that arrived before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * deferred until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clears any deferred request as well, so a menu created later does not start a spinner for a
     * finished refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pulls the title, position and playing state from the service. With no track, it only shows
     * 0:00 before updating the buttons.
     */
    private void updatePlaybackUi() {
        // Take no action without a service or if the service is not in this playlist
        if (audioService == null || !isPlaylistActive()) {
            return;
        }

        if (audioService.hasTrack()) {
            // At this point the track title may already be set, so only set it if null
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int ms = audioService.getPosition();

            if (ms != -1) {
                setTimeText(TimeFormatter.format(ms));
            } else {
                setTimeText("0:00");
            }

            // Perform a scheduled update of the progress if the service is playing when it becomes active
            if (audioService.isPlaying()) {
                if(currentTimeView != null) {
                    // Removing before posting keeps a single progress loop when this method runs
                    // repeatedly while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The list goes into the manager's static slot before the save intent starts, so the service
     * saves this list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.action.SAVE", null, this, Radio78090_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78090_playlist.json");
        Radio78090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play hands this list to the service and starts from its current index, or 0 without a list.
     * Pause and stop go to the service whatever list it holds. Prev and next go to the service
     * only while it holds this list; otherwise they move the list's own index and redraw the rows
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int index = 0;
                    if(playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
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
                if(isPlaylistActive()) {
                    startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if(isPlaylistActive()) {
                    startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle from the stored mode as reported by getPlaylistMode, not from
                // the list's field, and shows a toast with the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio78090_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() {
	    return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Decodes the group id as the action and the item id as the track index, as
     * populateContextMenu wrote them. An item id of -1 goes to the superclass. The sound actions
     * go straight to the permission path when system settings may be written, and to the settings
     * screen first otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if(index == -1) return super.onContextItemSelected(item);

        int category = item.getGroupId();
        switch(category) {
            case 1: // Ringtone
                if(ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsWithPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2: // Notification sound
                if(notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if(alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsWithPermission(REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog for the pending item.
            case 6: // Track Info
                if(playlist != null) {
                    AudioItem selectedItem;

                    if((selectedItem = playlist.getItem(index)) != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 4: // Share
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem selectedItem;

                        if ((selectedItem = playlist.getItem(index)) != null) {
                            // Builds the text from the selected row rather than from what the
                            // service is playing, falling back to the station label when the
                            // result is empty.
                            String url = buildNowPlayingText(selectedItem);

                            if (url.length() == 0) {
                                url = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for this track, carrying the list's id, the manager's action
            // prefix, the title and a pending load intent for the saved JSON. It is wrapped in a
            // PendingIntent and handed to the cache service as the autoplay intent. Each
            // PendingIntent gets its own RequestCodes.next() code, so an earlier one with an equal
            // intent is not matched and reused.
            case 11: { // Download Track
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if(selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            final int START_ID = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent intentAutoPlay = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                            intentAutoPlay.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                            intentAutoPlay.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                intentAutoPlay.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intentAutoPlay.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78090_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intentAutoPlay.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                            }

                            Intent actionLoad = Radio78090_PlaylistManager.createLoadIntent(this, "Radio78090_playlist.json");
                            intentAutoPlay.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), actionLoad, 0));

                            PendingIntent pending = PendingIntent.getService(this, START_ID, intentAutoPlay, 0);
                            if (pending != null) {
                                // The bound cache service queues the download directly. Otherwise
                                // the service is started with a DOWNLOAD intent that carries the
                                // same autoplay PendingIntent.
                                if(audioCacheService != null) {
                                    audioCacheService.queueDownload(selectedItem.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Caches without autoplay. It uses the bound cache service when present, and otherwise
            // starts it with a DOWNLOAD intent whose AUTOPLAY is false. Live streams and
            // non-cacheable items are ignored.
            case 12: { // Cache Track
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if(selectedItem != null) {
                        if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            Intent intent = null;

                            if(audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }

                            if(intent != null) {
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: // Cancel Download
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both play actions share playTrack, which moves the current index and starts playback
            // through the service.
            case 14: // Play Now
            case 15: {// Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the service's current track, and only while the service
            // holds this list.
            case 16: // Pause
                if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: { // Stop
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the service's current track, the player is released and, with a cache service,
            // the cached size is zeroed. For any other track only the size is zeroed, which needs
            // the cache service. The rows redraw after either.
            case 18: { // Reset
                if ((audioService != null) && (playlist != null)) {
                    boolean selectionUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();

                        if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        selectionUpdate = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        selectionUpdate = true;
                    }

                    if(selectionUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or starts it with a DELETE intent for the
            // item's uri when not bound.
            case 19: // Delete
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if(selectedItem != null) {
                        Intent intent = null;

                        if(audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }

                        if(intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Formats the title with any album, artist and year in parentheses, then appends the uri when
     * it is shareable, and wraps the result in the listening_to string. Example: title T, artist
     * A, year Y, no album gives T (A, Y). With no title the uri alone is used, and with neither
     * the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String url = "";

        if(item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean bAlbum = album != null && album.length() > 0;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bYear = year != null && year.length() > 0;

                url = item.title;

                if (bAlbum || bArtist || bYear) {
                    url += " (";
                    if (bAlbum) {
                        url += album;
                        if (bArtist) {
                            url += ", " + artist;
                        }
                        if (bYear) {
                            url += ", " + year;
                        }
                    } else if (bArtist) {
                        url += artist;
                        if (bYear) {
                            url += ", " + year;
                        }
                    } else if (bYear) {
                        url += year;
                    }
                    url += ")";
                }

                if (item.hasShareableUri()) {
                    if (url.length() > 0) {
                        url += " ";
                    }
                    url += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                url = item.uri;
            }
        }

        return getString(R.string.listening_to, url);
    }

    /**
     * When enabled, the share item is pinned to the toolbar with its icon, and otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareActionEnabled) {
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
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean shareActionEnabled = true;

    /**
     * handled stays false for the two shuffle items, so those calls also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text (unless it is no_track) plus its current
            // item's shareable uri. Without a service track it uses the list's current item, and
            // with nothing at all it uses the station label.
            case R.id.share: {
                String url = "";

                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    url = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(url.length() == 0) {
                    url = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, url);

                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Reads the player mode, binds to the audio service with a START intent unless already bound
     * or binding, and registers three local receivers. Each receiver is registered only while its
     * field is null, matching onStop, which unregisters and nulls them. The final refresh has no
     * effect while audioService is null or holds another list.
     */
    @Override
    public void onStart() {
        super.onStart();

        displayMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            setRingtoneServiceFilter.addAction("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            setRingtoneServiceFilter.addAction("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            setRingtoneServiceFilter.addAction("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            setRingtoneServiceFilter.addAction("net.mivorio.dev260045.app406796.Radio78090.PlaylistManager.broadcast.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, setRingtoneServiceFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog contents, including the live scroll offset when the dialog view
     * exists, the refresh flags and the title text. onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78090_activity_title);

        // The control bar is inflated into the music_controls stub. NO_ID keeps the inflated
        // layout's own root id, so the stub id does not pass to it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check in playTrack and the receivers, so this layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getLabelId(this);
        }

        boolean bShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                bShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity does not play
        // the track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list and
        // only the flags and spinner are set here. Otherwise an expandable list is loaded from
        // JSON (max age 0 when restoring an info dialog, a day otherwise), and a fixed list is
        // built from the resource arrays and shown at once.
        boolean isExpanding = Radio78090_PlaylistManager.isLoadingOrExpanding(this);
        if(!isExpanding) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio78090_track_types, R.array.Radio78090_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(bShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78090/radio_playlist_3";
                builder = builder.loadResources(this, R.array.Radio78090_track_files, R.array.Radio78090_track_titles, R.array.Radio78090_track_descriptions, R.array.Radio78090_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                setupAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio78090_track_types, R.array.Radio78090_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio78090_PlaylistManager.isExpanding(this)) {
                // Start refreshing the icon in the menu bar if there is one
                startRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog discards the dialog,
     * while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling mid-fetch cancels the task and removes the dialog, so the next
                // showDialog creates it again. With no task running, the cancel does nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * For the info dialog, the title falls back to track_has_no_title. Each of artist, album,
     * year, statistics and description shows its heading, divider and value only when the field
     * has text, and otherwise all three are hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && (trackInfoView != null)) {

                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading, lineView;
                    TextView valueText;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after layout, which lets the offset saved
                            // before recreation take effect.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask2
            // unless their uri equals lastBadHtml. Assets use AssetInfoTask on an asset file
            // descriptor. Other items use StreamInfoTask. Every completion goes through
            // showTrackInfoDialog, which removes this dialog.
            case DIALOG_PROGRESS:
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if(isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2.OnCompleteListener result = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(StreamMetadata streamInfo) {
                                    // A null result becomes empty metadata, so the dialog still
                                    // opens with the item's own title and description.
                                    if(streamInfo == null) {
                                        streamInfo = StreamMetadata.empty();
                                    }
                                    showTrackInfoDialog(item, streamInfo);
                                }
                            };

                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(result);
                            trackInfoTask = streamInfoTask2;
                            streamInfoTask2.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        AssetInfoTask.OnCompleteListener result = new AssetInfoTask.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata streamInfo) {
                                showTrackInfoDialog(item, streamInfo);
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(result);
                            trackInfoTask = assetInfoTask;
                            try {
                                String afd = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder, when set, prefixes the asset path. Example:
                                // folder f and uri a.mp3 open f/a.mp3.
                                if(folder != null && ! "".equals(folder)) {
                                    afd = folder + "/" + afd;
                                }

                                assetInfoTask.execute(getAssets().openFd(afd));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(result);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, as after a cancel, so there is nothing to fetch. The
                    // progress dialog is removed after preparation finishes.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels a running metadata task and drops the service reference. The unbinding itself
     * happens in onStop.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status re-expands the list, and a
     * SAVED status reloads it only when older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78090_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist, but only if it is older than a day
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so restoreScrollPosition
     * has a recent row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        isRetaining = false;
    }

    @Override
    public void onResume() { super.onResume(); }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds, and unregisters the three receivers. It then stops the progress loop, forgets
     * the cached title and seek-bar views, and stops the blinker with the time left visible.
     * playlist and audioService survive, so onStart can rebind and refresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio78090_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared as well, so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        if(blinkController != null) {
            blinkController.stop();
            if(currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
}
