/*
 * Shows a radio station list in a RecyclerView and drives its playback through a bound
 * AudioService, with per-row actions for track info, sharing, caching and setting ringtones. The
 * playlist either comes straight from resource arrays or, when expandable, is loaded, expanded and
 * saved by the Radio78138_PlaylistManager service. That service hands results back by setting its
 * current playlist and sending local broadcasts, which PlaylistManagerReceiver applies. The
 * playlist field is shared with the audio service: most actions push it with setPlaylist and
 * compare it with the service's list through isSamePlaylist before they update the UI. onCreate
 * builds or requests the playlist, onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters. Track info runs as dialog 3, a progress dialog whose
 * preparation starts a background fetch, and then as dialog 2, which shows the fetched details.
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

public class Radio78138 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debugLogging = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the argument "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from StationNames.getLabelId; share actions use it for the
	 * station label when no track text can be built.
	 */
	int stationIndex = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared against the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Together with permissionTypeCode this holds a pending ringtone request while a permission
	 * dialog, the system settings screen or the permission callback is outstanding. The request
	 * code is the menu type 1 to 3, the type code is the playlist position, and -1 in both means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTypeCode = -1;

	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each new message is set on the same
	 * Toast object.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same fixed value and are replaced by applyToolbarColor, which onCreate
	 * calls with -1 and onToolbarSwatchReady calls with the swatch's secondary color.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int swatchColor;
	protected LinearLayoutManager layoutManager;
	/**
	 * bindingPending stops onStart from binding a second time while a bind is still in flight;
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	private AudioService audioService;

	/**
	 * Set only through cacheConnection; every other use of cacheService checks it for null and
	 * falls back to sending intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	/**
	 * Gate the context-menu entries and their handlers: ringtone, notification and alarm start
	 * disabled, sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Flipped on each blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The runnable does nothing until currentTimeView has been looked up; stopBlinking and onStop
	 * force the view back to VISIBLE so it is never left hidden.
	 */
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Recorded from the default display at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra. It is consumed once,
	 * by onServiceConnected or refreshList, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start at track 0 once the service and playlist are ready; onCreate always sets it
	 * to false, and both consumers clear it after acting.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true only
	 * when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Held so startRefreshAnimation and stopRefreshAnimation can expand and collapse its action
	 * view; null whenever the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * True when an animation was requested before the menu existed, so onCreateOptionsMenu starts
	 * it later; saved across recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * True when the playlist is built by the manager service rather than straight from resources;
	 * it decides whether onRestart reloads or expands and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingLoader;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
	 * reapplied by onPrepareDialog; set back to 0 whenever new info is shown.
	 */
	private int trackInfoScrollY;
	private View trackInfoView;	// saved only while track info is visible

	/**
	 * Item whose info is being fetched; a fetch start sets it and every completion, failure or
	 * cancel clears it, and it is saved under "GettingTrackInfo".
	 */
	AudioItem trackInfoItem;
	/**
	 * The six trackInfo strings feed dialog 2; onPrepareDialog hides any section whose string is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while dialog 2 is open; the dialog's OK button and cancel listener clear it, and
	 * onCreate uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared by hasChangedHtml: a live stream whose uri equals this value skips the metadata
	 * fetch and shows empty metadata; it survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The running info task, which the progress dialog's cancel and onDestroy cancel.
	 */
	TrackInfoTask trackInfoTask;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference whose get() can yield null, which is why the steps
			// below check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so it only changes the UI when the service
			// already plays a list that isSamePlaylist as the local one.
			updateNowPlaying();
			// Resumes the blinking time after recreation when the service is paused on this
			// playlist.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Without a local playlist there is nothing to reconcile and no autoplay, so both wait
			// until PLAYLIST_LOADED or refreshList supplies one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service list is replaced by the local one. A non-empty one is
				// adopted only when it isSamePlaylist as the local list; otherwise it is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object keeps its current index and state, and the
					// adapter is switched to it so the rows show the service's position.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service had no tracks, so it takes the local list and clears any pending
					// resume.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}

				// An explicit track wins over pendingAutoPlay; the return skips the track-0 start
				// below.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;	// don't autoplay again on revisit or activity recreate
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service's state file is switched to the shared cache file first, then this
			// activity's own cache file is merged into it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio78138_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops any loader waiting for the cache service.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Shows the service position once and reschedules itself every 1000 ms only while the service
	 * reports isPlaying, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the label then reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Posted on the seek bar while it exists; otherwise the branch below posts on
					// currentTimeView, which is where onStop and updateNowPlaying remove it.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// No seek bar has been looked up, so only the time label is updated.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text for one item: the title with album, artist and year in
	 * brackets, followed by the uri when it is shareable. A null item or a null title and uri give
	 * an empty text inside the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumTitle = item.album;
				String albumArtist = item.artist;
				String albumYear = item.year;

				boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
				boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
				boolean hasAlbumYear = (albumYear != null && albumYear.length() > 0);

				// Example: title "Song", album "Best", no artist, year "1999" gives "Song (Best,
				// 1999)"; with only an artist "Ann" it gives "Song (Ann)".
				if (hasAlbumTitle || hasAlbumArtist || hasAlbumYear) {
					title += " (";
					if (hasAlbumTitle) {
						title += albumTitle;
						if (hasAlbumArtist) {
							title += ", " + albumArtist;
						}
						if (hasAlbumYear) {
							title += ", " + albumYear;
						}
					}
					else if (hasAlbumArtist) {
						title += albumArtist;
						if (hasAlbumYear) {
							title += ", " + albumYear;
						}
					}
					else if (hasAlbumYear) {
						title += albumYear;
					}
					title += ")";
				}
				text = title;
				// The uri is appended after a space, so a shareable item reads "Song (Best, 1999)
				// " followed by its uri.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				// Untitled items fall back to the uri alone, with no brackets.
				String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Starts setting a sound for one row once storage permission is granted. The request is stored
	 * first so the rationale dialog and onRequestPermissionsResult can resume it; it is cleared
	 * only on the paths that finish here or are declined.
	 */
	private void prepareRingtone(int type, int index) {
		permissionRequestCode = type;
		permissionTypeCode = index;

		// check for permission
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is asked for only after the user presses OK;
			// negative, other buttons and cancel drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTypeCode = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio78138.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												permissionRequestCode);
										return;
									default:
										permissionRequestCode = -1;
										permissionTypeCode = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTypeCode = -1;
							}
						});
				return;
			}
			// The type doubles as the permission request code, so onRequestPermissionsResult sees
			// 1, 2 or 3 and can map it the same way as the switch below.
			ActivityCompat.requestPermissions(this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}

		// Menu type 3 maps to sound type 4, the alarm, because getSoundTypeName and the service
		// extra use 1, 2 and 4.
		switch (type) {
			case 1:
				performSetRingtoneIfPermitted(index, 1);
				break;
			case 2:
				performSetRingtoneIfPermitted(index, 2);
				break;
			case 3:
				performSetRingtoneIfPermitted(index, 4);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionTypeCode = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file; maxAgeMillisecs is passed through
	 * as an extra, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.action.LOAD", null,
				this, Radio78138_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78138_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which value.
	 */
	private void showPermissionDialog(String msg,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Called when a stream metadata task completes; the dialog swap is posted to handler so it
	 * runs on the thread that created the handler, the activity's thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing these first marks the fetch as finished, so a later save no longer records it
		// as in progress.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so dialog 3 is built
					// anew by onCreateDialog next time.
					removeDialog(3);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to the local list, to the service's list when there is one, and to
	 * the PLAYLIST_MODE preference, which getPlaylistMode reads before any list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
		if (playlist != null) {
			playlist.playOrder = newShuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = newShuffleMode;
		}

		// commit writes synchronously, so a following getPlaylistMode already sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local list and stores it as REPEAT_MODE, which
	 * PLAYLIST_LOADED reads back when a playlist is loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Format shoutcast metadata as multi-line.
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// The metadata is compared by reference with StreamMetadata.empty(); only a different
		// object takes the detailed branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty server title is added after a blank line, as item title, two line
			// separators, then server title.
			trackInfoTitle = metadata.getServerTitle().length() > 0 ?
					item.title + separator + separator + metadata.getServerTitle() : item.title;
			// The shoutcast block has five lines: online or offline status, current and unique
			// listeners, peak, max and bitrate.
			shoutcast = getString(metadata.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
					separator +
					getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no tags, so artist, album and year are cleared and onPrepareDialog hides
		// those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows pause only when the caller reports playing and the service plays this playlist; in
	 * every other case play is shown, so another list's playback never shows pause here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaylistPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for any non-null string other than lastBadHtml, including when lastBadHtml is null.
	 */
	private boolean hasChangedHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False without a cache service or with an empty name; otherwise the name is resolved through
	 * the cache service's file path and checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Remembers the request, then offers the system screen for modifying settings; its result
	 * comes back to onActivityResult with request code 50.
	 */
	private void showWriteSettingsDialog(int type, int position) {
		permissionRequestCode = type;
		permissionTypeCode = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTypeCode = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The package: uri opens the screen for this package only.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
								startActivityForResult(intent, 50);
								return;
							default:
								permissionRequestCode = -1;
								permissionTypeCode = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTypeCode = -1;
					}
				});
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Keeps the service's current track when it plays the given playlist.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new list; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the comparisons below.
				Playlist.prepare();
				// When the service's list equals the current local one, the index search is
				// skipped and only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist keeps it: the method returns before
					// setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep position if still there, otherwise check if current item was moved.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only while the new list's item at it still
					// matches what the service is playing. Otherwise the playing item is searched
					// in the new list, first as the same item and then by uri; -1 means not found.
					if (trackIndex == -1 ||
							!AudioItem.areSameItem(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Example: the service is at index 4 playing X, and the new list has Y at
						// 4 and X at 6; indexOf finds 6, so the new list is set to index 6.
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							trackIndex = newPlaylist.indexOf(serviceAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's own index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state onto the new list before handing it over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the toolbar colors to the play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarColor(int color) {
		// -1 means no color was supplied, so the foreground of the toolbar theme is used; if that
		// attribute is missing, primaryColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = color;
		}

		// The secondary color falls back to the primary one unless the theme attribute resolves.
		secondaryColor = primaryColor;

		int textTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (textTheme != 0) {
			secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, textTheme), primaryColor);
		}

		// reset controls with primary color
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order, each ending with a toast: external storage mounted, a playlist
	 * exists, the position yields an item, the item is not a live stream, and ringtones need
	 * telephony; only then SetRingtoneService is started.
	 */
	private void performSetRingtoneIfPermitted(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony also returns true when no TelephonyManager is available, so
					// only a device that reports no phone type is refused.
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the mapped sound type 1, 2 or 4 are all
					// the service receives.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the time view lazily; nothing happens when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays one row: the local index moves even without a service, but the service is started only
	 * when the adapter returns an item and the service is bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so the adapter must exist before this runs;
		// recyclerView is assumed non-null.
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			// The position travels in TRACK_INDEX; the action string comes from the service
			// itself.
			Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached title view makes updateNowPlaying, which sets the title only
			// while that reference is null, read the new now-playing text.
			trackTitleView = null;
			// When unbound, the bind is started again and onServiceConnected refreshes the display
			// instead.
			if (!serviceBound) {
				bindingPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when no title view exists, so it can still be saved.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
	 * IllegalArgumentException, so callers must pass the mapped sound type, not menu type 3.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != 4) {
			switch (type) {
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and save it
	 * afterwards; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio78138_PlaylistManager.class);

		// The empty AUTOMATIC list carries the current shuffle mode, repeat off and the class name
		// as id.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio78138/radio_playlist_23";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		// The manager's current playlist is set before the service is started, so the service
		// finds it when it handles EXPAND.
		Radio78138_PlaylistManager.setCurrentPlaylist(builder.build());

		expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78138_track_files);
		expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78138_track_titles);
		expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78138_track_descriptions);
		expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78138_track_types);
		expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78138_playlist.json");
		expandPlaylistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startService(expandPlaylistIntent);
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list view and then runs any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio78138));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row stored by saveListState.
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Operator precedence makes this isStopped() || (isPaused() && !same): a stopped
				// service always autoplays, and a paused one only when paused on another list; a
				// playing service is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without any pending request there is nothing more to do, and pendingAutoPlay
				// stays false.
				if (!pendingAutoPlay) {
					return;
				}
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences, which keeps the list scroll.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, then the local list, then the service, and SEQUENTIAL when none
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			// valueOf throws IllegalArgumentException when the stored name matches no ShuffleMode.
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
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the stored first row, or to row 0 when nothing was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the list's player state and
	 * index, in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Both the blinker and the view must exist; the view is then forced visible, whichever phase
	 * the blink was in.
	 */
	private void stopBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the service's list isSamePlaylist as the local one, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no write-settings permission to check, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True when the service is unavailable or reports any phone type other than none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu built, the action view expands now; otherwise progressWhenReady is set so
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		boolean serviceReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			serviceReady = false;
		}
		else {
			serviceReady = true;
		}
		progressWhenReady = serviceReady;
	}

	/**
	 * Also clears progressWhenReady so a later onCreateOptionsMenu does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Refreshes title, time and buttons only when the service plays this playlist.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is set only when no title view is cached, which is why playTrack
				// clears that reference.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single pending progress updater.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager and asks it to write the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.action.SAVE", null,
				this, Radio78138_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78138_playlist.json");
		// The playlist must be set before the service starts, because the service reads it from
		// there.
		Radio78138_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemSelected(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu: the group id encodes the action and the item id carries the row
	 * position, and onContextItemSelected decodes both.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; the other entries depend on
				// the allow flags and telephony.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78138_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write-settings screen; if the permission is now
		// held, the stored ringtone request is run through prepareRingtone.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTypeCode != -1) {
					prepareRingtone(permissionRequestCode, permissionTypeCode);
				}
			}
			else {
				// reset pending ringtone on cancel
				permissionRequestCode = -1;
				// Declining the settings screen drops the stored request, so no later callback
				// reuses it.
				permissionTypeCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play needs a bound service; it plays the local current index, or 0 without a
				// playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local index moves and the adapter redraws.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Reads the mode through getPlaylistMode, so the stored preference decides what
				// the toggle flips from.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 means the item carries no row position.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group ids come from populateContextMenu and the row adapter; every listed group returns
		// true even when its checks do nothing.
		switch (groupId) {
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						// Setting the item and showing dialog 3 makes onPrepareDialog start the
						// fetch.
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 1:	// set ringtone
				if (ringtoneAllowed) {
					// Without write-settings permission the request is parked and the system
					// screen is offered first.
					if (canWriteSettings()) {
						prepareRingtone(1, itemId);
					}
					else {
						showWriteSettingsDialog(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						prepareRingtone(2, itemId);
					}
					else {
						showWriteSettingsDialog(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						prepareRingtone(3, itemId);
					}
					else {
						showWriteSettingsDialog(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareString = buildNowPlayingText(audioItem);
							// Falls back to the station label when no track text can be built.
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to,
										StationNames.getLabel(this, stationIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Builds a PLAY intent for this list, wrapped in a PendingIntent, with a nested
			// PendingIntent that reloads the playlist file, and gives it to the cache so it plays
			// after download.
			case 11:	// download and play
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play and load intents stay distinct.
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = trackItem.title;
						Intent audioServiceIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
								null, this, AudioService.class);
						audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
						audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
						if (current != null) {
							audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", current.id);
						}
						audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
								Radio78138_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Radio78138_PlaylistManager.createLoadIntent(this,
								"Radio78138_playlist.json");
						audioServiceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingAudioServiceIntent = PendingIntent.getService(this, requestCode,
								audioServiceIntent, 0);
						if (pendingAudioServiceIntent != null) {
							// A bound cache service queues the download itself; otherwise a
							// DOWNLOAD intent with AUTOPLAY carries the same play intent.
							if (cacheService != null) {
								cacheService.queueDownload(trackItem.uri, false, true, pendingAudioServiceIntent);
							}
							else {
								Intent downloadAndPlayIntent = new Intent(
										"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadAndPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
										trackItem.uri);
								downloadAndPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
								downloadAndPlayIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
										pendingAudioServiceIntent);
								startService(downloadAndPlayIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// download
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Without a bound cache service the download request goes through an
						// intent.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							cacheService.downloadFile(trackItem.uri);
						}
					}
				}
				break;
			case 13:	// cancel download
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
			case 15:	// play
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this list at this row.
			case 16:	// pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
				break;
			case 17:	// stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Only the current row of this list releases the service player; in both
					// branches the cached size is set to 0 when a cache service exists.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						audioService.releasePlayer();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					// The adapter redraws only when a size was actually reset.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// delete
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						// Delete also falls back to an intent when no cache service is bound.
						if (cacheService == null) {
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
						else {
							cacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, restores any saved dialog and status state, then either builds the
	 * playlist from resources or asks the manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78138_activity_title);
		// The controls come from a ViewStub; a failed inflate hides it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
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

		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = StationNames.getLabelId(this);
		}

		boolean dialogRestored;
		// A saved in-progress fetch also counts as a restored dialog, which affects the load age
		// below.
		if (savedInstanceState != null) {
			dialogRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = dialogRestored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				dialogRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			dialogRestored = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. A recreated activity does not request it again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// pendingAutoPlay always starts false here.
		pendingAutoPlay = false;

		// Check if playlist refresh is still in progress.
		// If it is, don't start loading or expanding.
		if (!Radio78138_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is idle, expandability is worked out from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio78138_track_types,
					R.array.Radio78138_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; with a restored dialog the age is 0 instead.
				loadPlaylist(!showingTrackInfo && !dialogRestored ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio78138/radio_playlist_23";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
						R.array.Radio78138_track_files,
						R.array.Radio78138_track_titles,
						R.array.Radio78138_track_descriptions,
						R.array.Radio78138_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.playOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start still works out expandability, and an
			// expansion in progress restarts the spinner.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78138_track_types,
						R.array.Radio78138_track_files);
			}
			if (Radio78138_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume buttons should change playback volume rather than ringer volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the content ad into the contentAdLayout container.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take its colors from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track details and dialog 3 shows progress while they are fetched; other ids
	 * go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		switch (which) {
			case 2:
				// The inflated view is kept in trackInfoView, which onPrepareDialog fills and
				// onSaveInstanceState reads the scroll from.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops only a running task; it then clears the
				// item and removes the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When enabled, the share item is always shown as an action with the share icon; otherwise
		// it is removed.
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when refreshNeeded; a deferred spinner request starts here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the item and service references.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Runs the options menu actions; shuffle items return false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareString = "";
				// Service text equal to the no_track string is skipped, but a shareable uri is
				// still appended.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is used.
					shareString = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Empty text falls back to the station label.
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, StationNames.getLabel(this, stationIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch that later
	 * replaces it with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section below is shown only when its string is non-empty and hidden with GONE
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it is applied after the text just set has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 chooses a fetch by item kind: a live stream, a bundled asset, or any other
			// uri.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the fetch and shows empty metadata at once.
					if (hasChangedHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.OnCompleteListener() {
							@Override
							public void taskComplete(StreamMetadata result) {
								showTrackInfo(audioItem, result);
							}
						});
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
						return;
					}
					// StreamMetadata.empty() takes the simple branch in setStreamTrackInfo,
					// leaving only the title and description.
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				trackInfoItem = audioItem;
				// The callback can be delivered off the activity's thread, so all dialog work is
				// posted to handler.
				InfoCallback callback = new InfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						final TrackInfo info = result;
						trackInfoTask = null;
						trackInfoItem = null;
						// Dialog work is posted to handler, which was created on the activity's
						// thread, so it runs there whichever thread delivers onTrackInfo.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// The title is the playlist title; the tags are empty when the
									// file could not be read.
									trackInfoTitle = audioItem.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String path = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = audioItem.title;
									trackInfoShoutcast = "";
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(audioItem.uri);
				return;
			}
			// No item means nothing to fetch, so the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu types from prepareRingtone, mapped to sound types 1, 2
		// and 4; a denied request does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performSetRingtoneIfPermitted(permissionTypeCode, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performSetRingtoneIfPermitted(permissionTypeCode, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performSetRingtoneIfPermitted(permissionTypeCode, 4);
				}
				break;
			// The stored request is reset afterwards whether or not permission was granted.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// reset request codes
		permissionRequestCode = -1;
		permissionTypeCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh here: a status of EXPANDED expands again, and SAVED
		// reloads with the one-day age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio78138_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Saves the in-progress item, the dialog fields, the scroll read from the live view, and the
	 * menu and status flags that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, registers the three local receivers if they are not already
	 * registered, and refreshes the now-playing display.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		// bindingPending prevents a second bind before onServiceConnected runs.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
			}
		}

		// Runs even before the bind completes; without a service it does nothing.
		updateNowPlaying();
	}

	/**
	 * Saves the playlist unless the manager is busy, then unbinds, unregisters and stops the
	 * updaters so nothing touches the views while stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio78138_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancels any cache sync still running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// The cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		if (timeBlinker != null) {
			timeBlinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A primary of -1 leaves the controls background as it is; the secondary value goes to
	 * applyToolbarColor, where -1 means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		if (primary != -1) {
			swatchColor = primary;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies results from the manager service: loaded or expanded playlists replace the local
	 * one, a failed load triggers an expand, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced. It is true when the service exists and has
				// either no playlist or one that isSamePlaylist as the old local list, so a service
				// playing another list is not taken over.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// The REPEAT_MODE preference defaults to OFF; valueOf throws when the stored name
				// matches no mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist current = Radio78138_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					// The loaded playlist's stored modes are overwritten: repeat comes from the
					// REPEAT_MODE preference and shuffle from getPlaylistMode().
					playlist = current;
					// After adopting, the service is reconciled, the list is redrawn and the
					// playlist is saved back.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					// The flag was computed from the old list, so a service that had no list or
					// the same one gets the new object.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Restarts the blinking time if the service is paused on this list.
					updateNowPlaying();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A failed load falls back to expanding from resources.
			if ("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Unlike a load, an expansion resets repeat to OFF and ignores the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist current = Radio78138_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when the manager has no current playlist.
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action passes this test; the status extra must name a PlaylistStatus,
			// and only ERROR_EXPANDING acts.
			if (!"net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app406796.Radio78138.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies audio service broadcasts to the controls, ignoring all of them while the service
	 * plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and pause, stops blinking and resets the time
					// to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and shows play; the title is cleared unless it
					// already shows no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the display, which also restarts the progress updater.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so their play state matches.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates set the seek bar only when one has been looked up; the time label
			// is always updated.
			if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// Shouldn't happen but can under rare circumstances.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					// The no_track string is later compared in the Stopped case and in the share
					// action.
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only the ERROR action reaches here, and its message replaces the title.
			if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state, returning whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio78138 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			// Returns false without a playlist or cache service.
			boolean changed = false;
			if (activity.playlist == null || activity.cacheService == null) {
				return changed;
			}

			// The network checks are read once before the loop, so the whole pass uses the same
			// answer.
			boolean networkConnected = NetworkState.canUseExternalCache();
			boolean downloadingAllowed = NetworkState.canDownload();

			// With a service, playback state is also written; the branch below only checks files.
			if (activity.audioService != null) {
				boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another list, the empty item is used in place of its
				// current item.
				AudioItem currentItem = currentPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				// Check states of cached items, download queued items, and update current item.
				for (int k = 0, nk = activity.playlist.size(); k < nk && !isCancelled(); k++) {
					// Null items are skipped, and the loop stops as soon as the task is cancelled.
					AudioItem item = activity.playlist.getItem(k);
					if (item == null) {
						continue;
					}

					String fromUri = item.uri;
					boolean currentTrack = item.isSameItem(currentItem);

					if (activity.cacheService.hasItem(fromUri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
						// The external flag stays only when the external cache is usable and the
						// file exists.
						if (cacheItem.inExternalCache) {
							if (!(networkConnected && activity.isCachedFilePresent(cacheItem.externalFileName))) {
								// file wasn't there so clear item
								activity.cacheService.setItemFlag(fromUri, false);
								changed = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A DOWNLOADED entry whose file is found regains the external flag;
							// otherwise it goes back to NONE.
							if (networkConnected && activity.isCachedFilePresent(cacheItem.externalFileName)) {
								// file was there after all so reset flag
								activity.cacheService.setItemFlag(fromUri, true);
							}
							else {
								activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						// Resume queued downloads only when downloading is allowed.
						if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
							// Queued items resume only when downloading is allowed and the item is
							// cacheable and not a live stream.
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.cacheService.downloadFile(item.uri);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentTrack)) {
							// A playing or streaming mark left on any row other than the current
							// track becomes STOPPED.
							activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current track gets STREAMING, PLAYING or PAUSED from the service; in any
					// other state it is left unchanged.
					if (currentPlaylist && currentTrack) {
						CacheItem.CacheState newState;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								newState = CacheItem.CacheState.STREAMING;
							}
							else {
								newState = CacheItem.CacheState.PLAYING;
							}
						}
						else {
							if (!activity.audioService.isPaused()) {
								continue;
							}
							newState = CacheItem.CacheState.PAUSED;
						}
						activity.cacheService.setItemState(fromUri, newState);
						changed = true;
					}
				}
			}
			else {
				// Check manually if cached files have gone missing while audio service is not running.
				for (int k = 0, nk = activity.playlist.size(); k < nk && !isCancelled(); k++) {
					// Without a service only the file checks run; each cached item is counted as
					// changed unless its file is confirmed present.
					AudioItem item = activity.playlist.getItem(k);
					if (item == null) {
						continue;
					}

					String fromUri = item.uri;
					if (activity.cacheService.hasItem(fromUri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
						if (cacheItem.inExternalCache) {
							if (networkConnected && activity.isCachedFilePresent(cacheItem.externalFileName)) {
								continue;
							}
							// file wasn't there so clear item
							activity.cacheService.setItemFlag(fromUri, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (networkConnected && activity.isCachedFilePresent(cacheItem.externalFileName)) {
								// file was there after all so reset flag
								activity.cacheService.setItemFlag(fromUri, true);
							}
							else {
								activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The list redraws only for a completed, uncancelled pass that changed something and
			// while a list view exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
