/*
 * Tests AudioCacheService by starting it with intents through a Launcher host, which delivers each
 * start to the service and runs the main looper until all is idle. It also listens for the
 * service's local broadcasts, so the tests compare files on disk, the service's answers and the
 * exact sequence of broadcasts. Each test gets its own RadioServer on port 8765 serving the track.
 * Teardown stops the service and pumps before the receiver and the server go.
 */
package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService through its intents, as Android hands them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Common prefix of the service's actions, broadcasts and extras.
	 */
	private static final String P = "net.mivorio.dev260045.app406796.";
	private static final String TRACK = "http://localhost:8765/files/track1.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Launcher host = new Launcher();
	/** The AudioCache broadcasts heard, by name. */
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Records only the suffix, so "P + AudioCache.broadcast.SAVED" is kept as "SAVED" and
			// a whole run reads like "[DOWNLOADED, SAVED, LOADED]".
			heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
		}
	};
	private RadioServer server;

	@Before
	public void start() throws Exception {
		// A fresh server per test, stopped in stop(), so a test that stops it cannot affect the
		// next one.
		server = RadioServer.start(8765);
		final IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are heard; anything else the service sends never reaches the
		// list.
		for (String action : new String[] {"DOWNLOADED", "SAVED", "LOADED", "DELETED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stop() {
		// The service's own receivers go with it, or later tests would hear it too.
		app.stopService(new Intent(app, AudioCacheService.class));
		// stopService only files a request; the pump carries it out, so onDestroy runs while the
		// receiver is still registered.
		host.pump();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	/** Starts the service with an action and extras (name, value, ...); returns it when all is done. */
	private AudioCacheService send(String action, String... extras) {
		// The action name is expanded with the prefix, e.g. "DOWNLOAD" becomes P +
		// "AudioCache.action.DOWNLOAD".
		final Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// Extras come in name/value pairs; an odd count reads past the end of the array on the
		// last name.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
		}
		app.startService(intent);
		// Returns only after the host has handed the intent over and everything is idle; null if
		// the service has stopped by then.
		return host.pump().service(AudioCacheService.class);
	}

	private File[] cachedFiles(AudioCacheService service) {
		final File[] files = new File(service.getCacheDirectory()).listFiles();
		// listFiles gives null when the cache directory does not exist yet, which counts as no
		// files.
		return files == null ? new File[0] : files;
	}

	@Test
	public void downloadSaveAndLoad() {
		final String path = send("DOWNLOAD", "FROM_URI", TRACK).getFilePath(TRACK);
		// More than 1000 bytes proves real audio was written, not an empty placeholder.
		assertTrue(new File(path).length() > 1000);
		// a download of a file already cached leaves the foreground again
		assertTrue(shadowOf(send("DOWNLOAD", "FROM_URI", TRACK)).isForegroundStopped());
		send("SET_ITEM", "FROM_URI", TRACK, "STATUS", "PLAYING");
		send("SAVE_CACHE", "FILENAME", "cache.map");
		// Stops and destroys the instance, so the LOAD_CACHE below runs in a new one and can only
		// know the entry from the saved file.
		app.stopService(new Intent(app, AudioCacheService.class));
		host.pump();
		final AudioCacheService service = send("LOAD_CACHE", "FILENAME", "cache.map");
		// The second DOWNLOAD and SET_ITEM broadcast nothing: one DOWNLOADED only.
		assertEquals("[DOWNLOADED, SAVED, LOADED]", heard.toString());
		assertTrue(service.isDownloaded(TRACK));
		assertEquals(path, service.getFilePath(TRACK));
		assertEquals(CacheItem.CacheState.PLAYING, service.getCacheItem(TRACK).state);
	}

	@Test
	public void deleteRemovesTheFileAndItsEntry() throws Exception {
		final String path = send("DOWNLOAD", "FROM_URI", TRACK).getFilePath(TRACK);
		final AudioCacheService service = send("DELETE", "FROM_URI", TRACK);
		// Deleting may finish later than the pump; waits up to 100 × 10 ms = 1 s of real time for
		// DELETED, with services and the looper running meanwhile.
		for (int i = 0; i < 100 && !heard.contains("DELETED"); i++) {
			host.sleep(10);
		}
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(TRACK));
	}

	@Test
	public void failedDownloadsBroadcastErrorAndLeaveNoFile() {
		// One URL answers with a page that is not audio; the other names port 1, where nothing
		// listens, so the connection fails.
		for (String uri : new String[] {"http://localhost:8765/notaudio.html", "http://localhost:1/files/track1.wav"}) {
			// After each failure the cache directory must hold no file, not even a partial one.
			assertEquals(0, cachedFiles(send("DOWNLOAD", "FROM_URI", uri)).length);
		}
		assertEquals("[ERROR, ERROR]", heard.toString());
	}
}
