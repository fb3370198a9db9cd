/*
 * Soundboard variant of AudioService that supplies its own action strings, notification and
 * service type codes, and a transient, duckable audio-focus policy. Commands arrive through
 * onStartCommand, which maps each action string to a playback method of the base class. The
 * noisy-audio receiver is registered in onCreate and unregistered in onDestroy, and it feeds a
 * PAUSE intent into that same path. Focus changes update the shared focusState field, using an
 * AudioFocusRequest on Android O and later and an int focus-gain request before that.
 */
package net.mivorio.dev260045.app406796;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Catches ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, and pauses
	 * by calling onStartCommand directly instead of starting the service. The intent also carries
	 * an IGNORE_PAUSE_IF_STOPPED extra set to true.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				final Intent pauseIntent = new Intent(getActionPause(), null, context, AudioService.class);
				pauseIntent.putExtra("net.mivorio.dev260045.app406796.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	final int getNotificationType() {
		return 1;
	}

	@Override
	final int getServiceType() {
		return 2;
	}

	@Override
	final void play(Intent intent) {
		// If a sound is already playing and the player supports SEEK_TO, it is moved back to
		// position 0 before the base play handles the intent.
		if (state == PlaybackState.Playing && adManager != null && adManager.isSupported(Player.Action.SEEK_TO)) {
			adManager.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public final String getActionPlay() {
		return "net.mivorio.dev260045.app406796.soundboard.action.PLAY";
	}

	@Override
	public final String getActionPause() {
		return "net.mivorio.dev260045.app406796.soundboard.action.PAUSE";
	}

	@Override
	public final String getActionStop() {
		return "net.mivorio.dev260045.app406796.soundboard.action.STOP";
	}

	@Override
	public final String getActionNext() {
		return "net.mivorio.dev260045.app406796.soundboard.action.SKIP";
	}

	@Override
	public final String getActionPrevious() {
		return "net.mivorio.dev260045.app406796.soundboard.action.REWIND";
	}

	/**
	 * Built lazily by getFocusRequest and reused afterwards, so every request on O and later
	 * shares the same listener and attributes.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	final AudioFocusRequest getFocusRequest() {
		if (focusRequest == null) {
			// Transient, duckable focus with setWillPauseWhenDucked(true) has the system report
			// ducking to focusManager instead of lowering the volume itself, and a delayed focus
			// gain is accepted.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusManager)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void onFocusGained() {
		// Only a SUSPENDED state is promoted to ACTIVE, and only when the request succeeds. A null
		// focusManager or a failed request leaves focusState unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.SUSPENDED && focusManager != null) {
				if (focusManager.requestFocus(getFocusRequest())) {
					focusState = FocusState.ACTIVE;
				}
			}
		} else {
			if (focusState == FocusState.SUSPENDED && focusManager != null) {
				if (focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					focusState = FocusState.ACTIVE;
				}
			}
		}
	}

	@Override
	final void onFocusLost() {
		// Mirrors onFocusGained: a state other than SUSPENDED becomes SUSPENDED only after
		// focusManager.requestFocus returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.SUSPENDED && focusManager != null) {
				if (focusManager.requestFocus(getFocusRequest())) {
					focusState = FocusState.SUSPENDED;
				}
			}
		} else {
			if (focusState != FocusState.SUSPENDED && focusManager != null) {
				if (focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					focusState = FocusState.SUSPENDED;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Any exception from registering is swallowed, so a failure leaves the service running
		// without pauses on noisy audio.
		try {
			this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (final Exception ignored) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering is guarded the same way, so a receiver that was never registered cannot
		// make onDestroy throw.
		try {
			this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
		} catch (final Exception ignored) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Once the MediaPlayer is prepared, the state becomes Playing and the notification text is
		// rebuilt as the title followed by the localized playing label in parentheses.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent is ignored and an unknown action falls through. START_NOT_STICKY keeps the
		// system from recreating the service after it is killed.
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app406796.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("net.mivorio.dev260045.app406796.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				resumeIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Each playback callback from the base class is overridden with an empty body, so these events
	 * cause no extra work in this service.
	 */
	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackError() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void onTrackChanged(final String track) {
	}

	@Override
	protected final void onTrackProgress(final String track, final long progress) {
	}
}
