/*
 * Shows a radio station list and keeps its Playlist in step with a bound AudioService and a
 * playlist manager service. onCreate builds the playlist from resource arrays, or asks the manager
 * to load it and waits for a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast that installs it,
 * hands it to the service and refills the list. Binding and the three local receivers live between
 * onStart and onStop, so service-driven updates to title, time and buttons happen only then.
 * Context menu actions run a track info fetch or a sound-setting flow whose type and index survive
 * permission callbacks.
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
 * Radio player activity showing the station list and the player controls.
 */
public class Radio78086 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 until onCreate looks up the station label id once; both share actions fall back to that
     * label when they have no other text to send.
     */
    int appLabelId = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the mapping
     * used by applyWithPermission and onRequestPermissionsResult. -1 means no request is in
     * flight; each end of the flow, granted or declined, resets this field and pendingTrackIndex
     * together.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List index of the item the pending sound request applies to, -1 when none; onActivityResult
     * resumes the flow only when both pending fields differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    private PlaylistLoader cacheSession;
    private CacheSyncTask cacheTask;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs while the activity is being
     * replaced for a configuration change, until the next onPause resets it.
     */
    private boolean configChanging;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved in the instance state
     * so a rotation during an expansion keeps the spinner running.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh action; it follows playlistExpandable when the
     * playlist is first set up and is carried across recreation through the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * onRestart reloads and onStop saves only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Consumed by
     * whichever of populateList or onServiceConnected first sees both a playlist and a bound
     * service, then reset so the track is started only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once playlist and service are both ready; cleared at the same
     * points as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Created on first use and reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; controls and receivers
     * check it for null because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * The list shown on screen and handed to the service. When the service already holds the same
     * playlist, this field is replaced by the service's instance so both share the current index
     * and state.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    /**
     * Set only through cacheConnection; cache actions in the context menu start AudioCacheService
     * with an intent instead whenever this is null.
     */
    private AudioCacheService cacheService;

    /**
     * Flags gating the context menu entries and their handlers; with these initial values the
     * share entry is offered and the ringtone, notification and alarm entries are not.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the options menu pins the share item as an action with an icon; when false the
     * item is removed from the menu.
     */
    private boolean showShareInOptions = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Tint for the control icons and texts, replaced in onCreate and onToolbarSwatchReady by
     * applyToolbarColor from the theme or the toolbar swatch.
     */
    private int iconColor = 0xdfffffff;
    private int iconBackground = 0xdfffffff;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored so the title survives recreation, and the receiver compares it with the no_track
     * string before clearing the title.
     */
    private String statusText;
    /**
     * Phase of the paused-time blink: each tick shows the time view when true, hides it when
     * false, then flips the phase.
     */
    private boolean blinkOn = false;
    /**
     * Runs the runnable below repeatedly while playback is paused. Each path that stops it also
     * forces the time view visible, since stopping mid-cycle can leave the view hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Track info
    boolean showingTrackInfo;
    /**
     * Fields for track info dialog 2. They are filled by showTrackInfo or the fallback runnables
     * in onPrepareDialog, read when dialog 2 is prepared, and saved in onSaveInstanceState so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, captured only while the dialog is showing and
     * replayed by a posted scrollTo once the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Background lookup feeding dialog 2; the progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and onCreate treats its
     * presence as info still pending when choosing how old a loaded playlist may be.
     */
    AudioItem pendingItem;
    /**
     * Stream url compared by isNewBadHtml; when a live stream's url equals it, dialog 3 skips the
     * metadata fetch. Restored from the saved state under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private static boolean autoStart = true;
    /**
     * Static, so the reachability check is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();
    /**
     * Created without a looper argument on the thread that constructs the activity, so runnables
     * posted to it run there; result callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Refreshes seek bar and time text from the service, then reposts itself one second later only
     * while the service reports playing, so the chain ends on its own after a pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the text is updated, and the next run is posted on
                    // the time view instead.
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the screen and decides where the playlist comes from. Controls and the list are set
     * up before any playlist or title work so populateList and setTrackTitle find their views, and
     * saved state is read before the playlist choice because the info dialog flags change the load
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78086_activity_title);

        // The player controls are inflated from a ViewStub
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id from its own
            // layout rather than taking a new one.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                // No layout was inflated
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still empty, the same lazy pattern
        // updatePlayPauseButtons uses, so either method may run first.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so it can skip relayout of itself when
        // adapter contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1)
        {
            appLabelId = StationNames.getLabelId(this);
        }
        // True when the info dialog was showing or a fetch was in progress when state was saved; a
        // saved pendingItem alone is enough. It selects a load age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys read here must match those written in onSaveInstanceState exactly, including
            // the LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the restored title through setTrackTitle so statusText and the view agree
            // before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        // Extras are read only when there is no saved state, so recreating the activity after a
        // rotation does not start the requested track a second time.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack extra can start playback from this method;
        // autoPlayPending stays false here.
        autoPlayPending = false;
        // If the manager is idle, the playlist is either requested from it asynchronously or built
        // here from resources; if it is already loading or expanding, this instance sends nothing
        // and waits for its broadcast.
        if (!Radio78086_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78086_track_types,
                    R.array.Radio78086_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                final long maxAge;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, so an older saved playlist is
                    // not accepted. While the info dialog is showing or pending, 0 is passed
                    // instead.
                    maxAge = 86400000L;
                }
                else
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays and shown at once, with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78086/radio_playlist_0";
                builder = builder.loadResources(this,
                                                R.array.Radio78086_track_files,
                                                R.array.Radio78086_track_titles,
                                                R.array.Radio78086_track_descriptions,
                                                R.array.Radio78086_track_types
                );
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                // At this point both playlist and audioService are still null, so resolvePlayOrder
                // yields the stored PLAYLIST_MODE value or else SEQUENTIAL.
                builder.playOrder = resolvePlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, as in expandPlaylist, so both ways of building carry
                // the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                populateList();
            }
        }
        else
        {
            // The manager is already busy, so no request is sent. The flags are recomputed only on
            // a fresh start; after recreation they already came from the bundle.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78086_track_types,
                        R.array.Radio78086_track_files);
            }
            // Resumes the spinner for an expansion started by an earlier instance; it stops when
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (Radio78086_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show content ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the icon color from the toolbar theme;
        // onToolbarSwatchReady can replace it later.
        applyToolbarColor(-1);
    }

    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and year are
     * non-empty in that order, then the uri when hasShareableUri is true; without a title only the
     * uri is used. Example: title Song, no album, artist Band, year 1999 and shareable uri u give
     * Song (Band, 1999) u. The result passes through the listening_to format, so a null item
     * yields that format around an empty string.
     */
    private String buildListeningText(final AudioItem item)
    {
        String listeningText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri())
                {
                    listeningText = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    listeningText = title;
                }
            }
            else
            {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Second stage of setting a sound, needing WRITE_EXTERNAL_STORAGE. The type doubles as the
     * permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back to ringtone,
     * notification and alarm using pendingTrackIndex. When the permission is already granted the
     * sound is applied at once; when a rationale is due, a confirm dialog asks first.
     */
    private void applyWithPermission(final int type, final int id)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = id;

        final int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Positive asks for the permission with the stored type as request code; negative,
                // any other button and cancel drop the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(final DialogInterface dialog, final int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Radio78086.this, new String[] {
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                     }, pendingPermissionRequest);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingTrackIndex = -1;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(final DialogInterface dialog)
                                      {
                                          pendingPermissionRequest = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; other
                // values do nothing.
                case 1:
                    setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }
            // Reset after applying so a later onActivityResult cannot repeat the request.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than maxAge ms.
     * The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which starts an expansion; both reach this activity only while playlistReceiver is
     * registered between onStart and onStop.
     */
    private void loadPlaylist(final long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.action.LOAD",
                                   null, this, Radio78086_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                        "Radio78086_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(msg).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Result end of the info fetch. It clears infoTask and pendingItem at once so a state save no
     * longer records a fetch, then posts the dialog work to the handler: close progress dialog 3,
     * fill the info fields and open dialog 2. Artist, album and year are set empty, so those
     * sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // Metadata is used only when present and not the shared empty instance,
                    // compared by identity. With a non-empty server title, the title becomes item
                    // title, a blank line, then the server title; the status text lists online
                    // state, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        final String separator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getServerTitle().length() > 0 ?
                                          (item.title + separator + separator + metadata.getServerTitle()) : item.title);
                        String status = "";
                        status += (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        status += separator;
                        status += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        status += separator;
                        status += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        status += separator;
                        status += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        status += separator;
                        status += getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is shown when both buttons exist. show false forces the play
     * button; show true shows pause only if the service holds this playlist, whatever its playback
     * state. Example: the Paused broadcast passes false, so play appears.
     */
    private void updatePlayPauseButtons(final boolean show)
    {
        boolean playerActive = false;
        if (show)
        {
            playerActive = isPlayingThisPlaylist();
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playerActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playerActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new. Dialog 3 uses it to decide whether a live stream's metadata is
     * fetched.
     */
    private boolean isNewBadHtml(final String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * First stage of setting a sound when the system write-settings permission is missing. A
     * positive answer opens the system screen for this app with request code 50; onActivityResult
     * checks the permission again and continues with applyWithPermission.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(final DialogInterface dialog, final int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          {
                                              final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                              intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                              startActivityForResult(intent, 50);
                                          }
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingTrackIndex = -1;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(final DialogInterface dialog)
                              {
                                  pendingPermissionRequest = -1;
                                  pendingTrackIndex = -1;
                              }
                          }
        );
    }

    /**
     * Null or empty messages are ignored; one Toast is reused so rapid changes of shuffle or
     * repeat mode replace each other on screen.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Themes the player controls with the given color,
     * or with the toolbar theme's color when the color is -1.
     *
     * @param color The color to use for theming.
     */
    private void applyToolbarColor(final int color)
    {
        // A color of -1 keeps the current iconColor unless the toolbar_theme attribute resolves,
        // in which case the themed context's foreground color is used.
        if (color == -1)
        {
            final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                iconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            iconColor = color;
        }
        // The background starts equal to the icon color and is replaced by the theme background
        // only when the theme attribute resolves, with iconColor passed along.
        iconBackground = iconColor;
        final int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            iconBackground = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }

        // Play and Pause icons
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        // Views are looked up again instead of using the cached button fields, so theming also
        // works before those fields are set.
        if (playButton != null)
        {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Title and time text
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(iconColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(iconColor);
        }

        // Stop icon
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final stage of setting a sound, after both permissions. Checks in order: external storage
     * mounted, playlist present, index valid and item found, item not a live stream, and telephony
     * present when the type is a ringtone. Each failure shows a long toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setItemAsSound(final int index, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only ringtones need it.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else
                    {
                        // getSoundTypeName accepts only the three RingtoneManager types, and every
                        // caller in this class passes one of them.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks up the time view lazily; when the layout has none, the call does nothing.
     */
    private void setCurrentTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * swatchColor -1 means no swatch, so the control bar background is left alone; the contrasting
     * color is still applied, and -1 there makes applyToolbarColor use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int contrastingTitleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contrastingTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the shared static checker with the material argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78086_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the flow continues into the storage
     * permission step; otherwise the pending pair is dropped. super is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
                {
                    applyWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu and adjusts share and refresh. The refresh item is kept only when
     * refreshNeeded, and finding it here replays a spinner requested earlier through
     * progressStartPending; removing it sets refreshMenuItem to null so the animation helpers skip
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater mi = getMenuInflater();

        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareInOptions)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any info lookup and drops the pending item and the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the player menu; items left unhandled, including both shuffle items, also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text prefers the service: listening_to around its now-playing text unless
                // that is empty or equals no_track, then the current item's uri when shareable,
                // joined by a space. Example: text X and uri u give listening_to(X) followed by a
                // space and u. Without a track it uses the playlist's current item.
                String listeningText = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        final String streamId = audioItem.uri;
                        if (listeningText.length() > 0)
                        {
                            listeningText += ' ';
                        }
                        listeningText += streamId;
                    }
                }
                else if (playlist != null)
                {
                    final int selectedItemIndex = playlist.getCurrentIndex();
                    if (selectedItemIndex != -1)
                    {
                        final AudioItem selectedItem = playlist.getCurrentItem();
                        listeningText = buildListeningText(selectedItem);
                    }
                }

                // With nothing built, the station label looked up in onCreate fills the
                // listening_to format.
                if (listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, StationNames.getLabel(this, appLabelId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Shuffle changes do not set handled, so the superclass is consulted as well.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // populateList can restore it afterwards.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position, player state and current track each time the activity leaves the
     * foreground, and ends the configuration-change window.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the info fields into the view
     * made by onCreateDialog; for 3 it starts the lookup whose result calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The view is filled only while showingTrackInfo is true and the view has been inflated.
        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    final String buildTitle;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        buildTitle = trackInfoTitle;
                    }
                    else
                    {
                        buildTitle = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(buildTitle);
                }

                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section hides its heading, divider and text together when its field is null
                // or empty, so a dialog with only a title shows no empty headings.
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text is not laid out yet, and
                        // scrolling before layout could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 expects pendingItem to be set first, as the context menu handler does;
            // without one it shows an empty info dialog.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch stream metadata unless their url matches lastBadHtml, in
                // which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;

                        // Stream: fetch the stream's metadata
                        final StreamInfoTask2.OnCompleteListener taskHandler = new StreamInfoTask2.OnCompleteListener()
                        {
                            @Override
                            public void taskComplete(final StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        final StreamInfoTask2 streamTask = new StreamInfoTask2(taskHandler);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Asset or remote file
                    final AssetInfoTask.OnCompleteListener taskHandler = new AssetInfoTask.OnCompleteListener()
                    {
                        @Override
                        public void taskComplete(final StreamMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are read from the app package through a file descriptor; other files
                    // go through StreamInfoTask with the item uri.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(taskHandler);
                        infoTask = assetTask;
                        try
                        {
                            final String streamItemUri = item.uri;
                            final String playlistPath = (playlist != null ? playlist.folder : null);
                            final String file;
                            // The asset path joins the playlist folder and the item uri when the
                            // folder is non-empty. Example: folder music and uri a.mp3 open
                            // music/a.mp3; with a null or empty folder, just a.mp3.
                            if ((playlistPath != null) && !("".equals(playlistPath)))
                            {
                                file = playlistPath + "/" + streamItemUri;
                            }
                            else
                            {
                                file = streamItemUri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(file);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the info dialog still appears with
                            // the item's title and description, and the progress dialog is
                            // removed.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote file
                        final StreamInfoTask remoteTask = new StreamInfoTask(taskHandler);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is replaced by an info dialog whose
                // fields are all empty, so only the no-title text shows.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            trackInfoTitle = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs; each is built once per id until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio78086.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the item and removes
                // the dialog so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
                // read its child views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Both OK and cancel clear showingTrackInfo, so a later state save no
                            // longer records the dialog as open.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                                create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return(dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes are the sound types passed by applyWithPermission. An empty grantResults
        // means the request was interrupted and nothing is applied. The pending pair is cleared
        // for every code, including ones passed to the superclass.
        switch (requestCode)
        {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // permission was granted
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // permission was granted
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                        // permission was granted
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to a stopped activity, an expandable playlist is refreshed from the manager's
        // status: EXPANDED leads to a fresh expansion, SAVED reloads the file if under a day old,
        // and other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Radio78086_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist if not older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress before the framework keeps the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is measured from the live dialog view only
     * while the dialog is showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers. bindPending keeps a second
     * onStart from binding again while a connection is pending, and the null checks keep each
     * receiver from registering twice. updatePlaybackUi does nothing until the service is
     * connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound)
        {
            if (!bindPending)
            {
                bindPending = true;
                final Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START",
                        null, this, AudioService.class);
                // Player type 3 is the same value set on the service and on play intents elsewhere
                // in this class.
                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Player status
        if (audioReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Ringtone setter
        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager
        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. Cached title and seek bar views are dropped so they are looked up again, the
     * progress chain on the time view and the refresh spinner stop, and the blink stops with the
     * time view left visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio78086_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            // bindPending is cleared with serviceBound so the next onStart binds again.
            bindPending = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the order to this playlist and to the service's playlist, which may be a different
     * object, then stores its enum name under PLAYLIST_MODE with a synchronous commit.
     * resolvePlayOrder reads that key first, so the stored choice outlives this activity.
     */
    private void setPlayOrder(final Playlist.ShuffleMode playOrder, final String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = playOrder;
        }
        Playlist trackPlaylist = null;
        if (audioService != null)
        {
            trackPlaylist = audioService.getPlaylist();
        }
        if (trackPlaylist != null)
        {
            trackPlaylist.playOrder = playOrder;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: service, this playlist, then REPEAT_MODE in preferences, which
     * the PLAYLIST_LOADED handler reads back when installing a loaded list.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode resolvePlayOrder()
    {
        // The saved order, else the playlist's, else the service's, so the shuffle indicator
        // switches it on and off.
        Playlist.ShuffleMode playOrder = null;

        // The stored value must be a ShuffleMode name, as setPlayOrder writes it; Enum.valueOf
        // throws IllegalArgumentException for any other string.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null)
            {
                playOrder = Playlist.ShuffleMode.valueOf(saved);
            }
        }

        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.playOrder;
            }
            else if (audioService != null)
            {
                playOrder = audioService.getPlayOrder();
            }
            else
            {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Yields radio_event: Radio lowercased, followed by _event.
     */
    private static String getEventName()
    {
        final String className = "Radio";
        final String event = className.toLowerCase() + "_event";
        return event;
    }

    /**
     * Opens a preferences file named by a fixed string rather than this class; every call here
     * opens the same file, so modes written by one method are read by the others.
     */
    private SharedPreferences getAppPreferences()
    {
        final String className = "net.mivorio.dev260045.app406796.AudioActivity";
        return getSharedPreferences(className, MODE_PRIVATE);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The builder holds only
     * path, type, order, repeat and id; it is placed with setCurrentPlaylist before the service is
     * started, and the intent carries the resource ids, file name and a save-after flag. The
     * spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78086_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78086/radio_playlist_0";

        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = resolvePlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio78086_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78086_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78086_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78086_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78086_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78086_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the list, creating the adapter on first use and otherwise swapping
     * its playlist, then restores the saved scroll position. With a bound service, pending
     * auto-play runs here: a stopped service plays the track, a service paused on another playlist
     * restarts with this one, and one paused on this playlist or playing is left alone. The
     * request is then cleared; without a service it waits for onServiceConnected.
     */
    private void populateList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio78086);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                final Playlist trackServiceList = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(trackServiceList));
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (!samePlaylist)
                    {
                        playTrack(autoPlayTrack); // Restart player
                    }
                }
                autoPlayPending = false;
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                final Playlist trackServiceList = audioService.getPlaylist();
                boolean samePlaylist = (playlist.isSamePlaylist(trackServiceList));
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (!samePlaylist)
                    {
                        playTrack(0); // Restart player
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition()
    {
        // Reads the index saved by saveListState from this activity's own preferences, defaulting
        // to the top row.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        // Stores the first fully visible row, using 0 when none is fully visible and the layout
        // manager reports -1, plus the playlist's player state name and current index.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when a service is bound and holds the same playlist as this activity, whatever its
        // playback state; it gates broadcast handling and the play/pause buttons.
        boolean active = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                final Playlist trackServiceList = audioService.getPlaylist();
                if (playlist.isSamePlaylist(trackServiceList))
                {
                    active = true;
                }
            }
        }
        return active;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // API 23 and later need the user-granted write-settings permission, read through
        // Settings.System.canWrite; older versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony()
    {
        // Treats the device as having telephony unless a TelephonyManager exists and reports
        // PHONE_TYPE_NONE.
        boolean telephonySupported = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
        {
            telephonySupported = false;
        }
        return telephonySupported;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only for the MEDIA_MOUNTED state; read-only mounts and absent media count as not
        // mounted.
        boolean mounted = false;
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
    {
        int nameId;
        switch (type)
        {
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
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean startPending = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startPending = false;
        }
        progressStartPending = startPending;
    }

    /**
     * Collapses the view if present and clears the pending flag in either case, so a menu created
     * afterwards will not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Completes the bind started in onStart or playTrack. On connect it updates the controls,
     * starts the blink if this playlist is paused, and reconciles playlists: an empty service
     * receives this one, while a service already holding the same playlist lends its instance to
     * this activity and the adapter. Pending auto-play runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder)
        {
            audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    final Playlist trackServiceList = audioService.getPlaylist();
                    if ((trackServiceList == null) || (trackServiceList.size() == 0))
                    {
                        // A service with no playlist, or an empty one, adopts this playlist
                        // without resuming anything.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                    }
                    else if (playlist.isSamePlaylist(trackServiceList))
                    {
                        // The service already holds this playlist, so use its instance
                        playlist = trackServiceList;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(trackServiceList);
                        }
                    }
                    // Unlike populateList, this path plays the requested track without checking
                    // whether the service is paused or playing.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the shared cache file and merges this station's
     * file into it; disconnecting clears the bound flag and cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio78086_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    public void onItemSelected(final int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the list index; onContextItemSelected
     * reads both back. The info entry appears only when the item exists, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void populateContextMenu(final ContextMenu menu, final int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                final AudioItem currentItem = playlist.getItem(index);
                if (currentItem != null)
                {
                    menu.setHeaderTitle(currentItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on group id with the item id as list index; id -1 and unknown groups go to the
     * superclass. Sound entries check the write-settings permission first and otherwise start its
     * request with the same type and index.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();
        boolean selected = true;

        if (id != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                // Info: the item becomes pendingItem before showDialog(3), whose onPrepareDialog
                // starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        final AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null)
                        {
                            pendingItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyWithPermission(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyWithPermission(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            applyWithPermission(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                case 4:
                    // The share intent stays null when the playlist or the item is missing; those
                    // cases show a toast instead.
                    Intent shareIntent = null;
                    if (shareAllowed)
                    {
                        final int errorMessageId;
                        if (playlist != null)
                        {
                            final AudioItem currentItem = playlist.getItem(id);
                            if (currentItem != null)
                            {
                                String listeningText = buildListeningText(currentItem);
                                if (listeningText.length() == 0)
                                {
                                    listeningText = getString(R.string.listening_to, StationNames.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else
                            {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            errorMessageId = R.string.error_no_playlist;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if ((selectedItem != null) && selectedItem.isCacheable() &&
                            (!selectedItem.type.isLiveStream()))
                        {
                            // Queue for download followed by immediate playback
                            final int requestCode = RequestCodes.next();
                            // Download then play: a play intent with track index, player type,
                            // playlist id, manager prefix, title and a wrapped load intent is
                            // itself wrapped in a PendingIntent for the cache service. Codes from
                            // RequestCodes.next keep these pending intents apart from others built
                            // from equal intents.
                            final Playlist pl = playlist;
                            final String title = selectedItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                            {
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78086_PlaylistManager.getActionPrefix());
                            if ((title != null) && !(title.isEmpty()))
                            {
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio78086_PlaylistManager.createLoadIntent(this,
                                                                                            "Radio78086_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                                             loadIntent, 0));
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service queues the download directly; otherwise
                                // the same request goes to AudioCacheService as a DOWNLOAD intent
                                // with autoplay set and the pending intent attached.
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(selectedItem.uri, false,
                                                               true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                                    selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // Failed to create the pending intent
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if ((selectedItem != null) && selectedItem.isCacheable() &&
                            (!selectedItem.type.isLiveStream()))
                        {
                            // Plain download without playback, through a DOWNLOAD intent if the
                            // cache service is unbound or the bound service otherwise.
                            if (cacheService == null)
                            {
                                final Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                                selectedItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                final String sourceUri = selectedItem.uri;
                                cacheService.downloadFile(sourceUri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            final String sourceUri = selectedItem.uri;
                            cacheService.cancelDownload(sourceUri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean refresh = false;
                        // For the playing row the player is released before its cached size is
                        // reset to 0; for other rows only the size is reset, and only with a bound
                        // cache service. The list is redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            // Deletes through a DELETE intent while the cache service is unbound,
                            // or through the bound service.
                            if (cacheService == null)
                            {
                                final Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                                selectedItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                final String streamId = selectedItem.uri;
                                cacheService.deleteCachedFile(streamId);
                            }
                        }
                    }
                    break;

                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    /**
     * Reflects service broadcasts in the controls, but only while the service holds this playlist;
     * all others are dropped. STATE_CHANGED carries a PlaybackState name and redraws the list
     * after the state is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final boolean playingSelected = isPlayingThisPlaylist();
            if (!playingSelected)
            {
                return;
            }
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateExtra = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra))
                {
                    // Preparing: title from the service, pause button shown, blink stopped, time
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: seek bar and time reset, play shown, blink stopped, and the title
                    // cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlaybackUi restarts the one-second progress chain, then the
                    // blink stops.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: play is shown and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    final int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. When the service is stopped and the title is not
                // already no_track, the new text is replaced by an empty string, matching the
                // Stopped case.
                String npText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                if ((npText == null) || (npText.length() == 0))
                {
                    npText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        npText = "";
                    }
                }
                setTrackTitle(npText);
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it unchanged.
                final String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playingSelected is computed before the field changes, so it compares against the
                // previous playlist; a service without any playlist also counts.
                final boolean playingSelected = (audioService != null) &&
                                                ((audioService.getPlaylist() == null) ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list takes REPEAT_MODE from preferences, OFF when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode playOrder = resolvePlayOrder();
                final Playlist loadedStatusList = Radio78086_PlaylistManager.getCurrentPlaylist();
                if (loadedStatusList != null)
                {
                    playlist = loadedStatusList;
                    // A loaded list starts with the saved repeat mode and the play order from
                    // resolvePlayOrder, replacing whatever it carries.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // syncServicePlaylist keeps the service's current track; the list is then
                    // shown and saved back through the manager.
                    syncServicePlaylist(playlist);
                    populateList();
                    savePlaylist();
                    if (playingSelected)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playingSelected = (audioService != null) &&
                                                ((audioService.getPlaylist() == null) ||
                                                 audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded list starts with repeat OFF rather than the stored mode and is not
                // saved here, since the expand request already asked the manager to save it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playOrder = resolvePlayOrder();
                final Playlist loadedStatusList = Radio78086_PlaylistManager.getCurrentPlaylist();
                if (loadedStatusList != null)
                {
                    playlist = loadedStatusList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    populateList();
                    if (playingSelected)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra(
                                                "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING needs handling: it stops the spinner started by
                    // expandPlaylist.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Both callers assign the field before calling, so playlist and newPlaylist are the same
        // object here. A service without a playlist simply receives it. If the service's list is
        // equal, index work is skipped; if it is neither equal nor the same playlist, the method
        // returns and the service keeps its own list.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist trackServiceList = audioService.getPlaylist();
            if (trackServiceList != null)
            {
                Playlist.prepare();
                if (!trackServiceList.isEqualTo(playlist))
                {
                    if (!trackServiceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only while it names, in the new list, the
                    // item the service reports as current. Otherwise the item is looked up in the new
                    // list, first as an item and then by its uri.
                    int audioTrack = trackServiceList.getCurrentIndex();
                    // Example: the service's index is 2 but item 2 of the new list is not its
                    // current item; indexOf finds it at 4, so 4 is set. If only the uri matches,
                    // at 5, then 5 is set. If nothing matches, audioTrack is -1 and the new list
                    // keeps its own index.
                    if ((audioTrack == -1) ||
                        !AudioItem.areSameItem(newPlaylist.getItem(audioTrack), audioService.getCurrentItem()))
                    {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            audioTrack = newPlaylist.indexOf(audioItem);
                            if (audioTrack == -1)
                            {
                                audioTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            audioTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioTrack))
                    {
                        newPlaylist.setCurrentIndex(audioTrack);
                    }
                }
                // The new list's playerState is copied from the service; saveListState later
                // stores that state's name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlaybackUi()
    {
        // Pulls the current state from the service when it holds this playlist. The title is
        // refetched only while the title view is uncached, as after onStop or playTrack.
        // removeCallbacks before postDelayed keeps a single progress chain. The button call passes
        // isPlaying, so pause appears only while playing.
        final boolean playingThisPlaylist = isPlayingThisPlaylist();
        if ((audioService != null) &&
            playingThisPlaylist)
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even without a view so onSaveInstanceState keeps the text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void savePlaylist()
    {
        // Publishes the playlist to the manager through setCurrentPlaylist, then sends SAVE with
        // the file name.
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.action.SAVE",
                                   null, this, Radio78086_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                        "Radio78086_playlist.json");
        Radio78086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            // Play hands this playlist to the service and asks it to play the current index, or 0
            // without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on this playlist, previous and next go through the service;
                // otherwise only the selection moves and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getActionNext(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL, each
                // with a toast.
                final Playlist.ShuffleMode playOrder = resolvePlayOrder();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // A null playlist counts as OFF, so the first press then selects ONE_TRACK.
                switch (repeatMode)
                {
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
                }
            }
        }
    }

    /**
     * Selects index, then starts it only if the adapter returns an item and a service reference
     * exists. trackTitleView is cleared so the next updatePlaybackUi refetches the title. When not
     * yet bound, the same play intent is used to bind, and onServiceConnected then updates the
     * controls.
     */
    private void playTrack(final int index)
    {
        Intent intent;

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
        {
            selectedItem = (AudioItem) adapter.getItem(index);
        }

        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Background pass reconciling the cache record of each playlist item with files on disk and
     * with what the service plays. activity must be assigned before execute. Returns a Boolean
     * telling onPostExecute to redraw the list; the loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        Radio78086 activity;

        @Override
        protected Object doInBackground(final Object ... params)
        {
            boolean listChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Read once per run, so every item sees the same storage and network answer.
                final boolean externalCacheAvailable = NetworkState.canUseExternalCache();
                final boolean downloadAllowed = NetworkState.canDownload();

                if (activity.audioService != null)
                {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    final AudioItem playingItem;
                    if (playingThisPlaylist)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, playingItem is AudioItem.empty();
                        // playingStream matters only together with playingThisPlaylist.
                        playingItem = AudioItem.empty();
                    }

                    final int playlistItemCount = activity.playlist.size();
                    for (int track = 0; (track < playlistItemCount) && (!isCancelled()); ++track)
                    {
                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null)
                        {
                            final String streamId = item.uri;
                            final boolean playingStream = item.isSameItem(playingItem);

                            if (activity.cacheService.hasItem(streamId))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(streamId);

                                // Check for missing cache files
                                if (cacheItem.inExternalCache)
                                {
                                    // An item flagged as externally cached keeps the flag only
                                    // while external storage is usable and its named file exists;
                                    // otherwise the flag is cleared.
                                    boolean copyAvailable =
                                        externalCacheAvailable &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.externalFileName != null) &&
                                        (cacheItem.externalFileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.externalFileName)).exists());
                                    if (!copyAvailable)
                                    {
                                        activity.cacheService.setItemFlag(streamId, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded item not flagged external regains the flag when
                                    // its file exists, or drops back to NONE; either way the list
                                    // counts as changed.
                                    final boolean weStillHaveTheFile =
                                        externalCacheAvailable &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.externalFileName != null) &&
                                        (cacheItem.externalFileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.externalFileName)).exists());
                                    if (weStillHaveTheFile)
                                    {
                                        activity.cacheService.setItemFlag(streamId, true);
                                    }
                                    else
                                    {
                                        // The file can no longer be found so revert to not cached
                                        activity.cacheService.setItemState(streamId, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // Check for streams stuck in the waiting state
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requeued only when downloads are allowed and
                                // the item is cacheable and not a live stream.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && (!item.type.isLiveStream()))
                                    {
                                        // Queue it for download again
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }

                                // Check for playing states
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING))
                                {
                                    // PLAYING or STREAMING left on an item the service is not
                                    // playing from this list becomes STOPPED.
                                    if (!playingThisPlaylist || !playingStream)
                                    {
                                        activity.cacheService.setItemState(streamId, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // Update the state from the currently playing item
                            if (playingThisPlaylist && playingStream)
                            {
                                // The item the service is actually playing gets STREAMING or
                                // PLAYING, or PAUSED while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemState(streamId, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(streamId, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemState(streamId, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    final int playlistItemCount = activity.playlist.size();
                    for (int track = 0; (track < playlistItemCount) && (!isCancelled()); ++track)
                    {
                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null)
                        {
                            final String streamId = item.uri;
                            if (activity.cacheService.hasItem(streamId))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(streamId);

                                // Check for missing cache files
                                if (cacheItem.inExternalCache)
                                {
                                    boolean copyAvailable =
                                        externalCacheAvailable &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.externalFileName != null) &&
                                        (cacheItem.externalFileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.externalFileName)).exists());
                                    if (!copyAvailable)
                                    {
                                        activity.cacheService.setItemFlag(streamId, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean weStillHaveTheFile =
                                        externalCacheAvailable &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.externalFileName != null) &&
                                        (cacheItem.externalFileName.length() > 0) &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.externalFileName)).exists());
                                    if (weStillHaveTheFile)
                                    {
                                        activity.cacheService.setItemFlag(streamId, true);
                                    }
                                    else
                                    {
                                        // The file can no longer be found so revert to not cached
                                        activity.cacheService.setItemState(streamId, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return listChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object resultObj)
        {
            // doInBackground returns a boxed boolean; the list is redrawn only when it is true,
            // the task was not cancelled and the list view exists.
            Boolean result = (Boolean) resultObj;
            if ((!isCancelled()) && result && (activity.recyclerView != null))
            {
                // Update the list
                final RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
