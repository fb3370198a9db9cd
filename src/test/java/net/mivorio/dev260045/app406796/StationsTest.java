package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Every station other than Radio78086 (issues 9 to 14), started through its launcher intent, plays
 * a track from a row tap; those with an expandable entry then expand a changed playlist on refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Arrays.asList(new Object[][] {
				{Radio187203.class, true}, {Radio247977.class, false}, {Radio247978.class, true},
				{Radio247979.class, false}, {Radio247980.class, true}, {Radio78087.class, false},
				{Radio78089.class, true}, {Radio78090.class, false}, {Radio78092.class, true},
				{Radio78094.class, false}, {Radio78095.class, true}, {Radio78097.class, false},
				{Radio78098.class, true}, {Radio78099.class, false}, {Radio78100.class, true},
				{Radio78101.class, false}, {Radio78103.class, false}, {Radio78125.class, true},
				{Radio78126.class, true}, {Radio78127.class, false}, {Radio78128.class, true},
				{Radio78129.class, false}, {Radio78131.class, false}, {Radio78132.class, true},
				{Radio78134.class, true}, {Radio78138.class, false}, {Radio78141.class, true},
				{Radio78142.class, false}, {Radio78143.class, true}, {Radio78145.class, false},
				{Radio78146.class, true}, {Radio78148.class, false}, {Radio78152.class, false},
				{Radio78153.class, true}, {Radio78154.class, false}, {Radio78155.class, true}});
	}

	private final Class<?> station;
	/** Whether the station's data holds an expandable entry, its row 3. */
	private final boolean expandable;

	public StationsTest(Class<?> station, boolean expandable) {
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
	public void rowTapPlaysTrackAndRefreshExpands() throws Exception {
		final Launcher launcher = Launcher.start(station);
		launcher.act("row 1");
		// the controls show the remote file's title while it plays, with pause in place of play
		assertEquals(launcher.screenText(), "Track 1", ((TextView) launcher.view("track_title")).getText().toString());
		assertTrue(launcher.view("pause").isShown());
		assertFalse(launcher.view("play").isShown());
		if (expandable) {
			server.setPlaylist(station.getSimpleName(), "#EXTM3U\n#EXTINF:2,Track 3\nhttp://localhost:8765/files/track3.wav\n");
			launcher.act("menu refresh");
			assertEquals("Track 3", ((TextView) launcher.row(3).findViewById(R.id.row_title)).getText().toString());
		}
	}
}
