package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void startShowsTracks() {
		final Launcher launcher = Launcher.start(Radio78086.class);
		assertEquals("Radio 78086 Live", rowTitle(launcher, 0));
		assertEquals("Tone 1", rowTitle(launcher, 2));
	}
}
