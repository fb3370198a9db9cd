/*
 * Runs playlist requests one at a time on a background service thread: loading a stored playlist,
 * expanding the current playlist with tracks from resource string arrays, and saving a playlist.
 * onHandleIntent dispatches on the intent action. Loads go through loadPlaylist and
 * broadcastPlaylist, expansion builds a new playlist from the static currentPlaylist, and saves
 * write a playlist through savePlaylist. Each outcome is reported as a local broadcast. Every
 * status change goes through setStatus, which updates the field and commits it to shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. Cancel requests are caught in onStartCommand, which flags the running loader or
 * expander and stops the service while work may still be in progress.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio187203_PlaylistManager extends IntentService
{
	/**
	 * Preference file holding the last status under the key "STATUS". putStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio187203.PlaylistManager";

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio187203.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = "net.mivorio.dev260045.app406796.Radio187203.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_FOUND = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so it outlives a single service instance. A successful load or expand broadcast sets
	 * it, and so does setCurrentPlaylist; the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Never reset once a cancel request sets it, so any later load or expand handled by the same
	 * service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Its name travels as EXTRA_STATUS in the error and not-found broadcasts, so receivers learn
	 * why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio187203_PlaylistManager()
	{
		super("Radio187203_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio187203_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60 * 60 * 24);

				// A null filename is reported without a filename extra, because broadcastError
				// adds only non-null values.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// A result is broadcast only if no cancel arrived, the loader is not cancelled and
					// no expander was cancelled. Otherwise the load is reported as cancelled.
					if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) &&
							((playlistExpander == null) || (!playlistExpander.isCancelled())))
					{
						if (playlist != null)
						{
							broadcastPlaylist(filename, playlist);
						}
						else
						{
							// Reached when nothing was cancelled but no playlist was read, so the
							// status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadPlaylist.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_FOUND);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(Radio187203_PlaylistManager.EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(Radio187203_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						// This overwrites whatever status loadPlaylist left, including FRESH if
						// the cancel arrived after the read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// Read into a local once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist part way through expansion.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedId = unexpanded.id;

				int filesId = intent.getIntExtra(EXTRA_FILES, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
				int infosId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
				String saveTo = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set, savePlaylist
				// still runs and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					playlist = null;
					return;
				}
				else if (unexpanded == null)
				{
					playlist = null;
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The new builder keeps the current playlist's id, name, category,
						// summary, description and format, and takes its tracks from the four
						// resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] infos = resources.getStringArray(infosId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							playlistExpander.category = unexpanded.category;
							playlistExpander.summary = unexpanded.summary;
							playlistExpander.description = unexpanded.description;
							playlistExpander.format = unexpanded.format;
							playlist = playlistExpander.addTracks(files, titles, infos, trackTypes).build();
						} else {
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}

				// Expander cancellation is checked first, so a build cancelled part way is
				// reported as cancelled even if it returned a playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast. broadcastExpanded also makes the
					// result the new currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, saveTo);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current. If there is none, or the filename is null or
				// empty, savePlaylist ends with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{

			}
		}
	}

	/**
	 * Opens the file with a fresh loader and compares the loader's timestamp with maxAge; the
	 * playlist is read only when it is fresh. For example, with maxAge 86,400,000 and a timestamp
	 * 90,000,000 ms in the past, the age exceeds the limit, the status becomes STALE and the
	 * result is null. A timestamp in the future gives a negative age and is stale unless maxAge is
	 * 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before open so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// When the loader is cancelled but has not failed, no status is set here and
				// LOADING remains; the caller then reports CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long age = now - playlistLoader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so this handler must come
				// first to report NOT_FOUND rather than a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so any component can ask without reaching the service. If no
	 * status was ever written, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}

		return status;
	}

	/**
	 * Stores the playlist as currentPlaylist before sending, so receivers that get only its id can
	 * fetch it with getCurrentPlaylist.
	 */
	private void broadcastPlaylist(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Carries the current status, which tells receivers both which operation ended and how. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the status is stored before setStatus returns and the next
	 * step runs.
	 */
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader for writing. A null playlist, a null or empty filename, or an
	 * IOException each lead to ERROR_SAVING and an error broadcast. The loader is kept in
	 * playlistLoader, where onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preference, so the broadcasts that follow read the same value
	 * that getStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expansion can end with a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be ready before any broadcast; IntentService calls onCreate before it delivers
		// intents to onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running loader is cancelled unless a save is under way, so a write in
		// progress is not cut off when the service stops.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				((playlistLoader.isPending()) || (playlistLoader.isRunning())))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null) &&
				((playlistExpander.isRunning()) || (playlistExpander.isPending())))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, instead of waiting in the queue
		// behind the current work. The intent is still passed to super, so it also reaches
		// onHandleIntent, where its branch does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
