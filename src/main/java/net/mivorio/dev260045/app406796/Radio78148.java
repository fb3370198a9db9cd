/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, drives playback by binding
 * to AudioService and sending it action intents, and updates its controls from local broadcasts
 * sent by the audio service, the ringtone service and Radio78148_PlaylistManager. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by the playlist manager service and saved back to "Radio78148_playlist.json". The
 * playlist field, the bound audioService and audioCacheService are shared by the click handlers,
 * the receivers, the service connections and a background CacheSyncTask. onStart binds the service
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so every
 * broadcast-driven update happens only between those two calls. Track info, ringtone setting and
 * sharing run from a per-track context menu through managed dialogs and runtime permission
 * requests.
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
 * Activity that shows one radio playlist and forwards user actions to AudioService,
 * AudioCacheService and SetRingtoneService. It is also the click, item-select and context-menu
 * listener passed to its own PlaylistAdapter in refreshAdapter.
 */
public class Radio78148 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Sound types for the ringtone flow. The same values are used as runtime permission request
     * codes, so onRequestPermissionsResult can tell from the request code which kind of sound to
     * set.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * Context menu group ids. Each menu item carries the action as its group id and the track
     * index as its item id, and onContextItemSelected switches on the group. populateContextMenu
     * adds only the track info, ringtone, notification, alarm and share groups.
     */
    private static final int CM_Ringtone = 1, CM_Notification = 2, CM_Alarm = 3,
                             CM_Track_Info = 6, CM_Share = 4, CM_Play = 14,
                             CM_Start = 15, CM_Pause = 16, CM_Stop = 17, CM_Clear_Current = 18;
    /**
     * Group ids for the cache actions. They share the same numeric space as the groups above, so
     * every value here must stay distinct from those.
     */
    private static final int CM_Download_And_Play = 11, CM_Download = 12, CM_Cancel_Download = 13, CM_Delete = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    private static boolean firstStart = true;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy. Most actions
     * silently do nothing while it is null.
     */
    private AudioService audioService = null;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops. playTrackAt uses
     * it to decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives. onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Each receiver is created and registered with lbm in onStart and unregistered and set to null
     * in onStop. A non-null value therefore means the receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager for this process, obtained in onCreate before any receiver is
     * registered in onStart.
     */
    private LocalBroadcastManager lbm;

    /**
     * Set when cacheServiceConnection connects. When it is null, download and delete actions fall
     * back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheBound;
    /**
     * Background reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader pendingLoader;

    /**
     * Whether the options menu keeps its refresh item. It is set in onCreate for expandable
     * playlists and kept across recreation through the saved instance state.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources.
     * onRestart and onStop only reload or save when this is true.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * -1 means not yet looked up. onCreate fills it from StationNames.getLabelId, and the share
     * actions pass it to StationNames.getLabel for the fallback text.
     */
    int themeColorId = -1;

    private Playlist playlist;
    /**
     * Holds the pending sound type (RINGTONE, NOTIFICATION or ALARM) while permission dialogs are
     * open, despite its name. -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index for the pending ringtone request. -1 means none. Both pending fields
     * are reset together on every completion, refusal or cancel.
     */
    private int pendingRingtoneType = -1;
    /**
     * Feature switches: ringtone, notification and alarm start off and share starts on. Each one
     * both adds the context menu entry and guards its handler, so turning one off hides and
     * disables the action.
     */
    private boolean ringtoneEnabled  = false;
    private boolean notificationEnabled  = false;
    private boolean alarmEnabled  = false;
    private boolean shareEnabled  = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * The refresh menu item, or null when the menu has not been created yet or refresh is not
     * needed. showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should be shown but the menu item did not exist yet. onCreateOptionsMenu
     * reads it and shows the progress once the item exists.
     */
    private boolean progressWhenReady;

    /**
     * Track whose info is being fetched. Non-null means the loading dialog still waits for a
     * result. It is saved as a parcelable so a recreated activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the loading dialog is cancelled and in
     * onDestroy, and cleared whenever a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream url compared by isNewBadHtml. A live stream whose uri equals this value skips the
     * network fetch and shows empty metadata. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // View.OnClickListener interface
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) return;
        switch (v.getId()) {
            // Play hands this activity's playlist to the service first, so the service plays these
            // tracks even if it held another list. It then starts the play action at the
            // playlist's current index, or at 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent uses the bound service's own action string and class, so it
                    // reaches the same service instance the activity is bound to.
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop only reach the service while it is bound. Otherwise the press has no
            // effect.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // If the service is playing this playlist, the service moves to the previous track
            // itself. Otherwise only the local cursor moves and the list redraws, so the next play
            // starts from there. With no playlist a toast is shown.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Same three-way choice as prev. The MANUAL reason tells the playlist that the
                    // user asked to advance.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the effective mode, which prefers the saved preference, so the
                // button flips whatever the user last chose even if the playlist object holds
                // another order.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Resolves the shuffle mode in this order: the saved "PLAYLIST_MODE" preference, the activity
     * playlist's playOrder, the service's play order, then SEQUENTIAL. A saved string that is not
     * a ShuffleMode constant name makes valueOf throw IllegalArgumentException. setShuffleMode
     * always writes mode.name(), so the values it stores read back cleanly.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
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

    // PlaylistAdapter.ItemClickListener interface
    @Override
    public final void onItemSelected(int index) {
        // Negative positions are ignored. Other indexes go to playTrackAt, which returns without
        // playing when the adapter has no item there.
        if (index < 0) return;

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener interface
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {

        // With no playlist or an index out of range the menu stays empty, and the platform does
        // not show an empty context menu.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem track = playlist.getItem(index);
        // A real track gets its title as the header and a track info entry. A null item at a valid
        // index gets a generic header and no info entry.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(CM_Track_Info, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. hasPhoneTelephony counts a missing
        // TelephonyManager as having a phone, so such devices still see the entry.
        if (ringtoneEnabled && hasPhoneTelephony()) menu.add(CM_Ringtone, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(CM_Notification, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(CM_Alarm, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(CM_Share, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context items carry the track index as item id and the action as group id, as added in
        // populateContextMenu.
        int index = item.getItemId();
        // Items that are not track items carry -1 as id and go to the superclass.
        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The selected item is stored in pendingItem and then the loading dialog is shown.
            // onPrepareDialog starts the actual fetch for pendingItem, so the store must come
            // first.
            case CM_Track_Info:
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(index);
                    if (clicked != null) {
                        pendingItem = clicked;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            // Two-step permission flow. On Android M and later without WRITE_SETTINGS, the user is
            // sent to the system settings screen first, and onActivityResult continues. Otherwise
            // the flow goes straight to the storage permission check.
            case CM_Ringtone:
                if (ringtoneEnabled) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(RINGTONE, index);
                    } else {
                        requestRingtonePermission(RINGTONE, index);
                    }
                }
                break;
            case CM_Notification:
                if (notificationEnabled) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION, index);
                    } else {
                        requestRingtonePermission(NOTIFICATION, index);
                    }
                }
                break;
            case CM_Alarm:
                if (alarmEnabled) {
                    if (!canWriteSystemSettings()) {
                        requestWriteSettingsPermission(ALARM, index);
                    } else {
                        requestRingtonePermission(ALARM, index);
                    }
                }
                break;
            // Share sends plain text built by describeItem. If that text comes back empty,
            // "listening to" plus the station label is used instead.
            case CM_Share:
                if (shareEnabled) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem clicked = playlist.getItem(index);
                        if (clicked != null) {
                            String label = describeItem(clicked);
                            if (label.length() == 0) {
                                String msg = StationNames.getLabel(this, themeColorId);
                                label = getString(R.string.listening_to, msg);
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The chooser is only started when an item was found. Errors have already
                    // shown a toast.
                    if (i != null) startActivity(i);
                }
                break;
            // Cancels an active download for the item's uri. It needs a bound cache service;
            // otherwise nothing happens.
            case CM_Cancel_Download:
                if (playlist != null && audioCacheService != null) {
                    AudioItem clicked = playlist.getItem(index);
                    if (clicked != null) {
                        audioCacheService.cancelDownload(clicked.uri);
                    }
                }
                break;
            // Only cacheable items that are not live streams are downloaded. With a bound cache
            // service the download is started directly; otherwise the service is started with a
            // DOWNLOAD intent and AUTOPLAY false.
            case CM_Download:
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(index);
                    if (clicked != null && clicked.isCacheable()) {
                        if (!clicked.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(clicked.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", clicked.uri);
                                intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Both entries behave like tapping the row.
            case CM_Play:
            case CM_Start:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Download and play: the cache service gets a PendingIntent that, once the download
            // finishes, starts AudioService's PLAY action at this index with player type 3. The
            // intent carries the playlist id, the manager's action prefix, the title when
            // non-empty, and a nested PendingIntent that reloads the playlist from the JSON file,
            // so playback can start even if this activity is gone.
            case CM_Download_And_Play:
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(index);
                    if (clicked != null && clicked.isCacheable()) {
                        if (!clicked.type.isLiveStream()) {

                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). The platform treats PendingIntents with equal
                            // intents and the same request code as one, and with flags 0 the older
                            // extras would be kept.
                            int requestId = RequestCodes.next();

                            // Local copy of the field. The playlist id below is taken from it.
                            Playlist playlist = this.playlist;

                            String title = clicked.title;

                            Intent autoplayIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78148_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio78148_PlaylistManager.createLoadIntent(this, "Radio78148_playlist.json");
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0));

                            PendingIntent callbackIntent = PendingIntent.getService(this, requestId,
                                    autoplayIntent, 0);

                            // If no PendingIntent could be made, the download is not queued and
                            // only an error toast is shown.
                            if (callbackIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                if (audioCacheService != null) {
                                    // queueDownload gets the callback. The fallback intent carries
                                    // the same callback under AUTOPLAY_INTENT with AUTOPLAY true.
                                    audioCacheService.queueDownload(clicked.uri, false, true, callbackIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", clicked.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", callbackIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file for the item, either directly or through a DELETE intent
            // when the cache service is not bound.
            case CM_Delete:
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(index);
                    if (clicked != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(clicked.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", clicked.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Pause and stop from the menu act only when the service is playing this playlist and
            // the chosen row is the current track. setResumePending(false) is set first so the
            // service does not resume on its own after the user's pause.
            case CM_Pause:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CM_Stop:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Clearing the current track releases the player when that row is the one playing, and
            // resets the item's cached size to 0 in either case when the cache service is bound.
            // The list redraws only if one of those actually happened.
            case CM_Clear_Current:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // its guard skipped the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Visibility phase for the blinking time label. Each tick shows or hides currentTimeView and
     * flips this flag.
     */
    private boolean blinkState = false;
    /**
     * Drives the blink while playback is paused. The receivers start it on Paused and stop it on
     * Preparing, Playing and Stopped, setting the label visible again so a stop never leaves it
     * hidden.
     */
    private final BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service position once a second. A position of
     * -1 shows "0:00". The runnable reposts itself only while the service reports playing, so it
     * ends by itself after a pause or stop, and updateNowPlayingUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private Toast toast = null;

    /**
     * Saves the first fully visible row (0 when none is) and, when a playlist exists, its player
     * state name and current index, into this activity's private preferences. commit writes at
     * once. It is called in onPause and before a refresh.
     */
    private void saveListState() {

        if (layoutManager == null) return;

        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == -1) first = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", first);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved. Called
     * by refreshAdapter after each adapter change.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If writing is still
        // not allowed the pending request is dropped; otherwise the ringtone flow continues with
        // the stored type and track index.
        if (requestCode == 50) {
            if (!canWriteSystemSettings()) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            } else if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity inflates. onCreate expects R.id.recycler and the
        // music_controls stub in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    private TextView trackTitleView;
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event": the lowercased type plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from resources that the base activity treats as possible parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Built on the thread that creates the activity, so runnables posted from task callbacks run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Managed dialogs are built once per id and reused until removeDialog. onPrepareDialog fills
     * them each time they are shown, so the builders here set up only the structure and listeners.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the fetch and forgets the item. removeDialog
                // makes the next request build a fresh dialog instead of reusing this one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio78148.this);
                // Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
                // read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio78148.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so a later
                                // recreation does not reopen the info dialog.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the sound type and track index, then checks the storage permission. When it is
     * missing, an explanation dialog is shown first if the platform asks for one; otherwise the
     * permission is requested at once with the type as request code. When it is already granted,
     * the sound is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRequestCode = type;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Radio78148.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio78148.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the activity's own codes to RingtoneManager types. For example CM_Alarm
                // leads to ALARM, and that becomes TYPE_ALARM here.
                case RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the type and index, then asks the user to grant the WRITE_SETTINGS access. OK opens
     * the system screen and the result comes back through onActivityResult with code 50. Cancel or
     * dismiss drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A "package:" uri makes the settings screen open directly on this
                                // application's entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The request code is the sound type, and the stored index says which track. An empty result
     * array, as when the request is interrupted, sets nothing. The pending pair is cleared in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Builds the UI, restores the saved dialog and refresh state, reads launch extras, then either
     * builds the playlist at once from resources or asks the playlist manager to load it. Binding
     * the service and registering receivers happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lbm = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78148_activity_title);

        // Inflating replaces the stub with the radio_controls layout. NO_ID leaves the inflated
        // root with the id given in that layout. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only once, and this activity handles their clicks in onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler. Several later methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorId == -1) themeColorId = StationNames.getLabelId(this);

        boolean restoringTrackInfo = false;
        // Restores the state written by onSaveInstanceState. restoringTrackInfo becomes true if
        // the info dialog was open or a fetch was pending, and it forces a fresh playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view, which was recreated with the
            // activity.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // Launch extras are read only on first creation, so rotating the screen does not trigger
        // the autoplay again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst is always false after onCreate, so only an explicit "AutoPlayTrack" extra
        // causes autoplay.
        autoPlayFirst = false;

        // Restore playlist state.
        boolean isLoading = Radio78148_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {
            // Either loading isn't initiated or load has completed.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78148_track_types, R.array.Radio78148_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age passed to the loader: 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 when
                // the info dialog is being restored.
                long max = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(max);
            } else {
                // A non-expandable playlist is built at once from the resource arrays: type
                // AUTOMATIC, effective shuffle mode, repeat OFF, and the class name as id.
                // expandPlaylist uses the same path and id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78148/radio_playlist_34";
                Playlist.PlaylistBuilder tracksBuilder = builder.loadResources(this, R.array.Radio78148_track_files,
                        R.array.Radio78148_track_titles,
                        R.array.Radio78148_track_descriptions, R.array.Radio78148_track_types);
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.playOrder = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
            // will bring the playlist. Only on a fresh start is expandability computed again,
            // because otherwise it came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78148_track_types, R.array.Radio78148_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio78148_PlaylistManager.isExpanding(this)) {
                // Was expanding when we were destroyed.
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    int displayRotation = -1;

    /**
     * Shows the progress view on the refresh item. Before the menu exists the item is null, so
     * progressWhenReady stays true and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = refreshMenuItem == null;
    }

    /**
     * Collapses the progress view and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. Whichever of refreshAdapter
     * or onServiceConnected first runs with both a playlist and a bound service plays it and
     * resets this to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * When the activity returns from the background, a manager-backed playlist is refreshed:
     * EXPANDED starts a new expansion, SAVED reloads the file with a 24 hour maximum age, and any
     * other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24*60*60*1000);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The loading dialog starts the fetch for pendingItem. With no item, which happens when a
        // restored dialog outlives its fetch, the dialog is removed. The removal is posted so it
        // runs after showDialog has returned.
        if (id == DIALOG_LOADING_TRACK_INFO) {
            if (pendingItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams fetch metadata only when their uri differs from lastBadHtml. A match
            // shows the dialog right away with empty metadata.
            if (pendingItem.type.isLiveStream()) {
                if (isNewBadHtml(pendingItem.uri)) {
                    // Final copy captured by the callbacks below.
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    StreamInfoTask2.OnCompleteListener callback = new StreamInfoTask2.OnCompleteListener() {
                        @Override
                        public void taskComplete(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // StreamInfoTask2 delivers metadata to showTrackInfo, which moves the dialog
                    // work onto uiHandler.
                    StreamInfoTask2 task = new StreamInfoTask2(callback);
                    trackInfoTask = task;
                    String[] arr = new String[] { item.uri };
                    task.execute(arr);
                } else {
                    showTrackInfo(pendingItem, StreamMetadata.empty());

                }
            } else {
                final AudioItem item = pendingItem;
                pendingItem = item;

                // Shared by the asset and stream tasks. It clears the fetch state at once, then on
                // the UI thread swaps the loading dialog for the info dialog. A null TrackInfo
                // leaves album, artist and year empty.
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    // The tags carry no title, so the playlist item's title is
                                    // shown; a file that could not be read (null) has no tags.
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened by path: with playlist folder "music" and uri "a.mp3" the name
                // is "music/a.mp3"; with no folder or an empty one it is just "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;

                    String name = "";
                    AssetFileDescriptor afd = null;
                    String assetName = item.uri;
                    try {
                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName)) {
                            name = folderName + "/" + assetName;
                        } else {
                            name = assetName;
                        }
                        afd = getAssets().openFd(name);
                        task.execute(new AssetFileDescriptor [] { afd });
                    } catch (IOException ioxcpt) {
                        ioxcpt.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    buildTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Any other track is looked up by its uri in the background.
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;

                    String[] arr = new String[] { item.uri };
                    task.execute(arr);
                }
            }
        } else if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleTxt = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTxt != null) {
                    String title = trackInfoTitle;
                    // A missing or empty title shows the placeholder string instead.
                    if (title == null || title.length() <= 0) title = getString(R.string.track_has_no_title);
                    titleTxt.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied after layout through post, because
                        // scrolling before the text is measured would have no effect. It only
                        // happens when there is a description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Completion path for stream metadata. It clears the fetch state, then on the UI thread
     * replaces the loading dialog with the filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    buildTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata (compared by reference with StreamMetadata.empty()), the title becomes
     * the item title, a blank line, then the server title, and the stream section lists status,
     * listeners, peak, maximum and bitrate on separate lines. Status 0 reads as offline and any
     * other value as online. Without metadata only the title is set. Artist, album and year are
     * always cleared.
     */
    private void buildTrackInfo(AudioItem item, StreamMetadata metadata) {
        String separator;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            separator = System.getProperty("line.separator");

            if (metadata.getServerTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getServerTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder b = new StringBuilder();
            b.append(metadata.status == 0 ? getString(R.string.metadata_status_offline) :
                    getString(R.string.metadata_status_online));
            b.append(separator);
            b.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            b.append(separator);
            b.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            b.append(separator);
            b.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            b.append(separator);
            b.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = b.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url counts as not new, so no
     * fetch is started.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Saves the info dialog state, the pending fetch and the refresh flags for onCreate. The
     * scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress. onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its callback does not show a dialog on a destroyed activity.
        // The bundle written earlier by onSaveInstanceState still holds pendingItem, so a
        // recreated activity starts the fetch again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Inflates the menu, pins share to the toolbar or removes it, and keeps the refresh item only
     * when a refresh is needed. A refresh requested before the menu existed shows its progress
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareMenuItem;
        if (shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {

                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so showRefreshAction can act on it from now on.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSystemSettings() {
        // Before Android M there is no WRITE_SETTINGS grant to check, so this is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The shuffle items, and the repeat items when there is no playlist, leave handled false so
     * the superclass also sees them. Everything handled here returns true without calling the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String msg;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.share:
                msg = "";
                // Share prefers the service's now-playing text, leaving out the no_track
                // placeholder, followed by the current item's uri when it is shareable. Without a
                // track it describes the playlist's current item. If both give nothing, "listening
                // to" plus the station label is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = describeItem(currentItem);
                }
                if (msg.length() == 0) {
                    msg = StationNames.getLabel(this, themeColorId);
                    msg = getString(R.string.listening_to, msg);
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text. Example: title "Song", artist "Jazz", no album, year "1999" gives "Song
     * (Jazz, 1999)". A URL item also gets " " plus its uri. With an empty title only the uri is
     * used. The result is always wrapped in the listening_to text.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            msg = item.title;
            if (msg != null && msg.length() > 0) {
                String genre = item.artist;
                String label = item.album;
                String year = item.year;

                boolean no_genre = genre == null || genre.length() <= 0;
                boolean no_label = label == null || label.length() <= 0;
                boolean no_year = year == null || year.length() <= 0;
                if (!no_genre || !no_label || !no_year) {
                    msg += " (";
                    if (!no_genre) {
                        msg += genre;
                        if (!no_label) msg += ", " + label;
                        if (!no_year) msg += ", " + year;
                    } else {
                        if (!no_label) {
                            msg += label;
                            if (!no_year) msg += ", " + year;
                        } else {
                            if (!no_year) msg += year;
                        }
                    }
                    msg += ")";
                }

                if (item.hasShareableUri()) {
                    if (msg.length() > 0) msg += " ";
                    msg += item.uri;
                }
            } else {
                msg = "";
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be a
     * different object, then saves it as "PLAYLIST_MODE" so getEffectiveShuffleMode returns it
     * afterwards. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) playlist.playOrder = mode;

        // Local variable that hides the field from here on, so the service's playlist is updated
        // separately.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playOrder = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    /**
     * Sets the repeat mode on the service, on the activity's playlist and in the "REPEAT_MODE"
     * preference. The PLAYLIST_LOADED receiver reads that preference back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay;

        // The pause button shows only while the service plays this playlist. Playback of another
        // playlist keeps the play button visible.
        showPlay = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPlay) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlay) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        // A toolbar swatch of -1 leaves the controls background as it is. The text swatch is
        // always passed on, and applyToolbarTheme treats -1 there as "use the theme".
        if (toolbarSwatch != -1) {
            toolbarSwatchColor = toolbarSwatch;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarTheme(textSwatch);
    }

    /**
     * Starting colors, used only until applyToolbarTheme runs. onCreate calls it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * With -1, the foreground color comes from the toolbar theme attribute; if there is no such
     * attribute, primaryColor keeps its previous value. secondaryColor is the theme background, or
     * primaryColor when there is no theme. The play, pause and stop icons and the title and time
     * labels are tinted with primaryColor.
     */
    private void applyToolbarTheme(int color) {

        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) currentView.setTextColor(primaryColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for a ringtone, that the device has telephony. Each failure shows a
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {

        if (!isStorageMounted()) {
            String label = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, label, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String label = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                    Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Player settings shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE. They are
     * kept apart from the per-activity preferences that saveListState uses.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast and changes its text, so quick toggles replace the message instead of
     * stacking new toasts. Null or empty text is ignored.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void setTrackTitle(String title) {
        // Stored so onSaveInstanceState can keep the status line across recreation.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Moves the playlist cursor, then reads the track from the adapter. Playback starts only with
     * a bound service; without one, only the cursor changes. An index with no adapter item does
     * nothing beyond the cursor move.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) track = (AudioItem) adapter.getItem(position);
        if (track == null) return;

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
            startService(intent);

            // updateNowPlayingUi writes the title only when this view is null, so clearing it
            // forces the new track's title to show.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If not yet bound, the play intent itself is used to bind, and onServiceConnected
                // then updates the UI.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }

        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, and restores
     * the scroll. It then autoplays if the playlist and service are both present. For example,
     * with autoPlayTrackIndex 2 and the service stopped, track 2 plays and the index resets to -1.
     * With the service paused on this same playlist, nothing plays but the index is still reset.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio78148);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist == null) return;
        if (audioService == null) return;

        if (autoPlayTrackIndex >= 0) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||: play when stopped, or when paused on a different playlist.
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayFirst) {
            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                playTrackAt(0);
            }
        } else {
            // Without a pending autoplay request, autoPlayFirst is left untouched.
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Syncs the title, time label and buttons with the service, but only when it plays this
     * playlist. While playing it restarts the one-second progressUpdater; removeCallbacks first
     * keeps a single loop running.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False whenever the service is unbound or either side has no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound and the file it maps the name to exists on disk.
     */
    private boolean isCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with files
     * on disk, the network and current playback. The activity field must be set before execute.
     * onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio78148 activity;

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean result = (Boolean)arg;
            // doInBackground always returns a Boolean, so the cast and the unboxing here are
            // sound.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Reads activity fields from the background thread. With no playlist or no cache
            // service it returns false right away.
            Playlist activityPlaylist = activity.playlist;
            if (activityPlaylist == null || activity.audioCacheService == null) {
                return dirty;
            }

            boolean connected = NetworkState.isConnected();
            boolean onWifi = NetworkState.canDownload();
            CacheItem cacheItem;
            String filename;

            // Without a bound audio service only file presence is reconciled. An item flagged as
            // externally cached loses the flag when offline or when its file is gone. A DOWNLOADED
            // item is flagged when online and its file exists, and otherwise goes back to NONE.
            if (activity.audioService == null) {
                int count = activityPlaylist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activityPlaylist.getItem(i);
                    if (item != null) {
                        filename = item.uri;
                        if (activity.audioCacheService.hasItem(filename)) {
                            cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.inExternalCache) {
                                if (!connected || !activity.isCachedFile(cacheItem.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.isCachedFile(cacheItem.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                    dirty = true;
                                } else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // With a service, the item the service is currently playing is found so its state
                // can be set to PLAYING, STREAMING or PAUSED.
                boolean inService = activityPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, an empty item is used so that no row in
                // this list matches.
                AudioItem playingItem = inService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                CacheItem.CacheState cacheState;
                int count = activityPlaylist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activityPlaylist.getItem(i);
                    if (item != null) {
                        filename = item.uri;
                        boolean isPlayingItem  = item.isSameItem(playingItem);
                        if (activity.audioCacheService.hasItem(filename)) {
                            cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.inExternalCache) {
                                if (!connected || !activity.isCachedFile(cacheItem.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.isCachedFile(cacheItem.externalFileName)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                    dirty = true;
                                } else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    dirty = true;
                                }
                            }

                            cacheState = cacheItem.state;
                            // On Wi-Fi, queued items start downloading.
                            if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                // Queued downloads start once on Wi-Fi, unless the item is a live stream.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!(inService && isPlayingItem)) {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // A stopped service leaves the playing item's state unchanged. Only
                        // playing and paused update it.
                        if (inService && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }
    }

    /**
     * Ignores every broadcast unless the bound service is playing this playlist, so events from
     * another screen's playlist do not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing, for a null name, or is not a
                // PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the pause button early, stops any blink and resets the time
                    // to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // Stopped resets the seek bar and time and clears the title, unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list redraws after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, a real title becomes
                // empty, unless the current status already is the placeholder.
                if (msg == null || msg.length() == 0) msg = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * True when the device reports any phone type, and also when no TelephonyManager is available.
     */
    private boolean hasPhoneTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // True only when external storage is mounted read-write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies results from the playlist manager service. Both loaded and expanded playlists
     * replace the field, get the saved modes, are merged into the service and are shown. A loaded
     * playlist is also saved back to the file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String statusString;

            if ("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // already has the old one, so a service playing another list is not taken over.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat mode comes from the saved preference, with OFF as default. An unknown
                // saved name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Radio78148_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    // Saving right after loading writes the merged state, including the current
                    // index taken from the service, back to the JSON file.
                    savePlaylistFile();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded leads to rebuilding the playlist by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Unlike a loaded playlist, an expanded one always starts with repeat OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist expanded = Radio78148_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING ends the
                    // refresh progress; other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
     * On connect it takes the service from the binder, updates the UI, restarts the blink if
     * paused, and reconciles playlists. A service holding this same playlist wins, and its object
     * is adopted so both share one cursor. A service with no or an empty playlist gets this one. A
     * service with a different playlist is left alone. A pending autoplay then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder trackedBinder = (ServiceBinder)binder;
            // The reference can yield null, and every later step checks audioService for that.
            audioService = (AudioService)trackedBinder.reference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService field keeps the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects it switches to "audio_cache.dat" and then merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder trackedBinder = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)trackedBinder.reference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending loader is dropped when the cache service goes away.
            pendingLoader = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The playlist is published through the manager's static setter before the service starts, so
     * the SAVE action finds it when it runs.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.action.SAVE", null, this,
                Radio78148_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78148_playlist.json");
        Radio78148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll and current track every time the activity leaves the foreground.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Binds the audio service once per start cycle and registers the three receivers once.
     * updateNowPlayingUi does nothing until the service is bound, and onServiceConnected repeats
     * it later.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            Intent intent;
            bindRequested = true;
            // The START action with player type 3 is the intent used for binding.
            intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) lbm.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) lbm.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) lbm.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the sync task, unbinds, unregisters the receivers and stops the progress and blink
     * loops. Cached view references are cleared so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            lbm.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            lbm.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            lbm.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        if (blinkTimer != null) {
            blinkTimer.stop();
            // The label is made visible so a stop during the blink's hidden phase does not leave
            // it hidden.
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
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
     * Publishes an empty playlist with the same path, id and modes as the built-in one, then asks
     * the manager to fill it from the resource arrays and save it to the JSON file. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and until then the refresh progress is shown.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78148_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio78148/radio_playlist_34";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getEffectiveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio78148_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78148_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78148_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78148_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78148_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78148_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Hands p to the service while keeping the service's position. Both callers pass the playlist
     * field as p, so the isEqualTo check and the rest of the method look at the same object. A
     * service playlist that is neither equal nor the same playlist makes it return without handing
     * p over. The player state is always copied from the service.
     */
    private void mergePlaylist(Playlist p) {
        if (audioService == null || p == null) return;

        Playlist savedPlaylist = audioService.getPlaylist();
        if (savedPlaylist != null) {
            Playlist.prepare();
            if (!savedPlaylist.isEqualTo(playlist)) {
                if (!savedPlaylist.isSamePlaylist(p)) return;

                // Keep the track the service is on, looked up by item and then by uri.
                int newPosition = savedPlaylist.getCurrentIndex();
                if (newPosition == -1 || !AudioItem.areSameItem(p.getItem(newPosition), audioService.getCurrentItem())) {
                    AudioItem playingSong = audioService.getCurrentItem();
                    if (playingSong != null) {
                        newPosition = p.indexOf(playingSong);
                        if (newPosition == -1) {
                            newPosition = p.indexOfUri(playingSong.uri);
                        }
                    } else {
                        newPosition = -1;
                    }
                }
                if (p.isValidIndex(newPosition)) {
                    p.setCurrentIndex(newPosition);
                }
            }
            p.playerState = audioService.getState();
        }
        audioService.setPlaylist(p);
        audioService.playerType = 3;
    }

    /**
     * This screen's cache file. The cache service merges it into its main file when it connects.
     */
    private static final String cacheFilename = "Radio78148_cache.dat";

    /**
     * Asks the manager to load "Radio78148_playlist.json", passing the maximum age in
     * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
     * expands the playlist on the latter.
     */
    private void loadPlaylist(long millis) {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78148.PlaylistManager.action.LOAD",
                null, this, Radio78148_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78148_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

}
