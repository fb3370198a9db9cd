package net.mivorio.dev260045.app406796;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Implements the click, item-click and context-menu listener interfaces so it can pass itself to
 * the control buttons and, three times over, to the PlaylistAdapter it builds in updateTrackList.
 */
public class Radio78087 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; both
     * places must use the same key for each field.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_YEAR = "TrackInfoYear";
    private static final String KEY_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Holds lastBadHtml across recreation; hasNewTrackHtml compares an item's uri against that
     * value.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for the AudioItem whose info lookup was still pending when the state was saved; onCreate
     * reads it back as a Parcelable.
     */
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the system "modify settings" screen; onActivityResult matches it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog;
     * any other id falls through to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Context menu groups; the first three are also used as permission request codes
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    /**
     * Groups from here on are context-menu groups only; onContextItemSelected dispatches on the
     * group id and reads the playlist position from the item id.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_SELECTED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ringtone kinds sent to SetRingtoneService in the RINGTONE_TYPE extra; getRingtoneTypeName
     * accepts only these three values and throws for any other.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Player type written to audioService.playerType and sent as the PLAYER_TYPE extra each time
     * this screen hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Maximum age, in milliseconds, of a saved playlist file passed with the load request:
     * 86,400,000 ms is 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarSwatch;

    /**
     * View inflated for the track-info dialog in onCreateDialog; fillInTrackInfoDialog looks up
     * its fields and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, restored after layout in
     * fillInTrackInfoDialog and saved across recreation.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog contents: filled by showTrackInfo, saved and restored across recreation,
     * and shown by fillInTrackInfoDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only between picking "track info" and the lookup
     * finishing or being cancelled, and saved so a recreated activity can restart the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is seen by readers on other threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe an expandable playlist; it routes loading through the
     * playlist manager, makes onStop save the list and lets onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are ready;
     * onServiceConnected and updateTrackList consume it.
     */
    private boolean autoPlayFirst;
    /**
     * Set while a configuration change retains this instance and cleared again in onPause.
     */
    private boolean retainedNonConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept; it is true only for an expandable playlist.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is up; its buttons and cancel clear it, and it is saved so
     * the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader activeDownload;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station label index; -1 means not yet resolved, and onCreate then fills it from
     * StationNames. The share actions use it for their fallback text.
     */
    int colorIndex = -1;
    /**
     * Context-menu group and row of a ringtone request awaiting a permission answer, or -1 for
     * none; they carry the request across the rationale dialog, the system permission prompt and
     * the settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused for every status message, its text replaced before each show.
     */
    private Toast statusToast = null;
    /**
     * Starting value for the control tint; applyToolbarColor replaces both fields once the theme
     * or toolbar swatch is known.
     */
    private int controlColor = -536870913;
    private int controlColorBlended = -536870913;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindPending marks a
     * bindService call not yet answered. Together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text put in the title view, saved so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Blink phase of the time text; each blinker tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper
     * whatever thread posts it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, by whichever of onServiceConnected and updateTrackList first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the
     * service's, restarts the time display and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The binder holds a reference to the service; the result may be null, which every
            // later check in this method allows for.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            isLiveRadio();

            updateProgress();

            // A track paused on this playlist is shown by blinking the time text.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {

                startBlinking();
            }

            // Nothing is reconciled until the playlist has been built or loaded; if it arrives
            // later, updateTrackList does the auto-play instead.
            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty playlist is kept on it; a different
                // playlist is left playing untouched, and only the same playlist is adopted below.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Adopts the service's instance so the current index and player state
                        // shown here are the ones the service is using.
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setResumePending(isCacheEnabled());

                        isCacheEnabled();

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    // The service has no playlist, or an empty one, so it is given this screen's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setResumePending(isCacheEnabled());
                }

                isCacheEnabled();

                // A specific track from the launching intent takes priority over playing the first
                // one; both requests are cleared so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {

                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last value, which is why playTrack
            // rebinds when serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // On connect the cache service switches to "audio_cache.dat" and then merges
            // "Radio78087_cache.dat" into it, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio78087_cache.dat");

            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // A download handle is meaningless without the cache service, so it is dropped with
            // the connection.
            activeDownload = null;

            isCacheEnabled();
        }
    };

    // Toggles the time display on and off
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentView != null) {

                // Shows the text when blinkState is true and hides it otherwise, then flips the
                // flag, so ticks alternate: visible, hidden, visible and so on.
                if (blinkState) {

                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {

                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // Updates the time display once, then reposts itself every 1000 ms while the service
            // keeps playing.
            if (audioService != null) {

                if (seekBar != null) {

                    // getPosition returns -1 when there is no position, and the time text then
                    // reads "0:00" instead of a formatted time.
                    int pos = audioService.getPosition();

                    if (pos != -1) {

                        seekBar.setProgress(pos);
                        setTimeText(formatTime(pos));
                    }
                    else {

                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // Reposts only while playing, so the chain ends by itself on pause or stop;
                    // onStop also removes any queued run.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(Radio78087.this.progressUpdater, 1000L);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                isLiveRadio();

                int pos = audioService.getPosition();

                if (pos != -1) {

                    setTimeText(formatTime(pos));
                }
                else {

                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    timeCurrentView.postDelayed(Radio78087.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "listening to" for one item: the title with artist, album and year in
     * parentheses, then the uri if it can be shared; with no title, the uri alone. For example,
     * title "Song", artist "A", no album, year "1999" and no shareable uri gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {

        // Stays empty for a null item, or for an item with neither title nor uri; the result is
        // then only the formatted resource string around an empty title.
        String title = "";

        if (item != null) {

            if ((item.title != null) && (item.title.length() > 0)) {

                title = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of artist, album and year is
                // non-empty.
                boolean append = (hasArtist || hasAlbum || hasYear);

                if (append) {

                    title += " (";

                    // Parts are joined with ", " in the order artist, album, year, skipping
                    // missing ones; album "B" and year "2001" with no artist gives " (B, 2001)".
                    if (hasArtist) {

                        title += artist;

                        if (hasAlbum) {

                            title += ", " + album;
                        }

                        if (hasYear) {

                            title += ", " + year;
                        }
                    }
                    else {

                        if (hasAlbum) {

                            title += album;

                            if (hasYear) {

                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {

                            title += year;
                        }
                    }

                    title += ")";
                }

                // The uri follows after a space, so a shareable item "Song" with uri "u" becomes
                // "Song u".
                if (item.hasShareableUri()) {

                    if (title.length() > 0) {

                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else {

                // An item without a title falls back to its uri, if that is non-empty.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {

                    title = item.uri;
                }
            }
        }

        // The assembled title is formatted into the listening_to resource string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Second step of a ringtone request, after write-settings access is known: it makes sure
     * storage write permission is held and then calls setRingtone. The request code and row are
     * stored first because the permission answer arrives later, in onRequestPermissionsResult,
     * which reads the row from pendingPermissionPosition.
     */
    private void checkAndSetRingtone(int requestCode, int position) {

        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;

        boolean hasPermission = true;

        // Storage write permission is needed before the file can be handed to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            hasPermission = false;
        }

        if (!hasPermission) {

            // When Android asks for a rationale, a dialog explains the request first and its OK
            // button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // showPermissionRationale attaches this one listener to both
                                // buttons, so the button id tells OK from Cancel.
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Show the permission dialog

                                        ActivityCompat.requestPermissions(Radio78087.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );

                                        break;
                                    }
                                    default: {

                                        // Cancel drops the pending request, so a later permission
                                        // answer does not act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;

                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Dismissing the dialog by back or an outside touch also drops the
                                // pending request.
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        };

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            }
            else {

                // The group id doubles as the permission request code, and
                // onRequestPermissionsResult switches on it.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {

            // Permission already held: the group maps straight to a ringtone type; any other code
            // does nothing.
            switch (requestCode) {

                case GROUP_SET_RINGTONE:

                    setRingtone(position, TYPE_RINGTONE);

                    break;

                case GROUP_SET_NOTIFICATION:

                    setRingtone(position, TYPE_NOTIFICATION);

                    break;

                case GROUP_SET_ALARM:

                    setRingtone(position, TYPE_ALARM);

                    break;

                default: {

                    break;
                }
            }

            // The request is finished, so the pending values are reset for the next one.
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void loadPlaylist(long maxAge) {

        // Asks the playlist manager service to load the saved playlist file; the answer comes as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver
        // expand the list from resources.
        Intent loadIntent =
                new Intent("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio78087_PlaylistManager.class
                );

        loadIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78087_playlist.json"
        );

        // onCreate passes 0 here while the track-info dialog is showing or an info lookup was
        // restored, and PLAYLIST_MAX_AGE otherwise.
        loadIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(loadIntent);
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {

        // One dialog shape for both rationales; the same click listener serves OK and Cancel, and
        // the cancel listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Final step of the track-info lookup, called with the item and any stream metadata. It clears
     * the task and item first, so a later onSaveInstanceState no longer saves a pending lookup,
     * then does the dialog work through mainHandler so it runs on that handler's thread whatever
     * thread calls it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed before the info dialog opens, so a recreated
                    // activity does not restore it.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String streamMetadataText = "";

                    // Metadata counts only when it is non-null and not the very object
                    // StreamMetadata.empty() returns; the test uses identity, not equals.
                    if ((streamMetadata != null)
                            && (streamMetadata != StreamMetadata.empty())) {

                        String lineSep =
                                System.getProperty("line.separator");

                        // A server title goes after a blank line: title "Jazz" with server title
                        // "Live" gives "Jazz", an empty line, then "Live".
                        if (streamMetadata.getServerTitle().length() > 0) {

                            trackInfoTitle =
                                    item.title
                                            + lineSep
                                            + lineSep
                                            + streamMetadata.getServerTitle();
                        }
                        else {

                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero as offline.
                        String status = getString(
                                streamMetadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        );

                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                streamMetadata.currentListeners,
                                streamMetadata.uniqueListeners
                        );

                        String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                streamMetadata.peakListeners
                        );

                        String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                streamMetadata.maxListeners
                        );

                        String bitrate = getString(
                                R.string.metadata_bitrate,
                                streamMetadata.bitrate
                        );

                        // The five metadata lines are joined with the platform line separator into
                        // the text of the shoutcast section.
                        streamMetadataText =
                                status
                                        + lineSep
                                        + currentListeners
                                        + lineSep
                                        + peakListeners
                                        + lineSep
                                        + maxListeners
                                        + lineSep
                                        + bitrate;
                    }
                    else {

                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = streamMetadataText;

                    // Artist, album and year are emptied so values left over from an earlier
                    // lookup are hidden by fillInTrackInfoDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which fills the dialog from the fields
                    // set above, so they must be assigned first.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean alreadyPlaying) {

        // The pause button is shown only when playing and the service's playlist is this one;
        // otherwise play is shown. Exactly one of the two is visible whenever both views exist.
        boolean showPause = alreadyPlaying && isPlayingThisPlaylist();

        // Buttons are looked up lazily, because onCreate may have run before the controls were
        // inflated.
        if (playButton == null) {

            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {

            if (showPause) {

                playButton.setVisibility(View.GONE);
            }
            else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            if (showPause) {

                pauseButton.setVisibility(View.VISIBLE);
            }
            else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Constant false; callers ignore the result.
     */
    private static boolean isSeekable() {

        return false;
    }

    private boolean hasNewTrackHtml(String currentHtml) {

        // True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null,
        // any non-null uri counts as new.
        return (currentHtml != null) && !currentHtml.equals(lastBadHtml);
    }

    private boolean isFileCached(String filePath) {

        // False when the cache service is not bound or the path is null or empty; otherwise the
        // path is resolved by the cache service and checked on disk.
        return (cacheService != null)
                && (filePath != null)
                && (filePath.length() > 0)
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    private static String formatTime(int position) {

        return TimeFormatter.format(position);
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {

        // First step of a ringtone request when system settings cannot be written: the request is
        // stored and a rationale dialog offers the system settings screen. onActivityResult
        // resumes with checkAndSetRingtone once access is granted.
        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    // The settings action exists from API 23; this path is reached only when
                    // canWriteSettings is false, which can happen only on API 23 and above.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                // Launch the "Modify system settings" page

                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri opens the settings page for this app rather than
                                // the general list.
                                intent.setData(
                                        Uri.parse("package:" + "net.mivorio.dev260045.app406796")
                                );

                                // The answer returns through onActivityResult with
                                // REQUEST_MODIFY_SETTINGS, which re-checks access instead of
                                // trusting the result code.
                                startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);

                                break;
                            }
                            default: {

                                // Declining ends the request, so the pending values are cleared.
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;

                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                };

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    private void showStatusToast(String statusMessage) {

        if ((statusMessage != null) && (statusMessage.length() > 0)) {

            // The Toast is created once with empty text and reused, its text swapped before each
            // show.
            if (statusToast == null) {

                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {

                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on the track it is
     * playing. Callers assign the new list to the playlist field before calling, so isEqualTo
     * below compares the service's list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {

            // When the service has no playlist, no index is mapped and the new list is handed over
            // as it is.
            Playlist mgrPlaylist = audioService.getPlaylist();
            if (mgrPlaylist != null) {

                Playlist.prepare();

                // If the service's list already equals the new one, no index mapping is needed.
                if (!mgrPlaylist.isEqualTo(playlist)) {

                    // A service busy with a different playlist is left alone: the method returns
                    // without handing over the new list.
                    if (!mgrPlaylist.isSamePlaylist(newPlaylist)) {

                        return;
                    }

                    int currentIndex = mgrPlaylist.getCurrentIndex();

                    // The stored index is trusted only if it still points, in the new list, at the
                    // item the service is playing. Otherwise the item is searched in the new list,
                    // first as an item, then by its url.
                    if ((currentIndex == RecyclerView.NO_POSITION)
                            || !AudioItem.areSameItem(
                                    newPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == RecyclerView.NO_POSITION) {

                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {

                            currentIndex = RecyclerView.NO_POSITION;
                        }
                    }

                    // Example: the service plays item X at index 3 and the new list holds X at
                    // index 5, so indexOf gives 5 and the new list's current index becomes 5. If X
                    // is found neither as an item nor by uri, NO_POSITION fails isValidIndex and
                    // the new list keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {

                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so the list rows show the real state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so a freshly loaded list always
            // reaches a bound service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Constant true; callers ignore the result.
     */
    private static boolean isLiveRadio() {

        return true;
    }

    private void setPlaylistMode(
            Playlist.ShuffleMode newOrder,
            String statusMessage)
    {
        // The local and service playlists can be different objects, so both get the new order.
        if (playlist != null) {

            playlist.playOrder = newOrder;
        }

        // Null when the service is not bound, and then only the local list and the preference
        // change.
        Playlist servicePlaylist =
                audioService != null
                        ? audioService.getPlaylist()
                        : null;

        if (servicePlaylist != null) {

            servicePlaylist.playOrder = newOrder;
        }

        // Saved under "PLAYLIST_MODE" in the shared preferences file, which getPlaylistMode reads
        // first, so the choice outlives the playlist object and is applied when a list is loaded
        // or expanded.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", newOrder.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {

            showStatusToast(statusMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeat, String statusMessage) {

        // The service is told through its own setter, while the local list's field is set
        // directly.
        if (audioService != null) {

            audioService.setRepeatMode(newRepeat);
        }

        if (playlist != null) {

            playlist.repeatMode = newRepeat;
        }

        // Saved under "REPEAT_MODE", which the PLAYLIST_LOADED handler reads back; an expanded
        // playlist starts from getDefaultRepeatMode instead.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", newRepeat.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {

            showStatusToast(statusMessage);
        }
    }

    private void applyToolbarColor(int color) {

        // -1 means derive the colour from the toolbar theme; if the theme attribute is missing,
        // controlColor keeps its earlier value.
        if (color == -1) {

            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {

                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
                controlColor = color;
            }
        }
        else {

            controlColor = color;
        }

        // The blended colour starts as the plain one and is recomputed against the theme
        // background when the toolbar theme exists.
        controlColorBlended = controlColor;

        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {

            controlColorBlended = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);
        }

        // The same colour tints the play, pause and stop icons with SRC_IN and colours the title
        // and time text; views missing from the layout are skipped.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {

            iv.setColorFilter(
                    controlColor,
                    PorterDuff.Mode.SRC_IN
            );
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {

            iv.setColorFilter(
                    controlColor,
                    PorterDuff.Mode.SRC_IN
            );
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {

            tv.setTextColor(controlColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {

            tv.setTextColor(controlColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {

            iv.setColorFilter(
                    controlColor,
                    PorterDuff.Mode.SRC_IN
            );
        }
    }

    private void setRingtone(int position, int ringtoneType) {

        // Checks in order, each failing one showing its own toast: storage mounted, playlist
        // present, valid row, not a live stream, and for TYPE_RINGTONE a telephony-capable device.
        // Only then is SetRingtoneService started.
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;

                if (audioItem != null) {

                    // A live stream has no file to install, so it is refused with a message naming
                    // the ringtone kind.
                    if (audioItem.type.isLiveStream()) {

                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)
                        );

                        Toast
                                .makeText(this, message, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {

                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // pass on any device.
                        if (!hasTelephony()
                                && (ringtoneType == TYPE_RINGTONE))
                        {

                            Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG
                                    )
                                    .show();
                        }
                        else {

                            // The service gets the item, the playlist folder and the ringtone
                            // type; it reports back with RINGTONE_SET or ERROR broadcasts, which
                            // SetRingtoneReceiver is registered for.
                            Intent setIntent =
                                    new Intent(this, SetRingtoneService.class);

                            setIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM",
                                    audioItem
                            );

                            setIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );

                            setIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType
                            );

                            startService(setIntent);
                        }
                    }
                }
                else {

                    Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            )
                            .show();
                }
            }
            else {

                Toast
                        .makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        )
                        .show();
            }
        }
        else {

            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)
            );

            Toast
                    .makeText(this, message, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTimeText(String timeText) {

        // The view is found lazily, and again after onStop clears cached views; if the layout
        // lacks it, the text is dropped.
        if (timeCurrentView == null) {

            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {

            timeCurrentView.setText(timeText);
        }
    }

    private static boolean showsNowPlayingText() {

        return true;
    }

    private void playTrack(int index) {

        // The local index moves even when nothing can be played, so the list highlights the chosen
        // row.
        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        // The item comes through the adapter, so nothing plays before updateTrackList has created
        // it.
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item =
                adapter != null
                        ? (AudioItem)adapter.getItem(index)
                        : null;

        if (item != null) {

            // Nothing is sent while the service reference is null, that is before the first
            // connection.
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                // An explicit play cancels any pending resume.
                audioService.setResumePending(false);

                Intent intent =
                        new Intent(
                                audioService.getActionPlay(),
                                null,
                                Radio78087.this,
                                audioService.getClass()
                        );

                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes the next updateProgress fetch and show the
                // new now-playing text.
                trackTitleView = null;

                // After a disconnect the reference survives but the binding does not, so the same
                // play intent is used to bind again; onServiceConnected then refreshes the
                // display.
                if (!serviceBound) {

                    bindPending = true;

                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {

                    // Already bound, so the display is refreshed at once.
                    updateProgress();
                }
            }
        }
    }

    private void setTrackTitle(String status) {

        // Stored before the view is touched, so the text is saved across recreation even when the
        // view is missing.
        statusText = status;

        if (trackTitleView == null) {

            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(status);
        }
    }

    /**
     * Constant false; callers ignore the result.
     */
    private static boolean isCacheEnabled() {

        return false;
    }

    private String getRingtoneTypeName(int ringtoneType) {

        int id = R.string.ringtone;

        // Maps a TYPE_* value to its display name; for example 3 matches no case and throws
        // IllegalArgumentException.
        switch (ringtoneType) {

            case TYPE_RINGTONE: {

                id = R.string.ringtone;

                break;
            }
            case TYPE_NOTIFICATION: {

                id = R.string.notification_sound;

                break;
            }
            case TYPE_ALARM: {

                id = R.string.alarm_sound;

                break;
            }
            default: {

                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType
                );
            }
        }

        return getString(id);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {

        return Playlist.RepeatMode.OFF;
    }

    private static String getEventPrefix() {

        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. An
     * empty builder playlist carrying this screen's path, order, repeat mode and id is handed over
     * first through the static setLoadedPlaylist, then the EXPAND request names the arrays, and
     * the PLAYLIST_EXPANDED or ERROR reply stops the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent expandIntent =
                new Intent(
                        "net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio78087_PlaylistManager.class
                );

        // Uses the current shuffle mode so the expanded list keeps the user's order, while repeat
        // starts OFF.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.path = "Radio78087/radio_playlist_1";

        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The seed must be in place before startService, because the manager reads it while
        // handling the EXPAND request.
        Radio78087_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78087_track_files
        );

        expandIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78087_track_titles
        );

        expandIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78087_track_descriptions
        );

        expandIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78087_track_types
        );

        expandIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78087_playlist.json"
        );

        // Asks the manager to write the expanded list to the same file loadPlaylist reads, so the
        // PLAYLIST_EXPANDED handler does not save it again.
        expandIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(expandIntent);

        // Shown now, or deferred by startRefreshAnimation until the menu item exists.
        startRefreshAnimation();
    }

    private void updateTrackList() {

        // Nothing is built before onCreate has found the RecyclerView.
        if (recyclerView == null) {

            return;
        }

        // The adapter is created once, with this activity as its context and its two listeners;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio78087
                    )
            );
        }
        else {

            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveScrollPosition, so a refresh or reload returns to the
        // same place.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {

            // Pending auto-play waits for both a playlist and a bound service; with either
            // missing, the flags stay set for onServiceConnected.
            if (autoPlayTrack >= 0) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                // Plays only when the service is stopped, or paused on another playlist; it never
                // interrupts playback in progress.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                {

                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when it was not played, so it cannot fire
                // later.
                autoPlayTrack = -1;
            }
            else {

                // With no request the method returns here and leaves autoPlayFirst as it was.
                if (!autoPlayFirst) {

                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaying))
                {

                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {

        // A named file shared with other audio screens, unlike getPreferences below, which is
        // private to this activity.
        SharedPreferences result =
                getSharedPreferences(
                        "net.mivorio.dev260045.app406796.AudioActivity",
                        Context.MODE_PRIVATE
                );

        return result;
    }

    /**
     * The playlist's order, else the service's, so the shuffle indicator switches it on and off.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        // The saved "PLAYLIST_MODE" preference wins, then the playlist's order, then the
        // service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {

                // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
                // constant.
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }

        if (mode == null) {

            if (playlist != null) {

                mode = playlist.playOrder;
            }
            else if (audioService != null) {

                mode = audioService.getPlayOrder();
            }
            else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreScrollPosition() {

        // Defaults to row 0 when nothing was saved.
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {

        int listIndex;

        if (layoutManager != null) {

            // The first fully visible row is the one restored later; when no row is fully visible,
            // NO_POSITION is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {

                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Stored in the activity's own preferences together with the playlist's player
                    // state and current track.
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {

                        editor.putString(
                                "playerState",
                                playlist.playerState.name()
                        );

                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {

        // Leaves the time text visible whatever blink phase it stopped in.
        if ((blinker != null) && (timeCurrentView != null)) {

            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist() {

        // False whenever the service or the playlist is missing; this check gates button state,
        // progress updates and every AudioServiceReceiver broadcast.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {

        // Below API 23 apps need no special access to write system settings, so the answer is
        // true.
        boolean result = (Build.VERSION.SDK_INT < 23)
                    ? true
                    : android.provider.Settings.System.canWrite(this);

        return result;
    }

    private void resetProgress() {

        if (seekBar == null) {

            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {

            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private boolean hasTelephony() {

        // Assumed true when no TelephonyManager is available.
        boolean hasTelephony = true;

        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMan != null) {

            // A device reporting PHONE_TYPE_NONE has no telephony, so phone ringtones are refused
            // and left out of the context menu.
            hasTelephony =  (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; states such as read-only or removed report false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshAnimation() {

        // Expanding the refresh item's action view shows the progress indicator.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {

            // The menu item does not exist yet, so the request is kept for onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void startBlinking() {

        if (blinker != null) {

            blinker.start();
        }
    }

    private void updateProgress() {

        // Does nothing unless the service plays this screen's playlist.
        if (audioService != null
                && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                // The now-playing text is fetched only when the title view is not cached, which
                // playTrack and onStop arrange by clearing it.
                if (trackTitleView == null) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1) {

                    String timeText = TimeFormatter.format(pos);

                    setTimeText(timeText);
                }
                else {

                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {

                    if (timeCurrentView != null) {

                        // Any queued update is removed before a new one is posted, so only one
                        // one-second chain runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {

                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {

        // Saves the current playlist to "Radio78087_playlist.json" through the playlist manager;
        // the list is handed over through the static setLoadedPlaylist before the SAVE request,
        // and the PLAYLIST_SAVED reply is ignored.
        Intent saveIntent =
                new Intent(
                        "net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio78087_PlaylistManager.class
                );

        saveIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78087_playlist.json"
        );

        Radio78087_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onItemSelected(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {

            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        // Nothing is added for an invalid row, so the menu stays empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                // The item id of every entry is the row position, which is how
                // onContextItemSelected finds the row again.
                menu.add(
                        GROUP_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The phone ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony()) {

                menu.add(GROUP_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }

            if (notificationAllowed) {

                menu.add(GROUP_SET_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmAllowed) {

                menu.add(GROUP_SET_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }

            if (shareAllowed) {

                menu.add(GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio78087_activity_title);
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

        // The parent class names come from a string-array resource.
        String [] classNamesArray =
                getResources().getStringArray(R.array.activity_000_classes);

        return classNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Asks the shared checker with the key "material".
        boolean allowed = parentChecker.isReachable(this, "material");

        return allowed;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the settings page: access is checked again, because the result code from
        // that page is not used.
        if (requestCode == REQUEST_MODIFY_SETTINGS) {

            if (canWriteSettings()) {

                // Continues with the storage permission step for the row stored before leaving.
                if ((pendingPermissionType != -1) && (pendingPermissionPosition != -1)) {

                    checkAndSetRingtone(pendingPermissionType, pendingPermissionPosition);
                }
            }
            else {

                // Access was not granted, so the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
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

        if (view != null) {

            // Dispatches on the view id; views other than the controls below are ignored.
            int id = view.getId();

            if (id == R.id.play) {

                // Play hands this playlist to the service and starts at its current index, or at 0
                // with no playlist.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent playIntent =
                            new Intent(
                                    audioService.getActionPlay(),
                                    null,
                                    Radio78087.this,
                                    audioService.getClass()
                            );

                    playIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );

                    playIntent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                            PLAYER_TYPE_RADIO
                    );

                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent pauseIntent =
                            new Intent(
                                    audioService.getActionPause(),
                                    null,
                                    Radio78087.this,
                                    audioService.getClass()
                            );

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent stopIntent =
                            new Intent(
                                    audioService.getActionStop(),
                                    null,
                                    Radio78087.this,
                                    audioService.getClass()
                            );

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {

                // While the service plays this playlist it moves to the previous track; otherwise
                // only the local index moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {

                    Intent prevIntent =
                            new Intent(
                                    audioService.getActionPrevious(),
                                    null,
                                    Radio78087.this,
                                    audioService.getClass()
                            );

                    startService(prevIntent);
                }
                else {

                    if (playlist != null) {

                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {

                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent nextIntent =
                            new Intent(
                                    audioService.getActionNext(),
                                    null,
                                    Radio78087.this,
                                    audioService.getClass()
                            );

                    startService(nextIntent);
                }
                else {

                    if (playlist != null) {

                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {

                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                }
                else {

                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            }
            else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode newRepeat;
                String statusString = "";

                // Each tap moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

                    case OFF: {

                        newRepeat = Playlist.RepeatMode.ONE_TRACK;

                        statusString = getString(R.string.repeating_current_song);

                        break;
                    }
                    case ONE_TRACK: {

                        newRepeat = Playlist.RepeatMode.ALL_TRACKS;

                        statusString = getString(R.string.repeating_all_songs);

                        break;
                    }
                    case ALL_TRACKS: {

                        newRepeat = Playlist.RepeatMode.OFF;

                        statusString = getString(R.string.repeat_is_off);

                        break;
                    }
                    // An unknown repeat mode leaves everything unchanged.
                    default: {

                        return;
                    }
                }

                setRepeatMode(
                        newRepeat,
                        statusString
                );
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in populateContextMenu.
        int position = item.getItemId();

        // Items without a position go straight to the superclass.
        if (position != -1) {

            int group = item.getGroupId();

            switch (group) {

                case GROUP_SET_RINGTONE: {

                    if (ringtoneAllowed) {

                        // Ringtone, notification and alarm entries share one chain: write-settings
                        // access, then storage permission, then setRingtone; each group passes its
                        // own id as the request code.
                        if (canWriteSettings()) {

                            checkAndSetRingtone(
                                    GROUP_SET_RINGTONE,
                                    position
                            );
                        }
                        else {

                            requestWriteSettingsPermission(
                                    GROUP_SET_RINGTONE,
                                    position
                            );
                        }
                    }

                    break;
                }
                case GROUP_SET_NOTIFICATION: {

                    if (notificationAllowed) {

                        if (canWriteSettings()) {

                            checkAndSetRingtone(
                                    GROUP_SET_NOTIFICATION,
                                    position
                            );
                        }
                        else {

                            requestWriteSettingsPermission(
                                    GROUP_SET_NOTIFICATION,
                                    position
                            );
                        }
                    }

                    break;
                }
                case GROUP_SET_ALARM: {

                    if (alarmAllowed) {

                        if (canWriteSettings()) {

                            checkAndSetRingtone(
                                    GROUP_SET_ALARM,
                                    position
                            );
                        }
                        else {

                            requestWriteSettingsPermission(
                                    GROUP_SET_ALARM,
                                    position
                            );
                        }
                    }

                    break;
                }
                case GROUP_INFO: {

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            // The item is stored for onPrepareDialog, which starts the lookup when
                            // the progress dialog appears.
                            trackInfoItem = audioItem;

                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }
                case GROUP_SHARE: {

                    if (shareAllowed) {

                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                // The text is built from the chosen row, not from what is playing.
                                String shareItem = buildNowPlayingText(audioItem);

                                if (shareItem.length() == 0) {

                                    // Fallback to the station label when the text is empty.
                                    shareItem =
                                            getString(
                                                    R.string.listening_to,
                                                    StationNames.getLabel(this, colorIndex)
                                            );
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);

                                intent.setType("text/plain");

                                intent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        shareItem
                                );
                            }
                            else {

                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                        else {

                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {

                            startActivity(intent);
                        }
                    }

                    break;
                }
                case GROUP_PLAY:
                case GROUP_PLAY_SELECTED: {

                    playTrack(position);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;
                }
                case GROUP_STOP: {

                    // Stop and pause act only when the chosen row is the current item of the
                    // service's playlist and that list is this one.
                    if ((audioService != null) && (playlist != null)) {

                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(position))
                        {

                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setResumePending(false);

                            Intent stopIntent =
                                    new Intent(
                                            audioService.getActionStop(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );

                            startService(stopIntent);
                        }
                    }

                    break;
                }
                case GROUP_PAUSE: {

                    if ((audioService != null) && (playlist != null)) {

                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(servicePlaylist)
                                && (playlist.isCurrentIndex(position)))
                        {

                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setResumePending(false);

                            Intent pauseIntent =
                                    new Intent(
                                            audioService.getActionPause(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );

                            startService(pauseIntent);
                        }

                    }

                    break;
                }
                case GROUP_RESET: {

                    if ((audioService != null) && (playlist != null)) {

                        // The row is redrawn if the player was released or the cached size reset.
                        boolean update = false;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(position)) {

                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setResumePending(false);
                            // Releasing the player happens only for the row the service is on.
                            audioService.releasePlayer();

                            update = true;
                        }

                        // With the cache bound, the cached size for the row's url is reset to 0.
                        if (cacheService != null) {

                            String url =
                                    playlist.getUri(position);

                            update = true;

                            cacheService.setItemSize(url, 0);
                        }

                        if (update) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                case GROUP_DOWNLOAD: {

                    if (playlist != null) {

                        AudioItem audioItem =
                                playlist.getItem(position);

                        // Only cacheable items that are not live streams can be downloaded.
                        if ((audioItem != null)
                                && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {

                            // Distinct request codes keep the system from matching these
                            // PendingIntents to earlier ones with the same action and component,
                            // which with flags 0 would reuse the earlier intent's extras.
                            int autoPlayCode = RequestCodes.next();

                            Playlist current = playlist;
                            String title = audioItem.title;

                            // The play intent, wrapped in a PendingIntent, is passed to the cache
                            // service as the autoplay intent for this download; it names the track
                            // index, player type, playlist id, manager prefix and title.
                            Intent playIntent =
                                    new Intent(
                                            "net.mivorio.dev260045.app406796.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class
                                    );

                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                                    position
                            );

                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                                    PLAYER_TYPE_RADIO
                            );

                            if (current != null) {

                                playIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                        current.id
                                );
                            }

                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78087_PlaylistManager.getActionPrefix()
                            );

                            if ((title != null) && !title.isEmpty()) {

                                playIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.TITLE",
                                        title
                                );
                            }

                            Intent loadPlaylistIntent =
                                    Radio78087_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio78087_playlist.json"
                                    );

                            // A second PendingIntent lets the receiver reload the playlist from
                            // the saved file before playing.
                            playIntent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadPlaylistIntent,
                                            0
                                    )
                            );

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            autoPlayCode,
                                            playIntent,
                                            0
                                    );

                            if (pendingIntent != null) {

                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent starts it with the same autoplay PendingIntent.
                                if (cacheService != null) {

                                    cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {

                                    // Not bound to the cache service, so start it with an intent

                                    Intent cacheIntent =
                                            new Intent(
                                                    "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    cacheIntent.putExtra(
                                            "net.mivorio.dev260045.app406796.extra.FROM_URI",
                                            audioItem.uri);

                                    cacheIntent.putExtra(
                                            "net.mivorio.dev260045.app406796.extra.AUTOPLAY",
                                            true
                                    );

                                    cacheIntent.putExtra(
                                            "net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                            pendingIntent
                                    );

                                    startService(cacheIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {

                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }

                    break;
                }
                case GROUP_DOWNLOAD_ONLY: {

                    if (playlist != null) {

                        AudioItem audioItem =
                                playlist.getItem(position);

                        if ((audioItem != null)
                                && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {

                            // Download without autoplay: the AUTOPLAY extra is false and no play
                            // intent is attached.
                            if (cacheService == null) {

                                Intent cacheIntent =
                                        new Intent(
                                                "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        audioItem.uri);

                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.AUTOPLAY",
                                        false
                                );

                                startService(cacheIntent);
                            }
                            else {

                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                }
                case GROUP_CANCEL_DOWNLOAD: {

                    // Cancelling needs the bound service; without it nothing happens.
                    if ((playlist != null)
                            && (cacheService != null)) {

                        AudioItem audioItem =
                                playlist.getItem(position);

                        if (audioItem != null) {

                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }
                case GROUP_DELETE_DOWNLOAD: {

                    if (playlist != null) {

                        AudioItem audioItem =
                                playlist.getItem(position);

                        if (audioItem != null) {

                            if (cacheService != null) {

                                String url = audioItem.uri;

                                cacheService.deleteCachedFile(url);
                            }
                            else {

                                Intent cacheIntent =
                                        new Intent(
                                                "net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }
                default: {

                    // Unknown groups go to the superclass, whose answer is returned.
                    return super.onContextItemSelected(item);
                }
            }

            // Every group handled above reports the item as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Builds the controls, restores saved state, reads the launch request, then either builds
        // the playlist from resources or asks the manager for it; the order matters because later
        // steps use views and flags set earlier.
        super.onCreate(savedInstanceState);

        boolean isPlaying = false;

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78087_activity_title);

        ViewStub musicControls =
                (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {

            // The stub inflates the radio controls; if inflation yields nothing, the stub is
            // hidden.
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id rather than giving it the stub's.
            musicControls.setInflatedId(ViewStub.NO_ID);

            View result = musicControls.inflate();
            if (result == null) {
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

        // The RecyclerView is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (colorIndex == -1) {

            colorIndex = StationNames.getLabelId(this);
        }

        // On recreation, track-info fields, status text, refresh flags and the expandable flag
        // come back from the bundle.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A restored pending lookup sets isPlaying, which later forces a max age of 0 for the
            // playlist load.
            if (trackInfoItem != null) {

                isPlaying = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {

                setTrackTitle(statusText);
            }

            // Restored before onCreateOptionsMenu runs, so the refresh item and a deferred
            // animation come back too.
            startProgressWhenReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);

            refreshNeeded =
                    savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so rotating the screen does not
        // start the track again.
        if ((intent != null) && (savedInstanceState == null)) {

            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing here asks to play the first track; only the intent extra above can trigger
        // auto-play.
        autoPlayFirst = false;

        // Decides the playlist source only when the manager is not already loading.
        if (!Radio78087_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio78087_track_types,
                    R.array.Radio78087_track_files
            );

            if (playlistExpandable) {

                refreshNeeded = true;

                // Example: a fresh start with no dialog and no pending lookup passes 86,400,000
                // ms; a restored dialog or lookup passes 0.
                long maxAge = !showingTrackInfo && !isPlaying
                        ? PLAYLIST_MAX_AGE
                        : 0L;

                loadPlaylist(maxAge);
            }
            else {

                // A playlist that is not expandable is built directly from the four resource
                // arrays, with no manager round trip.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                // Same path as in expandPlaylist, so both paths produce playlists for the same
                // list.
                builder.path = "Radio78087/radio_playlist_1";

                Playlist.PlaylistBuilder loaded =
                        builder.loadResources(
                                this,
                                R.array.Radio78087_track_files,
                                R.array.Radio78087_track_titles,
                                R.array.Radio78087_track_descriptions,
                                R.array.Radio78087_track_types
                        );

                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.playOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                // The list is shown at once; the service is matched later in onServiceConnected.
                playlist = loaded.build();

                updateTrackList();
            }
        }
        else {

            // The manager is busy, so the playlist will arrive by broadcast; on a fresh start the
            // flags are recomputed, since there is no bundle to restore them from.
            if (savedInstanceState == null) {

                playlistExpandable =
                        refreshNeeded =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Radio78087_track_types,
                                        R.array.Radio78087_track_files
                                );
            }

            // A load still in progress shows the refresh animation until the reply arrives.
            if (Radio78087_PlaylistManager.isLoading(this)) {

                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            lastRotation = display.getRotation();
        }

        // -1 asks for the theme-derived control colour until the toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Called once per id while the Activity keeps the dialog; the content is filled in
        // onPrepareDialog, not here.
        switch(id) {

            case TRACK_INFO_DIALOG: {

                // Kept in a field so fillInTrackInfoDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // OK and cancel both clear the flag, so a dismissed dialog
                                        // is not rebuilt after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {

                // An indeterminate progress dialog shown while the info lookup runs.
                ProgressDialog progDialog =
                        new ProgressDialog(this);

                dialog = progDialog;

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the lookup and forgets the item, so nothing is saved or
                        // shown later.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // removeDialog drops the managed dialog so it is not restored on
                            // recreation.
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }
            default: {

                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Shown as an always-visible action with the share icon; otherwise removed from the menu.
        if (shareMenuVisible) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {

                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                    );

                    item.setIcon(
                            R.drawable.ic_share_black_24dp
                    );
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        // Kept only for an expandable playlist; a refresh requested before the menu existed starts
        // now.
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {

                startRefreshAnimation();
            }
        }
        else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    public void onDestroy() {

        // Cancels the lookup with interruption and drops the service reference as the activity
        // goes away.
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

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {

                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();

                break;
            }
            case R.id.refresh: {

                // The scroll position is saved before expanding, so restoreScrollPosition returns
                // to it when the list is rebuilt.
                saveScrollPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.stop: {

                if (audioService != null) {

                    Intent stopIntent =
                            new Intent(
                                    audioService.getActionStop(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(stopIntent);
                }

                break;
            }
            case R.id.share: {

                String shareText = "";

                // Prefers what the service is playing; falls back to the local current item and
                // finally to the station label.
                if ((audioService != null) && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {

                        shareText =
                                getString(
                                        R.string.listening_to,
                                        title
                                );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {

                        if (shareText.length() > 0) {

                            shareText +=  " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if ((playlist != null)
                        && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION))
                {

                    // Used only when the service has no track and the local list has a current
                    // index.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback when neither source produced text.
                if (shareText.length() == 0) {

                    shareText =
                            getString(
                                    R.string.listening_to,
                                    StationNames.getLabel(this, colorIndex)
                            );
                }

                Intent intent =
                        new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        shareText
                );

                startActivity(intent);

                break;
            }
            case R.id.shuffle_mode_on: {

                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );

                // The mode is applied here but handled is false, so the superclass also receives
                // the item.
                handled = false;

                break;
            }
            case R.id.shuffle_mode_off: {

                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );

                handled = false;

                break;
            }
            case R.id.repeat_mode_single: {

                if (playlist != null) {

                    Playlist.RepeatMode newRepeat =
                            Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(newRepeat, null);
                }
                else {

                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_all: {

                if (playlist != null) {

                    Playlist.RepeatMode newRepeat =
                            Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(newRepeat, null);
                }
                else {

                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {

                if (playlist != null) {

                    Playlist.RepeatMode newRepeat =
                            Playlist.RepeatMode.OFF;

                    setRepeatMode(newRepeat, null);
                }
                else {

                    handled = false;
                }

                break;
            }
            default: {

                handled = false;

                break;
            }
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saved on every pause so a later start returns to the same row.
        saveScrollPosition();

        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again.
        retainedNonConfig = false;
    }

    void fillInTrackInfoDialog() {

        // Does nothing unless the dialog is flagged as showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {

            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {

                // An empty title shows the track_has_no_title text instead.
                tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title)
                );
            }

            View line = trackInfoView.findViewById(R.id.artist_heading);
            View headerLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section has a heading, a line and a text view; all three are shown when the
            // field is non-empty and all hidden otherwise, and the same pattern repeats for album,
            // year, stream metadata and description.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                if (line != null) {

                    line.setVisibility(View.VISIBLE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.VISIBLE);
                }

                if (tv != null) {

                    tv.setText(trackInfoArtist);

                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (line != null) {

                    line.setVisibility(View.GONE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.GONE);
                }

                if (tv != null) {

                    tv.setVisibility(View.GONE);
                }
            }

            line = trackInfoView.findViewById(R.id.album_heading);
            headerLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                if (line != null) {

                    line.setVisibility(View.VISIBLE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.VISIBLE);
                }

                if (tv != null) {

                    tv.setText(trackInfoAlbum);

                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (line != null) {

                    line.setVisibility(View.GONE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.GONE);
                }

                if (tv != null) {

                    tv.setVisibility(View.GONE);
                }
            }

            line = trackInfoView.findViewById(R.id.year_heading);
            headerLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                if (line != null) {

                    line.setVisibility(View.VISIBLE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.VISIBLE);
                }

                if (tv != null) {

                    tv.setText(trackInfoYear);

                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (line != null) {

                    line.setVisibility(View.GONE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.GONE);
                }

                if (tv != null) {

                    tv.setVisibility(View.GONE);
                }
            }

            line = trackInfoView.findViewById(R.id.shoutcast_heading);
            headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                if (line != null) {

                    line.setVisibility(View.VISIBLE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.VISIBLE);
                }

                if (tv != null) {

                    tv.setText(trackInfoShoutcast);

                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {

                if (line != null) {

                    line.setVisibility(View.GONE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.GONE);
                }

                if (tv != null) {

                    tv.setVisibility(View.GONE);
                }
            }

            line = trackInfoView.findViewById(R.id.description_heading);
            headerLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                if (line != null) {

                    line.setVisibility(View.VISIBLE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.VISIBLE);
                }

                if (tv != null) {

                    tv.setText(trackInfoDescription);

                    tv.setVisibility(View.VISIBLE);

                    // The saved scroll offset is restored only when a description is present.
                    final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {

                        // Posted so the scroll happens after layout, when the content height is
                        // known.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {

                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {

                if (line != null) {

                    line.setVisibility(View.GONE);
                }

                if (headerLine != null) {

                    headerLine.setVisibility(View.GONE);
                }

                if (tv != null) {

                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch(id) {

            case TRACK_INFO_DIALOG: {

                fillInTrackInfoDialog();

                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {

                // The progress dialog starts the lookup each time it is prepared, including after
                // recreation when trackInfoItem came from the bundle.
                AudioItem item = trackInfoItem;

                if (item != null) {

                    // Live streams are asked for stream metadata; other items are read for their
                    // file tags.
                    if (item.type.isLiveStream()) {

                        // A uri equal to lastBadHtml is not fetched again; the info dialog opens
                        // at once with empty metadata.
                        if (hasNewTrackHtml(item.uri)) {

                            // Kept set during the lookup so onSaveInstanceState can save it if the
                            // activity is recreated.
                            trackInfoItem = item;

                            Radio78087_StreamInfoCallback callback =
                                    new Radio78087_StreamInfoCallback(this, item);

                            StreamInfoTask2 streamInfoTask =
                                    new StreamInfoTask2(callback);

                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else {

                            // Called directly on this thread; showTrackInfo posts its dialog work
                            // to mainHandler.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {

                            // get track info from actual audio file

                            trackInfoItem = item;

                            Radio78087_AssetInfoCallback callback =
                                    new Radio78087_AssetInfoCallback(this, item);

                            // Assets are opened through the AssetManager; any other item's uri is
                            // read by StreamInfoTask.
                            if (item.isAsset()) {

                                AssetInfoTask infoTask = new AssetInfoTask(callback);
                                trackInfoTask = infoTask;

                                try {

                                    String itemPath = item.uri;
                                    // The playlist folder prefixes the asset path: folder "radio"
                                    // and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
                                    // leaves the uri unchanged.
                                    String folderPath = (playlist != null) ? playlist.folder : null;
                                    if ((folderPath != null) && !"".equals(folderPath)) {

                                        itemPath = folderPath + "/" + itemPath;
                                    }

                                    // openFd throws IOException for a missing asset, or one that
                                    // cannot be opened as a file descriptor, and the catch below
                                    // handles it.
                                    AssetFileDescriptor fd = getAssets().openFd(itemPath);

                                    infoTask.execute(new AssetFileDescriptor[] {fd});
                                } catch (IOException e) {

                                    e.printStackTrace();

                                    // The failed lookup is forgotten, and an error runnable is
                                    // posted so the error is reported on the handler thread.
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (mainHandler != null) {

                                        mainHandler.post(new Radio78087_TrackInfoErrorRunnable(this, item));
                                    }
                                }
                            }
                            else {

                                // Non-asset files are read from their uri in the background.
                                StreamInfoTask streamTask = new StreamInfoTask(callback);

                                trackInfoTask = streamTask;

                                streamTask.execute(new String[] {item.uri});
                            }
                    }
                }
                else {

                    // With no item to fetch, the dialog is dismissed through
                    // Radio78087_ClearTrackInfoRunnable.
                    if (mainHandler != null) {

                        mainHandler.post(new Radio78087_ClearTrackInfoRunnable(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the context-menu group passed to requestPermissions; the row comes
        // from pendingPermissionPosition, since the system answer carries only the code and the
        // results.
        switch (requestCode) {

            case GROUP_SET_RINGTONE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Store the ringtone for this track

                    setRingtone(pendingPermissionPosition, TYPE_RINGTONE);
                }

                break;
            }
            case GROUP_SET_NOTIFICATION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Store the notification sound for this track

                    setRingtone(pendingPermissionPosition, TYPE_NOTIFICATION);
                }

                break;
            }
            case GROUP_SET_ALARM: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Store the alarm sound for this track

                    setRingtone(pendingPermissionPosition, TYPE_ALARM);
                }

                break;
            }
            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The request is finished whether granted or not, and for unknown codes too.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only an expandable playlist is refreshed on return: an expanded list is expanded again,
        // a saved list is reloaded with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio78087_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(PLAYLIST_MAX_AGE);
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

        // Marks that a configuration change is retaining this instance.
        retainedNonConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending, so onCreate can tell whether to restart it.
        if (trackInfoItem != null) {

            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {

            // Save scroll y of track info screen

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_YEAR, trackInfoYear);
        outState.putString(KEY_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);

        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // The player mode preference is read again on every start.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binds only when neither bound nor waiting; onStop clears both flags when it unbinds.
        if (!serviceBound && !bindPending) {

            bindPending = true;

            Intent bindIntent =
                    new Intent(
                            "net.mivorio.dev260045.app406796.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );

            // The service gets the START action and this screen's player type.
            bindIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

            bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held, and onStop unregisters it and nulls
        // the field, keeping registrations balanced.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                broadcastManager.registerReceiver(audioReceiver, filter);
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

            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state right away when the service reference survived from an earlier
        // binding; otherwise onServiceConnected does it.
        updateProgress();
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio78087_PlaylistManager.isSaving(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds and clears both flags so the next onStart binds again.
        if (serviceBound) {

            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {

            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {

            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {

            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {

            // Stops the one-second update chain while the screen is hidden.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // Blinking stops with the time text left visible for the next start.
        if (blinker != null) {

            blinker.stop();

            if (timeCurrentView != null) {

                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int blended) {

        // -1 means no swatch; the background is then left unchanged and only the control colour is
        // updated.
        if (swatch != -1) {

            toolbarSwatch = swatch;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {

                musicLayout.setBackgroundColor(toolbarSwatch);
            }
        }

        // A blended value of -1 makes applyToolbarColor fall back to the theme colour.
        applyToolbarColor(blended);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A loaded playlist replaces the current one, keeps the saved repeat mode and current
            // shuffle mode, is matched to the service, shown, saved again and reflected in the
            // controls.
            if ("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old playlist before it is replaced: true when the service
                // has no list or is playing the same one.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
                // constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist =
                        Radio78087_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    // Called after the field is replaced, so the service's current track is mapped
                    // into the new list.
                    syncServicePlaylist(playlist);

                    updateTrackList();

                    // Saving again rewrites the file after the modes were changed.
                    savePlaylist();

                    // When the service was on this list, or had none, it is given the new list.
                    if (isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isSeekable();
                    isLiveRadio();

                    updateProgress();

                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {

                        startBlinking();
                    }

                    isCacheEnabled();
                }
            }
            else if ("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved list could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // An expanded list starts from the default repeat mode rather than the saved one,
                // and is not saved here because the EXPAND request asked the manager to save it.
                boolean isPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio78087_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    if (isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isCacheEnabled();
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops
                    // the animation, and an unknown name makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING: {

                            stopRefreshAnimation();

                            break;
                        }
                        default: {

                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this screen's playlist.
            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {

                String state =
                        intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");

                intent.getIntExtra(
                        "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                        0
                );

                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {

                    // Paused: the play button returns and the time text blinks.
                    case Paused: {

                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    }
                    // Playing: restarts the time updates, shows pause and stops blinking.
                    case Playing: {

                        isSeekable();
                        isLiveRadio();

                        updateProgress();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    }
                    // Stopped: the position resets and the title is cleared, unless it already
                    // shows the no_track text.
                    case Stopped: {

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Example: a title of "Song" becomes empty, while the no_track text stays.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                        {

                            setTrackTitle("");
                        }

                        break;
                    }
                    // Preparing: shows the new now-playing text, treats the track as playing, and
                    // resets the position to 0.
                    case Preparing: {

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }
                    default: {

                        break;
                    }
                }

                // Rows are redrawn after every state change so their indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position defaults to 0 when the extra is missing; with a seek bar both the bar
            // and the text follow it, without one only the text.
            if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {

                int seekPosition = 0;

                if (seekBar != null) {

                    seekPosition =
                            intent.getIntExtra(
                                    "net.mivorio.dev260045.app406796.extra.SEEK_POSITION",
                                    seekPosition
                            );

                    seekBar.setProgress(seekPosition);

                    String timeText = formatTime(seekPosition);
                    setTimeText(timeText);
                }
                else {

                    isLiveRadio();

                    seekPosition =
                            intent.getIntExtra(
                                    "net.mivorio.dev260045.app406796.extra.SEEK_POSITION",
                                    seekPosition
                            );

                    String timeText = formatTime(seekPosition);
                    setTimeText(timeText);
                }
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                showsNowPlayingText();

                String playerText =
                        intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked only when the service is stopped and the title shows
                // something other than no_track.
                if ((playerText != null) && (playerText.length() != 0)) {

                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                    {

                        playerText = "";
                    }
                }
                else {

                    // A null or empty text shows the no_track string.
                    playerText = getString(R.string.no_track);
                }

                setTrackTitle(playerText);
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {

                String errorMessage =
                        intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    // A service error replaces the title with its message; a null message is
                    // ignored.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the service is playing. It reads the activity's state through
     * owner, returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, cache service and audio service are read; it must be set
         * before execute.
         */
        Radio78087 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean didSomething = false;

            // The pass needs both a playlist and a bound cache service.
            if ((owner.playlist != null) && (owner.cacheService != null)) {

                // Without an unmetered connection, files in the external cache are treated as not
                // cached.
                boolean hasUnmeteredConnection = NetworkState.canUseExternalCache();
                boolean hasWifi = NetworkState.canDownload();

                if (owner.audioService != null) {

                    // True when the service is on this playlist; only then is its current item
                    // compared with the rows.
                    boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When another list plays, an empty item stands in, and isCurrentItem is acted
                    // on only together with isPlaying.
                    AudioItem currentItem =
                            isPlaying
                                    ? owner.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String url = item.uri;

                            boolean isCurrentItem = (item.isSameItem(currentItem));

                            // Only items the cache service already knows are checked.
                            if (owner.cacheService.hasItem(url)) {

                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A flagged item loses its flag when its file is missing or the
                                // connection is metered.
                                if (cacheItem.inExternalCache) {

                                    // If the file's no longer cached, change state
                                    boolean isNotFileCached =
                                            !hasUnmeteredConnection || !owner.isFileCached(cacheItem.externalFileName);

                                    if (isNotFileCached) {

                                        owner.cacheService.setItemFlag(url, false);

                                        didSomething = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A downloaded item is flagged if its file exists and reset to
                                    // NONE if not; either way the record counts as changed.
                                    boolean isFileCached =
                                            hasUnmeteredConnection && owner.isFileCached(cacheItem.externalFileName);

                                    // File is marked as downloaded
                                    // If file doesn't exist, mark it as not cached
                                    //                         else mark as flagged
                                    if (isFileCached) {

                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else {

                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    didSomething = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;

                                // A queued item starts downloading when Wi-Fi allows and the item
                                // is cacheable and not a live stream.
                                if (hasWifi && (itemState == CacheItem.CacheState.QUEUED)) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING)
                                        || (itemState == CacheItem.CacheState.STREAMING))
                                {

                                    // Mark the item as stopped unless the service
                                    // is playing it from this playlist

                                    if (!isPlaying || !isCurrentItem) {

                                        // A record left in PLAYING or STREAMING for a row the
                                        // service is not playing is set to STOPPED.
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);

                                        didSomething = true;
                                    }
                                }
                            }
                            // The service's current row mirrors its state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && isCurrentItem) {

                                // Make sure the current service item's cache state
                                // matches the current service state

                                if (owner.audioService.isPlaying()) {

                                    // isStreaming picks STREAMING over PLAYING for the playing
                                    // row.
                                    CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                    if (owner.audioService.isStreaming()) {

                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {

                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    owner.cacheService.setItemState(url, newState);

                                    didSomething = true;
                                }
                                else if (owner.audioService.isPaused()) {

                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);

                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the audio service only the cache flags and downloaded states are
                    // reconciled; playback states are left alone.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {

                            String url = item.uri;

                            if (owner.cacheService.hasItem(url)) {

                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                // If cache item is flagged as cached and the associated
                                // file has gone away, change the state

                                if (cacheItem.inExternalCache) {

                                    boolean isFileCached =
                                            hasUnmeteredConnection && owner.isFileCached(cacheItem.externalFileName);

                                    if (!isFileCached) {

                                        owner.cacheService.setItemFlag(url, false);

                                        didSomething = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean isFileCached =
                                            hasUnmeteredConnection && owner.isFileCached(cacheItem.externalFileName);

                                    // File is marked as downloaded
                                    // If file doesn't exist, mark it as not cached
                                    //                         else mark as flagged
                                    if (isFileCached) {

                                        owner.cacheService.setItemFlag(url, true);
                                    }
                                    else {

                                        owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {

                AudioCacheService cacheService = owner.cacheService;
            }

            // Boxed to a Boolean, which onPostExecute casts back.
            return didSomething;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The result is always the Boolean from doInBackground, so the cast holds.
            Boolean didSomething = (Boolean)result;

            // Redraws only when the task was not cancelled and at least one record changed.
            if (!isCancelled() && didSomething) {

                if (owner.recyclerView != null) {

                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
