/*
 * An Android activity that lists the tracks of a radio playlist, plays them through a bound
 * AudioService, and manages their cached copies through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Radio78154_PlaylistManager service. That service reports back through local broadcasts, and
 * PlaylistManagerReceiver then adopts the new list, reconciles it with the service's playlist and
 * redraws the rows. Media buttons, row taps and context menu actions become intents to the audio,
 * cache and ringtone services, while AudioServiceReceiver keeps the title, time, seek bar and play
 * buttons in step with playback state. onStart binds the audio service and registers the
 * receivers, and onStop saves, unbinds and unregisters them; shuffle and repeat modes and the list
 * position persist in shared preferences.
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
 * Listens for clicks on its own media buttons and for row selection and context menu requests from
 * PlaylistAdapter; refreshTrackList passes the activity itself as those listeners when it creates
 * the adapter.
 */
public class Radio78154
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one checker; it is read only by isParentReachable with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker featureChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;

    // ====================================================================
    // Data for optional features
    // ====================================================================
    int themeIndex = -1;

    // ====================================================================
    // Support for sound requests that await a permission
    // ====================================================================

    // Menu id and track index of a pending sound request that awaits permission
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds a set-as-sound request across the permission
     * and write-settings round trips; both go back to -1 whenever the flow ends, and
     * onActivityResult resumes only when both differ from -1.
     */
    private int pendingRequestArg = -1;

    // ====================================================================
    // Support for audio playback
    // ====================================================================
    private PlayerMode sourceType = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * The list the rows show; onServiceConnected can replace it with the service's own instance,
     * and the playlist manager receiver replaces it with each newly loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers
     * below, so onCreate must run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * This receiver and the two that follow are non-null exactly while registered: onStart creates
     * and registers each one that is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects; methods that need it fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Mirrors whatever setTrackTitle last displayed; it is saved in the instance state and
     * compared against the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed once, either in onServiceConnected or in refreshTrackList,
     * whichever finds both the playlist and the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 once both the service and the playlist exist; onCreate sets
     * it false, and it is cleared when consumed.
     */
    private boolean pendingAutoPlay;

    // ====================================================================
    // Media Controls
    // ====================================================================
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Nulling this field makes updateNowPlaying and setTrackTitle look the view up again, and
     * updateNowPlaying rewrites the title only in that case, so playTrack and onStop set it to
     * null to force a title refresh.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setTimeText; the progress loop also posts through this view when there
     * is no seek bar.
     */
    private TextView currentTimeView;

    // Blinks the current time while playback is paused
    private boolean blinkOn;
    /**
     * Each tick shows or hides the current time; AudioServiceReceiver starts the controller on
     * Paused and stops it on the other states, making the time visible again so it is never left
     * hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Last toolbar swatch color received by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Initial value only; applyThemeColors, first called at the end of onCreate, replaces this and
     * the blend color below.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarBlendColor = -536870913;
    // ====================================================================
    // Support for service binding
    // ====================================================================
    private AudioService audioService;
    /**
     * True between a successful connection and either unbinding in onStop or a disconnect;
     * audioService itself is cleared only in onDestroy.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called, so onStart does not bind again before the connection
     * callback arrives; onStop clears it together with audioBound.
     */
    private boolean bindRequested = false;

    // ====================================================================
    // Support for feature flags
    // ====================================================================
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share item in the options menu and shows it in the action bar; false would remove
     * the item.
     */
    private boolean shareInActionBar = true;

    // ====================================================================
    // Implement Playlist Manager
    // ====================================================================
    private boolean playlistExpandable;

    // ====================================================================
    // Implement SeekBar
    // ====================================================================
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted through it from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position once per second while audio plays; -1 from getPosition means no
     * position and is shown as 0:00. The runnable re-posts itself only while isPlaying is true, so
     * the loop ends on its own once playback stops, and updateNowPlaying restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        // Takes the same -1 that getPosition returned; the time text is set to
                        // 0:00 by hand.
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop is driven through the time view; setTimeText
                        // above has already looked that view up.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through its reference field, and that can yield null,
            // which is why each following step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioBound = true;

            // The title, time and buttons are synced first, before any playlist handover.
            updateNowPlaying();

            // Start blinking if this playlist is paused in the service.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the two lists: an empty service gets ours; a service already holding the
            // same playlist keeps its instance, which the activity and adapter then adopt so both
            // share one current index and state; a service playing a different playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // If the service has no playlist yet, hand it ours.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                } else {
                    // The service already plays the same playlist: take over its instance.
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                // An explicit track request wins over pendingAutoPlay; both are cleared so the
                // auto-play happens only once, and only when a playlist already exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    /* Defines callbacks for AudioCache service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The shared cache file is selected first, and only then are the entries of this
            // activity's own cache file merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio78154_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // ********************************************************************
    // Return a description of a track in a consistent format that can be
    // used for info purposes as well as sharing.
    // ********************************************************************
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                result = title;
                if (haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The uri is added only when the item reports that it may be shared.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return (getString(R.string.listening_to, result));
    }

    // ********************************************************************
    // Called when user selects "Ringtone", "Notification", or "Alarm"
    // from the context menu.
    // ********************************************************************
    private void setSoundWithPermission(int menuId, int index) {
        pendingRequestCode = menuId;
        pendingRequestArg = index;
        // Storage permission is required before SetRingtoneService is started; when it is missing
        // the request is made, with an explanation dialog first when the platform asks for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored menu id as request code;
                        // Cancel or any other button abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio78154.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuId);

                // The callback method gets the result of the request.
            }
        } else {
            // The permission was already granted, so proceed with operation
            switch (menuId) {
                // The permission is already held, so the sound is set at once with the matching
                // RingtoneManager type.
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // The request finished synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    // ********************************************************************
    // Ask the playlist manager to load a fresh copy of the list.
    // ********************************************************************
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.action.LOAD",
                null, this, Radio78154_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78154_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // ********************************************************************
    // Show a permission dialog
    // ********************************************************************
    private void showPermissionDialog(String rationale, final DialogInterface.OnClickListener dialogListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    // ********************************************************************
    // Show a dialog with track info
    // ********************************************************************
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; onPrepareDialog
     * reads it to start the fetch, and it is saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals this value is reported with
     * empty metadata instead of being fetched. It is kept in the instance state under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for id 2, then filled by onPrepareDialog and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /**
     * Called by the fetch tasks' completion listeners. The task and pending item are cleared at
     * once, while the dialog work is posted to the main thread: the progress dialog is removed,
     * the fields are filled and showDialog(2) makes onPrepareDialog show them.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        // Update UI on main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Missing metadata, or the shared empty instance compared by reference, gives
                    // a title-only dialog; the emptied shoutcast text hides that section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String cr = System.getProperty("line.separator");
                        // With a server title, the item title is followed by two line separators
                        // and the server title; otherwise the item title stands alone.
                        trackInfoTitle = (metadata.getServerTitle().length() > 0) ? item.title + cr + cr + metadata.getServerTitle() : item.title;
                        // A nonzero status is shown as online. The four listener and bitrate
                        // lines are joined with the platform line separator.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + cr
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + cr
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + cr
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // ********************************************************************
    // Check whether the cached copy of a file exists on disk.
    // ********************************************************************
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with
     * playback, returning whether any entry changed. owner must be set before execute. onStop
     * cancels it, and each loop checks isCancelled so a cancelled pass stops at the next track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio78154 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean workWasDone = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // A file counts as present only while connected, so going offline unpins external
                // items and resets downloaded ones, while queued downloads start only on an
                // unmetered network.
                boolean isOnlineConnected = NetworkState.isConnected();
                boolean isOnlineUnmetered = NetworkState.canDownload();
                /*
                  Check each item in the playlist to see whether its cached
                   or playing state has changed. If so, update the cache to match.
                 */
                if (owner.audioService != null) {
                    // Decides whether the service is playing this activity's list; when it is not,
                    // the comparison below is made against an empty item instead of the service's
                    // current track.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentPlaylistTrack;
                    if (isCurrentPlaylist)
                        currentPlaylistTrack = owner.audioService.getCurrentItem();
                    else
                        currentPlaylistTrack = AudioItem.empty();
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String from = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentPlaylistTrack);
                        // Only tracks with a cache entry are reconciled; the current-track state
                        // update further down applies whether or not an entry exists.
                        if (owner.cacheService.hasItem(from)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(from);
                            // Items held in the external cache are unpinned when offline or when
                            // their file is missing.
                            if (cacheItem.inExternalCache) {
                                if (!isOnlineConnected || !owner.cachedFileExists(cacheItem.externalFileName)) {
                                    owner.cacheService.setItemFlag(from, /* pinned */ false);
                                    workWasDone = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that the file exists
                                boolean fileExists = isOnlineConnected && owner.cachedFileExists(cacheItem.externalFileName);
                                if (fileExists) {
                                    owner.cacheService.setItemFlag(from, true);
                                } else {
                                    owner.cacheService.setItemState(from, CacheItem.CacheState.NONE);
                                }
                                workWasDone = true;
                            }
                            // The state comes from the CacheItem fetched at the start of this
                            // iteration.
                            CacheItem.CacheState itemCacheState = cacheItem.state;
                            // Start queued downloads on an unmetered connection
                            if (isOnlineUnmetered && itemCacheState == CacheItem.CacheState.QUEUED) {
                                // Live streams and non-cacheable items stay queued and are never
                                // downloaded here.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.downloadFile(item.uri);
                                }
                            } else if (itemCacheState == CacheItem.CacheState.PLAYING
                                    || itemCacheState == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark on any track other than the
                                // service's current one in this list becomes STOPPED.
                                if (!isCurrentPlaylist
                                        || !isCurrentTrack) {
                                    owner.cacheService.setItemState(from, CacheItem.CacheState.STOPPED);
                                    workWasDone = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while audio plays, PAUSED while paused; a stopped player leaves it
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemState(from, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemState(from, CacheItem.CacheState.PLAYING);
                                }
                                workWasDone = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemState(from, CacheItem.CacheState.PAUSED);
                                workWasDone = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded and pinned states are checked.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String from = item.uri;
                        if (owner.cacheService.hasItem(from)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(from);
                            if (cacheItem.inExternalCache) {
                                boolean fileExists =
                                        isOnlineConnected &&
                                                owner.cachedFileExists(cacheItem.externalFileName);
                                if (!fileExists) {
                                    owner.cacheService.setItemFlag(from, false);
                                } else {
                                    // The file is still present, so this item made no change.
                                    continue;
                                }
                                workWasDone = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that the file exists
                                boolean fileExists = isOnlineConnected && owner.cachedFileExists(cacheItem.externalFileName);
                                if (fileExists) {
                                    owner.cacheService.setItemFlag(from, true);
                                } else {
                                    owner.cacheService.setItemState(from, CacheItem.CacheState.NONE);
                                }
                                workWasDone = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return workWasDone;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean.
            boolean workWasDone = (Boolean) result;
            // A cancelled pass does not redraw; otherwise the rows are redrawn only when some
            // entry changed.
            if (!isCancelled() && workWasDone && owner.recycler != null) {
                // If work was done, update the UI.
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the order to the activity's list and to the service's list, which may be the same
     * object, then commits it to the audio preferences, where currentShuffleMode reads it back for
     * new playlists. Callers from the options menu pass null text and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = shuffleMode;
        }
        // Save the shuffle mode in shared prefs.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Show a toast explaining what the shuffle mode is
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Repeat mode goes to the service first through its setter, then to the activity's list, and
     * is committed under REPEAT_MODE, which PLAYLIST_LOADED handling reads back for each loaded
     * list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the repeat mode in shared prefs.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Show a toast explaining what the repeat mode is.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Used when the app may not modify system settings. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the stored request when
     * the grant arrives; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int menuItemId, int index) {
        pendingRequestCode = menuItemId;
        pendingRequestArg = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permission.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(permission, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * A single Toast is created once and reused, so rapid repeats replace the shown text instead
     * of queueing more toasts.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio78154.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages; any other
     * type throws IllegalArgumentException, and the callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(typeNameId);
        return typeName;
    }

    /** Called when the user interacts with an item in the list. */
    @Override
    public void onItemSelected(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Fills the context menu for a track. */
    @Override
    public void populateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        // Header title
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // show all info for item
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone only shows up when the device has phone service.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /** Handles the media control buttons */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the PLAY intent, which carries the
                // list's current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious(); // Will move even if not playing...
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL); // Will advance even if not playing...
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved or current mode.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
            // when there is no playlist; for example ONE_TRACK becomes ALL_TRACKS with the
            // repeating_all_songs toast.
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
     * Called when the user selects a context menu item.
     *
     * @param item The menu item that was selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int option = item.getGroupId();
        switch (option) {
            // Info is fetched while the progress dialog shows; its onPrepareDialog starts the
            // lookup for pendingItem.
            case 6: { // Show Track Info
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(index);
                    if (aitem != null) {
                        pendingItem = aitem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Groups 1 to 3 go straight to the storage-permission step when system settings may be
            // written; otherwise the write-settings grant comes first and onActivityResult
            // continues from there.
            case 1: {  // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }
            case 2: {  // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }
            case 3: {  // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }
            case 4: {  // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String catchPhrase = "";
                    if (playlist != null) {
                        AudioItem share = playlist.getItem(index);
                        if (share != null) {
                            // Falls back to the station label when the description is empty.
                            catchPhrase = describeTrack(share);
                            if (catchPhrase.length() == 0) {
                                catchPhrase = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, catchPhrase);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Downloads the track and plays it when done. A PLAY intent for AudioService, carrying
            // the track index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist, is wrapped as the completion callback. Live or non-cacheable
            // items are ignored.
            case 11: {  // Download and play when done
                if (playlist == null)
                    return true;
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null)
                    return true;
                if (!selectedItem.isCacheable() || selectedItem.type.isLiveStream())
                    break;
                // Separate request codes for the callback and the reload intent keep the two
                // PendingIntents distinct, because the platform returns an existing PendingIntent
                // for an equal intent with the same request code.
                int callbackRequestCode = RequestCodes.next();
                Playlist localPlaylist = playlist;
                String description = selectedItem.title;
                Intent intent = new Intent(
                        "net.mivorio.dev260045.app406796.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                        3);
                if (localPlaylist != null) {
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", localPlaylist.id);
                }
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio78154_PlaylistManager.getActionPrefix());
                if (description != null && !description.isEmpty()) {
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", description);
                }
                Intent loadIntent = Radio78154_PlaylistManager.createLoadIntent(
                        this,
                        "Radio78154_playlist.json");
                intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0));
                PendingIntent callback = PendingIntent.getService(this,
                        callbackRequestCode,
                        intent, 0);
                if (callback != null) {
                    // With the cache service bound the download is queued directly; otherwise a
                    // DOWNLOAD intent carrying the same callback starts the service.
                    if (cacheService != null) {
                        cacheService.queueDownload(selectedItem.uri,
                                /* autoplay */ false,
                                /* autoplayFromWifiOnly */ true,
                                callback);
                    } else {
                        Intent dlintent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        dlintent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                        dlintent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                        dlintent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                callback);
                        startService(dlintent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
            // Downloads without playback; live or non-cacheable items are ignored.
            case 12: {  // Download to local cache
                if (playlist == null)
                    return true;
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null)
                    return true;
                if (!selectedItem.isCacheable() || selectedItem.type.isLiveStream())
                    return true;
                if (cacheService == null) {
                    Intent dlintent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    dlintent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                    dlintent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                    startService(dlintent);
                } else {
                    cacheService.downloadFile(selectedItem.uri);
                }
            }
            break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {  // Cancel download
                if (playlist == null)
                    return true;
                if (cacheService == null)
                    return true;
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null)
                    return true;
                cacheService.cancelDownload(selectedItem.uri);
            }
            break;
            case 14:
            case 15: { // Play item
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track.
            case 16: {  // Pause the item if it is the current one
                if (audioService == null)
                    return true;
                if (playlist == null)
                    return true;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {  // Stop the item if it is the current one
                if (audioService == null)
                    return true;
                if (playlist == null)
                    return true;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Sets the cached size of the track to 0 and redraws; when the track is the one the
            // service is playing, the player is also released first, and when it is not, the bound
            // cache service is required.
            case 18: {  // Restart the item
                if (audioService == null)
                    return true;
                if (playlist == null)
                    return true;
                if (!(playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))) {
                    if (cacheService == null) {
                        return true;
                    }
                    // Just restart this item
                    cacheService.setItemSize(playlist.getUri(index), 0);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    audioService.releasePlayer();
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // Deletes the cached copy, directly through the bound service or else through a DELETE
            // intent.
            case 19: {  // Delete from local cache
                if (playlist == null)
                    return true;
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem == null) return true;
                if (cacheService == null) {
                    Intent dlintent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    dlintent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                    startService(dlintent);
                } else {
                    cacheService.deleteCachedFile(selectedItem.uri);
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78154_activity_title); // Custom title

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            musicStub.setInflatedId(View.NO_ID);
            View stubView = musicStub.inflate();

            if (stubView == null) {
                musicStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = StationNames.getLabelId(this);
        }

        // True when a track info dialog was showing or a fetch was pending before recreation; it
        // forces a fresh playlist load below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // --------------------------------------------------------------------
            // Restore track info dialog contents
            // --------------------------------------------------------------------
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshAvailable = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity never replays the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        if (!Radio78154_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78154_track_types, R.array.Radio78154_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // Asynchronously load the existing playlist file (if any); a reload is forced
                // while track info is involved.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays.
                // It uses the same path literal as expandPlaylist, so both ways yield playlists with
                // the same path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78154/radio_playlist_37";
                builder = builder.loadResources(this,
                        R.array.Radio78154_track_files,
                        R.array.Radio78154_track_titles,
                        R.array.Radio78154_track_descriptions,
                        R.array.Radio78154_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playOrder = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // The fixed list is shown here directly, since no playlist broadcast will arrive
                // for it.
                refreshTrackList(); // Required here because there will be no message from service
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78154_track_types, R.array.Radio78154_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio78154_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume should always work to adjust the media.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation of the default display when the activity was created.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    // ********************************************************************
    // Refresh the track list. This sets the playlist adapter so that
    // the recycler view can access the tracks. It also will try to
    // auto-play a track if one was requested.
    // ********************************************************************
    private void refreshTrackList() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio78154);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is dropped even when the service was busy and nothing started.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }

    }

    // ********************************************************************
    // Create the track info dialog and the progress dialog shown while
    // the track info is retrieved.
    // ********************************************************************
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // ********************************************************************
    // Display rotation when the activity was created.
    // ********************************************************************
    private int displayRotation = -1;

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
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // ********************************************************************
    // Animate the refresh menu item while the playlist is expanded
    // ********************************************************************
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean refreshAvailable;
    /**
     * Animates the item at once when it exists and clears the queue flag; without it,
     * progressRunning is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean queued = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Start it once the menu item exists
            queued = true;
        }
        progressRunning = queued;
    }

    /**
     * Collapses the action view and drops any queued start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    // ********************************************************************
    // Load the banner ad once ads are allowed.
    // ********************************************************************
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }


    // ********************************************************************
    // Handle selections from the overflow menu.
    // ********************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean showingContent = false;

        switch (item.getItemId()) {
            case R.id.share:
                showingContent = true;
                String catchPhrase = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by its current item's shareable uri; without a service track the list's
                // current item is described, and the station label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    catchPhrase = "";
                    // Say what station we're listening to
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        catchPhrase = getString(R.string.listening_to, trackName);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (catchPhrase.length() > 0)
                            catchPhrase += " ";
                        catchPhrase += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    catchPhrase = describeTrack(playlist.getCurrentItem());
                }
                if (catchPhrase.length() == 0) {
                    catchPhrase = getString(R.string.listening_to, StationNames.getLabel(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, catchPhrase);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                showingContent = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Repeat mode changes require a playlist and show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    showingContent = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    showingContent = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    showingContent = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshTrackList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                showingContent = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                showingContent = true;
                break;
        }
        return showingContent || super.onOptionsItemSelected(item);
    }

    /**
     * Hands the manager an empty playlist with the same path, type, id and modes as the
     * synchronous build in onCreate through the static setCurrentPlaylist, then starts the EXPAND
     * action with the resource array ids, the file name and a request to save afterwards. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh animation runs until that or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78154_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio78154.this);
        builder.path = "Radio78154/radio_playlist_37";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist empty = builder.build();
        Radio78154_PlaylistManager.setCurrentPlaylist(empty);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78154_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78154_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78154_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78154_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78154_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // ********************************************************************
    // Remember the list position when the activity goes to the background
    // ********************************************************************
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    // ********************************************************************
    // Fill in the track info dialog, or start retrieving the track info
    // for the progress dialog.
    // ********************************************************************
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section below, with its heading and divider, is shown only when its text is
                // non-empty and hidden with GONE otherwise, so an empty field leaves no gap.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean present = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (present) {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    present = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (present) {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    present = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (present) {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    present = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (present) {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    present = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (present) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it happens after layout; an earlier
                                // scrollTo would be clamped to the not yet measured content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
            }
            break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream is queried with StreamInfoTask2 unless its uri equals
                    // lastBadHtml, in which case empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask2.OnCompleteListener infoListener = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(StreamMetadata result) {
                                    // A non-null result is used. Anything else is shown as empty
                                    // metadata.
                                    if (result != null) {
                                        showTrackInfo(item, result);
                                    } else {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                }
                            };
                            StreamInfoTask2 icyInfoTask = new StreamInfoTask2(infoListener);
                            metadataTask = icyInfoTask;
                            icyInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Just report bad file
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        final AssetInfoTask.OnCompleteListener infoListener = new AssetInfoTask.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata result) {
                                if (result != null) {
                                    showTrackInfo(item, result);
                                } else {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            }
                        };
                        // Assets are opened from the playlist folder when it is non-empty; for
                        // example folder music and uri a.mp3 open music/a.mp3. Other non-live
                        // items are queried by uri with StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask track = new AssetInfoTask(infoListener);
                            metadataTask = track;
                            try {
                                String trackFilename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + trackFilename : trackFilename;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                track.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset still gets an info dialog, with an error line in
                                // the shoutcast section.
                                e.printStackTrace();
                                metadataTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    // Update UI on main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Get rid of ProgressDialog
                                            removeDialog(3);
                                            // Show error dialog with correct title.
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "Error: Missing track file";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask track = new StreamInfoTask(infoListener);
                            metadataTask = track;
                            track.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to look up. Get rid of ProgressDialog
                    if (handler != null) {
                        // Update UI on main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Get rid of ProgressDialog
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
            default: {

            }
        }
    }

    /**
     * True for a non-null name that differs from lastBadHtml; null is never treated as new.
     */
    private boolean isNewBadHtml(String filename) {
        boolean isNewBadHtml =
                filename != null
                        && !filename.equals(lastBadHtml);
        return isNewBadHtml;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ********************************************************************
    // Handle the result of the storage permission request.
    // ********************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode,  // The request code passed in requestPermissions(android.app.Activity, String[], int)
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    // ********************************************************************
    // Handles results from "write settings" permission activity.
    // ********************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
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
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus listStatus = Radio78154_PlaylistManager.getStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (listStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys in the audio preferences file for the shuffle and repeat modes.
     */
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    final static String REPEAT_MODE = "REPEAT_MODE";

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Instance-state keys for the refresh animation queue, refresh availability, expandability and
     * the shown status text.
     */
    private final static String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH = "NeedRefreshAction";
    private final static String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    // ********************************************************************
    // Save the track info dialog and playlist state.
    // ********************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean(STATE_START_PROGRESS, progressRunning);
        outState.putBoolean(STATE_NEED_REFRESH, refreshAvailable);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    // ********************************************************************
    // Bind to the audio service and register the broadcast receivers.
    // ********************************************************************
    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerMode(this);
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    // ********************************************************************
    // Save the playlist, unbind from the audio service and unregister
    // the broadcast receivers.
    // ********************************************************************
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio78154_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // ********************************************************************
    // Put list position aside to scroll to later
    // ********************************************************************
    private void saveListPosition() {
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItem == RecyclerView.NO_POSITION) {
                topItem = 0; // Default
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ********************************************************************
    // Scroll back to the saved list position
    // ********************************************************************
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int topItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topItem);
            }
        }
    }

    // ********************************************************************
    // Carry the position and state of the service's playlist over to a
    // newly loaded playlist and hand it to the audio service.
    // ********************************************************************
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serPlaylist = audioService.getPlaylist();
            if (serPlaylist != null) {
                Playlist.prepare();
                if (!serPlaylist.isEqualTo(playlist)) {
                    if (!serPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Same thing but possibly in different order
                    int serviceItemIndex = serPlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points, in the new list, at the
                    // item the service is playing. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. When neither finds it, the index is -1 and
                    // the new list keeps its own current index.
                    if (serviceItemIndex == -1
                            || !AudioItem.areSameItem(newPlaylist
                            .getItem(serviceItemIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceItemIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceItemIndex == -1)
                                serviceItemIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceItemIndex)) {
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                    }
                }
                // The new list takes over the service's playback state, and is then installed even
                // when the service had no list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ********************************************************************
    // Receiver for playlist manager broadcasts
    // ********************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: true when the service has no
                // list or plays the same playlist.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // An unknown stored name makes RepeatMode.valueOf throw IllegalArgumentException.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio78154_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist gets the saved repeat mode and the current shuffle mode.
                    // Whatever modes the file held are overwritten.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Start blinking if this playlist is paused in the service.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded list always starts with repeat OFF, and it is not saved here because
                // the EXPAND request already asks the manager to save it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio78154_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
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

    // ********************************************************************
    // Ask playlist manager to save the playlist
    // ********************************************************************
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78154.PlaylistManager.action.SAVE",
                null, this, Radio78154_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78154_playlist.json");
        // Hand the playlist over so the manager doesn't have to deserialize it
        Playlist handle = playlist;
        Radio78154_PlaylistManager.setCurrentPlaylist(handle);
        startService(intent);
    }

    // ********************************************************************
    // Receiver for ringtone service broadcasts
    // ********************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ********************************************************************
    // Receiver for audio cache broadcasts
    // ********************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update.
        }
    }

    // ********************************************************************
    // Implement receiver for audio player events
    // ********************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time, shows Play, ends blinking and clears a
                    // real track title, leaving the no_track placeholder as it is.
                    case Stopped:
                        // Go to beginning of progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and Pause and resets progress; Playing
                    // re-syncs everything, which also restarts the progress loop; Paused shows
                    // Play and starts blinking the time.
                    case Preparing:
                        // Use the track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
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
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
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
                String newTitle = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track placeholder; while the service is stopped, a
                // new title is blanked whenever a real title is currently shown.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                        == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Keeps statusText equal to the shown title so it can be saved and restored even before the
     * view exists.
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

    // ********************************************************************
    // Show/hide the Play and Pause buttons
    // ********************************************************************
    private void updatePlayButtons(boolean isPlaying) {
        boolean currentPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ********************************************************************
    // Check whether the audio service is using this playlist
    // ********************************************************************
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view lookup is retried on each call until it succeeds.
     */
    private void setTimeText(String newTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTimeText);
        }
    }

    /**
     * Moves the list's current index first, then takes the item from the adapter; without an
     * adapter or item it returns with only the index moved. With the service present it installs
     * the playlist and sends PLAY with the index, rebinding with the same intent when the
     * connection was lost and otherwise refreshing the controls at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getActionPlay(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // The track title is looked up again on the next update.
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes, separate from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // ********************************************************************
    // Shuffle mode for new playlists
    // ********************************************************************
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String saved = prefs.getString(PLAYLIST_MODE, null);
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
     * Produces "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // ********************************************************************
    // Whenever we think we know the state of the audio service,
    // re-synch the title, time and play buttons.
    // ********************************************************************
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seek = audioService.getPosition();
                    setTimeText(
                            seek != -1 ? TimeFormatter.format(seek) : "0:00");

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runtime check from API 23 on; earlier releases grant the ability at install, so the result
     * is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a ringtone needs phone service. Each failure shows a
     * toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int pos, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(Radio78154.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
            }
        } else {
            Toast.makeText(Radio78154.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item == null) {
            Toast.makeText(Radio78154.this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(Radio78154.this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio78154.this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Radio78154.this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);

    }

    /* Checks if external storage is available for read and write */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ********************************************************************
    // Provide the scheme-independent name of the this activity for use
    // by analytics.
    // ********************************************************************
    @Override
    protected String getActivityTypeForAnalytics() {
        // Same word that analyticsEventName lowercases into the event name.
        return "Radio";
    }

    // ********************************************************************
    // Set content view.
    // ********************************************************************
    @Override
    protected void setContentView() {
        // The layout must hold every id that onCreate resolves, and onCreate dereferences the
        // recycler without a null check.
        setContentView(R.layout.audio_main);
    }

    // ********************************************************************
    // Update the colors of the media controls.
    // ********************************************************************
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controllerLayout;
            controllerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controllerLayout != null) {
                controllerLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * With -1 the text color is read from the toolbar theme's foreground, keeping the previous
     * color when the theme attribute is missing; other values are used directly. The blend color
     * is derived from the toolbar theme's background. The text color then tints the play, pause
     * and stop icons and colors the title and time.
     */
    private void applyThemeColors(int bodyTextColor) {
        // Set up the controls and labels, respecting the theme colors
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = bodyTextColor;
        }

        toolbarBlendColor = toolbarTextColor;
        int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarBlendColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, attr), toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ********************************************************************
    // Specify whether the parent activity is turned on.
    // ********************************************************************
    @Override
    protected boolean isParentReachable() {
        // Asks the shared featureChecker about the material key.
        return featureChecker.isReachable(this, "material");
    }

    // ********************************************************************
    // Get the parent activity classname list from the resources.
    // ********************************************************************
    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ********************************************************************
    // Specify whether the toolbar is turned on.
    // ********************************************************************
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ********************************************************************
    // Specify whether this is a leaf activity.
    // ********************************************************************
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // ********************************************************************
    // Provide the activity title for use by analytics.
    // ********************************************************************
    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio78154_activity_title);
    }


}
