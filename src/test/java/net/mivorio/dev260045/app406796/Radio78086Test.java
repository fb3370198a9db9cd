/*
 * Tests the Radio78086 station end to end through the Launcher: its list rows, the playback
 * controls and what they show, the repeat and shuffle modes, sharing, and the track info dialog.
 * The dialog is checked for live, file and asset entries and with the server down. Some tests call
 * classes directly instead: Playlist.moveToNext's mode rules, SoundboardService through
 * onStartCommand, and StreamMetadata's parsing of a status line. Playback time is moved on through
 * the main looper's clock with later(), while trackInfo waits in real time for its fetch.
 */
package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Radio78086's jobs, through the screen as the Launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class Radio78086Test {
	private RadioServer server;

	@Before
	public void startServer() throws Exception {
		server = RadioServer.start(8765);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static String rowTitle(Launcher launcher, int n) {
		return ((TextView) launcher.row(n).findViewById(R.id.row_title)).getText().toString();
	}

	private static String playing(Launcher launcher) {
		return ((TextView) launcher.view("track_title")).getText().toString();
	}

	/** Lets the main looper's clock run on by ms, as the player's and the blinker's time does. */
	private static Launcher later(Launcher launcher, long ms) {
		// Moves the clock on and runs what falls due, then pumps so services and readers catch up.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		return launcher.pump();
	}

	/** Chooses "Track info" on a row and returns the texts of the dialog that ends the fetch. */
	private static String trackInfo(Launcher launcher, int row) throws Exception {
		// The long press opens the row's context menu, and its "Track info" item starts the fetch.
		launcher.act("longpress " + row).act("context Track info");
		// Waits up to 100 × 50 ms = 5 s of real time for the dialog titled "Track info".
		for (int i = 0; i < 100 && !launcher.screenText().contains("-- dialog\nTrack info\n"); i++) {
			launcher.sleep(50);
		}
		final String text = launcher.screenText();
		// Only the dialog part of the screen text is returned.
		return text.substring(text.indexOf("-- dialog\n"));
	}

	@Test
	public void startShowsTracks() {
		final Launcher launcher = Launcher.start(Radio78086.class);
		// Row 0 is the live stream; row 2 is the bundled tone.
		assertEquals("Radio 78086 Live", rowTitle(launcher, 0));
		assertEquals("Tone 1", rowTitle(launcher, 2));
	}

	@Test
	public void playPauseStop() throws Exception {
		final Launcher launcher = Launcher.start(Radio78086.class).act("row 1");
		assertEquals("Track 1", playing(launcher));
		assertTrue(launcher.service(AudioService.class).isPlaying());
		assertTrue(launcher.view("pause").isShown() && !launcher.view("play").isShown());
		// A paused time blinks: hidden 500 ms after the pause, shown again 500 ms later.
		later(launcher.act("click pause"), 500);
		assertTrue(launcher.view("play").isShown() && !launcher.view("time_current").isShown());
		later(launcher, 500);
		assertTrue(launcher.view("time_current").isShown());
		launcher.act("click stop");
		assertTrue(launcher.view("play").isShown() && !launcher.view("pause").isShown());
		// Stop releases the track as well as the buttons' state.
		assertFalse(launcher.service(AudioService.class).hasTrack());
	}

	@Test
	public void advanceByMode() throws Exception {
		// Repeat is switched on before Track 1 plays.
		final Launcher launcher = Launcher.start(Radio78086.class).act("click indicator_repeat").act("row 1");
		// 31 s is past the 30 s every non-live source lasts in the Launcher, so Track 1 has ended
		// and, with repeat on, started again instead of moving on.
		later(launcher, 31000);
		assertEquals("Track 1", playing(launcher));
		assertTrue(launcher.service(AudioService.class).getPosition() < 2);
		// Two clicks switch shuffle on and off again, as the toast confirms.
		launcher.act("click indicator_shuffle").act("click indicator_shuffle");
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// Next is a manual step, so it moves to the following row, Tone 1, despite repeat.
		assertEquals("Tone 1", playing(launcher.act("click next")));
	}

	@Test
	public void moveToNextFollowsModes() {
		final Playlist playlist = new Playlist.PlaylistBuilder("id", "path").addTracks(new String[] {"a", "b", "c"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
		// Index 2 is the last of three tracks.
		playlist.setCurrentIndex(2);
		// A completion at the end with no repeat stops there; a manual next wraps to 0.
		assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
		assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.playOrder = Playlist.ShuffleMode.SHUFFLE;
		// From index 0, shuffle visits 1 and 2 once each on completion, then has nothing left
		// until ALL_TRACKS lets it go on.
		final Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(Set.of(1, 2), visited);
		assertFalse(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void shareSendsWhatPlays() throws Exception {
		final Launcher launcher = Launcher.start(Radio78086.class).act("row 1").act("menu share");
		// The share menu starts an ACTION_SEND carrying "Listening to", the title and the URI.
		final Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 1 http://localhost:8765/files/track1.wav", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundboardPlaysUrl() {
		// Every source lasts 5000 ms in this test; the service is built directly, without the
		// Launcher.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		final Intent play = new Intent("net.mivorio.dev260045.app406796.soundboard.action.PLAY",
				Uri.parse("http://localhost:8765/files/track2.wav"), RuntimeEnvironment.getApplication(), SoundboardService.class);
		final SoundboardService service = Robolectric.buildService(SoundboardService.class, play).create().get();
		service.onStartCommand(play, 0, 1);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		// The now-playing text is the last segment of the URI.
		assertEquals("track2.wav", service.getNowPlayingText());
		// paused at 2 s and resumed there, a play request while it plays starts it again from 0
		service.onStartCommand(new Intent("net.mivorio.dev260045.app406796.soundboard.action.PAUSE"), 0, 2);
		service.onStartCommand(play, 0, 3);
		service.onStartCommand(play, 0, 4);
		ShadowLooper.idleMainLooper();
		assertEquals(0, service.getPosition());
		// focus lost for a while and given back is requested again, not abandoned
		final ShadowAudioManager audio = shadowOf(service.getSystemService(AudioManager.class));
		service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// The request made after the transient loss, to tell whether the gain makes a new one.
		final Object lastRequest = audio.getLastAudioFocusRequest();
		service.focusManager.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertNotSame(lastRequest, audio.getLastAudioFocusRequest());
	}

	@Test
	public void trackInfoLive() throws Exception {
		// The half second lets the player's reader connect, so the server counts this test as one
		// listener.
		final Launcher launcher = Launcher.start(Radio78086.class).act("row 0").sleep(500);
		final String info = trackInfo(launcher, 0);
		// The server's title starts with "Test tone", and its status follows as lines.
		assertTrue(info, info.contains("Radio 78086 Live\n\nTest tone "));
		assertTrue(info, info.contains("Online\nListeners: 1 (unique 1)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps\n"));
	}

	@Test
	public void trackInfoServerUnreachable() throws Exception {
		final Launcher launcher = Launcher.start(Radio78086.class);
		server.stop();
		// With the server down, the dialog keeps only the description: no status lines.
		assertEquals("-- dialog\nTrack info\nRadio 78086 Live\nDescription\nThe station's live stream\nOK\n", trackInfo(launcher, 0));
	}

	@Test
	public void trackInfoFile() throws Exception {
		assertEquals("-- dialog\nTrack info\nTrack 1\nDescription\nA file from the station's server\nOK\n",
				trackInfo(Launcher.start(Radio78086.class), 1));
	}

	@Test
	public void trackInfoAsset() throws Exception {
		assertEquals("-- dialog\nTrack info\nTone 1\nDescription\nA one-second tone that comes with the app\nOK\n",
				trackInfo(Launcher.start(Radio78086.class), 2));
	}

	@Test
	public void statusLineParsing() {
		// Comma-separated values, with the title taken from the seventh field on, commas included;
		// the fifth value, 4, is the unique listeners.
		final StreamMetadata metadata = new StreamMetadata("2,1,3,32,4,128,Song, with commas");
		assertEquals(4, metadata.uniqueListeners);
		assertEquals("Song, with commas", metadata.getServerTitle());
		// Text that is not a status line, such as a page, is rejected.
		assertThrows(IllegalArgumentException.class, () -> new StreamMetadata("Not audioThis page is not an audio stream."));
		// A value that is not a number, here "x" in the third field, is rejected too.
		assertThrows(IllegalArgumentException.class, () -> new StreamMetadata("1,1,x,32,1,128,Song"));
	}
}
