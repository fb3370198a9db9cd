/*
 * Shows a playlist of audio items in a RecyclerView and drives playback through a bound
 * AudioService. Tapping a row or the play, pause, stop, previous and next controls sends intents
 * to that service. The playlist is built straight from string-array resources, or, when it is
 * expandable, comes from a separate playlist-manager service that loads, expands and saves it to a
 * JSON file and answers with local broadcasts. onStart binds the audio service and registers three
 * local receivers, onStop saves, unbinds and unregisters, and the service connection reconciles
 * the activity's playlist with the one the service already holds. A long-press menu adds a track
 * info dialog fetched by background tasks, setting a track as ringtone, notification or alarm
 * sound after permission checks, sharing, and cache download, release or delete requests.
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
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener; refreshList passes this activity in all three roles when
 * it builds the PlaylistAdapter.
 */
public class Radio78089 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Named preference file that holds the PLAYLIST_MODE and REPEAT_MODE strings written by
     * setShuffleMode and setRepeatMode. List scroll position and player state go to the activity's
     * own getPreferences(0) file instead, so the two are separate stores.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.AudioActivity";
    /**
     * Path given to every Playlist built here: the resource-built list in onCreate and the
     * template list handed to the playlist manager before expanding.
     */
    private static final String PLAYLIST_KEY = "Radio78089/radio_playlist_2";
    /**
     * Name of the JSON file the playlist manager loads from, saves to and writes after expanding;
     * the same name goes into each load, expand and save intent and into buildLoadIntent, so
     * changing it here moves all four.
     */
    private static final String PLAYLIST_FILE = "Radio78089_playlist.json";
    /**
     * Merged into the cache service's data right after that service is switched to
     * "audio_cache.dat", in cacheServiceConnection.
     */
    private static final String CACHE_FILE = "Radio78089_cache.dat";
    /**
     * Managed dialog ids for showDialog and removeDialog: the wait dialog's onPrepareDialog starts
     * the metadata fetch, and showTrackInfo later removes it and shows the info dialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_INFO_WAIT = 3;

    private static boolean defaultFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * reads it to decide whether it must bind first.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the connection made through cacheServiceConnection; the menu and sync code test
     * audioCacheService itself for null.
     */
    private boolean cacheServiceBound;
    /**
     * Set before each bindService call so onStart and playTrack do not issue a second bind while
     * one is outstanding; onStop clears it only when serviceBound is true.
     */
    private boolean bindPending = false;
    /**
     * Last text passed to setTrackTitle; saved as StatusText so the title survives recreation, and
     * read by the Stopped handling to tell a cleared title from the no-track text.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Set true when the framework retains a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean configurationChanging;
    /**
     * True when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady so a
     * recreated activity replays it too.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist the manager must expand; it selects the load
     * path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshList that sees both a playlist and a
     * service starts track 0 and clears it; onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheRequest;
    /**
     * Running cache sync task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reloaded from PodcastPreferences on every onStart, so a mode change made elsewhere takes
     * effect when the screen returns.
     */
    private PlayerMode downloadMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Flipped by each blink step; because it starts false, the first step hides the time and the
     * next one shows it again.
     */
    private boolean timeVisibleToggle = false;
    private int swatchColor;
    /**
     * Starting tint for the controls; onCreate's applyThemeColor(-1) replaces it from the toolbar
     * theme when that theme attribute resolves.
     */
    private int controlColor = -536870913;
    private int controlAccentColor = -536870913;
    /**
     * Feature switches for the long-press menu: populateContextMenu adds the ringtone,
     * notification, alarm and share entries only when their switch is on, and
     * onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    /**
     * Keeps the share action in the options menu when true; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean shareAllowed = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected and refreshList first runs with both a playlist
     * and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means not yet set. onCreate fills it from StationNames.getLabelId, and the share
     * fallback text passes it to StationNames.getLabel.
     */
    int colorScheme = -1;

    /**
     * onCreate configures it without a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view: captured in onSaveInstanceState, restored
     * from the bundle and applied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it
     * to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; setTrackInfo fills them, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog hides any optional section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set when the wait dialog is requested and cleared by
     * showTrackInfo or a failure. A non-null value is saved as GettingTrackInfo, and a restored
     * one makes onCreate load the playlist with max age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch for the info dialog; cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI compared by isNewHtml: when a live item's URI equals it, onPrepareDialog skips
     * the network query and shows empty metadata. It is restored from and saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; its OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    // Used to post track info dialog updates
    private final Handler handler = new Handler();

    // Permission request and track waiting for a ringtone, notification or alarm sound
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode holds 1, 2 or 3 for ringtone, notification or alarm, matching the
     * long-press group ids, and permissionTrackIndex holds the playlist position; both go back to
     * -1 once the request is done, refused or cancelled.
     */
    private int permissionTrackIndex = -1;

    /**
     * Runs when the bindService from onStart or playTrack connects: it records the service,
     * refreshes the controls and reconciles the activity's playlist with the one the service holds
     * before any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through its reference field; the code below still
            // checks audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();

            // Marked bound before playTrack runs further down, so playTrack does not try to bind a
            // second time.
            serviceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackState();

            // A service already paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Example: the service still plays this playlist from an earlier visit, so the
            // activity adopts the service's copy with its current index and the adapter shows that
            // copy. With no service list, or an empty one, the service receives the local list
            // instead. A different non-empty service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service plays the same playlist, use the service's copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No service playlist, so give it the local one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(isCacheEnabled());
                }
                isCacheEnabled();
                // An AutoPlayTrack index wins over startPlaybackPending; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service: on connect it points the service at "audio_cache.dat" and
     * then merges this activity's cache file into it; on disconnect it clears the flag and the
     * pending request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();

            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILE);
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
            isCacheEnabled();
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run toggles the time view between visible and invisible; the controller decides
            // when runs happen, and stopTimeBlink forces the view back to visible.
            if (currentTimeView != null) {
                int visible = timeVisibleToggle ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visible);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself after 1000 ms only while the service reports playing, so the chain ends
        // by itself on pause or stop; updatePlaybackState removes a queued copy before posting, so
        // a second chain is not queued on the time view.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from the service means no position yet and is shown as 0:00; any other
                    // value sets the bar and is formatted by TimeFormatter for the text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio78089.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeDisplayEnabled();
                // Without a seek bar only the time text is updated, and the repost is queued on
                // currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio78089.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * joined by commas with empty parts skipped, then the item's URI when hasShareableUri allows
     * it. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
     * With no title only the URI is used. The result always goes through the listening_to format
     * string, even when the built text is empty.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only the title when all three extra fields are empty, so no empty parentheses
                // appear.
                if (!haveAlbum && !haveArtist && !haveYear) {
                    listeningText = title;
                } else {
                    listeningText = title + " (";
                    if (haveAlbum) {
                        listeningText += album;
                        if (haveArtist)
                            listeningText += ", " + artist;
                        if (haveYear)
                            listeningText += ", " + year;
                    } else if (haveArtist) {
                        listeningText += artist;
                        if (haveYear)
                            listeningText += ", " + year;
                    } else if (haveYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }
                // If the item is a URL, add it
                if (item.hasShareableUri()) {
                    // A space separates the URI from any preceding text.
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String itemText = item.uri;
                if (itemText != null && itemText.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * True only when the service is connected, a local playlist exists and isSamePlaylist matches
     * it to the service's list; the control updates and the service broadcast handling depend on
     * this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * MODE_PRIVATE store named by PREFS_NAME.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having phone service; only a reported PHONE_TYPE_NONE
     * rules ringtones out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step when the app may not write system settings: it records the pending request, asks
     * the user, and on OK opens the system write-settings screen for this package with request
     * code 50, which onActivityResult continues. The negative button, any other button value or
     * cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    /**
     * Second step of setting a sound. With storage write permission already granted it calls
     * setRingtone at once for code 1, 2 or 3 (other codes do nothing) and clears the pending
     * request. Otherwise it explains and then asks, or asks straight away, and
     * onRequestPermissionsResult finishes with the saved track index.
     */
    private void handleSetSoundRequest(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // Verify permissions
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) { // no permission
            // The rationale dialog is shown only when the system says an explanation is due; its
            // OK button requests the permission with the stored code.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the field rather than the parameter because this
                                        // runs later from the dialog; both hold the same value
                                        // unless another request has overwritten the field
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Radio78089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else { // no explanation needed; we request the permission
                // The result arrives in onRequestPermissionsResult with this requestCode; the
                // pending fields stay set until then.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * through. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which adopts the list or falls back to expanding.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.action.LOAD",
                null, this, Radio78089_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, so each caller's listener tells them apart by the which
     * argument; dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Completion point for every track-info fetch. Clearing trackInfoTask and pendingTrackInfoItem
     * first stops saved state from asking for a refetch. The dialog work is posted to the
     * activity's handler, which was created on the thread that constructed the activity, so the
     * dialogs are changed from that thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_TRACK_INFO_WAIT);
                    setTrackInfo(item, metadata);
                    // Each new item's details start scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from the item and, when real metadata arrived, from the stream
     * server. StreamMetadata.empty() is compared by identity, so only that returned instance or
     * null counts as no metadata. Artist, album and year are always cleared here, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: title "Jazz" and server title "Live" give "Jazz", two line separators, then
            // "Live"; an empty server title leaves just "Jazz".
            trackInfoTitle = metadata.getServerTitle().length() > 0
                    ? item.title + lineSep + lineSep + metadata.getServerTitle() : item.title;
            // Five lines joined by the platform line separator: online when status is nonzero,
            // else offline; current and unique listeners; peak; maximum; bitrate.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                    + lineSep
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + lineSep
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + lineSep
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the order to both the local list and the service's list so they agree, then stores
     * its name under PLAYLIST_MODE with a synchronous commit, which getShuffleMode reads first. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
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
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the local list by
     * its field, and REPEAT_MODE keeps it for the PLAYLIST_LOADED handling. A null message, as the
     * options menu passes, shows no toast.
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
     * Exactly one of play and pause is made visible: pause only when playing is true and the
     * service is playing this playlist, so playback of another playlist still shows play here. The
     * buttons are looked up again while their fields are still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is connected, a non-empty name is given and the path it
     * maps that name to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    // Sync the current track of a local playlist with the playlist the service is playing
    private void matchPlaylistToService(Playlist localPlaylist) {
        // Makes the service use localPlaylist while keeping the service's current track. When the
        // service's list is another copy of the same playlist, the local index is moved to the
        // item the service is really playing. If the service holds an unrelated list it returns
        // early and the service keeps its own list; with no service list at all the local list is
        // simply handed over.
        if (audioService != null && localPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's index can point, in the local playlist, at another
                    // item than the one actually playing. In that case the playing item is looked
                    // up in the local playlist, first by item and then by URI.
                    if (serviceTrack == -1
                            || !AudioItem.areSameItem(localPlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        // The service's index points at a different local item, so the playing
                        // item is searched for: indexOf by item, then indexOfUri by URI. A null
                        // current item leaves -1, which isValidIndex rejects, so the local index
                        // stays as it was.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceTrack = localPlaylist.indexOf(current);
                            if (serviceTrack == -1) {
                                serviceTrack = localPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(serviceTrack)) {
                        localPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The local list records the service's playback state, which saveScrollPosition
                // later writes out as playerState.
                localPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed feature switch: seeking is off for this screen.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    /**
     * Fixed feature switch: the elapsed-time display is on.
     */
    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * Fixed feature switch: now-playing text is on.
     */
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Fixed feature switch: caching features are off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns OFF whatever REPEAT_MODE holds; the PLAYLIST_EXPANDED handling uses this, while
     * PLAYLIST_LOADED reads the preference.
     */
    private static Playlist.RepeatMode readSavedUserRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Tints the play, pause and stop icons and the title and time text with one control color. -1
     * means take the toolbar theme's foreground color; if that theme attribute is absent, the
     * previous controlColor stays. controlAccentColor starts as controlColor and is replaced by
     * the toolbar theme's background color when the theme resolves.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlAccentColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlAccentColor = ThemeUtils.getBackgroundColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position with an item, not a
     * live stream, and phone service when the type is a ringtone; the first failure shows a long
     * toast and stops. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the type, and its broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string
                                .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use; with no such view in the layout the call does nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local index first, then takes the item from the adapter and sends the service a
     * play intent with the position. Clearing trackTitleView makes the next updatePlaybackState
     * fetch the now-playing text again. When not yet bound it binds with the same intent and
     * leaves the control update to onServiceConnected. With no adapter item or no service only the
     * local index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter may still be null here when refreshList has not run yet, which leaves item
        // null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * Keeps statusText in step with the view so the title can be saved and compared even when the
     * view is missing.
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
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        String activityName = "Radio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to PLAYLIST_FILE. The template list, with the saved shuffle order and repeat OFF,
     * goes through the manager's static setCurrentPlaylist slot rather than the intent. The result
     * comes back as PLAYLIST_EXPANDED; the refresh animation starts now and stops on that
     * broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78089_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_KEY;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist resPlaylist = builder.build();
        Radio78089_PlaylistManager.setCurrentPlaylist(resPlaylist);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78089_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78089_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78089_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78089_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list: the adapter is created once and afterwards only
     * given the new playlist, then the saved scroll position is restored. With both a playlist and
     * a service, a pending autoplay track or track 0 starts only when the service is stopped, or
     * paused on a different playlist; a service paused on this same playlist keeps its place and
     * the pending request is still dropped.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio78089));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this isStopped() || (isPaused() && !samePlaylist), so a service
                // that is playing anything is not interrupted here.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * A saved PLAYLIST_MODE name wins, and valueOf throws on a name that is not a ShuffleMode;
     * otherwise the local list's order is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Scrolls to the listIndex saved by saveScrollPosition, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
     * state name and current index, to the activity's private preferences with a synchronous
     * commit; called from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops blinking and forces the time visible again, since the last blink step may have hidden
     * it; with no time view nothing happens.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes both the bar and the text, used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh item's action view serves as the busy indicator. When the menu has not been
     * created yet, the request is kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Collapses the indicator if it exists and always drops a pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Refreshes title, time and buttons only when the service plays this playlist; otherwise the
     * controls are left as they are. The title is fetched only while trackTitleView is null, which
     * playTrack and onStop arrange. Removing before posting keeps a second progress chain from
     * being queued on the time view.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static slot and asks it to save to
     * PLAYLIST_FILE; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.action.SAVE",
                null, this, Radio78089_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio78089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row tap: negative positions are ignored, any other starts that track.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid position, and the ringtone entry also needs
     * phone service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78089_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * If writing is now allowed and a request is pending, the storage permission step follows; if
     * writing is still not allowed, the pending request is dropped. Every result also goes to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    handleSetSoundRequest(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play hands the local list to the service and asks it to play the list's
     * current index (0 with no list); pause and stop just send their action when the service is
     * connected. Previous and next go to the service only when it plays this playlist; otherwise
     * they move the local index and redraw the rows, or show an error toast with no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with
            // a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Runs the chosen long-press action, with the row position as item id and the action as group
     * id. An item id of -1 and unknown groups go to super; every listed group returns true, even
     * when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: only the item is stored and the wait dialog requested; onPrepareDialog for
        // that dialog starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(DLG_TRACK_INFO_WAIT);
                }
            }
            return true;
        }
        // Groups 1 to 3 share one path: with settings writable it goes straight to the storage
        // check, otherwise it asks for write-settings access first, and the group id doubles as
        // the request code.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareTrackEnabled) {
                    // Share: the item's listening text, or the station label for colorScheme when
                    // that text is empty, is sent as plain text; a missing item or playlist gives
                    // an error toast and no share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String listeningText = getListeningText(selected);
                            String shareText = listeningText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getLabel(this, colorScheme))
                                    : listeningText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: a play intent for this row, carrying a PendingIntent that
            // reloads PLAYLIST_FILE through the manager, is wrapped in a PendingIntent and given
            // to the cache service, directly when connected or through a DOWNLOAD intent
            // otherwise. Live streams and items that are not cacheable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(), so the
                        // play and load PendingIntents stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78089_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio78089_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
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
            // Download only: the same item checks, with AUTOPLAY false when going through the
            // service intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;
            // Stop has the same current-track condition as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            // Release: for the current track the player is released and its cached size zeroed;
            // for another track only the size is zeroed, which needs the cache service. The rows
            // are redrawn only if something changed.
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
            // Deletes the cached file, through the service directly when connected, otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here: the controls are inflated and wired before the list, the saved bundle is
     * read before any list refresh so the title and dialog state are in place, and the launching
     * intent's autoplay index is read only on a fresh start. Then the playlist comes from the
     * manager or straight from resources, followed by volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Layout the tool bar
        setToolbarTitle(R.string.Radio78089_activity_title);

        // The controls stub is filled with radio_controls; NO_ID leaves the inflated root's own id
        // in place, and the buttons inside it are looked up just below.
        final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) {
            colorScheme = StationNames.getLabelId(this);
        }

        // Restore state before refreshing list
        boolean restoreTrackInfo = false;
        // Keys match onSaveInstanceState; a saved GettingTrackInfo item means a fetch was in
        // progress and sets restoreTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check to see if we were passed new playlist parameters
        Intent intent = getIntent();
        // Autoplay comes only from a fresh launch, so recreation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // If the manager is idle, an expandable playlist is loaded from its file, and a plain one
        // is built from the four resource arrays and shown at once. If the manager is busy, its
        // broadcast will deliver the list; on a fresh start the expandable flags are recomputed,
        // and an expansion in progress restarts the refresh animation.
        if (!Radio78089_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78089_track_types,
                    R.array.Radio78089_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 86,400,000 ms is one day; 0 is passed when a track info dialog is
                // showing or was being fetched.
                loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            } else { // refresh now from resource
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_KEY;
                builder = builder.loadResources(this, R.array.Radio78089_track_files,
                        R.array.Radio78089_track_titles,
                        R.array.Radio78089_track_descriptions,
                        R.array.Radio78089_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else { // either loading or expanding an expandable playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78089_track_types,
                        R.array.Radio78089_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio78089_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume controls to music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set last known rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set default text and button colors
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs. The info dialog's view is kept in trackInfoView so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo.
     * The wait dialog is an indeterminate progress dialog whose cancel stops a running fetch and
     * removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DLG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                d = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlgInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case DLG_TRACK_INFO_WAIT: {
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_TRACK_INFO_WAIT);
                        }
                    }
                });
            }
            break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Share is pinned as an action with its icon when allowed and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, its reference is saved for the animation,
     * and a pending animation is replayed now that it exists; otherwise the item is removed and
     * the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAllowed) {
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
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference before super.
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

    /**
     * Shuffle items return false so super.onOptionsItemSelected also sees them; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's now-playing text, unless it equals the no-track
            // text, plus its current item's shareable URI. Without a service track it uses the
            // list's current item, and with neither it falls back to the station label.
            case R.id.share: {
                String listeningText = "";
                // If playing and have current item, use "now playing" for service
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                // If not playing or no current item, use playlist current item
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                String shareText = listeningText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getLabel(this, colorScheme))
                        : listeningText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * For the info dialog it fills the title and five optional sections (artist, album, year,
     * server details, description); a section with null or empty text hides its heading, divider
     * and text. For the wait dialog it starts the fetch: a live stream uses StreamInfoTask2 unless
     * its URI equals lastBadHtml, an asset uses AssetInfoTask on an opened file descriptor,
     * anything else uses StreamInfoTask, and each completion goes to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO && showingTrackInfo) {
            if (trackInfoView != null) {
                // The title falls back to track_has_no_title when empty.
                TextView trackTitleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    trackTitleView
                            .setText(trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView ttv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (ttv != null) {
                        ttv.setText(trackInfoArtist);
                        ttv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (ttv != null)
                        ttv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                ttv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (ttv != null) {
                        ttv.setText(trackInfoAlbum);
                        ttv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (ttv != null)
                        ttv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                ttv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (ttv != null) {
                        ttv.setText(trackInfoYear);
                        ttv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (ttv != null)
                        ttv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                ttv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (ttv != null) {
                        ttv.setText(trackInfoShoutcast);
                        ttv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (ttv != null)
                        ttv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                ttv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (ttv != null) {
                        ttv.setText(trackInfoDescription);
                        ttv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the scroll view has been laid out
                            // with its new text.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (ttv != null)
                        ttv.setVisibility(View.GONE);
                }
            }
        } else if (id == DLG_TRACK_INFO_WAIT) {
            // The item comes from the field, set by the long-press handler or restored from the
            // bundle.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2.OnCompleteListener ret = new StreamInfoTask2.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(ret);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // URI equal to lastBadHtml: no query, empty metadata shown straight away.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;

                AssetInfoTask.OnCompleteListener ret = new AssetInfoTask.OnCompleteListener() {
                    @Override
                    public void taskComplete(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(ret);
                    trackInfoTask = task;
                    try {
                        String filePath = item.uri;
                        // Path must be relative to the playlist's assets folder
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3" as is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(ret);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch: the wait dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DLG_TRACK_INFO_WAIT);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleSetSoundRequest; on a grant the sound is set for the track
     * saved in permissionTrackIndex. Other codes go to super. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's stored status decides the
     * next step: EXPANDED re-expands, SAVED reloads with a one-day age limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The dialog scroll is captured only while
     * the info dialog shows and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player mode, binds the audio service unless bound or pending, registers the three
     * local receivers once each, then refreshes the controls; onStop undoes the binding and the
     * registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        downloadMode = PodcastPreferences.getPlayerMode(this);

        // bind to Service to handle marshaling playback
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries player type 3, the same value the other paths assign to
            // audioService.playerType.
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // register broadcast receivers for playback UI
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind completes, so it changes the controls only when audioService is
        // still set from an earlier connection.
        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and stops the time updates and blinking.
     * trackTitleView and seekBar are dropped so the next start looks them up and fetches the title
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78089_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // unregister receivers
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Force playback UI update next time we're started
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background color other than -1 is stored and painted behind the controls; the text color
     * always goes to applyThemeColor, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions; onReceive compares the
     * action and changes no state.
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
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's current playlist,
     * apply repeat and shuffle modes, sync it with the service and redraw; LOADED also saves it
     * back and refreshes the controls. NOT_LOADED starts an expansion, SAVED needs nothing, and
     * ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list; a service with no list counts as current.
                boolean servicePlaylistIsCurrent = false;
                if (audioService != null) {
                    Playlist currPlaylist = audioService.getPlaylist();
                    if (currPlaylist == null) {
                        servicePlaylistIsCurrent = true;
                    } else {
                        servicePlaylistIsCurrent = currPlaylist.isSamePlaylist(playlist);
                    }
                }

                // valueOf throws if the stored name is not a RepeatMode constant.
                Playlist.RepeatMode playlistMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Radio78089_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = playlistMode;
                    playlist.playOrder = shuffleMode;
                    matchPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();

                    // Hands the adopted list over again when the service had no list or the old
                    // one; matchPlaylistToService may already have done so.
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackState();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaylistIsCurrent = false;
                if (audioService != null) {
                    Playlist currPlaylist = audioService.getPlaylist();
                    if (currPlaylist == null) {
                        servicePlaylistIsCurrent = true;
                    } else {
                        servicePlaylistIsCurrent = currPlaylist.isSamePlaylist(playlist);
                    }
                }

                // Repeat after expansion is OFF from readSavedUserRepeatMode, not the stored
                // REPEAT_MODE.
                Playlist.RepeatMode playlistMode = readSavedUserRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Radio78089_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = playlistMode;
                    playlist.playOrder = shuffleMode;
                    matchPlaylistToService(playlist);
                    refreshList();

                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Stopped whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406796.Radio78089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status name that PlaylistStatus does not define.
                String stats = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (stats != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stats);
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
            isCacheEnabled();
        }
    }

    /**
     * Drops every service broadcast unless the service is playing this playlist. State changes
     * drive buttons, blinking and progress and end with a redraw of the rows; position changes set
     * the bar and time; now-playing text becomes the title; errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) { // nothing to do
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows pause early and clears the progress before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clears the title on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress chain through updatePlaybackState and stops
                    // any blink.
                    case Playing:
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    isTimeDisplayEnabled();
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(pos));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Don't overwrite the cleared title once playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // When we sync the cache with our playlist, check to see what changed
    // so we can update the list display
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; must be assigned before execute, because doInBackground reads it
         * without a null check.
         */
        Radio78089 activity;

        /**
         * Runs on a background thread and reconciles each playlist item's cache entry with the
         * disk, the network and the player. An entry flagged for the external cache keeps the flag
         * only when canUseExternalCache allows it and its file exists; a downloaded, unflagged
         * entry is flagged in that case or reset to NONE otherwise. With a service, queued items
         * download when canDownload allows it, PLAYING or STREAMING entries that are not the
         * current track become STOPPED, and the current track's entry follows the player. Returns
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifiConnected = NetworkState.canUseExternalCache();
                boolean anyConnection = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean servicePlaylistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameItem(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.inExternalCache) { // user wanted to cache this track
                                if (!(isWifiConnected && activity.isCachedFileAvailable(ci.externalFileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    anyChanges = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isWifiConnected && activity.isCachedFileAvailable(ci.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                anyChanges = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // If item is queued, download it.
                            if (anyConnection && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylistIsCurrent || !isCurrent)) { // not playing so reset
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                        // Current track: STREAMING or PLAYING while playing, PAUSED while paused;
                        // a stopped player leaves the entry as set above.
                        if (servicePlaylistIsCurrent && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                anyChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                } else { // no audio service
                    // Without a service only the external-cache flags and DOWNLOADED states are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                            if (ci.inExternalCache) { // user wanted to cache this track
                                if (isWifiConnected && activity.isCachedFileAvailable(ci.externalFileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isWifiConnected && activity.isCachedFileAvailable(ci.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            anyChanges = true;
                        }
                    }
                }
            }
            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the rows only for an uncancelled run that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            if (!isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
