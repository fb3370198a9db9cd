/*
 * Tests how Radio78086's playlist manager chooses between the saved playlist file and the server's
 * playlist. A first start expands the station's playlist and saves it, a fresh file is loaded with
 * the server down, and a file two days old is expanded again. The toolbar refresh fetches anew, or
 * keeps the shown list when the server has gone. save() and read() go through
 * Playlist.PlaylistLoader on the same app-private file the manager uses, and the server's station
 * playlist is swapped with setPlaylist.
 */
package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio78086's playlist through its PlaylistManager, as the Launcher starts the station. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "Radio78086_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private RadioServer server;
	private Launcher launcher;

	@Before
	public void startServer() throws Exception {
		server = RadioServer.start(8765);
	}

	@After
	public void stop() {
		if (launcher != null) {
			// The activity is destroyed first, while the server is still up, so its lifecycle runs
			// as usual.
			launcher.controller.pause().stop().destroy();
		}
		server.stop();
	}

	private String title(int row) {
		return ((TextView) launcher.row(row).findViewById(R.id.row_title)).getText().toString();
	}

	private int rows() {
		return ((RecyclerView) launcher.view("recycler")).getAdapter().getItemCount();
	}

	/** Chooses the refresh item as the toolbar does, without running the manager yet. */
	private MenuItem refresh() {
		// Runs the refresh handler only; the manager's work waits for the next pump, so the
		// returned item can still be seen expanded.
		launcher.optionsMenu().performIdentifierAction(R.id.refresh, 0);
		return launcher.optionsMenu().findItem(R.id.refresh);
	}

	/** Writes the playlist file with one track, as a save does. */
	private File save(String title) throws Exception {
		// One track, in the parallel arrays of URIs, titles, descriptions and types, written under
		// the station's class name.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Radio78086.class.getName(), "Radio78086/radio_playlist_0")
				.addTracks(new String[] {"http://localhost:8765/files/track3.wav"}, new String[] {title}, new String[] {""},
						new String[] {"file"}).build()).write(app, FILE);
		// The file itself, so a test can change its modified time.
		return app.getFileStreamPath(FILE);
	}

	private static Playlist read(Application app) throws Exception {
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, FILE);
		return loader.read(app);
	}

	@Test
	public void firstStartExpandsAndSaves() throws Exception {
		launcher = Launcher.start(Radio78086.class);
		// Row 5 reads "Track 2" only after the server's playlist has been expanded into the list.
		assertEquals("Track 2", title(5));
		// All six items were saved to the file.
		assertEquals(6, read(app).size());
	}

	@Test
	public void freshFileIsLoadedWithoutFetching() throws Exception {
		save("Saved track");
		// With the server stopped before the start, the rows can only come from the file.
		server.stop();
		launcher = Launcher.start(Radio78086.class);
		assertEquals("Saved track", title(0));
		assertEquals(1, rows());
	}

	@Test
	public void staleFileIsExpandedAgain() throws Exception {
		// Two days back: 2 × 86400000 ms = 172800000 ms before now.
		save("Saved track").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		launcher = Launcher.start(Radio78086.class);
		assertEquals("Track 2", title(5));
	}

	@Test
	public void refreshShowsTheChangedServerPlaylist() {
		launcher = Launcher.start(Radio78086.class);
		// A server playlist with one new track, set after the first expansion.
		server.setPlaylist("Radio78086", "#EXTM3U\n#EXTINF:2,New track\nhttp://localhost:8765/files/track3.wav\n");
		final MenuItem item = refresh();
		// Expanded between the handler and the pump, and collapsed again once the manager is done.
		assertTrue(item.isActionViewExpanded());
		launcher.pump();
		assertFalse(item.isActionViewExpanded());
		assertEquals("New track", title(3));
		// The refreshed list has 4 rows, with the new track at row 3.
		assertEquals(4, rows());
	}

	@Test
	public void refreshWithTheServerStoppedKeepsTheList() {
		launcher = Launcher.start(Radio78086.class);
		server.stop();
		final MenuItem item = refresh();
		launcher.pump();
		assertFalse(item.isActionViewExpanded());
		// The failure is only kept as a saved status; the rows stay as they were.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio78086_PlaylistManager.readStatus(app));
		assertEquals("Track 2", title(5));
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
		// Row 5 is Track 2, which starts playing.
		launcher = Launcher.start(Radio78086.class).act("row 5");
		server.setPlaylist("Radio78086", "#EXTM3U\n#EXTINF:2,Track 2\nhttp://localhost:8765/files/track2.wav\n"
				+ "#EXTINF:2,Track 3\nhttp://localhost:8765/files/track3.wav\n");
		// After the refresh, next moves from the playing track within the new list, which gives
		// Track 3.
		launcher.act("menu refresh").act("click next");
		assertEquals("Track 3", launcher.service(AudioService.class).getCurrentItem().title);
	}

	@Test
	public void expansionKeepsTheOtherEntriesAndTheFileKeepsTheirKinds() throws Exception {
		// The server lists a live entry by a relative path and a file by a full URL.
		server.setPlaylist("Radio78086", "#EXTM3U\n#EXTINF:-1,On air\n/Radio78086/live\n#EXTINF:2,Track 3\nhttp://localhost:8765/files/track3.wav\n");
		final Playlist expanded = new Playlist.PlaylistBuilder(app).loadResources(app, R.array.Radio78086_track_files,
				R.array.Radio78086_track_titles, R.array.Radio78086_track_descriptions, R.array.Radio78086_track_types).build();
		new Playlist.PlaylistLoader(expanded).write(app, FILE);
		final Playlist read = read(app);
		final List<String> items = new ArrayList<>();
		for (int i = 0; i < read.size(); i++) {
			items.add(read.getItem(i).type + " " + read.getItem(i).uri);
		}
		// The relative path comes back resolved against the server, and each entry keeps its kind:
		// LIVE, FILE or ASSET.
		assertEquals("[LIVE http://localhost:8765/Radio78086/live, FILE http://localhost:8765/files/track1.wav, ASSET tone1.wav, "
				+ "LIVE http://localhost:8765/Radio78086/live, FILE http://localhost:8765/files/track3.wav]", items.toString());
		// The written and re-read playlist equals the expanded one.
		assertTrue(expanded.isEqualTo(read));
	}
}
