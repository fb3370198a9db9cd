/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop buttons, a time label and a track title. If the
 * playlist's resources are not expandable, it is built straight from string-array resources.
 * Otherwise Radio78129_PlaylistManager loads, expands and saves it, and its replies come back as
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns the service's state,
 * position, now-playing and error broadcasts into UI changes, and progressUpdater polls the
 * service every second while it plays. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so broadcast-driven updates happen only between those two
 * calls. Context menu items carry the list position as their item id and the action as their group
 * id, and onContextItemSelected dispatches on that group id.
 */
package net.mivorio.dev260045.app406796;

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
 * The activity is its own click, item-click and context-menu listener, so refreshPlaylistView
 * hands this same object to the adapter for all three roles.
 */
public class Radio78129 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Contents of the track-info dialog (id 2): showTrackInfo fills them, the instance-state
	 * bundle carries them across recreation, and onPrepareDialog hides any section whose text is
	 * null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	/**
	 * Background lookup for pendingItem's metadata. It is cancelled by the progress dialog's
	 * cancel listener and by onDestroy, and cleared when a result or a failure arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. The track-info menu action sets it before showDialog(3),
	 * and it is saved across recreation so onCreate can tell that a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog
	 * shows and reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not yet looked up. onCreate fills it from StationNames, and the share actions use
	 * it for their fallback station label.
	 */
	int themeId = -1;
	/**
	 * True while the info dialog is meant to be visible; its OK button and its cancel listener
	 * both clear it.
	 */
	boolean showingTrackInfo;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static ParentChecker toolbarHelper = new ParentChecker();
	private int displayRotation = -1;
	/**
	 * Periodically runs the runnable built in onCreate, which flips the time label's visibility;
	 * it is started on Paused and stopped on every other state.
	 */
	private BlinkController blinker;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index requested by the launching intent, or -1 for none. It is acted on once both the
	 * service and the playlist exist, and then reset to -1 so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * A ringtone request held across the permission dialogs and the system settings screen. The
	 * type is the context-menu group (1 to 3), and -1 in either field means nothing is pending.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Uri of the last item whose info lookup failed. While a live stream's uri matches it, the
	 * info dialog is shown from empty metadata without a new lookup.
	 */
	private volatile String lastBadHtml;
	private int swatchColor;
	/**
	 * Foreground tint for the control icons and texts; applyToolbarColors replaces it.
	 */
	private int tintColor = -536870913;
	private int tintColorDark = -536870913;
	/**
	 * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * These flags decide which sound and share actions populateContextMenu offers and
	 * onContextItemSelected carries out (groups 1 to 4).
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean showShareAction = true;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
	 * and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to start the refresh animation made before refreshMenuItem existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the menu is created, and whenever the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean playlistExpandable;
	private boolean blinkOn = false;
	private boolean retainingInstance;
	/**
	 * bindPending stops onStart from binding a second time while a bind is in flight; onStop
	 * resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheBound;
	/**
	 * Set by cacheServiceConnection. While it is null, the cache actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private AudioService audioService;
	private PlaylistLoader cacheLoader;
	/**
	 * Created with the activity, so its posts run on the thread that created it. Task callbacks
	 * use it to reach dialogs, toasts and fields.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Lower-cases the literal before appending the suffix, giving "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shapes the inflated menu from flags. Share is pinned to the bar with its icon, or removed.
	 * Refresh is kept only when needRefreshAction is set, and a refresh animation requested
	 * earlier through startProgressWhenReady starts here, now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Clearing the field keeps start and stop of the refresh animation from touching a
			// removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A swatch of -1 means no swatch: the control bar background then keeps its color, but the
	 * icon and text tints are still reapplied from toolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return toolbarHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only, appends the uri when it
	 * is shareable, and wraps the result in listening_to. For title "Song", an empty artist, album
	 * "Live" and year "1999" the text is "Song (Live, 1999)". Without a title the uri alone is
	 * used, and a null track leaves the description empty.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String songDescription = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			String title = track.title;
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			songDescription = title;
			if (hasArtist || hasAlbum || hasYear) {
				songDescription += " (";
				if (hasArtist) {
					songDescription += artist;
					if (hasAlbum) {
						songDescription += ", " + album;
					}
					if (hasYear) {
						songDescription += ", ";
						songDescription += year;
					}
				} else if (hasAlbum) {
					songDescription += album;
					if (hasYear) {
						songDescription += ", ";
						songDescription += year;
					}
				} else if (hasYear) {
					songDescription += year;
				}
				songDescription += ")";
			}
			// The uri goes after a single space; in this branch the title makes the text
			// non-empty.
			if (track.hasShareableUri()) {
				if (songDescription.length() > 0) {
					songDescription += " ";
				}
				songDescription += track.uri;
			}
		} else if (track != null && track.uri != null && track.uri.length() > 0) {
			songDescription = track.uri;
		}
		return getString(R.string.listening_to, songDescription);
	}

	/**
	 * Ignores every broadcast while the service's playlist is not this screen's playlist, so
	 * playback started from elsewhere never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistLoaded()) {
				return;
			}

			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
				// The state extra must hold an exact PlaybackState name; Enum.valueOf throws for
				// null or unknown text.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
				switch (newState) {
				// A new track is starting: the pause button shows, blinking stops with the time
				// visible, and progress resets to 0:00.
				case Preparing:
					if (audioService != null) {
						String currentTrack = audioService.getNowPlayingText();
						setTrackTitle(currentTrack);
					}
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again here before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Blanks the title unless it already shows the no_track placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused only swaps the buttons and starts the blinker; the time label keeps its
				// last value.
				case Paused:
					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				// After any state change the rows are redrawn so their per-track indicators follow
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeNow = TimeFormatter.format((int) position);
					setCurrentTime(timeNow);
				} else {
					position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					String timeNow = TimeFormatter.format((int) position);
					setCurrentTime(timeNow);
				}
			} else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. If the service is Stopped while the
				// label shows something else, the label is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both results are received but need no handling here.
			if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the manager's replies to this screen. Loaded and expanded playlists are taken from
	 * the manager's static holder, given this screen's repeat and shuffle modes, synced with the
	 * service and shown.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service holds no
				// playlist, or holds one that is the same playlist as the screen's old one; only
				// then does the service receive the new list below.
				boolean playlistLoaded = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored name defaults to OFF; a stored value that is not a RepeatMode name
				// makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio78129_PlaylistManager.getCurrentPlaylist();
				// With no playlist in the holder the reply changes nothing on screen.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					// Writes the freshly loaded list back so the saved file carries the new modes.
					savePlaylistToFile();
					if (playlistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service already paused on this playlist gets its blinking time label back.
					if (audioService != null && isPlaylistLoaded() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources; the result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sync as PLAYLIST_LOADED, with two differences: repeat mode is forced to OFF
				// by getRepeatModeForLoad, and nothing is saved here because the expand request
				// asked the manager to save.
				boolean playlistChanged = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio78129_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the holder was empty.
				stopRefreshAnimation();
			} else if ("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistState = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if (playlistState != null) {
					// The status extra must be a PlaylistStatus name. Of the error statuses, only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the service position once, shows it (0:00 when the service reports -1), and reposts
	 * itself after 1000 ms only while the service is playing. The loop therefore ends on its own
	 * after a pause or stop; updatePlaybackUi and onStop also remove it through currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable () {
		@Override
		public void run() {
			String timeNow;
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeNow = TimeFormatter.format((int) position);
						setCurrentTime(timeNow);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						timeNow = TimeFormatter.format((int) position);
						setCurrentTime(timeNow);
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}		
	};

	/**
	 * Unwraps the service from the ServiceBinder, refreshes the controls, and reconciles
	 * playlists. An empty service takes this screen's list. A service already holding the same
	 * playlist lends its instance to the screen and the adapter, so both share one object. Any
	 * other playlist is left alone. Finally a pending auto-play index, or the first track, plays
	 * once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The null checks that follow cover a reference that yields null.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistLoaded()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					// Adopting the service's instance lets index changes made by the service show
					// in the list without copying.
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// The auto-play request is cleared after use so a later reconnect does not replay
				// it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service switches to the shared cache file and then merges this
	 * screen's own cache file into it, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio78129_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Maps sound types 1, 2 and 4 to their display names and throws for any other value. Group 3
	 * reaches here already mapped to 4.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return name;
	}

	/**
	 * Checks in turn that storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream, and that telephony is present when setting a ringtone
	 * (type 1). Each failure shows a long toast. On success SetRingtoneService receives the item,
	 * the playlist folder and the type, and reports back to SetRingtoneReceiver.
	 */
	private void startSetSoundService(int position, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				// An index outside the playlist yields null and the could-not-get-item toast.
				AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == 1) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index, fetches the item from the adapter (nothing happens until
	 * the adapter exists), hands the playlist to the service and sends a play intent carrying the
	 * index. Nothing is sent while audioService is null. When the service is not bound yet, the
	 * same intent is also used to bind it.
	 */
	private void playTrack(int trackIndex) {
		AudioItem track;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		track = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// updatePlaybackUi rewrites the title only when trackTitleView is null, so
				// clearing it makes the next refresh show the new track's text.
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Loads the content ad into the layout once the base class signals the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores saved state, and then either starts the manager
	 * load, builds the list from resources, or, when the manager is already busy, only restores
	 * the refresh flags and spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		blinker = new BlinkController(new Runnable() {

			@Override
			public void run() {
				// Each blinker tick flips the time label between visible and invisible; blinkOn
				// records which one comes next.
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});

		setToolbarTitle(R.string.Radio78129_activity_title);

		boolean gettingTrackInfo = false;

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		// Later methods use recyclerView without null checks, so the layout has to supply
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = StationNames.getLabelId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was interrupted; like a showing info dialog, it
			// makes the playlist load below use a max age of 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is put back on the title label right away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play is read only on first creation, so recreating the screen after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Starts no second load while the manager is still loading or expanding.
		if (!Radio78129_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio78129_track_types,
					R.array.Radio78129_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Asks for a max age of 0 ms while track info is showing or pending, and
				// 86,400,000 ms (24 hours) otherwise.
				long maxAgeMS = showingTrackInfo || gettingTrackInfo
						? 0
						: 86400000L;
				startPlaylistLoad(maxAgeMS);
			} else {
				// A playlist that is not expandable is built here directly from the four resource
				// arrays, with repeat OFF and the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio78129/radio_playlist_17";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Radio78129_track_files,
						R.array.Radio78129_track_titles, R.array.Radio78129_track_descriptions,
						R.array.Radio78129_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.playOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio78129_track_types,
						R.array.Radio78129_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A manager that is still expanding gets its spinner back, or a deferred start if the
			// menu does not exist yet.
			if (Radio78129_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 tells applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Pending auto-play fires only if the service is stopped, or paused on
	 * a different playlist; in every case the request is consumed.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78129);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistChanged = (!playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean playlistChanged = (!playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * The shared file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * per-activity preferences used for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeForLoad() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Looks for the shuffle mode in this order: saved preference, the screen's playlist, the
	 * service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				playlistMode = Playlist.ShuffleMode.valueOf(saved);
			}
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playOrder;
			} else {
				playlistMode = (audioService != null) ? audioService.getPlayOrder() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Sets the order on the screen's list and on the service's list, which may be the same object,
	 * and persists it with a synchronous commit. It shows a toast only for a non-empty message, so
	 * the menu paths pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.playOrder = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode
	 * instead of by a field write.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Hands a freshly loaded list to the service, carrying the playing position across. Callers
	 * have already set playlist to loadedList, so isEqualTo compares the service's list with the
	 * new one. If the service plays some other playlist, the method returns without touching it.
	 * With no service list, the new list is set directly.
	 */
	private void applyLoadedPlaylist(Playlist loadedList) {
		if (audioService != null && loadedList != null) {
			Playlist existingList = audioService.getPlaylist();
			if (existingList != null) {
				Playlist.prepare();
				if (!existingList.isEqualTo(playlist)) {
					boolean listChanged = existingList.isSamePlaylist(loadedList);
					if (!listChanged) {
						return;
					}
					// Keep the service's index only if it still points, in the new list, at the
					// item actually playing. Otherwise look the playing item up in the new list by
					// item, then by uri, because the reload may have reordered or rebuilt the
					// entries.
					int newTrackNumber = existingList.getCurrentIndex();
					// For example, the service is at index 3 but the new list's item 3 is another
					// track: the playing item is searched for by item and then by uri, and a -1
					// result is passed through isValidIndex below before being applied.
					if (newTrackNumber == -1
							|| !AudioItem.areSameItem(loadedList.getItem(newTrackNumber),
									audioService.getCurrentItem())) {
						AudioItem trackToPlay = audioService.getCurrentItem();
						if (trackToPlay != null) {
							newTrackNumber = loadedList.indexOf(trackToPlay);
							if (newTrackNumber == -1) {
								newTrackNumber = loadedList.indexOfUri(trackToPlay.uri);
							}
						} else {
							newTrackNumber = -1;
						}
					}
					if (loadedList.isValidIndex(newTrackNumber)) {
						loadedList.setCurrentIndex(newTrackNumber);
					}
				}
				// Copies the service's playback state so the list, and the file later saved from
				// it, match what is really playing.
				loadedList.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAge milliseconds; the reply
	 * reaches PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.action.LOAD", null,
				this, Radio78129_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78129_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds a playlist with the usual path, id and modes but without the resource arrays, and
	 * publishes it through the manager's static holder. The manager then fills it from the four
	 * arrays and saves it to the JSON file afterwards. The spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio78129_PlaylistManager.class);
		Playlist expandablePlaylist;
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio78129/radio_playlist_17";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		expandablePlaylist = builder.build();
		Radio78129_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78129_track_files);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78129_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78129_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78129_track_types);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78129_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Scrolls to the row stored under listIndex in the per-activity preferences, or to row 0 when
	 * nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) saved as 0, and, when a playlist
	 * exists, its player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
                if (playlist != null) {
                    // playerState must be non-null here, since its name is written.
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
				edit.commit();
			}
		}
	}

	/**
	 * True only when the service and this screen hold the same playlist; receivers, button states
	 * and prev/next routing all depend on it.
	 */
	private boolean isPlaylistLoaded() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist( audioService.getPlaylist()) ;
	}

	/**
	 * From API 23 the user must grant write-settings access on a system screen; earlier versions
	 * count it as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a null TelephonyManager is treated as present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the fully mounted state counts; read-only or absent storage returns false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean rc = Environment.MEDIA_MOUNTED.equals(state);
		return rc;
	}

	/**
	 * Expands the refresh item's action view as a spinner. Without the item, the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean started = false;
		if (refreshMenuItem != null) {
			started = true;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = !started;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also clears a deferred start, so a later menu creation does not revive a finished
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Runs only while isPlaylistLoaded. It rewrites the title only if trackTitleView was cleared,
	 * shows the current position or 0:00, and (re)starts the one-second progress loop while
	 * playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistLoaded()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeNow = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTime(timeNow);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing first keeps a single pending updater when this runs repeatedly,
						// instead of stacking several loops.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause replaces play only while playing this screen's playlist; the stop button is never
		// hidden.
		boolean showPause = playing && isPlaylistLoaded();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means take the foreground color of the toolbar theme. If the theme attribute is missing,
	 * the previous tintColor stays. The tint is then applied to the play, pause and stop icons and
	 * to the title and time texts.
	 */
	private void applyToolbarColors(int newTintColor) {
		if (newTintColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				newTintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				tintColor = newTintColor;
			}
		} else {
			tintColor = newTintColor;
		}
		tintColorDark = tintColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColorDark = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
		}

		// These locals shadow the fields of the same name, so the lookups do not change the cached
		// fields.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(tintColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when no label exists, so onSaveInstanceState can restore the
		// text later.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder before starting the save; the
	 * PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.action.SAVE", null,
				this, Radio78129_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78129_playlist.json");
		Radio78129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the service with a START intent and registers the three receivers, each guarded so a
	 * second onStart without onStop neither binds nor registers twice, then refreshes the
	 * controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter managerFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("net.mivorio.dev260045.app406796.Radio78129.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, which
		// would otherwise compete for the same file.
		if (playlistExpandable) {
			boolean saving = Radio78129_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			// Unbinds only when the connection reported success.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Dropping the cached views makes the next start look them up again and rewrite the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();

		// Leaves the time label visible, since the blinker may have stopped on its hidden phase.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is refreshed only while the info
	 * dialog shows; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved at every pause, so it survives even if the process is killed
		// later.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels the lookup and drops the pending item and the service reference before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For expandable playlists the manager's stored status decides. EXPANDED expands again and
	 * SAVED reloads with a 24-hour max age; other statuses start nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio78129_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps the request pending while the user decides. OK opens the system write-settings screen
	 * for this package with request code 50, handled in onActivityResult; cancel or any other
	 * button clears the request.
	 */
	private void showWriteSettingsRationale(int requestType, int trackIndex) {
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
		                 Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                 permissionIntent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
		                 startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						return;
					default:
						permissionRequestType = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		};

		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale, clickListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(rationale).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Second gate after write-settings: the storage permission. If it is missing, the user sees a
	 * rationale dialog or the system prompt directly, and the group number (1 to 3) serves as
	 * request code. If it is granted, the sound is set now and the pending request cleared.
	 */
	private void applySoundWithPermission(int type, int trackIndex) {
		permissionRequestType = type;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							     // The request code is the field read at click time, which still
							     // holds the type stored on entry.
							     ActivityCompat.requestPermissions(Radio78129.this,
							                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
							                                        permissionRequestType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								return;
							default:
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				};
				showPermissionRationale(rationale, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												type);
			}
		} else {
			// Context menu groups 1, 2, 3 map to ringtone types 1, 2, 4.
			switch (type){
				case 1:
					startSetSoundService(trackIndex, 1);
					break;
				case 2:
					startSetSoundService(trackIndex, 2);
					break;
				case 3:
					startSetSoundService(trackIndex, 4);
					break;
			}
			permissionRequestType = -1;
			permissionTrackIndex = -1;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. Access is re-checked with canWriteSettings rather
		// than read from resultCode, and only a still-pending request continues to the storage
		// step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					applySoundWithPermission(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups, and group 3 sets sound type 4. An empty
	 * grantResults array counts as a denial. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
									String[] permissions,
									int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(permissionTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(permissionTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(permissionTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * One Toast is reused, so rapid messages replace its text instead of queueing up.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio78129.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Called from lookup callbacks: clears the task fields at once and posts the UI work to the
	 * handler. That work dismisses the progress dialog, fills the info fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String info = "";
					// The empty case compares by identity with StreamMetadata.empty(), so only
					// null or that exact object shows the title alone.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						// A non-empty server title goes below the item title after a blank line,
						// e.g. "Station" plus "Live Mix" gives "Station", an empty line, then
						// "Live Mix".
						trackInfoTitle = metadata.getServerTitle().length() > 0
								? item.title + newLine + newLine + metadata.getServerTitle()
								: item.title;
						// status is nonzero when the stream reports itself online.
						info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio78129.this.showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null url or for the uri whose lookup last failed.
	 */
	private boolean differsFromLastHtml(String pageUrl) {
		boolean isDifferent;
		isDifferent = pageUrl != null && !pageUrl.equals(lastBadHtml);
		return isDifferent;
	}

	/**
	 * Managed dialogs: 2 is the info dialog, whose inflated view is kept in trackInfoView; 3 is
	 * the indeterminate progress shown during a lookup. onPrepareDialog does the work for both.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(Radio78129.this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Radio78129.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(Radio78129.this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog aborts the lookup and removes the dialog, so
					// the next showDialog(3) creates a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						Radio78129.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with the service's playback, and reports whether anything changed. It reads everything
	 * through its activity field, which has to be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio78129 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean modified = false;
			if (activity.playlist == null || activity.cacheService == null) {
				return Boolean.valueOf(modified);
			}
			boolean wifiAvailable = NetworkState.canUseExternalCache();
			boolean canDownload = NetworkState.canDownload();
			if (activity.audioService != null) {
				AudioItem currentTrack;
				boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Outside the current playlist, a placeholder item stands in for the current track
				// so comparisons are made against it instead of null.
				currentTrack = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int n = activity.playlist.size();
				for (int i = 0; i < n && !isCancelled(); ++i) {
					AudioItem track = activity.playlist.getItem(i);
					if (track == null) {
						continue;
					}
					String key = track.uri;
					boolean isCurrentTrack = track.isSameItem(currentTrack);
					if (activity.cacheService.hasItem(key)) {
						CacheItem item = activity.cacheService.getCacheItem(key);
						// A pinned item stays pinned only with wifi available and its external
						// file present; otherwise the flag is cleared.
						if (item.inExternalCache) {
							boolean pinnedItemExists;
							pinnedItemExists = wifiAvailable &&
								activity.cacheService != null &&
								item.externalFileName != null &&
								item.externalFileName.length() > 0 &&
								(new File(activity.cacheService.getFilePath(item.externalFileName))).exists();
							if (!pinnedItemExists) {
								modified = true;
								activity.cacheService.setItemFlag(key, false);
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							boolean itemExists;
							itemExists = wifiAvailable &&
								activity.cacheService != null &&
								item.externalFileName != null &&
								item.externalFileName.length() > 0 &&
								(new File(activity.cacheService.getFilePath(item.externalFileName))).exists();
							if (!itemExists) {
								modified = true;
								activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
							} else {
								modified = true;
								activity.cacheService.setItemFlag(key, true);
							}
						}
						CacheItem.CacheState state = item.state;
						// Queued items start downloading once the network allows it, except live
						// streams and items that are not cacheable.
						if (canDownload && state == CacheItem.CacheState.QUEUED) {
							if (track.isCacheable() && !track.type.isLiveStream()) {
								activity.cacheService.downloadFile(track.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING mark on any track other than the service's
							// current one is reset to STOPPED.
							if (!inCurrentPlaylist || !isCurrentTrack) {
								modified = true;
								activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
							}
						}
					}
					// The current track's state follows the service: STREAMING or PLAYING while it
					// plays, PAUSED while paused.
					if (inCurrentPlaylist && isCurrentTrack) {
						if (activity.audioService.isPlaying()) {
							modified = true;
							activity.cacheService.setItemState(key, activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING :
									CacheItem.CacheState.PLAYING);
						} else if (activity.audioService.isPaused()) {
							modified = true;
							activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
						}
					}
				}
			} else {
				// Without a service only the file checks run. Items whose file check passes while
				// pinned, or that are in any other state, are skipped without marking a change.
				int n = activity.playlist.size();
				for (int i = 0; i < n && !isCancelled(); ++i) {
					AudioItem track = activity.playlist.getItem(i);
					if (track == null) {
						continue;
					}
					String key = track.uri;
					if (activity.cacheService.hasItem(key)) {
						boolean itemExists;
						CacheItem item = activity.cacheService.getCacheItem(key);
						if (item.inExternalCache) {
							itemExists = wifiAvailable &&
								activity.cacheService != null &&
								item.externalFileName != null &&
								item.externalFileName.length() > 0 &&
								(new File(activity.cacheService.getFilePath(item.externalFileName))).exists();
							if (!itemExists) {
								activity.cacheService.setItemFlag(key, false);
							} else {
								continue;
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							itemExists = wifiAvailable &&
								activity.cacheService != null &&
								item.externalFileName != null &&
								item.externalFileName.length() > 0 &&
								(new File(activity.cacheService.getFilePath(item.externalFileName))).exists();
							if (!itemExists) {
								activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
							} else {
								activity.cacheService.setItemFlag(key, true);
							}
						} else {
							continue;
						}
						modified = true;
					}
				}
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the pass changed something and was not cancelled.
			boolean modified = ((Boolean) result).booleanValue();
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Shuffle items leave handled false, so super.onOptionsItemSelected runs for them too; repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		String message;
		Toast toast;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			message = getString(R.string.no_current_track);
			toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getActionStop(), null,
											Radio78129.this,
											audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The position is saved first, because the expand reply rebuilds the list and restores
			// the scroll from the saved value.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Share text comes from the service's now-playing text plus a shareable uri. Without a
		// service track it comes from the playlist's current item, and as a last resort from the
		// station label. For now-playing "Song" and uri "u" the text is listening_to("Song")
		// followed by a space and "u".
		case R.id.share:
			String format;
			String clipboardText = "";
			if (audioService != null && audioService.hasTrack()) {
				format = audioService.getNowPlayingText();
				if (format != null && format.length() > 0 &&
						!format.equals(getString(R.string.no_track))) {
					clipboardText = getString(R.string.listening_to, format);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.hasShareableUri()) {
					if (clipboardText.length() > 0) {
						clipboardText += " ";
					}
					clipboardText += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem trackToShare = playlist.getCurrentItem();
				clipboardText = buildNowPlayingText(trackToShare);
			}
			if (clipboardText.length() == 0) {
				format = StationNames.getLabel(this, themeId);
				clipboardText = getString(R.string.listening_to, format);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, clipboardText);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean refreshList;
		// The menu item id carries the list position and the group id the action, as set in
		// populateContextMenu.
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Write-settings access is checked before storage permission; a missing grant
					// routes through the rationale dialog and the system settings screen first.
					if (canWriteSettings()) {
						applySoundWithPermission(1, position);
					} else {
						showWriteSettingsRationale(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(2, position);
					} else {
						showWriteSettingsRationale(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(3, position);
					} else {
						showWriteSettingsRationale(3, position);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String songDescription = buildNowPlayingText(track);
							if (songDescription.length() == 0) {
								String defaultDescription = StationNames.getLabel(this, themeId);
								songDescription = getString(R.string.listening_to, defaultDescription);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, songDescription);
						} else {
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingItem = track;
						// Showing dialog 3 makes onPrepareDialog start the lookup for pendingItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					int requestIndex;
					AudioItem track;
					Intent pendingIntent;
					track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// Separate request codes for the play PendingIntent and the load
						// PendingIntent keep them from matching and replacing each other.
						requestIndex = RequestCodes.next();
						Playlist loadedPlaylist = playlist;
						String trackTitle = track.title;
						pendingIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
						pendingIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
						pendingIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
						if (loadedPlaylist != null) {
							pendingIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", loadedPlaylist.id);
						}
						pendingIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
								Radio78129_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							pendingIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio78129_PlaylistManager.createLoadIntent(this,
								"Radio78129_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodes.next(), loadIntent, 0);
						pendingIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent requestIntent = PendingIntent.getService(this,
																			requestIndex,
																			pendingIntent,
																			0);
						if (requestIntent != null) {
							// A bound cache service queues the download directly with the autoplay
							// PendingIntent. Otherwise a DOWNLOAD intent carries the same
							// PendingIntent to AudioCacheService.
							if (cacheService != null) {
								cacheService.queueDownload(track.uri, false, true, requestIntent);
							} else {
								intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", track.uri);
								intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", requestIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							String message = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(track.uri);
						} else {
							intent = new Intent(
									"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", track.uri);
							intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);
					intent = new Intent(audioService.getActionPause(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);
					intent = new Intent(audioService.getActionStop(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// For the track now playing from this playlist the player is released first;
					// either way the cached size is reset to 0 and the list redrawn, when a cache
					// service exists.
					boolean trackWasNowCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					refreshList = false;
					if (trackWasNowCurrent) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.releasePlayer();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
						}
						refreshList = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(position), 0);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							intent = new Intent(
									"net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Dialog 2 fills five sections from the trackInfo fields, hiding heading, line and text of any
	 * empty one. Dialog 3 starts the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				String format = getString(R.string.track_has_no_title);
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : format);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View underline = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				underline = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				underline = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				underline = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (underline != null) {
						underline.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; scrolling right away could
						// happen before the text has a height.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (underline != null) {
						underline.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Captured as final because the callbacks below outlive this call and pendingItem may
			// change meanwhile.
			final AudioItem item = pendingItem;
			if (item != null) {
				StreamInfoTask2.LoadListener callbacks = new StreamInfoTask2.LoadListener() {
					@Override
					public void taskComplete(StreamMetadata metadata) {
						showTrackInfo(item, metadata);
					}

					@Override
					public void onHtml(String html, int result) {
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									String message = getString(R.string.could_not_get_track_info);
									Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
									lastBadHtml = item.uri;
								}
							});
						}
					}
				};
				// Live streams are looked up over the network unless the uri last failed. Assets
				// are read through a file descriptor, and everything else goes through
				// StreamInfoTask.
				if (item.type.isLiveStream()) {
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
						trackInfoTask = new StreamInfoTask2(callbacks);
						((StreamInfoTask2) trackInfoTask).execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(callbacks);
						try {
							AssetFileDescriptor afd;
							String assetPath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset path, e.g. folder
							// "radio" and uri "a.mp3" open "radio/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							afd = getAssets().openFd(assetPath);
							((AssetInfoTask) trackInfoTask).execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String message = getString(R.string.could_not_get_track_info);
										Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
										lastBadHtml = item.uri;
									}
								});
							}
						}
					} else {
						trackInfoTask = new StreamInfoTask(callbacks);
						((StreamInfoTask) trackInfoTask).execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed with a failure toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							String message = getString(R.string.could_not_get_track_info);
							Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78129_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Play, pause and stop go to the service when it exists. Prev and next go through the service
	 * when it plays this playlist; otherwise they move the screen's own index and redraw the list.
	 * Shuffle and repeat cycle their modes with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getActionPlay(), null,
										Radio78129.this,
										audioService.getClass());
					// Without a playlist, the play intent asks for index 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null,
										Radio78129.this,
										audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null,
										Radio78129.this,
										audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistLoaded()) {
					Intent intent = new Intent(audioService.getActionPrevious(), null,
										Radio78129.this,
										audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistLoaded()) {
					Intent intent = new Intent(audioService.getActionNext(), null,
										Radio78129.this,
										audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(Radio78129.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				// Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onItemSelected(int position) {
		// Negative positions mean no row and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is its list position and its group is the action; onContextItemSelected
	 * decodes them. Only valid positions get a menu, track info needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

}
