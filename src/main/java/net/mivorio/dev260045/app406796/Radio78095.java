/*
 * Runs a radio playlist screen: it shows the list's tracks in a RecyclerView and drives playback
 * through a bound AudioService. The playlist comes from one of two places: it is built at once
 * from resource arrays, or, when expandable, it is loaded, expanded and saved by
 * Radio78095_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into list and service updates. The activity and the service share one Playlist object, and
 * any pending auto-play is consumed only once both the playlist and the service are present.
 * onCreate sets up views and starts the load, onStart binds the service and registers receivers,
 * and onStop undoes both and saves an expandable list. Context-menu and options actions cover
 * track info dialogs fed by async tasks, sharing, cache control and ringtone setting behind a
 * two-step permission flow.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio78095 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Station label index; -1 means not yet resolved, and onCreate fills it from StationNames so
     * share text can fall back to the station name.
     */
    int stationIndex = -1;
    /**
     * The activity's playlist; null until built in onCreate or delivered by the playlist manager,
     * and it may be replaced by the service's own instance on connect so both sides share index
     * and state.
     */
    private Playlist playlist;

    /**
     * Registered in onStart and set back to null in onStop; the null check in onStart is what
     * keeps it to one registration per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows, restored in onCreate (default 0), applied in onPrepareDialog and reset to 0 for each
     * new info result.
     */
    int trackInfoScrollY;

    /**
     * onContextItemSelected switches on the menu item's group id against every constant here,
     * including the 11 to 19 ones, so all these values must stay distinct; the item id itself
     * carries the playlist position.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_ITEM_ID = 11;
    private static final int CONTEXT_MENU_CACHE_ITEM_ID = 12;
    private static final int CONTEXT_MENU_UNCACHE_ITEM_ID = 13;
    private static final int CONTEXT_MENU_STATUS_PLAY_ITEM_ID = 14;
    private static final int CONTEXT_MENU_STATUS_CACHE_ITEM_ID = 15;
    private static final int CONTEXT_MENU_STATUS_PAUSE_ITEM_ID = 16;
    private static final int CONTEXT_MENU_STATUS_STOP_ITEM_ID = 17;
    private static final int CONTEXT_MENU_STATUS_CANCEL_ITEM_ID = 18;
    private static final int CONTEXT_MENU_STATUS_DELETE_ITEM_ID = 19;

    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle; any other id is passed
     * to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; it differs from the ringtone types 1 to
     * 3, which serve as the storage permission request codes, so onActivityResult and
     * onRequestPermissionsResult cannot confuse them.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range; passed as the maximum playlist
     * age in load requests.
     */
    private static final int ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Ringtone type (1 to 3) and track position kept across asynchronous permission dialogs and
     * system screens; -1 means nothing pending, and every completion or refusal path sets both
     * back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;

    /**
     * Created with the activity, so it posts to the main thread; task callbacks use it to reach
     * views and show toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Set only while bound; onDestroy clears it, and every use checks for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so a second onStart before the
     * connection arrives does not bind twice.
     */
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles the activity and service once bound: UI first, then the blinking pause
        // indicator, then the shared playlist, then any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The reference from reference may be null. Every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Called before the playlist hand-over so the controls reflect what the service is
            // already doing.
            updateNowPlaying();

            // A service paused on this same list shows the paused state by blinking the
            // elapsed-time text.
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An empty service list takes ours; a service already on the same list wins, and the
            // activity adopts the service's instance so the current index and player state come
            // from it; any other list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);

                    // The adapter must point at the adopted instance too, or row highlighting
                    // would follow the stale copy.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A track index from the launch intent takes precedence over autoPlayPending,
                // which starts at track 0; both are cleared so the start happens once. With no
                // playlist yet, refreshPlaylistAdapter consumes them later.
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

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service is bound, it is pointed at the shared cache file first and then
        // given this activity's own cache file to merge into it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78095_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", followed by " " and the uri when hasShareableUri is true, then
     * wrapped in the listening_to template. With no title the bare uri is used; a null item or one
     * with neither title nor uri fills the template with "".
     */
    private String buildListeningText(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                // The parenthesis is added only if at least one detail exists, and the details are
                // joined with ", " in the fixed order artist, album, year.
                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";
                    if (gotArtist) {
                        title += artist;
                        if (gotAlbum) {
                            title += ", " + album;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(net.mivorio.dev260045.app406796.R.string.listening_to, info);
    }

    // The ringtone type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        // Stored before any check, because the dialog buttons and onRequestPermissionsResult run
        // later and read these fields to know what to set.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Without storage permission the flow is asynchronous: a rationale dialog or a direct
        // system request, whose answer arrives in onRequestPermissionsResult under the ringtone
        // type as request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(net.mivorio.dev260045.app406796.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than the argument; the two are
                                // equal at this point because they were stored above.
                                ActivityCompat.requestPermissions(Radio78095.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already held: the 1/2/3 type maps straight to the RingtoneManager
            // constant and the ringtone is set at once.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared because no callback will follow on this path.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list no older than age ms; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long age /* in millisecs */) {
        Intent loadIntent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.action.LOAD", null, this,
                Radio78095_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument;
     * cancelListener covers back or outside taps, which fire neither button.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Starts an asynchronous expansion of the playlist from the track resource arrays. It first
     * hands the manager a playlist with the same path, type, order, repeat mode and id used by the
     * direct build in onCreate, but built without loadResources. The result arrives as
     * PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the manager to save it too.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78095_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78095/radio_playlist_6";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio78095_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78095_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78095_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78095_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app406796.R.array.Radio78095_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinning refresh action stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshButton();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use and swapping
     * the list in afterwards, then restores the saved scroll position. After that it consumes a
     * pending auto-play, but only when a service is bound: it plays if the service is stopped, or
     * paused on another list, and leaves a playing service alone. Example: autoPlayTrack 4 with
     * the service paused on this same list plays nothing but still resets autoPlayTrack to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                this, playlist,
                net.mivorio.dev260045.app406796.R.layout.audio_list_row_radio78095
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playing) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!playing) {
                        playTrack(0);
                    }
                }
            } else {
                // Nothing was pending, so the return skips clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preference file shared under a fixed name and holding the PLAYLIST_MODE and REPEAT_MODE
     * keys; the list position uses the activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app406796.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order of precedence: saved preference, then the activity's
     * playlist, then the service's play order, then SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Scrolls to the "listIndex" saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION is -1),
     * plus the playlist's player state and current index; commit writes synchronously before
     * returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * True when the service holds this same playlist, whatever its actual playback state; most UI
     * updates and all service broadcasts are ignored otherwise.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from API 23 (M); earlier releases grant it at
     * install time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules
     * it out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Checks if external storage is available for read and write
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Syncs title, elapsed time and play/pause buttons with the service, doing nothing unless the
     * service holds this list. The title is rewritten only when trackTitleView is null, which
     * onStop and playTrack arrange. A position of -1 shows "0:00". While playing, the one-second
     * ticker is removed and then re-posted, so repeated calls never stack more than one pending
     * tick.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * File the playlist manager loads from and saves to for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Radio78095_playlist.json";

    /**
     * The manager picks the list up from its static loaded-playlist slot, so that slot must be set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.action.SAVE", null, this,
                Radio78095_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio78095_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Before the options menu exists there is no item to expand, so refreshAnimating records the
     * request and onCreateOptionsMenu replays it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu created later does not start the animation again.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Contents of the track info dialog; all are written to the instance state and read back in
     * onCreate so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This holds the last HTML given to onHtml. hasNewHtml compares a stream URI against it.
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is parcelled
     * into the instance state so onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;

    /**
     * Inflated in onCreateDialog and queried in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The fetch in flight; cancelled with interruption in onDestroy and when the progress dialog
     * is cancelled.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from the stopped state, an expandable list is brought up to date according to
     * the manager's status: EXPANDED runs a new expansion, SAVED reloads with a one-day age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio78095_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    /**
     * Set only while a configuration change retains the instance; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any info fetch first, so its callback does not run against a destroyed activity.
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

    /**
     * Saves the dialog and refresh state that onCreate reads back. The dialog scroll is captured
     * only while the info dialog shows; otherwise no TrackInfoScrollY is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);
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

        // The key names differ from the field names; onCreate reads the same keys, so both sides
        // must change together.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(net.mivorio.dev260045.app406796.R.layout.audio_main);
    }

    /**
     * A mutedColor of -1 means no swatch colour, so the bottom bar keeps its colour;
     * applyToolbarColor takes its own -1 for maxColor as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int maxColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(maxColor);
    }

    /**
     * Binds to the audio service and registers the three local receivers. broadcastManager is set
     * in onCreate, which always runs before onStart. Each receiver is registered only when its
     * field is null, matching the unregister-and-null in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerMode(this);

        if (serviceBound == false && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if needed; player type 3 is the same value
            // written to playerType on every hand-over.
            bindRequested = true;
            Intent startIntent = new Intent(
                    "net.mivorio.dev260045.app406796.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service bound yet this does nothing; onServiceConnected repeats it once the
        // binding arrives.
        updateNowPlaying();
    }

    /**
     * Undoes onStart in reverse: saves an expandable list unless the manager is already saving,
     * cancels the cache sync, unbinds, and unregisters the receivers. Nulling trackTitleView and
     * seekBar makes the next updateNowPlaying rewrite the title and the ticker fall back to text
     * only.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78095_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();

        // Stopping the blinker may leave the time text invisible mid-blink, so it is forced
        // visible.
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Elapsed-time ticker: shows the service position (-1 becomes "0:00") and re-posts itself
     * every 1000 ms only while the service reports playing, so it stops on its own at pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saving here keeps the scroll position even if the process is later killed without onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Both OK and cancel on the info dialog clear showingTrackInfo, so onCreate does not reopen it
     * after recreation. Cancelling the progress dialog interrupts the fetch, and removeDialog
     * discards the cached dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app406796.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev260045.app406796.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(net.mivorio.dev260045.app406796.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * onPrepareDialog runs on every showDialog and fills the cached dialog from the trackInfo
     * fields. For each section the heading, divider line and text are shown or hidden together,
     * and a section is shown only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(net.mivorio.dev260045.app406796.R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so it runs after the dialog has laid out its content; scrolling
                        // earlier would be limited by a zero content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch. Live streams are queried
            // only when their uri passes hasNewHtml, otherwise the dialog opens at once with empty
            // metadata. Other items read an asset through AssetInfoTask or query the uri through
            // StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask2.LoadListener listener =
                                new StreamInfoTask2.LoadListener() {
                                    @Override
                                    public void taskComplete(final StreamMetadata metadata) {
                                        showTrackInfo(item, metadata);
                                    }

                                    // taskComplete follows with empty metadata
                                    @Override
                                    public void onHtml(final String html, final int result) {
                                        // Records the HTML the task handed over; hasNewHtml
                                        // compares future stream uris against it.
                                        lastBadHtml = html;
                                    }
                                };
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    AssetInfoTask.OnCompleteListener listener = new AssetInfoTask.OnCompleteListener() {
                        @Override
                        public void taskComplete(final StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && ! "".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Toast toast = Toast.makeText(
                                            Radio78095.this, getString(net.mivorio.dev260045.app406796.R.string.metadata_error_show_local_file, item.title), Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item was given (for example after recreation without one), so only a toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast toast = Toast.makeText(Radio78095.this, getString(net.mivorio.dev260045.app406796.R.string.no_track_info), Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    });
                }
            }
        }
    }

    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pause button shows only when playing is true and the service holds this list, and play
     * shows in every other case, so exactly one of the two is visible. Both buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPauseButton = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; started while paused and
     * stopped on every other state.
     */
    private boolean blinkOn = false;
    private TextView timeCurrentView;
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing; null
     * or empty messages are ignored.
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

    /**
     * Sends the user to the system write-settings screen for this package; the answer arrives in
     * onActivityResult under request code 50, and the pending type and track survive the trip in
     * the fields.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(net.mivorio.dev260045.app406796.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Back from the settings screen: if writing is now allowed and a request is pending, the flow
     * continues with the storage permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first because the base class sets the content view that the lookups below
        // depend on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app406796.R.string.Radio78095_activity_title);

        // Inflates the radio control bar in place of the stub; View.NO_ID leaves the inflated root
        // with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev260045.app406796.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of the view itself when items change.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406796.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getLabelId(this);
        }

        // True when the info dialog was showing or a fetch was pending before recreation; it makes
        // the playlist load below use an age of 0 instead of one day.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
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

            // Restoring the status text sets trackTitleView, so updateNowPlaying will not
            // overwrite it until onStop clears the view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation does not replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded asynchronously
        // with the refresh action enabled, and any other list is built at once from the resource
        // arrays and shown. When a load is already running, the activity waits for its broadcast
        // and recomputes expandability only on a fresh start, since the saved state already
        // carries it.
        if (!Radio78095_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                net.mivorio.dev260045.app406796.R.array.Radio78095_track_types,
                net.mivorio.dev260045.app406796.R.array.Radio78095_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78095/radio_playlist_6";
                Playlist.PlaylistBuilder filledBuilder = builder.loadResources(this,
                        net.mivorio.dev260045.app406796.R.array.Radio78095_track_files,
                        net.mivorio.dev260045.app406796.R.array.Radio78095_track_titles,
                        net.mivorio.dev260045.app406796.R.array.Radio78095_track_descriptions,
                        net.mivorio.dev260045.app406796.R.array.Radio78095_track_types);
                filledBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                filledBuilder.playOrder = currentShuffleMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.id = this.getClass().getName();

                playlist = filledBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app406796.R.array.Radio78095_track_types,
                    net.mivorio.dev260045.app406796.R.array.Radio78095_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio78095_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Makes the hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the theme colour until a toolbar swatch arrives through onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    // -1 means no swatch color: fall back to the toolbar theme's color.
    private void applyToolbarColor(int maxColor) {
        // accentColor is left unchanged when the theme attribute resolves to 0, so it keeps its
        // initial or previous value.
        if (maxColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
                net.mivorio.dev260045.app406796.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                maxColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = maxColor;
            }
        } else {
            accentColor = maxColor;
        }
        // tintedColor starts as the accent and is replaced by the theme's background colour for
        // that accent when a toolbar theme exists.
        tintedColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this,
            net.mivorio.dev260045.app406796.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView timeText = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service for a ringtone; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * later reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int pos, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
     * Every call in this class passes one of the three.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = net.mivorio.dev260045.app406796.R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = net.mivorio.dev260045.app406796.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = net.mivorio.dev260045.app406796.R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Last text written to the title view; saved and restored across recreation, and compared with
     * the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    private boolean needsRefresh;
    /**
     * Fixed feature switches: with ringtone, notification and alarm off, populateContextMenu adds
     * none of those entries; sharing stays on in the menu and the toolbar.
     */
    private boolean shareInMenu = true;
    private boolean shareAllowed = true;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;

    /**
     * Stores the text even when the view cannot be found, so it is still saved in
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackName) {
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    private TextView trackTitleView;

    /**
     * Ends a fetch and shows the result. The pending task and item are cleared at once so a save
     * does not record the finished fetch. The UI work is posted to the main thread, and the
     * progress dialog is removed before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    // Compared by reference with what StreamMetadata.empty() returns, so the empty
                    // value from the no-new-HTML path takes the plain branch. A server title is
                    // appended after a blank line; for example, title "Jazz" and server title
                    // "Live" give "Jazz", two line separators, then "Live".
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getServerTitle().length() > 0) {
                            title = item.title + separator + separator + metadata.getServerTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status reads as online. The block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line, with no
                        // separator after the bitrate.
                        String shoutcast = getString((metadata.status != 0 ?
                                        net.mivorio.dev260045.app406796.R.string.metadata_status_online :
                                        net.mivorio.dev260045.app406796.R.string.metadata_status_offline)) + separator;
                        shoutcast += getString(net.mivorio.dev260045.app406796.R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + separator;
                        shoutcast += getString(net.mivorio.dev260045.app406796.R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator;
                        shoutcast += getString(net.mivorio.dev260045.app406796.R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator;
                        shoutcast += getString(net.mivorio.dev260045.app406796.R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoShoutcast = "";
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are always blanked, so those dialog sections stay
                    // hidden for results shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio78095.DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private int toolbarColor;
    private int accentColor = -536870913;
    private int tintedColor = -536870913;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * True for a non-null uri different from lastBadHtml. Example: with lastBadHtml "x", the uri
     * "y" returns true and "x" returns false; a null uri always returns false.
     */
    private boolean hasNewHtml(String badHtml) {
        return (badHtml != null && !badHtml.equals(lastBadHtml));
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks the path the cache service
     * resolves for that name on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same list.
    private void syncPlaylistWithService(Playlist updatedPlaylist) {
        // If the service has no list, the new one is simply handed over. Otherwise a list is
        // handed over only when it equals the activity's playlist field, which both callers have
        // already set to updatedPlaylist, or is the same playlist; a different playlist returns
        // without touching the service.
        if (audioService != null && updatedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // Re-finds the service's current track in the new list: by index if the item
                    // there matches, else by item, else by uri. Example: the service sits at index
                    // 5 on item X and the new list has X at 7; index 5 does not match, indexOf
                    // returns 7, and the new list's current index becomes 7. An index that is
                    // still invalid leaves the list's own index.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSameItem(
                            updatedPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = updatedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(serviceIndex)) {
                        updatedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's player state is copied whenever it holds any list, so the adapter
                // can draw the playing row.
                updatedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Dispatches the control-bar buttons. Play hands this list to the service and starts the
     * current index (0 with no playlist). Pause and stop only send intents. Previous and next go
     * through the service when it holds this list, and otherwise just move the local cursor and
     * redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == net.mivorio.dev260045.app406796.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(
                            audioService.getActionPlay(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == net.mivorio.dev260045.app406796.R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionPause(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == net.mivorio.dev260045.app406796.R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionStop(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == net.mivorio.dev260045.app406796.R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionPrevious(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == net.mivorio.dev260045.app406796.R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionNext(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == net.mivorio.dev260045.app406796.R.id.indicator_shuffle) {
                // Toggles against the resolved mode, so a saved preference decides even when the
                // playlist holds a different order.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_off));
                }
            } else if (id == net.mivorio.dev260045.app406796.R.id.indicator_repeat) {
                // Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(net.mivorio.dev260045.app406796.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(net.mivorio.dev260045.app406796.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(net.mivorio.dev260045.app406796.R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be the
     * same instance, then persists it so currentShuffleMode finds it first next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setter rather than its playlist field, then updates the local
     * list and persists the name that PLAYLIST_LOADED handling reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private ImageButton stopButton;

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemSelected(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the playlist even when nothing can play. It plays only when the
     * adapter yields an item and a service is bound; when the connection has dropped, it also
     * binds again with the same play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent serviceIntent = new Intent(
                    audioService.getActionPlay(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null; // lets updateNowPlaying refresh the title
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Menu items take the playlist position as their id and the action as their group, which
     * onContextItemSelected depends on. An invalid index adds no entries at all; a null item still
     * gets the generic header. The ringtone entry also needs phone service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                final AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    final String title = audioItem.title;
                    menu.setHeaderTitle(title);

                    menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, pos, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(net.mivorio.dev260045.app406796.R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, pos, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, pos, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, pos, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE_GROUP_ID, pos, 0, net.mivorio.dev260045.app406796.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist position, because populateContextMenu adds every
        // entry with the position as its id. INVALID_POSITION (-1) skips the switch and goes
        // straight to the superclass.
        final int pos = item.getItemId();
        if (pos != AdapterView.INVALID_POSITION) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the item before showDialog, because the progress dialog's onPrepareDialog
                // reads trackInfoItem to start the fetch.
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Each sound type runs two steps: write-settings access first, then storage
                // permission, carrying the type number 1, 2 or 3 and the position through the
                // pending fields.
                case CONTEXT_MENU_RINGTONE_GROUP_ID: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND_GROUP_ID: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                }

                // Builds text from the chosen item, falling back to the station label when
                // buildListeningText returns "", and offers it to any app accepting plain text.
                case CONTEXT_MENU_SHARE_GROUP_ID: {
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        String text = "";
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);
                            if (audioItem != null) {
                                String info = buildListeningText(audioItem);
                                if (info.length() == 0) {
                                    String station = StationNames.getLabel(this, stationIndex);
                                    info = getString(net.mivorio.dev260045.app406796.R.string.listening_to, station);
                                }
                                text = info;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }

                // Both status entries simply play the track at that position.
                case CONTEXT_MENU_STATUS_PLAY_ITEM_ID:
                case CONTEXT_MENU_STATUS_CACHE_ITEM_ID: {
                    playTrack(pos);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Queues a download of a cacheable, non-stream item that starts playback when it
                // completes. The autoplay PendingIntent carries the track, the player type, the
                // playlist id, the manager prefix, the title and a second PendingIntent that
                // starts the manager's load for this playlist file. Each PendingIntent gets its
                // own code from RequestCodes.next(), so the system does not treat them as one.
                case CONTEXT_MENU_PLAY_ITEM_ID: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String songTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "net.mivorio.dev260045.app406796.audio.action.PLAY", null, Radio78095.this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", pos);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78095_PlaylistManager.getActionPrefix());
                            if (songTitle != null && !songTitle.isEmpty()) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", songTitle);
                            }
                            Intent loadIntent = Radio78095_PlaylistManager.createLoadIntent(Radio78095.this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoPlayPendingIntent =
                                    PendingIntent.getService(Radio78095.this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service takes the job directly; otherwise a
                                // DOWNLOAD intent starts the service with the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Same eligibility as the play-after-download case, but a plain download with
                // AUTOPLAY false.
                case CONTEXT_MENU_CACHE_ITEM_ID: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_UNCACHE_ITEM_ID: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Pauses only when this row is the current track of the list the service holds;
                // any other row does nothing.
                case CONTEXT_MENU_STATUS_PAUSE_ITEM_ID: {
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (itemIsPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getActionPause(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STATUS_STOP_ITEM_ID: {
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (itemIsPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getActionStop(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                // For the track the service is playing, the player is released and its cached size
                // set to 0; for any other track only the size is reset, which needs a bound cache
                // service. The list is redrawn only when something changed.
                case CONTEXT_MENU_STATUS_CANCEL_ITEM_ID: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (itemIsPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(pos), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes through the bound cache service, or starts it with a DELETE intent when
                // unbound.
                case CONTEXT_MENU_STATUS_DELETE_ITEM_ID: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the superclass; every handled group returns true.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406796.R.string.Radio78095_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    /**
     * Class names of the allowed parent activities, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app406796.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is pinned to the toolbar. The refresh item is kept and remembered only when
     * needsRefresh is set, and a deferred showRefreshButton is replayed now that the item exists;
     * otherwise the item is removed and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app406796.R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(net.mivorio.dev260045.app406796.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app406796.R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.refresh);
            if (refreshAnimating) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app406796.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Prefers the service's now-playing text, skipping the no_track placeholder, plus the
            // shareable uri of its current item; with no service track it uses the playlist's
            // current item, and with empty text it falls back to the station label.
            case net.mivorio.dev260045.app406796.R.id.share: {
                String trackDetails = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                        trackDetails = getString(net.mivorio.dev260045.app406796.R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackDetails.length() > 0) {
                            trackDetails = trackDetails + " ";
                        }
                        trackDetails = trackDetails + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDetails = buildListeningText(playlist.getCurrentItem());
                }
                String info = trackDetails;
                if (info.length() == 0) {
                    String station = StationNames.getLabel(this, stationIndex);
                    info = getString(net.mivorio.dev260045.app406796.R.string.listening_to, station);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case net.mivorio.dev260045.app406796.R.id.refresh: {
                // Saves the scroll first because the expansion result goes through
                // refreshPlaylistAdapter, which scrolls back to the saved position.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case net.mivorio.dev260045.app406796.R.id.goto_current_track: {
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the superclass also receives these items.
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat cases count as handled only with a playlist; without one, the superclass
            // gets the item.
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case net.mivorio.dev260045.app406796.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case net.mivorio.dev260045.app406796.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Reported as handled even when no service is bound.
            case net.mivorio.dev260045.app406796.R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getActionStop(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Request codes are the ringtone type chosen in the context menu.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, sets nothing. The
        // pending fields are cleared afterwards on every path, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache entries with the files on disk and with playback, on a background thread.
     * An externally flagged entry loses the flag if its file cannot be confirmed. A DOWNLOADED
     * entry gains the flag when its file exists and goes back to NONE when not. With a service on
     * this list, QUEUED items download when downloading is allowed, stale PLAYING or STREAMING
     * entries become STOPPED, and the current track takes the service's playing, streaming or
     * paused state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78095 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.canUseExternalCache();
                boolean wifiAvailable = NetworkState.canDownload();
                if (activity.audioService != null) {
                    // prune is true only when the service holds this list; otherwise currentItem
                    // is the empty item, so no row counts as playing and every PLAYING or
                    // STREAMING entry is stopped.
                    boolean prune = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = prune ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // isCancelled is checked on each pass, so cancelling in onStop stops the walk
                    // at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsPlaying = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.inExternalCache) {
                                    boolean success = networkAvailable && activity.cachedFileExists(cacheItem.externalFileName);
                                    if (!success) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean success = networkAvailable && activity.cachedFileExists(cacheItem.externalFileName);
                                    if (success) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!prune || !itemIsPlaying) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (prune && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(key,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the file-versus-flag rules apply; queued and playback
                    // states are left untouched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.inExternalCache) {
                                    boolean success = networkAvailable && activity.cachedFileExists(cacheItem.externalFileName);
                                    if (!success) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean success = networkAvailable && activity.cachedFileExists(cacheItem.externalFileName);
                                    if (success) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only for a finished, uncancelled run that changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistLoader cacheBinding;

    /**
     * Looks the view up once and keeps it; onStop does not clear this reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates the controls from service broadcasts and ignores everything while the service holds
     * another list. An absent or unknown state name makes PlaybackState.valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: shows the track text and the pause button, stops blinking and
                    // resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Playing: updateNowPlaying restarts the one-second ticker, and the time text
                    // is forced visible after the blinker stops.
                    case Playing: {
                        updateNowPlaying();

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Stopped: resets progress and buttons, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406796.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Paused: the play button returns and the time text blinks until the next
                    // state change.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Redrawn after every state change so rows reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position extra shows 0:00.
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                String title = nowPlayingText;
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track; for example, after a stop a late
                // "Song" update leaves the title empty rather than showing "Song".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = getString(net.mivorio.dev260045.app406796.R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED adopts the loaded list with the saved
     * repeat mode and the current shuffle mode, syncs it with the service, redraws, and saves it
     * back. PLAYLIST_NOT_LOADED triggers an expansion. PLAYLIST_EXPANDED adopts the expanded list
     * with repeat OFF. ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when a service is bound and it
                // either has no list or holds the same list as the old one. Example: service on
                // this list gives true; service on another list gives false; no service gives
                // false.
                boolean isPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist updatedPlaylist = Radio78095_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // Repeat mode is taken from the saved preference on every load, whatever the
                    // saved list held.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    // Saving after load writes the list with the modes just applied.
                    savePlaylist();

                    // A service that had no list, or had this one, also gets the new instance,
                    // even when syncPlaylistWithService returned without handing it over.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist updatedPlaylist = Radio78095_PlaylistManager.getLoadedPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist was delivered, so the spinner cannot stay on.
                hideRefreshButton();
            } else if ("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and set back to null in onStop, like the other two receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Found lazily on a Stopped broadcast and cleared in onStop; while null, the ticker and
     * position updates change only the time text.
     */
    private SeekBar seekBar;
}
