/*
 * Displays a radio playlist in a RecyclerView and drives playback by sending intents to
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built
 * directly from resource arrays or, when expandable, loaded or rebuilt by the
 * Radio78141_PlaylistManager service. That service's results arrive as local broadcasts, which
 * PlaylistManagerReceiver installs and syncs with the service's playlist. Service state reaches
 * the screen through AudioServiceReceiver and a one-second ticker, and track info goes through two
 * managed dialogs: a progress dialog whose preparation starts an async fetch, then an info dialog
 * filled from fields that survive recreation. Setting a ringtone, notification or alarm sound
 * passes a write-settings check and a storage-permission request before SetRingtoneService is
 * started.
 */
package net.mivorio.dev260045.app406796;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.Resources;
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

import net.mivorio.dev260045.app406796.Playlist.AdvanceReason;
import net.mivorio.dev260045.app406796.Playlist.PlaylistType;
import net.mivorio.dev260045.app406796.Playlist.RepeatMode;
import net.mivorio.dev260045.app406796.Playlist.ShuffleMode;

/**
 * Acts as click listener for the transport buttons and as the PlaylistAdapter's item-click and
 * context-menu listener. A row tap reaches onItemSelected, and a long press reaches
 * populateContextMenu and then onContextItemSelected. Playback itself runs in AudioService; this
 * class only sends it intents and mirrors its state.
 */
public class Radio78141 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Display rotation read at the end of onCreate; -1 until then or when there is no default
     * display.
     */
    private int lastRotation = -1;
    /**
     * Filled from StationNames in onCreate while still -1. Share actions fall back to the label
     * for this id when they have no track text.
     */
    int sourceId = -1; // used by the share actions
    /**
     * Null until onCreate builds it from resources or PlaylistManagerReceiver installs the loaded
     * or expanded one. onServiceConnected swaps in the service's own instance when both describe
     * the same playlist, so later index changes are shared.
     */
    private Playlist playlist;
    private View trackInfoView;

    private static boolean sFirstRun = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create; -1
     * means none. onServiceConnected or refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play from row 0 once the service and playlist are both ready; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    private boolean inBackground;
    /**
     * Item whose track info is being fetched. It is saved under GettingTrackInfo, and a restored
     * value makes onCreate treat track info as showing, which changes the playlist age it accepts.
     */
    AudioItem pendingItem;
    private PlaylistLoader pendingInfo;
    /**
     * Task fetching info for pendingItem; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null or the empty metadata.
     * isNewHtml returns false for it, so the same stream is not queried again. Saved across
     * recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and shown again by onCreate,
     * and the Stopped and now-playing handlers compare it with R.string.no_track.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Playlist position waiting for the write-settings or storage permission flow, -1 when none;
     * always paired with pendingRequestCode.
     */
    private int pendingRingtoneType = -1;
    private PlayerMode playerType = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Menu group (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) waiting for permission, -1 when
     * none. setRingtoneWithPermission also uses it as the runtime permission request code, which
     * is how onRequestPermissionsResult knows which sound type to set.
     */
    private int pendingRequestCode = -1;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Follows the playerConnection callbacks. bindRequested is set when a bind starts and stops
     * onStart from issuing a second bind before onServiceConnected arrives; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists. onCreateOptionsMenu
     * replays the animation, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is found
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that Radio78141_PlaylistManager must load
     * or expand. It chooses between the manager path and the direct resource path, and decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The info dialog's contents live in these fields so they survive recreation through
     * onSaveInstanceState and can be pushed into the dialog again by onPrepareDialog.
     * showingTrackInfo is cleared when the dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so task callbacks post their dialog and field
     * updates through it.
     */
    private final Handler handler = new Handler();
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * These three values serve both as context-menu group ids and as runtime permission request
     * codes, so the same switch values appear in onContextItemSelected and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Ids of the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Row tap from PlaylistAdapter. A negative position, such as RecyclerView.NO_POSITION (-1) for
     * a row no longer bound, is ignored.
     */
    @Override
    public void onItemSelected(int position) {
        if (position < 0)
            return;

        // Start playing at track position
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity playlist to position. Then, only when the adapter has an item there and
     * the service reference exists, it hands the playlist to the service and starts it with the
     * play action and TRACK_INDEX. When the service is not bound yet, it binds and leaves the UI
     * update to onServiceConnected; otherwise it updates the now-playing UI at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist, so with no adapter attached
        // yet nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Set the service's playlist and then start playing at the requested position
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updateNowPlayingUi look it up again and rewrite the
            // title, since that method sets the title only while this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Each added item uses the playlist position as its item id and the action as its group id: 6
     * for track info, RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND, and 4 for share.
     * onContextItemSelected switches on that group. An invalid position adds nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Listener fills in context menu when user taps and holds an item in the recycler view.

        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Track info is offered only when the position holds an item; otherwise the header
            // falls back to a generic title.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio, the same check setRingtone makes
        // again before acting.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks Radio78141_PlaylistManager to load the saved JSON playlist, accepting a saved file no
     * older than ageOK milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void startPlaylistLoad(long ageOK) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.LOAD", null,
                this, Radio78141_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78141_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", ageOK);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager's EXPAND action and
     * asks for the result to be saved to the same JSON file. PLAYLIST_EXPANDED installs the new
     * list and stops the refresh animation started here; ERROR_EXPANDING also stops it.
     */
    private void expandPlaylist() {
        final Context context = this;

        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78141_PlaylistManager.class);

        // Set the loaded playlist in the playlist manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The empty playlist gets the same path, type, repeat mode and id as the one onCreate
        // builds from resources. Its play order comes from getPlaylistMode, so a saved shuffle
        // choice carries over to the rebuilt list.
        builder.path = "Radio78141/radio_playlist_30";
        builder.type = PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Radio78141_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78141_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78141_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78141_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78141_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78141_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then either builds
     * the playlist from resources or starts the manager load. The service bind and the broadcast
     * receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78141_activity_title);

        // The controls layout is inflated into the stub before any button lookup below, because
        // the lookups find views inside it. A null result hides the stub.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlView = musicControls.inflate();
            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and wired only if found, so a layout
        // lacking one of them still works.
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

        boolean showInfo = false;
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size. The
        // adapter itself is attached later by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = StationNames.getLabelId(this);

        // Restores the fields written by onSaveInstanceState. A restored pendingItem means a track
        // info fetch was interrupted, so showInfo is forced true, which makes the playlist load
        // below pass 0 as the accepted age instead of a day.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
            showingTrackInfo = showInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved status rewrites the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch extras are read only on a fresh create, so recreation after a rotation does
        // not play the AutoPlayTrack index a second time.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through the manager and
        // arrives later by broadcast, while a plain one is built from the four resource arrays
        // right here and shown at once. When the manager is still busy from an earlier instance,
        // nothing new starts. Its result is picked up by PlaylistManagerReceiver once onStart
        // registers it.
        if (!Radio78141_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio78141_track_types, R.array.Radio78141_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old unless track info is being restored.
                final long ageOK = (!showingTrackInfo && !showInfo) ? 86400000L : 0L;
                startPlaylistLoad(ageOK);
            } else {
                // Direct path: the builder reads files, titles, descriptions and types from the
                // resource arrays and uses the same path, id and play order as the expand path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78141/radio_playlist_30";
                builder = builder.loadResources(this, R.array.Radio78141_track_files,
                        R.array.Radio78141_track_titles, R.array.Radio78141_track_descriptions,
                        R.array.Radio78141_track_types);
                builder.type = PlaylistType.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a recreate these flags already came from the bundle; only a fresh create computes
            // them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Radio78141_track_types, R.array.Radio78141_track_files);
            }

            // Resumes the refresh animation for an expansion still running; startRefreshAnimation
            // keeps it pending until the menu exists.
            if (Radio78141_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            lastRotation = d.getRotation();

        // -1 asks applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // calls it again with the actual foreground color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks inBackground when the activity is retained for a configuration change; onPause resets
     * it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inBackground = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is read from the live
     * scroll view only while track info is showing; otherwise the previously stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        boolean showingInfo = showingTrackInfo;
        outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingInfo);

        if (showingInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called by showDialog before a managed dialog appears. For the info dialog it pushes the
     * saved fields into trackInfoView. For the progress dialog it starts the fetch, which ends by
     * removing the progress dialog and showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled while the info is not marked as showing or before
                // onCreateDialog has created the view.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional field has a heading, a divider line and a text view. All three are
                // shown with the value when it is non-empty and set to GONE otherwise. Album,
                // year, shoutcast and description below follow the same pattern, and any of these
                // views may be absent from the layout.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Post the scroll command so scrolling occurs after the view is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // trackInfoScrollY is 0 after a fresh fetch and the saved offset after
                        // recreation, so the description reopens where the user left it.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }

            // Chooses how to fetch info for pendingItem. Live streams use StreamInfoTask2 for
            // station metadata, asset items read tags from the packaged file through
            // AssetInfoTask, and other items use StreamInfoTask on the uri. Each path stores its
            // task in pendingTask so the dialog's cancel listener can stop it.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last fetch failed skips the network and goes straight to
                        // showStationInfo with empty metadata. Example: after a fetch for uri U
                        // returns empty, lastBadHtml is U, so a second request for U shows only
                        // the title and description.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final StreamInfoTask2.OnCompleteListener cb = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(StreamMetadata metadata) {
                                    // The comparison with StreamMetadata.empty() is by reference,
                                    // so only null or that shared instance records the uri as bad.
                                    if (metadata == null || metadata == StreamMetadata.empty())
                                        lastBadHtml = item.uri;
                                    showStationInfo(item, metadata);
                                }
                            };

                            final StreamInfoTask2 task = new StreamInfoTask2(cb);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showStationInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared by the asset and remote paths. It clears the pending state and
                        // removes the progress dialog, then posts the field updates and the info
                        // dialog to the handler; a null info gives empty artist, album and year.
                        final InfoCallback cb = new InfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                pendingTask = null;
                                pendingItem = null;

                                Radio78141.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The tags are empty when the file could not be read.
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            Radio78141.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Local items are asset files, resolved relative to playlist.folder when
                        // one is set. For example, folder "music" and uri "a.mp3" give
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            pendingTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                // A missing or unreadable asset raises IOException, which the
                                // catch below turns into an info dialog.
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(fd);
                            } catch (final IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio78141.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = ex.getLocalizedMessage();
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = ex.toString();
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            Radio78141.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(cb);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch. The removal is posted, so it runs
                    // after showDialog has finished showing the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds each managed dialog once; later showings reuse it through onPrepareDialog.
     * trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState read views
     * from it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so state saved
                                // afterwards does not reopen the dialog.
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and drops the pending
                // item. With no task the listener changes nothing, and the dialog is dismissed by
                // the cancel itself.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * True when url is non-null and differs from the last stream whose metadata came back empty.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Finishes a live-stream fetch: clears the pending state, then on the handler removes the
     * progress dialog and fills the info fields. With metadata, the server title is added to the
     * item title after a blank line, and the shoutcast section lists status, listeners, peak,
     * maximum and bitrate, one per line. Example: title Jazz and server title Jazz Radio give
     * Jazz, an empty line, then Jazz Radio.
     */
    private void showStationInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio78141.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Lines are joined with the platform line separator.
                        String s = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getServerTitle().length() > 0
                                ? item.title + s + s + metadata.getServerTitle()
                                : item.title;

                        StringBuilder b = new StringBuilder();
                        // Any nonzero status reads as online; zero reads as offline.
                        b.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        b.append(s).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        b.append(s).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        b.append(s).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        b.append(s).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = b.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Share is promoted to the action bar with its icon when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set; a refresh started
     * before this menu existed is replayed through startProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
                startRefreshAnimation();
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

    /**
     * Returns true for items handled here. Cases that leave handled false, such as the shuffle
     * items, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Saves the list scroll position first, so the rebuilt list reopens at the same row.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                // The go-to-current item only shows a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Menu shuffle choices change the mode without a toast.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Repeat choices need a playlist; without one the superclass gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            // With a service track, the text is R.string.listening_to around the now-playing text,
            // unless that text is empty or the no-track string, followed by the current item's uri
            // when it is shareable. Without a service track, the playlist's current item goes
            // through buildNowPlayingText. An empty result falls back to listening_to around the
            // station label.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                } else {
                    if (playlist != null) {
                        // Index -1 means no current item, which leaves the text empty for the
                        // fallback below.
                        if (playlist.getCurrentIndex() == -1) {
                            text = "";
                        } else {
                            text = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getLabel(this, sourceId));

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * When the activity returns from stopped, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED triggers a new expansion, SAVED a load accepting a file up
     * to a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio78141_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Formats an item for sharing. With a title, the text is the title, then in parentheses
     * whichever of artist, album and year are non-empty, comma-separated, then a space and the uri
     * when it is shareable. Example: title T, artist A, no album and year Y give T (A, Y). Without
     * a title the uri alone is used, and every result is passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
                nowPlaying = item.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First gate of the sound-setting flow, used when the app may not write system settings. The
     * group and position are stored. OK opens the system write-settings screen for this package
     * with request code 50, which onActivityResult handles; Cancel or back drops the pending
     * request.
     */
    private void requestSettingsWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // showConfirmDialog gives both buttons this listener, so which tells OK from
                    // Cancel.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Request 50 returns from the write-settings screen. The grant is checked again with
     * canWriteSettings rather than read from resultCode. If it is granted and a request is still
     * pending, the flow moves on to the storage permission step; if not, the pending values are
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate: WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request
     * follows, using the group as request code so onRequestPermissionsResult can finish the job.
     * With it, setRingtone runs for the matching RingtoneManager type and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(final int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;

        final Activity activity = this;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] p = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code is the stored group, not a fixed number.
                                ActivityCompat.requestPermissions(activity, p, pendingRequestCode);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                String[] p = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(activity, p, pendingRequestCode);
            }
        } else {
            switch (type) {
                case RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and, for a ringtone only, that the device has a phone.
     * Each failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without a phone radio.
        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * One listener serves both buttons, and callers switch on the button id; back or a touch
     * outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * requestCode is the menu group stored by setRingtoneWithPermission, and pendingRingtoneType
     * still holds the playlist position. A denied or empty result sets nothing. The pending values
     * are cleared in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing settings needs no runtime grant, so the result is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 means derive the primary color from the toolbar theme's foreground; if the theme
     * attribute is missing, primaryColor keeps its previous value. accentColor is taken from the
     * theme background, with primaryColor passed in. The primary color tints the play, pause and
     * stop icons and colors the title and time text.
     */
    private void applyThemeColors(final int primaryColorIn) {
        int primary = primaryColorIn;
        if (primary == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context t = ThemeUtils.getThemedContext(this, theme);
                primary = ThemeUtils.getForegroundColor(t);
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        accentColor = primaryColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context t = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getBackgroundColor(t, primaryColor);
        }

        // Apply primary color to controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(primaryColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Play hands the activity playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Pause and stop only send their action. Prev and next go
     * through the service when it is playing this playlist; otherwise only the local cursor moves
     * and the list is redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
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
            if (isPlaylistActive()) {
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
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes and shows a toast naming the new
            // one.
            final ShuffleMode oldMode = getPlaylistMode();
            if (oldMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else // SHUFFLE
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                // Without a playlist the mode counts as OFF, so a press sets ONE_TRACK on the
                // service and in preferences.
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Scrolls to the listIndex stored by saveListState, or to row 0 when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Caches the title view on first use; playTrack and onStop clear the cache, so the next call
     * looks it up again.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Shared audio preferences holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE takes precedence; valueOf throws IllegalArgumentException for a name
     * that is not a ShuffleMode constant. Without a saved mode, the playlist's order is used, then
     * the service's, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null)
                mode = ShuffleMode.valueOf(saved);
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.playOrder;
            else if (audioService != null)
                mode = audioService.getPlayOrder();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to the service and the activity playlist, then stores its name under
     * REPEAT_MODE, which the PLAYLIST_LOADED handler reads back. commit writes synchronously. A
     * null or empty toast shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                // Save the mode's name
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the order on the activity playlist and on the service's playlist, which may be the same
     * object, and stores the name under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.playOrder = mode;

        // This local variable hides the field for the rest of the method.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null)
            playlist.playOrder = mode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                // Save the mode's name
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void showToast(String toastText) {
        // A single Toast is reused for all messages.
        if (toastText == null || toastText.length() == 0)
            return;

        // Reusing one Toast lets a new message replace the one on screen instead of queuing behind
        // it.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneAvailable = tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneAvailable;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before onCreateOptionsMenu
     * has stored the item, it sets startProgressPending so the menu starts the indicator later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the indicator if it is shown and drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none is
     * fully visible), plus the playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition(); // The top-most visible card
            if (listTop == RecyclerView.NO_POSITION)
                listTop = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listTop);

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
     * True only when the service holds a playlist that isSamePlaylist matches with this
     * activity's. The transport buttons, broadcast handling and button states depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78141_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls' color unchanged. The foreground always goes to
     * applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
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
    protected boolean isParentReachable() {
        // Provide name of parent theme
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws.
     * setRingtone, its only caller here, passes only the three supported types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * The item id is the playlist position set in populateContextMenu, and the group id picks
     * the action. -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId(); // position in playlist set in context menu
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Each sound case runs only when its flag is enabled. The write-settings check comes
            // first; the storage-permission step follows in setRingtoneWithPermission, either at
            // once or after the settings screen returns.
            case RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE, position);
                    } else {
                        requestSettingsWithPermission(RINGTONE, position);
                    }
                }
                break;
            }

            case NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_SOUND, position);
                    } else {
                        requestSettingsWithPermission(NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_SOUND, position);
                    } else {
                        requestSettingsWithPermission(ALARM_SOUND, position);
                    }
                }
                break;
            }

            // Share from the context menu formats the chosen row with buildNowPlayingText; a
            // missing playlist or item shows a toast and no chooser.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                String stationName = StationNames.getLabel(this, sourceId);
                                text = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // actual fetch.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case 11: {
                // Cache track. Enqueue download and autoplay.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this position through AudioService
                        // once the file is cached. It carries the playlist id, the manager action
                        // prefix, the title and a second PendingIntent that reloads the playlist
                        // JSON. Each gets its own RequestCodes.next() code, because with flags 0
                        // an earlier PendingIntent matching by action and request code, extras
                        // ignored, would be returned with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currPlaylist = playlist;
                        final String currentTitle = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                        if (currPlaylist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currPlaylist.id);

                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78141_PlaylistManager.getActionPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", currentTitle);
                        }

                        Intent loadIntent = Radio78141_PlaylistManager.createLoadIntent(this,
                                "Radio78141_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // The download goes straight to the bound cache service, or through a
                        // DOWNLOAD intent with AUTOPLAY true when it is not bound.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(selectedItem.uri, false, true, pi);
                            else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pi);
                                Radio78141.this.startService(intent);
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
            }

            case 12: {
                // Download file in background
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Same download path without autoplay: bound service when available,
                        // DOWNLOAD intent with AUTOPLAY false otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            Radio78141.this.startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case 14: {
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                // Stop track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                // Delete track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track the player is released first. In both
                    // branches the cache service records size 0 for the uri and the list is
                    // redrawn; without the cache service, only a current track counts as changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                // Remove track from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Cached-file deletion uses the bound service, or a DELETE intent when it
                        // is not bound.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                            Radio78141.this.startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True when the cache service is bound and its path for fileName exists on disk; a null or
     * empty name gives false.
     */
    private static boolean hasCachedFile(Radio78141 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and the player's state, and returns whether anything changed; onPostExecute
     * then redraws the list. The activity field must be set before execute, since doInBackground
     * reaches the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78141 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean uiNeedsUpdate = false;

            // Nothing is checked without both a playlist and a cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifiEnabled = NetworkState.canUseExternalCache();
                boolean isMobileEnabled = NetworkState.canDownload();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, curr is AudioItem.empty(), which no
                    // row matches as current.
                    AudioItem curr = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        boolean isCurrentItem = item.isSameItem(curr);

                        // Pinned items (inExternalCache) lose their flag when the file is missing.
                        // Downloaded items gain the flag when the file exists and fall back to
                        // NONE otherwise. A file counts as present only when canUseExternalCache
                        // allows it, so with it false every pinned item is unflagged.
                        if (activity.audioCacheService.hasItem(uri)) {
                            // Verify that pinned and downloaded items still have their files
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.inExternalCache) {
                                boolean isFileExists = isWifiEnabled && hasCachedFile(activity, cacheItem.externalFileName);
                                if (!isFileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    uiNeedsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isFileExists = isWifiEnabled && hasCachedFile(activity, cacheItem.externalFileName);
                                if (isFileExists)
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                uiNeedsUpdate = true;
                            }

                            // Resume queued downloads on mobile, stop items that are no longer playing
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when canDownload allows. Items still
                            // marked PLAYING or STREAMING that are no longer the service's current
                            // track become STOPPED.
                            if (isMobileEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                uiNeedsUpdate = true;
                            }
                        }

                        // Only the service's current item of this playlist gets a live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                        // player state leaves its record alone.
                        if (!isCurrentList || !isCurrentItem) {
                            continue;
                        }

                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                            newState = (activity.audioService.isStreaming())
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setItemState(uri, newState);
                        uiNeedsUpdate = true;
                    }
                } else {
                    // Without the audio service only the pinned and downloaded states are checked.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.inExternalCache) {
                            boolean isExists = isWifiEnabled && hasCachedFile(activity, cacheItem.externalFileName);
                            if (!isExists)
                                activity.audioCacheService.setItemFlag(uri, false);
                            else {
                                // Pinned and present
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isExists = isWifiEnabled && hasCachedFile(activity, cacheItem.externalFileName);
                            if (isExists)
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                        } else {
                            continue;
                        }

                        // Report change items
                        uiNeedsUpdate = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            return Boolean.valueOf(uiNeedsUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Skipped after cancel, which onStop requests; otherwise redraws every row when
         * doInBackground reported a change.
         */
        @Override
        protected void onPostExecute(Object object) {
            Boolean uiNeedsUpdate = (Boolean)object;

            if (!isCancelled()) {
                if (uiNeedsUpdate && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * AudioCacheService connection
     */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, switches it to the shared cache file,
        // then merges this activity's own cache file into it. onServiceDisconnected only clears
        // flags; audioCacheService keeps its last reference.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78141_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingInfo = null;
        }
    };

    /**
     * Refreshes the title, time and buttons only while the service plays this playlist. The title
     * is written only when the title view cache is empty, as after playTrack or onStop, and a
     * position of -1 shows 0:00. While playing, the one-second ticker is restarted; removing any
     * queued run first keeps a single chain going.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int currentTime = audioService.getPosition();
                setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs every 1000 ms while the service is playing, re-posting itself and stopping once
     * playback is no longer playing. With a seek bar it moves the bar and the time text; without
     * one it updates the time text only. A position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // There is a separate seek bar
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Schedule the next update
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressTicker, 1000L);
                } else {
                    // There is no separate seek bar
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };


    /**
     * Each tick sets the time view to blinkVisible and then flips the flag, so the time blinks
     * while paused. It is started on Paused and stopped, with the view made visible again, on
     * Preparing, Playing, Stopped and in onStop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, refreshes the UI and starts the blinker if this playlist is paused. A non-empty
     * service playlist that matches this one replaces the activity's instance, so both share one
     * object and the adapter is pointed at it; a missing or empty one is replaced by the
     * activity's, and a different non-empty one is left alone. Then autoPlayTrack, or else
     * autoPlayPending with row 0, is played once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                // If audio service has valid playlist, use it for this activity. Update the adapter.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here keeps autoPlayPending from also firing.
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds AudioService with the START action unless a bind is done or pending. It registers the
     * three local receivers, each only when not already registered, so they pair with the
     * unregister calls in onStop. The final UI update does nothing while audioService is null, and
     * onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind the audio service if it is not bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter state = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            state.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            state.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            state.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            state.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            state.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, state);
        }

        if (ringtoneReceiver == null) {
            IntentFilter state = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            state.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            state.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, state);
        }

        if (playlistReceiver == null) {
            IntentFilter state = new IntentFilter("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            state.addAction("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            state.addAction("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            state.addAction("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            state.addAction("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.ERROR");
            state.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, state);
        }

        // Update the UI in case it is stopped
        updateNowPlayingUi();
   }

    /**
     * Puts the current playlist in the manager's static slot before starting the SAVE action for
     * the same JSON file that loading reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.action.SAVE", null,
                this, Radio78141_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78141_playlist.json");

        Radio78141_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, and unregisters the receivers added in onStart. It then stops the time
     * ticker and the animations. The cached title view and seek bar are cleared, so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78141_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        // Ensure these are loaded when the activity starts again.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressTicker);
        trackTitleView = null;
        seekBar = null;

        // Stop any refresh animation
        stopRefreshAnimation();

        // The blinker is started again by onServiceConnected when the service rebinds in onStart.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the info fetch before teardown, since its callbacks remove and show dialogs on this
     * activity.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list scroll position
        saveListState();

        inBackground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    /**
     * Ringtone service receiver
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the two SetRingtoneService broadcasts registered in onStart.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Audio service broadcast receiver
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist. State changes
         * update the title, buttons, seek bar and blinker, then redraw the rows. Position changes
         * update the time, text changes update the title, and errors show their message as the
         * title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive())
                return;

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown STATE name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no-track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // There is a separate seek bar
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // There is no separate seek bar
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text gives an empty
                // title unless the title already shows no_track. Example: stopped with title Song,
                // incoming text Song2 gives an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded, so only ERROR reaches here; a null message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * AudioCache service broadcast receiver
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Hands newPlaylist to the service and keeps the service's current track and playback state.
     * If the service is playing a different playlist (not isSamePlaylist), it returns early and the
     * service keeps its own playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist curr = audioService.getPlaylist();
            if (curr != null) {
                Playlist.prepare();
                // The callers here have already assigned newPlaylist to the field, so this
                // compares the service's playlist with it; when they are equal, no index is
                // remapped.
                if (!curr.isEqualTo(playlist)) {
                    if (!curr.isSamePlaylist(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int index = curr.getCurrentIndex();
                    // The service's index is kept only when newPlaylist has the same item there;
                    // otherwise the service's current item is searched by item, then by uri.
                    // Example: the service is at index 3 playing X, and X sits at 5 in
                    // newPlaylist, which gives index 5. An item found nowhere gives -1, and the
                    // index is left as it was.
                    if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            index = newPlaylist.indexOf(currItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into newPlaylist whenever the service holds
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Playlist manager broadcast receiver
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. PLAYLIST_LOADED installs the loaded playlist with the
         * saved repeat and shuffle modes, syncs it with the service, shows it and saves it.
         * PLAYLIST_NOT_LOADED falls back to expansion, and PLAYLIST_EXPANDED installs the rebuilt
         * playlist with repeat OFF and stops the refresh animation. Among error statuses only
         * ERROR_EXPANDING has an effect.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; it is also true when the service has no playlist.
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // OFF when nothing is stored; valueOf throws for a stored name that is not a
                // RepeatMode constant.
                RepeatMode parsePlaylistMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
                final ShuffleMode playlistShuffle = getPlaylistMode();

                Playlist l = Radio78141_PlaylistManager.getLoadedPlaylist();
                if (l != null) {
                    playlist = l;
                    playlist.repeatMode = parsePlaylistMode;
                    playlist.playOrder = playlistShuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is written back through the manager right after it is shown.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // An expanded playlist always starts with repeat off, ignoring the saved
                // REPEAT_MODE. It is not saved here, because the expand intent already asked for
                // saving.
                RepeatMode parsePlaylistMode = RepeatMode.OFF;
                final ShuffleMode playlistShuffle = getPlaylistMode();

                Playlist l = Radio78141_PlaylistManager.getLoadedPlaylist();
                if (l != null) {
                    playlist = l;
                    playlist.repeatMode = parsePlaylistMode;
                    playlist.playOrder = playlistShuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist; otherwise play shows. Both buttons are
        // looked up lazily.
        final boolean showPause = isPlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates the adapter on the first call, with this activity as item-click and context-menu
     * listener and the radio row layout; later calls only swap the playlist. It then scrolls to
     * the saved row and applies any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio78141));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // Autoplay fires only while the service is stopped, or when it is paused on another
        // playlist. autoPlayTrack is cleared even when it does not fire, so a later refresh cannot
        // start playback unexpectedly.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                    playTrack(0);
            } else {
                // With nothing pending, it returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }
}
