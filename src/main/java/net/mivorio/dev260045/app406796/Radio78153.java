/*
 * Drives a radio station screen: a RecyclerView list of tracks built from resource arrays or by a
 * playlist manager service, plus play, pause and stop controls that send intents to a bound
 * AudioService. The service reports back through local broadcasts, which AudioServiceReceiver
 * turns into button, seek bar, time and title updates, but only while the service's playlist is
 * this screen's playlist. PlaylistManagerReceiver swaps in loaded or expanded lists, hands them to
 * the service through setPlaylists and redraws the list. onStart binds the service and registers
 * the receivers, and onStop saves the list, unbinds and unregisters them, so the screen tracks
 * playback only while visible. Context menu entries lead to sound-setting permission steps,
 * sharing, a two-dialog track info lookup and cache service commands.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as its own list listener: a tapped row plays that track, a long-pressed row gets its
 * context menu from populateContextMenu, and the control buttons wired in onCreate report to
 * onClick.
 */
public class Radio78153 extends MivorioActivity implements
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener,
		View.OnClickListener
{

	// Classes


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless isPlayingThisPlaylist holds, so playback started from
		 * another playlist never moves this screen's controls. A STATE_CHANGED intent must carry a
		 * STATE extra naming a PlaybackState constant: valueOf throws NullPointerException when it
		 * is missing and IllegalArgumentException for an unknown name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState)
				{
					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before it is
						// reset to zero.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// Passing false shows the play button and hides the pause button.
						updatePlayButtons(false);
						// The time text blinks only while paused; it is made visible here so it
						// does not stay hidden from an earlier blink phase.
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// statusText is null until setTrackTitle first runs or a saved state
						// restores it, and in that case the title is left as it is.
						if (statusText != null)
						{
							// Clear status text if it isn't one of the "default" inactive states
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					case Paused:
						updatePlayButtons(false);
						// Starting the blink timer lets its runnable flip the time text's
						// visibility on each tick; the Stopped, Preparing and Playing cases stop
						// it and force the text visible again.
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					case Preparing:
						// Show that we're preparing for playback
						if (audioService != null)
						{
							// The service's now-playing text replaces whatever title was shown,
							// and the seek bar and time are zeroed for the new track.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// updatePlaybackUi also restarts the one-second progressUpdater chain
						// while the service is playing.
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
				}

				// All rows are redrawn after every state change; recyclerView is used without a
				// null check, relying on onCreate having found it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action))
			{
				// POSITION_CHANGED carries a SEEK_POSITION value, 0 when absent, used both as seek
				// bar progress and, through TimeFormatter.format, as the time text; while seekBar
				// is still null only the text changes.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				// A missing or empty extra shows the no_track string, which later Stopped
				// broadcasts treat as a default and leave in place.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					// If "now playing" text for the current track is blank, show the default "no track" string
					nowPlaying = getString(R.string.no_track);
				}
				else {
					// If we've got a now-playing message while the player is stopped, but the status text says
					// something other than the defaults, clear the now-playing message so that the status
					// text will be displayed instead.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				// An ERROR broadcast without a message leaves the title as it was; with one, the
				// message replaces the title and becomes statusText.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}


	// --------------------------------


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	// --------------------------------


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	// --------------------------------


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Respond to broadcasts from the playlist manager service
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// instance shown until now. A service with no playlist counts as playing this one,
				// so it also receives the loaded list.
				boolean wasPlayingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// The loaded playlist does not keep its own modes: repeat is taken from the saved
				// preference and shuffle from getPlaybackOrder.
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode oldShuffleMode = getPlaybackOrder();

				// The manager service leaves its result in this static holder; when it is null the
				// broadcast changes nothing and the old list stays on screen.
				Playlist temp = Radio78153_PlaylistManager.getCurrentPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = oldRepeat;
					playlist.playOrder = oldShuffleMode;

					// playlist already points at the new list, so setPlaylists can carry the
					// service's current index and playback state over to it, when the service
					// plays this playlist, before the list redraws.
					setPlaylists(playlist);

					refreshTrackList();
					// The restored repeat and shuffle modes are written back through a SAVE
					// request, which first makes this list the manager's current playlist.
					savePlaylistFile();

					if (wasPlayingThisPlaylist)
					{
						// Update the service's playlist instance so that it stays
						// synchronized with the one in the list
						audioService.setPlaylist(playlist);
						// Every hand-off of a playlist to the service in this class also sets
						// playerType to 3.
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// After a reload while the service is paused on this playlist, the time text
					// blinks again.
					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						// A paused track blinks its time display.
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// PLAYLIST_NOT_LOADED falls back to building the list from the resource arrays
				// through an EXPAND request, which shows the refresh spinner until
				// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlayingThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Unlike a load, an expanded list gets repeat OFF rather than the saved
				// REPEAT_MODE; shuffle still comes from getPlaybackOrder. No save is started here,
				// since the EXPAND request set SAVE_AFTER_EXPANDING to true.
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaybackOrder();

				Playlist temp = Radio78153_PlaylistManager.getCurrentPlaylist();
				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = oldRepeat;
					playlist.playOrder = oldShuffleMode;

					setPlaylists(playlist);

					refreshTrackList();

					if (wasPlayingThisPlaylist)
					{
						// Update the service's playlist instance so that it stays
						// synchronized with the one in the list
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the holder was empty.
				stopRefreshSpinner();
			}
			else if (!"net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// STATUS must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING has an effect, stopping the spinner started by
					// expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	// --------------------------------


	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute: doInBackground and onPostExecute read it without a null
		 * check.
		 */
		Radio78153 activity;

		@Override
		protected final void onCancelled()
		{
		}


		/**
		 * Runs off the UI thread and walks every playlist item, reconciling its cache record with
		 * the files on disk and with the audio service's playback. It returns Boolean true when
		 * any record was changed, so onPostExecute redraws the list; without a playlist or a cache
		 * service it returns false.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean outdated = false;
			boolean wifiNetwork;
			boolean internet;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.audioCacheService != null)
			{
				// Both network checks are read once per run and apply to every item below.
				wifiNetwork = NetworkState.canUseExternalCache();
				internet = NetworkState.canDownload();

				if (activity.audioService != null)
				{
					// The current item is taken from the service only when it plays this playlist;
					// otherwise a placeholder from AudioItem.empty() is used. Every later use of
					// isPlayItem is paired with samePlaylist, so the placeholder never drives a
					// state change.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playItem;
					if (samePlaylist)
					{
						playItem = activity.audioService.getCurrentItem();
					}
					else
					{
						playItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; index++)
					{
						// If the task is cancelled, stop handling cache files.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						// Null entries are skipped rather than ending the walk.
						if (item == null)
						{
							continue;
						}
						String itemUrl = item.uri;
						boolean isPlayItem = item.isSameItem(playItem);

						// Only items that already have a cache record are reconciled here; the
						// playback sync further down runs for the current item whether or not it
						// has one.
						if (activity.audioCacheService.hasItem(itemUrl))
						{
							// If there is an item in the cache, and it is set to keep the file
							// locally, make sure that the file still exists. If not, clear
							// the flag.
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.inExternalCache)
							{
								// fileExists is false whenever wifiNetwork (the external cache
								// is usable) is false, whatever is on disk, so without it this
								// branch unpins every pinned item.
								boolean fileExists = wifiNetwork &&
										activity.audioCacheService != null &&
										cacheItem.externalFileName != null &&
										cacheItem.externalFileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();

								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUrl, false);
									outdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = wifiNetwork &&
										activity.audioCacheService != null &&
										cacheItem.externalFileName != null &&
										cacheItem.externalFileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();

								if (fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUrl, true);
								}
								else
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
								}
								outdated = true;
							}

							// Start queued downloads when the network is available
							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED item starts downloading only when NetworkState.canDownload
							// allowed it, the item is cacheable and it is not a live stream; state
							// is the value read from the record at the top of this item.
							if (internet && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else
							if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(samePlaylist && isPlayItem))
							{
								// Mark playing or streaming items as stopped if the audio service has
								// stopped playing.
								activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
								outdated = true;
							}
						}

						// Synchronize the playback state with the state in the cache file
						if (samePlaylist && isPlayItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
								}
								outdated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
								outdated = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service, only check cached files against the device.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; index++)
					{
						// If the task is cancelled, stop handling cache files.
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}
						String itemUrl = item.uri;
						// Same pinned-file and DOWNLOADED checks as above, without the
						// queued-download and playback steps.
						if (activity.audioCacheService.hasItem(itemUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.inExternalCache)
							{
								boolean fileExists = wifiNetwork &&
										activity.audioCacheService != null &&
										cacheItem.externalFileName != null &&
										cacheItem.externalFileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();

								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUrl, false);
									outdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = wifiNetwork &&
										activity.audioCacheService != null &&
										cacheItem.externalFileName != null &&
										cacheItem.externalFileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(cacheItem.externalFileName)).exists();

								if (fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUrl, true);
								}
								else
								{
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
								}
								outdated = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
			}

			// Boxed to Boolean; onPostExecute casts it back.
			return outdated;
		}


		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean outdated = (Boolean)result;
			// A cancelled run does not redraw; onStop cancels the task with interruption allowed.
			if (!isCancelled() && outdated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	// --------------------------------


	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	/**
	 * -1 until onCreate asks StationNames for a label id; the share actions use it for the
	 * fallback listening-to text naming the station.
	 */
	int stationId = -1;


	/**
	 * Last swatch color passed to onToolbarSwatchReady other than -1; it becomes the music
	 * controls' background.
	 */
	private int swatchColor;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState while it is shown
	 * and restored after its description is filled in; showTrackInfo resets it to 0 for each new
	 * lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Copy of whatever setTrackTitle last wrote; it survives recreation under the StatusText key
	 * and is compared with the no_track string to decide whether the title may be blanked.
	 */
	private String statusText;
	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and
	 * carried across recreation in the saved state; a null or empty string hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Remember a sound request across the write-settings screen and the storage permission prompt.
	 * Codes 1, 2 and 3 stand for ringtone, notification and alarm as in requestSoundPermission,
	 * and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts only; obtained in onCreate, which runs before onStart registers the
	 * receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;

	/**
	 * Can be replaced by the manager's loaded or expanded list, or by the service's own instance
	 * when onServiceConnected finds the same playlist there.
	 */
	private Playlist playlist;
	/**
	 * The view fields are found lazily; onStop sets trackTitleView and seekBar back to null, and
	 * playTrack clears trackTitleView so updatePlaybackUi rereads the now-playing text.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * The refresh menu item, or null before the menu exists or when refreshNeeded was false and
	 * the item was removed.
	 */
	private MenuItem refreshItem;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private PlayerMode playbackSource = PlayerMode.STREAM;
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int textColor = 0xDFFFFFFF;

	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested
	 * stops onStart from binding a second time while a connection is still on its way, and onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set only when cacheConnection connects; until then the cache commands fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound = false;

	/**
	 * True when the resource arrays call for the manager service to build the list; onRestart and
	 * onStop refresh or save through the manager only when it is set, and it survives recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog is meant to be visible; on recreation it also forces
	 * loadPlaylist's max age to 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared with an item's uri by isNewErrorHtml: a live stream whose uri equals it skips the
	 * stream query and shows empty metadata. It is restored from the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * autoPlayTrack holds the AutoPlayTrack launch extra, -1 when none, and autoPlayPending asks
	 * for track 0; onServiceConnected or refreshTrackList consumes them, whichever first has both
	 * a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * progressPending records a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it; refreshNeeded decides whether that item is kept in the
	 * menu.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	/**
	 * These flags gate the context menu entries and their handlers; with the values given here,
	 * the ringtone, notification and alarm entries are not added and the share entry is.
	 */
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Visibility to apply on the next blink tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	private boolean retainingInstance;
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; the
	 * track info code uses it to run dialog changes there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * pendingItem names the track whose info is wanted: set before showDialog(3), read by
	 * onPrepareDialog to start infoTask, cleared by showTrackInfo, and saved as GettingTrackInfo
	 * so a recreated screen knows a lookup was running.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingItem;

	private PlaylistLoader infoLoader;

	/**
	 * The task that synchronizes cache item states with the audio service.
	 */
	private Radio78153.CacheSyncTask cacheTask;

	/**
	 * Each tick shows the time text if blinkVisible is true and hides it otherwise, then flips the
	 * flag; starting from false, ticks go hidden, shown, hidden. Because a stop may leave the text
	 * hidden, each stop in this class also makes it visible when the view is known.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Connection to the audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// reference.get() is checked for null before the playlist steps below. updatePlaybackUi
		// runs first with whatever playlist the screen has, then the service's list is reconciled,
		// then any pending auto-play starts.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.reference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();

				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null)
			{
				// Three cases: a missing or empty service list is replaced by this one; the same
				// playlist makes the screen and its adapter adopt the service's instance, with its
				// current index and state; a different non-empty list keeps playing untouched.
				Playlist tempList = audioService.getPlaylist();
				if (tempList == null || tempList.size() == 0)
				{
					// The service has no list or an empty one; give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else
				if (playlist.isSamePlaylist(tempList))
				{
					playlist = tempList;
					audioService.playerType = 3;
					audioService.setResumePending(false);

					// The adapter may still be null when the playlist has not yet reached
					// refreshTrackList.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(tempList);
					}
				}
				// Auto-play here needs a playlist; without one, refreshTrackList starts it once
				// the list arrives. Unlike refreshTrackList, this path plays even when the service
				// is already playing something.
				if (autoPlayTrack >= 0)
				{
					// A track to auto-play was passed to the activity; start it right away.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start playing the first track in the list.
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.reference.get();
			cacheBound = true;
			// Runs on every connection: the service is pointed at audio_cache.dat before
			// Radio78153_cache.dat is merged.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio78153_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Losing the cache service also drops infoLoader.
			cacheBound = false;
			infoLoader = null;
		}
	};


	// --------------------------------
	// Private


	private String buildListeningText(AudioItem item)
	{
		// Builds the shared listening-to text. Example: title Song, artist Ann, album Live, year
		// 1999 gives Song (Ann, Live, 1999); with only a year it gives Song (1999); a shareable
		// uri is then appended after a space. An item without a title falls back to its uri, and a
		// null item to an empty string, each wrapped by the listening_to format string.
		String info = "";
		if (item != null)
		{
			String originalTitle = item.title;
			if (originalTitle != null && originalTitle.length() > 0)
			{
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;

				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);


				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						title += year;
					}
					title += ")";
				}

				if (item.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				info = title;
			}
			else
			{
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					info = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, info);
	}


	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file, separate from the activity's own getPreferences file; it holds
		// REPEAT_MODE and PLAYLIST_MODE, while the list position and player state go to
		// getPreferences.
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
	}


	/**
	 * Precedence: the saved PLAYLIST_MODE, then the screen's playlist, then the service, then
	 * SEQUENTIAL. A saved name that matches no ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode order = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null)
			{
				order = Playlist.ShuffleMode.valueOf(saved);
			}
		}

		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.playOrder;
			}
			else if (audioService != null)
			{
				order = audioService.getPlayOrder();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return order;
	}


	/**
	 * A missing telephony manager counts as phone-capable; otherwise PHONE_TYPE_NONE means no
	 * phone. The ringtone menu entry and ringtone requests in setAsSound require it.
	 */
	private boolean isPhoneCapable()
	{
		boolean phone = false;

		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null)
		{
			// No telephony manager; assume phone features are available
			phone = true;
		}
		else
		{
			phone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return phone;
	}


	/**
	 * Settings.System.canWrite exists from Android M; on older versions the method reports true
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}


	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Stores a playlist descriptor for this station, with the resource path, AUTOMATIC type,
	 * current shuffle order, repeat OFF and the class name as id, in the manager's static holder
	 * before starting EXPAND. The intent carries the ids of the four track resource arrays and the
	 * JSON file name, and the refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78153_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio78153/radio_playlist_38";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio78153_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78153_track_files);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78153_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78153_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78153_track_types);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78153_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}


	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass one day,
	 * 86,400,000 ms, or 0 from onCreate while track info is shown or pending.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent(
				"net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.action.LOAD",
				null,
				this,
				Radio78153_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78153_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}


	/**
	 * Scrolls to the first fully visible row stored by saveListState, or the top when nothing was
	 * stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}


	/**
	 * Creates the adapter on the first call and later swaps its playlist, then restores the scroll
	 * position. Auto-play then runs only with both a playlist and a service: the track starts when
	 * the service is stopped, or paused on another playlist. Example: with the service playing
	 * another station, autoPlayTrack is still reset to -1 and nothing plays.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_radio78153));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// When nothing was asked for, the method ends here; autoPlayPending is already
				// false.
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}

	}


	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) mapped to 0, plus the playlist's
	 * player state name and current index; commit writes synchronously, so the values are stored
	 * before onPause returns.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Stores the pending request, then asks the user; OK opens the system screen for this
	 * package's write-settings permission under request code 50, whose result onActivityResult
	 * uses to retry requestSoundPermission. Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}


	/**
	 * Second step of a sound request. Without storage permission it either explains first or asks
	 * at once, and onRequestPermissionsResult finishes the work with pendingTrackIndex. With the
	 * permission, codes 1, 2 and 3 map straight to ringtone, notification and alarm in setAsSound,
	 * and the pending fields are cleared.
	 */
	private void requestSoundPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show rationale and request permission if necessary
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read from the field when the button is
								// pressed, not from the parameter.
								ActivityCompat.requestPermissions(Radio78153.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Both buttons share one listener, told apart by which; back or an outside touch goes to
	 * cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void setTrackTitle(String text)
	{
		// statusText is updated even when the title view cannot be found, so the text still
		// reaches the saved state.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}


	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}


	/**
	 * One Toast is reused; each call replaces its text and shows it again. Null or empty text
	 * shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * False for null and for the uri already recorded in lastBadHtml.
	 */
	private boolean isNewErrorHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}


	/**
	 * The index is set on the local list first, so the playlist handed to the service already
	 * points at the chosen track. The item comes from the adapter; with no adapter, no item or no
	 * service nothing is sent. The PLAY intent goes through startService with the track index,
	 * then the service is bound again when the connection was lost, or the UI refreshed while
	 * still bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			Intent intent = new Intent(
					audioService.getActionPlay(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi set the title from the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index and item, not a
	 * live stream, and for ringtones a phone-capable device; each failure shows its own long
	 * toast. Only then does SetRingtoneService get the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					}
					else if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}


	/**
	 * Only the three RingtoneManager types used here are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}


	/**
	 * The current list is put into the manager's static holder just before the SAVE request for
	 * the JSON file is started.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent(
				"net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.action.SAVE",
				null,
				this,
				Radio78153_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78153_playlist.json");
		Radio78153_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Hand the playlist to the audio service, keeping the service's current
	 * track and playback state.
	 */
	private void setPlaylists(Playlist newPlaylist)
	{
		// Both callers assign playlist first, so the isEqualTo test compares the service's list
		// with this new one. When the service plays a different playlist nothing is handed over.
		// Example: the service was on index 4 playing item X, and X sits at 5 in the new list;
		// getItem(4) is not X, so X is found by item or uri and index 5 becomes current. Not found
		// gives -1, which isValidIndex rejects. With no service list, the new one is handed over
		// without copying state.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is recomputed when it does not point, in the new list, at
					// the item the service is playing: the item is looked up in the new list by
					// item, then by uri, and -1 means not found.
					if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * True only when a service is connected, there is a playlist, and the service's list is the
	 * same playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}


	private void startRefreshSpinner()
	{
		// Without a menu item yet, the request is kept in progressPending for onCreateOptionsMenu;
		// otherwise expandActionView shows the item's action view.
		progressPending = refreshItem == null;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}


	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}


	/**
	 * Does nothing unless the service plays this playlist. The title is taken from the service
	 * only when trackTitleView is null, that is after onStop or playTrack cleared it. A position
	 * of -1 shows 0:00, and while playing the progress chain restarts one second later; removing
	 * it first keeps a single chain running.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// Sync the display to the playback state
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}


	private void updatePlayButtons(boolean play)
	{
		// Exactly one of play and pause is visible: pause while this playlist is playing, play
		// otherwise, even when the caller passed true while another playlist plays.
		play = play && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (play)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (play)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Update the seek and position displays during playback
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Updates the seek bar and time from the service's position, showing 0:00 for -1, and
		// reposts itself every 1000 ms only while the service is playing, so the chain ends by
		// itself at pause or stop. onStop also removes it from the time view.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	// --------------------------------
	// MivorioActivity Implementation


	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio78153_activity_title);
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static and shared by every instance of this screen.
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Respond to the "back" button
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78153_activity_title);

		// The controls layout replaces the stub; with NO_ID as the inflated id, the inflated root
		// keeps the id given in its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop get this activity as click listener here; onClick dispatches
		// on the view id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// recyclerView must be found here: many methods, including the receivers, use it without a
		// null check. setHasFixedSize tells the view its size does not depend on the adapter's
		// contents.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getLabelId(this);
		}

		boolean isLoading = false;
		// Restores what onSaveInstanceState stored under the same keys. A saved GettingTrackInfo
		// item means an info lookup was running, and isLoading then forces a zero max age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isLoading = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated screen does not auto-play
		// again.
		if (launchIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded through it, with a max age of one
		// day (86,400,000 ms), or 0 when track info is shown or pending; a fixed list is built at
		// once from the four resource arrays. When the manager is busy, its result comes later by
		// broadcast, and the spinner shows while it expands.
		if (!Radio78153_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio78153_track_types, R.array.Radio78153_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				long maxAge = (!showingTrackInfo && !isLoading) ? 86400000L : 0L;

				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio78153/radio_playlist_38";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this, R.array.Radio78153_track_files, R.array.Radio78153_track_titles, R.array.Radio78153_track_descriptions, R.array.Radio78153_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.playOrder = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshTrackList();
			}
		}
		else
		{
			// On recreation the restored playlistExpandable and refreshNeeded are kept; only a
			// fresh start recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio78153_track_types, R.array.Radio78153_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio78153_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the toolbar theme's foreground color.
		applyThemeColors(-1);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys match those read back in onCreate; the scroll offset is saved only while the info
		// dialog is shown.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onStart()
	{
		// Binding alone does not start playback; the play intents do. Each receiver is registered
		// once and set to null in onStop, so a later start registers fresh ones. updatePlaybackUi
		// does nothing until the service connects, and onServiceConnected calls it again.
		super.onStart();

		// Get the player mode selection from the preferences
		playbackSource = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent(
					"net.mivorio.dev260045.app406796.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78153.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}


	@Override
	public void onClick(View view)
	{
		// Play hands the current list to the service each time and asks for its current index, or
		// 0 without a playlist. Previous and next go to the service only when it plays this
		// playlist; otherwise they move the local list's cursor and redraw it, without starting
		// playback.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(
							audioService.getActionPlay(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getActionPause(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getActionStop(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
							audioService.getActionPrevious(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(
							audioService.getActionNext(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaybackOrder, so the
				// saved preference decides the current state.
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while a configuration change retains the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is forced onto the toolbar with its icon; the refresh item stays only
		// when refreshNeeded, and a spinner requested before the menu existed starts now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// List position and player state are saved at every pause.
		saveListState();

		retainingInstance = false;
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: id 2 is the track info view, built once and filled in onPrepareDialog
		// on each show; id 3 is the indeterminate progress shown during the lookup. Cancelling it
		// cancels infoTask and removes the dialog, so the next show builds a fresh one.
		Dialog dialog;

		switch (id)
		{
			case 2: // Track Info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			case 3: // Getting Track Info
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each section is shown with its heading and divider only when its string is
			// non-empty; an empty title shows track_has_no_title instead.
			case 2: // Track Info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new description is laid
							// out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Runs each time the progress dialog is shown. Live streams use StreamInfoTask2 unless
			// their uri equals lastBadHtml, assets use AssetInfoTask on a file descriptor, and
			// other items use StreamInfoTask; each calls showTrackInfo when done.
			case 3: // Getting Track Info
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						if (isNewErrorHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask2.OnCompleteListener callback = new StreamInfoTask2.OnCompleteListener()
							{
								@Override
								public void taskComplete(StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};

							StreamInfoTask2 task = new StreamInfoTask2(callback);
							infoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						AssetInfoTask.OnCompleteListener callback = new AssetInfoTask.OnCompleteListener()
						{
							@Override
							public void taskComplete(StreamMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try
							{
								// An asset path is prefixed with the playlist folder when the
								// folder is non-empty, so folder radio and uri a.mp3 give
								// radio/a.mp3.
								String asset = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (!(folder == null || "".equals(folder)))
								{
									asset = folder + "/" + asset;
								}
								AssetManager manager = getAssets();
								AssetFileDescriptor descriptor = manager.openFd(asset);
								task.execute(descriptor);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup is dropped and the
								// dialog swap is posted, showing the info with empty metadata.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With nothing pending, the progress dialog is removed in a posted runnable,
					// after this prepare call returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Menu items carry the track index as item id and the action as group id, as
		// populateContextMenu adds them. Every matched group reports handled, even when its flag
		// or a missing playlist left it doing nothing; an unmatched group or an id of -1 goes to
		// the superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex != -1)
		{
			boolean handled = false;
			Intent intent = null;
			AudioItem item;
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case 1:		// Ringtone
					// Sound entries check write-settings first; only when that is allowed does
					// requestSoundPermission handle the storage permission.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					handled = true;
					break;

				case 2: // Notification
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					handled = true;
					break;

				case 3: // Alarm
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					handled = true;
					break;

				case 4: // Share
					if (shareAllowed)
					{
						if (playlist != null)
						{
							item = playlist.getItem(trackIndex);
							if (item != null)
							{
								// The station-name text is the fallback when buildListeningText
								// comes back empty.
								String		shareInfo = buildListeningText(item);
								if (shareInfo.length() == 0)
								{
									shareInfo = getString(R.string.listening_to, StationNames.getLabel(this, stationId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;

				case 6: // Track Info
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
						if (item != null)
						{
							pendingItem = item;
							showDialog(3);
						}
					}
					handled = true;
					break;

				case 11:
					// Play using cache service
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							// Distinct request codes from RequestCodes.next keep the two
							// PendingIntents apart, since PendingIntent matching ignores extras.
							// The PLAY command carries the track index, playlist id, manager
							// prefix, title and a PendingIntent for reloading the playlist JSON,
							// and goes to the cache service with the download, through the bound
							// service or a DOWNLOAD intent with AUTOPLAY set.
							int requestCode = RequestCodes.next();
							Playlist itemPlaylist = playlist;
							String track = item.title;

							Intent startCommand = new Intent(
									"net.mivorio.dev260045.app406796.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							startCommand.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
							startCommand.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
							if (itemPlaylist != null)
							{
								startCommand.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							startCommand.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78153_PlaylistManager.getActionPrefix());
							if (track != null && !(track.isEmpty()))
							{
								startCommand.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", track);
							}

							Intent loadIntent = Radio78153_PlaylistManager.createLoadIntent(this, "Radio78153_playlist.json");
							startCommand.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent loadedIntent = PendingIntent.getService(
									this,
									requestCode,
									startCommand,
									0);
							if (loadedIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.queueDownload(item.uri, false, true, loadedIntent);
								}
								else
								{
									Intent cacheCommand = new Intent(
											"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheCommand.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
									cacheCommand.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
									cacheCommand.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", loadedIntent);
									startService(cacheCommand);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;

				case 12:
					// Download with cache service
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
						// Download and delete fall back to starting AudioCacheService with an
						// intent when it is not bound; cancel acts only through the bound service.
						if (item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri);
							}
							else
							{
								Intent startIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
								startIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					handled = true;
					break;

				case 13:
					// Cancel cache service download
					if (playlist != null && audioCacheService != null)
					{
						item = playlist.getItem(trackIndex);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					handled = true;
					break;

				case 14: // Play using audio service
				// Groups 14 and 15 both play the chosen track through playTrack.
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 16: // Pause using audio service
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							// Pause and stop act only when the service plays this playlist and the
							// chosen row is its current track.
							boolean isPlayable = playlist.isCurrentIndex(trackIndex);
							if (isPlayable)
							{
								audioService.playerType = 3;
								audioService.setResumePending(false);

								Intent pauseCommand = new Intent(
										audioService.getActionPause(),
										null,
										this,
										audioService.getClass());
								startService(pauseCommand);
							}
						}
					}
					handled = true;
					break;

				case 17: // Stop using audio service
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							boolean isPlayable = playlist.isCurrentIndex(trackIndex);
							if (isPlayable)
							{
								audioService.playerType = 3;
								audioService.setResumePending(false);

								Intent stopIntent = new Intent(
										audioService.getActionStop(),
										null,
										this,
										audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					handled = true;
					break;

				case 18: // Clear cache
					if (audioService != null && playlist != null)
					{
						boolean doRefresh = false;
						// For the current item of the active playlist, the player is released
						// before its cached size is reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							// Item is in the active playlist and can be played
							audioService.playerType = 3;
							audioService.setResumePending(false);

							audioService.releasePlayer();

							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							}
							doRefresh = true;
						}
						else
						if (audioCacheService != null)
						{
							// For any other row only the cached size is reset; with no cache
							// service nothing changes and the list is not redrawn.
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
							doRefresh = true;
						}

						if (doRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				case 19:	// Delete cache
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent startIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
								startService(startIntent);
							}
						}
					}
					handled = true;
					break;
			}

			if (handled)
			{
				return true;
			}
		}

		return super.onContextItemSelected(menuItem);
	}


	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Applies the mode to the service, the screen's list and the REPEAT_MODE preference, which
		// PLAYLIST_LOADED reads back; menu calls pass a null message and show no toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}


	private void setPlaybackOrder(Playlist.ShuffleMode order, String message)
	{
		// The service's playlist object is changed directly and PLAYLIST_MODE is saved, which
		// getPlaybackOrder reads first from then on.
		if (playlist != null)
		{
			playlist.playOrder = order;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playOrder = order;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}


	private static String getEventName()
	{
		// Returns radio_event.
		return "Radio".toLowerCase() + "_event";
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
		// result code is ignored: canWriteSettings is asked again, and a still-pending request
		// moves on to the storage permission step.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Invoke the pending action
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on restart: EXPANDED status starts a new expand,
		// SAVED status a load with a one-day max age, (long)24*60*60000 = 86,400,000 ms; other
		// statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio78153_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist((long)24*60*60000);
			}
		}
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// Save the expandable playlist unless a save is already in progress.
		if (playlistExpandable && !Radio78153_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		// Teardown continues in order: cancel the cache task, unbind, unregister receivers, stop
		// the progress chain, drop cached views, stop the spinner and the blink. audioService
		// keeps its reference after unbinding and is cleared only in onDestroy.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();

		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onDestroy()
	{
		// Cancels a running info lookup and drops the service reference left by onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 come from requestSoundPermission; a grant applies the sound to
		// pendingTrackIndex and a denial does nothing. The pending request is cleared afterwards
		// in every case, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1: // Set Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Set Notification Tone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Set Alarm Tone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	// --------------------------------
	// ItemClickListener Implementation


	@Override
	public final void onItemSelected(int index)
	{
		// A negative index from the adapter is ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}


	// --------------------------------
	// ContextMenuListener Implementation


	@Override
	public final void populateContextMenu(ContextMenu menu, int index)
	{
		// Item ids are the track index and group ids are the actions read back by
		// onContextItemSelected: 6 info, 1 ringtone (also requiring a phone-capable device), 2
		// notification, 3 alarm, 4 share. An invalid index adds nothing.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	// --------------------------------
	// Filter Methods


	/**
	 * Apply the toolbar palette colors to the music controls.
	 *
	 * @param accentColor int: The swatch color for the controls background, or -1 if there is none.
	 * @param textColor int: The color for the control icons and texts, or -1 to use the theme's.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int textColor)
	{
		// The background is set only for a real swatch color; the text color is passed on, where
		// -1 means the theme's foreground.
		if (accentColor != -1)
		{
			swatchColor = accentColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}


	private void applyThemeColors(int color)
	{
		// With -1 and a toolbar theme attribute, the theme's foreground becomes accentColor;
		// without the attribute the previous accentColor stays. The play, pause and stop icons and
		// both text lines are then tinted with accentColor.
		if (color == -1)
		{
			int traceResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (traceResId != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, traceResId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		textColor = accentColor;
		int traceResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (traceResId != 0)
		{
			textColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, traceResId), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Refresh saves the list position before expanding, so refreshTrackList's
			// restoreListPosition returns to it after the new list arrives.
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Share text: the service's now-playing text unless empty or equal to no_track,
				// plus the current item's uri when shareable; else the local list's current item
				// through buildListeningText; else the station label.
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, trackTitle);
					}
					else
					{
						trackTitle = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += currentItem.uri;
					}

					listeningTo = trackTitle;
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					listeningTo = buildListeningText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, StationNames.getLabel(this, stationId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getActionStop(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// infoTask and pendingItem are cleared at once, and the dialog swap itself is posted to
		// the handler. Non-empty metadata, compared by reference with StreamMetadata.empty(), adds
		// the server title below the item title after two line breaks, plus a status block with
		// online or offline, listener counts and bitrate; artist, album and year are blanked so
		// those sections hide.
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String lineEnding = System.getProperty("line.separator");

						// Track info
						trackInfoTitle = metadata.getServerTitle().length() > 0
								? (item.title + lineEnding + lineEnding + metadata.getServerTitle())
								: item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineEnding + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineEnding + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineEnding + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineEnding + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoDescription = item.description;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
					}

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}
}
