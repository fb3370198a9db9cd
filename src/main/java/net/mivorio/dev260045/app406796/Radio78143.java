/*
 * An Android activity that lists a radio playlist, drives an audio playback service and lets the
 * user share tracks, set them as ringtone, notification or alarm sounds, and view track details.
 * The playlist is either built directly from resource arrays or loaded and expanded by the
 * Radio78143_PlaylistManager service, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and registers the broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Playback changes arrive as broadcasts
 * in AudioServiceReceiver, which updates the title, time, seek bar and play/pause buttons. The
 * playlist field and the bound audioService reference are shared by almost every method and are
 * null-checked before use.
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
 * The activity is its own click listener for the transport buttons and the RecyclerView adapter's
 * item-click and context-menu listener, so taps on rows come back through onItemSelected and
 * populateContextMenu, and menu choices through onContextItemSelected.
 */
public class Radio78143 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean defaultState = true;

    /**
     * A single checker is shared by every instance of this activity; isParentReachable asks it
     * about the "material" target.
     */
    private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

	/**
	 * Non-null while track details are being fetched for this item. It is saved into the state
	 * bundle, and on re-creation its presence makes onCreate load the playlist with a refresh
	 * interval of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running details task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * True while the details dialog is on screen; cleared by the dialog's OK button or by
	 * cancelling it, and saved across re-creation.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewHtml compares a live stream's URI against this value; a matching stream skips the
	 * network fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	/**
	 * Text for the rows of the details dialog. A null or empty value hides that row together with
	 * its heading and divider, and all of them are saved so a re-created dialog shows the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the details dialog, captured in onSaveInstanceState and re-applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

    private Playlist playlist;
    private PlaylistLoader infoLoader;
	/**
	 * -1 means not yet resolved; onCreate fills it from StationNames.getLabelId, and it is later
	 * passed to StationNames.getLabel for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * The two flags together stop onStart from binding twice: binding is set before bindService,
	 * connected is set in onServiceConnected, and both are cleared after unbinding in onStop.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
    /**
     * Gate the context-menu entries and their handlers. As initialised here the ringtone,
     * notification and alarm entries stay hidden while sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Whether the options menu keeps the refresh item; saved across re-creation.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * A request to start track 0 once both the service and the playlist are available.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * -1 means no pending request. These remember which sound type and track a permission prompt
     * was for, so the request can resume when the user returns, and every outcome resets them to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is reused by showToast so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, onStop
     * unregisters and nulls it, which keeps registration from happening twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    /**
     * Taken from the binder in the service connections; null before the connection completes and
     * after onDestroy, so callers null-check it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Null until the options menu is created with a refresh item; while null, start and stop
     * requests only update startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Starting colours, replaced by applyToolbarTheme once the theme or toolbar swatch is known.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Flipped on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing so it can be saved
     * and compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * Created on the thread that constructs the activity, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Views are looked up lazily and cached. trackTitleView is nulled in onStop and playTrack so
     * that updateNowPlaying sets the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * and reset to -1 by whichever of refreshPlaylistView or onServiceConnected first has both the
     * service and the playlist.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Mirrors the audio service's broadcasts onto this screen's title, time display, seek bar,
     * buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist, or arriving before the service is bound,
            // leave this screen's controls untouched.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState
                // constant, so the sender must always supply a valid name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

				switch (playerState) {
					// A new track is starting: the title is taken from the service, the pause
					// button is shown if this playlist is playing, and the progress is reset to
					// zero.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

						updatePlayPauseButtons(true);
                        showTimeDisplay();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
						break;
					case Stopped:
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder, in which case the placeholder stays.
                        resetProgress();

						updatePlayPauseButtons(false);
                        showTimeDisplay();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					// Playing restarts the periodic time updates through updateNowPlaying and
					// restarts the blink controller.
					case Playing:
                        isSeekEnabled();
                        isProgressShown();
                        updateNowPlaying();

						updatePlayPauseButtons(true);
                        showTimeDisplay();
						break;
					// Pausing swaps back to the play button and stops the blink controller.
					case Paused:
						updatePlayPauseButtons(false);
						pauseTimeDisplay();
						break;
					default:
						break;
				}

				// Every state change redraws all rows so per-row playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. Without a seek bar only the time
                // text is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    isProgressShown();
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
			} else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped unless the title
				// currently shows the placeholder; a missing or empty text becomes the no_track
				// placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
                setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				// An error message takes the title slot; a null message leaves the title as it
				// was.
				String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Handles replies from the playlist manager service. The loaded or expanded playlist is read
     * from Radio78143_PlaylistManager.getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service adopts the new
                // playlist only if it has none or already holds the one this screen shows, so a
                // different playlist the service is playing is kept.
                boolean setPlayerPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setPlayerPlaylist = true;
                }
                // The stored repeat mode name defaults to OFF; an unknown stored name makes
                // valueOf throw.
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode loadedPlaybackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio78143_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playOrder = loadedPlaybackOrder;
                    // The service receives the new playlist, with its current position carried
                    // over, before the list redraws, so row indicators match what is playing.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    if (setPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isProgressShown();
                    updateNowPlaying();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        pauseTimeDisplay();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlayerPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setPlayerPlaylist = true;
                }
                // Unlike the loaded case, an expanded playlist starts with the default repeat mode
                // instead of the stored one, and is not saved here because expandPlaylist already
                // asks the manager to save after expanding.
                Playlist.RepeatMode loadedRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode loadedPlaybackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio78143_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playOrder = loadedPlaybackOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (setPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                // The refresh indicator stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Hide the loading indicator.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public void onItemSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * The group id of each entry is the action code read by onContextItemSelected, and the item id
	 * carries the row position so the handler knows which track was chosen.
	 */
	@Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only for rows with an item; otherwise a generic header is
            // used.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also requires a phone radio, as reported by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78143_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes resource array.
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
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Radio78143.REQUEST_WRITE_SETTINGS) {
            // Returning from the system settings screen: continue with the pending
            // ringtone request if the permission is now granted.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the write-settings permission the pending ringtone request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int view_id = v.getId();
        // Hands this screen's playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (view_id == R.id.play) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
				intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
            }
		} else if (view_id == R.id.pause) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(intent);
            }
		} else if (view_id == R.id.stop) {
			if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (view_id == R.id.prev) {
            // When the service is playing this playlist the service moves tracks; otherwise only
            // the local cursor moves and the list redraws, and with no playlist a toast is shown.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio78143.this, R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
		} else if (view_id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio78143.this, R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else if (view_id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as shuffled, so the button switches it to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view_id == R.id.indicator_repeat) {
            // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode currentMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (currentMode) {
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

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no row, so it and any group not listed below go to the base
        // class; a handled group returns true.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        // With write-settings permission the sound is set at once; otherwise the
                        // user is sent to the system settings screen and onActivityResult resumes
                        // the request.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, id);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, id);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        int error_id = -1;
                        if (playlist != null) {
                            // An unknown row index leaves selectedItem null and produces the
                            // could-not-get-item toast.
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String nowListeningText = buildListeningText(selectedItem);
                                // An empty share text is replaced by "listening to" followed by
                                // the station label.
                                if (nowListeningText.length() == 0) {
                                    String stationName = StationNames.getLabel(Radio78143.this, themeColor);
                                    nowListeningText = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
                            } else {
                                error_id = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error_id = R.string.error_no_playlist;
                        }
                        if (error_id != -1) {
                            Toast.makeText(Radio78143.this, error_id
                                    , Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
							// Only stores the item and opens the progress dialog; onPrepareDialog
							// starts the fetch for it.
							trackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_INFO);
                        }
                    }
					break;
                // Groups 14 and 15 both start the chosen track.
                case 14: // Play
                case 15:
                    playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean plistSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        // This reads as (plistSelected && isCurrentIndex(id)) ? true : false, so
                        // only the current track of the playlist the service holds is paused.
                        if (plistSelected && playlist.isCurrentIndex(id) ? true : false) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean plistSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (plistSelected && playlist.isCurrentIndex(id) ? true : false) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // If the row is the service's current track, the player is released and the cached
                // size is zeroed; for other rows only the cached size is zeroed, and only when the
                // cache service is bound.
                case 18: // Reset playback
                    if (audioService != null && playlist != null) {
                        boolean redraw = false;
                        boolean plistSelected = false;

                        plistSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (plistSelected && playlist.isCurrentIndex(id) ? true : false) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);

                            audioService.releasePlayer();

                            if (cacheService != null) {
                                String audioUri = playlist.getUri(id);
                                cacheService.setItemSize(audioUri, 0);
                            }

                            redraw = true;

                        } else if (cacheService != null) {
                            String audioUri = playlist.getUri(id);
                            cacheService.setItemSize(audioUri, 0);
                            redraw = true;
                        }

                        if (redraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Live streams and items that are not cacheable are skipped. The play request is
                // wrapped in a PendingIntent that the cache service fires after the download; it
                // also carries a PendingIntent that reloads the saved playlist file.
                case 11: // Download and queue for play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, so a new request does not match and reuse an
                                // earlier one built from an equal intent.
                                int serviceId = RequestCodes.next();
                                Playlist lastPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", id);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                                if (lastPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", lastPlaylist.id);
                                }
								playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78143_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio78143_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", loadPending);
                                PendingIntent playPending = PendingIntent.getService(this, serviceId,
                                        playIntent, 0);
                                if (playPending != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise the cache service is started with the DOWNLOAD
                                    // action and the autoplay extras.
                                    if (cacheService != null) {
                                        cacheService.queueDownload(selectedItem.uri, false, true, playPending);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", playPending);
                                        startService(intent);
                                    }
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service
										, Toast.LENGTH_LONG).show();
								}
                            }
                        }
                    }
                    break;
                // Downloads without autoplay, through the bound service or by starting the cache
                // service.
                case 12: // Download for play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, when unbound, by starting
                // the cache service with the DELETE action.
                case 19: // Delete downloaded file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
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
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78143_activity_title);

        // The controls layout must be inflated before the buttons are looked up. With an inflated
        // id of -1 the inflated view keeps its own id, and a null inflation result hides the stub.
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.radio_controls);
            view.setInflatedId(-1);
            View inflated = view.inflate();

            if (inflated == null) {
                view.setVisibility(View.GONE);
            }
        }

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
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getLabelId(this);
        }

		boolean gettingTrackInfo = false;

        // Restores the track-info state, status text and refresh flags written by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so re-creation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. The refresh indicator is shown only for expanding.
        if (Radio78143_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78143_track_types, R.array.Radio78143_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio78143_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78143_track_types, R.array.Radio78143_track_files);
            if (!playlistExpandable) {
                // The playlist is not expandable, so it is built directly from the resources.
                Playlist.PlaylistBuilder factory = new Playlist.PlaylistBuilder(this);
                factory.path = "Radio78143/radio_playlist_19";
                Playlist.PlaylistBuilder builder = factory.loadResources(this, R.array.Radio78143_track_files,
                        R.array.Radio78143_track_titles, R.array.Radio78143_track_descriptions,
                        R.array.Radio78143_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            } else {
                refreshNeeded = true;
				// The playlist is loaded with a maximum age of 0 when a details dialog or fetch is
				// being restored, otherwise 86400000 ms, which is 24 hours.
				long refreshInterval = showingTrackInfo || gettingTrackInfo ? 0 : 86400000;
				loadPlaylist(refreshInterval);
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 makes applyToolbarTheme take the icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
			// The details view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its rows and scroll view.
			case DIALOG_SHOW_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			// An indeterminate progress dialog shown while a details task runs.
			case DIALOG_GETTING_INFO: {
				dialog = new ProgressDialog(Radio78143.this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling abandons the fetch and removes the dialog so the next request
						// builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}
			default:
			dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced onto the toolbar with a share icon, or removed entirely.
        if (shareMenuAllowed) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed; a progress request
        // made before the menu existed is honoured now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu,false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * The pending details task is cancelled so its callback does not act on a destroyed activity.
     */
    @Override
    public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                consumed = true;

                Toast.makeText(Radio78143.this, R.string.no_current_track
                , Toast.LENGTH_LONG).show();

                break;
            // The shuffle choices leave consumed false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListState();

                expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.stop:
                consumed = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            // The share text comes from the service's now-playing text plus the current item's URI
            // when shareable, otherwise from the playlist's current item, and otherwise from the
            // station label.
            case R.id.share:
                consumed = true;

                String listeningToStr = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            ! nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningToStr = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningToStr.length() > 0) {
                            listeningToStr += " ";
                        }
                        listeningToStr += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToStr = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningToStr.length() == 0) {
                    String stationName = StationNames.getLabel(Radio78143.this, themeColor);
                    listeningToStr = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToStr);
                startActivity(shareIntent);
                break;
            default:
                break;
        }

        if (consumed) return consumed;

        return super.onOptionsItemSelected(item);
    }

	@Override
    public void onPause() {
        super.onPause();

        // Scroll position and player state are stored in the activity's preferences each time it
        // leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

	/**
	 * Runs on every showDialog, so the details dialog is refilled from the trackInfo fields each
	 * time it appears, including after re-creation.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Nothing is filled unless the dialog is meant to be showing and its view was
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
					titleText.setText(getString(R.string.track_has_no_title));
				} else {
					titleText.setText(trackInfoTitle);
				}
			}


			// Artist, album, year, stream info and description each follow the same rule: empty or
			// null hides heading, divider and text; otherwise all three are shown with the text
			// set.
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}


			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}


			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}


			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}


			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}

			} else {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the dialog has laid out its content;
					// scrolling earlier would have no height to scroll into.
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
			}
			return;

		} else if (id == DIALOG_GETTING_INFO) {
			// Picks the fetch: a live stream with a new URI uses StreamInfoTask2, a live stream
			// whose URI equals lastBadHtml shows empty metadata at once, an asset uses
			// AssetInfoTask, and anything else uses StreamInfoTask.
			final AudioItem selectedItem = trackInfoItem;
			if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
					if (isNewHtml(selectedItem.uri)) {
						trackInfoItem = selectedItem;
						StreamInfoTask2.OnCompleteListener loadCallback = new StreamInfoTask2.OnCompleteListener() {
							@Override
							public void taskComplete(StreamMetadata metadata) {
								showTrackInfo(selectedItem, metadata);
							}
						};
                        StreamInfoTask2 infoTask = new StreamInfoTask2(loadCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { selectedItem.uri });
                    } else {
                        showTrackInfo(selectedItem, StreamMetadata.empty());
                    }
                } else {
					trackInfoItem = selectedItem;
					AssetInfoTask.OnCompleteListener loadCallback = new AssetInfoTask.OnCompleteListener() {
						@Override
						public void taskComplete(StreamMetadata metadata) {
							showTrackInfo(selectedItem, metadata);
						}
					};
                    if (selectedItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(loadCallback);
						trackInfoTask = infoTask;
						try {
							String filename = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path is prefixed with the playlist folder when one is set;
							// for example folder "music" and URI "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(selectedItem, StreamMetadata.empty());
									}
								});
							}
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(loadCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] { selectedItem.uri });
                    }
                }
            } else {
				// No item to fetch, for example after a re-created progress dialog lost its item,
				// so the progress dialog is removed after this call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
		}
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Radio78143.REQUEST_RINGTONE:
                // The track comes from pendingTrackIndex, stored before the permission prompt; a
                // denied or empty result sets nothing.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Radio78143.REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Radio78143.REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, the pending request is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist the manager's stored status decides the action:
        // EXPANDED rebuilds the playlist, SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78143_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained object; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

		// The item is saved only while a fetch is pending, so its presence on restore means a
		// fetch was in progress.
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog shows; otherwise onCreate reads the
		// default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;

				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

	@Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so changes made in preferences take effect.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the guard stops a second
        // bind while one is pending or connected.
        if (!serviceConnected && !serviceBinding) {

            serviceBinding = true;

            Intent audioIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        // Each receiver is registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach it.
        if (audioServiceReceiver == null)  {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)  {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)  {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)  {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls right away if the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

	@Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio78143_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background sync is cancelled before the service references it reads are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when connected; both flags are reset so the next onStart binds again.
        if (serviceConnected) {

            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending time updates posted on the time view are removed so they do not run while
        // stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cleared so the next start looks the views up again and updateNowPlaying re-sets the
        // title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {

        // A primary of -1 means no colour, leaving the controls background as it is.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
        // Overrides the base class with no action.
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "listening to" text from the item's title with artist, album and year in parentheses,
     * then the shareable URI. For title "Song", artist "Band" and album "Hits" it gives "Song
     * (Band, Hits)"; with no title the URI alone is used, and a null item gives an empty title.
     */
    private String buildListeningText(AudioItem selectedItem) {
        String title = "";
        if (selectedItem != null && selectedItem.title != null && selectedItem.title.length() > 0) {
            String artist = selectedItem.artist;
            String album = selectedItem.album;
            String year = selectedItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            title = selectedItem.title;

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

            if (selectedItem.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += selectedItem.uri;
            }
        } else {
            if (selectedItem != null && selectedItem.uri != null && selectedItem.uri.length() > 0) {
                title = selectedItem.uri;
            }
        }
        // The result is always formatted through listening_to, even when the title is empty.
        return getString(R.string.listening_to, title);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 writing system settings needs no runtime grant, so the check returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Needs storage permission. Without it the system prompt is shown, preceded by an explanation
     * dialog when the platform asks for a rationale, and the answer resumes in
     * onRequestPermissionsResult with the pending values stored here.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is used as the permission request
                                // code so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Radio78143.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
        // code sets nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system screen for this package's write-settings permission; the user's return is
     * handled in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        int messageId;
        messageId = R.string.write_settings_permission_request;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(messageId), listener, cancelListener);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type; each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes telephony when the manager is unavailable; otherwise PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPlayingPlaylist() {
        // True only when the bound service holds the same playlist this screen shows.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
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
     * The mode goes to the service, the local playlist and the preferences, so it survives
     * restarts and is used when a playlist is loaded. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alertMessage) {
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

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }
    private void setPlaylistMode(Playlist.ShuffleMode playbackOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playbackOrder;
        }

        if (audioService != null) {
            // This local variable hides the field: it is the service's playlist, which may be a
            // different object from the one shown.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.playOrder = playbackOrder;
            }
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean visible) {
        // A visible request is honoured only while the service plays this playlist; otherwise the
        // play button is shown.
        if (visible) {
            visible = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Sets the playlist cursor, then sends PLAY to the service with that index. Nothing is sent
     * when there is no adapter, the row has no item, or the service is unbound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                // If the connection was lost, the service is bound again; otherwise the controls
                // are refreshed at once.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String eventType = "Radio";
        String name = eventType.toLowerCase();
        return name + "_event";
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isProgressShown() {
        return true;
    }

    private static boolean isNowPlayingShown() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Registers an empty playlist shell with the manager, then asks it to fill that playlist from
     * the resource arrays and save it to the playlist file afterwards; the result arrives as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78143_PlaylistManager.class);

        Playlist.PlaylistBuilder factory = new Playlist.PlaylistBuilder(this);
        factory.path = "Radio78143/radio_playlist_19";
        factory.type = Playlist.PlaylistType.AUTOMATIC;
        factory.playOrder = getPlaylistMode();
        factory.repeatMode = Playlist.RepeatMode.OFF;
        factory.id = getClass().getName();
        Playlist plist = factory.build();
        Radio78143_PlaylistManager.setCurrentPlaylist(plist);

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78143_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78143_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78143_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78143_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio78143);

            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // A pending autoplay starts only when the service is stopped, or paused on another
        // playlist, so a playing track is not interrupted; either way the request is consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the manager to read the playlist file, accepting it only up to the given age in
     * milliseconds; the reply is a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long refreshInterval) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.LOAD", null, this, Radio78143_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(intent);
    }
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78143.PlaylistManager.action.SAVE", null, this, Radio78143_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is given this activity's playlist as its current one before the save request
        // is sent.
        Radio78143_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1, meaning none, saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    private void restoreListScroll() {
        // Scrolls back to the row stored by saveListState, or to the top when none was stored.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preferences shared under this fixed name for repeat mode and shuffle mode.
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back in order to the stored mode, the local playlist's order, the service's order,
     * then SEQUENTIAL. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                result = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void startRefreshAnimation() {
        // With the menu item present the action view expands now; otherwise the request is kept
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Called before the comparison; what it prepares is defined in Playlist.
                Playlist.prepare();
                // When isEqualTo matches, the position search is skipped and only the playback state
                // below is copied across.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A different playlist in the service is left alone and the new one is not
                    // handed over.
                    if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The old current index is trusted only if it still points, in the new list, at
                    // the item the service reports as current. Otherwise the playing item is looked
                    // up in the new list, first as an item and then by URI.
                    int newPosition = oldPlaylist.getCurrentIndex();
                    // For example the service was on index 4 showing item X, and the reloaded list
                    // gained a row at the top so index 4 now holds another item; indexOf then
                    // finds X at 5, and 5 becomes the current index.
                    if (newPosition == -1 || !AudioItem.areSameItem(loadedPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newPosition = loadedPlaylist.indexOf(oldItem);
                            if (newPosition == -1) {
                                newPosition = loadedPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(newPosition)) {
                        loadedPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // The new playlist carries the service's playback state so row indicators stay
                // correct.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTimeDisplay() {
        // The blink controller starts only when the time view exists.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseTimeDisplay() {
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, and progress and time both return to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileAvailable(String path) {
        // True only when the cache service is bound, the path is non-empty and the file it maps to
        // exists.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Refreshes seek bar and time, then reposts itself every 1000 ms while the service is playing;
     * once playback stops it does not repost. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isProgressShown();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible, which makes it blink while
     * the controller runs.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    /**
     * A value of -1 takes the icon colour from the toolbar theme's foreground; the accentColor
     * field then becomes the theme background computed against that colour. The play, pause and
     * stop icons and both text views are tinted with iconColor.
     */
    private void applyToolbarTheme(int accentColor) {

        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = accentColor;
            }
        } else {
            iconColor = accentColor;
        }
        this.accentColor = iconColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mTextView = (TextView) findViewById(R.id.track_title);
        if (mTextView != null) {
            mTextView.setTextColor(iconColor);
        }
        mTextView = (TextView) findViewById(R.id.time_current);
        if (mTextView != null) {
            mTextView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateNowPlaying() {
        // Only acts while the service plays this playlist.
        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is set only when the view is not cached yet, which is the state after
                // onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionStr = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(positionStr);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps a single updater chain even if this runs several times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	private boolean isNewHtml(String uri) {
        // True for any non-null URI other than lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, which is read here.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();

            serviceConnected = true;

            isProgressShown();
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                pauseTimeDisplay();
            }

            if (playlist != null && audioService != null) {
                Playlist lastPlaylist = audioService.getPlaylist();

                // An empty service receives this playlist. If the service holds the same playlist,
                // its copy replaces the local one so both share the cursor and state.
                if (lastPlaylist == null || lastPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(isAutoPlayEnabled());
                } else {
                    if (playlist.isSamePlaylist(lastPlaylist)) {
                        playlist = lastPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(lastPlaylist);
                        }
                    }
                }
                isAutoPlayEnabled();

                // A pending autoplay from the launch intent, or a request for track 0, runs now
                // that the service exists.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connecting, the cache service switches to the shared cache file and merges this
            // screen's private cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            cacheService.switchFile(CACHE_FILENAME);

            cacheService.mergeCacheFile(PRIVATE_CACHE_FILENAME);

            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
            isAutoPlayEnabled();
        }
    };

	/**
	 * Reconciles cache entries with the files that exist and with what the service plays. The
	 * activity field must be set before execute, because doInBackground reads it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio78143 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean wasUpdated = false;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {

                boolean hasWifi = NetworkState.canUseExternalCache();
                boolean hasNetwork = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so no row
                    // counts as the playing one.
                    AudioItem lastAudio = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameItem(lastAudio);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // An entry marked external loses the mark when canUseExternalCache
                                // is false or its file is gone; a DOWNLOADED entry gains the mark
                                // if the file is usable, otherwise drops to NONE.
                                if (cacheItem.inExternalCache) {
                                    if (!(hasWifi && activity.isCachedFileAvailable(cacheItem.externalFileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        wasUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once downloads are allowed;
                                // PLAYING or STREAMING entries that are no longer current become
                                // STOPPED.
                                if (hasNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (! samePlaylist || !isPlaying)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    wasUpdated = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    wasUpdated = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    wasUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the external-cache marks and DOWNLOADED
                    // states are reconciled.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i ++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    if (hasWifi && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return wasUpdated;
        }

        @Override
        protected void onPostExecute(Boolean wasUpdated) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && wasUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * Can be called from a task callback; the fetch state is cleared at once and the dialog work
	 * is posted to the UI thread.
	 */
	private void showTrackInfo(final AudioItem selectedItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog opens, with the
                    // scroll reset to the top.
                    removeDialog(DIALOG_GETTING_INFO);
                    applyTrackInfo(selectedItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem selectedItem, StreamMetadata metadata) {
        String shoutcastInfo;
        // Metadata that is null or is the object StreamMetadata.empty returns here leaves only the
        // item title and no stream block.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty server title is added below the item title after a blank line.
            trackInfoTitle = metadata.getServerTitle().length() > 0
                    ? selectedItem.title + newline + newline + metadata.getServerTitle() : selectedItem.title;
            // The stream block lists online or offline status, current and unique listeners, peak,
            // maximum and bitrate, one per line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = selectedItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // These rows are cleared so the dialog hides them; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = selectedItem.description;
    }

    /**
     * Dialog ids used with showDialog and removeDialog.
     */
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_INFO = 3;

    /**
     * Codes 1 to 3 identify the sound type both in pendingRequestCode and as permission request
     * codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File names passed to the playlist manager and the cache service.
     */
    private final static String PLAYLIST_FILENAME = "Radio78143_playlist.json";
    private final static String CACHE_FILENAME = "audio_cache.dat";
    private final static String PRIVATE_CACHE_FILENAME = "Radio78143_cache.dat";
}
