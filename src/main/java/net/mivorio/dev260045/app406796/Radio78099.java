/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while mirroring its state from local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Radio78099_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist that is then handed to the audio service. onStart binds the player service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so service and
 * broadcast callbacks reach the screen only between those two calls. The row context menu leads to
 * track info (a progress dialog 3, a background task, then info dialog 2), sharing, cache
 * downloads, and setting a track as ringtone, notification or alarm sound after a write-settings
 * step and a storage-permission step. pendingType and pendingTrack carry the chosen option and row
 * across those permission round trips.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so the adapter calls back into onItemSelected and populateContextMenu.
 */
public class Radio78099 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of the screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and re-applied in
     * onPrepareDialog so the description keeps its place across recreation.
     */
    int trackInfoScroll;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved under
     * "GettingTrackInfo" so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be written off the main thread; hasNewHtml compares a uri against
     * it, and a live stream whose uri matches skips the metadata fetch.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 if no explicit
     * AutoPlayTrack is set; it is cleared once used.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation that arrived before the refresh menu item
     * existed; onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh menu item is kept; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needsRefresh;
    boolean trackInfoShowing;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen; onCreate then takes the label id from StationNames, used as the
     * share text fallback.
     */
    int stationId = -1;
    /**
     * Option code 1, 2 or 3 from the context menu, held while a permission request is in flight;
     * -1 means nothing pending.
     */
    private int pendingType = -1;
    /**
     * Playlist position paired with pendingType; both are reset to -1 together whenever a
     * permission flow ends or is refused.
     */
    private int pendingTrack = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * Default tint until applyToolbarTheme replaces it with the theme's foreground color or the
     * color passed from onToolbarSwatchReady.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;
    /**
     * serviceBound is set only in onServiceConnected, while serviceBinding marks a bind already
     * requested, so onStart does not issue a second bindService before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With these initial values the context menu lists track info and share entries but not the
     * ringtone, notification or alarm entries.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareTrackOption = true;
    private boolean showShareOption = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted to
     * it from background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed by the first of onServiceConnected or refreshList that can play it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service once bound; it adopts or supplies the playlist, then runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service itself comes through its reference
            // and may be null, which the later checks allow for.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.reference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service that holds this screen's playlist starts the time-blink at once, so
            // the paused state shows even right after rotation.
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // If AudioService has an existing playlist, use that.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds the same playlist, its instance is adopted
                    // and handed to the adapter, so the list shows the service's current index
                    // rather than a stale copy; a different non-empty service playlist is left
                    // alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service playlist is empty, so use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // An explicit AutoPlayTrack wins over autoPlayPending; both are cleared afterwards
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; on connect it switches the service to "audio_cache.dat" and then
     * merges this screen's "Radio78099_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.reference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio78099_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping playlistLoader here means a lost cache service also discards any loader
            // reference held for it.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the time display on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick flips visibility; starting from blinkVisible false, the first tick hides the
        // time, the second shows it, and so on.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and re-posts itself every 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then reads
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item: the title plus any artist, album and year in
     * brackets, plus the uri when the item can be shared. For example title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)"; album "B" with year "1999" and no artist gives
     * "Song (B, 1999)"; year alone gives "Song (1999)". With no title, the uri alone is used; a
     * null item leaves the text empty; the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The uri is appended after a single space; if the title were empty no space would
                // be added.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array, used by the base activity to find
        // the parent screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list and the playlist. The playlist either comes straight from
        // resources or is requested from the manager service, whose answer arrives later through
        // PlaylistManagerReceiver.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78099_activity_title);

        // Swaps the generic controls stub for the radio controls; NO_ID keeps the inflated root's
        // own id from the layout instead of replacing it with an id chosen here.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View timeFrame = vs.inflate();
            if (timeFrame == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and only if not yet held; a missing button in the layout is
        // skipped rather than failing.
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
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // re-measuring the view itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getLabelId(this);
        }

        // True when track info was on screen or a fetch was in progress before recreation; it
        // decides the playlist max age passed below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means progress dialog 3 was up, so it counts as track info
            // still pending.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time, because the scroll value
            // is only stored while it is.
            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh menu item and its animation, and whether the
            // playlist is expandable, so the menu built after recreation matches the one before.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; on recreation the bundle is present
        // and the track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, this screen decides the source: an expandable
        // playlist is requested from the manager, otherwise one is built in place.
        if (!Radio78099_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78099_track_types, R.array.Radio78099_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 86400000 ms, that is 24 hours, normally, but 0 while track info
                // is showing or pending; the manager receives this value as MAX_AGE_MILLISECS.
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Static playlists are built from four parallel resource arrays (files, titles,
                // descriptions, types), use the saved shuffle mode, start with repeat off, and
                // take the class name as id, which isSamePlaylist comparisons elsewhere can match.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78099/radio_playlist_7";
                Playlist.PlaylistBuilder loaded = builder.loadResources(this, R.array.Radio78099_track_files,
                        R.array.Radio78099_track_titles, R.array.Radio78099_track_descriptions,
                        R.array.Radio78099_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.playOrder = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // since a restored bundle already supplied it; the answer then arrives by broadcast.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78099_track_types, R.array.Radio78099_track_files);
            }
            // An expansion already running shows the refresh animation, or records the request if
            // the menu does not exist yet.
            if (Radio78099_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume controls will control music stream by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The current display rotation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarTheme(-1);
    }

    /**
     * Chooses the shuffle mode in priority order: the saved PLAYLIST_MODE preference, then the
     * current playlist, then the service's play order, then SEQUENTIAL. A saved name that is not
     * an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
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

        // refreshItem is cleared when the item is removed, so startRefreshAnimation falls back to
        // setting the flag instead of touching a missing item.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so the reloaded list can scroll back
                // to it in refreshList.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text is taken from the service's now-playing text and current item uri
                // first, then from the playlist's current item, then from the station label.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the share text does not read
                    // "listening to" the placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getLabel(this, stationId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stopping goes through startService with the service's own stop action and class,
                // so the service handles it like any other command.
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
    public final void onItemSelected(int pos) {
        // Negative positions are ignored, so no track change happens for them.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, since setAsRingtone refuses
                // ringtones on devices without one.
                if (showRingtoneOption && hasPhoneRadio()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareTrackOption) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            boolean repeat = false;

            Intent share = null;
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    if (showRingtoneOption) {
                        // Write-settings permission is checked first; without it the flow detours
                        // through the system settings page and resumes in onActivityResult with
                        // request code 50 before the storage permission step.
                        if (canWriteSettings()) {
                            handlePermissionForRingtone(1, pos);
                        } else {
                            handleWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            handlePermissionForRingtone(2, pos);
                        } else {
                            handleWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3: // set as alarm
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            handlePermissionForRingtone(3, pos);
                        } else {
                            handleWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4: // share track
                    if (showShareTrackOption) {
                        // The share intent is started only when an item was found; otherwise a
                        // toast explains why.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getLabel(this, stationId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(pos);
                        if (pItem != null) {
                            // Progress dialog 3 reads pendingTrackItem in onPrepareDialog to start
                            // the fetch, so it must be set before showDialog.
                            pendingTrackItem = pItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // play from cache
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(pos);
                        // Only cacheable, non-live items can be played from the cache.
                        if ((pItem != null) && pItem.isCacheable() && !pItem.type.isLiveStream()) {
                            // A PLAY intent for this row is wrapped in a PendingIntent and given
                            // to the cache service, which receives it as the autoplay intent of
                            // the download.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String track = pItem.title;
                            Intent pIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                            pIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", pos);
                            pIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                pIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            pIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78099_PlaylistManager.getActionPrefix());
                            if ((track != null) && (!track.isEmpty())) {
                                pIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", track);
                            }
                            // The playlist load intent is wrapped in its own PendingIntent with a
                            // separate request code and stored in the play intent as
                            // PLAYLIST_LOAD_INTENT.
                            Intent loadIntent = Radio78099_PlaylistManager.createLoadIntent(this, "Radio78099_playlist.json");
                            pIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, pIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent carries the uri, autoplay flag and
                                // play intent to the service.
                                if (cacheService != null) {
                                    cacheService.queueDownload(pItem.uri, false, true, playIntent);
                                } else {
                                    Intent queueIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", pItem.uri);
                                    queueIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(queueIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                // Leaving the switch here skips the error toast below, which is
                                // reached only when no PendingIntent was obtained.
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(pos);
                        if ((pItem != null) && pItem.isCacheable() && !pItem.type.isLiveStream()) {
                            Intent queueIntent;
                            // Without a bound cache service the download is requested through a
                            // DOWNLOAD intent with autoplay off; when bound, downloadFile is
                            // called and the switch is left.
                            if (cacheService == null) {
                                queueIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", pItem.uri);
                                queueIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadFile(pItem.uri);
                                break;
                            }
                            startService(queueIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem pItem = playlist.getItem(pos);
                        if (pItem != null) {
                            cacheService.cancelDownload(pItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause acts only when the clicked row is the service's current track in
                        // the same playlist, so pausing another row cannot pause what is playing.
                        boolean clickedCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));
                        if (clickedCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean clickedCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));
                        if (clickedCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // For the service's current track the player is released first, then the
                    // item's cached size is set to 0; for any other row only the size is reset,
                    // and only if the cache service is bound. The list is redrawn when something
                    // changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean clickedCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos));
                        if (clickedCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(pos), 0);
                            }
                            repeat = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(pos), 0);
                                repeat = true;
                            }
                        }
                        if (repeat) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(pos);
                        if (pItem != null) {
                            // Deleting works both ways: a DELETE intent when the cache service is
                            // not bound, a direct call when it is.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", pItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(pItem.uri);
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
     * Asks the manager service to load "Radio78099_playlist.json", treating a saved copy older
     * than maxAge milliseconds by its own rules; the result comes back as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.action.LOAD", null, this, Radio78099_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78099_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        // Builds an empty playlist shell and hands it to the manager through its static current
        // playlist, then passes the resource array ids for it to fill. The shell must be set
        // before startService so the service finds it; the animation runs until an EXPANDED or
        // ERROR_EXPANDING broadcast stops it.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78099_PlaylistManager.class);

        // Hand the playlist to be expanded over to the manager service.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78099/radio_playlist_7";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78099_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78099_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78099_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78099_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78099_track_types);

        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78099_playlist.json");
        // Asking the manager to save after expanding lets a later start load the file instead of
        // expanding again.
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and later only swaps
     * the playlist into it; then it restores the saved scroll position.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist, R.layout.audio_list_row_radio78099));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // Auto-play only starts a track when the service is stopped, or paused on a different
        // playlist, so a track already playing from this list is not interrupted. For example,
        // with AutoPlayTrack 3 and the service paused on another playlist, track 3 plays; if
        // paused on this playlist, nothing starts but the request is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Uses the activity-private preferences file, separate from the shared file behind
        // getPrefs.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, such as an empty list, so 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current index are stored along with the scroll position
                    // when a playlist exists; commit writes synchronously before the method
                    // returns.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved and re-applied
        // after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; callers check isPlaying or getState separately.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
    }

    private void updatePlayPauseButtons(boolean play) {
        // Exactly one of the two buttons is shown: pause only when the caller says playing and the
        // service holds this playlist, play otherwise.
        boolean isPlaying = play && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist (which may be the
     * same object), then persists it so getPlaylistMode returns it next time. The toast appears
     * only for a non-empty message; menu selections pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor p = prefs.edit();
            if (p != null) {
                p.putString("PLAYLIST_MODE", mode.name());
                p.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by editing its playlist; the local
     * playlist field and the REPEAT_MODE preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor p = prefs.edit();
            if (p != null) {
                p.putString("REPEAT_MODE", mode.name());
                p.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reuses a single Toast, so rapid presses replace its text instead of queuing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist to save from its static current playlist, so it is set
        // before the SAVE intent is started.
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.action.SAVE", null, this, Radio78099_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78099_playlist.json");
        Radio78099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // When the service's playlist equals this screen's playlist, the index is left as
                // the new list has it; a different playlist id ends the method without touching
                // the service.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's old index is reused only while it still points, in the new
                    // list, at the item the service reports as current. Otherwise the current item
                    // is searched for in the new list, first as an item and then by uri. For
                    // example, if old index 4 no longer matches but the playing item sits at index
                    // 2 of the new list, index 2 is used.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the same state
                // the service is in.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist yet, the new one is handed over directly without
            // any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service holds
     * this playlist. The title is read from the service only when trackTitleView is null, which
     * playTrack arranges after starting a track.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending updater posts are removed before a new one is posted, so two update
                    // loops do not run side by side and tick twice per second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        // The view is looked up on first use and after onStop cleared it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The time view is made visible after stopping, so it is not left hidden mid-blink.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, sets it to 0 and resets the time text to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks that the file at
     * the service's path for the name exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Maps the three RingtoneManager types to display strings for messages; any other value throws
     * IllegalArgumentException, and every caller in this file passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // The ringtone is set from a service.
    private void setAsRingtone(final int position, final int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for ringtones a phone radio. The first that fails shows a toast and
        // nothing is sent to the service.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the RingtoneManager type go to
                // SetRingtoneService.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M the write-settings permission is granted at install, so only newer
        // versions ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(dialogText);

        // Both buttons share one listener, which tells them apart by the which argument.
        alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        alertBuilder.setOnCancelListener(onCancelListener);

        alertBuilder.create().show();
    }

    private void handleWriteSettingsPermission(final int ringtoneType, final int position) {
        // The choice is stored before the dialog so it survives the trip to the system settings
        // screen.
        pendingType = ringtoneType;
        pendingTrack = position;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings page for this package; the result returns to
                        // onActivityResult with request code 50, and declining or cancelling
                        // clears the pending choice.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        String dialogText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dialogText, onClickListener, onCancelListener);
    }

    private void handlePermissionForRingtone(int ringtoneType, final int position) {
        // The option code 1, 2 or 3 doubles as the permission request code, so
        // onRequestPermissionsResult can tell which sound to set from the code alone.
        pendingType = ringtoneType;
        pendingTrack = position;
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a dialog explains first and asks for the
            // permission only after OK; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78099.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                String dialogText = getString(R.string.file_save_permission_request);
                showPermissionDialog(dialogText, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With storage permission already granted the sound is set immediately; 1 means
            // ringtone, 2 notification sound, 3 alarm sound.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Nothing is pending after a direct set, so both values go back to -1.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Builds "radio_event" from the lower-cased activity type.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }

    private boolean hasPhoneRadio() {
        // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telMngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMngr == null || telMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78099_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 leaves the controls background as it was; any other swatch color is applied to the
        // controls layout and kept in swatchColor.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(toolbarColor);
    }

    // A color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarTheme(int color) {
        // With -1 and no toolbar theme attribute, toolbarColor keeps its previous value,
        // 0xDFFFFFFF at first.
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }
        // The accent starts as the toolbar color and is then replaced by the theme's background
        // color, which uses toolbarColor as its fallback.
        this.toolbarAccent = this.toolbarColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarAccent = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, theme), this.toolbarColor);
        }

        // Play, pause and stop icons and both text views take the toolbar color, so the controls
        // match the toolbar.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.toolbarColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.toolbarColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When expandable, the manager's last status decides the next step on return: EXPANDED
        // expands again, SAVED reloads with a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78099_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets refreshList and a later expansion scroll back to where the user was.
        saveListPosition();

        // retainingInstance is reset here; onRetainCustomNonConfigurationInstance sets it again
        // during a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is under way, matching the check that
        // onCreate uses to mark track info as pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScroll = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScroll);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the option codes used as request codes; an empty result array, as
            // after a cancelled request, leaves the sound unset.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending choice is cleared after any result, granted or not.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings request; if the grant was given and a choice is still pending,
        // the flow moves on to the storage permission step, otherwise the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    handlePermissionForRingtone(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding, so this save does not overlap another one.
        if (playlistExpandable && !Radio78099_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached view references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // The blink stops and the time is shown again, so it is not left invisible while the
        // screen is away.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is recorded in refreshAnimating and
        // onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the pending item dropped before the activity goes
        // away; the service reference is released as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void playTrack(int pos) {
        // The playlist index is moved first, even if playback cannot start below for lack of an
        // item or a service.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter a = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null) {
            item = (AudioItem) a.getItem(pos);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setResumePending(false);
        // The PLAY intent carries the position as TRACK_INDEX, and the same intent is reused to
        // bind when the service is not yet bound.
        Intent i = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        i.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", pos);
        startService(i);
        // Set the title view to null, so it is looked up again once the title is read from metadata.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata sm) {
        // Runs when a fetch finishes; the task and pending item are cleared at once, and the
        // dialog work is posted to the handler so it runs on the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed before info dialog 2 is shown, so both are
                    // never up together.
                    removeDialog(3);
                    String shoutcast;

                    // Listener details appear only for real metadata, and StreamMetadata.empty()
                    // is compared by reference. For example, the title becomes the item title, two
                    // line separators, then the song title. A status of 0 reads offline and
                    // any other value online.
                    if (sm != null && sm != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (sm.getServerTitle().length() > 0) ? item.title + newLine + newLine + sm.getServerTitle() : item.title;
                        shoutcast = getString((sm.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners, sm.currentListeners, sm.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, sm.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, sm.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, sm.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from a previous item do not
                    // show in the dialog.
                    trackInfoArtist = ""; // reset
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScroll = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built once around an inflated view kept in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads the scroll from. Dialog 3 is an
        // indeterminate progress dialog whose cancel also cancels the running fetch.
        switch (id) {
            case 2: // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing or cancelling the dialog clears trackInfoShowing, so it
                                // is not restored after recreation.
                                Radio78099.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio78099.this.trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(listener);
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    private boolean hasNewHtml(final String url) {
        // True for a non-null uri that differs from lastBadHtml; a live stream whose uri matches
        // skips the metadata request in onPrepareDialog.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (!(trackInfoArtist == null || trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (!(trackInfoAlbum == null || trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (!(trackInfoYear == null || trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (!(trackInfoDescription == null || trackInfoDescription.length() == 0)) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new text.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScroll);
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                break;
            case 3:
                // Live streams get stream metadata unless their uri matches lastBadHtml, in which
                // case the dialog opens at once with empty metadata. Other items use a track info
                // task: assets through AssetInfoTask, everything else through StreamInfoTask.
                AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            Radio78099_MetadataCallback mc = new Radio78099_MetadataCallback(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(mc);
                            this.trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = item;
                    Radio78099_TrackInfoCallback tic = new Radio78099_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask ait = new AssetInfoTask(tic);
                        this.trackInfoTask = ait;
                        try {
                            String path = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set;
                            // for example folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            ait.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio78099_AssetErrorRunnable(this, item));
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(tic);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] {item.uri});
                    return;
                } else if (handler != null) {
                    handler.post(new Radio78099_NoTrackRunnable(this));
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the whole playlist to the service and starts its current index,
                    // or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service when it holds this playlist; otherwise
                    // only the local index moves and the list is redrawn, without starting
                    // playback.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                    // reports, with a toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
                    break;
                default:
                    break;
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
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist replaces this
     * screen's one and is passed to the service, a missing saved playlist triggers expansion, and
     * an expansion error stops the refresh animation. PLAYLIST_SAVED is received but changes
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to update the service is decided against the old playlist, before it is
                // replaced; a service already holding a different playlist keeps it.
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // The saved repeat mode is reapplied to a loaded playlist, with OFF when none was
                // stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio78099_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // Order matters: the service's current track is matched into the new list
                    // first, then the list is redrawn and auto-play considered, and then the
                    // playlist is saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist makes the time blink again after the
                    // reload.
                    if ((audioService != null) && (isCurrentPlaylistPlaying())
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist has not been expanded yet
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // An expanded playlist starts with repeat off rather than the saved mode, and
                // unlike a load it is not saved here, since the expand request already asked the
                // manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio78099_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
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
            } else if (!"net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect
                // here, and a name that is not a constant makes valueOf throw.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
        }
    }

    /**
     * Applies the player service's broadcasts to the controls, but only while the service holds
     * this screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, shows the pause button and resets time
                        // and progress to zero.
                        case Preparing:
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
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, a real title is blanked, while the no_track placeholder is
                            // left as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row icons follow the playback state.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0, shown as the start of the
                        // track.
                        int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a real text arriving while
                    // stopped is blanked, unless the current status is already null or the
                    // placeholder.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an ERROR broadcast without one leaves
                    // the title unchanged.
                    String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    // Brings the cache service's item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio78099 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageReadable = NetworkState.canUseExternalCache();
                boolean downloadAllowed = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and the state update below needs samePlaylist anyway.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameItem(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    // An item marked as externally cached whose file cannot be
                                    // read or no longer exists loses that mark.
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.externalFileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.externalFileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when the network allows it,
                                // and only if they are cacheable and not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state, and the loop moves on without marking a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the file checks run; no playback states
                    // are set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.inExternalCache) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.externalFileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.externalFileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and some item changed, and
            // only if the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
