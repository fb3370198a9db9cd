/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives a separately
 * running audio service by sending it start-service intents while reading its state through a
 * binding. In onStart it binds that service and registers three local broadcast receivers, one
 * each for player status, ringtone results and playlist-manager results; onStop unbinds and
 * unregisters all of them. The playlist is built directly from resource arrays, or, when it is
 * expandable, a playlist manager service loads or expands a JSON file and announces the result by
 * broadcast. After that result the list, the service's copy and the saved file are brought in
 * line. Context-menu actions cover track-info dialogs, sharing, cache downloads and setting
 * ringtone-type sounds, which first pass write-settings and storage permission checks.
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
 * Acts as the list adapter's click and context-menu listener, so each row calls back into
 * onItemSelected and populateContextMenu with its position. That position is then used as a
 * playlist index everywhere in this class.
 */
public class Radio78127 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sInitialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It is null until it is built from resources or delivered by the
     * playlist manager. It can be swapped for the service's copy in onServiceConnected or for the
     * manager's copy in PlaylistManagerReceiver, so most methods null-check it.
     */
    private Playlist playlist;
    /**
     * Tracks the cache connection: true between its connect and disconnect callbacks.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy; every use is
     * guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Most cache actions test it and, when it is null, fall back to
     * starting AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The options menu's refresh item. It is kept only when needRefresh is set; while it is null,
     * startRefreshAnimation records the request in progressWhenReady instead.
     */
    private MenuItem refreshItem;
    private CacheSyncTask cacheSyncTask; // Updates visible list to reflect cache state
    /**
     * Stays -1 until onCreate resolves it through StationNames.getLabelId; it is then used to look
     * up the station label for share messages.
     */
    int themeColorId = -1;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared against the
     * no_track string when playback stops.
     */
    private String statusText;
    private PlaylistLoader cacheLoader;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0. It is reset to false in
     * onCreate and after each use.
     */
    private boolean startPlayOnLoad;
    private boolean retaining;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Together with pendingRequestArg, holds the requested sound type and the row position while a
     * permission dialog, a system permission request or the settings screen is open. A value of -1
     * means nothing is pending, and both are reset after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * True while the track-info dialog is open. It is saved across recreation, and in onCreate it
     * makes the playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Initial colours for the control icons and text; applyToolbarTheme replaces them when the
     * toolbar theme or swatch supplies one.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called. Checking both keeps onStart from binding a second time before the
     * first connection arrives; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu: with these defaults, only the share entry is offered,
     * and the matching group cases in onContextItemSelected also check these flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Binding callback for the audio service; it reconciles playlists and then runs any autoplay
     * that is still pending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference field, whose get() can return
            // null, so the checks below test audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            updateNowPlaying();
            // A service that is already paused on this playlist makes the time display start
            // blinking straight away, which matches what a Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            // When the service already holds a non-empty copy of this same playlist, that copy is
            // adopted so the activity and the service share one object with its current index and
            // state. When the service has no playlist, or an empty one, ours is handed over. When
            // it holds a different non-empty playlist, neither side changes here.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        // The service already holds this playlist; show its copy
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }
                // An index from the launching intent takes precedence over startPlayOnLoad, and
                // each is used only once. Example: launched with AutoPlayTrack 2, so playTrack(2)
                // runs, then autoPlayIndex returns to -1 and startPlayOnLoad to false.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Binding callback for the cache service: on connect it calls switchFile and then
     * mergeCacheFile, in that order, with the two cache file names; on disconnect it also drops
     * cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio78127_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * The track-info dialog's text fields. onSaveInstanceState saves them and onCreate restores
     * them, so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Compared by isDifferentHtml against a stream URI; it is restored from and saved under the
     * "LastBad7Html" key. It is volatile so that reads from other threads see the latest value.
     */
    volatile String lastHtml;
    /**
     * The item whose information is being fetched. When it is non-null as
     * DIALOG_GETTING_TRACK_INFO is prepared, that fetch starts; it is saved as a parcelable so the
     * fetch can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch that is currently running; it is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The three sound request codes serve both as keys for setAsWithPermission and as permission
     * request codes, so onRequestPermissionsResult can map the code straight back to a
     * RingtoneManager type. Code 50 identifies the return from the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_SHARE_SETTINGS = 50;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Records the request, then takes one of three paths: it shows a rationale dialog, asks the
     * system for storage permission, or, when permission is already granted, sets the sound at
     * once. The first two paths finish later in onRequestPermissionsResult.
     */
    private void setAsWithPermission(int request, int position) {
        pendingRequestCode = request;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case Dialog.BUTTON_POSITIVE:
                                                        // The click handler runs after this method has
                                                        // returned, so it reads the request code from the
                                                        // field rather than from the parameter. The
                                                        // permission result then arrives under that same
                                                        // code.
                                                        ActivityCompat.requestPermissions(Radio78127.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                                        break;
                                                    case Dialog.BUTTON_NEGATIVE:
                                                    default:
                                                        pendingRequestCode = -1;
                                                        pendingRequestArg = -1;
                                                        break;
                                                }
                                            }
                                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // The system reports the user's answer to onRequestPermissionsResult under this
                // request code, and the row position waits in pendingRequestArg until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            // Maps the request to a sound type; for example, request 2 with position 5 becomes
            // setRingtone(5, TYPE_NOTIFICATION). Any other code does nothing, but the pending
            // values are still cleared.
            switch (request) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * dismissal by back or by touching outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isNotPhoneDevice returns true when there is no telephony service or when the phone
            // type is anything other than PHONE_TYPE_NONE, so the ringtone entry also needs that
            // result.
            if (ringtoneEnabled && isNotPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78127_activity_title);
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
        // Class names of the possible parent activities come from the resource array
        // activity_000_classes.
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
        if (requestCode == REQUEST_SHARE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setAsWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the activity's playlist to the service and starts at its current index, or
                // at 0 when there is no playlist. The player type is sent both on the service
                // field and as an extra.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int startIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next behave differently depending on the service. When the service
                // is playing this playlist, it moves the track. Otherwise only the activity
                // playlist's current index moves and the list is redrawn, and no playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the mode through getPlaybackMode, so the stored preference wins over the
                // playlist's field. Only SEQUENTIAL turns into SHUFFLE; any other mode turns into
                // SEQUENTIAL.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Without a playlist the mode counts as OFF, so a press still stores ONE_TRACK in
                // preferences and tells the service.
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
     * Asks the playlist manager to load the JSON playlist file, no older than maxAgeMS. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and a failed load leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.action.LOAD", null,
                this, Radio78127_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78127_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                // Without write-settings permission, the user is sent to the settings screen
                // first, and onActivityResult later re-enters setAsWithPermission. With it, the
                // storage-permission step runs now. Groups 2 and 3 follow the same path.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2: // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case 3: // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    // The message stays null when there is no playlist or no item, so only a toast
                    // appears and nothing is shared. An empty description falls back to the
                    // station label.
                    String message = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getLabel(this, themeColorId));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (message != null) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog for
                        // that dialog is what starts the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded. The play
                    // intent carries the row index, player type, playlist id, manager prefix,
                    // title and a PendingIntent that reloads the playlist file, so the service can
                    // restore this playlist when the download finishes and the intent fires.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent is handed to the download so the track starts once it is cached
                        int id = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent audIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                        audIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
                        audIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            audIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78127_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio78127_PlaylistManager.createLoadIntent(this, "Radio78127_playlist.json");
                        audIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, audIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same PendingIntent as its autoplay intent.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // The same download as group 11, but with autoplay off and no play intent; the
                    // same rule on cacheable and live-stream items applies.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both start the chosen row, just like a tap on it.
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // row is its current track; otherwise the selection is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // When the row is the service's current track, the player is released and, if
                    // the cache service is present, the row's cache flag is cleared. For any other
                    // row only the flag is cleared, and only with a cache service. The list is
                    // redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setItemFlag(playlist.getUri(position), false);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemFlag(playlist.getUri(position), false);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Delete from cache
                // Deletes the row's cached file, directly through the bound cache service or else
                // through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78127_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int resource = R.layout.radio_controls;
            stub.setLayoutResource(resource);
            // An inflated id of -1 (View.NO_ID) tells the ViewStub not to overwrite the id of the
            // inflated layout's root.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE); // Don't leave an empty View taking up space
            }
        }
        // Button fields are filled lazily and null-checked, because the inflated layout may lack
        // any of them.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showing = false;
        // -1 means the station label id has not been resolved yet, so the lookup happens once per
        // instance.
        if (themeColorId == -1) {
            themeColorId = StationNames.getLabelId(this);
        }
        // A saved pendingTrackItem counts as showing track info, so the playlist below is loaded
        // with a maximum age of 0.
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showing;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showing = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only when there is no saved state. A recreated instance keeps
        // the default -1 and so does not start the track a second time.
        if (null != intent && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayOnLoad = false;

        // If the manager is idle, the playlist is either requested from it (expandable) or built
        // here from the four resource arrays and shown at once. If the manager is already loading,
        // no new request is sent; the result arrives through the receiver registered in onStart.
        if (!Radio78127_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78127_track_types, R.array.Radio78127_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the playlist in the background
                loadPlaylist(showingTrackInfo || showing ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78127/radio_playlist_20";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Radio78127_track_files, R.array.Radio78127_track_titles, R.array.Radio78127_track_descriptions, R.array.Radio78127_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these two flags keep their values from the saved state; they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78127_track_types, R.array.Radio78127_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio78127_PlaylistManager.isExpanding(this)) {
                // The manager is still expanding, so the refresh animation is requested again; it
                // is deferred through progressWhenReady until the menu exists.
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation(); // Remember initial rotation
        }
        // An action of -1 makes applyToolbarTheme take the control colour from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the pending item and
                // removes the dialog, so the next showDialog builds a new one. This happens only
                // while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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
        if (needRefresh) {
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

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate filled.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentMessage = audioService.getNowPlayingText();
                    if (currentMessage != null && currentMessage.length() > 0 && !currentMessage.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentMessage);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentTrackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getLabel(this, themeColorId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, and
                // refreshList restores it.
                saveScroll();
                expandPlaylist();
                handled = true;
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices leave handled false, so super.onOptionsItemSelected is also
                // consulted. The repeat choices count as handled only when a playlist exists.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Can be called from fetch callbacks off the UI thread, so the dialog work is posted to the
     * handler. The title gets the server title after a blank line; for example, "X" and "Y" give
     * "X", two line separators, then "Y". The status, listener and bitrate lines fill the stream
     * field. The artist, album and year fields are cleared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    String info = "";
                    // The metadata is compared by reference with the instance
                    // StreamMetadata.empty() returns; in that case only the item's title is used
                    // and the stream field stays empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        trackInfoTitle = (metadata.getServerTitle().length() > 0 ?
                                item.title + nl + nl + metadata.getServerTitle() :
                                item.title);

                        info = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        info += nl;
                        info += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        info += nl;
                        info += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        info += nl;
                        info += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        info += nl;
                        info += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Called here with the item's URI; the result is not used.
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Saves the list's scroll position and player state each time the activity leaves the
        // foreground.
        super.onPause();
        saveScroll();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);

                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling waits for a posted runnable so the restored offset is
                                // applied after the new description has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // For a live stream, a URI different from lastHtml starts a StreamInfoTask2
                    // fetch. An equal URI shows the dialog at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isDifferentHtml(item.uri)) {
                            pendingTrackItem = item;
                            Radio78127_AudioItemSourceCallback callback = new Radio78127_AudioItemSourceCallback(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio78127_AudioItemInfoCallback callback = new Radio78127_AudioItemInfoCallback(this, item);
                        // Assets are opened within the playlist's folder when it has one; for
                        // example, folder "radio" and URI "a.mp3" open "radio/a.mp3". If the file
                        // cannot be opened, the pending state is cleared and an error runnable is
                        // posted.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String name = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio78127_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // There is no pending item, which happens when the dialog is re-prepared after
                    // the fetch ended, so a no-track runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio78127_NoTrackRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pstat = Radio78127_PlaylistManager.loadStatus(this);
            if (pstat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pstat == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining becomes true when the activity hands over a non-configuration instance, and
        // onPause sets it back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the preferred playback mode ("Stream" or "Download")
        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager
                        .registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager
                        .registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter statusIntentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio78127_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbind from service; this counts as an
            // endpoint, but not an explicit stop
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (timeView != null) {
            timeView.removeCallbacks(progressRunner);
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();

        if (blinkRunner != null) {
            blinkRunner.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The last toolbar swatch colour, also applied as the background of the controls.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int action) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(action);
    }

    /**
     * With -1, the control colour is the foreground colour of the toolbar_theme context when that
     * attribute exists; otherwise the given colour is used. It is then applied as an SRC_IN colour
     * filter to the buttons and as the text colour of the title and time.
     */
    private void applyToolbarTheme(int action) {
        int toolbarTheme;
        if (action == -1) {
            int controlResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (controlResId != 0) {
                action = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, controlResId));
                controlColor = action;
            }
        } else {
            controlColor = action;
        }

        controlTint = controlColor;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint comes from the themed background colour, with controlColor passed as the
            // second argument.
            controlTint = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the content ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives the display name for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String rbuff = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rbuff = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                rbuff = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rbuff = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return rbuff;
    }

    /**
     * Checks in this order: external storage is mounted, a playlist exists, the index is valid
     * with an item, and the item is not a live stream. A ringtone additionally needs
     * isNotPhoneDevice to return true. SetRingtoneService then receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isNotPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts the
     * service, which writes it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.action.SAVE",
                null, this, Radio78127_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78127_playlist.json");
        Radio78127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns false for null or for a value equal to lastHtml, and true otherwise. Example:
     * lastHtml null and URI "u" give true.
     */
    private boolean isDifferentHtml(final String html) {
        if (html == null)
            return false;
        if (html.equals(lastHtml))
            return false;
        return true;
    }

    // Whether the cached copy of a file is present on disk
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and all other states return false.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the telephony service is missing or when the device reports any phone type
     * other than PHONE_TYPE_NONE.
     */
    private boolean isNotPhoneDevice() {
        TelephonyManager tman = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Keeps the request pending while the system write-settings screen for this package is open.
     * The answer comes back through onActivityResult under REQUEST_SHARE_SETTINGS; refusing in the
     * dialog clears the pending values.
     */
    private void requestWriteSettings(int request, int position) {
        pendingRequestCode = request;
        pendingRequestArg = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case Dialog.BUTTON_POSITIVE:
                                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                Uri packageUri = Uri.parse("package:net.mivorio.dev260045.app406796");
                                                permIntent.setData(packageUri);
                                                startActivityForResult(permIntent, REQUEST_SHARE_SETTINGS);
                                                break;
                                            case Dialog.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingRequestArg = -1;
                                                break;
                                        }
                                    }
                                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
     * activity's own getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * The playlist's current index moves first, even when nothing else happens. The track starts
     * only when the adapter has an item there and the service is present.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(
                position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
                startService(intent);
                // updateNowPlaying sets the title only while titleView is null, so clearing it
                // here makes the new track's title appear.
                titleView = null;
                // If the binding is not yet done, the play intent doubles as the bind intent;
                // otherwise the display is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view, or, while the menu has not been created, marks the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds a space and
     * the URI when the item's URI is shareable, and wraps the result in listening_to. Example:
     * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". An item without a
     * title contributes its URI alone.
     */
    private String describeTrack(final AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                message = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    message += " (";
                    if (haveArtist) {
                        message += artist;
                        if (haveAlbum) {
                            message += ", " + album;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            message += album;
                            if (haveYear) {
                                message += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                message += year;
                            }
                        }
                    }
                    message += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0)
                        message += " ";
                    message += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Shows the position and posts itself again every 1000 ms while the service is playing. A
     * position of -1 shows "0:00". The seek bar is the poster when present, and the time view
     * otherwise.
     */
    private Runnable progressRunner = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only when the service is playing this playlist. Pending runner posts are removed before
     * posting again, so only one one-second chain runs from here.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.removeCallbacks(progressRunner);
                            timeView.postDelayed(progressRunner, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. After any state change
     * the list is redrawn so the row states match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // The STATE extra must match a PlaybackState constant name exactly, because
                // Enum.valueOf throws for any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Audio will be starting soon, so make sure pause button is visible
                        updatePlayPauseButtons(true);
                        // Stop blinking and keep the time display visible
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Make sure the play button is visible
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Stopped:
                        // Reset seek bar and text
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeView != null) {
                            blinkRunner.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when missing; the seek bar moves only
                    // if it has been looked up.
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped: drop any stale now-playing message
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, because the first test excludes TRACK_CHANGED;
                // the error message replaces the title when present.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Looks up the time view on first use, so it works before any other code has set timeView.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Each run flips the time view's visibility. Since blinkVisible starts false, the first run
     * hides it.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so posted runnables
     * touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * statusText is updated even when the title view cannot be found, so the text survives for
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Pause is shown only when the player is playing and the service holds this playlist; exactly
     * one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // Show pause if playing, play if not
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int vis = (showPause ? View.GONE : View.VISIBLE);
            playButton.setVisibility(vis);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int vis = (showPause ? View.VISIBLE: View.GONE);
            pauseButton.setVisibility(vis);
        }
    }

    /**
     * A single Toast is reused, so each new message replaces the one on screen instead of queueing
     * behind it; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Resolves the mode from the stored PLAYLIST_MODE, then the playlist's playOrder, then the
     * service's play order, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode stat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                stat = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (stat == null) {
            if (playlist != null) {
                stat = playlist.playOrder;
            } else if (audioService != null) {
                stat = audioService.getPlayOrder();
            } else {
                stat = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return stat;
    }

    private static String getEventPrefix() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache states with the playlist rows in the background and returns whether
     * anything was written; onPostExecute then redraws the list. owner is read without a null
     * check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio78127 owner;
        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean online = NetworkState.isConnected();
                boolean autoDownload = NetworkState.canDownload();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, currentTrack is the empty item, so
                    // isSameItem matches no row and no row is marked as playing.
                    AudioItem currentTrack = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = owner.playlist.size();
                    for (int i = 0; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String streamURL = item.uri; // Map to cache ID
                            boolean match = item.isSameItem(currentTrack);
                            // Items in the external cache lose their flag unless the device is
                            // online and the file exists. Downloaded items gain the flag under the
                            // same condition and otherwise go back to NONE. QUEUED items download
                            // when auto-download is allowed, and PLAYING or STREAMING items that
                            // are no longer current become STOPPED.
                            if (owner.cacheService.hasItem(streamURL)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(streamURL);
                                if (cacheItem.inExternalCache) {
                                    if (!(online && owner.isCacheFileAvailable(cacheItem.externalFileName))) {
                                        owner.cacheService.setItemFlag(streamURL, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && owner.isCacheFileAvailable(cacheItem.externalFileName)) {
                                        owner.cacheService.setItemFlag(streamURL, true);
                                    } else {
                                        owner.cacheService.setItemState(streamURL, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState oldState = cacheItem.state;
                                if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !match) {
                                        // Items that were in progress and now aren't
                                        owner.cacheService.setItemState(streamURL, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of this playlist is then marked STREAMING, PLAYING
                            // or PAUSED to match the service.
                            if (playingThisPlaylist && match) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(streamURL, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(streamURL, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(streamURL, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability pass runs. The continue statements
                    // skip rows that need no write, so changed becomes true only when a flag or
                    // state was set.
                    int listSize = owner.playlist.size();
                    for (int i = 0; i < listSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String streamURL = item.uri; // Map to cache ID
                            if (owner.cacheService.hasItem(streamURL)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(streamURL);
                                if (cacheItem.inExternalCache) {
                                    if (online && owner.isCacheFileAvailable(cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(streamURL, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && owner.isCacheFileAvailable(cacheItem.externalFileName)) {
                                        owner.cacheService.setItemFlag(streamURL, true);
                                    } else {
                                        owner.cacheService.setItemState(streamURL, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts for loaded, not loaded, expanded, saved and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||, so the service is updated only when it exists and its
                // playlist is null or the same as the one shown before the swap.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Repeat comes from the stored REPEAT_MODE and shuffle from getPlaybackMode on
                // every load, so a loaded file never dictates either mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                // The loaded playlist replaces ours, is carried over to the service by
                // syncServicePlaylist, is shown, and is saved again; the service's player type is
                // then set, and the display and blinking are brought up to date.
                Playlist loaded = Radio78127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
                return;
            }
            // A failed load falls back to expanding the playlist from resources.
            if ("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // After an expansion, repeat is reset to OFF instead of being read from preferences,
            // and no save is sent because the expansion asked the manager to save. The refresh
            // animation stops even when no playlist came back.
            if ("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loaded = Radio78127_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; PLAYLIST_SAVED needs no action. The animation stops
                // only for ERROR_EXPANDING, and the STATUS extra must name a PlaylistStatus
                // constant.
                String status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pstat = PlaylistStatus.valueOf(status);
                    if (pstat == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a reloaded copy of its playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points, in the new
                    // list, at the service's current item. Otherwise the item is looked up in the
                    // new list, first as the same item and then by URL. An index that cannot be
                    // found (-1) leaves the new list's current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 3 now points at another item in the new list,
                    // so the current item is looked up; if it is found at 5, the new list's
                    // current index becomes 5.
                    if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list's rows show the same
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean ans = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ans = Settings.System.canWrite(this);
        }
        return ans;
    }

    /**
     * Applies the mode to the service and to the playlist and stores it under REPEAT_MODE, which
     * PlaylistManagerReceiver reads on every load. The menu passes a null label, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String label) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    /**
     * Sets the order on both the activity's playlist and the service's, which may be the same
     * object, then stores it under PLAYLIST_MODE so getPlaybackMode picks it up first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    private void expandPlaylist() {
        // Start a service task to expand the playlist
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78127_PlaylistManager.class);

        // An empty playlist with this activity's path and id goes into the manager's static slot
        // before the service starts. The intent then sends the four resource array ids, asks for a
        // save afterwards, and the result comes back as PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.path = "Radio78127/radio_playlist_20";
        plBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        plBuilder.playOrder = getPlaybackMode();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.id = getClass().getName();

        Radio78127_PlaylistManager.setCurrentPlaylist(plBuilder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78127_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78127_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78127_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78127_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78127_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio78127));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. autoPlayIndex is consumed either way, while startPlayOnLoad stays
                // unchanged when it was false.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!startPlayOnLoad) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            startPlayOnLoad = false;
        }
    }

    /**
     * -1 means no autoplay; onCreate sets it from the AutoPlayTrack extra on a fresh start, and it
     * is consumed by refreshList or onServiceConnected, whichever runs first with a service and
     * playlist.
     */
    private int autoPlayIndex = -1;
    /**
     * Holds the display rotation captured in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
}
