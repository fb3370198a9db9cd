/*
 * Runs playback for one playlist at a time. onStartCommand sends each action to play, pause, stop,
 * skip or rewind. play picks a URL, a playlist that must first be loaded, or a playlist index, and
 * playSource builds a new MediaPlayer that prepares asynchronously, after which PlayerEvents
 * starts it. Every state change goes through setPlaybackState, which updates the playlist and
 * sends STATE_CHANGED, and the notification follows the state. Audio focus is requested before
 * loading or resuming and given up on a user pause or stop; a focus loss pauses and sets
 * resumePending. The static instance lets playlist managers on worker threads pass playlists in
 * through the main-thread handler.
 */
package net.mivorio.dev260045.app406796;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer in the background. Activities bind to it, hand it
 * their playlist, send it the intents named by getActionPlay/Pause/Stop/Next/Previous and follow
 * its local broadcasts:
 * STATE_CHANGED (extra.STATE = a PlaybackState name, extra.PLAYER_TYPE = playerType),
 * POSITION_CHANGED (extra.SEEK_POSITION, seconds), NOW_PLAYING_TEXT_CHANGED
 * (extra.NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR (extra.ERROR_MESSAGE), all with category
 * DEFAULT. While a track is loaded, a notification offers play or pause, and stop.
 */
public class AudioService extends Service {
	/**
	 * The constant names are sent as the STATE extra, so renaming one changes what clients
	 * receive.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * SUSPENDED while another app holds the audio focus that this service lost.
	 */
	enum FocusState {
		ACTIVE, SUSPENDED
	}

	/**
	 * The prepared media player, for what subclasses may do to it directly.
	 */
	static final class Player {
		enum Action {
			SEEK_TO
		}

		private final MediaPlayer mediaPlayer;
		private final boolean seekable;

		Player(MediaPlayer mediaPlayer, boolean seekable) {
			this.mediaPlayer = mediaPlayer;
			this.seekable = seekable;
		}

		/**
		 * SEEK_TO is supported except on a live stream, which has no position to go back to.
		 */
		boolean isSupported(Action action) {
			return (action == Action.SEEK_TO) && seekable;
		}

		void seekTo(int millis) {
			mediaPlayer.seekTo(millis);
		}
	}

	/**
	 * Requests and gives up the audio focus, and tells the service when it gains or loses it.
	 * Every call returns true when the audio manager granted it.
	 */
	final class FocusManager implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Looked up when the FocusManager is built, which onCreate does once the service has its
		 * context.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * The pre-O form registers this object as the listener, and abandonFocus() passes the same
		 * object to release it.
		 */
		boolean requestFocus(int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				onFocusGained();
			} else {
				onFocusLost();
			}
		}
	}

	/**
	 * Starts a prepared track before onPrepared runs, and passes the player's other events on.
	 */
	private final class PlayerEvents implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// currentItem is null for a URL played on its own, so such a URL counts as seekable.
			// adManager is set before onPrepared so that overrides of onPrepared can use it.
			adManager = new Player(mp, (currentItem == null) || !currentItem.type.isLiveStream());
			// Started before the service's onPrepared, so the Playing broadcast goes out only once
			// the track really runs.
			mp.start();
			AudioService.this.onPrepared(mp);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onPlaybackCompleted();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The player is released first, so clients already see Stopped when ERROR arrives.
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion, which would advance the playlist.
			releasePlayer();
			onPlaybackError();
			return true;
		}

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// After a seek, clients get the new position in seconds.
			onTrackProgress(currentUri, getPosition());
		}
	}

	private static final String EXTRA = "net.mivorio.dev260045.app406796.extra.";
	private static final String BROADCAST = "net.mivorio.dev260045.app406796.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The running service, for the playlist managers' static calls; read and written on the main
	 * thread only.
	 */
	private static AudioService instance;

	/**
	 * Changed only through setPlaybackState, which keeps the playlist and the clients in step.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/**
	 * The player of the current track once it is prepared, null before.
	 */
	Player adManager;
	FocusManager focusManager;
	FocusState focusState = FocusState.ACTIVE;
	/**
	 * The kind of client the service plays for (3 = radio), sent with every state broadcast. It
	 * starts as getServiceType() and is set by clients and by PLAYER_TYPE extras.
	 */
	int playerType;

	/**
	 * Null while no track is loaded; playSource replaces it and freePlayer releases it.
	 */
	private MediaPlayer mediaPlayer;
	private final PlayerEvents playerEvents = new PlayerEvents();
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * What the player plays: a URL, or an asset path (folder + "/" + uri).
	 */
	private String currentUri;
	/**
	 * Set for each source and kept after a stop.
	 */
	private boolean streaming;
	private String title = "";
	private String nowPlayingText = "";
	private String notificationText = "";
	/**
	 * Set when a focus loss paused playback, so that regaining the focus resumes it; clients clear
	 * it when they take over.
	 */
	private boolean resumePending;
	private AudioFocusRequest focusRequest;
	/**
	 * A play request for a playlist the service does not hold waits here until its manager has
	 * loaded it.
	 */
	private String pendingPlaylistId;
	/**
	 * Always 0 or more, because play clamps it.
	 */
	private int pendingTrackIndex;

	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Android sends this broadcast when audio output is about to move to the speaker, for
			// example when headphones are unplugged; pauseIfPlaying then also gives up the focus.
			pauseIfPlaying();
		}
	};

	/**
	 * A playlist manager has read a playlist (null when it could not); called on the manager's
	 * worker thread. On the main thread, the service takes it to play the track that waited for
	 * it, or, as a new copy of the playlist it holds, keeps its current track selected in it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Posted to the main thread so that instance, playlist and the pending fields are only
		// touched there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ((instance != null) && (loaded != null)) {
					instance.takePlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded a playlist; it passes the expanded playlist, and calls on
	 * its worker thread. A stopped service lets go of its copy of that playlist, so the
	 * next client hands over the expanded one; a service that plays keeps its copy until then.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ((instance != null) && (instance.state == PlaybackState.Stopped) && expanded.isSamePlaylist(instance.playlist)) {
					instance.playlist = null;
				}
			}
		});
	}

	/**
	 * Plays the track that waited for this playlist; or takes a new copy of the playlist it holds,
	 * with its current item selected there (looked up as an item, then by uri) and its state.
	 */
	private void takePlaylist(Playlist loaded) {
		// A playlist that a play request waited for takes priority and starts its track at once.
		if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			playlist = loaded;
			playIndex(pendingTrackIndex);
		} else if ((loaded != playlist) && loaded.isSamePlaylist(playlist)) {
			int index = -1;
			if (currentItem != null) {
				index = loaded.indexOf(currentItem);
				if (index == -1) {
					// The uri lookup catches a track whose title or kind changed in the new copy,
					// which makes indexOf miss it.
					index = loaded.indexOfUri(currentItem.uri);
				}
			}
			if (loaded.isValidIndex(index)) {
				loaded.setCurrentIndex(index);
			}
			// The new copy gets the service's state so that its rows show the track as playing or
			// paused.
			loaded.playerState = state;
			playlist = loaded;
		}
	}

	public String getActionPlay() {
		return "net.mivorio.dev260045.app406796.audio.action.PLAY";
	}

	public String getActionPause() {
		return "net.mivorio.dev260045.app406796.audio.action.PAUSE";
	}

	public String getActionStop() {
		return "net.mivorio.dev260045.app406796.audio.action.STOP";
	}

	public String getActionNext() {
		return "net.mivorio.dev260045.app406796.audio.action.NEXT";
	}

	public String getActionPrevious() {
		return "net.mivorio.dev260045.app406796.audio.action.PREVIOUS";
	}

	/**
	 * The id of this service's notification.
	 */
	int getNotificationType() {
		return 2;
	}

	/**
	 * The player type this service starts with (3 = radio).
	 */
	int getServiceType() {
		return 3;
	}

	public final Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Holds the playlist that play requests, next and previous refer to.
	 */
	public final void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public final Playlist.ShuffleMode getPlayOrder() {
		return (playlist != null) ? playlist.playOrder : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public final void setResumePending(boolean resumePending) {
		this.resumePending = resumePending;
	}

	public final PlaybackState getState() {
		return state;
	}

	public final boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public final boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public final boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a track is loaded: preparing, playing or paused.
	 */
	public final boolean hasTrack() {
		return state != PlaybackState.Stopped;
	}

	/**
	 * True when the current track comes over the network rather than from the app's assets.
	 */
	public final boolean isStreaming() {
		return streaming;
	}

	/**
	 * The playlist item being played; null for a URL played on its own. It stays after a stop.
	 */
	public final AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title; it stays after a stop.
	 */
	final String getTitle() {
		return title;
	}

	/**
	 * What the screen shows as playing: the track's title while one is loaded, else "".
	 */
	public final String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Position in the track in seconds, -1 while no track is playing or paused.
	 */
	public final int getPosition() {
		// The player reports milliseconds, so the division truncates, for example 125900 ms
		// becomes 125. While preparing, the player has no position, so -1 is returned.
		if ((mediaPlayer != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
			return mediaPlayer.getCurrentPosition() / 1000;
		}
		return -1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else, so static calls posted from now on reach this service.
		instance = this;
		playerType = getServiceType();
		focusManager = new FocusManager();
		// On Android O and later, a notification must name an existing channel. IMPORTANCE_LOW
		// shows it without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Registered on the application context, and onDestroy unregisters it from the same
		// context, as it must.
		getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public void onDestroy() {
		getApplicationContext().unregisterReceiver(noisyReceiver);
		// releasePlayer sends a final Stopped broadcast if a track was loaded.
		releasePlayer();
		giveUpFocus();
		// The check keeps a newer instance, if one exists, from being cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * The bind intent's PLAYER_TYPE extra names the client.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The current value is the default, so a bind without the extra keeps the type as it was.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getActionPlay().equals(action)) {
				play(intent);
			} else if (getActionPause().equals(action)) {
				pause(true);
			} else if (getActionStop().equals(action)) {
				stop();
			} else if (getActionNext().equals(action)) {
				skip();
			} else if (getActionPrevious().equals(action)) {
				// Unknown actions are ignored, but the service is still running afterwards.
				rewind();
			}
		}
		// After being killed, the service is not recreated with a null intent; only new start
		// requests bring it back.
		return START_NOT_STICKY;
	}

	/**
	 * Plays what the intent asks for: its data URL; or, for a playlist the service does not hold
	 * (PLAYLIST_ID), the TRACK_INDEX once PLAYLIST_LOAD_INTENT has loaded it; or the TRACK_INDEX of
	 * the playlist (-1, no current track, plays the first). Without an index it resumes the loaded
	 * track. The track already loaded resumes instead of starting again.
	 */
	void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A data URL wins over any playlist extras in the same intent.
		if (intent.getData() != null) {
			playUrl(intent);
		} else if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			// A negative index becomes 0, for example -1 plays the first track once the playlist
			// arrives.
			pendingTrackIndex = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
			final String waitingTitle = intent.getStringExtra(EXTRA + "TITLE");
			if (waitingTitle != null) {
				// The waiting title is shown at once, while the state stays as it was until the
				// track really starts.
				nowPlayingText = waitingTitle;
				onTrackChanged(waitingTitle);
			}
			try {
				((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
			} catch (PendingIntent.CanceledException e) {
				// When the load intent can no longer be sent, the pending request is dropped, so a
				// later load of that playlist does not start playback by surprise.
				pendingPlaylistId = null;
			}
		} else if (intent.hasExtra(EXTRA + "TRACK_INDEX") || (mediaPlayer == null)) {
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
			playIndex(Math.max(index, 0));
		} else {
			resume();
		}
	}

	/**
	 * Plays the intent's data URL on its own, titled by its TITLE extra or the URL's last segment.
	 */
	void playUrl(Intent intent) {
		final Uri uri = intent.getData();
		final String urlTitle = intent.getStringExtra(EXTRA + "TITLE");
		currentItem = null;
		playSource(uri.toString(), false, (urlTitle != null) ? urlTitle : uri.getLastPathSegment());
	}

	private void playIndex(int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			// The index is moved before the source is loaded, so it changes even when playSource
			// later gives up for lack of focus.
			playlist.setCurrentIndex(index);
			currentItem = item;
			// An asset plays from the playlist's folder, for example folder "f" and uri "a.mp3"
			// give "f/a.mp3"; other kinds play their uri as given.
			playSource(item.isAsset() ? (playlist.folder + "/" + item.uri) : item.uri, item.isAsset(), item.title);
		}
	}

	/**
	 * Resumes the source when it is the one loaded; otherwise loads it into a new player, which
	 * starts it once prepared. Nothing plays without the audio focus.
	 */
	private void playSource(String uri, boolean asset, String trackTitle) {
		// The same source with a loaded player resumes instead of restarting, for example when its
		// row is tapped again; while it is still preparing, resume does nothing.
		if (uri.equals(currentUri) && (mediaPlayer != null)) {
			resume();
			return;
		}
		// Without the focus, the current player and state are left as they were.
		if (!takeFocus()) {
			return;
		}
		// freePlayer does not report Stopped, so when one track follows another, clients see
		// Preparing directly instead of Stopped in between.
		freePlayer();
		currentUri = uri;
		streaming = !asset;
		title = trackTitle;
		mediaPlayer = new MediaPlayer();
		// setAudioAttributes exists only from Lollipop on; older devices use the stream type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(getAudioAttributes());
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		// A partial wake lock keeps the CPU running while the screen is off and the track plays.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(playerEvents);
		mediaPlayer.setOnCompletionListener(playerEvents);
		mediaPlayer.setOnErrorListener(playerEvents);
		mediaPlayer.setOnSeekCompleteListener(playerEvents);
		try {
			if (asset) {
				final AssetFileDescriptor fd = getAssets().openFd(uri);
				// openFd only works for assets stored uncompressed; otherwise it throws an
				// IOException, which ends in onPlaybackError.
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer does not need the descriptor after setDataSource returns, so it is
				// closed at once.
				fd.close();
			} else {
				mediaPlayer.setDataSource(uri);
			}
			// Returns at once; PlayerEvents.onPrepared starts the track later on the main thread,
			// so a network stream does not block the service.
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			// The new player is dropped, and a track that was loaded before is reported Stopped.
			releasePlayer();
			onPlaybackError();
			return;
		}
		// These run only after loading has begun, so a failed load never announces the new title.
		nowPlayingText = trackTitle;
		onTrackChanged(trackTitle);
		setPlaybackState(PlaybackState.Preparing);
		setNotificationText(trackTitle + " (" + getString(R.string.audio_notification_preparing) + ")");
		updateNotification();
	}

	private void resume() {
		// A player that is still preparing cannot be started, so resume waits for onPrepared to do
		// it.
		if ((mediaPlayer != null) && (state != PlaybackState.Preparing) && takeFocus()) {
			mediaPlayer.start();
			setPlaybackState(PlaybackState.Playing);
			onPlaybackResumed();
		}
	}

	/**
	 * Pauses a playing track; a track still loading is stopped instead. A pause asked for by the
	 * user gives up the audio focus; one caused by a focus loss keeps listening for its return.
	 */
	void pause(boolean abandonFocus) {
		if (state == PlaybackState.Playing) {
			mediaPlayer.pause();
			setPlaybackState(PlaybackState.Paused);
			// Clients get the position the track paused at.
			onTrackProgress(currentUri, getPosition());
			onPlaybackPaused();
		} else if (state == PlaybackState.Preparing) {
			// A player that is still preparing cannot be paused, so it is released and reported
			// Stopped.
			releasePlayer();
		}
		if (abandonFocus) {
			giveUpFocus();
		}
	}

	void pauseIfPlaying() {
		if (state == PlaybackState.Playing) {
			pause(true);
		}
	}

	void resumeIfPaused(Intent intent) {
		if (state == PlaybackState.Paused) {
			play(intent);
		}
	}

	/**
	 * Plays the next track of the playlist.
	 */
	void skip() {
		// Nothing changes when moveToNext reports false.
		if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			playIndex(playlist.getCurrentIndex());
		}
	}

	/**
	 * Plays the previous track of the playlist.
	 */
	void rewind() {
		if (playlist != null) {
			// Whatever index results is played. If it is the track already loaded, playSource
			// resumes it rather than restarting it.
			playlist.moveToPrevious();
			playIndex(playlist.getCurrentIndex());
		}
	}

	/**
	 * Stops playback for good: the player is released, the focus given up and the service may end.
	 */
	void stop() {
		releasePlayer();
		giveUpFocus();
		// A client still bound keeps the service alive after stopSelf; it ends once they all
		// unbind.
		stopSelf();
	}

	/**
	 * Releases the player, for example before the playing file is deleted, and reports Stopped.
	 */
	public final void releasePlayer() {
		freePlayer();
		// The check means that repeated releases send no extra Stopped broadcasts.
		if (state != PlaybackState.Stopped) {
			nowPlayingText = "";
			onTrackChanged("");
			setPlaybackState(PlaybackState.Stopped);
			updateNotification();
		}
	}

	private void freePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared in every case, because the Player wraps the MediaPlayer that was just released.
		adManager = null;
	}

	/**
	 * Sets the state, copies it into the playlist for its rows and broadcasts STATE_CHANGED.
	 */
	final void setPlaybackState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendLocalBroadcast(intent);
	}

	/**
	 * The track is prepared and has started.
	 */
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	/**
	 * Called when a track has played to its end: the playlist moves on by its play order and
	 * repeat mode, or playback stops at its end.
	 */
	protected void onPlaybackCompleted() {
		// When the playlist cannot advance, for example at its end with no repeat, stop also gives
		// up the focus.
		if ((playlist != null) && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
			playIndex(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * Called after the player failed and was released; broadcasts ERROR.
	 */
	protected void onPlaybackError() {
		final Intent intent = new Intent(BROADCAST + "ERROR");
		// The title is still that of the failed track, since a failure does not clear it.
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getTitle()));
		sendLocalBroadcast(intent);
	}

	protected void onPlaybackPaused() {
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		updateNotification();
	}

	protected void onPlaybackResumed() {
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	/**
	 * Called when the now-playing text changes with the track; broadcasts NOW_PLAYING_TEXT_CHANGED
	 * and TRACK_CHANGED.
	 */
	protected void onTrackChanged(final String track) {
		final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", track);
		sendLocalBroadcast(intent);
		sendLocalBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
	}

	/**
	 * Called when the position jumps (pause, seek); broadcasts POSITION_CHANGED in seconds.
	 */
	protected void onTrackProgress(final String track, final long progress) {
		final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		// The position was computed as an int in getPosition, so the cast loses nothing; -1 means
		// no position.
		intent.putExtra(EXTRA + "SEEK_POSITION", (int) progress);
		sendLocalBroadcast(intent);
	}

	private void sendLocalBroadcast(Intent intent) {
		// Every broadcast gets category DEFAULT, so receiver filters must list that category for
		// the intents to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	final void setNotificationText(String text) {
		notificationText = text;
	}

	/**
	 * Shows the notification with the track and the play or pause action and stop, keeping the
	 * service in the foreground; once stopped, it is removed.
	 */
	final void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// Removes the notification as well as leaving the foreground.
			stopForeground(true);
			return;
		}
		final boolean paused = (state == PlaybackState.Paused);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(notificationText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.audio_action_play : R.string.audio_action_pause),
						getServiceIntent(paused ? getActionPlay() : getActionPause()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop),
						getServiceIntent(getActionStop()));
		// Each call replaces the notification that has the same id and keeps the service in the
		// foreground.
		startForeground(getNotificationType(), builder.build());
	}

	private PendingIntent getServiceIntent(String action) {
		// All actions share request code 0, yet they get separate PendingIntents because their
		// intents differ in action.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
	}

	final AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	AudioFocusRequest getFocusRequest() {
		// Built once and reused, because abandoning the focus must pass the same request object
		// that requested it.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusManager)
					.build();
		}
		return focusRequest;
	}

	private boolean takeFocus() {
		final boolean granted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			granted = focusManager.requestFocus(getFocusRequest());
		} else {
			granted = focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
		}
		if (granted) {
			// A denied request leaves focusState as it was.
			focusState = FocusState.ACTIVE;
		}
		return granted;
	}

	private void giveUpFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			focusManager.abandonFocus(getFocusRequest());
		} else {
			focusManager.abandonFocus();
		}
	}

	/**
	 * The focus came back: playback that a focus loss paused resumes.
	 */
	void onFocusGained() {
		// A gain that follows no loss, such as the answer to a fresh request, does nothing.
		if (focusState == FocusState.SUSPENDED) {
			focusState = FocusState.ACTIVE;
			if (resumePending) {
				resumePending = false;
				resume();
			}
		}
	}

	/**
	 * Another app took the focus: playback pauses until it comes back.
	 */
	void onFocusLost() {
		// The state becomes SUSPENDED even when nothing plays, but resumePending is set only for
		// playback that was running, so a later gain resumes only that.
		focusState = FocusState.SUSPENDED;
		if (state == PlaybackState.Playing) {
			pause(false);
			resumePending = true;
		}
	}
}
