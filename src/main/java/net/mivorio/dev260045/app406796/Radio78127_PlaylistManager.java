/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * adding tracks from string-array resources, and saving the playlist to a file. Each job records
 * its progress as a PlaylistStatus in private SharedPreferences, so other components can call
 * loadStatus, isLoading, isSaving or isExpanding without binding. Each job reports its result
 * through LocalBroadcastManager. The playlist being worked on is held in a static field shared by
 * all jobs, so a LOAD (or setCurrentPlaylist) has to come before an EXPAND or SAVE has anything to
 * act on. A CANCEL intent is handled at once in onStartCommand on the main thread, which flags the
 * running loader or builder while the worker thread is still busy.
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

public class Radio78127_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent in onStartCommand. It is read on the worker thread after a load
	 * and before an expansion, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND replace it, EXPAND reads
	 * it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * In-memory copy of the last value passed to saveStatus. Broadcasts send its name, so each
	 * path sets it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds either the loader made by loadPlaylist or the writer made by savePlaylist. It is kept
	 * in a field so that onStartCommand and onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	private volatile Playlist.PlaylistBuilder playlistExpander; 

	static final String ACTION = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.action.";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app406796.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_SAVE = ACTION + "SAVE";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_CANCEL = ACTION + "CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.broadcast.ERROR";

	/**
	 * Common prefix of ACTION and of the broadcast actions below, but not of EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app406796.Radio78127.PlaylistManager.";
	}

	public Radio78127_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio78127_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Results are broadcast as local broadcasts only. 
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The same field may hold a writer from savePlaylist, so it is not cancelled during SAVING
		// and an unfinished write is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel(); 
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final String filename;
				final long maxAge;
				Playlist playlist = null;
				this.status = PlaylistStatus.LOADING;  
				saveStatus(STATUS_KEY, this.status);  
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, 86400000 ms (24 hours) is the default age limit;
				// createLoadIntent passes 0 instead.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A cancel flagged during the load ends here with CANCELLED_LOADING. This
					// replaces the LOADING status that loadPlaylist leaves after a cancelled open.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						this.status = PlaylistStatus.CANCELLED_LOADING;  
						saveStatus(STATUS_KEY, this.status);  
						broadcastError(filename, null); 
					}
					else {
						// A null result leaves STALE, NOT_FOUND or ERROR_LOADING in status, and that
						// name is sent with the broadcast.
						if (playlist != null) {
							// Broadcast that the playlist was loaded. 
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent); 
							}
						}
						else {
							// Broadcast that the playlist was not loaded. 
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name()); 
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent); 
						}
					}
				}
				else {
					// A null or empty filename skips loading altogether.
					this.status = PlaylistStatus.ERROR_LOADING;  
					saveStatus(STATUS_KEY, this.status);  
					broadcastError(filename, null); 
				}
			}
			else {
				if (ACTION_EXPAND.equals(action)) {
					final String id;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final boolean save;
					final String filename;
					final Playlist playlistToExpand;
					Playlist playlist = null;

					this.status = PlaylistStatus.EXPANDING;  
					saveStatus(STATUS_KEY, this.status);  
					// The static field is read once, so the rest of the expansion works on one
					// playlist even if setCurrentPlaylist is called meanwhile.
					playlistToExpand = currentPlaylist;
					if (playlistToExpand != null) {
						id = playlistToExpand.id;
						// Each of the four ids must name a string-array resource. A missing extra
						// gives 0, and getStringArray rejects it with Resources.NotFoundException.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the flag set and a filename other than "". For example, a
						// null filename with the flag true gives save == true, and savePlaylist
						// then sets ERROR_SAVING because the name is null.
						save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  

						// Cancelled? 
						if (this.cancelled) {
							this.status = PlaylistStatus.CANCELLED_EXPANDING;  
							saveStatus(STATUS_KEY, this.status); 
							broadcastError(null, playlistToExpand.id); 
							return;
						}
						else if (playlistToExpand != null) {
							final Resources resources; 
							resources = getResources(); 
							if (resources != null) {
								String[] files; 
								String[] titles; 
								String[] descriptions; 
								String[] trackTypes; 

								// The builder reuses the original id and name, so the expanded
								// playlist keeps the same id. It is kept in the field so that a
								// CANCEL can call cancel() on it during addTracks or build.
								this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name); 
								if (this.playlistExpander != null) {
									files = resources.getStringArray(filesResId); 
									titles = resources.getStringArray(titlesResId); 
									descriptions = resources.getStringArray(descriptionsResId); 
									trackTypes = resources.getStringArray(trackTypesResId); 
									// The builder takes the existing playlist's details before
									// the resource arrays are passed to addTracks().
									this.playlistExpander.category = playlistToExpand.category; 
									this.playlistExpander.summary = playlistToExpand.summary; 
									this.playlistExpander.description = playlistToExpand.description; 
									this.playlistExpander.format = playlistToExpand.format; 
									playlist = this.playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build(); 
								}
							}
						}

						// Checked after build() because a cancel can arrive while tracks are being
						// added. The result is then discarded even if it is non-null.
						if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
							this.status = PlaylistStatus.CANCELLED_EXPANDING;  
							saveStatus(STATUS_KEY, this.status); 
							broadcastError(null, id); 
						}
						else {
							if (playlist != null) {
								this.status = PlaylistStatus.EXPANDED;  
								saveStatus(STATUS_KEY, this.status); 
								// Notify the service that the playlist was expanded. 
								AudioService.onPlaylistExpanded(playlist); 
								// Broadcast that the playlist was expanded. 
								if (playlist != null) {
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist is replaced only after AudioService has been
									// given the expanded playlist, and it is set before receivers
									// of the broadcast can read it.
									currentPlaylist = playlist;  
									broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcastIntent); 
								}

								// Saving last means the final status becomes SAVED or
								// ERROR_SAVING, and a second broadcast follows the EXPANDED one.
								if (save) {
									// Save the newly expanded playlist. 
									savePlaylist(playlist, filename); 
								}
							}
							else {
								this.status = PlaylistStatus.ERROR_EXPANDING;  
								saveStatus(STATUS_KEY, this.status); 
								broadcastError(null, id); 
							}
						}
					}
					else {
						// Expanding needs a playlist already loaded or set; without one, the error
						// broadcast carries neither filename nor id.
						this.status = PlaylistStatus.ERROR_EXPANDING;  
						saveStatus(STATUS_KEY, this.status); 
						broadcastError(null, null); 
					}
				}
				else if (ACTION_SAVE.equals(action)) {
					// Save the current playlist. 
					final String filename;

					this.status = PlaylistStatus.SAVING;  
					saveStatus(STATUS_KEY, this.status);  
					filename = intent.getStringExtra(EXTRA_FILENAME); 
					// Saves whatever playlist the static field holds right now. A null playlist or
					// a missing filename is reported as ERROR_SAVING.
					savePlaylist(currentPlaylist, filename); 
				}
				else if (ACTION_CANCEL.equals(action)) {
					// Nothing to do--handled in onStartCommand(). 
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job that is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true; 
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel(); 
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf(); 
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio78127_PlaylistManager.class);

		// Try loading a playlist but don't worry about whether it is fresh or not. 
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maxAge of 0 turns off the age test in loadPlaylist, so any readable file is returned.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. When cancelled, status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		long timestamp; 
		Playlist playlist; 

		playlist = null; 
		this.playlistLoader = new Playlist.PlaylistLoader(); 
		if (this.playlistLoader != null) {
			try {
				// Taken before open(), so the time spent loading does not count toward the age.
				final long currentUtcMillis = System.currentTimeMillis();
				// open() reads only what is needed for the cancel and failure checks and the
				// timestamp. The tracks are read by read() only once the age check passes.
				this.playlistLoader.open(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					timestamp = this.playlistLoader.timestamp;  
					final long age = currentUtcMillis - timestamp; 
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// Playlist is too old. 
						this.status = PlaylistStatus.STALE;  
						saveStatus(STATUS_KEY, this.status);  
					}
					else {
						playlist = this.playlistLoader.read(this); 
						this.status = PlaylistStatus.FRESH;  
						saveStatus(STATUS_KEY, this.status);  
						// Update the service with the new playlist. 
						AudioService.onPlaylistLoaded(playlist); 
					}
				}
				else if (this.playlistLoader.hasFailed()) {
					this.status = PlaylistStatus.ERROR_LOADING;  
					saveStatus(STATUS_KEY, this.status);  
				}
			}
			catch (final FileNotFoundException e) {
				this.status = PlaylistStatus.NOT_FOUND;  
				saveStatus(STATUS_KEY, this.status);  
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.status = PlaylistStatus.ERROR_LOADING;  
				saveStatus(STATUS_KEY, this.status);  
			}
		} // if (this.playlistLoader != null)
		return playlist; 
	}

	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
		SharedPreferences prefs; 
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 

		prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// If nothing has been saved yet, the result is UNKNOWN. Enum.valueOf throws
		// IllegalArgumentException for any stored string that is not a constant name.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		}
		return status;  
	}

	/**
	 * Reads the saved status rather than the field, so it works from any component with a Context.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status; 
		boolean isLoading;
		
		isLoading = false; 
		status = loadStatus(contextWrapper); 
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {	// Yes, expanding counts as loading. 
			isLoading = true; 
		}
		return isLoading;  
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status; 
		boolean isSaving;
		
		isSaving = false; 
		status = loadStatus(contextWrapper); 
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {	// Yes, expanding counts as saving. 
			isSaving = true; 
		}
		return isSaving;  
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status; 
		boolean isExpanding;
		
		isExpanding = false; 
		status = loadStatus(contextWrapper); 
		// Only EXPANDING counts here, unlike isLoading and isSaving.
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true; 
		}
		return isExpanding;  
	}

	/**
	 * commit() writes synchronously, so a loadStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		SharedPreferences prefs; 

		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor; 
			editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(statusKey, status.name());  
				editor.commit(); 
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(Playlist p) { 
		currentPlaylist = p; 
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.status = PlaylistStatus.ERROR_SAVING;  
			saveStatus(STATUS_KEY, this.status);  
			broadcastError(filename, null); 
		}
		else {
			// SAVING is set again because EXPAND reaches here without passing through the SAVE
			// branch.
			this.status = PlaylistStatus.SAVING;  
			saveStatus(STATUS_KEY, this.status);  
			// A loader built around the playlist acts as the writer. It replaces the loader field,
			// so onDestroy's SAVING check governs whether it gets cancelled.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try { 
					this.playlistLoader.write(this, filename);
					this.status = PlaylistStatus.SAVED;  
					saveStatus(STATUS_KEY, this.status);  
					// Broadcast that the playlist was saved. 
					broadcastPlaylistSaved(filename); 
				}
				catch (final IOException e) {
					e.printStackTrace();
					this.status = PlaylistStatus.ERROR_SAVING;  
					saveStatus(STATUS_KEY, this.status);  
					broadcastError(filename, null); 
				}
			}
		}
	}

	/**
	 * Sent only after write() returns without an IOException and status has become SAVED.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent); 
	}

	/**
	 * Receivers tell error kinds apart by the status name. The filename and id extras are present
	 * only when the caller had them.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name()); 
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent); 
	}

}  // class Radio78127_PlaylistManager
