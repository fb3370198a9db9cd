/*
 * Runs playlist work as an IntentService: load, expand and save requests arrive as intents and run
 * one at a time on its worker thread, while a cancel intent is caught in onStartCommand on the
 * main thread and sets volatile state that the running job checks. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus, isLoading and the related helpers. Results go out as local broadcasts. The
 * last loaded or expanded playlist is kept in a static field, which is what later expand and save
 * requests work on, so expanding needs a prior load or setCurrentPlaylist.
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

/**
 * Loads, expands and saves playlists in a separate thread.
 *
 */
public class Radio78099_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78099.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file and key for the stored status; the static helpers read them without a
	 * service instance.
	 */
	private static final String STATUS_PREF_NAME = "net.mivorio.dev260045.app406796.Radio78099.PlaylistManager";
	private static final String STATUS_KEY_STATUS = "STATUS";

	/**
	 * Static, so a playlist stored by one request is the one a later EXPAND or SAVE request reads
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by the worker thread for each load or save and read on the main thread by
	 * onStartCommand and onDestroy to cancel the running job, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and not cleared in this class; the LOAD and EXPAND paths check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an Intent that can be called to load the playlist by file name.
	 * The loaded playlist is not checked for its age.
	 *
	 * @param context  context that will start the PlaylistManager service
	 * @param filename name of the playlist file
	 * @return Intent to be sent to the PlaylistManager service
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent bIntent = new Intent(ACTION_LOAD, null, context, Radio78099_PlaylistManager.class);
		bIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
		// without this extra gets a one-day limit.
		bIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return bIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio78099_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio78099_PlaylistManager");
	}

	/**
	 * Returns null on cancel, loader error, stale file, missing file or IO failure. Cancel leaves
	 * the status at LOADING; a loader error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before opening, so the age compares the file's timestamp with
				// the moment loading began.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);
				// On a cancel without failure, null comes back and onHandleIntent then sees the
				// cancelled loader and reports CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed())
				{
					if (this.loader.hasFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long loadAge = now - this.loader.timestamp;
				// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
				// STALE, and so is one stamped in the future (negative age); a limit of 0 skips
				// the test.
				if (maxAgeInMillisecs > 0L && (loadAge < 0L || loadAge > maxAgeInMillisecs))
				{
					this.setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = this.loader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent stores it as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY_STATUS))
		{
			String statusString = sharedPreferences.getString(STATUS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(myIntent);
	}

	private void broadcastError(String filename, String playlistID)
	{
		// Receivers learn which failure happened from the status name; filename and playlist ID
		// are added only when known.
		Intent myIntent = new Intent();
		myIntent.setAction(BROADCAST_ERROR);
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			myIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			myIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(myIntent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes before returning, on the worker thread that calls it.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio78099_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A playlist with a non-empty filename goes SAVING, write, SAVED and a saved broadcast; a
		// null playlist, a null or empty filename, or an IOException from write leaves this block
		// and ends as ERROR_SAVING with an error broadcast.
		SAVE_LBL:
		{
			if (playlist != null && filename != null && !"".equals(filename))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// The loader field holds the writer, so onDestroy's SAVING check is what keeps
				// this write from being marked cancelled.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader == null)
				{
					return;
				}
				try
				{
					this.loader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
					break SAVE_LBL;
				}
				// Success returns here, so the error steps below run only for bad input or a
				// failed write.
				return;
			}

		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// Every status change goes through here, keeping the field and the stored copy in step.
		this.status = status;
		saveStatus(STATUS_KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio78099_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading too; these helpers reflect the last stored status, not
		// whether the service is running.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this process-local manager, so it must exist before any
		// request is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save under way is not touched, while a pending or running load is marked cancelled;
		// the expander is cancelled in either case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoading is true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				boolean success = false;
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked before the result, so a cancel that lands after a
					// playlist was read still ends as CANCELLED_LOADING.
					success =
							!this.cancelled && !(this.loader != null && this.loader.isCancelled()) && !(this.expander != null && this.expander
									.isCancelled());
					if (!success)
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent myIntent = new Intent();
							myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							Radio78099_PlaylistManager.currentPlaylist = playlist;
							myIntent.putExtra(EXTRA_FILENAME, filename);
							myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(myIntent);
						}
					}
					else
					{
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent myIntent = new Intent();
						myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						myIntent.putExtra(EXTRA_STATUS, status.name());
						myIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(myIntent);
					}
				} else
				{
					// A null or empty filename reads nothing and ends as ERROR_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				String playlistID = null;
				boolean success = false;
				// Without a current playlist the request ends as ERROR_EXPANDING with no filename
				// or ID in the broadcast.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlistID = currentPlaylist.id;
					// Callers must supply all four string-array resource IDs; the arrays go to
					// addTracks together.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here, so a null filename with
					// EXTRA_SAVE_AFTER_EXPANDING set reaches savePlaylist, which reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(outputFilename);
					saveAfterExpanding = saveAfterExpanding &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before this point stops the request before any resource is
					// read.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							//// Expand the playlist
							this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Carries over the playlist's details so the expanded playlist keeps
								// the original metadata.
								expander.category = currentPlaylist.category;
								expander.summary = currentPlaylist.summary;
								expander.description = currentPlaylist.description;
								expander.format = currentPlaylist.format;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Only the builder's own cancel state is checked here, not the cancelled flag.
					success = !(this.expander != null && this.expander.isCancelled());
					if (!success)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					} else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent myIntent = new Intent();
							myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio78099_PlaylistManager.currentPlaylist = expandedPlaylist;
							myIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(myIntent);
						}
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, outputFilename);
						}
					} else
					{
						// Reached when resources were null or build returned no playlist.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again inside savePlaylist; with no current playlist the
				// result is ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread when the intent arrives, not after queued jobs as onHandleIntent
		// does, which is how a cancel reaches a job already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels pending or running work
			// unless a save is under way.
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
