/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and also in shared preferences, so the static helpers such as
 * isLoadingOrExpanding can check progress from any component through readStatus. The loaded or
 * expanded playlist is kept in a static field that all instances share, and ACTION_EXPAND and
 * ACTION_SAVE act on whatever playlist is current there. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and then stops the
 * service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio78092_PlaylistManager extends IntentService
{
	/**
	 * Each action and broadcast name is the getPrefix() string plus a suffix, so ACTION_LOAD ends
	 * in "PlaylistManager.action.LOAD". Senders and receivers must use these exact constants.
	 */
	static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	/**
	 * Broadcasts go through LocalBroadcastManager. ERROR and PLAYLIST_NOT_LOADED carry
	 * EXTRA_STATUS with the status name at the moment they are sent.
	 */
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	// The extras use a key prefix without the "Radio78092." part.
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * This is the default max age for ACTION_LOAD when the extra is absent: 24*60*60*1000 =
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * This drops the trailing dot from the prefix, giving a preferences file named
     * "...Radio78092.PlaylistManager".
     */
    private static final String PREFERENCES_FILENAME = getPrefix().substring(0, getPrefix().length() - 1);
    /**
     * The playlist is static, so it outlives any one service instance for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;
    /**
     * The flag is set on the main thread in onStartCommand and read on the worker thread. Nothing
     * resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The loader and expander are volatile so that onStartCommand and onDestroy, on the main
	 * thread, can flag the object the worker is using.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio78092_PlaylistManager()
	{
		super("Radio78092_PlaylistManager");
	}

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age, because its check treats
     * maxAgeMillis <= 0 as having no limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio78092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public static String getPrefix()
    {
        return "net.mivorio.dev260045.app406796.Radio78092.PlaylistManager.";
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Cancelled
	 * loads throw no exception, so the status stays LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
        Playlist playlist = null;
		// A new loader is created for each call and stored in the field, so a cancel arriving
		// mid-read can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			PlaylistStatus updatedStatus;
			try
			{
				// The time is taken before open(), so the age is measured from when loading
				// started.
				long timeLoaded = System.currentTimeMillis();
				playlistLoader.open(this, filename);
                // open() can end cancelled or failed without throwing. A cancelled load leaves the
                // status unchanged; only a failure sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long ageMillis = (timeLoaded - playlistLoader.timestamp);
                    // For example, with a max age of 86,400,000 and a file written 2 hours ago,
                    // the age is 7,200,000 and the file is FRESH. With a timestamp in the future
                    // the age is negative, which is STALE.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
                    {
                        // The file is read only after it passes the age check. AudioService is
                        // told before onHandleIntent sends its broadcast.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        net.mivorio.dev260045.app406796.AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
					}
                }
                else if (!playlistLoader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
				// The method returns from inside the try, so the setStatus after the catch blocks
				// runs only when an exception occurred.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, and catching it first gives
				// NOT_FOUND rather than ERROR_LOADING.
				updatedStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updatedStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(updatedStatus);
		}
		return playlist;
	}

	/**
	 * This reads the persisted status rather than the instance field, so any component can call
	 * it. It yields UNKNOWN when the key was never written. Enum valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * The message carries the current status field, so callers set the status first. Every call in
     * this class is preceded by setStatus. The filename and id extras are added only when they are
     * non-null.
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
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the new status is visible to readStatus once setStatus
	 * returns.
	 */
	private void putStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise a
     * loader wrapping the playlist writes it, and any IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the ERROR_SAVING path below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
    }

	/**
	 * The field is updated first, then the preferences, so the broadcast helpers and readStatus
	 * agree once this returns.
	 */
	private void setStatus(PlaylistStatus updatedStatus)
	{
		status = updatedStatus;
		putStatus(KEY_STATUS, updatedStatus);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below depend only on the persisted status, so they work from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus updatedStatus = readStatus(context);
		return (updatedStatus == PlaylistStatus.LOADING) || (updatedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus updatedStatus;
		updatedStatus = readStatus(context);
		return (updatedStatus == PlaylistStatus.SAVING) || (updatedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The manager is obtained here, before any onHandleIntent call uses it to broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not flagged, so a write in progress runs to
		// completion. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					// Setting the state directly is what isCancelled() reports afterwards, which
					// makes the load paths take the cancelled branch.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 *  --------------------------------------------------------------
	 * | action            | extras                                   |
	 * |-------------------+------------------------------------------|
	 * | ACTION_LOAD       | FILENAME, MAX_AGE_MILLISECS              |
	 * |-------------------+------------------------------------------|
	 * | ACTION_SAVE       | FILENAME                                 |
	 * |-------------------+------------------------------------------|
	 * | ACTION_EXPAND     | FILES_RES_ID, TITLES_RES_ID,             |
	 * |                   | DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID  |
	 * |-------------------+------------------------------------------|
	 * | ACTION_EXPAND     | FILES_RES_ID, TITLES_RES_ID,             |
	 * |                   | DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, |
	 * |                   | FILENAME, SAVE_AFTER_EXPANDING=true      |
	 *  --------------------------------------------------------------
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and must report CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null)
					{
						// The status extra tells receivers why nothing was loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// A missing extra yields 0, which getStringArray cannot resolve, so all four
					// resource ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set to true and a non-empty filename. A null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started ends the request here without
					// reading any resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes the id and name, then copies category,
							// description, summary and format from the current playlist. Only the
							// tracks come from the four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.category = playlistToExpand.category;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.summary = playlistToExpand.summary;
								playlistExpander.format = playlistToExpand.format;
								expandedPlaylist =
										playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during building is reported ahead of a null result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else
					{
						// AudioService gets the expanded playlist before the current playlist is
						// replaced and the broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						net.mivorio.dev260045.app406796.AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and overwrites the status with
						// SAVING, then SAVED or ERROR_SAVING.
						if (save)
						{
                            savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
            else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set before the inputs are checked, and savePlaylist replaces it with
				// ERROR_SAVING if they are invalid.
				setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, while the worker may still
		// be busy, so the flags take effect mid-task. The cancel intent still goes to super and
		// reaches onHandleIntent, which does nothing for it.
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
