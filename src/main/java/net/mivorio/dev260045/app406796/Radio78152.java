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

public class Radio78152 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter
        .ItemClickListener,  PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the audio service's state, position, now-playing text, track and error
     * broadcasts; onStart registers it and onStop unregisters it. The isPlayingThisPlaylist guard
     * means a broadcast caused by another screen's playlist leaves these controls untouched, even
     * though the same service sends it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Playlist stopped or we are playing another different playlist.
                return;
            }
            // STATE_CHANGED carries the PlaybackState as an enum name string. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing, so the sender must always include a valid constant name.
            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String pbStateStr = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(pbStateStr);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows at once. The
                    // seek bar and the time label are reset to 0 and "0:00" before the first
                    // position broadcast for the new track arrives, and any blinking left from a
                    // pause is stopped.
                    case Preparing:
                        // Make sure the title is set correctly while preparing.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped rewinds the progress, shows the play button and stops blinking.
                    // resetProgress looks the seek bar up again if onStop cleared the field.
                    // statusText holds whatever setTrackTitle stored last, so the no_track
                    // comparison decides whether the title is blanked.
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        // Reset the status if it was anything but "No track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reposts progressRunnable for one second later, which keeps
                    // the time label ticking while playback continues, and it also re-reads the
                    // position from the service.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinker, which toggles the time
                    // label between visible and invisible on each tick until stopBlinking or
                    // onStop restores it to VISIBLE.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every row is rebound after any state change. recyclerView is dereferenced
                // without a null check here; onCreate sets it before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent and goes through TimeFormatter
                // for the label. The label is updated in both branches; the seek bar is moved only
                // when the layout provided one.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. A non-empty text is
                // replaced by an empty title when the service reports Stopped and statusText is
                // already set to something other than no_track; with statusText null the text is
                // shown as sent.
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Stopped) {
                        // We may not be playing anymore, so make sure this is
                        // cleared if it is the initial state.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title as
                // it was.
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Row tap callback from PlaylistAdapter. Negative positions, such as RecyclerView.NO_POSITION
     * (-1), are ignored. Any other position goes to playTrack, which moves the playlist's current
     * index and starts playback only when the adapter yields an item at that position and the
     * audio service is bound.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reconciles the audio cache records with the playlist off the UI thread: doInBackground walks
     * the items, clears or sets cached flags and states, starts queued downloads and returns
     * whether any record was written, and onPostExecute then redraws the list. It reads the
     * playlist, audioService and audioCacheService fields from the worker thread; onStop cancels
     * the instance held in cacheSyncTask and sets the field to null.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * AsyncTask runs this on the UI thread. A cancelled task skips the redraw; otherwise a
         * true result, meaning at least one record was written, makes the adapter rebind every
         * row.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled())
                return;

            if (result && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Without a loaded playlist or a connected cache service there is nothing to
            // reconcile, so false is returned and onPostExecute leaves the list alone.
            if (playlist == null || audioCacheService == null) {
                return false;
            }
            boolean updated = false;
            // Both network checks are read once before the loop, so a connectivity change during
            // the walk does not change how later items are handled. canDownload gates queued
            // downloads; isConnected gates the file lookups below.
            final boolean networkAvailable = NetworkState.isConnected();
            final boolean meteredAvailable = NetworkState.canDownload();
            // With the audio service bound, the walk also knows which item is current, so it can
            // reset stale PLAYING or STREAMING records and rewrite the current one from the live
            // player state. The else branch only runs the file checks.
            if (audioService != null) {
                // Are we playing the same list that's loaded?
                final boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays a different list, playingItem is AudioItem.empty(); the
                // final current-track update is skipped in that case anyway because
                // playingSameList is false.
                AudioItem playingItem = playingSameList ? audioService.getCurrentItem() :
                        AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled())
                        break;
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    // The item's uri is the key for every cache service call below, so two
                    // playlist items with the same uri share one cache record.
                    final String fileName = item.uri;
                    final boolean isCurrentTrack = item.isSameItem(playingItem);
                    // Check for items which have been deleted since we were paused.
                    if (audioCacheService.hasItem(fileName)) {
                        final CacheItem ci = audioCacheService.getCacheItem(fileName);
                        // Two record kinds are checked. A record flagged inExternalCache keeps its
                        // flag only when its external file is found. A record in DOWNLOADED state
                        // gets the flag set when the file is found and is reset to NONE otherwise.
                        // exists becomes true only when the network check passed, externalFileName
                        // is non-empty and File.exists confirms the path from getFilePath.
                        if (ci.inExternalCache) {
                            // Make sure the cache entry still exists.
                            boolean exists = false;
                            if (networkAvailable && audioCacheService != null && ci.externalFileName != null && ci.externalFileName.length() > 0) {
                                final File f = new File(audioCacheService.getFilePath(ci.externalFileName));
                                exists = f.exists();
                            }
                            if (!exists) {
                                // Clear the cached flag in DB.
                                audioCacheService.setItemFlag(fileName, false);
                                updated = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Make sure the cache entry still exists.
                            boolean exists = false;
                            if (networkAvailable && audioCacheService != null && ci.externalFileName != null && ci.externalFileName.length() > 0) {
                                final File f = new File(audioCacheService.getFilePath(ci.externalFileName));
                                exists = f.exists();
                            }
                            if (exists) {
                                audioCacheService.setItemFlag(fileName, true);
                            } else {
                                // File doesn't exist. Clear the state.
                                audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                            }
                            // A DOWNLOADED record always counts as an update whichever way the
                            // file check went, because either the flag or the state was written.
                            updated = true;
                        }
                        // A QUEUED record starts its download only when NetworkState.canDownload
                        // allows it and the item is cacheable and not a live stream; otherwise it
                        // stays QUEUED for a later pass. A PLAYING or STREAMING record is reset to
                        // STOPPED unless it is the current track of the list the service plays.
                        final CacheItem.CacheState state = ci.state;
                        // Download any queued files.
                        if (meteredAvailable && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                audioCacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // Usually this will be the current track in which case we
                            // don't want to change it if it's still playing.
                            if (!playingSameList || !isCurrentTrack) {
                                audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // Now just update the one we're currently playing anyway.
                    if (playingSameList && isCurrentTrack) {
                        // The current track is written last from the live player, so it overrides
                        // anything the checks above wrote for it: STREAMING or PLAYING while
                        // playing, PAUSED when paused, and no write when the service is stopped.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (audioService.isPaused()) {
                            audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run: the inExternalCache flag and
                // the DOWNLOADED state are reconciled, while QUEUED, PLAYING and STREAMING records
                // are left as they are.
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled())
                        break;
                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String fileName = item.uri;
                    // Check for items which have been deleted since we were paused.
                    if (audioCacheService.hasItem(fileName)) {
                        final CacheItem ci = audioCacheService.getCacheItem(fileName);
                        if (ci.inExternalCache) {
                            // Make sure the cache entry still exists.
                            boolean exists = false;
                            if (networkAvailable && audioCacheService != null && ci.externalFileName != null && ci.externalFileName.length() > 0) {
                                final File f = new File(audioCacheService.getFilePath(ci.externalFileName));
                                exists = f.exists();
                            }
                            if (!exists) {
                                // Clear the cached flag in DB.
                                audioCacheService.setItemFlag(fileName, false);
                                updated = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            // Make sure the cache entry still exists.
                            boolean exists = false;
                            if (networkAvailable && audioCacheService != null && ci.externalFileName != null && ci.externalFileName.length() > 0) {
                                final File f = new File(audioCacheService.getFilePath(ci.externalFileName));
                                exists = f.exists();
                            }
                            if (exists) {
                                audioCacheService.setItemFlag(fileName, true);
                            } else {
                                // File doesn't exist. Clear the state.
                                audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

    }

    /**
     * Applies the shuffle mode to this activity's list and to the service's list, which can be a
     * different object, then stores the mode name under PLAYLIST_MODE, where getPlaylistMode looks
     * first. commit writes synchronously on the calling thread. A null or empty message shows no
     * toast; the options-menu items pass null, while the shuffle indicator passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        // This local shadows the playlist field for the rest of the method, so the second
        // assignment reaches only the service's list; the field was already updated above.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode on the service through setRepeatMode and on this activity's list, then
     * stores its name under REPEAT_MODE, which the PLAYLIST_LOADED handler reads back when a saved
     * list is installed. The repeat indicator passes a toast message, the options menu passes
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
     * intent is started, so the service finds the list when it handles the intent. The JSON file
     * name is the same one loadPlaylist, expandPlaylist and the group 11 reload intent use.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.action.SAVE", null,
                Radio78152.this, Radio78152_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78152_playlist.json");
        Radio78152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager service to load the saved JSON list; the answer arrives as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. maxAge is in
     * milliseconds: onCreate passes 86,400,000 (24 hours) or 0 when track info was showing, and
     * onRestart passes 86,400,000.
     */
    private void loadPlaylist(long maxAge) {
        final Intent loadPlaylistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.action.LOAD", null,
                Radio78152.this, Radio78152_PlaylistManager.class);
        loadPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78152_playlist.json");
        loadPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Nothing changes unless the service is bound and plays this list. The title is re-read from
     * the service only when trackTitleView is null, which playTrack and onStop force, so the next
     * call after either of them refreshes it. A position of -1 from the service shows "0:00", as
     * does a service without a track.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean isActive = audioService.hasTrack();
            if (isActive) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Show the current position.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps repeated calls from onStart, Playing
                        // broadcasts, playTrack and the playlist receiver from stacking extra
                        // one-second ticks; progressRunnable then keeps reposting itself while the
                        // service plays.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is made visible: pause when the flag is true and the service
     * plays this list, play in every other case. The buttons are found lazily, so a layout without
     * one of them simply skips it.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Re-finds the seek bar if onStop cleared the field; a layout without R.id.seekbar leaves it
     * null and only the time label is reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The time label is forced back to VISIBLE after stopping, because the blinker may have
     * stopped during its invisible phase. With no time view the blinker is left running.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the
     * manager's static current playlist, reapply repeat and shuffle settings, sync it to the audio
     * service and rebind the adapter. PLAYLIST_NOT_LOADED falls back to expanding from resources,
     * and an ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist. It is also true when the service has no playlist at all,
                // so an idle service receives the new list as well.
                boolean wasPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                // REPEAT_MODE falls back to OFF when nothing was stored. A stored name that is not
                // a RepeatMode constant makes valueOf throw IllegalArgumentException.
                Playlist.RepeatMode rptMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio78152_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rptMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Only the LOADED path saves here; for EXPANDED the manager receives
                    // SAVE_AFTER_EXPANDING from expandPlaylist instead.
                    savePlaylist();

                    // When the service's list matched the previous playlist or was null, the new
                    // list is handed over again and the player type set, whatever
                    // syncServicePlaylist decided above.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updatePlaybackUi();
                    // A paused session of this list shows the blinking time label again after the
                    // list is replaced, since updatePlaybackUi only sets the buttons and the time.
                    if (audioService != null && isPlayingThisPlaylist() && audioService
                            .getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, but the repeat mode comes from
                // getRepeatMode, which returns OFF, instead of the stored REPEAT_MODE; no save is
                // started here, and the refresh animation stops even when the manager has no
                // playlist.
                boolean wasPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;
                Playlist.RepeatMode rptMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio78152_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rptMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING is acted on, a
                // missing extra is ignored, and an unknown name makes valueOf throw.
                final String statusStr = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Hands the new playlist to the audio service, keeping the current track if the
     * service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists. When the service holds
        // no list yet, the new list is handed over directly, without index matching or copying the
        // player state.
        if (audioService != null && newPlaylist != null) {
            Playlist alreadyStartedPlaylist = audioService.getPlaylist();
            if (alreadyStartedPlaylist != null) {
                Playlist.prepare();
                // isEqualTo is checked against the playlist field and isSamePlaylist against
                // newPlaylist; both callers in this class assign the field to newPlaylist before
                // calling, so the two refer to the same list. When the service's list isEqualTo
                // it, index matching is skipped. When it is not even isSamePlaylist, the method
                // returns without giving the service the new list.
                if (!alreadyStartedPlaylist.isEqualTo(playlist)) {
                    if (!alreadyStartedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get the index of the playing track from the original list.
                    int playingIndex = alreadyStartedPlaylist.getCurrentIndex();
                    // The saved index is trusted only if the new list's item there is still the one
                    // the service is playing. Otherwise the track is searched in the new list,
                    // first by item and then by uri. For example, if the list was reordered and the
                    // playing track moved from index 4 to 7, indexOf finds 7 and the service keeps
                    // playing the same track.
                    if (playingIndex == -1
                            || !AudioItem.areSameItem(newPlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        // The original index is no longer valid.
                        // Track down the current track by checking every item.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        // A null current item leaves playingIndex at -1, and the isValidIndex
                        // check below decides whether setCurrentIndex runs.
                        if (currentAudioItem != null) {
                            playingIndex = newPlaylist.indexOf(currentAudioItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        // We found it. Update this Playlist instance.
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied onto the new list; saveListPosition later
                // stores its name under playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives the list and this screen's PLAYER_TYPE together; onClick,
            // playTrack and onServiceConnected make the same pairing.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    final private static String TRACK_SOURCE_PATH = "Radio78152";

    /**
     * Ids for showDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation in
     * onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The three sound request codes double as the queued action type and as the runtime permission
     * request code, so onRequestPermissionsResult switches on the same values.
     * REQUEST_WRITE_SETTINGS is only used with startActivityForResult and onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int PLAYER_TYPE = 3;

    /**
     * The list bound to the RecyclerView. It can be replaced by PlaylistManagerReceiver or by the
     * service's own object in onServiceConnected, so handlers read the field each time they need
     * it.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle; saved in the instance state and compared with the no_track
     * string by the audio receiver.
     */
    private String statusText;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Radio78152.CacheSyncTask cacheSyncTask;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private Radio78152.AudioServiceReceiver audioServiceReceiver;
    private Radio78152.SetRingtoneReceiver setRingtoneReceiver;
    private Radio78152.PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;		// Is set to null if not available in layout.
    private PlaylistLoader loadTask;
    private PlayerMode podcastPlayMode = PlayerMode.STREAM;

    /**
     * Label id from StationNames, looked up once in onCreate; the share actions fall back to that
     * label when no track text can be built.
     */
    int mediaSourceId = -1;

    // Queued permission request.
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means nothing is queued. The dialog cancels, denials and result
     * callbacks reset both to -1.
     */
    private int pendingTrackIndex = -1;

    private int toolbarColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested keeps onStart from binding a second time while a bind is already pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label: the next tick shows the label when true and hides it when
     * false, then flips.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Save the prev screen orientation so we can tell if it actually changes.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start. Whichever of onServiceConnected
     * and refreshPlaylistView runs first with both the list and the service present consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * refreshItem is the refresh menu item once onCreateOptionsMenu has found it. refreshing
     * remembers an animation requested before that, and onCreateOptionsMenu replays it.
     * needRefreshAction decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean needRefreshAction;
    /**
     * State of the two track-info dialogs; onSaveInstanceState stores these fields and onCreate
     * restores them, so the dialog contents survive recreation. trackInfoScrollY is the
     * description's scroll offset.
     */
    boolean isTrackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a track uri with this value to decide whether a live stream's info is
     * fetched again; onCreate restores it from the bundle.
     */
    volatile String lastHtml;
    private View trackInfoView;

    /**
     * Service connection for the audio service. On connect it stores the service, refreshes the
     * UI, then reconciles lists: it adopts the service's object when that holds the same non-empty
     * list, or gives the service this list when the service holds none. Finally it runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through reference.get(); the steps below still
            // null-check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list is treated like no list, so this activity's list replaces
                // it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After adoption the field and the adapter both refer to the service's object,
                    // so index changes the service makes show up in this screen's rows.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy so the current track stays in sync.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setResumePending(false);
                }
                // autoPlayTrack takes precedence over autoPlayPending; the early return skips the
                // first-track start once a specific track has been played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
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
     * Service connection for the cache service; audioCacheService stays null until it connects,
     * and the context menu paths fall back to starting the service with intents in that case.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            // switchFile runs before mergeCacheFile on every connect, so audio_cache.dat is
            // selected first and Radio78152_cache.dat is merged into it afterwards.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio78152_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * The runnable handed to BlinkController flips timeCurrentView between VISIBLE and INVISIBLE
     * using blinkVisible; stopBlinking and onStop set the label back to VISIBLE.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Toggle the time text on and off.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the ticks end by themselves after a pause or stop. With a seek bar it posts
     * through the seek bar and returns early; without one it posts through timeCurrentView. A
     * position of -1 is still written to the seek bar, while the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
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
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78152_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean initialized = true;
    /**
     * Builds the view tree and the list, restores dialog and status state from the bundle, and
     * chooses how the playlist is obtained. When the manager is not busy loading, an expandable
     * list is loaded from the saved JSON, or expanded from resources if that load reports failure,
     * while a static list is built here and shown at once. The audio service is not bound here;
     * onStart does that, so steps that need the service wait for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78152_activity_title);
        ViewStub buttonBar;
        buttonBar = findViewById(R.id.music_controls);
        if (buttonBar != null) {
            int layout1 = R.layout.radio_controls;
            buttonBar.setLayoutResource(layout1);
            // With View.NO_ID the inflated radio controls keep the id from their own layout
            // instead of taking a new one from the stub.
            buttonBar.setInflatedId(View.NO_ID);
            if (buttonBar.inflate() == null) {
                // Failed to inflate for some reason. Hide it.
                buttonBar.setVisibility(View.GONE);
            }
        }
        // Find the play, pause and stop buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // recyclerView is dereferenced without a null check here and in several handlers, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(Radio78152.this);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent;

        // The station label id is looked up only while mediaSourceId still holds -1.
        if (mediaSourceId == -1) {
            mediaSourceId = StationNames.getLabelId(this);
        }

        // Set when the track info dialog is showing or still being fetched.
        boolean showingTrackInfo;
        // A restored pendingInfoItem means a fetch was in progress, so showingTrackInfo is forced
        // true even when the result dialog was not yet showing; that choice makes maxAge 0 below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            isTrackInfoShowing = showingTrackInfo;
            lastHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved status text goes back into the title view at once; the service's
            // broadcasts replace it once the service is bound.
            if (statusText != null) setTrackTitle(statusText);
            refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        // Get the intent if there is one in case we need to play a track immediately after
        // the load completes.
        intent = getIntent();
        // AutoPlayTrack is read only when there is no bundle, so recreating the activity after a
        // rotation does not start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Set up expandable playlist, if needed.
        if (!(Radio78152_PlaylistManager.isBusyLoading(this))) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio78152_track_types, R.array.Radio78152_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60000 = 86,400,000 ms. When track info was showing or being fetched, 0
                // is passed instead.
                long maxAge = !isTrackInfoShowing && !showingTrackInfo ? 24 * 60 * 60000 : 0;	// 24 hours
                loadPlaylist(maxAge);
            } else {
                // Build a static Playlist object from the track resources.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(
                        this);
                pb.path = TRACK_SOURCE_PATH + "/radio_playlist_26";
                Playlist.PlaylistBuilder trackBuilder = pb.loadResources(this,
                        R.array.Radio78152_track_files,
                        R.array.Radio78152_track_titles,
                        R.array.Radio78152_track_descriptions,
                        R.array.Radio78152_track_types);
                // Type, play order, repeat OFF and the class-name id match what expandPlaylist
                // gives its builder, so both ways of building produce lists configured the same
                // way.
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.playOrder = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The rare case of starting the activity while a background load is
            // happening.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio78152_track_types, R.array.Radio78152_track_files);
            }
            if (Radio78152_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first visible row and the current track on every pause, so restoreListPosition
     * can scroll back the next time the adapter is set or refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lowercasing "Radio" gives the event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns OFF in every case; it is the repeat mode for expanded lists and the start of the
     * repeat cycle in onClick when there is no playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resolution order: the PLAYLIST_MODE preference, then the loaded playlist's order, then the
     * service's order, then SEQUENTIAL. For example, after shuffle is turned on the preference
     * holds SHUFFLE and wins over a playlist still marked SEQUENTIAL. A stored name that is no
     * longer a constant makes valueOf throw.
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
     * Modes go into this named private preferences file, while saveListPosition uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called after the Activity has been stopped by another Activity and then
     * is being brought back to the top of the stack.
     *
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are re-read here: an EXPANDED status starts a fresh expand, a
        // SAVED status reloads the JSON with a 24-hour limit (86,400,000 ms), and any other status
        // leaves the current list untouched.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus listStatus = Radio78152_PlaylistManager.readStatus(this);
            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (listStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Play hands the service this playlist and a play intent carrying the current index, or 0
     * without a playlist; pause and stop reach the service only when it is bound. Prev and next
     * use the service when it plays this list, otherwise they only move the local current index
     * and redraw, or toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Until the service connects, a tap on play is ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, which looks at the stored preference first, so
                // it flips relative to the mode last saved.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from the playlist's repeat mode (getRepeatMode() without a playlist): OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : getRepeatMode());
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
    }

    /**
     * Each menu entry uses its group id to name the action and its item id to carry the track
     * position, which onContextItemSelected reads back. An invalid position adds nothing. Track
     * info (group 6) needs a non-null item; the sound and share entries depend on their allow
     * flags, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index set in populateContextMenu.
     * Handled groups return true, unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            AudioItem selectedAudioItem;
            switch (item.getGroupId()) {
                case 1:		// Ringtone
                    if (ringtoneAllowed) {
                        // On API 23 and later, setting a sound first needs the write-settings
                        // grant; requestWriteSettingsAndSet sends the user to the system screen,
                        // and onActivityResult resumes with requestPermissionAndSet.
                        if (canWriteSettings())
                            requestPermissionAndSet(REQUEST_SET_RINGTONE, menuItemIndex);
                        else
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, menuItemIndex);
                    }
                    break;
                case 2:		// Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestPermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
                        else
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, menuItemIndex);
                    }
                    break;
                case 3:		// Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestPermissionAndSet(REQUEST_SET_ALARM_SOUND, menuItemIndex);
                        else
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, menuItemIndex);
                    }
                    break;
                case 4:		// Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String txt = buildNowPlayingText(audioItem);
                                if (txt.length() == 0)
                                    txt = getString(R.string.listening_to, StationNames.getLabel(this, mediaSourceId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:		// Track info
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null) {
                            pendingInfoItem = selectedAudioItem;
                            // Showing the progress dialog is what starts the fetch:
                            // onPrepareDialog reads pendingInfoItem and launches the matching info
                            // task.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Play-then-download applies only to cacheable items that are not live streams. It
                // builds a PendingIntent that will start the audio service on this track, with the
                // playlist id, the manager's action prefix and the title when present, plus a
                // second PendingIntent that reloads the playlist JSON. Each PendingIntent takes
                // its own request code from RequestCodes.next().
                case 11:
                    // Play, then download in the background.
                    Intent playIntent;
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null && selectedAudioItem.isCacheable() && !selectedAudioItem.type.isLiveStream()) {
                            int requestCode1 = RequestCodes.next();
                            Playlist fixedPlaylist = playlist;
                            final String title = selectedAudioItem.title;
                            PendingIntent loadPlaylistIntent;
                            playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null,
                                    Radio78152.this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                                    PLAYER_TYPE);
                            if (fixedPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                        fixedPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio78152_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                            Intent loadPlaylistServiceIntent = Radio78152_PlaylistManager
                                    .createLoadIntent(this, "Radio78152_playlist.json");
                            loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadPlaylistServiceIntent, 0);
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode1, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is queued directly
                                // with the play PendingIntent; otherwise the cache service is
                                // started with a DOWNLOAD intent that carries the same
                                // PendingIntent as its autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(selectedAudioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // Start the cache service with the download request.
                                    final Intent intent = new Intent(
                                            "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                            selectedAudioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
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
                // Download only: the same cacheability and live-stream rules as group 11, with
                // AUTOPLAY false when the cache service has to be started by intent.
                case 12:	// Download
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null && selectedAudioItem.isCacheable() && !selectedAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedAudioItem.uri);
                            } else {
                                playIntent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.uri);
                        }
                    }
                    break;
                case 14:	// Play now
                case 15:	// Play track
                    // Start the playlist with the selected item.
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here and stop in group 17 act only when the chosen row is the current
                // track of the list the service plays; any other row, or an unbound service, is
                // ignored.
                case 16:	// Pause now
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItemIndex);
                        if (sameList) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setResumePending(false);
                            final Intent intent = new Intent(
                                    audioService.getActionPause(), null, Radio78152.this, audioService
                                    .getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:	// Stop now
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItemIndex);
                        if (sameList) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setResumePending(false);
                            final Intent intent = new Intent(
                                    audioService.getActionStop(), null, Radio78152.this, audioService
                                    .getClass());
                            startService(intent);
                        }
                    }
                    break;
                // When the chosen row is the playing track, the player is released first, then the
                // row's cache size is set to 0; for other rows the size is set directly. Both
                // paths need the audio service bound, and the list is redrawn only when the cache
                // service took a write.
                case 18:	// Clear cache
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuItemIndex);
                        if (sameList) {
                            // Stop first so we're no longer locking any files.
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                // Then clear the cache.
                                audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                                updated = true;
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the bound cache service, or, when it is not connected, starts the
                // cache service with a DELETE intent carrying the uri.
                case 19:	// Delete cache
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(menuItemIndex);
                        if (selectedAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedAudioItem.uri);
                            } else {
                                playIntent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                startService(playIntent);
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
     * Builds "title (album, artist, year)" from the non-empty parts, adds a shareable uri after a
     * space, and wraps the result in the listening_to string. For example, title "Song", artist
     * "Band" and year "1999" with no album give "Song (Band, 1999)". Without a title the uri alone
     * is used, and a null item gives listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String txt = "";
        if (audioItem != null) {
            String song = audioItem.title;
            if (song != null && song.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean displayAlbum = album != null && album.length() > 0 ? true : false;
                boolean displayArtist = artist != null && artist.length() > 0 ? true : false;
                boolean displayYear = year != null && year.length() > 0 ? true : false;
                txt = song;
                if (displayAlbum || displayArtist || displayYear) {
                    txt += " (";
                    if (displayAlbum) {
                        txt += album;
                        if (displayArtist)
                            txt += ", " + artist;
                        if (displayYear)
                            txt += ", " + year;
                    } else if (displayArtist) {
                        txt += artist;
                        if (displayYear)
                            txt += ", " + year;
                    } else if (displayYear) {
                        txt += year;
                    }
                    txt += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (txt.length() > 0)
                        txt += " ";
                    txt += audioItem.uri;
                }
            } else {
                String streamUri = audioItem.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    txt = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, txt);
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * instance state and the receiver's no_track comparisons.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily and cached; the same view also hosts progressRunnable's
     * posts and the blinker's visibility changes.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The current index moves even without a bound service, but the item comes from the adapter,
     * so nothing plays when the adapter is missing or has no row at that position. With the
     * service bound, it receives this playlist and a play intent carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // Make sure we mark this service as current before playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getActionPlay(), null,
                        Radio78152.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
                startService(intent);
                // Clear the title view so the status text gets refreshed.
                trackTitleView = null;
                // A service that was started but is not bound is bound with the same play intent;
                // onServiceConnected then refreshes the UI instead of this method.
                if (!serviceBound) {
                    // The service was started but we're not bound.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only with a bound service whose list isSamePlaylist as this activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                ? true : false;
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount makes setAsSound refuse with the
     * no-external-storage toast.
     */
    private static boolean isStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 the method returns true without asking; from 23 on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The action is stored before asking, because the answer only comes back in onActivityResult.
     * OK opens the system write-settings screen for this package; the negative button shares the
     * same listener and clears the pending pair, as does cancelling the dialog.
     */
    private void requestWriteSettingsAndSet(final int typeToSet, final int trackIndex) {
        // Queue up the command so we can get back here after the user allows/denies.
        pendingRequestCode = typeToSet;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }


    /**
     * Three outcomes: with storage access already granted, setAsSound runs at once and the pending
     * pair is cleared; when a rationale is due, a confirm dialog whose OK issues the request with
     * pendingRequestCode is shown; otherwise the request goes out directly with typeToSet as its
     * code. Both request paths end in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestPermissionAndSet(final int typeToSet, final int trackIndex) {
        // Queue up the command so we can get back here after the user allows/denies.
        pendingRequestCode = typeToSet;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio78152.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Radio78152.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio78152.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeToSet);
            }
        } else {
            // We already have permission.
            switch (typeToSet) {
                // Each request code maps to a RingtoneManager type; any other value sets nothing
                // but still clears the pending pair below.
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // No pending action at this point.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: mounted storage, a loaded playlist, a valid item, not a live stream,
     * and a phone radio for ringtones; each failure shows its own toast and stops. When all pass,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int selectedItem, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selectedItem)) {
                    audioItem = playlist.getItem(selectedItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Don't bother trying to set it to the ringtone if we don't have a phone
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    final Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, such as in an empty
     * list, together with the player state name and current track index when a playlist exists.
     * These go into the activity's own preferences, not the named audio file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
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
     * Scrolls the list back to the saved position.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives row 0, the top of the list.
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * Keys match the ones onCreate reads back. The description's scroll offset is taken from the
     * live ScrollView only while the info dialog is showing; otherwise the last stored
     * trackInfoScrollY is kept in the field but not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", isTrackInfoShowing);
        if (isTrackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private Toast toast = null;

    /**
     * One Toast is created lazily and reused with new text, so a second message replaces the one
     * on screen instead of waiting behind it.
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
     * Binds the audio service unless a bind is done or pending, then registers the three local
     * receivers, each only when its field is null, and refreshes the UI from whatever service
     * state is available. onStop sets each receiver field back to null, so the next onStart
     * registers fresh instances.
     */
    @Override
    public void onStart() {
        super.onStart();
        podcastPlayMode = PodcastPreferences.getPlayerMode(this);
        // Bind the service if it was started.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START",
                    null, Radio78152.this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                    PLAYER_TYPE);
            // BIND_AUTO_CREATE creates the service if it is not running, so starting this screen
            // is enough to bring the audio service up.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Listen to the broadcasts sent from the audio service.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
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
            // Listen to the broadcasts sent from the ringtone service.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listen to the broadcasts sent from the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds and clears both bind flags, unregisters the receivers, stops the progress ticks and
     * the blinking, and drops the cached title view and seek bar so the next start looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio78152_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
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
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so callers switch on which (BUTTON_POSITIVE
     * versus anything else); the cancel listener covers dismissing the dialog without pressing
     * either button.
     */
    private void showConfirmDialog(final String message,
           final DialogInterface.OnClickListener clickListener,
           final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        final int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private final static String ACTION_EXPAND_PLAYLIST =
        "net.mivorio.dev260045.app406796.Radio78152.PlaylistManager.action.EXPAND";

    /**
     * Seeds the manager with a builder-made playlist carrying this screen's path, type, modes and
     * id, then starts the EXPAND action with the four string-array resource ids and the JSON file
     * name. SAVE_AFTER_EXPANDING is set to true. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        final Intent expandPlaylistIntent = new Intent(
                Radio78152.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Radio78152_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = TRACK_SOURCE_PATH + "/radio_playlist_26";
        pb.type = Playlist.PlaylistType.AUTOMATIC;
        pb.playOrder = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.id = getClass().getName();
        Radio78152_PlaylistManager.setCurrentPlaylist(pb.build());
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78152_track_files);
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78152_track_titles);
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio78152_track_descriptions);
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78152_track_types);
        expandPlaylistIntent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78152_playlist.json");
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the list into the existing one, then
     * scrolls to the saved row. Without a recycler view nothing happens at all.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            final int layoutid = R.layout.audio_list_row_radio78152;

            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                playlist, layoutid);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            // The list is kept in the adapter so all we have to do is swap
            // out the references.
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // With the service bound, a pending auto-play is consumed here: the requested track, or
        // track 0 when autoPlayPending is set, starts only when the service is stopped, or paused
        // on a different list, so a service that is playing is left alone. autoPlayTrack is
        // cleared whether or not it played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Play the track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                // Start the first track if autoplay enabled.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Play the track.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, the request is kept in refreshing and
     * replayed there; with the item present the action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            // Start it once the menu item is available.
            refreshing = true;
        }
    }

    /**
     * refreshing is cleared even without a menu item, so a stopped refresh is not replayed when
     * the menu is built later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; its OK button and cancel both clear isTrackInfoShowing.
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            isTrackInfoShowing = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isTrackInfoShowing = false;
                        }
                    }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a fetch task is recorded: it cancels the task, drops
                // the pending item and removes the dialog, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Reached from the info tasks' completion listeners and the asset error path. The task fields
     * are cleared at once, and the dialog switch is posted to the handler created with the
     * activity. Artist, album and year are always blanked here, so onPrepareDialog hides those
     * sections.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata md) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String txt;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // empty() is compared by reference, so only that exact instance counts as
                    // having no metadata. With metadata the server title follows the item title
                    // after a blank line.
                    if (md != null && md != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (md.getServerTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + md.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero md.status picks the online string; listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        txt = getString(md.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                md.currentListeners, md.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners,
                                md.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners,
                                md.maxListeners) + eol
                                + getString(
                                R.string.metadata_bitrate, md.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        txt = "";
                    }
                    trackInfoShoutcast = txt;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    isTrackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs every time a managed dialog is shown, so its contents are rebuilt from the fields each
     * time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each section below, artist, album, year, Shoutcast and description, is shown
                // with its heading and divider only when its text is non-empty; otherwise all
                // three views are GONE. The title falls back to track_has_no_title.
                if (!isTrackInfoShowing || trackInfoView == null) {
                    // Not ready to show
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; scrolling straight away would be limited by the not
                            // yet laid out content.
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

            // For live streams, StreamInfoTask2 runs only when isNewHtml reports a uri different
            // from lastHtml; otherwise the dialog shows at once with empty metadata. Other items
            // use AssetInfoTask for assets and StreamInfoTask for the rest, and each task reports
            // through showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingInfoItem != null) {
                    final AudioItem item =
                        pendingInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingInfoItem = item;

                            // A page that could not be read completes with StreamMetadata.empty().
                            final StreamInfoTask2.OnCompleteListener listener = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(StreamMetadata md) {
                                    showTrackInfo(item, md);
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            infoTask = streamInfoTask;
                            // Launch the download.
                            streamInfoTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        final AssetInfoTask.OnCompleteListener listener = new AssetInfoTask.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata md) {
                                showTrackInfo(item, md);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                // With folder "tracks" and uri "a.mp3" the asset opened is
                                // "tracks/a.mp3"; a null or empty folder leaves the uri as it is.
                                String assetName = item.uri;
                                // Prepend the asset path if needed.
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    assetName = assetPath + "/" + assetName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted call instead of staying up.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null location different from lastHtml; a null location never counts as new.
     */
    private boolean isNewHtml(String location) {
        return location != null && !location.equals(lastHtml);
    }

    /**
     * The share item is kept as an action icon when showShareAction is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set; its reference goes into
     * refreshItem, and a refresh requested earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            final MenuItem menuItem = menu.findItem(R.id.refresh);
            refreshItem = menuItem;
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Returns true for the items it handles. The shuffle items apply the mode but leave handled
     * false, so they also reach the superclass; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                String strToast = "";
                if (strToast.length() == 0) {
                    strToast = getString(R.string.no_current_track);
                }
                Toast.makeText(this, strToast, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers the service's now-playing text when it has a track, skipping
            // the no_track text, and adds the current item's shareable uri; without a service
            // track it uses the playlist's current item. An empty result falls back to the station
            // label.
            case R.id.share:
                String txt = "";
                if (audioService != null && audioService.hasTrack()) {
                    String song = audioService.getNowPlayingText();
                    if (song != null && song.length() > 0 &&
                            !song.equals(getString(R.string.no_track))) {
                        txt = getString(R.string.listening_to, song);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (txt.length() > 0)
                            txt += " ";
                        txt += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    txt = buildNowPlayingText(audioItem);
                }
                if (txt.length() == 0)
                    txt = getString(R.string.listening_to, StationNames.getLabel(this, mediaSourceId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled is true even when the service is not bound, so the item is consumed either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getActionStop(), null, Radio78152.this, audioService
                            .getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here, and the grant is read from canWriteSettings
     * rather than from resultCode. A grant resumes the queued action through
     * requestPermissionAndSet, which may still ask for storage access.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Nothing more we can do
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type queued in requestPermissionAndSet. A grant runs
     * setAsSound on pendingTrackIndex; an empty result array from a cancelled request, or a
     * denial, does nothing. The pending pair is cleared after every code, including the ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // No pending request any more.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 means the text color of the toolbar theme is used. Without a
     * toolbar_theme attribute, toolbarColor keeps its previous value. Play, pause, stop and both
     * texts are tinted.
     */
    private void applyThemeColor(int swatchColor) {
        // -1 takes the theme path; when no toolbar_theme attribute is found, toolbarColor keeps
        // its previous value.
        if (swatchColor == -1) {
            // Use the toolbar theme's color.
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                swatchColor = ThemeUtils.getForegroundColor(themedContext);
                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }
        // toolbarTextColor starts equal to toolbarColor and is replaced by
        // ThemeUtils.getBackgroundColor when a toolbar theme exists; only toolbarColor is applied
        // to the views below.
        toolbarTextColor = toolbarColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            toolbarTextColor = ThemeUtils.getBackgroundColor(themedContext, toolbarColor);
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A mainColor of -1 leaves the controls' background as it was. textColor is passed on
     * unchanged, so a -1 there makes applyThemeColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        if (mainColor != -1) {
            accentColor = mainColor;
            LinearLayout element = (LinearLayout) findViewById(R.id.music_controls);
            if (element != null) {
                element.setBackgroundColor(accentColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int accentColor;
}
