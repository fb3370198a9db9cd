/*
 * Runs the station's radio screen: it shows one playlist and drives playback through a bound
 * AudioService. It asks separate services to load, expand and save that playlist, to set
 * ringtones, and to download or delete cached audio. Results come back as local broadcasts, which
 * the three receivers here turn into list, title, time and button updates. onStart binds the audio
 * service and registers the receivers, and onStop saves the playlist, unbinds and unregisters
 * them. So every service and view field must be read as possibly null between those two calls. A
 * background task compares the cache service's per-item states with the playlist and redraws the
 * list when any changed.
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
import android.media.MediaMetadataRetriever;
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
 * The activity is its own click, list-item and context-menu listener, so the adapter created in
 * refreshList reports taps and long presses straight back to onItemSelected and
 * populateContextMenu. Playback commands are sent as startService intents with the service's
 * action strings rather than as direct calls, and the UI then waits for the service's broadcasts
 * to change state.
 */
public class Radio78094 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Context menu group IDs.
    private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    /**
     * Group IDs tell menu actions apart in onContextItemSelected, while the item ID of each menu
     * entry carries the track position. Values must stay distinct from each other within this set.
     */
    private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int AUDIO_CONTEXT_MENU_OPEN_GROUP_ID = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int AUDIO_CONTEXT_MENU_REMOVE_GROUP_ID = 18;

    /**
     * Download, cache and delete groups are dispatched in onContextItemSelected like the others;
     * each one acts on the track whose position arrives as the menu item ID.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_CONTEXT_MENU_DELETE_GROUP_ID = 19;
    /**
     * The AUDIO_SET_* values are both the ringtone request type and the runtime-permission request
     * code, so onRequestPermissionsResult switches on the same numbers.
     * checkPermissionAndSetRingtone and onRequestPermissionsResult each map them to
     * RingtoneManager types.
     */
    private static final int AUDIO_SET_RINGTONE = 1;
    private static final int AUDIO_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_SET_ALARM_SOUND = 3;
    /**
     * Dialog IDs belong to the managed-dialog scheme of showDialog, onCreateDialog and
     * onPrepareDialog. A value here may equal an AUDIO_SET_* constant because the two sets are
     * never compared with each other.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * A single static checker shared by every instance; isParentReachable passes it this activity
     * and the theme name "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means no station label has been resolved yet; onCreate then fills it from StationNames.
     * The share actions use it for fallback text when no track description is available.
     */
    int stationId = -1;

    private int swatchColor;
    /**
     * The pair carries one ringtone request across the asynchronous permission prompt and the
     * settings screen. -1 in either field means nothing is pending, and every path that finishes
     * or abandons a request sets both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemId = -1;
    /**
     * Last text given to setTrackTitle, kept even while the title view is missing. It is saved in
     * the instance state, and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    private PlayerMode playMode = PlayerMode.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * ARGB colours with alpha 0xDF. They keep these values until applyToolbarColors gets a colour
     * from the swatch or from the toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set as soon as bindService is requested, before onServiceConnected sets serviceBound. This
     * stops onStart or playTrack from binding a second time. onStop clears it together with
     * serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. populateContextMenu checks them before adding each
     * entry, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistSyncTask currentLoader;
    /**
     * Flipped on each tick of blinkController, so the elapsed-time view alternates between visible
     * and invisible while the blink runs.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * Track to start once both the playlist and the service are available, taken from the launch
     * intent extra "AutoPlayTrack". -1 means none. Whichever of onServiceConnected or refreshList
     * first has both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set and no autoPlayTrack is pending, the first track (index 0) is played once playlist
     * and service are both ready. onCreate starts it as false.
     */
    private boolean startPlayback;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Once-a-second poll of the service position. It posts itself again only while the service
     * reports playing, so the loop ends by itself on pause or stop and updateNowPlaying has to
     * start it again. A position of -1 means none is known: the seek bar is set to -1 and the
     * clock shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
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
                    // The next tick is posted on whichever view exists, the seek bar or else the
                    // time view. Callers must remove it from that same view to stop the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * Binding callback for AudioService. Each connect refreshes the now-playing views, makes the
     * service and this activity share one playlist where they can, and then starts any autoplay
     * that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's reference field, and the later checks
            // allow it to be null.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service has no tracks, it gets this activity's list. If it already holds the
            // same playlist, the activity adopts the service's instance so the current index and
            // state shown match the service. A different list already in the service is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist tempList = audioService.getPlaylist();
                if ((tempList == null) || (tempList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSamePlaylist(tempList)) {
                        playlist = tempList;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempList);
                        }
                    }
                }
                // autoPlayTrack takes precedence over startPlayback. Both are cleared here so the
                // same request is not run again by refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference itself stays set until
            // onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the audio cache service. On connect it calls switchFile before mergeCacheFile,
     * each time, with fixed file names. On disconnect it also drops mediaBinding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheConnected = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78094_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            mediaBinding = null;
        }
    };
    private boolean cacheConnected;
    /**
     * Track-info dialog state lives in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can keep it across recreation. pendingTrack stays non-null while a fetch
     * runs, and infoTask holds that fetch so it can be cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoTask infoTask;
    /**
     * The uri compared in hasStatusChanged. onCreate restores it from saved state under the key
     * "LastBad7Html", and onSaveInstanceState writes it back under the same key.
     */
    volatile String lastBadHtml;
    /**
     * Blinks the elapsed-time view while playback is paused. It is started on the Paused state and
     * stopped on the others. Callers set the view to VISIBLE after stopping it, because the toggle
     * may have ended with the view hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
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
     * View references are looked up lazily with findViewById. trackTitleView and seekBar are
     * nulled in onStop, and playTrack nulls trackTitleView, so the next use fetches them again.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    private Playlist playlist;
    private PlaylistLoader mediaBinding;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the share text for one track. With a title, artist, album and year are appended in
     * brackets in that order, joined by commas and skipping empty ones; a shareable uri is then
     * added after a space. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". Without a title the uri alone is used, whether or not it is shareable. The text,
     * empty for a null item, is then placed into the listening_to string.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String message = "";

        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if ((trackTitle == null) || (trackTitle.length() <= 0)) {
                String trackDescription = trackItem.uri;
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    message = trackItem.uri;
                }
            } else {
                String trackArtist = trackItem.artist;
                String trackAlbum = trackItem.album;
                String trackYear = trackItem.year;
                boolean haveArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean haveAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean haveYear = (trackYear != null) && (trackYear.length() > 0);
                // Brackets are added only if at least one of artist, album or year is present, so
                // a bare title is passed on unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += trackArtist;
                        if (haveAlbum) trackTitle += ", " + trackAlbum;
                        if (haveYear) trackTitle += ", " + trackYear;
                    } else if (haveAlbum) {
                        trackTitle += trackAlbum;
                        if (haveYear) trackTitle += ", " + trackYear;
                    } else if (haveYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                message = trackTitle;

                if (trackItem.hasShareableUri()) {
                    if (message.length() > 0) message += " ";
                    message += trackItem.uri;
                }
            }
        }
        // This formatting is applied even when message is still empty, so the returned text is the
        // listening_to string with nothing inserted.
        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Second step of a ringtone request, after write-settings access is confirmed. The type and
     * item are stored first because the rationale dialog and onRequestPermissionsResult finish the
     * request asynchronously and read them back. With storage permission already granted, it
     * starts the ringtone job at once and clears the pending pair.
     */
    private void checkPermissionAndSetRingtone(int type, final int itemId) {
        int requestCode = type;

        pendingPermissionCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Both dialog buttons share this listener. Only OK continues, by
                            // asking for the permission with the stored code; any other button
                            // drops the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78094.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission. Do the thing.
            switch (requestCode) {
                // Maps the request type to a RingtoneManager type. An unknown type starts nothing,
                // but the pending pair is still cleared below.
                case AUDIO_SET_RINGTONE:
                    startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_SET_NOTIFICATION_SOUND:
                    startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_SET_ALARM_SOUND:
                    startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, sending maxAge under
     * the MAX_AGE_MILLISECS extra. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.action.LOAD",
                null,
                this,
                Radio78094_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78094_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so it must switch on the button argument. Back or an
     * outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be called from a fetch task's completion, so the dialog work is posted to the handler,
     * which was created with the activity. Clearing infoTask and pendingTrack first ends the
     * fetch, so onSaveInstanceState no longer records it. Artist, album and year are set to "", so
     * onPrepareDialog hides those rows for streams.
     */
    private void showTrackInfo(final AudioItem trackItem,
                               final StreamMetadata metadata) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);

                    String status = "";
                    // Metadata is compared by reference with StreamMetadata.empty(), so only that
                    // shared instance counts as "no metadata". A status of 0 shows the offline
                    // string; any other value shows online.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        if (metadata.getServerTitle().length() > 0)
                            trackInfoTitle += lineSeparator + lineSeparator + metadata.getServerTitle();

                        status = getString(metadata.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);

                        status += lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        status += lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        status += lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        status += lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    hasStatusChanged(trackItem.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be
     * separate objects, and saves it under PLAYLIST_MODE. commit writes synchronously, so the next
     * getPlaylistMode call sees the new value. A null or empty message, as the options-menu paths
     * pass, changes the mode without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.playOrder = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode. The service gets it through
     * setRepeatMode rather than a field, and it is saved under REPEAT_MODE, which
     * PlaylistManagerReceiver reads when a list loads.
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
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when
     * autoShow is true and this activity's playlist is the service's. For example, the Paused
     * state passes false, so play appears.
     */
    private void updatePlayPauseButtons(boolean autoShow) {
        boolean isPlaying = (autoShow && isPlaylistPlaying());

        ImageButton button = playButton;
        if (button == null) {
            playButton = button = (ImageButton) findViewById(R.id.play);
        }
        if (button != null) {
            if (isPlaying) button.setVisibility(View.GONE);
            else button.setVisibility(View.VISIBLE);
        }

        button = pauseButton;
        if (button == null) {
            pauseButton = button = (ImageButton) findViewById(R.id.pause);
        }
        if (button != null) {
            if (isPlaying) button.setVisibility(View.VISIBLE);
            else button.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as changed, because equals(null) is false.
     */
    private boolean hasStatusChanged(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Checks only that the cache service's path for the name exists as a file; a null or empty
     * name or an unbound cache service gives false.
     */
    private boolean isCachedFileReadable(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First step of a ringtone request when the app may not change system settings. OK opens the
     * system write-settings screen for this package, and onActivityResult picks the request up
     * again from the stored pending pair. Any other answer drops it.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingPermissionCode = type;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Does nothing for null or empty text. The toast is created once with empty text and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            Toast toast = this.toast;
            if (toast == null) {
                this.toast = toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives the service a newly loaded list while keeping its place. If the service holds a list
     * that differs from this.playlist and is not the same playlist as newList, the method returns
     * without touching the service. Otherwise the playing item's index is carried into newList,
     * newList takes the service's player state, and the service is switched to newList. A service
     * with no list receives newList directly.
     */
    private void syncWithServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int requestedTrack = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it still points, in newList, at
                    // the item being played. Failing that, the item is looked up in newList by
                    // identity, then by uri, and left at -1 if neither finds it.
                    if ((requestedTrack == -1)
                            || !AudioItem.areSameItem(newList.getItem(requestedTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            requestedTrack = newList.indexOf(currentItem);
                            if (requestedTrack == -1) {
                                requestedTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            requestedTrack = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newList's own
                    // current index unchanged.
                    if (newList.isValidIndex(requestedTrack)) {
                        newList.setCurrentIndex(requestedTrack);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means "take the colour from the toolbar theme": the foreground colour of the themed
     * context becomes primaryColor. If the theme attribute is missing, primaryColor keeps its
     * previous value. secondaryColor is the theme's background colour, with primaryColor passed as
     * the fallback argument. Play, pause and stop are tinted with SRC_IN and the title and time
     * texts are recoloured.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = newColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = newColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs the ringtone job after permissions are settled. It requires mounted external storage, a
     * playlist, a valid index and a track that is not a live stream; the ringtone type also needs
     * telephony. Each failed check shows a toast and stops. SetRingtoneService is then started
     * with the item, the playlist folder and the type, and its outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int itemId, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            // The selected ringtone type.
            int ringtoneType = type;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) item = playlist.getItem(itemId);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // On devices without a phone radio only the ringtone type is refused;
                    // notification and alarm sounds continue.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the list's index first, so the service is given a playlist already pointing at the
     * chosen track. The track is looked up through the adapter, so a missing adapter or item sends
     * nothing. The play intent carries the index. If the service is not bound yet, the same intent
     * is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem currentTrack = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass())
                        .putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // updateNowPlaying writes the title only when this view reference is null, so
                // clearing it makes the next update show the new track's text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is recorded even if the view cannot be found, so onSaveInstanceState still keeps
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty automatic playlist description with the manager, then sends EXPAND with
     * the resource arrays for files, titles, descriptions and types. SAVE_AFTER_EXPANDING asks the
     * manager to write the result to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR whose status is ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio78094_PlaylistManager.class);

        // Path, id, order and repeat settings match the playlist onCreate builds directly from
        // resources, so both routes produce the same playlist identity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78094/radio_playlist_4";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78094_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78094_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78094_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78094_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78094_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78094_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Pending autoplay is handled only when both playlist and service
     * exist. It starts when the service is stopped, or paused on a different playlist, since &&
     * binds tighter than ||. Example: service paused on this same list with autoPlayTrack 2 —
     * nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio78094);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            startPlayback = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The scroll position goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins. Otherwise the mode comes from the activity's list, then from the
     * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches
     * no ShuffleMode constant.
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
     * Scrolls to the index saved by saveListPosition, or to the top (0) if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
     * player state and current index. commit makes it readable at once by restoreScrollPosition in
     * refreshList.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this activity's playlist, whether audio is playing, paused
     * or stopped. Most UI updates and all service broadcasts are filtered through it.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs an explicit user grant; earlier versions report
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23 ? android.provider.Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before onCreateOptionsMenu has captured the refresh item, the request is stored in
     * startProgressWhenReady and applied there later.
     */
    private void showRefreshAction() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu created later does not start the spinner.
     */
    private void hideRefreshAction() {
        MenuItem item = refreshItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time and buttons only while the service holds this activity's playlist.
     * The progress loop is removed before posting so that repeated calls keep a single one-second
     * loop.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when the cached view reference is null, such as after
                // playTrack or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1
                        ? TimeFormatter.format(position)
                        : "0:00");
                if (audioService.isPlaying()
                        && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is handed to the manager through its static current-playlist setter before SAVE is
     * sent; the intent itself carries only the file name. Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.action.SAVE",
                null,
                Radio78094.this,
                Radio78094_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78094_playlist.json");
        Radio78094_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemSelected(int position) {

        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with the track position as its item ID, which onContextItemSelected
     * reads back through getItemId. Invalid positions leave the menu empty.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) return;

        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check startSetRingtone makes.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(AUDIO_CONTEXT_MENU_SET_RINGTONE_GROUP_ID, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78094_activity_title);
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
     * Delegates to the shared static checker with the theme name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Coming back from the write-settings screen, a granted permission with a request still
     * pending continues to the storage-permission step; otherwise the pending request is dropped.
     * super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingPermissionCode != -1) && (pendingItemId != -1)) {
                        checkPermissionAndSetRingtone(pendingPermissionCode, pendingItemId);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view ID. Play, pause and stop are sent to the service only when it is bound.
     * Previous and next go to the service when it holds this list; otherwise they move the local
     * list's index and redraw the rows, or show an error toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Play resumes at the list's current index, or at 0 when there is no list.
                    Intent intent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass())
                            .putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0)
                            .putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                                    3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionNext(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle starts from getPlaylistMode, so a saved preference decides the
                // current state. Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item ID is the track position set in populateContextMenu. An ID of -1 or an unknown
     * group goes to the superclass. Every listed group reports true even when its checks let
     * nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Write-settings access is checked first and storage permission second, because a
                // ringtone needs both.
                case AUDIO_CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(AUDIO_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(AUDIO_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(AUDIO_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(AUDIO_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(AUDIO_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(AUDIO_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // The share text falls back to the station label when the track description is
                // empty.
                case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            Playlist playlist = this.playlist;
                            AudioItem trackItem = (playlist != null
                                    ? playlist.getItem(trackIndex)
                                    : null);
                            if (trackItem != null) {
                                String message = buildTrackDescription(trackItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            StationNames.getLabel(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the track and shows the progress dialog. onPrepareDialog then
                // starts the fetch for pendingTrack, and it does so each time the dialog is shown,
                // including after recreation.
                case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingTrack = trackItem;
                            showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_PLAY_GROUP_ID:
                case AUDIO_CONTEXT_MENU_OPEN_GROUP_ID:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing; other rows do nothing.
                case AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID:
                    if (audioService != null) {
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getActionPause(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_STOP_GROUP_ID:
                    if (audioService != null) {
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getActionStop(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track the player is released and the cached size set to 0; any
                // other track only has its cached size zeroed, and only when the cache service is
                // bound. The rows are redrawn only if something changed.
                case AUDIO_CONTEXT_MENU_REMOVE_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setResumePending(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Only cacheable, non-live tracks are handled. A PendingIntent is built that later
                // starts AudioService play for this track with the playlist ID, manager prefix,
                // optional title and a nested PendingIntent that reloads the playlist file. It is
                // queued with the cache service, or sent with a DOWNLOAD intent when that service
                // is not bound.
                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                // Each PendingIntent takes its own code from RequestCodes.next, so
                                // the playback and reload intents are not matched to one another
                                // by the system.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = Radio78094.this.playlist;
                                String title = trackItem.title;
                                PendingIntent autoplayIntent;
                                Intent fireIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
                                        null, this, AudioService.class);
                                fireIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                                        trackIndex);
                                fireIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                                        3);

                                if (currentPlaylist != null) {
                                    fireIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                fireIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio78094_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    fireIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE",
                                            title);
                                }
                                Intent loadService = Radio78094_PlaylistManager.createLoadIntent(this,
                                        "Radio78094_playlist.json");

                                fireIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadService, 0));

                                autoplayIntent = PendingIntent.getService(this, requestCode,
                                        fireIntent, 0);

                                // A null PendingIntent is reported with the service-start error
                                // toast.
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(trackItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                                trackItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if ((trackItem != null) && trackItem.isCacheable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it there is no intent
                // fallback, unlike download and delete.
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        trackItem.uri);
                                startService(deleteIntent);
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

    /**
     * Sets up the controls and list, restores dialog and title state, then gets the playlist. That
     * is either a load request to the manager service or, for a list that cannot be expanded, a
     * direct build from resource arrays. Playback service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78094_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the ID from its own layout.
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        boolean startExpanding = false;

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getLabelId(this);
        }

        // Restores the track-info state. A saved pendingTrack means a fetch was running, so
        // startExpanding forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            startExpanding = (pendingTrack != null);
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayback = false;

        // When no load is running, a list that can be expanded is requested from the manager
        // service and the refresh action is enabled. Otherwise the list is built here and shown at
        // once. While a load is already running, the activity waits for its broadcast and only
        // restores the flags and the spinner.
        if (!Radio78094_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78094_track_types,
                    R.array.Radio78094_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age 0 is sent when the track-info dialog is being restored; otherwise the
                // limit is one day (DateUtils.DAY_IN_MILLIS).
                loadPlaylist(showingTrackInfo || startExpanding
                        ? 0
                        : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78094/radio_playlist_4";
                Playlist.PlaylistBuilder trackBuilder = builder.loadResources(this,
                        R.array.Radio78094_track_files,
                        R.array.Radio78094_track_titles,
                        R.array.Radio78094_track_descriptions,
                        R.array.Radio78094_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.playOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio78094_track_types,
                        R.array.Radio78094_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio78094_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of screen orientation changes.
        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Create a Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per ID and then reused until removeDialog. The inflated
        // track-info view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
        // its scroll position. Closing the info dialog with OK or cancel clears showingTrackInfo
        // so it is not restored.
        Dialog dialog;

        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case AUDIO_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request creates a new one. If no task is set, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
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
     * The share action is kept only when showShareAction is set. The refresh item is captured for
     * show/hide only when the list can be expanded. A spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Set the correct "Share" icon to use for this activity.
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument menu method with the inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the pending track and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu actions mirror the control buttons and context menu. The shuffle entries leave handled
     * false, so the superclass also sees them. goto_current_track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share prefers the service's now-playing text, unless it is empty or equals the
            // no_track string, plus a shareable uri. Without a service track the list's current
            // item is described, and as a last resort the station label is used.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (message.length() > 0) message = message + " ";
                        message += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = buildTrackDescription(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getLabel(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first because the expanded list replaces the adapter's
            // list, and refreshList then restores that saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position on every pause, so returning to the screen or a later refresh
     * lands on the same row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Called on every showDialog. For track info it fills the title and toggles five sections
     * (artist, album, year, stream status, description), each as heading, divider and text shown
     * or hidden together. For the progress dialog it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case AUDIO_DIALOG_TRACK_INFO:
                // Filling is skipped unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting, because
                            // scrolling before the text is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case AUDIO_DIALOG_GETTING_TRACK_INFO:
                // A null pendingTrack, for example after a cancel, removes the dialog and shows a
                // failure toast instead of fetching.
                final AudioItem trackItem = pendingTrack;
                if (trackItem != null) {
                    // Live streams get server metadata from StreamInfoTask2, unless
                    // hasStatusChanged is false for the uri; then the dialog opens at once with
                    // empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        if (hasStatusChanged(trackItem.uri)) {
                            pendingTrack = trackItem;
                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.OnCompleteListener() {
                                public void taskComplete(StreamMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            });
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = trackItem;
                        // Shared completion for file tracks. It clears the fetch, fills title,
                        // artist, album, year and description (the first four as "" when info is
                        // null), and opens the info dialog with the status section blank.
                        InfoCallback listener = new InfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingTrack = null;

                                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;

                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(AUDIO_DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are opened from the playlist folder. For example, folder
                        // "f" and uri "t.mp3" give "f/t.mp3", while an empty or null folder uses
                        // "t.mp3". An IOException ends the fetch and reports failure through the
                        // handler.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String trackName = trackItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if ((path != null) && !"".equals(path)) {
                                    trackName = path + "/" + trackName;
                                }
                                AssetFileDescriptor trackAsset = getAssets()
                                        .openFd(trackName);
                                task.execute(new AssetFileDescriptor[]{trackAsset});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio78094.this,
                                                    R.string.getting_track_info_failed,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by uri in a background StreamInfoTask that
                            // reports through the same listener.
                            StreamInfoTask infoTask = new StreamInfoTask(listener);
                            this.infoTask = infoTask;
                            infoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Posted so the dialog is removed after the prepare call returns instead of
                    // during it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio78094.this,
                                        R.string.getting_track_info_failed,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A cancelled permission request arrives with empty result arrays, so only an explicit grant
     * in the first slot starts the ringtone job, using the stored item.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case AUDIO_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_SET_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including denials and codes passed to
        // the superclass.
        pendingPermissionCode = -1;
        pendingItemId = -1;
    }

    /**
     * When returning to an expandable list, the manager's stored status decides the next step:
     * EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is read live from its
     * view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
     * Binds to AudioService with a START intent unless bound or a bind is already requested. Each
     * of the three local receivers is registered only if its field is null, so repeated starts do
     * not register duplicates. The UI is then brought up to date with the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound &&
                !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START",
                    null, this, AudioService.class)
                    .putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                            3);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart and saves state. An expandable list is saved unless a save is already
     * running. The service is unbound, the receivers removed, the progress loop and blink stopped,
     * and the cached views cleared so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio78094_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }

        // The bind flags are reset only if the bind completed; a bind still waiting keeps
        // bindRequested set.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The vibrant swatch goes to
     * applyToolbarColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch,
                                        int vibrantSwatch) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(vibrantSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this activity's
     * list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null
                                && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkController != null
                                && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null
                                && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, unless it is null or already shows the
                        // no_track text.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows so row markers follow the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Real text that arrives while the service
                // is stopped and a title is already shown becomes "", matching the blanking done
                // on Stopped.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                // If no text is present, do not complain.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch changes
     * anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both install the manager's
     * current list, make the service share it, and redraw. NOT_LOADED starts an expansion. An
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list. It is also true when the service has no list.
                boolean playing = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // A freshly loaded list starts with the saved repeat mode; the shuffle mode comes
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list is saved again at once, and handed to the service when it was
                // already playing the previous list.
                Playlist newList = Radio78094_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // An expanded list starts with repeat OFF rather than the saved REPEAT_MODE, and
                // is not saved here because the expand request asked the manager to save it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newList = Radio78094_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406796.Radio78094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status extra names no PlaylistStatus constant.
                String playlistStatus = intent.getStringExtra(
                        "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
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
     * Background pass that brings each track's cache state in line with the files and the player.
     * The activity field is read as its reference. The result is a Boolean that is true if any
     * state changed, and onPostExecute then redraws the rows unless the task was cancelled.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Radio78094 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                boolean useCache = NetworkState.canUseExternalCache();
                boolean allowDownloads = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean playlistRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not playing this list, playingItem is only a
                    // placeholder, because every later use also requires playlistRunning.
                    AudioItem playingItem = (playlistRunning
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int len = activity.playlist.size();
                    for (int t = 0; t < len; t++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(t);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean playing = trackItem.isSameItem(playingItem);
                            // External-cache entries lose their flag when external cache use is
                            // off or the file is gone. A DOWNLOADED entry not yet flagged gains
                            // the flag if its file is readable, and is otherwise reset to NONE.
                            // Example: an external entry with useCache false is unflagged and
                            // changed becomes true.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    if (!(useCache && activity.isCachedFileReadable(cacheItem.externalFileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache
                                            && activity.isCachedFileReadable(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // State is read from the CacheItem fetched before the updates
                                // above, so an entry just reset still shows its earlier state
                                // here. Queued downloads start only when downloads are allowed,
                                // and only for cacheable non-live tracks.
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloads
                                        && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING marker left on a track that is not
                                    // the current one becomes STOPPED.
                                    if (!playlistRunning
                                            || !playing) {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (playlistRunning && playing) {
                                // Highlight the currently-playing item.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(uri,
                                            activity.audioService
                                                    .isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run. continue skips the changed flag
                    // when an external file is still readable, or when the entry is neither
                    // external nor DOWNLOADED.
                    int len = activity.playlist.size();
                    for (int t = 0; t < len; t++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem trackItem = activity.playlist.getItem(t);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    if (useCache
                                            && activity.isCachedFileReadable(cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache
                                            && activity.isCachedFileReadable(cacheItem.externalFileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            boolean changed = ((Boolean) result).booleanValue();

            // Redraws only if the pass was not cancelled, something changed and the list view
            // still exists.
            if (!isCancelled()
                    && changed
                    && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
