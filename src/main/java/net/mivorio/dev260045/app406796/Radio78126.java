/*
 * Runs a screen that lists audio streams from one playlist and drives a shared player service with
 * play, pause, stop, previous, next, shuffle and repeat controls. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Radio78126_PlaylistManager,
 * which reports back through local broadcasts that PlaylistManagerReceiver turns into a new list,
 * a player hand-over and a list refresh. AudioServiceReceiver and the one-second progress loop
 * keep the title, time text, seek bar and play/pause buttons in step with the player, but only
 * while the player holds this same playlist. onStart binds the player and registers the receivers,
 * and onStop undoes both, saves the list and clears cached views so they are looked up again.
 * Context-menu actions lead to track info dialogs, cache downloads, sharing, or setting a
 * ringtone, which first passes a write-settings check and a storage permission step that share the
 * pending request code and item index fields.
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
 * Acts as the click listener of the control buttons and as the playlist adapter's item-click and
 * context-menu listener, so row taps and long presses come back into onItemSelected,
 * populateContextMenu and onContextItemSelected.
 */
public class Radio78126 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Brings the cache entries of this playlist in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, cache service, player service and list view the task reads, and
         * whose list it redraws when something changed.
         */
        Radio78126 activity;

        /**
         * Returns a Boolean that is true when any cache entry was changed, which onPostExecute
         * uses to decide on a redraw. Nothing is checked unless both the playlist and the cache
         * service are present. With a bound player the loop also mirrors the player's state onto
         * the current item; without one only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {

                int trackCount = 0;
                // Both network answers are taken once per run, so every item in the loop is judged
                // against the same values even if the network changes midway.
                boolean allowCaching = NetworkState.canUseExternalCache();
                boolean allowDownloading = NetworkState.canDownload();

                boolean playerIsMine = false;
                AudioItem currentTrack = null;
                if (this.activity.audioService != null) {
                    // The player's state only counts when it holds this same playlist; otherwise
                    // the current track is AudioItem.empty(), so isSameItem compares against the
                    // empty item instead of null.
                    playerIsMine = activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    currentTrack = playerIsMine ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < trackCount; ++itemIndex) {
                        // Lets the cancel in onStop end the loop early; entries already updated in
                        // this run keep their new values.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {

                            String filter = item.uri;
                            boolean currentTrackIsThis = item.isSameItem(currentTrack);

                            if (this.activity.audioCacheService.hasItem(filter)) {

                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filter);
                                // An entry marked as held in the external cache loses that flag
                                // when caching is not allowed or its file no longer exists on
                                // disk.
                                if (cacheItem.inExternalCache) {

                                    if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.externalFileName))) {
                                        activity.audioCacheService.setItemFlag(filter, false);
                                        changed = true;
                                    }

                                } else {
                                    // A downloaded entry that is not yet flagged is flagged when
                                    // caching is allowed and its file exists; otherwise it goes
                                    // back to NONE. Either way the list needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        if (allowCaching && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                            activity.audioCacheService.setItemFlag(filter, true);
                                        } else {
                                            activity.audioCacheService.setItemState(filter, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are started only while downloading is allowed,
                                // and only for items that are cacheable and not live streams.
                                if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else {
                                    // An entry left in PLAYING or STREAMING is set to STOPPED
                                    // unless the player holds this playlist and this item is its
                                    // current one, so stale rows stop showing as active.
                                    if ((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playerIsMine || !currentTrackIsThis) {
                                            activity.audioCacheService.setItemState(filter, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                            }

                            // For the player's current item the state follows the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and nothing
                            // changes when it is stopped. This runs whether or not the cache had
                            // an entry for the item.
                            if (playerIsMine && currentTrackIsThis) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        this.activity.audioCacheService.setItemState(filter, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    } else {
                                        this.activity.audioCacheService.setItemState(filter, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                } else {
                                    if (activity.audioService.isPaused()) {

                                        this.activity.audioCacheService.setItemState(filter, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }

                        }

                    }

                } else {
                    // Without a player only the external-file checks run; any playing or streaming
                    // states are left as they are.
                    trackCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < trackCount; ++itemIndex) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item != null) {

                            String filter = item.uri;
                            if (activity.audioCacheService.hasItem(filter)) {

                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(filter);
                                if (cacheItem.inExternalCache) {

                                    if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.externalFileName))) {

                                        activity.audioCacheService.setItemFlag(filter, false);
                                        changed = true;

                                    }
                                } else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                        if (allowCaching && activity.isCachedFileAvailable(cacheItem.externalFileName)) {
                                            activity.audioCacheService.setItemFlag(filter, true);

                                        } else {
                                            activity.audioCacheService.setItemState(filter, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }

                                }
                            }

                        }
                    }

                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // The boolean is boxed into the task result and cast back to Boolean in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; the adapter is redrawn only when the task
         * was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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

    /**
     * Handles the player service's broadcasts. Every action is ignored unless the player holds
     * this playlist, so playback started from another list never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {

                if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to hold the exact name of a PlaybackState constant;
                    // a missing or unknown name throws instead of falling to the default branch.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        default:
                            break;
                        // A new track is being prepared: the title comes from the player, the
                        // pause button shows, blinking stops with the time visible, and the seek
                        // bar and time reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null)) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app406796.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHandler != null) && (currentTimeView != null)) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked only when it is not already the no-track text,
                            // so a no-track message survives a stop.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // syncPlaybackUi refreshes the time and restarts the one-second
                            // progress loop for the now playing track.
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null)) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // While paused the time text blinks through blinkHandler until another
                            // state stops it.
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                    }

                    // After any state change the whole list is redrawn so each row's playing or
                    // paused look follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // The position is in the same unit as the player's getPosition, which this
                        // file formats with TimeFormatter; without a seek bar only the time text
                        // moves.
                        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Otherwise, when the player is
                    // stopped and the title shows something other than no-track, the title is
                    // blanked, so a stopped player does not show a fresh now-playing line.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(net.mivorio.dev260045.app406796.R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);

                } else if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                        String error = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                        if (error != null) {
                            setTrackTitle(error);
                        }
                    }
                }

            }

        }

    }

    /**
     * Handles results of the playlist manager service: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist field is replaced, so the comparison is against the
                // old list: the player is updated only when it has no playlist or holds the same
                // one as this screen.
                boolean updateService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // A loaded playlist takes the stored repeat mode; shuffle comes from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager passes the list through a static holder; when it is null the current
                // list stays and nothing else happens.
                Playlist managerPlaylist = Radio78126_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    // Hands the new list to the player, keeping its current track; the
                    // updateService step below can then set it again with this screen's player
                    // type.
                    syncServicePlaylist(playlist);

                    refreshListView();
                    // The loaded list, now carrying the stored repeat and shuffle modes, is
                    // written back through the manager's save action.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A player already paused on this list gets its blinking time back after the
                    // swap.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (blinkHandler != null)) {
                        blinkHandler.start();
                    }

                }

            } else if ("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // With no stored list to load, the list is rebuilt by expanding it from the
                // resource arrays.
                reloadPlaylist();

            } else if ("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean updateService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }

                // An expanded list always starts with repeat OFF, unlike a loaded list which takes
                // the stored repeat mode. It is not saved here because reloadPlaylist asks the
                // manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist managerPlaylist = Radio78126_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshListView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The refresh progress is hidden whether or not the manager returned a list.
                hideRefreshAction();

            } else if ("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING changes the screen, by hiding the refresh progress; an
                // unknown status name makes valueOf throw.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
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
     * Builds the share line for an item. Example: title "Song", empty album, artist "Band", year
     * "1999" gives "Song (Band, 1999)", then a space and the uri when the item has a shareable
     * uri. An item without a title uses its uri alone, and a null item gives empty text. The
     * result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasAlbum = true;
        boolean hasArtist = true;
        boolean hasYear = true;

        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if ((album == null) || (album.length() == 0)) {
                    hasAlbum = false;
                }
                if ((artist == null) || (artist.length() == 0)) {
                    hasArtist = false;
                }
                if ((year == null) || (year.length() == 0)) {
                    hasYear = false;
                }

                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }

                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                if (item.hasShareableUri()) {

                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }

        }

        return getString(net.mivorio.dev260045.app406796.R.string.listening_to, text);
    }

    /**
     * Below Android 6.0 there is no separate write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Records the request code and item index first, because the rationale dialog and
     * onRequestPermissionsResult only see those fields. When the storage permission is already
     * granted it maps the code to a RingtoneManager type, calls setAsRingtone directly and clears
     * the pending pair.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            DialogInterface.OnClickListener clickListener;
            DialogInterface.OnCancelListener cancelListener;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String request = getString(net.mivorio.dev260045.app406796.R.string.file_save_permission_request);
                clickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                                // Only the positive button goes on to the system request, using
                                // the stored code; every other button clears the pending pair.
                                switch (which) {
                                    default:
                                        pendingRequestCode = PENDING_REQUEST_NONE;
                                        pendingItemIndex = PENDING_REQUEST_NONE;
                                        break;
                                    case -2:
                                        pendingRequestCode = PENDING_REQUEST_NONE;
                                        pendingItemIndex = PENDING_REQUEST_NONE;
                                        break;
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio78126.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                }

                            }

                        };
                // Dismissing the dialog by back or outside touch clears the pending pair so no
                // stale request is carried over.
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PENDING_REQUEST_NONE;
                        pendingItemIndex = PENDING_REQUEST_NONE;
                    }

                };
                showConfirmDialog(request, clickListener, cancelListener);

            } else {
                // Without a rationale the system request is made at once; the answer arrives in
                // onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            int ringtoneType;
            // The three request codes double as selectors for the ringtone, notification and alarm
            // types; any other code reuses -1 as a no-type marker so setAsRingtone is skipped.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    ringtoneType = PENDING_REQUEST_NONE;
                    break;
            }

            if (ringtoneType != PENDING_REQUEST_NONE) {
                setAsRingtone(itemIndex, ringtoneType);
            }
            pendingRequestCode = PENDING_REQUEST_NONE;
            pendingItemIndex = PENDING_REQUEST_NONE;
        }

    }

    /**
     * Gives "radio_event": the lower-cased word followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file shared by the repeat and shuffle settings, under the keys
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in this order: the stored PLAYLIST_MODE, the current playlist's
     * order, the player's order, and finally SEQUENTIAL. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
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

    /**
     * Maps the three RingtoneManager types to their display strings for toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = net.mivorio.dev260045.app406796.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = net.mivorio.dev260045.app406796.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = net.mivorio.dev260045.app406796.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the cache service builds for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * True for any non-null value that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's info is fetched or shown with empty metadata.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, passing this
        // activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE means there is none,
     * which hides or refuses the ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gate used throughout the UI code: true only when the player is bound, a playlist exists and
     * the player holds the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load the stored JSON playlist; maxAgeMillis is passed through
     * unchanged, for example 86400000 ms (24 hours) from onCreate or 0 to force a fresh load. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.action.LOAD", null, this, Radio78126_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78126_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Moves the playlist to the index first, then reads the item from the adapter; without an item
     * or a player nothing starts. The player gets this playlist and the play action with the
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) :
                null;
        if ((item != null) &&
                (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next syncPlaybackUi read the title from the
            // player again, since it only sets the title while that field is null.
            trackTitleView = null;
            // An unbound player is bound now and its connection callback syncs the UI; a bound one
            // is synced at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }

        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. A launch-intent track in autoPlayTrack takes precedence over
     * playFirstOnConnect.
     */
    private void refreshListView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev260045.app406796.R.layout.audio_list_row_radio78126);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        restoreScrollPosition();
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the player is stopped, or paused on a different list,
                // so a running or paused track of this list is not restarted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is reset to -1 whether or not it played, so a launch request is
                // only acted on once.
                autoPlayTrack = -1;

            } else if (this.playFirstOnConnect) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            this.playFirstOnConnect = false;
        }

    }

    /**
     * Installs a fresh playlist shell as the manager's current list, then asks the manager to
     * expand it from the resource arrays and save it to the JSON file. The progress action shows
     * until PLAYLIST_EXPANDED or ERROR hides it.
     */
    private void reloadPlaylist() {

        Intent intent = new Intent(
                "net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78126_PlaylistManager.class);

        // Unlike onCreate, this builder is not fed the resource arrays; the arrays go to the
        // manager in the intent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same path as the list built in onCreate.
        builder.path = "Radio78126/radio_playlist_16";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio78126_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78126_track_files);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78126_track_titles);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78126_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app406796.R.array.Radio78126_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78126_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system write-settings screen for this package.
     * The answer returns in onActivityResult under PERMISSION_REQUEST_CODE_WRITE_SETTINGS, which
     * then moves on to the storage permission with the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String request = getString(net.mivorio.dev260045.app406796.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Positive is -1; negative (-2) and any other button clear the pending pair, as
                // the cancel listener does.
                switch (which) {
                    default:
                        pendingRequestCode = PENDING_REQUEST_NONE;
                        pendingItemIndex = PENDING_REQUEST_NONE;
                        break;
                    case -2:
                        pendingRequestCode = PENDING_REQUEST_NONE;
                        pendingItemIndex = PENDING_REQUEST_NONE;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                }

            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = PENDING_REQUEST_NONE;
                pendingItemIndex = PENDING_REQUEST_NONE;
            }

        };
        showConfirmDialog(request, listener, cancelListener);
    }

    /**
     * Scrolls to the first position stored by saveState under "listIndex", or to 0 when none was
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

    }

    /**
     * Writes nothing unless the layout manager exists. A -1 from
     * findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored as 0. The
     * playlist's player state and current index are stored next to it, and commit writes
     * synchronously.
     */
    private void saveState() {
        int firstPosition = 0;
        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the list to save is placed in the manager's static
     * holder before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.action.SAVE", null,
                this, Radio78126_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78126_playlist.json");
        Radio78126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for ringtones only, that the device has a phone; each failure ends
     * with a toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int actionId) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_live_stream, getRingtoneTypeName(actionId)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && (actionId == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", actionId);
                    startService(intent);
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(net.mivorio.dev260045.app406796.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(actionId)), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Looks the time view up lazily and keeps it; the field is cleared in no shown path except
     * view loss, so later calls reuse it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the player and this playlist and stores its name under REPEAT_MODE,
     * which PLAYLIST_LOADED reads for later loads. The toast shows only for non-empty text, so
     * menu callers pass null for a silent change.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the order on this playlist and on whatever list the player holds, even a different one,
     * and stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist internetPlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (internetPlaylist != null) {
            internetPlaylist.playOrder = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String query, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(query).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * If the menu has not been built yet, startProgressWhenReady remembers the request and
     * onCreateOptionsMenu expands the refresh item later.
     */
    private void showRefreshAction() {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Receives fetched stream metadata. The task fields are cleared at once and the dialog work is
     * posted to the handler created with the activity, so it runs on the main thread after the
     * progress dialog (3) is removed.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    StringBuilder bitrateString;
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by reference, so only a real result fills
                    // the server text; otherwise the title alone is shown and the server text is
                    // blank.
                    if ((result != null) && (result != StreamMetadata.empty())) {
                        String desc = System.getProperty("line.separator");
                        // With a server title the heading reads the item title, a blank line, then
                        // the server title; without one it is the item title alone.
                        trackInfoTitle = result.getServerTitle().length() > 0 ?
                                item.title + desc + desc + result.getServerTitle() :
                                item.title;

                        bitrateString = new StringBuilder();
                        // A non-zero status is shown as online and zero as offline, followed by
                        // listener counts and bitrate, each on its own line.
                        bitrateString.append(getString((result.status != 0) ?
                                net.mivorio.dev260045.app406796.R.string.metadata_status_online :
                                net.mivorio.dev260045.app406796.R.string.metadata_status_offline));
                        bitrateString.append(desc);

                        bitrateString.append(
                                getString(net.mivorio.dev260045.app406796.R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
                        bitrateString.append(desc);

                        bitrateString.append(getString(net.mivorio.dev260045.app406796.R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners)));
                        bitrateString.append(desc);

                        bitrateString.append(getString(net.mivorio.dev260045.app406796.R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners)));
                        bitrateString.append(desc);

                        bitrateString.append(getString(net.mivorio.dev260045.app406796.R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate)));
                        trackInfoShoutcast = bitrateString.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so onSaveInstanceState can keep
                    // the dialog across recreation.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
        }

    }

    /**
     * One Toast is created once and reused, so quick mode changes replace the shown text instead
     * of queuing toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the player, keeping the current track selected when it is still in the list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist internetPlaylist = audioService.getPlaylist();
            if (internetPlaylist != null) {
                Playlist.prepare();
                // The index search only runs when the player's list is not equal to the current
                // playlist field; a player holding a different playlist entirely is left alone and
                // gets nothing.
                if (!internetPlaylist.isEqualTo(playlist)) {
                    if (!internetPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the player's index while it still points, in the new list, at the item
                    // being played. Otherwise look the item up in the new list, first as an item
                    // and then by uri. It ends as -1 when the item is missing or the player has no
                    // current item.
                    int current = internetPlaylist.getCurrentIndex();
                    // Example: the player is at index 4 and the new list still has its current
                    // item at 4, so 4 stays; if that item moved to 2, indexOf finds 2; if only the
                    // uri matches, indexOfUri is used.
                    if ((current == -1) ||
                            !AudioItem.areSameItem(newPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The new list takes the player's playback state, so rows show the right state
                // after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // A player with no list receives the new list without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the player holds this playlist. The position -1 means the player has
     * none, shown as "0:00".
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int millisecs = audioService.getPosition();
                setCurrentTimeText(millisecs != -1 ? TimeFormatter.format(millisecs) : "0:00");

                // removeCallbacks before postDelayed keeps a single pending progress loop even
                // when this runs many times.
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A true value is forced to false when the player is not on this list, and exactly one of play
     * and pause is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing ?
                isPlayingThisPlaylist() :
                false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app406796.R.layout.audio_main);
    }

    /**
     * A white parent color is ignored and the controls keep their background; the child color
     * always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int parentColor, int childColor) {
        if (parentColor != android.graphics.Color.WHITE) {
            toolbarColor = parentColor;
            LinearLayout musicControls = (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(childColor);
    }

    /**
     * A swatch color of -1 means none was given, so the theme's foreground color is used; if the
     * theme attribute is missing, primaryColor keeps its earlier value. The secondary color comes
     * from the theme background with the primary as fallback.
     */
    private void applyThemeColors(int swatchColor) {
        int themeAttr;

        ImageView image;
        if (swatchColor == -1) {
            themeAttr = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app406796.R.attr.toolbar_theme);
            if (themeAttr != 0) {
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = swatchColor;
            }

        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        themeAttr = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app406796.R.attr.toolbar_theme);
        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }

        image = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(net.mivorio.dev260045.app406796.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * statusText is recorded even when the view cannot be found; it is saved in
     * onSaveInstanceState and compared with the no-track text in the receiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app406796.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Codes 1 to 3 are both permission request codes and selectors for the ringtone, notification
     * and alarm types in ensureStoragePermission.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Marks no pending request in both pendingRequestCode and pendingItemIndex.
     */
    private static final int PENDING_REQUEST_NONE = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text set as the title, kept for state saving and for the no-track comparisons.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio78126.CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * Values shown by the track info dialog; they are written by showTrackInfo and restored in
     * onCreate so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved in onSaveInstanceState so onCreate can force a fresh
     * playlist load after recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on one thread is seen by isNewBadHtml on another.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * Set false in onCreate and cleared after use in refreshListView and the service connection.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should show once the menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader loader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves it through StationNames; used for the share fallback label.
     */
    int accentIndex = -1;
    /**
     * Request code waiting on a dialog or system answer, -1 when none; paired with
     * pendingItemIndex.
     */
    private int pendingRequestCode = PENDING_REQUEST_NONE;
    private int pendingItemIndex = PENDING_REQUEST_NONE;

    private PlayerMode playerType = PlayerMode.STREAM;
    private Toast toast = null;

    /**
     * Starting colors kept until applyThemeColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is set in the connection callback; bindRequested is set as soon as a bind
     * starts, so onStart does not bind twice while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the ringtone, notification and alarm context-menu entries; the same flags are checked
     * again when an entry is chosen.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Blink phase of the time text while paused.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 for none; consumed once in refreshListView or on
     * connection.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder holds a reference to the service, read through its reference
                    // field.
                    audioService = (AudioService) ((ServiceBinder) service).reference.get();
                    serviceBound = true;
                    syncPlaybackUi();

                    // A player already paused on this list gets its blinking time back as soon as
                    // the connection is made.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (blinkHandler != null)) {
                        blinkHandler.start();
                    }

                    if ((playlist != null) &&
                            (audioService != null)) {
                        Playlist internetPlaylist = audioService.getPlaylist();
                        if ((internetPlaylist != null) &&
                                (internetPlaylist.size() != 0)) {
                            // When the player holds the same non-empty list, this screen adopts
                            // the player's instance, so both share one current index and state.
                            if (playlist.isSamePlaylist(internetPlaylist)) {
                                playlist = internetPlaylist;
                                audioService.playerType = 3;
                                audioService.setResumePending(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(internetPlaylist);
                                }
                            }

                        } else {
                            // A player with no list or an empty one receives this screen's list.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                        }

                        // A pending launch track wins over playing the first item; both flags are
                        // cleared after playback starts.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFirstOnConnect = false;

                        } else if (playFirstOnConnect) {
                            playTrack(0);
                            playFirstOnConnect = false;
                        }

                    }

                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared; the audioService reference stays until
                    // onDestroy.
                    serviceBound = false;
                }

            };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The service reference comes from the binder, as for the player.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
                    cacheServiceBound = true;

                    // The shared cache file is selected first, then this screen's own cache file
                    // is merged into it; the merge needs the switch to have happened.
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.mergeCacheFile("Radio78126_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    // The loader reference is dropped along with the cache connection.
                    loader = null;
                }

            };

    // Toggles the time display on each tick while playback is paused.
    private BlinkController blinkHandler = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips on every tick, so the text is visible every other tick.
                titleVisible = !titleVisible;
            }
        }

    });

    /**
     * Refreshes the seek bar and time once a second while the player plays, rescheduling itself on
     * the seek bar or, without one, on the time view; when playback stops it stops rescheduling. A
     * position of -1 shows "0:00".
     */
    private Runnable progressRunnable =
            new Runnable() {

                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int millisecs = audioService.getPosition();
                            if (millisecs != -1) {
                                seekBar.setProgress(millisecs);
                                setCurrentTimeText(TimeFormatter.format(millisecs));
                            } else {
                                seekBar.setProgress(millisecs);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000L);
                            }
                        } else {
                            int millisecs = audioService.getPosition();
                            if (millisecs != -1) {
                                setCurrentTimeText(TimeFormatter.format(millisecs));
                            } else {
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                currentTimeView.postDelayed(progressRunnable, 1000L);
                            }
                        }
                    }

                }

            };

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action in onContextItemSelected and its item id carries the
     * row index. Group 6 is track info, 1 ringtone (only with a phone), 2 notification sound, 3
     * alarm sound and 4 share. Nothing is added for an invalid index.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemId) {
        if ((playlist != null) &&
                playlist.isValidIndex(itemId)) {

            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0,
                        net.mivorio.dev260045.app406796.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev260045.app406796.R.string.audio_context_menu_title);
            }

            if (showRingtoneOption &&
                    isPhoneAvailable()) {
                menu.add(1, itemId, 0,
                        net.mivorio.dev260045.app406796.R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, itemId, 0,
                        net.mivorio.dev260045.app406796.R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, itemId, 0,
                        net.mivorio.dev260045.app406796.R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, itemId, 0,
                        net.mivorio.dev260045.app406796.R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app406796.R.string.Radio78126_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app406796.R.array.activity_000_classes);
    }

    /**
     * Returning from the write-settings screen: if the grant is now present and both pending
     * values are set, the flow continues to the storage permission; otherwise the pending pair is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                if ((pendingRequestCode != PENDING_REQUEST_NONE) &&
                        (pendingItemIndex != PENDING_REQUEST_NONE)) {

                    ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                }

            } else {
                pendingRequestCode = PENDING_REQUEST_NONE;
                pendingItemIndex = PENDING_REQUEST_NONE;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == net.mivorio.dev260045.app406796.R.id.play) {
                if (audioService != null) {

                    // Play always hands this playlist to the player before starting it at the
                    // list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackNumber = (playlist != null) ?
                            playlist.getCurrentIndex() :
                            0;
                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                }
            } else {
                if (id == net.mivorio.dev260045.app406796.R.id.pause) {
                    if (audioService != null) {

                        Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(pauseIntent);

                    }
                } else if (id == net.mivorio.dev260045.app406796.R.id.stop) {
                    if (audioService != null) {

                        Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(stopIntent);

                    }
                } else if (id == net.mivorio.dev260045.app406796.R.id.prev) {
                    // When the player is on this list, previous is sent to the player; otherwise
                    // only the list's selection moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {

                        Intent playIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                        startService(playIntent);

                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == net.mivorio.dev260045.app406796.R.id.next) {

                    // Same split as previous: the player moves on, or only the list selection
                    // advances as a manual step.
                    if (isPlayingThisPlaylist()) {

                        Intent playIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                        startService(playIntent);

                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == net.mivorio.dev260045.app406796.R.id.indicator_shuffle) {

                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                    // into SEQUENTIAL.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    String toastText;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                        mode = Playlist.ShuffleMode.SHUFFLE;
                        toastText = getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_on);
                    } else {
                        toastText = getString(net.mivorio.dev260045.app406796.R.string.audio_shuffle_is_off);
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                    }

                    setShuffleMode(mode, toastText);
                } else if (id == net.mivorio.dev260045.app406796.R.id.indicator_repeat) {

                    String toastText;
                    // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        default:
                            break;
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            toastText = getString(net.mivorio.dev260045.app406796.R.string.repeating_current_song);
                            setRepeatMode(mode, toastText);
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            toastText = getString(net.mivorio.dev260045.app406796.R.string.repeating_all_songs);
                            setRepeatMode(mode, toastText);

                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            toastText = getString(net.mivorio.dev260045.app406796.R.string.repeat_is_off);
                            setRepeatMode(mode, toastText);
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index; -1 and unknown groups go to the superclass. Every handled
     * group returns true even when its checks stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selection;
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent selectionIntent;
            String filter;
            Intent actionIntent = null;
            boolean refreshList = false;
            int groupId = item.getGroupId();

            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);
                // The item is stored before showing the progress dialog, because onPrepareDialog
                // for dialog 3 reads pendingTrackItem to start the fetch.
                case 6:
                    if (playlist != null) {
                        selection = playlist.getItem(itemId);
                        if (selection != null) {
                            pendingTrackItem = selection;
                            showDialog(3);
                        }
                    }
                    break;
                // Setting a sound runs in order: the write-settings grant if missing, then the
                // storage permission, then setAsRingtone.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        actionIntent = null;
                        if (playlist != null) {
                            selection = playlist.getItem(itemId);
                            if (selection != null) {
                                // The share text comes from buildNowPlayingText, with the station
                                // label as a fallback when it is empty.
                                filter = buildNowPlayingText(selection);
                                if (filter.length() == 0) {
                                    filter = getString(net.mivorio.dev260045.app406796.R.string.listening_to,
                                            StationNames.getLabel(this, accentIndex));
                                }
                                actionIntent = new Intent("android.intent.action.SEND");
                                actionIntent.setType("text/plain");
                                actionIntent.putExtra("android.intent.extra.TEXT", filter);
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (actionIntent != null) {
                            startActivity(actionIntent);
                        }

                    }
                    break;
                // Downloads and then plays an item. The play intent carries the index, playlist
                // id, manager prefix and title; a second pending intent reloads the stored
                // playlist. Each PendingIntent gets its own request code from RequestCodes.next().
                case 11:
                    if (playlist != null) {
                        selection = playlist.getItem(itemId);
                        if (selection != null &&
                                selection.isCacheable() &&
                                !selection.type.isLiveStream()) {

                            int someNumber = RequestCodes.next();
                            Playlist datPlaylist = playlist;

                            String requestTitle = selection.title;
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                            if (datPlaylist != null) {
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", datPlaylist.id);
                            }

                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78126_PlaylistManager.getActionPrefix());

                            boolean hasTitle = (requestTitle != null) && !requestTitle.isEmpty();
                            if (hasTitle) {
                                downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", requestTitle);
                            }

                            actionIntent = Radio78126_PlaylistManager.createLoadIntent(this, "Radio78126_playlist.json");
                            downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(), actionIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, someNumber, downloadIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service queues the download directly; otherwise
                                // the cache service is started with a DOWNLOAD action carrying the
                                // same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(selection.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selection.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }

                        }

                    }

                    break;
                // Downloads a cacheable, non-live item without autoplay, through the bound cache
                // service or a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        selection = playlist.getItem(itemId);
                        if ((selection != null) &&
                                selection.isCacheable() &&
                                !selection.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                selectionIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                selectionIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selection.uri);

                                selectionIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(selectionIntent);
                            } else {
                                audioCacheService.downloadFile(selection.uri);
                            }
                        }
                    }

                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) &&
                            (audioCacheService != null)) {

                        selection = playlist.getItem(itemId);
                        if (selection != null) {
                            audioCacheService.cancelDownload(selection.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current item of this list in the
                // player.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    break;
                // For the player's current item the player is released first; in both branches the
                // cached size is set to 0 and the rows are redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            refreshList = true;

                        } else if (audioCacheService != null) {

                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            refreshList = true;

                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    break;
                // Deletes the cached file through the bound service, or by starting it with a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        selection = playlist.getItem(itemId);
                        if (selection != null) {
                            if (audioCacheService == null) {
                                selectionIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                selectionIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selection.uri);
                                startService(selectionIntent);

                            } else {
                                audioCacheService.deleteCachedFile(selection.uri);
                            }
                        }
                    }
                    break;
            }

        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(net.mivorio.dev260045.app406796.R.string.Radio78126_activity_title);

        // The stub is replaced with the radio controls layout; NO_ID lets the inflated view keep
        // the id from its layout, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub) findViewById(net.mivorio.dev260045.app406796.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(net.mivorio.dev260045.app406796.R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons can only be found after the stub has been inflated above.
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

        // The list view must exist in the layout; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app406796.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentIndex == -1) {
            accentIndex = StationNames.getLabelId(this);
        }
        boolean showResume = false;

        // Restores the track info and refresh flags saved in onSaveInstanceState; a saved pending
        // item means a fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showResume = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The launch track is read only on a fresh start, so a rotation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // When the manager is already loading or expanding no new request is made; the result
        // arrives through the receiver registered in onStart.
        if (!Radio78126_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406796.R.array.Radio78126_track_types,
                    net.mivorio.dev260045.app406796.R.array.Radio78126_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a showing dialog or an interrupted fetch forces 0 so a
                // fresh list is loaded.
                long maxAge = 86400000L;
                if (showingTrackInfo || showResume) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);

            } else {
                // A list that cannot be expanded is built here straight from the resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio78126/radio_playlist_16";
                Playlist.PlaylistBuilder trackBuilder = builder.loadResources(this,
                        net.mivorio.dev260045.app406796.R.array.Radio78126_track_files,
                        net.mivorio.dev260045.app406796.R.array.Radio78126_track_titles,
                        net.mivorio.dev260045.app406796.R.array.Radio78126_track_descriptions,
                        net.mivorio.dev260045.app406796.R.array.Radio78126_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.playOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshListView();
            }

        } else {
            // The expandable flag is only recomputed on a fresh start; after recreation it comes
            // from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app406796.R.array.Radio78126_track_types,
                        net.mivorio.dev260045.app406796.R.array.Radio78126_track_files);
            }

            if (Radio78126_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app406796.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies theme colors until onToolbarSwatchReady delivers a swatch.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog while track info loads; dialog 2 shows the track info.
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev260045.app406796.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and clears the pending
                        // item, so the info dialog does not appear later.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;

            case 2:
                // The inflated view is kept so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app406796.R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev260045.app406796.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not restored after recreation.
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
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app406796.R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(net.mivorio.dev260045.app406796.R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app406796.R.id.share);
        }

        // The refresh item stays only for expandable lists; a progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

    /**
     * The fetch is cancelled and the player reference dropped before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled;
        handled = false;
        switch (item.getItemId()) {
            case net.mivorio.dev260045.app406796.R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, net.mivorio.dev260045.app406796.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved first so it can be restored after the list is rebuilt.
            case net.mivorio.dev260045.app406796.R.id.refresh:
                handled = true;
                saveState();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle items leave handled false, so the superclass also receives them.
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case net.mivorio.dev260045.app406796.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items act only with a playlist; without one the superclass gets the item.
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                }
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                }
                break;
            case net.mivorio.dev260045.app406796.R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            // Prefers the player's now-playing text, skipping the no-track string, then adds the
            // uri of its current item when shareable. Without a track it uses the playlist's
            // current item, and the station label is the last fallback.
            case net.mivorio.dev260045.app406796.R.id.share:
                handled = true;

                String description = "";
                if ((audioService != null) &&
                        audioService.hasTrack()) {

                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)) {
                        if (!trackName.equals(getString(net.mivorio.dev260045.app406796.R.string.no_track))) {
                            description = getString(net.mivorio.dev260045.app406796.R.string.listening_to, trackName);
                        }
                    }
                    AudioItem streamingTrack = audioService.getCurrentItem();
                    if ((streamingTrack != null) && streamingTrack.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += streamingTrack.uri;
                    }

                } else {

                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        description = buildNowPlayingText(playlist.getCurrentItem());
                    }

                }

                if (description.length() == 0) {
                    description = getString(net.mivorio.dev260045.app406796.R.string.listening_to,
                            StationNames.getLabel(this, accentIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                break;
            case net.mivorio.dev260045.app406796.R.id.stop:
                handled = true;
                if (audioService != null) {

                    Intent actionIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each row, with its heading and divider, shows only when its value is non-empty.
     * For dialog 3 it starts the fetch for pendingTrackItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        boolean hasShoutcast;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        boolean hasDescription;

        switch (id) {
            default:
                break;
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.title_text);
                    if (text != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(net.mivorio.dev260045.app406796.R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_line);

                    TextView textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.artist_text);
                    hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.album_text);
                    hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.year_text);
                    hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.shoutcast_text);
                    hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.description_text);
                    hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app406796.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {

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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream is fetched only when isNewBadHtml accepts its uri; otherwise
                    // the dialog shows at once with empty metadata.
                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Radio78126_TrackLoadListener listener = new Radio78126_TrackLoadListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {

                        pendingTrackItem = item;
                        Radio78126_TrackInfoCallback callback = new Radio78126_TrackInfoCallback(this, item);
                        // Asset items are read from the app's assets, with the playlist folder as
                        // prefix when set; for example folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        boolean useAssets = item.isAsset();
                        if (useAssets) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if ((prefix != null) && !"".equals(prefix)) {
                                    filename = prefix + "/" + filename;
                                }

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});

                            } catch (IOException e) {

                                // When the asset cannot be opened the task and pending item are
                                // cleared and an error runnable is posted to the handler.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio78126_TrackInfoErrorRunnable(this, item));
                                }

                            }

                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }

                } else if (handler != null) {
                    handler.post(new Radio78126_TrackInfoClearRunnable(this));
                }

                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked. The pending pair is cleared in every case, including
     * codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = PENDING_REQUEST_NONE;
        pendingItemIndex = PENDING_REQUEST_NONE;

    }

    /**
     * Only expandable lists react: an EXPANDED status triggers a fresh expand, SAVED loads the
     * stored file with the 24-hour age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio78126_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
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
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The dialog's scroll offset is read only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is re-read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerMode(this);

        // Binds only when no bind is done or in flight; the START action carries this screen's
        // player type.
        boolean serviceRunning = serviceBound || bindRequested;
        if (!serviceRunning) {
            bindRequested = true;
            Intent playerIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once with LocalBroadcastManager, so only broadcasts from
        // inside this app reach it; onStop unregisters and clears them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78126.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the player is bound and holds this list; the connection callback
        // syncs again later.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is busy saving or expanding.
        if (playlistExpandable &&
                !Radio78126_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            boolean mayInterruptIfRunning = true;
            cacheTask.cancel(mayInterruptIfRunning);
            cacheTask = null;
        }

        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {

            unbindService(serviceConnection);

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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        // Cached views are cleared so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // Blinking stops and the time is left visible, so a paused state does not leave the text
        // hidden.
        if (blinkHandler != null) {
            blinkHandler.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Also clears startProgressWhenReady, so a later menu build does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

}
