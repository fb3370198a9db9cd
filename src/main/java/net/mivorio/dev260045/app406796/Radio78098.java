/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a bound
 * AudioService that does the actual playback. The playlist is either built directly from resource
 * arrays in onCreate or produced by the Radio78098_PlaylistManager service, whose LOAD, EXPAND and
 * SAVE results come back as local broadcasts to PlaylistManagerReceiver and are collected through
 * the static getLoadedPlaylist. onStart binds the audio service and registers the three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Context menu actions chain
 * system-settings and storage permission requests through pendingPermissionType and
 * pendingTrackIndex before SetRingtoneService is started. Track details are fetched by a
 * background task started from the progress dialog's onPrepareDialog, and showTrackInfoDialog then
 * shows the result.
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
 * The activity is the click listener for the transport buttons and receives row taps and context
 * menu requests from PlaylistAdapter. Those adapter callbacks carry a playlist position, which the
 * handlers below use directly as the track index.
 */
public class Radio78098 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start it once the menu is built. It is also saved across recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean refreshProgressActive;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and clears the reference, and
     * its loop checks isCancelled for each track.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheRequest;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog, kept in fields so that onPrepareDialog
     * can fill the dialog and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before
     * showDialog(TRACK_INFO_PROGRESS_DIALOG), read in onPrepareDialog, cleared by
     * showTrackInfoDialog or by cancelling, and saved as "GettingTrackInfo" so a fetch restarts
     * after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A URL compared against by isNewHtml; a live stream whose URI equals it skips the network
     * fetch. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static boolean isEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; true only for playlists that
     * need expanding.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe items that the playlist manager has to expand; this
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service are available.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    private int lastRotation = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both are -1 when no ringtone request is in progress. They hold the request across the
     * asynchronous settings screen and permission prompt so the callbacks know which track and
     * which sound type to apply.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Used both as the requestPermissions request code and as the value of pendingPermissionType;
     * onRequestPermissionsResult and setRingtoneWithPermission map each back to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int ACTIVITY_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * True while the track info dialog is on screen; saved so onCreate can tell that it was open
     * and so pass a max age of 0 to startPlaylistLoad.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves a label id through StationNames; used for the fallback share
     * text.
     */
    int nowPlayingId = -1;

    private PlayerMode streamMode = PlayerMode.STREAM;

    private boolean cacheBound;

    private Toast toast = null;

    /**
     * Starting values only; applyToolbarColors overwrites primaryColor and accentColor from the
     * toolbar swatch or theme.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested stops onStart and playTrackAt
     * from issuing a second bindService while a connection is still on its way. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries populateContextMenu adds and whether the matching cases in
     * onContextItemSelected act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so that it can
     * be saved as "StatusText" and restored in onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Current phase of the paused-time blink, flipped by the blinkController runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that constructs the activity; task callbacks post their dialog work
     * through it.
     */
    private final Handler mainHandler = new Handler();


    /**
     * Builds the share text for an item. The parenthesised part lists only the non-empty fields
     * among artist, album and year, separated by commas; for example title "Song", artist "A",
     * empty album and year "1999" gives "Song (A, 1999)". A shareable URI is appended after a
     * space. With no title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.hasShareableUri()) {
                    String streamTitle = item.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += streamTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The text is passed as the format argument of R.string.listening_to, so even when
        // nowPlaying is empty the result still carries the resource's own wording.
        return Radio78098.this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Final stage of the ringtone flow, entered once writing system settings is allowed. It stores
     * the request first because the permission prompt answers asynchronously in
     * onRequestPermissionsResult, using type as the request code. When the storage permission is
     * already granted it applies the sound at once and clears the pending values.
     */
    private void setRingtoneWithPermission(int type, int trackNumber) {
        pendingPermissionType = type;
        pendingTrackIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(Radio78098.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio78098.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining or any other button clears the pending request so that
                                // a later onActivityResult or permission callback cannot replay
                                // it.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Radio78098.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio78098.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Leaves the pending fields set; onRequestPermissionsResult reads the track index from
            // them and then clears them.
            return;
        }
        // Maps the stored request code to a RingtoneManager type; for example
        // PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION (2) becomes TYPE_NOTIFICATION. Any other
        // value applies nothing.
        switch (pendingPermissionType) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is not older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, which adopts the loaded playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.action.LOAD",
                null, this, Radio78098_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78098_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument;
     * cancelling by back or touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows the details produced by a track info task. Clearing trackInfoTask and
     * pendingTrackInfoItem first means the progress dialog's cancel handler and
     * onSaveInstanceState no longer treat a fetch as running. The rest is posted to the main
     * handler, because task callbacks may run on another thread.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    Radio78098.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // Without metadata, only the item's title is shown and the stream section is
                    // left empty, which onPrepareDialog hides.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // Metadata not available
                        Radio78098.this.trackInfoTitle = item.title;
                        Radio78098.this.trackInfoShoutcast = "";
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty server title is placed under the item title after a blank
                        // line, built from two line separators.
                        Radio78098.this.trackInfoTitle = metadata.getServerTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getServerTitle()
                                : item.title;
                        Radio78098.this.trackInfoShoutcast =
                                // Server status
                                Radio78098.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                        + Radio78098.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                        + Radio78098.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                        + Radio78098.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                        + Radio78098.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows, and
                    // the scroll offset is reset so the new contents open at the top.
                    Radio78098.this.trackInfoArtist = "";
                    Radio78098.this.trackInfoAlbum = "";
                    Radio78098.this.trackInfoYear = "";
                    Radio78098.this.trackInfoDescription = item.description;
                    Radio78098.this.trackInfoScrollY = 0;
                    Radio78098.this.showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    Radio78098.this.showDialog(TRACK_INFO_DIALOG);
                    Radio78098.this.isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist, then persists
     * it as "PLAYLIST_MODE" in the audio prefs, which getPlaylistMode falls back to when neither
     * playlist exists. Menu callers pass a null message and stay silent; the shuffle indicator
     * passes text for a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.playOrder = mode;
            }
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode. The stored
     * "REPEAT_MODE" is what PLAYLIST_LOADED applies to a freshly loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Shows pause instead of play only when the service is playing and its playlist is this one;
     * in every other case play is shown and pause hidden. Buttons are looked up lazily because the
     * view may not be cached yet.
     */
    private void updateControlVisibility(boolean playing) {
        boolean isPartOfCurrentPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPartOfCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPartOfCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One shared preference file holds the shuffle and repeat modes read by getPlaylistMode and
     * PlaylistManagerReceiver.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; while lastBadHtml is null,
     * any non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when writing system settings is not yet allowed. After confirmation it opens the system
     * write-settings screen for this package; onActivityResult receives ACTIVITY_WRITE_SETTINGS
     * and, if access was granted, resumes through setRingtoneWithPermission with the values stored
     * here.
     */
    private void requestWriteSettingsPermission(int type, int trackNumber) {
        pendingPermissionType = type;
        pendingTrackIndex = trackNumber;
        // Request permission, which opens the system settings page
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Reuses a single Toast so that repeated messages replace each other
    private void showToast(String message) {
        // Empty or null messages are ignored.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio78098_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Delegates to the shared static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means no toolbar color was supplied, so the control strip keeps its
     * background; the swatch is always passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatch);
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. A color of -1 takes
     * the foreground color of the themed toolbar context; if the theme attribute resolves to 0,
     * primaryColor keeps its previous value. accentColor is derived from the toolbar theme's
     * background, starting from primaryColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN replaces the icon's own colors with primaryColor while keeping its shape.
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the parent activity class names from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the view, restores saved state and gets a playlist. An expandable playlist is
     * requested from the manager service and arrives later by broadcast. Otherwise it is built at
     * once from resource arrays and attached with refreshList. Binding to the audio service waits
     * until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78098_activity_title);

        // Replaces the stub with the radio controls layout. NO_ID leaves the inflated root with
        // whatever id its layout declares, rather than the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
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

        // The recycler is dereferenced without a check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // If the size of the RecyclerView will not change with changes to its children.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is resolved only while the field still holds its -1 default.
        if (nowPlayingId == -1)
            nowPlayingId = StationNames.getLabelId(this);

        // Load persistent state
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state and refresh state. gettingTrackInfo becomes true if
        // the dialog was open or a fetch was in progress; below it selects a max age of 0 for the
        // playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            // If this is destroyed during playlist expansion
            // we will need to restore the busy state of the Refresh button
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for an auto-play request from the launching intent
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not start the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this activity decides how to obtain the playlist; when it is
        // busy, its result will arrive through PlaylistManagerReceiver.
        if (!Radio78098_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78098_track_types, R.array.Radio78098_track_files);
            if (playlistExpandable) {
                // If an item includes non-embedded items
                // the playlist needs to be expandable
                needRefreshAction = true;
                // On a normal launch the saved playlist is accepted if it is up to 86400000 ms (24
                // hours) old. After recreation with track info showing or loading, 0 is passed
                // instead.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // If all the items are embedded
                // Create the playlist directly from arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A playlist made only of embedded items is built directly from the four resource
                // arrays, with repeat off and the shuffle mode from getPlaylistMode. The class
                // name is its id, which later isSamePlaylist checks compare.
                builder.path = "Radio78098/radio_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
                        R.array.Radio78098_track_files,
                        R.array.Radio78098_track_titles,
                        R.array.Radio78098_track_descriptions,
                        R.array.Radio78098_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The playlist is already initialized
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78098_track_types, R.array.Radio78098_track_files);

            // The options menu does not exist yet at this point, so startRefreshAnimation only
            // sets refreshProgressActive and onCreateOptionsMenu starts the spinner later.
            if (Radio78098_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Tell the system that this activity is going to alter the system volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad for this activity
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save our initial screen orientation
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The starting rotation is recorded in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's foreground color until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Reconciles each playlist item's cache record with the file system and the player. It clears
     * external flags for files that are gone or unreachable, starts queued downloads when
     * downloading is allowed, and moves items that are no longer playing to STOPPED. It returns
     * whether anything changed, so onPostExecute can refresh the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Bring the cache states in line with the playlist and the player
            boolean wasChanged = false;
            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (playlist == null || audioCacheService == null) {
                return wasChanged;
            }
            // connected decides whether external cache files count as available; preferWifi
            // decides whether queued downloads may start now.
            final boolean connected = NetworkState.canUseExternalCache();
            final boolean preferWifi = NetworkState.canDownload();
            if (audioService != null) {
                AudioItem nowPlayingItem = null;
                // For another playlist the current item is AudioItem.empty(), so no row here
                // matches as now playing.
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrentPlaylist) {
                    nowPlayingItem = audioService.getCurrentItem();
                } else {
                    nowPlayingItem = AudioItem.empty();
                }
                final int trackCount = playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    // Checked once per track so that cancel(true) from onStop ends the loop
                    // between items.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    final boolean isNowPlaying = item.isSameItem(nowPlayingItem);
                    // Is this item in the cache queue
                    if (audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        // A record flagged as held externally keeps the flag only while the device
                        // is connected and the file still exists.
                        if (cacheItem.inExternalCache) {
                            // Check whether media file is available
                            if (!(connected && cachedFileExists(cacheItem.externalFileName))) {
                                audioCacheService.setItemFlag(uri, false);
                                wasChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (connected && cachedFileExists(cacheItem.externalFileName)) {
                                audioCacheService.setItemFlag(uri, true);
                            } else {
                                // The content was marked as downloaded but the file is gone
                                audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            wasChanged = true;
                        }
                        final CacheItem.CacheState state = cacheItem.state;
                        // Live streams and uncacheable items are never downloaded, even when
                        // queued.
                        if (preferWifi && state == CacheItem.CacheState.QUEUED) {
                            // Start the queued download now
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                audioCacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // Are we still streaming this content
                            if (!isCurrentPlaylist || !isNowPlaying) {
                                audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                wasChanged = true;
                            }
                        }
                    }
                    // Make sure that the item currently being played has a playback status
                    if (isCurrentPlaylist && isNowPlaying) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                            wasChanged = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            wasChanged = true;
                        }
                    }
                }
            } else {
                // With no audio service bound, only the file checks run; playback states are left
                // untouched.
                final int trackCount = playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    // Is this item in the cache queue
                    if (audioCacheService.hasItem(uri)) {
                        final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                        if (cacheItem.inExternalCache) {
                            // Check whether media file is available
                            if (!(connected && cachedFileExists(cacheItem.externalFileName))) {
                                audioCacheService.setItemFlag(uri, false);
                                wasChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (connected && cachedFileExists(cacheItem.externalFileName)) {
                                audioCacheService.setItemFlag(uri, true);
                            } else {
                                // The content was marked as downloaded but the file is gone
                                audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            wasChanged = true;
                        }
                    }
                }
            }
            return wasChanged;
        }

        @Override
        protected void onPostExecute(final Object param) {
            // doInBackground always returns a boxed boolean, so the cast is safe for this task.
            Boolean wasChanged = (Boolean) param;
            if (!isCancelled() && wasChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
     * False for a null or empty name or with no bound cache service; otherwise checks for the file
     * at the path the cache service builds from the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The track info view
     * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll offset. OK and cancel both clear showingTrackInfo so the dialog is not restored after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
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

            // Cancelling the indeterminate progress dialog stops the running task and removes the
            // dialog, so the next showDialog creates a fresh one.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(Radio78098.this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * Fills the dialog every time it is shown. Each optional section (artist, album, year, stream
     * status, description) is shown with its heading and divider only when its text is non-empty;
     * for example showTrackInfoDialog blanks the artist, so its three views become GONE.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title falls back to the track_has_no_title resource.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out; an
                            // immediate scrollTo could be ignored before the content has a height.
                            // It restores the offset saved in onSaveInstanceState.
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // onPrepareDialog runs every time the progress dialog is shown, including when it
                // is shown again after recreation. With nothing pending, it posts
                // Radio78098_NoTrackInfoTask and returns.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio78098_NoTrackInfoTask(this));
                    }
                    return;
                }
                // A live stream whose URI matches lastBadHtml is shown immediately with empty
                // metadata. Any other stream starts StreamInfoTask2, and the item stays pending so
                // the fetch can restart after recreation.
                if (item.type.isLiveStream()) {
                    // Only ask the stream for its information if this URL has not failed before
                    if (!isNewHtml(item.uri)) {
                        showTrackInfoDialog(item, StreamMetadata.empty());
                        break;
                    }
                    // trackInfoTask is kept so the progress dialog's cancel handler and onDestroy
                    // can cancel the fetch.
                    pendingTrackInfoItem = item;
                    final Radio78098_TrackLoadListener listener = new Radio78098_TrackLoadListener(this, item);
                    StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else {
                    pendingTrackInfoItem = item;
                    final Radio78098_TrackInfoLoadedCallback listener = new Radio78098_TrackInfoLoadedCallback(this, item);
                    // Bundled assets are read through a file descriptor; other items are fetched
                    // from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // This doesn't include the asset directory prefix
                            String filePath = item.uri;
                            // Asset URIs are relative to the playlist folder; folder "music" and
                            // URI "a.mp3" give "music/a.mp3". A null or empty folder leaves the
                            // URI unchanged.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filePath = playlist.folder + "/" + filePath;
                            }
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch block below.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, nothing is left pending, and
                            // Radio78098_ShowTrackDialogTask is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio78098_ShowTrackDialogTask(this, item));
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask fileTask = new StreamInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate that we are going down to another activity context
        retainedInstance = true;
        // During a configuration change the platform calls this after onPause, which clears the
        // flag, so the flag stays true until the activity is destroyed.
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Negative positions, such as a row that has no adapter position, are ignored.
     */
    @Override
    public void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back as the
     * track index; the group id picks the action. The title header falls back to a generic string
     * when the row has no item. The ringtone entry also needs a phone service.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Get track info for this item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean itemHandled = false;

        int trackIndex = item.getItemId();
        // Items with id -1 did not come from populateContextMenu, so they go straight to the
        // superclass.
        if (trackIndex != -1) {
            itemHandled = true;

            // Groups 1 to 3 first require the ability to write system settings and then the
            // storage permission. Group 4 shares and group 6 shows track info. Groups 11 to 19 act
            // on the cache or the player for that track.
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // Without write-settings access the request detours through the system
                        // settings screen and resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2:
                    // Set as notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                        }
                    }
                    break;

                case 4:
                    Intent shareIntent = null;
                    // Share track link
                    if (shareTrackEnabled) {
                        // The share text comes from buildNowPlayingText, with the station label as
                        // a fallback; a missing playlist or item shows an error toast instead of
                        // starting a share.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String listening = buildNowPlayingText(selectedItem);
                                if (listening.length() == 0) {
                                    String title = StationNames.getLabel(this, nowPlayingId);
                                    listening = getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Get track info for this item
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Only the pending item is set here; onPrepareDialog for the progress
                            // dialog starts the matching fetch task.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    // Cache this item and play it once downloaded
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isCacheable()) {
                            boolean isLiveStream = cacheItem.type.isLiveStream();
                            if (!isLiveStream) {
                                // A fresh request code from RequestCodes.next() keeps this
                                // PendingIntent from matching an earlier one, whose extras would
                                // otherwise be reused.
                                final int requestCode = RequestCodes.next();
                                final Playlist queue = playlist;
                                final String trackTitle = cacheItem.title;
                                final Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                                if (queue != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", queue.id);
                                }
                                // The service receives the playlist id, the manager's action
                                // prefix and a PendingIntent that reloads the playlist file, so it
                                // can start the track after the download finishes even if this
                                // activity is gone.
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio78098_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Radio78098_PlaylistManager.createLoadIntent(this, "Radio78098_playlist.json");
                                final PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With the cache service bound, the download is queued directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with the auto-play PendingIntent.
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(cacheItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent autoCacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        autoCacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", cacheItem.uri);
                                        autoCacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                        autoCacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(autoCacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Cache a playable version of this item
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null && cacheItem.isCacheable()) {
                            boolean isLiveStream = cacheItem.type.isLiveStream();
                            if (!isLiveStream) {
                                // Same download path as group 11 but with auto-play off, through
                                // the cache service when bound or a DOWNLOAD intent when not.
                                if (audioCacheService == null) {
                                    Intent autoCacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    autoCacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", cacheItem.uri);
                                    autoCacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                    startService(autoCacheIntent);
                                } else {
                                    audioCacheService.downloadFile(cacheItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Stop downloading this item
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Cancelling needs the bound cache service; when it is not bound,
                            // nothing happens.
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play now
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause this track
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPartOfCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen row is its current track; other rows are ignored.
                        if (isPartOfCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop this track
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPartOfCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isPartOfCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Remove this track file from cache
                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPartOfCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean cacheChanged = false;
                        // When the row is the track being played, the player is released first and
                        // its record's size set to 0; any other row only has its size zeroed. The
                        // list is redrawn after either change.
                        if (isPartOfCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                final String uri = playlist.getUri(trackIndex);
                                audioCacheService.setItemSize(uri, 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            final String uri = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(uri, 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached copy of this item
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when none is bound.
                            if (audioCacheService == null) {
                                Intent autoCacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoCacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", cacheItem.uri);
                                startService(autoCacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are passed to the superclass, and its answer becomes the
                    // result.
                    itemHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return itemHandled;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Items that leave consumed false, including both shuffle entries, are also passed to the
     * superclass through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // The service's text is preferred unless it is empty or equal to the no_track
                // string, and a shareable URI is appended after a space. Without a service track,
                // the playlist's current item is used; the station label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.hasShareableUri()) {
                        String streamTitle = nowItem.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += streamTitle;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String title = StationNames.getLabel(this, nowPlayingId);
                    nowPlaying = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist and are not consumed otherwise.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or 0 when there
     * is no playlist. Previous and next go to the service while it plays this playlist; otherwise
     * they only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from
                // getPlaylistMode's answer, and shows a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, not a live stream, and a phone
     * service when the type is TYPE_RINGTONE. It reports the first failure with a toast, or else
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, notification or ringtone, for
     * example TYPE_ALL.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar when showShareAction is set and removed
        // otherwise. The refresh action is kept only when needRefreshAction is set, and
        // refreshMenuItem is captured so the spinner can use it.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (refreshProgressActive) {
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container as onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The item is looked up through the adapter, and nothing plays without both an item and a
     * service. The service gets this playlist and a PLAY intent with the index, and
     * setResumePending(false) is called first.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes updateNowPlaying rewrite the title, since it sets the
            // title only when trackTitleView is null.
            trackTitleView = null;
            // When not bound yet, the same PLAY intent is used to bind; onServiceConnected then
            // refreshes the display.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        // Binding is requested once per start; bindRequested blocks a second request until onStop
        // resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            final IntentFilter commandFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, commandFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter commandFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            commandFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, commandFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter commandFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            commandFilter.addAction("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.ERROR");
            commandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, commandFilter);
            }
        }

        // audioService keeps the reference from an earlier binding until onDestroy, so after a
        // restart this can refresh the display before the new connection arrives.
        updateNowPlaying();
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved whenever the activity leaves the foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to the manager's stored status: EXPANDED triggers a new
        // expansion, and SAVED reloads the file if it is within 24 hours old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78098_PlaylistManager.readStatus(this);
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
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio78098_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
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
        // Stops the one-second progress updates; the cached views are then dropped so the next
        // start looks them up again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The blink is stopped and the time view made visible, so it is not left hidden mid-blink.
        if (blinkController != null) {
            blinkController.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The task is cancelled before super.onDestroy so it cannot report into a destroyed
        // activity; the service reference is also dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the user is being distracted from a pending Track info call
        // save the AudioItem
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Save the most recently viewed bad HTML
        outState.putString("LastBad7Html", lastBadHtml);

        // If the Track info dialog is up
        // save both its current scroll position and its contents
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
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
        // If the Refresh action was active return this state on rotation
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
     * counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
     * there.
     */
    private void restoreListPosition() {
        // Restore the last known position in the list
        int scrollIndex = 0;
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveListPosition() {
        // We record the current position of the user within the RecyclerView
        // so that we can restore it when the current playlist is refreshed
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0. The player state and current
            // track are saved alongside the index.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * Attaches the adapter on the first call and swaps in the current playlist later, then
     * restores the scroll position. Any pending auto-play runs only once the service is known;
     * otherwise onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio78098));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService == null) {
                return;
            }
            // An explicit launch index wins over autoPlayPending; for example with AutoPlayTrack 2
            // and a stopped service, track 2 starts and the index resets to -1. A service paused
            // on this same playlist is not restarted.
            if (autoPlayTrackIndex >= 0) {
                final boolean playlistStartedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistStartedPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // Track 0 starts under the same stopped-or-paused-elsewhere condition.
                final boolean playlistStartedPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistStartedPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Priority is the shown playlist, then the service, then the stored "PLAYLIST_MODE",
     * defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.action.SAVE",
                null, this, Radio78098_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78098_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE request
        // starts.
        Radio78098_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sends the manager an empty playlist with the same path, id and modes as onCreate, plus the
     * resource array ids to fill it from. The manager is asked to save after expanding, and the
     * outcome arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of which stop
     * the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78098_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78098/radio_playlist_8";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78098_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78098_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78098_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78098_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78098_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78098_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the playlists are compared.
                Playlist.prepare();
                // When the service's playlist is equal to the one currently shown, the current
                // index is left alone. Only the player state and the service's playlist are
                // replaced.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that differs from the shown one and is not the same
                    // playlist as newPlaylist is left as it is.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, if the service reports index 4 but the item it plays is at 2 in
                    // the new playlist, the index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points, in the new
                    // playlist, at the item the service is playing. If not, the item is looked up
                    // in the new playlist, first by identity and then by URI. If the item appears
                    // in neither, or the service has no current item, the index becomes -1.
                    if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index was left alone, and the service
                // then adopts newPlaylist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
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
     * When the menu item is not built yet, refreshProgressActive becomes true so
     * onCreateOptionsMenu can start the spinner; once the item exists it is expanded directly and
     * the flag becomes false.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        refreshProgressActive = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressActive = false;
    }

    private void updateNowPlaying() {
        // Does nothing unless the service is playing this playlist. The title is written only when
        // trackTitleView is null, and the time shows "0:00" when the position is -1 or there is no
        // track.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                // Removing before posting keeps a single progressUpdater scheduled, one second
                // out.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no time view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Each run flips the time view between visible and invisible to flash the time while paused;
     * every caller of stop sets the view back to VISIBLE.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * Refreshes the seek bar, when present, and the time text from the service position, showing
     * "0:00" for -1. It reschedules itself one second later while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repost the Runnable as soon as possible
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repost the Runnable as soon as possible
                        timeCurrentView.postDelayed(progressUpdater, 1000);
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
     * Handles the audio service's broadcasts. All of them are ignored unless the service is
     * playing this playlist, so broadcasts about another activity's playlist do not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If our playlist is not playing
            // ignore all service broadcasts
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and controls and clears the title, unless the title
                    // is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlVisibility(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Only a real track title is cleared; the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updateControlVisibility(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts flashing the time.
                    case Paused:
                        updateControlVisibility(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, any other text is
                // replaced by a blank, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                final String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service. A loaded playlist gets the stored repeat
     * mode and is saved again; an expanded one gets repeat OFF and stops the spinner. A failed
     * load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should switch is decided against the previous playlist,
                // before the field is replaced.
                boolean maybeUpdateService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    maybeUpdateService = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                // Read before the assignment, so the previous playlist's shuffle mode carries over
                // to the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist cachedPlaylist = Radio78098_PlaylistManager.getLoadedPlaylist();

                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Aligns the new playlist's index and player state with the service, then
                    // redraws the list and restores its position.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // maybeUpdateService is true only when a service is bound, so audioService is
                    // non-null here.
                    if (maybeUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean maybeUpdateService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    maybeUpdateService = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Unlike a load, an expansion resets repeat to OFF instead of reading the stored
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist cachedPlaylist = Radio78098_PlaylistManager.getLoadedPlaylist();

                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (maybeUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was collected, so the spinner always stops on
                // this broadcast.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78098.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING is acted on.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance, which is taken directly, so
            // calls are made in-process.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Set the icon on the Play/Pause button
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // An empty service is given this playlist. A service already on the same playlist has
            // its copy adopted here, including its current position; a service on another playlist
            // is left alone.
            if (playlist != null && audioService != null) {
                // If the service playlist is not the loaded playlist swap them now
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    // The adapter is pointed at the service's copy so rows follow the service's
                    // current index.
                    if (isSamePlaylist) {
                        // Take over the service's copy, including its position
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play deferred by refreshList runs here, an explicit launch index first and
                // then track 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service first switches to the shared cache file and then merges this activity's
            // own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78098_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * The request code is the stored type constant. A cancelled request gives empty results and
     * applies nothing. The pending values are cleared after every outcome, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the pending field, since the callback carries no
                    // other reference to it.
                    int trackIndex = pendingTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = pendingTrackIndex;
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case ACTIVITY_WRITE_SETTINGS:
                // Settings access granted resumes the stored request at the storage permission
                // stage; a refusal discards it.
                if (canWriteSettings()) {
                    // Ask for the previous operation
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
