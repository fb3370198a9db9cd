/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. After construction, each status change goes
 * through setStatus, which updates the volatile status field and also writes its enum name under
 * the "STATUS" key of a private SharedPreferences file. Because of that, the static getStatus and
 * is...() queries can read the last stored state from any context without a service instance. A
 * load stores its result in the static currentPlaylist. An expand requires that playlist, builds a
 * new one from four string-array resources, replaces currentPlaylist and can chain into a save. A
 * cancel intent is acted on in onStartCommand on the main thread, where it sets the cancelled flag
 * and cancels the active loader or builder; the worker checks these after each step.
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

public class Radio78155_PlaylistManager extends IntentService
{
    /**
     * Prefix of the request actions this service accepts; getActionPrefix returns it to other
     * classes.
     */
    public static final String  ACTION_PREFIX   = "net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.";

    public static final String  EXTRA_PREFIX    = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";

    public static final String  BROADCAST_PREFIX  = "net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.";

    /**
     * SharedPreferences file that setStatus writes and getStatus reads; both must use this same
     * name for status queries to work.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app406796.Radio78155.PlaylistManager";

    /**
     * Load extra giving the maximum accepted age of the saved playlist in milliseconds. Zero
     * accepts any age, and onHandleIntent uses one day when the extra is absent.
     */
    public static final String  EXTRA_MAX_AGE_MILLISECS   =
                                            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";

    /**
     * Sent after a successful, uncancelled load, carrying the filename and the playlist id.
     */
    public static final String  ACTION_PLAYLIST_LOADED =
                                    BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist; receivers read EXTRA_STATUS for the reason.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
                                    BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent for failed or cancelled requests, with EXTRA_STATUS and, when known, the filename or
     * playlist id.
     */
    public static final String ACTION_ERROR =
                                    BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_PLAYLIST_EXPANDED =
                                    BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_SAVED =
                                    BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_STATUS =
                                    EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID =
                                    EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILENAME =
                                    EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID =
                                    EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
                                    EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
                                    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
                                    EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                                    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String TAG = "Radio78155_PlaylistManager";

    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
     */
    private volatile PlaylistStatus                status;
    /**
     * Set by a cancel request on the main thread and read by the worker; it is never reset, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean                cancelled;
    /**
     * Loader of the current load or save, replaced per request and reached from onStartCommand and
     * onDestroy so they can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader         loader;
    /**
     * Builder of the last expand request; cancel() on it is how an expand is interrupted.
     */
    private volatile Playlist.PlaylistBuilder        expander;
    private LocalBroadcastManager           broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist callers.
     */
    private static Playlist                 currentPlaylist;

    public Radio78155_PlaylistManager()
    {
        super(TAG);

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 disables the age check in loadPlaylist, so a load built here accepts the saved
     * file regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent;

        loadIntent = new Intent(ACTION_LOAD, null, context,
                                Radio78155_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Load the playlist from the specified file and create a Playlist object
     * representing it. Note that the playlist is not "registered"; the caller
     * must do that if desired.
     * <p>
     * <b>BLOCKING ACTION</b> - not to be called from UI thread
     *
     * @param filename Name of file from which to get the playlist
     * @param maxAgeMillis Maximum accepted age of the saved playlist (0 for any age)
     *
     * @return Loaded Playlist object (null on error)
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist	playlist;

    	playlist = null;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
        	try
        	{
        		// Captured before open, so the age is measured from the start of the request.
        		long	startTime = System.currentTimeMillis();
        		long	age;

        		loader.open(this, filename);
                // A cancelled load sets no status here and returns null, so the status stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                	// Example: with maxAgeMillis 86400000 and a file stamped 25 hours before
                	// startTime, age is 90000000, above the limit, so the status becomes STALE and
                	// no tracks are read.
                	age = startTime - loader.timestamp;
                	// A negative age (timestamp later than now) also counts as stale, while
                	// maxAgeMillis of 0 or less skips the check entirely.
                	if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                	{
                    	setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
                		// Only this branch produces a playlist; every other path returns null,
                		// which onHandleIntent reports as not loaded unless it sees a cancel.
                		playlist = loader.read(this);
                		setStatus(PlaylistStatus.FRESH);
                		// Pass playlist to Audio Service
                		AudioService.onPlaylistLoaded(playlist);
                	}
                }
                else if (loader.hasFailed())
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
        	}
         	catch (FileNotFoundException fe)
        	{
            	setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch (IOException io)
        	{
                io.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }

        return playlist;
    }

    /**
     * Reads the persisted status, not a service field, so it works whether or not the service is
     * running. It returns UNKNOWN when nothing has been stored yet, and valueOf needs the stored
     * string to be an exact constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences	preferences;
        PlaylistStatus		status = PlaylistStatus.UNKNOWN;

        preferences =
             context.getSharedPreferences(PREFERENCES_NAME,
                                          Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(
                            preferences.getString("STATUS",
                                                  PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports the status field as it stands, so callers set the status first; a null filename or
     * id is simply left out of the intent.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so getStatus callers see the new value as soon as this returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences	preferences;
        SharedPreferences.Editor	editor;

        preferences =
             this.getSharedPreferences(PREFERENCES_NAME,
                                       Context.MODE_PRIVATE);
        if (preferences != null)
        {
            editor = preferences.edit();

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
     * Writes the playlist through a PlaylistLoader built around it. On success it sets SAVED and
     * broadcasts; a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

        	// Kept in the field so onDestroy can see it; onDestroy leaves it running while status
        	// is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
            	try
            	{
                    loader.write(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);
        			// Skips the shared error path below.
        			return;
            	}
            	catch (IOException io)
            	{
                    io.printStackTrace();
            	}
            }
        }

		setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }

    /**
     * Sets the field before persisting, so broadcastError, which reads the field, reports the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status stored by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status;

        status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
        // Obtained here rather than in the constructor, since the service's context is only usable
        // once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish. A pending or running load is marked cancelled by
        // setting its state directly, while a builder is stopped through cancel().
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same {@link IntentService}, but it will not hold up anything else. When
     * all requests have been handled, the {@link IntentService} stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        String action;

        if (intent != null)
        {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                String filename;
                long maxAgeMillis;

            	// Set before the filename is validated, so even an invalid request passes through
            	// LOADING before ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                   86400000L);
                // A null or empty filename fails at once with an error broadcast and no load
                // attempt.
                if ((filename == null) || "".equals(filename))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, so any of the three cancel signals turns the request into
                // CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled()))
	            {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
	            }

                if (playlist != null)
                {
                	if (playlist != null)
                	{
	                    Intent broadcast = new Intent();

	                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The loaded playlist becomes the shared current playlist only after a
	                    // successful, uncancelled load.
	                    currentPlaylist = playlist;
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                	}
                }
                else
                {
                	// Sent for STALE, NOT_FOUND and ERROR_LOADING.
                	Intent broadcast;

                	broadcast = new Intent();
                	broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                int 		filesResourceArrayId;
                int 		titlesResourceArrayId;
                int 		descriptionsResourceArrayId;
                int 		trackTypesResourceArrayId;
            	String		filename;
                Playlist	expanded = null;
                boolean		save = false;
                String		id;

            	// EXPANDING is stored before the precondition check; expansion needs a playlist
            	// that was loaded or set earlier.
            	setStatus(PlaylistStatus.EXPANDING);
            	if (currentPlaylist == null)
            	{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                	return;
            	}
            	// Captured before expansion, so error broadcasts name the playlist that was being
            	// expanded even after currentPlaylist has been replaced.
            	id = (currentPlaylist != null) ? currentPlaylist.id : null;
                // A missing resource id extra yields 0, which getStringArray rejects with
                // Resources.NotFoundException, not caught in this method.
                filesResourceArrayId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceArrayId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceArrayId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceArrayId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so a save can be requested without a
                // name; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
            	{
            		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
            									  false);
            	}
                // Only the flag is checked before building; a builder cancelled during addTracks
                // or build is caught by the check after it.
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null)
                {
                	Resources	resources;

                	expanded = null;
                	resources = this.getResources();
                    if (resources != null)
                    {
                    	String[]	files;
                    	String[]	titles;
                    	String[]	descriptions;
                    	String[]	trackTypes;

                    	// Built from the current playlist's id and name, so the expanded playlist
                    	// keeps the same id.
                    	expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                    			currentPlaylist.name);
		                if (expander != null)
		                {
		                	files = resources.getStringArray(filesResourceArrayId);
		                	titles = resources.getStringArray(titlesResourceArrayId);
		                	descriptions =
		                		resources.getStringArray(descriptionsResourceArrayId);
		                	trackTypes = resources.getStringArray(trackTypesResourceArrayId);

		                	// The builder takes the current playlist's details, and addTracks adds
		                	// the resource tracks.
		                	expander.category = currentPlaylist.category;
		                	expander.summary = currentPlaylist.summary;
		                	expander.description = currentPlaylist.description;
		                	expander.format = currentPlaylist.format;
		                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                }
                	}
                 }
                 // A builder cancelled during the build discards the result, so there is no
                 // EXPANDED status, no broadcast and no save.
                 if ((expander != null) && expander.isCancelled())
	             {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
	             }
                 // The audio service receives the expanded playlist before currentPlaylist is
                 // replaced and the broadcast is sent.
                 if (expanded != null)
                 {
				    setStatus(PlaylistStatus.EXPANDED);
	                // Pass EXPANDED playList to Audio Service
	                AudioService.onPlaylistExpanded(expanded);
                 }

                 if (expanded != null)
                 {
                	 Intent broadcast;

                	 broadcast = new Intent();
                	 broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                	 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	 currentPlaylist = expanded;
                	 broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                  	 broadcastManager.sendBroadcast(broadcast);
                 }

                 // Saving runs only after a successful expand; savePlaylist then sets SAVING and
                 // SAVED or ERROR_SAVING, replacing EXPANDED.
                 if (expanded == null)
                 {
                	 setStatus(PlaylistStatus.ERROR_EXPANDING);
                	 broadcastError(null, id);
                 }
                 else if (save)
                 {
                	 savePlaylist(expanded, filename);
                 }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	String filename;

                // Set before savePlaylist checks its inputs, so a missing playlist or filename
                // goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * This is called for each call to Context.startService().
     *
     * A cancel request is handled here right away, so that the request
     * currently being processed on the worker thread can be abandoned.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
		    String action;

		    action = (intent != null) ? intent.getAction() : null;
		    // Runs on the main thread while onHandleIntent may be mid-request, which is why the
		    // flags and loader fields are volatile; the cancel intent is still passed on to
		    // super.onStartCommand.
		    if (ACTION_CANCEL.equals(action))
		    {
		        cancelled = true; // Processing thread should check this and .stop().

		        if (loader != null)
		        {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }

		        if (expander != null)
		        {
		        	expander.cancel();
		        }


		        stopSelf(); // Does not interrupt current worker thread in onHandleIntent().
		    }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
