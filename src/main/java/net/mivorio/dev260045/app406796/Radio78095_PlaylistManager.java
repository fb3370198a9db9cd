/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static playlist shared across the process, and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so static helpers such as getStatus and isLoading can read progress
 * from any context. Expanding builds a new playlist from four string-array resources on top of the
 * currently loaded one, so a load must have succeeded first. A cancel intent is caught in
 * onStartCommand on the main thread, before it is queued, and marks the current loader and builder
 * cancelled.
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

public class Radio78095_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds the last status under the STATUS key; saveStatus writes it and
	 * getStatus reads it back.
	 */
	private final static String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager";

	public final static String STATUS = "STATUS";
    
    private final static String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING"; 
	public final static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS"; 
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS"; 
    
    private final static String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String BROADCAST_PREFIX = "net.mivorio.dev260045.app406796.Radio78095.PlaylistManager.broadcast.";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
        
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy change the loader's and builder's state from
     * the main thread while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /**
     * Static so the playlist outlives the service instance between requests; an expand or save
     * works on whatever this holds, and setLoadedPlaylist can replace it from outside.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a cancel intent and never cleared in this class, so for the rest of this
     * instance's life later loads and expands report cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Copy of the persisted status, used to put the current status into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    public Radio78095_PlaylistManager() {
        super("Radio78095_PlaylistManager");
    }
    
    @SuppressWarnings("boxing")
	static Intent createLoadIntent(Context context, String filename) {
    	Intent ret = new Intent(ACTION_LOAD, null, context, Radio78095_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }
    
    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    /**
     * Returns null if the file is stale, missing, unreadable, cancelled or failed. If it was
     * cancelled without an exception, the status is left as it was (LOADING when called
     * from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist ret = null;
                
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
         	try {
         		// The clock is read before open, so time spent opening the file does not count
         		// toward the playlist's age.
         		long now = System.currentTimeMillis();
        		playlistLoader.open(this, filename);
        		if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			
        			long age = now - playlistLoader.timestamp;
        			// With a limit of 86400000 and a timestamp 90000000 ms old, age exceeds the
        			// limit and the result is STALE; a negative age (timestamp in the future) is
        			// also treated as stale.
        			if((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				ret = playlistLoader.read(this);
        				setStatus(PlaylistStatus.FRESH);
        				// AudioService is told here, but loadedPlaylist is only replaced later in
        				// onHandleIntent, and only when nothing was cancelled.
        				AudioService.onPlaylistLoaded(ret);
        			}
        		} else if(!playlistLoader.isCancelled()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return ret;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains(STATUS)) {
            	ret = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
    	return ret;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);  
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    } 
    
    private void broadcastError(String filename, String playlistId) {
        //broadcast status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);  
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field tells receivers which failure occurred, so setStatus must run before
        // this is called.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if(editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a getStatus call made right after sees the new
    			// value.
    			editor.commit();
    		}
    	}
    }
    
    static void setLoadedPlaylist(Playlist newValue) {
    	loadedPlaylist = newValue;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // below.
        if((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null) {
            	return;
            }
            
            try {
            	playlistLoader.write(this, filename);
                
                setStatus(PlaylistStatus.SAVED);  
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast at the end for failures
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);  
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		// Both stores are updated: broadcasts read the field, while the static queries read
		// preferences.
		saveStatus(STATUS, newStatus);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	boolean ret = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    	return ret;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
    	// with a save.
    	boolean ret = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    	return ret;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	boolean ret = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    	return ret;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is never interrupted. Otherwise only a loader that is still pending or
        // running is cancelled.
        if(status != PlaylistStatus.SAVING) { //leave a running save alone
			if(playlistLoader != null) {
				if(playlistLoader.isPending() || playlistLoader.isRunning()) {
					// The state is set directly so that the worker thread's isCancelled checks see
					// it.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
        }
		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
	            if (ACTION_LOAD.equals(action)) {
	            	setStatus(PlaylistStatus.LOADING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                //defaults to one day
	                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	
					if((filename != null) && !"".equals(filename)) {
	                	Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
	                	
						// The load counts as cancelled if a cancel intent arrived or the loader or
						// builder was marked cancelled, even when a playlist was read.
						if(!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && 
								((playlistExpander == null) || !playlistExpander.isCancelled()))
						{
		                    if(newPlaylist != null) {
								if(newPlaylist != null) {
									Intent broadcast = new Intent();										
									broadcast.setAction(BROADCAST_PLAYLIST_LOADED);	
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced only on a successful,
									// uncancelled load.
									loadedPlaylist = newPlaylist;
	                                broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
		                    } else {
		                    	Intent broadcast = new Intent();										
								broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);	
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Sends STALE, NOT_FOUND or ERROR_LOADING.
								broadcast.putExtra(EXTRA_STATUS, status.name());
		                        broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcast);
		                    }
		                } else {
			            	setStatus(PlaylistStatus.CANCELLED_LOADING);  
			            	broadcastError(filename, null);
		                }
	                } else {
						// A missing or empty filename never reaches loadPlaylist.
						setStatus(PlaylistStatus.ERROR_LOADING);  
						broadcastError(filename, null);
	                }
	                
	            } else if (ACTION_EXPAND.equals(action)) {
	            	setStatus(PlaylistStatus.EXPANDING);  
	                Playlist newPlaylist = null;
	                // The static field is copied once, so the expand keeps working on this
	                // playlist even if setLoadedPlaylist replaces it meanwhile.
	                final Playlist currentPlaylist = loadedPlaylist;
	                if(currentPlaylist != null) {
		        		final String playlistId = currentPlaylist.id;
	
		                // Each of the four ids goes straight to getStringArray, so callers must
		                // supply all of them.
		                int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		                int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		                final String filename = intent.getStringExtra(EXTRA_FILENAME);
		                // An empty filename turns saving off; a null filename still allows it, and
		                // savePlaylist then reports ERROR_SAVING.
		                final boolean saveAfterExpanding = (("".equals(filename) ? false :
		                	(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))));
		                
		                if(cancelled) {
			            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);  
			            	broadcastError(null, currentPlaylist.id);
			            	return;
		                } else {
		                	newPlaylist = null;
			                if(currentPlaylist != null) {
			                	android.content.res.Resources resources = getResources();
			                	if(resources != null) {
				                	// The builder takes the current playlist's id and name, so the
				                	// expanded playlist keeps the same id that is broadcast.
				                	playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
				                	if(playlistExpander != null) {
					                	String[] files = resources.getStringArray(filesArrayResId);
					                	String[] titles = resources.getStringArray(titlesArrayResId);
					                	String[] descriptions = resources.getStringArray(descriptionsArrayResId);
					                	String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
					
					                	// carry the current playlist's settings over
			        		        	playlistExpander.category = currentPlaylist.category;
			        		        	playlistExpander.playOrder = currentPlaylist.playOrder;
			        		        	playlistExpander.repeatMode = currentPlaylist.repeatMode;
			        		        	playlistExpander.summary = currentPlaylist.summary;
					
					                	newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				                	}
			                	}
			                }
		                }
		                // Cancellation is checked after build, so a build cancelled midway reports
		                // CANCELLED_EXPANDING even if it returned a playlist.
		                if((playlistExpander != null) && playlistExpander.isCancelled()) {
		                	setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
			            	broadcastError(null, playlistId);
		                } else {
		                	if(newPlaylist != null) {
		                		setStatus(PlaylistStatus.EXPANDED);
								// AudioService gets the expanded playlist before the broadcast
								// goes out and loadedPlaylist is swapped.
								AudioService.onPlaylistExpanded(newPlaylist);
		
								if(newPlaylist != null) {
									Intent broadcast = new Intent();										
									broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);	
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									loadedPlaylist = newPlaylist;
									broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
		                		
		                		// The save runs after the EXPANDED broadcast, so listeners see
		                		// EXPANDED first and then SAVED or an error.
		                		if(saveAfterExpanding) {
		                			savePlaylist(newPlaylist, filename);
		                		}
		                	} else {
		                		setStatus(PlaylistStatus.ERROR_EXPANDING);  
		                		broadcastError(null, playlistId);
		                	}
		                }
	                } else {
	                	// Reached when no playlist has been loaded, so the error broadcast carries
	                	// neither filename nor id.
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);  
	                	broadcastError(null, null);
	                }
	                
	            } else if (ACTION_SAVE.equals(action)) {
	            	setStatus(PlaylistStatus.SAVING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);          
	                savePlaylist(loadedPlaylist, filename);
	                
	            } else if (ACTION_CANCEL.equals(action)) {
	                // cancelling is handled in onStartCommand
	            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if(playlistLoader != null) {
						playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if(playlistExpander != null) {
						playlistExpander.cancel();
					}
				// stopSelf stops the service, which also runs the cancellation in onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
