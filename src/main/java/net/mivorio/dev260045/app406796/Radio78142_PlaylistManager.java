/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in a volatile status field
 * and mirrored into a private SharedPreferences file, so the static helpers (isExpanding and the
 * others) can read it from any component without a service instance. The playlist itself lives in
 * a static field: LOAD fills it, while EXPAND and SAVE read it, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the loader, the expander and this instance before stopping the service.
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

public class Radio78142_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = 
    	"net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.";
    /**
     * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named after the prefix
     * without its final separator.
     */
    private static final String PREF_FILE = 
    	ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String PREF_NAME_STATUS = "STATUS";
    
    // extra keys use a different prefix than the actions
    private static final class Extras {
    	/**
    	 * Receivers must read extras with exactly these keys; they do not share ACTION_PREFIX.
    	 */
    	private static final String PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
    	static final String FILENAME = PREFIX + "FILENAME";
    	static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
    	static final String STATUS = PREFIX + "STATUS";
    	static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
    	static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
    	static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
    	static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
    	static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
    	static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
    }
    
    /**
     * Static so the playlist outlives each service instance, which is destroyed once its queue
     * drains; later EXPAND and SAVE intents and getCurrentPlaylist callers depend on it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
    
    public Radio78142_PlaylistManager() {
        super("Radio78142_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filePath) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio78142_PlaylistManager.class);
    	intent.putExtra(Extras.FILENAME, filePath);
    	intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or in error. If the
	 * loader reports cancel, the status stays as the caller set it; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			try {
				// The time is taken before open, so the age counts from the start of the load. For
				// example, a timestamp 1000 ms old with a 500 ms limit gives STALE, and a
				// timestamp in the future gives a negative age, which is also STALE whenever the
				// limit is positive.
				long now = System.currentTimeMillis();
				this.loader.open(this, filePath);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    /**
     * When no status has been stored, UNKNOWN is returned. Enum valueOf throws
     * IllegalArgumentException for a stored string that names no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    	if (sp != null && sp.contains(PREF_NAME_STATUS)) {
    		status = PlaylistStatus.valueOf(sp.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * The broadcast carries the current status name, so callers call setStatus before this. The
     * file name and the id are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
    	Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(Extras.STATUS, status.name());
		if (filePath != null) {
			bcastIntent.putExtra(Extras.FILENAME, filePath);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filePath) {
    	Intent bcastIntent = new Intent();
		bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(Extras.FILENAME, filePath);
		broadcastManager.sendBroadcast(bcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These checks read the stored value rather than the instance field, so they work when no
     * service is running and reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStoredStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A null playlist, or a null or empty path, skips the write and falls through to ERROR_SAVING,
     * as does an IOException. The loader field is replaced with a writer, and because status is
     * SAVING during the write, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
    	boolean saved = false;
    	if (playlist != null && filePath != null && !"".equals(filePath)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.write(this, filePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filePath);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
    		} else {
    			return;
    		}
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filePath, null);
    	}
    }
    
    /**
     * Every status change goes through here so that the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	setStoredStatus(PREF_NAME_STATUS, status);
    }
    
    private void setStoredStatus(String name, PlaylistStatus value) {
    	SharedPreferences sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString(name, value.name());
    			// commit writes synchronously, so the static status helpers see the new value as
    			// soon as setStatus returns.
    			editor.commit();
    		}
    	}
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// LocalBroadcastManager delivers broadcasts only to receivers in this app's process.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // cancelled. A pending or running expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING
        		&& this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
	    	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
    		this.expander.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first so that isLoadingOrExpanding holds for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String filePath = intent.getStringExtra(Extras.FILENAME);
            	// The fallback applies only when the extra is absent; createLoadIntent always
            	// supplies 0.
            	long maxAgeMilliSecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
            	if (filePath != null && !"".equals(filePath)) {
	            	Playlist playlist = loadPlaylist(filePath, maxAgeMilliSecs);
	            	// A cancel flag on the service, the loader, or an expander left over from an
	            	// earlier EXPAND in this instance turns any result into CANCELLED_LOADING, and
	            	// currentPlaylist then stays unchanged.
	            	if (!this.cancelled && 
	            			(this.loader == null || !this.loader.isCancelled()) &&
	            			(this.expander == null || !this.expander.isCancelled())) { 
	            		if (playlist != null) {
	            			if (playlist != null) {
		                    	Intent bcastIntent = new Intent();
		                		bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		                		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                		currentPlaylist = playlist;
		                		bcastIntent.putExtra(Extras.FILENAME, filePath);
		                		bcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(bcastIntent);
	                		}
		                } else {
		                	// couldn't load playlist from input
		                	Intent bcastIntent = new Intent();
		                	bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		                	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Carries whatever loadPlaylist left: NOT_FOUND, STALE or
		                	// ERROR_LOADING.
		                	bcastIntent.putExtra(Extras.STATUS, status.name());
		                	bcastIntent.putExtra(Extras.FILENAME, filePath);
		                	broadcastManager.sendBroadcast(bcastIntent);
		                }
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filePath, null);
	            	}
            	} else {
        			// A null or empty path is reported as ERROR_LOADING without trying to open
        			// anything.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filePath, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// A local copy of the static field keeps the expansion on one playlist even if
            	// setCurrentPlaylist runs on another thread meanwhile.
            	Playlist currentPlaylist = Radio78142_PlaylistManager.currentPlaylist;
            	String filePath = null;
            	String playlistId = null;
            	boolean saveAfterExpanding = false;
            	boolean error = false;
            	if (currentPlaylist != null) {
            		playlistId = currentPlaylist.id;
		        	// A missing extra yields 0, which is not a valid resource id, so
		        	// getStringArray would throw Resources.NotFoundException.
		        	int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
		        	filePath = intent.getStringExtra(Extras.FILENAME);
		            // The empty-string test passes a null FILENAME, in which case savePlaylist
		            // later reports ERROR_SAVING.
		            saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
		        	// A cancel that arrives before the build starts ends the request here, and the
		        	// broadcast carries the playlist id.
		        	if (this.cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, currentPlaylist.id);
		        		return;
		        	} else if (currentPlaylist != null) {
			            Resources resources = getResources();
			            if (resources != null) {
			            	this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
			            	if (this.expander != null) {
			            		String[] files = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
			            		// The new playlist keeps the current one's id, name and metadata;
			            		// only its tracks come from the four resource arrays.
			            		this.expander.description = currentPlaylist.description;
			            		this.expander.category = currentPlaylist.category;
			            		this.expander.summary = currentPlaylist.summary;
			            		this.expander.format = currentPlaylist.format;
			            		playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
			            	}
			            }
		        	}
            	} else {
            		// With no current playlist there is nothing to expand, so the error broadcast
            		// carries neither a file name nor an id.
            		error = true;
            	}
            	if (error) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else if (this.expander != null && this.expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else {
	                if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService gets the expanded playlist. The shared
	                	// field is replaced only below.
	                	AudioService.onPlaylistExpanded(playlist);
	            		if (playlist != null) {
		                	Intent bcastIntent = new Intent();
		                	bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		                	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	Radio78142_PlaylistManager.currentPlaylist = playlist;
		                	bcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(bcastIntent);
	            		}
	            		// The save runs after the expanded broadcast. savePlaylist sets SAVING and
	            		// then SAVED or ERROR_SAVING, so the stored status ends as one of those
	            		// rather than EXPANDED.
	            		if (saveAfterExpanding) {
	            			savePlaylist(playlist, filePath);
	            		}
		            } else {
		            	// Reached when resources was null or build returned null.
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// This saves the static currentPlaylist; if no playlist was loaded, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so the flags reach a request
    	// the worker is already handling. cancelled is never reset, so LOAD and EXPAND intents
    	// that this instance handles later also end as cancelled.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	this.cancelled = true;
        	if (loader != null) {
        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		this.expander.cancel();
        	}
        	stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
