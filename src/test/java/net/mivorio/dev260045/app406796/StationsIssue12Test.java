package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The stations of issue 12, each started through its launcher intent, play a track from a row tap;
 * those with an expandable entry expand it again on refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsIssue12Test {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Arrays.asList(new Object[][] {
				{Radio78126.class, true}, {Radio78127.class, false}, {Radio78128.class, true},
				{Radio78129.class, false}, {Radio78131.class, false}, {Radio78132.class, true}});
	}

	private final Class<?> station;
	/** Whether the station's data holds an expandable entry, its row 3. */
	private final boolean expandable;

	public StationsIssue12Test(Class<?> station, boolean expandable) {
		this.station = station;
		this.expandable = expandable;
	}

	private RadioServer server;

	@Before
	public void startServer() throws Exception {
		server = RadioServer.start(8765);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void rowTapPlaysTrack() throws Exception {
		final Launcher launcher = Launcher.start(station);
		launcher.act("row 1");
		// the controls show the remote file's title while it plays, with pause in place of play
		assertEquals(launcher.screenText(), "Track 1", ((TextView) launcher.view("track_title")).getText().toString());
		assertTrue(launcher.view("pause").isShown());
		assertFalse(launcher.view("play").isShown());
	}

	@Test
	public void refreshExpandsChangedPlaylist() throws Exception {
		assumeTrue(expandable);
		final Launcher launcher = Launcher.start(station);
		server.setPlaylist(station.getSimpleName(), "#EXTM3U\n#EXTINF:2,Track 3\nhttp://localhost:8765/files/track3.wav\n");
		launcher.act("menu refresh");
		assertEquals("Track 3", ((TextView) launcher.row(3).findViewById(R.id.row_title)).getText().toString());
	}
}
