/*
 * Shows one radio station playlist in a RecyclerView, with play, pause and stop controls that
 * drive a bound AudioService through startService intents. The playlist comes from one of two
 * places. Either the Radio78131_PlaylistManager service loads a saved JSON file or expands
 * resource arrays and answers with local broadcasts to PlaylistManagerReceiver, or onCreate builds
 * it directly from those arrays. syncServicePlaylist reconciles each new playlist with the
 * service's own so the current track position is kept, while AudioServiceReceiver mirrors the
 * service's state, position and now-playing text into the controls. onStart binds the service and
 * registers the receivers and onStop undoes both, so UI updates arrive only while the activity is
 * started. Context-menu actions set a track as a sound after permission checks, show track
 * information through managed dialogs 2 and 3, and drive AudioCacheService downloads.
 */
package net.mivorio.dev260045.app406796;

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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * callback of the PlaylistAdapter created in refreshList, so all three routes end in methods of
 * this class.
 */
public class Radio78131 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it, passing this
     * activity and the string material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Index handed to StationNames to get the station label used as fallback share text; -1 means
     * not yet resolved, and onCreate fills it from StationNames.getLabelId.
     */
    int themeIndex = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Sound request waiting on a permission outcome: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as context-menu groups and permission request codes; -1 means none.
     * pendingTrackIndex holds the playlist position it applies to, and the two are set together
     * before each dialog or request and reset together when it ends.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Reused by showToast, which changes the text of this one Toast instead of creating a new one
     * for each message.
     */
    private Toast statusToast = null;
    /**
     * Tint for the playback buttons and the title and time text; applyToolbarColor replaces this
     * starting value once the toolbar theme or swatch color is known.
     */
    private int controlColor = -536870913;
    /**
     * Field initializers run in declaration order, so controlColor already holds its starting
     * value when this copy is taken.
     */
    private int controlColorAccent = controlColor;
    /**
     * Background of the control bar, set in onToolbarSwatchReady from any swatch other than -1.
     */
    private int swatchColor;
    /**
     * The list the screen shows. It stays null until onCreate builds it or a
     * PlaylistManagerReceiver broadcast delivers it, and onServiceConnected may swap it for the
     * service's own instance when both are the same playlist, so index and mode changes are then
     * seen by both.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect;
     * serviceBinding marks a bindService call that has not yet been undone, so onStart does not
     * bind again while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; uses check it for null
     * because the binder's reference may yield null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; cache actions call it directly when present and otherwise
     * start AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These gate the ringtone, notification sound, alarm sound and share entries of the track
     * context menu, and the matching branches of onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false the share action is removed from the options menu; otherwise it is forced onto
     * the toolbar with its icon.
     */
    private boolean showShare = true;
    private boolean cacheBound;
    /**
     * True when the resource arrays describe a playlist that Radio78131_PlaylistManager must
     * expand; it decides whether onRestart reloads and onStop saves, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Phase of the blink: the next tick shows the time view when true and hides it when false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Last text passed to setTrackTitle; kept across recreation and compared with the no_track
     * string when deciding whether to blank the title after a stop.
     */
    private String statusText;
    /**
     * Cache reconciliation task while one is running; onStop cancels it.
     */
    private CacheSyncTask pendingCacheTask;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; task
     * callbacks use it to remove and show dialogs and to raise toasts.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh action, set in onCreateOptionsMenu; null before the menu exists or when refresh
     * was removed, in which case spinner requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Spinner request made before the menu existed; onCreateOptionsMenu starts the spinner when
     * this is set, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it from whether the
     * playlist is expandable, and the saved state carries it across recreation.
     */
    private boolean needRefreshAction;

    // UI For the track info dialog.
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the live view and
     * onPrepareDialog reapplies it after recreation.
     */
    int trackInfoScrollY;
    /**
     * Contents of dialog 2. They live in fields rather than in the dialog so onSaveInstanceState
     * can store them and onPrepareDialog can refill a rebuilt dialog; a null or empty value hides
     * its row, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up; saved as a
     * Parcelable, so a recreated activity counts as restoring track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for pendingTrackInfoItem; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose fetch reported through onHtml; later requests for that uri
     * skip the fetch. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Track to start once both the playlist and the service exist, read from the AutoPlayTrack
     * extra on a fresh launch; -1 means none. Whichever of onServiceConnected and refreshList
     * first sees both consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from track 0, used only when autoPlayTrack is -1; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService; onStart and playTrack bind it and onStop unbinds it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the AudioService instance for this activity to use
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Draws title, time and buttons now that the service is known; updatePlaybackUi does
            // nothing unless the service is already on this playlist.
            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time display at once, as
            // a Paused broadcast would give it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                if (timeBlinker != null)
                    timeBlinker.start();

            if (playlist != null && audioService != null) {

                // If the service holds a non-empty copy of the same playlist, that instance
                // becomes the activity's and the adapter's, so current index and play state come
                // from the running session.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                } else {
                    // A service with no playlist or an empty one is given this playlist, so the
                    // controls act on it straight away.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                // Pending auto-play runs here when the playlist was ready before the service.
                // autoPlayTrack wins over autoPlayPending, and both are cleared so the start
                // happens once. Unlike refreshList, this path plays whatever state the service is
                // in.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it sets cacheBound and audioCacheService when it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the AudioCacheService instance for this activity to use
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // Make sure we're targeting the correct cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78131_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops playlistLoader.
            playlistLoader = null;
        }
    };

    // Toggles the time display; started while playback is paused so the time blinks.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each tick makes successive ticks alternate between visible and
                // invisible.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds the share and status line for one item. With a title the text is the title plus a
     * bracket of whichever of album, artist and year are non-empty, comma-joined in that order,
     * then the uri if hasShareableUri; without a title it is the uri alone. Title Song, artist A
     * and year 1999 give Song (A, 1999). The text is then used as the argument of the listening_to
     * string, so even a null item yields that string with empty text.
     */
    private String getNowPlayingText(AudioItem item) {

        String text = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist)
                            text += ", " + artist;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear)
                        text += year;

                    text += ")";
                } else
                    text = title;

                // The uri is separated by one space unless the text before it is empty.
                if (item.hasShareableUri())
                    text += (text.length() > 0 ? " " : "") + item.uri;

            } else {
                // Without a title the uri stands alone and is not appended a second time.
                title = item.uri;

                if (title != null && title.length() > 0)
                    text = item.uri;
            }
        }

        return getString(net.mivorio.dev260045.app406796.R.string.listening_to, text);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields radio_event: the lowercased type name followed by _event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Repeat mode given to a freshly expanded playlist; a loaded one takes the stored REPEAT_MODE
     * instead.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406796.R.string.Radio78131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks Radio78131_PlaylistManager to read Radio78131_playlist.json, passing maxAgeMilliSecs as
     * the maximum age extra. The answer arrives in PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.LOAD",
                null, this, Radio78131_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78131_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Has the manager rebuild the playlist from the four resource arrays. The builder here
     * supplies only path, type, play order, repeat mode and id, and it is placed in the manager's
     * static current playlist before the EXPAND intent is sent. The refresh spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio78131_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same path as the playlist built in onCreate; keep both in step.
        playlistBuilder.path = "Radio78131/radio_playlist_15";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.playOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio78131_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78131_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78131_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78131_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78131_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78131_playlist.json");
        // The PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist; saving the
        // expanded list is requested here instead.
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only hands it the current
     * playlist, then restores the saved scroll position. When the service is known it also runs
     * pending auto-play. For example, with autoPlayTrack 2 and a service playing another playlist,
     * nothing starts, yet autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, net.mivorio.dev260045.app406796.R.layout.audio_list_row_radio78131));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the listIndex that saveListState stored.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean init = true;

            // Auto-play only takes over when the service is stopped or is paused on
            // another playlist. A session of this same playlist is not restarted.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                // autoPlayTrack is reset whether or not the track was started, so the request is
                // tried only once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            } else
                init = false;

            // autoPlayPending is cleared only when one of the two requests was examined.
            if (init)
                autoPlayPending = false;
        }
    }

    /**
     * Makes position the playlist's current index. If the adapter has an item there and the
     * service is known, it hands the playlist to the service and sends a PLAY intent carrying the
     * index; otherwise only the index changes. The same intent binds the service when it is not
     * yet bound, so the connection callback draws the controls.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        // recyclerView is used without a check, so this must run after onCreate has found it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this,
                    audioService.getClass());

            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi, here or in
            // onServiceConnected, fetch the title from the service again instead of keeping the
            // old one.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Shows message with OK and Cancel. Both buttons report to the same click listener, which
     * tells them apart by its which argument, and a back press goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        AlertDialog dialog =
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Cancelling progress dialog 3 stops the fetch and forgets the item. removeDialog discards the
     * cached dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a new
     * fetch. Nothing happens when no task is set.
     */
    private DialogInterface.OnCancelListener trackInfoProgressCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
            }
        }
    };

    /**
     * Buttons of the storage rationale dialog. OK requests WRITE_EXTERNAL_STORAGE with
     * pendingPermissionCode as the request code, so onRequestPermissionsResult knows which sound
     * type to set; any other button forgets the request.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio78131.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                    break;
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    };

    /**
     * Dismissing the rationale with back forgets the pending request, as Cancel does.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * Called from the fetch callbacks with the item and its metadata. The task fields are cleared
     * at once, while all view work is posted to the handler: dialog 3 is removed, the fields
     * behind dialog 2 are filled, and dialog 2 is shown, which makes onPrepareDialog copy them
     * into its views.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataText;

                    // The empty check compares references with what StreamMetadata.empty()
                    // returns; a null metadata is treated as no data too.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty server title goes under the item title after a blank line,
                        // so title Jazz and server title Live give Jazz, a blank line, then Live.
                        if (metadata.getServerTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    metadata.getServerTitle();
                        else
                            trackInfoTitle = item.title;

                        // status is non-zero when the stream reports itself online. Each following
                        // statistic goes on its own line.
                        metadataText = getString(metadata.status != 0 ? net.mivorio.dev260045.app406796.R.string.metadata_status_online :
                                net.mivorio.dev260045.app406796.R.string.metadata_status_offline) + lineSeparator;

                        // The current-listeners string takes two values: current and unique
                        // listeners.
                        metadataText +=
                                getString(net.mivorio.dev260045.app406796.R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;

                        metadataText +=
                                getString(net.mivorio.dev260045.app406796.R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + lineSeparator;

                        metadataText +=
                                getString(net.mivorio.dev260045.app406796.R.string.metadata_max_listeners,
                                        metadata.maxListeners) + lineSeparator;

                        // The bitrate line ends the text, so it gets no trailing separator.
                        metadataText += getString(net.mivorio.dev260045.app406796.R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadataText = "";
                    }

                    // The statistics text, or empty when there was no metadata, which hides its
                    // row in the dialog.
                    trackInfoShoutcast = metadataText;

                    // Artist, album and year are cleared here, so those rows stay hidden for
                    // fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top; a saved offset is only brought back
                    // after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses the dialog built by onCreateDialog and runs
                    // onPrepareDialog each time, which fills the views from the fields set above.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; the saved index defaults to 0, the top of
        // the list.
        SharedPreferences save = getPreferences(Context.MODE_PRIVATE);
        if (save != null) {
            int index = save.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * reports -1. With a playlist it also stores the player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences save = getPreferences(Context.MODE_PRIVATE);
            if (save != null) {

                SharedPreferences.Editor editor = save.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE, apart from the activity-private file that
     * holds scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object or a different one. It then stores the mode name as PLAYLIST_MODE and toasts modeName
     * when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeName) {
        if (playlist != null)
            playlist.playOrder = shuffleMode;

        Playlist activePlaylist = null;

        if (audioService != null)
            activePlaylist = audioService.getPlaylist();

        if (activePlaylist != null)
            activePlaylist.playOrder = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0)
            showToast(modeName);
    }

    /**
     * The service is told through setRepeatMode and the local playlist through its field; the name
     * is stored as REPEAT_MODE for the next load, and modeName is toasted when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeName) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeName != null && modeName.length() > 0)
            showToast(modeName);
    }

    /**
     * Resolution order: stored PLAYLIST_MODE, then this playlist's play order, then the service's,
     * then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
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
            } else if (audioService != null)
                shuffleMode = audioService.getPlayOrder();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private boolean isDifferentFromLastHtml(String htmlUrl) {
        // True when htmlUrl is non-null and is not the uri in lastBadHtml; a null uri gives false,
        // so onPrepareDialog shows empty info without fetching.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String filePath) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // service turns the name into a full path and the file is checked on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens unless both the service and the loaded playlist exist. When the service
        // has no playlist yet, the loaded one is handed over as it is.
        if (audioService != null && loadedPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.prepare();

                // Callers set playlist to loadedPlaylist before calling, so this tests whether the
                // service already holds an equal playlist, in which case no index needs carrying
                // over.
                if (!activePlaylist.isEqualTo(playlist)) {

                    // A service on an unrelated playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!activePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // Example: the service is at index 4 playing X, and X now sits at 3 in the
                    // loaded list. The loaded item at 4 differs, so indexOf finds 3 and the loaded
                    // playlist moves to 3. If X is not found by equality its uri is tried, and
                    // with no match the index stays -1 and is not applied.
                    int index = activePlaylist.getCurrentIndex();

                    // The stored index is trusted only while the loaded playlist's item at it is
                    // still the track the service is playing. An index of -1 or a mismatch forces a
                    // search.
                    if (index == -1 || !AudioItem.areSameItem(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }

                // The loaded copy takes over the service's current playback state.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        boolean enablePending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            enablePending = false;
        }
        startProgressWhenReady = enablePending;
    }

    /**
     * Also drops any deferred request, so a menu created afterwards does not start the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the service's playlist is the same playlist as this one, whatever the playback
     * state, stopped included.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs the user grant that Settings.System.canWrite
     * reports; earlier versions need no runtime grant.
     */
    private boolean canWriteSettings() {
        boolean usable;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            usable = Settings.System.canWrite(this);
        else
            usable = true;

        return usable;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasPhone() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Display name of a RingtoneManager type for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = net.mivorio.dev260045.app406796.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = net.mivorio.dev260045.app406796.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = net.mivorio.dev260045.app406796.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that index names
     * an item, that the item is not a live stream, and, for ringtones, that the device has
     * telephony. The first failed check shows a long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type, and its result comes back as broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setSound(int index, int ringtoneType) {

        if (isExternalStorageMounted()) {
            Playlist activePlaylist = playlist;
            if (activePlaylist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {

                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else {
                        boolean hasPhone = hasPhone();

                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs it.
                        if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else
                            Toast.makeText(this,
                                    net.mivorio.dev260045.app406796.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this,
                            net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,
                    getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Remembers the request, then asks the user to allow writing system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * checks the grant again on return and resumes through applyAsSound. Cancel or back forgets
     * the request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int position) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener writeClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                settingsIntent.setData(
                                        Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener writeCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showPermissionDialog(
                getString(net.mivorio.dev260045.app406796.R.string.write_settings_permission_request),
                writeClickListener, writeCancelListener
        );
    }

    /**
     * Second gate after write-settings: WRITE_EXTERNAL_STORAGE. The request is stored first so
     * either permission path can finish it later. Without the permission, a rationale dialog or a
     * direct request is raised using permissionCode as the request code; with it, the sound is set
     * at once and the request forgotten.
     */
    private void applyAsSound(int permissionCode, int position) {

        pendingPermissionCode = permissionCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(net.mivorio.dev260045.app406796.R.string.file_save_permission_request),
                        clickListener, cancelListener
                );
            } else {
                // We do not have permission and can ask without raising a dialog.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing.
            switch (permissionCode) {
                case 1:
                    setSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Redraws the controls only while the service is on this playlist. With a track loaded it sets
     * the title when the view is not cached and formats the position, where -1 shows 0:00; while
     * playing it restarts progressUpdater one second later. Without a track the time reads 0:00,
     * and the buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String time = "0:00";

                if (position != -1)
                    time = TimeFormatter.format(position);

                setTimeText(time);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first keeps one progressUpdater chain alive rather than adding one
                    // per call.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause are exclusive: when both views exist exactly one is visible. A service
     * playing a different playlist counts as not playing here, so this screen offers Play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTimeText(String time) {
        // Finds the time view on first use and caches it; it does nothing if the layout has none.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so the text still reaches the
        // saved state.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Chooses the control tint and applies it to the play, pause and stop icons and to the title
     * and time text. A color of -1 means use the toolbar theme's foreground color; if that theme
     * attribute is absent controlColor keeps its previous value. Any other color is used directly.
     */
    private void applyToolbarColor(int color) {

        if (color == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app406796.R.attr.toolbar_theme);

            if (themeAttr != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
                color = ThemeUtils.getForegroundColor(themeStyle);
                controlColor = color;
            }
        } else
            controlColor = color;

        // controlColorAccent equals controlColor unless a toolbar theme exists. In that case it is
        // the theme's toolbar color, or that color if the theme has none.
        controlColorAccent = controlColor;

        // The theme lookup is repeated because the first one only runs when color is -1.
        int themeAttr = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app406796.R.attr.toolbar_theme);

        if (themeAttr != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
            controlColorAccent = ThemeUtils.getBackgroundColor(themeStyle, controlColor);
        }

        ImageView play = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.play);

        // SRC_IN keeps each icon's shape and replaces its color with controlColor.
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.pause);

        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);

        if (title != null)
            title.setTextColor(controlColor);

        TextView time = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);

        if (time != null)
            time.setTextColor(controlColor);

        ImageView stop = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.stop);

        if (stop != null)
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group and
     * reads the position back from the id. Nothing is added for an invalid position.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {

                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        net.mivorio.dev260045.app406796.R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(net.mivorio.dev260045.app406796.R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony, matching the check in setSound.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of this screen's possible parents come from the activity_000_classes array.
        return getResources().getStringArray(net.mivorio.dev260045.app406796.R.array.activity_000_classes);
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not read; canWriteSettings checks the grant again, and only a request with
     * both code and index still set resumes through applyAsSound, which may then ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        applyAsSound(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions are ignored; any other position starts playback of that row.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons. Play sends the current index, or 0 without a playlist, with
     * player type 3, and pause and stop need a connected service. Next and previous go to the
     * service only when it is on this playlist; otherwise they just move this playlist's current
     * index and redraw the rows. The shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
            switch (view.getId()) {
                case net.mivorio.dev260045.app406796.R.id.play:
                    if (audioService != null) {
                        // The service is given this playlist first, so Play switches it to this
                        // screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());

                        int index = 0;

                        if (playlist != null)
                            index = playlist.getCurrentIndex();

                        intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case net.mivorio.dev260045.app406796.R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    break;
                case net.mivorio.dev260045.app406796.R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    break;
                case net.mivorio.dev260045.app406796.R.id.next:

                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                    else {
                        if (playlist != null) {
                            // Without the service on this playlist, this only moves the current
                            // index; no playback starts.
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case net.mivorio.dev260045.app406796.R.id.prev:

                    if (isPlayingThisPlaylist())
                        startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                    else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else
                            Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case net.mivorio.dev260045.app406796.R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode and
                    // toasts the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_off));
                    break;
                case net.mivorio.dev260045.app406796.R.id.indicator_repeat:

                    // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(net.mivorio.dev260045.app406796.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app406796.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app406796.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
    }

    /**
     * Dispatches on the group id set when the entry was added, with the row position in the item
     * id; an item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;

        switch (item.getGroupId()) {
            // Sound groups run only while enabled. Without the settings grant the write-settings
            // request comes first and continues to applyAsSound once granted.
            case 3:

                if (alarmEnabled)
                    if (canWriteSettings())
                        applyAsSound(3, position);
                    else
                        requestWriteSettingsPermission(3, position);

                break;
            case 2:

                if (notificationEnabled)
                    if (canWriteSettings())
                        applyAsSound(2, position);
                    else
                        requestWriteSettingsPermission(2, position);

                break;
            case 1:

                if (ringtoneEnabled)
                    if (canWriteSettings())
                        applyAsSound(1, position);
                    else
                        requestWriteSettingsPermission(1, position);

                break;
            // Track info: remembers the item and shows progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6:
                AudioItem audioItem = null;

                if (playlist != null)
                    audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            // Share: sends the item's now-playing text as plain text through ACTION_SEND, or
            // toasts an error when there is no playlist or item.
            case 4:
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {

                        AudioItem shareItem = playlist.getItem(position);

                        if (shareItem != null) {
                            String text = getNowPlayingText(shareItem);
                            // Falls back to listening_to with the station label when the text is
                            // empty.
                            if (text.length() == 0)
                                text = getString(net.mivorio.dev260045.app406796.R.string.listening_to,
                                        StationNames.getLabel(this, themeIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Download then play, only for cacheable items that are not live streams. A
            // PendingIntent to AudioService's PLAY action carries the index, player type 3, the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads Radio78131_playlist.json. The cache service gets it as the autoplay action:
            // directly when bound, otherwise through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                audioItem = null;
                String filePath = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        filePath = audioItem.uri;
                }

                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next. With
                    // flags 0, this keeps a new one from being matched to an earlier PendingIntent
                    // whose intent differs only in extras.
                    int requestId = RequestCodes.next();

                    Playlist activePlaylist = playlist;

                    PendingIntent playFinishedAction;

                    String itemTitle = audioItem.title;

                    Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                    if (activePlaylist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                activePlaylist.id);

                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio78131_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", itemTitle);

                    Intent loadIntent = Radio78131_PlaylistManager.loadIntent(this,
                            "Radio78131_playlist.json");

                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));

                    playFinishedAction = PendingIntent.getService(this, requestId,
                            playIntent, 0);

                    if (playFinishedAction != null) {

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(filePath,
                                    false, true, playFinishedAction);
                        } else {

                            Intent getIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            getIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", filePath);
                            getIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                            getIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                    playFinishedAction);

                            // start cache service
                            startService(getIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else
                        Toast.makeText(this,
                                net.mivorio.dev260045.app406796.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                }

                break;
            // Download only: the same item checks apply, and AUTOPLAY is false when the request
            // goes as an intent.
            case 12:
                audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);

                        // start cache service
                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Deletes the item's cached file, directly when bound or through a DELETE intent.
            case 19:
                audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                        deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);

                        startService(deleteIntent);
                    }
                }
                break;
            // Resets the row's stored cache size to 0. If the row is the service's current track
            // on this playlist the player is released first, and that path runs even without a
            // cache service. The rows are redrawn after either change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean shouldUpdate = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(position), 0);

                        shouldUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        shouldUpdate = true;
                    }

                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Stop, and pause in group 16, act only when the row is the service's current track on
            // this playlist.
            case 17:
                if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);

                        Intent pauseIntent = new Intent(audioService.getActionPause(), null, this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled groups fall through to the superclass; handled ones do not reach it.
        handled = handled || super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Builds the screen, then obtains a playlist. When the manager is busy, its result is awaited
     * through the receivers registered in onStart. Otherwise an expandable playlist is requested
     * from the manager, and a plain one is built here from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean restoringTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app406796.R.string.Radio78131_activity_title);


        // The music_controls stub is filled with radio_controls; with NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(net.mivorio.dev260045.app406796.R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();

            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is required: it is used without a null check here and in playTrack.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406796.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = StationNames.getLabelId(this);

        // Recreation restores the dialog fields, the title, the spinner and refresh flags, and the
        // bad-uri record saved by onSaveInstanceState.
        if (savedInstanceState != null) {

            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress also counts as restoring track info, which changes the
            // maximum age passed to loadPlaylist below.
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once rather than waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack is read only on a fresh launch, so recreation, for example after rotation,
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // The start-from-track-0 request is cleared; only autoPlayTrack can trigger auto-play from
        // here.
        autoPlayPending = false;

        // When the manager is not loading or expanding, a request is made here; otherwise the
        // running one is awaited.
        if (!Radio78131_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app406796.R.array.Radio78131_track_types, net.mivorio.dev260045.app406796.R.array.Radio78131_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // The saved file may normally be up to 86,400,000 ms (24 hours) old; with track
                // info showing or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            } else {
                // A playlist with nothing to expand is built directly from the resource arrays.
                // Its path, type and id match those used in expandPlaylist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio78131/radio_playlist_15";
                playlistBuilder = playlistBuilder.loadResources(this,
                        net.mivorio.dev260045.app406796.R.array.Radio78131_track_files,
                        net.mivorio.dev260045.app406796.R.array.Radio78131_track_titles,
                        net.mivorio.dev260045.app406796.R.array.Radio78131_track_descriptions,
                        net.mivorio.dev260045.app406796.R.array.Radio78131_track_types);
                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.playOrder = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are computed only on a fresh launch; after
            // recreation they come from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev260045.app406796.R.array.Radio78131_track_types, net.mivorio.dev260045.app406796.R.array.Radio78131_track_files);

            // An expansion already running gets the spinner, deferred until the menu exists.
            if (Radio78131_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Receives a swatch and an accent color. A swatch other than -1 becomes the control bar
     * background, and accent goes to applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // Set the control layout background color
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout =
                    (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(accent);
    }

    /**
     * Builds managed dialogs, which the activity caches by id until removeDialog. Dialog 2 shows
     * track info and dialog 3 is the indeterminate progress shown while fetching. trackInfoView is
     * kept so onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        Context context = this;

        switch (id) {
            case 2:

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(context);

                LayoutInflater inflater = LayoutInflater.from(context);

                trackInfoView = inflater.inflate(net.mivorio.dev260045.app406796.R.layout.audio_track_info, null);

                builder.setTitle(net.mivorio.dev260045.app406796.R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears showingTrackInfo, so a later recreation does
                        // not reopen it and onPrepareDialog leaves the views alone.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back dismissal clears the flag the same way.
                        showingTrackInfo = false;
                    }
                });

                AlertDialog trackInfoDialog = builder.create();

                dialog = trackInfoDialog;

                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(context);

                progressDialog.setMessage(getString(net.mivorio.dev260045.app406796.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(trackInfoProgressCancelListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then removes or promotes share and keeps refresh only while
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(net.mivorio.dev260045.app406796.R.menu.radio_list_options_menu, menu);

        if (!showShare)
            menu.removeItem(net.mivorio.dev260045.app406796.R.id.share);
        else if (showShare) {
            MenuItem item = menu.findItem(net.mivorio.dev260045.app406796.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(net.mivorio.dev260045.app406796.R.drawable.ic_share_black_24dp);
                }
            }
        }

        // With refresh kept, its item is stored and a deferred spinner request is carried out now
        // that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app406796.R.id.refresh);
        }

        // The superclass overload receives the inflater, with false passed as given.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Cancels any running info fetch and drops the service reference before the superclass
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options. Refresh saves the scroll state before expanding, and the repeat items act
     * only with a playlist. The shuffle items leave handled false, so the superclass sees them
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case net.mivorio.dev260045.app406796.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev260045.app406796.R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                handled = true;
                break;
            case net.mivorio.dev260045.app406796.R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app406796.R.id.share:
                String text = "";
                String title = null;

                // A service with a track supplies the text, unless its now-playing text is empty
                // or equals no_track. Its current item's shareable uri follows after a space.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track)))
                        text = getString(net.mivorio.dev260045.app406796.R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0)
                            text += ' ';

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = getNowPlayingText(playlist.getCurrentItem());

                if (text.length() == 0)
                    text = getString(net.mivorio.dev260045.app406796.R.string.listening_to, StationNames.getLabel(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Fills dialogs before each showing. For dialog 2, each optional field shows its heading, line
     * and text only when non-empty. For dialog 3, showing the progress dialog is what starts the
     * fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Views are filled only while showingTrackInfo is set and the view from
                // onCreateDialog exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                getString(net.mivorio.dev260045.app406796.R.string.track_has_no_title) :
                                trackInfoTitle);

                    View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_text);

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

                    View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_text);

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

                    View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_text);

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

                    View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_text);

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

                    View description1Heading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_heading);
                    View description1Line = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_line);
                    TextView description1Text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description1Heading != null)
                            description1Heading.setVisibility(View.VISIBLE);
                        if (description1Line != null)
                            description1Line.setVisibility(View.VISIBLE);

                        if (description1Text != null) {
                            description1Text.setText(trackInfoDescription);
                            description1Text.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);

                            // Posting runs scrollTo after the pending layout of the new text, so
                            // the scroll view can reach trackInfoScrollY.
                            if (scroll != null)
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (description1Heading != null)
                            description1Heading.setVisibility(View.GONE);
                        if (description1Line != null)
                            description1Line.setVisibility(View.GONE);

                        if (description1Text != null)
                            description1Text.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                // Live streams go to StreamInfoTask2 unless their uri is recorded in lastBadHtml,
                // in which case the dialog opens at once with empty metadata. Other items use
                // AssetInfoTask for assets and StreamInfoTask for everything else.
                if (pendingTrackInfoItem != null) {

                    final AudioItem item = pendingTrackInfoItem;

                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.LoadListener() {
                                @Override
                                public void taskComplete(final StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onHtml(String errorMessage, int result) {
                                    // Remembering the failing uri makes later requests for it skip
                                    // the fetch. The value survives recreation through
                                    // onSaveInstanceState. taskComplete follows with empty
                                    // metadata and shows the dialog.
                                    lastBadHtml = item.uri;

                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Radio78131.this,
                                                        net.mivorio.dev260045.app406796.R.string.track_info_dialog_error,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                }
                            });

                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else
                            showTrackInfo(item, StreamMetadata.empty());
                    } else {

                        pendingTrackInfoItem = item;

                        // Files and assets have no stream status: the task always completes with
                        // empty metadata, so the dialog shows the item's own title and description.
                        TrackInfoTask.OnCompleteListener processor = new TrackInfoTask.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(processor);

                            trackInfoTask = task;

                            try {
                                String path = item.uri;

                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    // Assets are opened relative to the playlist folder, so folder
                                    // radio and uri a.mp3 give radio/a.mp3.
                                    path = playlist.folder + '/' + path;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(path);

                                task.execute(assetFd);
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and toasts file_not_found
                                // with the uri.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio78131.this,
                                                    getString(net.mivorio.dev260045.app406796.R.string.file_not_found,
                                                            item.uri),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(processor);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, only an error toast is shown.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio78131.this,
                                        net.mivorio.dev260045.app406796.R.string.track_info_dialog_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Saves the scroll and player state each time the activity leaves the foreground.
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    /**
     * Request codes 1, 2 and 3 come from applyAsSound and the rationale dialog and mean ringtone,
     * notification and alarm. An empty result array or a denial sets nothing. The pending request
     * is forgotten in every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When a stopped activity returns, an expandable playlist is refreshed: status EXPANDED
     * expands again, status SAVED reloads with the 24-hour limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78131_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state that onCreate restores. The scroll offset is read from the
     * live view only while the dialog is showing; otherwise the key is not written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
     * Binds AudioService with a START intent unless a bind is done or pending, then registers the
     * three local receivers. Each null check pairs with the unregister and reset in onStop, so
     * each receiver is registered once per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Player type 3 is the value this screen sets on the service at each place shown here.
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);

            intent.putExtra(
                    "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Redraws at once in case the service is already bound; otherwise onServiceConnected does
        // it.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service unbound and the receivers unregistered.
     * The progress chain, cached views, spinner and blink also stop, leaving the time visible.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable &&
                !Radio78131_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (pendingCacheTask != null) {
            pendingCacheTask.cancel(true);
            pendingCacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // Dropping the cached views makes the next redraw look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();

        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the current playlist to the manager's static holder before sending SAVE, as
     * expandPlaylist does for EXPAND.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.action.SAVE", null, this,
                Radio78131_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78131_playlist.json");
        Radio78131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406796.R.layout.audio_main);
    }

    /**
     * Ticks every 1000 ms while the service is playing. It updates the seek bar when one is cached
     * and otherwise only the time text, then reposts itself on the same view; a position of -1
     * reads 0:00. The chain ends when a tick finds the service not playing and does not repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String time = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else
                        seekBar.setProgress(position);

                    setTimeText(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    String time = "0:00";

                    if (position != -1)
                        time = TimeFormatter.format(position);

                    setTimeText(time);

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
        }
    };

    /**
     * Mirrors AudioService broadcasts into the controls and ignores all of them unless the service
     * is on this playlist. STATE_CHANGED updates buttons, seek bar, time and blink by state and
     * then redraws the rows; POSITION_CHANGED sets the time; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

                switch (playState) {
                    // Playing stops any blink and keeps the time visible.
                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Preparing shows the new title, stops the blink and resets progress to 0:00.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused starts the blink.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                            timeBlinker.start();

                        break;
                    // Stopped finds the seek bar if needed, resets progress and time, and blanks
                    // the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406796.R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track)))
                            setTrackTitle("");

                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
                String titleText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track, and a non-empty text arriving while the
                // service is stopped is blanked, unless the title already reads no_track.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(net.mivorio.dev260045.app406796.R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track)))
                    titleText = "";

                setTrackTitle(titleText);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the new playlist and sync it
     * with the service, NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because isSamePlaylist has to compare against
                // the previous playlist. A service with no playlist at all also counts.
                boolean oldIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored REPEAT_MODE, OFF when unset; a stored name that matches no constant
                // throws.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio78131_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // A loaded playlist gets the stored repeat mode and the current shuffle
                    // mode, whatever it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Carries the service's current index and state into the new playlist before
                    // the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    // If the service was on the old playlist or had none, it switches to the new
                    // object.
                    if (oldIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused session on this playlist starts the blink again for the new list.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        if (timeBlinker != null)
                            timeBlinker.start();
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean oldIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // An expanded playlist starts with repeat OFF rather than the stored mode.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio78131_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (oldIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                hideRefreshSpinner();
            } else if ("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78131.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect; valueOf throws on an unknown status
                    // name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs off the main thread to reconcile each playlist item's cache record with the files on
     * disk and with playback, and redraws the rows afterwards if anything changed. It reads
     * everything through activity, which must be set before execute, and cancellation stops the
     * loop between items.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio78131 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network conditions are read once per run.
                boolean wifiEnabled = NetworkState.canUseExternalCache();
                boolean networkAvailable = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared in
                    // place of a current item.
                    AudioItem nowPlayingItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean thisIsNowPlaying = audioItem.isSameItem(nowPlayingItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);
                                // A kept file stays kept only while the external cache is usable and it is still on disk.
                                // Otherwise its keep flag is cleared.
                                if (cacheItem.inExternalCache) {
                                    if (!(wifiEnabled && activity.isCachedFilePresent(cacheItem.externalFileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiEnabled && activity.isCachedFilePresent(cacheItem.externalFileName))
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads resume when a network is available, but only
                                // for cacheable items that are not live streams.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !thisIsNowPlaying)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (playingThisPlaylist && thisIsNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; continue skips records that need
                    // no change, so changed is set only for real updates.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String key = audioItem.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.inExternalCache) {
                                    if (wifiEnabled && activity.isCachedFilePresent(cacheItem.externalFileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (wifiEnabled && activity.isCachedFilePresent(cacheItem.externalFileName))
                                        activity.audioCacheService.setItemFlag(key, true);
                                    else
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws the rows only after an uncancelled run that changed something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {

            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
