/*
 * The one test runs once for each station class listed in stations(), with a fresh RadioServer on
 * port 8765 each time. It starts the station through its launcher intent and taps row 1, then
 * checks that the controls show the playing title. Next it replaces that station's playlist on the
 * server and triggers the refresh menu item. Finally it reads the title of row 3.
 */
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
 * Every station other than Radio78086, started through its launcher intent, plays
 * a track from a row tap, then expands a changed playlist on refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {

	/**
	 * Because of "{0}", each run is named after its station class, so a failure shows which
	 * station broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Arrays.asList(new Object[][] {
				{Radio187203.class}, {Radio247977.class}, {Radio247978.class},
				{Radio247979.class}, {Radio247980.class}, {Radio78087.class},
				{Radio78089.class}, {Radio78090.class}, {Radio78092.class},
				{Radio78094.class}, {Radio78095.class}, {Radio78097.class},
				{Radio78098.class}, {Radio78099.class}, {Radio78100.class},
				{Radio78101.class}, {Radio78103.class}, {Radio78125.class},
				{Radio78126.class}, {Radio78127.class}, {Radio78128.class},
				{Radio78129.class}, {Radio78131.class}, {Radio78132.class},
				{Radio78134.class}, {Radio78138.class}, {Radio78141.class},
				{Radio78142.class}, {Radio78143.class}, {Radio78145.class},
				{Radio78146.class}, {Radio78148.class}, {Radio78152.class},
				{Radio78153.class}, {Radio78154.class}, {Radio78155.class}});
	}

	private final Class<?> station;

	public StationsTest(Class<?> station) {
		this.station = station;
	}

	private RadioServer server;

	@Before
	public void startServer() throws Exception {
		server = RadioServer.start(8765);
	}

	@After
	public void stopServer() {
		// Freeing the port here lets the next parameter's startServer bind 8765 again.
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
		// The server looks playlists up by the class's simple name, the same name as in
		// /playlists/<Station>.m3u. The replacement holds just one entry, Track 3.
		server.setPlaylist(station.getSimpleName(), "#EXTM3U\n#EXTINF:2,Track 3\nhttp://localhost:8765/files/track3.wav\n");
		launcher.act("menu refresh");
		assertEquals("Track 3", ((TextView) launcher.row(3).findViewById(R.id.row_title)).getText().toString());
	}
}
