/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * track caching handled by AudioCacheService either through a held reference or through intents
 * sent to it. The playlist is built from resource arrays directly in onCreate when it is not
 * expandable. Otherwise it comes from Radio78125_PlaylistManager, which is started with LOAD or
 * EXPAND intents and answers with local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the player and registers the local receivers, and onStop saves the playlist, unbinds,
 * unregisters and stops the timers. Track info is fetched by a task started when the progress
 * dialog is prepared, and its callback fills the trackInfo fields and opens the info dialog.
 */
package net.mivorio.dev260045.app406796;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and also the item-click and
 * context-menu listener of PlaylistAdapter. updateAdapter passes this for all three roles when it
 * creates the adapter.
 */
public class Radio78125 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids of the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
	 * fills it or starts its work each time showDialog is called with the id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
	 * onActivityResult matches it to retry the pending sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	// Permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These values are also the requestCode given to ActivityCompat.requestPermissions, so
	 * onRequestPermissionsResult can map each one back to its AUDIO_TYPE.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	// Sound types passed to SetRingtoneService
	private static final int AUDIO_TYPE_RINGTONE = 1;
	private static final int AUDIO_TYPE_NOTIFICATION = 2;
	/**
	 * getSoundTypeName accepts only these three values and throws IllegalArgumentException for any
	 * other.
	 */
	private static final int AUDIO_TYPE_ALARM = 4;
	/**
	 * Keys in the activity's private preferences written by saveScrollPosition. LISTINDEX is the
	 * one read back, by restoreScrollPosition.
	 */
	private static final String LISTINDEX = "listIndex";
	private static final String CURRENTTRACK = "currentTrack";
	private static final String PLAYERSTATE = "playerState";
	/**
	 * Keys of the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
	 * when the activity is recreated.
	 */
	private static final String SHOWINGTRACKINFO = "ShowingTrackInfo";
	private static final String GETTINGTRACKINFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED = "NeedRefreshAction";
	private static final String EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Intent extras read in onCreate, and only on a fresh start. AUTO_PLAY_TRACK gives a track
	 * index to play once both the service and the playlist are ready.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String HANDLE_NOTIFICATION = "fromNotification";
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance. isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();
	/**
	 * -1 means not yet set. onCreate fills it from StationNames.getLabelId, and the share paths
	 * pass it to StationNames.getLabel for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Sound type and track index waiting on a permission answer, with -1 meaning none. They are
	 * set before a prompt is shown and cleared once the result is handled or the prompt is
	 * declined, so the later callbacks know what to apply.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast trackToast = null;
	/**
	 * Set by applyAccentColor, which tints the play, pause and stop buttons and the title and time
	 * texts with it.
	 */
	private int currentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Filled by playerConnection when the bind completes and cleared in onDestroy. Nearly every
	 * use checks it for null first, because binding is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * cacheBound and audioCacheService are set by cacheConnection. When audioCacheService is null,
	 * the cache actions send intents to AudioCacheService instead of calling it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Together these keep onStart from issuing a second bind while one is outstanding. onStop
	 * resets both after unbinding, and playTrack sets bindingStarted when it binds itself.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * These flags gate both the entries added in populateContextMenu and the matching handlers in
	 * onContextItemSelected. With these initial values, share is the only one of the four that is
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on every blinkTask tick to alternate the elapsed-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the activity.
	 * Task callbacks use it to move dialog changes onto that thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * -1 means no pending auto-play. It is consumed, and reset to -1, by whichever of
	 * playerConnection or updateAdapter first has both a service and a playlist.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset of the track info dialog. They are set by the fetch callbacks, saved
	 * in onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same
	 * content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The fetch currently running for the info dialog. It is cancelled in onDestroy or when the
	 * progress dialog is cancelled, and set to null when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is restored from GETTINGTRACKINFO, so the progress
	 * dialog shown again after recreation restarts the fetch for the same item.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Uri of the last item whose metadata could not be found. hasNewHtml compares against it so
	 * that a live stream which already failed gets empty metadata at once instead of being fetched
	 * again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * True when the playlist comes from Radio78125_PlaylistManager. It enables the refresh menu
	 * path, the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play track is set, playback starts at track 0 as soon as the service
	 * and the playlist are both available.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry. While it is null, showRefreshAction
	 * records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed.
	 * onCreateOptionsMenu replays it, and it is saved with the instance state.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh entry. It is set only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * On connect, this takes the service from the binder, refreshes the now-playing display and
	 * resumes blinking if this playlist is paused. It then reconciles playlists and finally
	 * consumes a pending auto-play or refresh.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			// Called before the reconciliation below, so the display reflects whatever playlist
			// the service already had.
			updateNowPlaying();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}

			// If the service has no playlist or an empty one, it is given ours. If it holds the
			// same playlist, the activity adopts the service's instance so both share one current
			// index and state. A different playlist in the service is left in place.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Each hand-off of a playlist to the service in this class also sets
					// playerType to 3.
					audioService.playerType = 3;
					audioService.setResumePending(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);

						final PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// The auto-play index is used once and then reset to -1, so a later reconnect does
				// not replay it. Doing so also drops any pending refresh start.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect, the cache service is switched to "audio_cache.dat" first, and
	 * "Radio78125_cache.dat" is then merged into that active file. On disconnect, playlistLoader
	 * is cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio78125_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, which makes the time
	 * blink while paused. Every place that stops it also sets the view to VISIBLE so the time is
	 * not left hidden.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE :
						View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position into the seek bar, when one is held, and into the time text. A
	 * position of -1 is shown as 0:00. It reposts itself every 1000 ms only while the service is
	 * playing, so the updates end by themselves once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Schedule another update
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					final int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Schedule another update
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar title.
		setToolbarTitle(R.string.Radio78125_activity_title);

		// Inflate the music controls from the stub
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub may be absent from the layout. setInflatedId(View.NO_ID) lets the inflated root
		// keep the id given in radio_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View musicControlsLayout = stub.inflate();
			if (musicControlsLayout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up only if it is not already held and is wired only if found, so
		// the layout may leave any of them out.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on the adapter contents, so content changes do not
		// trigger a relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getLabelId(this);
		}
		// True when the info dialog was showing, or a fetch was in progress, before recreation. In
		// that case the playlist load below asks for a fresh copy instead of a cached one.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWINGTRACKINFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			// A non-null item means the progress dialog was up. Its fetch restarts when the
			// framework shows that dialog again and onPrepareDialog runs.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTINGTRACKINFO);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the last status or track title back into the title view before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		// See if we have a parameter from the intent
		final Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack =
					intent.getIntExtra(AUTO_PLAY_TRACK, -1);

			intent.getBooleanExtra(HANDLE_NOTIFICATION, false);
		}

		refreshPending = false;

		// Three paths. With the manager idle and the playlist expandable, loading is delegated to
		// the manager. With the manager idle and the playlist not expandable, the playlist is
		// built from resource arrays right here. With the manager busy, the activity waits for its
		// broadcast and shows progress if it is expanding.
		if (!Radio78125_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio78125_track_types,
					R.array.Radio78125_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				boolean allowCached = !showingTrackInfo && !trackInfoPending;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day, when a
				// cached copy is allowed, and 0 otherwise.
				loadPlaylist(allowCached ? 24 * 60 * 60 * 1000 : 0);
			} else {
				// The four resource arrays supply files, titles, descriptions and types. Shuffle
				// comes from the saved preference, repeat starts OFF, and the id is the class
				// name, the same id that refreshPlaylist gives its build.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio78125/radio_playlist_5";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
						R.array.Radio78125_track_files,
						R.array.Radio78125_track_titles,
						R.array.Radio78125_track_descriptions,
						R.array.Radio78125_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.playOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				updateAdapter();
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the saved
			// EXPANDABLE value stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78125_track_types,
						R.array.Radio78125_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The menu does not exist yet, so this only sets progressPending, which
			// onCreateOptionsMenu replays.
			if (Radio78125_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set hardware volume keys to control stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded in lastRotation.
		final Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// White means "use the toolbar theme's foreground color" in applyAccentColor.
		applyAccentColor(Color.WHITE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A white swatch leaves the controls' background unchanged, but the accent is applied in every
	 * case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		if (color != Color.WHITE) {
			toolbarSwatchColor = color;

			final LinearLayout controls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyAccentColor(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	/**
	 * After the write-settings screen closes, the pending sound request is retried if writing is
	 * now allowed, and otherwise it is dropped. The retry still goes through the storage
	 * permission check in setAsSoundWithPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 &&
							pendingPermissionTrack != -1) {
						// Go ahead and try to set the sound
						setAsSoundWithPermission(pendingPermissionRequest,
								pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78125_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent startIntent = new Intent(
						audioService.getActionPlay(), null, this,
						audioService.getClass());
				final int trackIndex =
						(playlist != null) ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra(
						"net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
						trackIndex);
				startIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
						3);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent startIntent = new Intent(
						audioService.getActionPause(), null, this,
						audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent startIntent = new Intent(
						audioService.getActionStop(), null, this,
						audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next are forwarded to it.
			// Otherwise only the local cursor moves, and the list is redrawn so the highlighted
			// row follows.
			if (isPlayingThisPlaylist()) {
				Intent startIntent = new Intent(
						audioService.getActionPrevious(), null, this,
						audioService.getClass());
				startService(startIntent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent startIntent = new Intent(
						audioService.getActionNext(), null, this,
						audioService.getClass());
				startService(startIntent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode reports,
			// which prefers the saved preference.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		switch (groupId) {
			case 6:
				// Just set up for the info dialog. The dialog starts
				// the fetch task when it is prepared.
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						pendingTrackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				// Ringtone, notification and alarm follow the same route. If writing system
				// settings is already allowed, the storage check comes next; otherwise the user is
				// first asked to open the write-settings screen.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
					}
				}
				break;
			case 4:
				// The share text comes from buildNowPlayingText. If it is empty, a "listening to"
				// line naming the station label is used instead.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String shareMessage = buildNowPlayingText(trackItem);

							if (shareMessage.length() == 0) {
								shareMessage = getString(
										R.string.listening_to,
										StationNames.getLabel(
												this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(
									Intent.EXTRA_TEXT,
									shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-then-play applies only to cacheable items that are not live streams. A PLAY
			// intent for this track is wrapped in a PendingIntent that the cache side can fire
			// when the file is ready, and it carries a second PendingIntent that reloads the saved
			// playlist.
			case 11:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// PendingIntents are matched by request code and intent, not by extras. A
						// fresh request code from RequestCodes.next therefore keeps each
						// download's callback from reusing an earlier one that names another track
						// index.
						final int itemIndex = RequestCodes.next();
						final Playlist itemPlaylist = playlist;
						final String audioText = trackItem.title;

						// Intent that plays the track once it is downloaded
						Intent refreshIntent = new Intent(
								"net.mivorio.dev260045.app406796.audio.action.PLAY", null,
								Radio78125.this, AudioService.class);
						refreshIntent.putExtra(
								"net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
								trackIndex);
						refreshIntent.putExtra(
								"net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
								3);
						if (itemPlaylist != null) {
							refreshIntent.putExtra(
									"net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
									itemPlaylist.id);
						}
						refreshIntent.putExtra(
								"net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
								Radio78125_PlaylistManager.getActionPrefix());

						// Add the item title to the intent if we have one
						if (audioText != null && !audioText.isEmpty()) {
							refreshIntent.putExtra(
									"net.mivorio.dev260045.app406796.extra.TITLE",
									audioText);
						}

						final Intent refreshPlaylistIntent =
								Radio78125_PlaylistManager.createLoadIntent(
										this,
										"Radio78125_playlist.json");
						final PendingIntent refreshPlaylist =
								PendingIntent.getService(this,
										RequestCodes.next(), refreshPlaylistIntent, 0);
						// Add the intent that reloads the playlist
						refreshIntent.putExtra(
								"net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
								refreshPlaylist);

						// Create an intent to use as a callback
						final PendingIntent pendingIntent =
								PendingIntent.getService(this,
										itemIndex, refreshIntent, 0);
						if (pendingIntent != null) {
							// Without a cache service reference, a DOWNLOAD intent with AUTOPLAY
							// true and the callback is sent. Otherwise the download is queued
							// directly with the same callback.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"net.mivorio.dev260045.app406796.extra.FROM_URI",
										trackItem.uri);
								downloadIntent.putExtra(
										"net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
										"net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							} else {
								audioCacheService.queueDownload(
										trackItem.uri, false, true,
										pendingIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the same cacheability checks apply, and AUTOPLAY is false so nothing
			// plays when the download finishes.
			case 12:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"net.mivorio.dev260045.app406796.extra.FROM_URI",
									trackItem.uri);
							// Don't automatically play this item
							downloadIntent.putExtra(
									"net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(trackItem.uri);
						}
					}
				}
				break;
			// Cancelling needs a held cache service reference; without one this action is skipped.
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			// Both groups simply play the chosen track.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the chosen row is the current item of the playlist
			// the service is playing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean validItemId =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (validItemId) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						Intent startIntent = new Intent(
								audioService.getActionPause(), null, this,
								audioService.getClass());
						startService(startIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean validItemId =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (validItemId) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						Intent startIntent = new Intent(
								audioService.getActionStop(), null, this,
								audioService.getClass());
						startService(startIntent);
					}
				}
				break;
			case 18:
				// Release the player if this is the current item, and reset
				// the cached item
				if (audioService != null && playlist != null) {
					// validItemId is set to true in both branches, so the list is redrawn whenever
					// the player was released or a cache size was reset. With no cache service and
					// a row that is not current, nothing changes.
					boolean validItemId =
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (validItemId) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						// Some item was affected
						validItemId = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						// Some item was affected
						validItemId = true;
					}
					if (validItemId) {
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete any cached file
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"net.mivorio.dev260045.app406796.extra.FROM_URI",
									trackItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first, so that restoreScrollPosition in updateAdapter
			// can return to it once the expanded playlist arrives.
			case R.id.refresh:
				saveScrollPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// When the service has a track, its now-playing text is shared as a "listening to"
			// line, unless it equals the no_track string, followed by the item uri if that uri is
			// shareable. Otherwise the text is built from the local playlist's current item. With
			// no text at all, the station label is used.
			case R.id.share:
				final AudioItem currentItem;
				String trackInfoText = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to,
									nowPlaying);
							trackInfoText = nowPlaying;
						}
					}

					currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						final String remoteUri = currentItem.uri;
						if (currentItem.hasShareableUri()) {
							if (trackInfoText.length() > 0) {
								trackInfoText += " ";
							}
							trackInfoText += remoteUri;
						}
					}
				} else {
					if (playlist != null) {
						final int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							trackInfoText = buildNowPlayingText(
									playlist.getCurrentItem());
						}
					}
				}
				if (trackInfoText.length() == 0) {
					trackInfoText = getString(R.string.listening_to,
							StationNames.getLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						trackInfoText);
				startActivity(intent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent startIntent = new Intent(
							audioService.getActionStop(), null, this,
							audioService.getClass());
					startService(startIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (repeatMode != null) {
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
			}
			handled = true;
		}

		// The shuffle items are also passed on to the superclass
		if (shuffleMode != null) {
			setShuffleMode(shuffleMode, null);
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
							                    int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and calls removeDialog, so the
				// next request runs onCreateDialog again instead of reusing this instance.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		String newText;
		TextView textView;
		View firstView;
		View secondView;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					// You can't modify a view that's part of the dialog
					// before the dialog is shown, so do it now
					newText = trackInfoTitle;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (newText == null || newText.length() == 0) {
							newText = getString(R.string.track_has_no_title);
						}
						textView.setText(newText);
					}

					firstView = trackInfoView.findViewById(R.id.artist_heading);
					secondView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					newText = trackInfoArtist;
					if (newText == null || newText.length() == 0) {
						if (firstView != null) {
							firstView.setVisibility(View.GONE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (firstView != null) {
							firstView.setVisibility(View.VISIBLE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(newText);
							textView.setVisibility(View.VISIBLE);
						}
					}

					firstView = trackInfoView.findViewById(R.id.album_heading);
					secondView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					newText = trackInfoAlbum;
					if (newText == null || newText.length() == 0) {
						if (firstView != null) {
							firstView.setVisibility(View.GONE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (firstView != null) {
							firstView.setVisibility(View.VISIBLE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(newText);
							textView.setVisibility(View.VISIBLE);
						}
					}

					firstView = trackInfoView.findViewById(R.id.year_heading);
					secondView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					newText = trackInfoYear;
					if (newText == null || newText.length() == 0) {
						if (firstView != null) {
							firstView.setVisibility(View.GONE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (firstView != null) {
							firstView.setVisibility(View.VISIBLE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(newText);
							textView.setVisibility(View.VISIBLE);
						}
					}

					firstView = trackInfoView.findViewById(R.id.shoutcast_heading);
					secondView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					newText = trackInfoShoutcast;
					if (newText == null || newText.length() == 0) {
						if (firstView != null) {
							firstView.setVisibility(View.GONE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (firstView != null) {
							firstView.setVisibility(View.VISIBLE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(newText);
							textView.setVisibility(View.VISIBLE);
						}
					}

					firstView = trackInfoView.findViewById(R.id.description_heading);
					secondView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					newText = trackInfoDescription;
					if (newText == null || newText.length() == 0) {
						if (firstView != null) {
							firstView.setVisibility(View.GONE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (firstView != null) {
							firstView.setVisibility(View.VISIBLE);
						}
						if (secondView != null) {
							secondView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(newText);
							textView.setVisibility(View.VISIBLE);

							// Restore the previous scroll position
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Live streams use StreamInfoTask2, unless the uri equals lastBadHtml, in which
				// case empty metadata is shown at once. Assets use AssetInfoTask on a descriptor
				// from the app's assets. Every other item uses StreamInfoTask.
				final AudioItem playlistItem = pendingTrackInfoItem;
				if (playlistItem != null) {
					if (playlistItem.type.isLiveStream()) {
						if (hasNewHtml(playlistItem.uri)) {
							pendingTrackInfoItem = playlistItem;

							final TrackInfoCallbacks trackInfoCallbacks =
									new TrackInfoCallbacks(this, playlistItem);
							final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(trackInfoCallbacks);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{playlistItem.uri});
						} else {
							showTrackInfo(playlistItem, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = playlistItem;

						final InfoCallback trackInfoCallbacks =
								new TrackInfoCallbacks(this, playlistItem);

						if (playlistItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallbacks);
							trackInfoTask = assetInfoTask;
							try {
								String filename = playlistItem.uri;
								// The asset path is prefixed with the playlist folder when one is
								// set. For example, folder "radio" and uri "a.mp3" open
								// "radio/a.mp3".
								String path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path)) {
									filename = path + "/" + filename;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(filename);
								assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// Removing the dialog and showing the toast are posted so they run
								// after the current showDialog call has returned.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showToast(getString(R.string.error_getting_track_info,
													playlistItem.title));
										}
									});
								}
							}
						} else {
							StreamInfoTask remoteTask = new StreamInfoTask(trackInfoCallbacks);
							this.trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{playlistItem.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							showToast(getString(R.string.error_no_playlist));
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack,
							AUDIO_TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack,
							AUDIO_TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack,
							AUDIO_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions,
						grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus actionStatus =
					Radio78125_PlaylistManager.readStatus(Radio78125.this);
			if (actionStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (actionStatus == PlaylistStatus.SAVED) {
				// Use a one-day max age
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTINGTRACKINFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWINGTRACKINFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PROGRESS_PENDING, progressPending);
		outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read the player mode preference
		playerMode = PodcastPreferences.getPlayerMode(this);

		// Bind to the audio service
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;

			Intent startIntent = new Intent(
					"net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
					3);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter =
					new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtonesIntentFilter =
					new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			ringtonesIntentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			ringtonesIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						ringtonesIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter =
					new IntentFilter("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerIntentFilter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio78125_PlaylistManager.isSavingOrExpanding(Radio78125.this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Clear these so they'll be re-found
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

		if (blinkTask != null) {
			blinkTask.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int listPosition) {
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			final AudioItem item = playlist.getItem(listPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						listPosition,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, listPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, listPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, listPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, listPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemSelected(int listPosition) {
		if (listPosition < 0) {
			return;
		}

		playTrack(listPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Bridges the fetch tasks back to the activity. taskComplete receives stream metadata and
	 * passes it to showTrackInfo. onTrackInfo receives file tags and fills the dialog fields
	 * itself.
	 */
	protected class TrackInfoCallbacks implements StreamInfoTask2.OnCompleteListener, InfoCallback {
		private Radio78125 activity;
		private AudioItem item;

		TrackInfoCallbacks(Radio78125 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void taskComplete(StreamMetadata metadata) {
			retainingInstance = false;
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public void onTrackInfo(TrackInfo media) {
			updateInfo(media);
		}

		/**
		 * With tags found, the dialog shows them together with the item's title and description,
		 * and lastBadHtml is cleared. With none found, it shows the title, or track_has_no_title,
		 * plus metadata_details_not_found as the description, and records the uri in lastBadHtml.
		 */
		private void updateInfo(TrackInfo media) {
			String mediaInfo;

			if (media != null) {
				trackInfoTitle = item.title;
				trackInfoAlbum = media.album;
				trackInfoArtist = media.artist;
				trackInfoYear = media.year;
				trackInfoDescription = item.description;
				trackInfoShoutcast = "";
				trackInfoScrollY = 0;

				lastBadHtml = null;
			} else {
				// This local shadows the field, so the final value is written through
				// Radio78125.this.
				String trackInfoTitle = item.title;
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					trackInfoTitle = getString(
							R.string.track_has_no_title);
				}
				Radio78125.this.trackInfoTitle = trackInfoTitle;

				mediaInfo = getString(R.string.metadata_details_not_found);
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = "";
				trackInfoDescription = mediaInfo;
				lastBadHtml = item.uri;
			}
			showingTrackInfo = true;

			// The progress dialog is replaced by the info dialog. The task and pending item are
			// then cleared, so a later recreation does not restart the fetch.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
			trackInfoTask = null;
			pendingTrackInfoItem = null;
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player's state
	 * for every playlist item, off the main thread. The activity field must be assigned before
	 * execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio78125 activity;

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean returned by doInBackground. The list is redrawn only when something
			// changed and the task was not cancelled.
			final Boolean cacheChanged = (Boolean) result;

			if (!isCancelled()) {
				if (cacheChanged) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean cacheChanged = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = NetworkState.canUseExternalCache();
				boolean downloadEnabled = NetworkState.canDownload();

				if (activity.audioService != null) {
					final boolean isPlayingThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, each item is compared with
					// AudioItem.empty() instead of the service's current item.
					final AudioItem currentItem = isPlayingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();

					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem =
									item.isSameItem(currentItem);

							// See if there is a cached item for this file
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.inExternalCache) {
									if (!(cachingEnabled && activity.isCachedFileValid(cacheItem.externalFileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileValid(cacheItem.externalFileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;

								// Start downloads for queued items, and stop
								// items that are no longer playing.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(
												item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlayingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(uri,
											CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// This playlist may be the currently playing item.
							// If it matches, update the cache state.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									// Neither playing nor paused: nothing is written for this item
									// and cacheChanged is left as it was.
									continue;
								}
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a service, only the file checks run: a valid external entry is
					// skipped, and only DOWNLOADED internal entries are examined.
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem =
										activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.inExternalCache) {
									if (cachingEnabled && activity.isCachedFileValid(cacheItem.externalFileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileValid(cacheItem.externalFileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri,
												CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}

			return cacheChanged;
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Handles audio broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra has a string form of the enum
				// PlaybackState for the new state.
				final String stateString = intent.getStringExtra(
						"net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for a null or unknown name.
				final AudioService.PlaybackState newState =
						AudioService.PlaybackState.valueOf(stateString);

				switch (newState) {
					// Preparing and Playing stop the blink and show the pause button. Paused
					// starts the blink. Stopped resets the seek bar and time to 0:00 and shows the
					// play button.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTask != null) {
							if (timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// On stop, a title showing a track or status is blanked, while the
						// no_track text is kept.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row for the current track
				// reflects it.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra(
							"net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While stopped, new text is blanked if the title
				// currently shows something other than no_track.
				String trackName = intent.getStringExtra(
						"net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Treat the "now playing" text as a status if stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				}
				setTrackTitle(trackName);
			} else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				final String statusMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}

	/**
	 * Handles broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
			final String action = intent.getAction();

			if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver for AudioCacheService broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,
		                      Intent intent) {
		}
	}

	/**
	 * Handles broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or holds the same one, which decides whether the new instance is handed
				// over below.
				final boolean isPlayingThisPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// REPEAT_MODE is written by setRepeatMode and defaults to OFF.
				final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();

				final Playlist returnedPlaylist =
						Radio78125_PlaylistManager.getCurrentPlaylist();
				if (returnedPlaylist != null) {
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					savePlaylist();

					// Hand the new playlist to the service if it was using
					// this one
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTask != null) {
									blinkTask.start();
								}
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the default file
				refreshPlaylist();
			} else if ("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isPlayingThisPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode =
						Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();

				final Playlist returnedPlaylist =
						Radio78125_PlaylistManager.getCurrentPlaylist();
				if (returnedPlaylist != null) {
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					// Hand the new playlist to the service if it was using
					// this one
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING changes anything: it hides the
				// refresh progress.
				final String statusString = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Gives the service the new playlist, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that is not equal to the activity's, one with a
		// different identity is left alone and the method returns. For the same playlist, the
		// current track is carried over. The service's state is then copied, and the new playlist
		// is handed to the service.
		if (audioService != null && newPlaylist != null) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept only if it still points, in the new playlist, at the
					// service's current item. Otherwise the item is searched in the new playlist by
					// identity, then by uri, and -1 means no match.
					int oldIndex = oldPlaylist.getCurrentIndex();
					// For example, if the old index 3 now points at another item, and the
					// service's current item sits at 5 in the new list, indexOf returns 5 and the
					// new playlist's index becomes 5. If neither search matches, the index stays
					// unchanged.
					if (oldIndex == -1 ||
							!AudioItem.areSameItem(
									newPlaylist.getItem(oldIndex),
									audioService.getCurrentItem())) {
						final AudioItem item =
								audioService.getCurrentItem();
						if (item != null) {
							// Try by id
							oldIndex = newPlaylist.indexOf(item);
							if (oldIndex == -1) {
								// Try by backing uri
								oldIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							oldIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				newPlaylist.playerState =
						audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only with a cache service, a non-empty name and an existing file at the path the
	 * service gives for that name.
	 */
	private boolean isCachedFileValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Sources in order: the PLAYLIST_MODE preference, the playlist's own order, the service's
	 * order, and finally SEQUENTIAL. A stored value must be the name of a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode =
				null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(saved);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode =
						Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Restore last scroll position. This may still fail if the
		// playlist isn't done loading.
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Defaults to the top row when nothing has been saved.
			final int itemPosition = prefs.getInt(LISTINDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemPosition);
			}
		}
	}

	private void saveScrollPosition() {
		// Save the current scroll position
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty, and it is
			// stored as 0. commit writes synchronously, so the value is on disk before the
			// activity continues pausing.
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == -1) {
				itemPosition = 0;
			}

			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LISTINDEX, itemPosition);
					if (playlist != null) {
						editor.putString(PLAYERSTATE, playlist.playerState.name());
						editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is present, a playlist is held and the service's playlist has the
	 * same identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * With the menu item present, the progress action view is expanded now. Without it, the
	 * request is stored for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Creates the adapter on first use, or swaps in the new playlist, and then restores the scroll
	 * position. A pending auto-play, or the refresh start at track 0, runs only if the service is
	 * stopped, or paused on another playlist, so it does not interrupt this playlist's playback.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78125));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (refreshPending) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean isPlayingThisPlaylist =
						playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, refreshPending is not touched.
				return;
			}
			refreshPending = false;
		}
	}

	// Builds the "listening to" share text for an item.
	private String buildNowPlayingText(AudioItem item) {
		// For example, title "Song", album "A", artist "B" and no year give "Song (A, B)",
		// followed by a space and the uri when it is shareable. Without a title the uri alone is
		// used. The result is always wrapped in the listening_to string.
		String trackInfoText = "";
		if (item != null) {
			final String trackName = item.title;

			if (trackName != null && trackName.length() > 0) {
				final String trackAlbum = item.album;
				final String trackArtist = item.artist;
				final String trackYear = item.year;
				final boolean hasAlbum =
						(trackAlbum != null) && (trackAlbum.length() > 0);
				final boolean hasArtist =
						(trackArtist != null) && (trackArtist.length() > 0);
				final boolean hasYear =
						(trackYear != null) && (trackYear.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					trackInfoText =
							trackName + " (";
					if (hasAlbum) {
						trackInfoText += trackAlbum;
						if (hasArtist) {
							trackInfoText += ", " + trackArtist;
						}
						if (hasYear) {
							trackInfoText += ", " + trackYear;
						}
					} else if (hasArtist) {
						trackInfoText += trackArtist;
						if (hasYear) {
							trackInfoText += ", " + trackYear;
						}
					} else if (hasYear) {
						trackInfoText += trackYear;
					}
					trackInfoText += ")";
				} else {
					trackInfoText = trackName;
				}
				if (item.hasShareableUri()) {
					if (trackInfoText.length() > 0) {
						trackInfoText += " ";
					}
					trackInfoText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfoText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfoText);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the previous one instead of
	 * queueing behind it.
	 */
	private void showToast(final String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		// See if we need to instantiate the toast
		if (trackToast == null) {
			trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (trackToast != null) {
			trackToast.setText(text);
			trackToast.show();
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. This file is separate from the getPreferences(0) file
	 * that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"net.mivorio.dev260045.app406796.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument. The
		// cancel listener covers back-press or outside-touch dismissal.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// Given a color, make it contrast in a way that works with the
	// toolbar's color.
	private void applyAccentColor(int color) {
		// For white, the toolbar theme's foreground color is used when the theme attribute exists;
		// otherwise currentColor keeps its previous value. secondaryColor is derived from the
		// theme's background against currentColor.
		final int toolbarTheme = ThemeUtils.getAttributeResourceId(Radio78125.this,
				R.attr.toolbar_theme);
		if (color == Color.WHITE) {
			if (toolbarTheme != 0) {
				color = ThemeUtils.getForegroundColor(
						ThemeUtils.getThemedContext(this, toolbarTheme));
				currentColor = color;
			}
		} else {
			currentColor = color;
		}
		secondaryColor = currentColor;
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(
					this, toolbarTheme), currentColor);
		}

		final ImageView playButton =
				(ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(currentColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton =
				(ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(currentColor,
					PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView =
				(TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(currentColor);
		}

		final TextView trackTimeView =
				(TextView) findViewById(R.id.time_current);
		if (trackTimeView != null) {
			trackTimeView.setTextColor(currentColor);
		}

		final ImageView stopButton =
				(ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(currentColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only when playing and the service
		// holds this playlist; otherwise play shows.
		final boolean useForThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(
					useForThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(
					useForThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	private void updateNowPlaying() {
		// Does nothing unless the service is playing this playlist. The title is set only when the
		// view reference is null, as after playTrack or onStop. The time comes from the service
		// position, with -1 shown as 0:00.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int seekPosition =
						audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				// Each call replaces any pending updater while playing.
				if (audioService.isPlaying()) {
					// Schedule another update
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds.
	 * PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.LOAD",
				null, this, Radio78125_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78125_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist itself is handed over through the static setCurrentPlaylist before the SAVE
	 * intent is started; only the filename travels as an extra.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.SAVE",
				null, this, Radio78125_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78125_playlist.json");
		Radio78125_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the pending request, then checks storage permission. If a rationale is due, a
	 * confirm dialog comes first and its OK button requests the permission. Otherwise the
	 * permission is requested directly with type as the request code. If already granted, the
	 * sound is set now and the pending request is cleared.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Show the system permission
										// request. Do NOT clear the pending
										// request, it is checked when the
										// result arrives.
										ActivityCompat.requestPermissions(
												Radio78125.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(
					Radio78125.this,
					new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			return;
		}
		switch (type) {
			case REQUEST_RINGTONE:
				setAsSound(index, AUDIO_TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsSound(index, AUDIO_TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsSound(index, AUDIO_TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void setAsSound(int trackIndex, int type) {
		// Guards run in order: storage mounted, a playlist, a valid index with an item, not a live
		// stream, and telephony for ringtones. Each failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			String itemTitle = getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(type));
			Toast.makeText(this, itemTitle, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (!hasTelephony() && type == AUDIO_TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the sound type as extras.
		final Intent refreshIntent = new Intent(this, SetRingtoneService.class);
		refreshIntent.putExtra(
				"net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
		refreshIntent.putExtra(
				"net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		refreshIntent.putExtra(
				"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
		startService(refreshIntent);
	}

	/**
	 * Maps an AUDIO_TYPE to its display string.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case AUDIO_TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case AUDIO_TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case AUDIO_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
						String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * After OK, the system write-settings screen for this package opens, and its result comes back
	 * through onActivityResult with WRITE_SETTINGS_REQUEST. Cancel or dismissal drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show the system settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));

								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								// Do NOT clear the pending request,
								// since we will be checking it in
								// onActivityResult for this dialog
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Seeds the manager with an empty playlist built with the same path, id and modes as in
	 * onCreate. It then requests an expand from the four resource arrays, with a save afterwards,
	 * and shows progress until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app406796.Radio78125.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Radio78125_PlaylistManager.class);

		Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(this);
		newBuilder.path = "Radio78125/radio_playlist_5";
		newBuilder.type = Playlist.PlaylistType.AUTOMATIC;
		newBuilder.playOrder = getPlaylistMode();
		newBuilder.repeatMode = Playlist.RepeatMode.OFF;
		newBuilder.id = getClass().getName();
		Radio78125_PlaylistManager.setCurrentPlaylist(newBuilder.build());

		intent.putExtra(
				"net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78125_track_files);
		intent.putExtra(
				"net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78125_track_titles);
		intent.putExtra(
				"net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78125_track_descriptions);
		intent.putExtra(
				"net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78125_track_types);
		intent.putExtra(
				"net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
				"Radio78125_playlist.json");

		intent.putExtra(
				"net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Updates the service, the local playlist and the REPEAT_MODE preference. The menu path passes
	 * a null toast, so only the button path shows a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Updates the order of both the local and the service playlists, and persists PLAYLIST_MODE so
	 * getPlaylistMode prefers it next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.playOrder = mode;
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The item is read through the adapter, and both the item and the service are required before
	 * anything is started. Clearing trackTitleView lets updateNowPlaying set the title again. If
	 * the service is not bound yet, the same PLAY intent is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			Intent startIntent = new Intent(
					audioService.getActionPlay(),
					null, this, audioService.getClass());
			startIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
					trackIndex);
			startService(startIntent);
			trackTitleView = null;

			if (!serviceBound) {
				bindingStarted = true;
				bindService(startIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText is also saved in the instance state, which lets onCreate put the title back.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * True when the uri is non-null and differs from the last uri whose metadata was not found; a
	 * null uri gives false.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The task and pending item are cleared at once. The dialog changes are posted to the handler
	 * because this runs from a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo;
					if (metadata != null && metadata != StreamMetadata.empty()) {
						final String newline =
								System.getProperty("line.separator");

						// A non-empty server title is appended after a blank line. For example
						// "Item" and "Server" give "Item", an empty line, then "Server".
						Radio78125.this.trackInfoTitle =
								metadata.getServerTitle().length() > 0 ?
										item.title + newline + newline + metadata.getServerTitle() :
										item.title;

						// The shoutcast text lists online status, current and unique listeners,
						// peak, maximum and bitrate, one per line, separated by the platform line
						// separator.
						shoutcastInfo =
								// Online status
								getString((metadata.status != 0) ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
										newline +
										getString(R.string.metadata_current_listeners,
												metadata.currentListeners,
												metadata.uniqueListeners) +
										newline +
										getString(R.string.metadata_peak_listeners,
												metadata.peakListeners) +
										newline +
										getString(R.string.metadata_max_listeners,
												metadata.maxListeners) +
										newline +
										getString(R.string.metadata_bitrate,
												metadata.bitrate);
					} else {
						Radio78125.this.trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					// ALBUM, ARTIST, and YEAR won't happen for
					// shoutcast
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}
}
