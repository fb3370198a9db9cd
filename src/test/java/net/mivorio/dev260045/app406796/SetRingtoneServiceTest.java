/*
 * Each test runs SetRingtoneService through the intent setAsSound builds, then checks what the
 * service wrote through Robolectric's resolver and settings. Before each test, a RadioServer
 * starts on port 8765. The resolver's output stream for the first audio entry is pointed at
 * copied, and a local receiver listens for the service's two result actions. After the service has
 * run, a test reads three things: the broadcast action kept in result, the ContentValues of the
 * first insert, and the default sound URI for the chosen type.
 */
package net.mivorio.dev260045.app406796;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService through its intent as setItemAsSound builds it. Robolectric's content
 * resolver and settings stand in for MediaStore and the device's default sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The prefix that the extra keys and the broadcast actions share; the receiver strips it, so P
	 * + "RINGTONE_SET" leaves "RINGTONE_SET" in result.
	 */
	private static final String P = "net.mivorio.dev260045.app406796.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** What is written into the first MediaStore entry made. */
	private final ByteArrayOutputStream copied = new ByteArrayOutputStream();
	/**
	 * The tests compare the stored default sound with this id-1 entry, so they expect the
	 * service's single insert to yield this URI.
	 */
	private final Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
	/**
	 * Stays null if the service broadcasts nothing, so an assertEquals on it then fails rather
	 * than passing.
	 */
	private String result;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			result = intent.getAction().substring(P.length());
		}
	};
	private RadioServer server;

	@Before
	public void start() throws Exception {
		// The port must match the one in the URL of remoteFileBecomesTheAlarmSound.
		server = RadioServer.start(8765);
		// Whatever the service writes through openOutputStream on entry collects in copied, which
		// the byte comparisons read.
		shadowOf(app.getContentResolver()).registerOutputStream(entry, copied);
		final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// A filter that lists CATEGORY_DEFAULT also matches broadcasts carrying that category;
		// broadcasts with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stop() {
		// Stopping the server frees port 8765 for the next test's start.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop();
	}

	/** Sets the item of Radio78086's playlist as the sound of the type; returns the new MediaStore entry. */
	private ContentValues setAsSound(AudioItem item, int type) {
		// The folder together with the item's name gives the asset path, so "tone1.wav" is read
		// from Radio78086/radio_playlist_0/tone1.wav.
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "Radio78086/radio_playlist_0").putExtra(P + "RINGTONE_TYPE", type));
		new Launcher().pump();
		// Null when nothing was inserted, as with a missing asset; when there were several
		// inserts, only the first is returned.
		return shadowOf(app.getContentResolver()).getInsertStatements().isEmpty() ? null
				: shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
	}

	/**
	 * Try-with-resources closes the stream even when reading throws.
	 */
	private static byte[] bytes(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void assetBecomesTheRingtone() throws Exception {
		final ContentValues values = setAsSound(new AudioItem("tone1.wav", "Tone 1", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals("RINGTONE_SET", result);
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("Ringtones", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// Expects the exact asset bytes, not a re-encoded copy.
		assertArrayEquals(bytes(app.getAssets().open("Radio78086/radio_playlist_0/tone1.wav")), copied.toByteArray());
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void remoteFileBecomesTheAlarmSound() throws Exception {
		final String url = "http://localhost:8765/files/track2.wav";
		final ContentValues values = setAsSound(new AudioItem(url, "Track 2", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
		assertEquals("RINGTONE_SET", result);
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals("Alarms", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		// The server builds track2.wav the same way on every request, so fetching it again gives
		// the bytes the service should have copied.
		assertArrayEquals(bytes(new URL(url).openStream()), copied.toByteArray());
		assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingAssetBroadcastsError() {
		// A missing asset must leave no entry behind, send ERROR, and keep the default
		// notification sound unset.
		assertNull(setAsSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("ERROR", result);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
