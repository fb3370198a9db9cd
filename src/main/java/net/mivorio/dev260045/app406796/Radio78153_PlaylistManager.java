/*
 * An IntentService that loads a playlist file, expands the current playlist from four string-array
 * resources, and saves a playlist, reporting each outcome through local broadcasts. Load, expand
 * and save intents are handled one at a time on the worker thread in onHandleIntent. The cancel
 * action is caught earlier in onStartCommand, on the main thread, which sets the flags the worker
 * checks after each step. The last loaded or expanded playlist is kept in a static field that
 * later service instances and callers of getCurrentPlaylist share. Each status change is kept in a
 * volatile field and also committed to shared preferences, so the static getStatus helpers can
 * read it from other components.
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

public class Radio78153_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78153.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read the
	 * loader fields on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so once cancelled every later load or expand on
	 * this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by load and save: each creates a new loader here, so a cancel reaches whichever one
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Static, so the playlist outlives the service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_PREFIX = "net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.";
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED_MSG = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_MSG = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_MSG = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_MSG = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ERROR_MSG = BROADCAST_PREFIX + "ERROR";
	
	private static final String PARAM_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
	public static final String PARAM_FILENAME = PARAM_PREFIX + "FILENAME";
	public static final String PARAM_STATUS = PARAM_PREFIX + "STATUS";
	public static final String PARAM_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
	public static final String PARAM_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Equals 24 hours, and is used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	public Radio78153_PlaylistManager() {
		super("Radio78153_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();	
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio78153_PlaylistManager.ACTION_LOAD, null, context, Radio78153_PlaylistManager.class);
		intent.putExtra(Radio78153_PlaylistManager.PARAM_FILENAME, filename);
		intent.putExtra(Radio78153_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onDestroy(){
		// A loader is not cancelled while SAVING, so a write in progress is left alone; an
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING){
			if (playlistLoader != null 
					&& (playlistLoader.isRunning() || playlistLoader.isPending())){			
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())){
			// Cancel expansion
			playlistExpander.cancel();
		}
		super.onDestroy();
	}	
	
	/**
	 * Setting the field and the preference together keeps in-process checks and the static
	 * getStatus readers in step.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Handles the given action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Load action
				Playlist playlist = null;
				// A null or empty filename skips loading and sends ERROR_MSG with status
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)){
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}else{
					// Nothing to do
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loadPlaylist returns, so a cancel beats a result. An expander left
				// cancelled by an earlier expand on this instance also marks the load cancelled.
				if (cancelled 
					|| ((playlistLoader != null) && playlistLoader.isCancelled()) 
					|| ((playlistExpander != null) && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);						
				}else if (playlist != null){					
					if (playlist != null){
						Intent pub = new Intent();
						pub.setAction(PLAYLIST_LOADED_MSG);

						pub.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = playlist;
						pub.putExtra(PARAM_FILENAME, filename);
						pub.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(pub);
					}
				}else{
					Intent pub = new Intent();
					pub.setAction(PLAYLIST_NOT_LOADED_MSG);

					pub.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					pub.putExtra(PARAM_STATUS, status.name());
					pub.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(pub);
				}	
			}else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the rest of this branch works on one playlist
				// even if setCurrentPlaylist runs meanwhile.
				final Playlist expandableCopy = currentPlaylist;
				Playlist playlist = null;
				if (expandableCopy != null){
					final String plId = expandableCopy.id;

					// Each id defaults to 0 when its extra is absent and is passed straight to
					// getStringArray, so callers supply all four.
					final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandableCopy.id);					
						return;
					}else if (expandableCopy != null){
						final Resources res = getResources();
						if (res != null){

							// The new playlist keeps the current one's id and name, takes its
							// tracks from the four arrays, and has description, category, summary
							// and format copied across below.
							playlistExpander = new Playlist.PlaylistBuilder(expandableCopy.id, expandableCopy.name);
							if (playlistExpander != null){
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.description = expandableCopy.description;
								playlistExpander.category = expandableCopy.category;
								playlistExpander.summary = expandableCopy.summary;
								playlistExpander.format = expandableCopy.format;

								playlist = playlistExpander.addTracks(
										files, titles, descriptions, trackTypes).build();
							
							}
						}
					}
					// Checked after addTracks returns so that a cancel during expansion is reported
					// instead of the result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}
					// Order on success: status EXPANDED, AudioService notified, broadcast with the
					// id, then an optional save that moves the status on through SAVING to SAVED
					// or ERROR_SAVING.
					if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null){
							Intent pub = new Intent();
							pub.setAction(PLAYLIST_EXPANDED_MSG);

							pub.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							pub.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(pub);							
						}

						if (saveAfterExpanding){
							savePlaylist(playlist, filename);
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}else{					
					// Reached when nothing has been loaded or set yet; the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}else if (ACTION_CANCEL.equals(action)){
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or throws. Status tells which,
	 * except that a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		// Kept in the field so onStartCommand or onDestroy can mark it cancelled while open or
		// read is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				final long timeNowMillisecs = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);

				if (playlistLoader.isCancelled())
					return playlist;

				if (playlistLoader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with the default maximum of 86400000 and a timestamp 25 hours old, the
				// difference is 90000000, which is larger, so the result is STALE. A timestamp in
				// the future gives a negative difference, which is also STALE.
				long diffMillisecs = timeNowMillisecs - playlistLoader.timestamp;

				if (maxAgeMillisecs > 0L 
						&& ((diffMillisecs < 0) 
								|| (diffMillisecs > maxAgeMillisecs))){
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// The file is read only after the cancel, failure and age checks pass.
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load with one wrapping the playlist to write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			final Playlist.PlaylistLoader pl = playlistLoader;
			boolean error = false;
			if (pl != null) {
				try {
					pl.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
			// After a write failure the status is set to ERROR_SAVING before the broadcast, so the
			// error carries that status.
			if (error){
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			
		}else{
			// Nothing to do
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String plId){
		Intent pub = new Intent();
		pub.setAction(ERROR_MSG);
		
		pub.addCategory(Intent.CATEGORY_DEFAULT);
		pub.putExtra(PARAM_STATUS, status.name());
		if (filename != null){
			pub.putExtra(PARAM_FILENAME, filename);
		}
		if (plId != null){
			pub.putExtra(PARAM_PLAYLIST_ID, plId);
		}
		broadcastManager.sendBroadcast(pub);	
	}

	private void broadcastPlaylistSaved(String filename){
		Intent pub = new Intent();
		pub.setAction(PLAYLIST_SAVED_MSG);
		
		pub.addCategory(Intent.CATEGORY_DEFAULT);
		pub.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(pub);	
	}
	
	
	/**
	 * commit writes synchronously, so a getStatus call that follows sees the new value.
	 */
	private void putStatus(String key, PlaylistStatus status){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null){
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both isLoading and isSaving also return true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus s = getStatus(contextWrapper);
		return ((s==PlaylistStatus.LOADING) || (s==PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus s = getStatus(contextWrapper);
		return ((s==PlaylistStatus.SAVING) || (s==PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException on a
	 * stored name that is not a constant of the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null){
			if (settings.contains(PREF_STATUS)){
				status = PlaylistStatus.valueOf(
						settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * On a cancel action, marks the service as cancelled, stops any running
	 * load or expansion and stops the service.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// The cancel intent is still passed to super and queued; its branch in onHandleIntent does
		// nothing. stopSelf ends the service, which leads to onDestroy.
		if (intent != null){
			final String action = intent.getAction();
			if (Radio78153_PlaylistManager.ACTION_CANCEL.equals(action)){
				// Set the cancelled flag
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
