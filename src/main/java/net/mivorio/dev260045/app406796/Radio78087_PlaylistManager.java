/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress in a status that is held in a
 * field and also written to private SharedPreferences. A successful load puts the playlist in a
 * static slot through broadcastLoaded. Expand builds a new playlist from that slot plus four
 * string-array resources, replaces the slot with it and can then save it, while save writes
 * whatever the slot holds. Cancel requests are handled in onStartCommand so they reach the loader
 * or builder the worker is using, and static helpers let other components read the stored status.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78087_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78087.PlaylistManager.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public static final String PREFERENCE_NAME = "net.mivorio.dev260045.app406796.Radio78087.PlaylistManager";

	private static final String STATUS_NAME = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness check
	 * and accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio78087_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Fields written by onStartCommand or onDestroy on the main thread and read by the worker
	 * thread in onHandleIntent are volatile so each thread sees the other's writes.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with callers of getLoadedPlaylist; it is the input for both EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	public Radio78087_PlaylistManager()
	{
		super("Radio78087_PlaylistManager");
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * loader or builder of the request the worker is busy with instead of waiting behind it. The
	 * cancel intent is still handed to super and queued, where onHandleIntent matches no branch
	 * for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to 86,400,000 ms, one day; createLoadIntent
				// always supplies 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING with
				// an error broadcast.
				if(filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel flag or a cancelled loader discards the result, even a non-null one, and
					// reports CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						// Besides broadcasting, broadcastLoaded stores the playlist as the loaded
						// one that EXPAND and SAVE later read.
						broadcastLoaded(playlist, filename);
					}
					else
						broadcastLoadFailed(filename);
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if(loadedPlaylist != null)
				{
					// The id is copied before building so every later error broadcast can name the
					// source playlist.
					final String loadedPlaylistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag plus a filename that is not the empty
					// string; a null filename still passes this test and then ends in ERROR_SAVING
					// inside savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if(cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if(loadedPlaylist != null)
					{
						final Resources res = getResources();
						if(res != null)
						{
							// Stored in the field rather than a local so a CANCEL arriving during
							// addTracks or build can reach it; the four resource ids default to 0
							// when their extras are absent.
							builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if(builder != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is carried over from the loaded playlist; only the
								// tracks come from the resource arrays.
								builder.category = loadedPlaylist.category;
								builder.summary = loadedPlaylist.summary;
								builder.description = loadedPlaylist.description;
								builder.format = loadedPlaylist.format;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As on the load path, a cancelled builder wins over any playlist it may have
					// produced.
					if(builder != null && builder.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if(expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastExpanded replaces the loaded
						// playlist with the expanded one, and only then does the optional save run
						// on the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever the static slot holds now; an empty slot or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * savePlaylist reuses the loader field for writing, so while the status is SAVING the loader
	 * is not marked cancelled and the write can finish; a pending or running builder is cancelled
	 * in every case.
	 */
	@Override
	public void onDestroy()
	{
		// Playlist saving is left running.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if(playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Carries the status loadPlaylist left behind, such as NOT_FOUND or STALE, so receivers can
	 * tell why nothing was loaded.
	 */
	private void broadcastLoadFailed(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio78087_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Radio78087_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio78087_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional; the status name is always included.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio78087_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(Radio78087_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(Radio78087_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on every failure. It sets FRESH, NOT_FOUND, STALE or ERROR_LOADING, but leaves
	 * the status unchanged if the loader ends up cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus error = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before open, so age is measured from when the request began.
				// Example: now 100,000,000 and timestamp 20,000,000 give age 80,000,000, within
				// 86,400,000, so the file is read; a timestamp later than now gives a negative
				// age, treated as stale unless maxAge is 0 or less.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);

				if(!loader.hasFailed())
				{
					if(!loader.isCancelled())
					{
						final long age = now - loader.timestamp;
						if(maxAge <= 0L || (age >= 0L && age <= maxAge))
						{
							playlist = loader.read(this);
							// FRESH is set even if read returns null, in which case onHandleIntent
							// broadcasts a load failure.
							updateStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else
							error = PlaylistStatus.STALE;
					}
				}
				else if(!loader.isCancelled())
					error = PlaylistStatus.ERROR_LOADING;
			}
			catch(FileNotFoundException x)
			{
				error = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException x)
			{
				x.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
		}
		// UNKNOWN here means no error was recorded, either because loading succeeded or because
		// the loader was cancelled, so FRESH or LOADING stays as already set.
		if(error != PlaylistStatus.UNKNOWN)
			updateStatus(error);
		return playlist;
	}

	/**
	 * Any path that does not complete a write, whether a null playlist, a null or empty filename
	 * or an IOException, ends in a single ERROR_SAVING status and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if(playlist != null)
		{
			if(filename != null && !"".equals(filename))
			{
				updateStatus(PlaylistStatus.SAVING);
				// The writer goes into the loader field, which is what lets onDestroy's SAVING
				// check leave it running.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null)
				{
					try
					{
						loader.write(this, filename);
						updateStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						saved = true;
					}
					catch(IOException x)
					{
						x.printStackTrace();
					}
				}
			}
		}
		if(!saved)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each change is mirrored to preferences so the static getStatus, called with any
	 * ContextWrapper, sees the same value.
	 */
	private void updateStatus(PlaylistStatus s)
	{
		status = s;
		putStatus(STATUS_NAME, s);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already updated when the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well as in isLoading; an expand with EXTRA_SAVE_AFTER_EXPANDING
	 * goes on to save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into the
	 * enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_NAME))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
}
