package net.mivorio.dev260045.app406796;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Serves as click listener for the transport buttons and as both the row-tap and the context-menu
 * listener of PlaylistAdapter; refreshList passes this activity for both adapter roles.
 */
public class Radio78146 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	/**
	 * Action names of the playlist manager's broadcasts; onStart registers playlistReceiver for
	 * all five, and PlaylistManagerReceiver compares incoming actions against these same
	 * constants.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.broadcast.ERROR";
	/**
	 * The playlist the list shows. It stays null until onCreate builds it or a load or expand
	 * broadcast arrives, and onServiceConnected may replace it with the service's own instance
	 * when both are the same playlist, after which cursor and mode changes made here are seen by
	 * the service as well.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * hold the old instance after onStop unbinds; the methods here test it for null before use.
	 */
	private AudioService audioService;
    /**
     * Bound cache service. When null, download and delete fall back to starting AudioCacheService
     * with an intent, and cancelling a download is skipped.
     */
    private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, refreshList or onServiceConnected plays track 0 once both the service and a
     * playlist are present; each of those paths sets it back to false.
     */
    private boolean playOnConnect;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshItem is available. It is carried across recreation in the bundle.
	 */
	private boolean startProgressWhenReady;  // for refresh action
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only together
	 * with an expandable playlist.
	 */
	private boolean needRefreshAction;  // for refresh action
	/**
	 * True when the track arrays describe a playlist handled by Radio78146_PlaylistManager; it
	 * gates saving in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;  // if true, should check for loading/expanding/saving
	/**
	 * Set when the system retains state for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	// Track info dialog
	private View trackInfoView;  // for preserving dialog contents over rotation
	/**
	 * Text for the track info dialog (id 2): filled by showTrackInfo, written to and read back
	 * from the instance state bundle, and displayed by onPrepareDialog, which hides each section
	 * whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState only
	 * while the dialog shows, reapplied by onPrepareDialog, and reset to 0 by showTrackInfo for
	 * fresh results.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is showing; its OK button and cancel clear it. In onCreate it also makes
	 * loadPlaylist receive a maximum age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	/**
	 * Background task fetching details for pendingInfoItem; cancelling the progress dialog or
	 * onDestroy cancels it, and showTrackInfo clears the reference.
	 */
	TrackInfoTask infoTask;
    /**
     * Uri compared by differsFromLastBad: a live stream whose uri equals it gets empty metadata
     * instead of a fetch. It is restored from the bundle in onCreate and written back in
     * onSaveInstanceState.
     */
    volatile String lastBadPage;
    /**
     * Item whose details are being fetched behind the progress dialog. It is parcelled into the
     * saved state, and a non-null value on restore counts as restoring track info in onCreate.
     */
    AudioItem pendingInfoItem;

	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	/**
	 * serviceBound is true from onServiceConnected until unbinding in onStop or a disconnect;
	 * bindPending is set when bindService is called and keeps onStart from binding a second time
	 * before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Feature switches for the row context menu: populateContextMenu adds an entry only when its
	 * switch is on, and onContextItemSelected checks the switch again before acting. Of the four,
	 * only sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	int accentColor = -1;

	private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    private MenuItem refreshItem;
    private PlaylistLoader metadataTask;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first runs with both the service and a playlist present
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
	private String statusText;
	private SeekBar seekBar;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; it stays -1 if no display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
	 * permission; -1 in both means nothing is pending. The type doubles as the request code given
	 * to requestPermissions, which onRequestPermissionsResult maps back to a RingtoneManager type.
	 */
	private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;
	/**
	 * Tints for the controls; the initial values remain unless applyThemeColor receives a muted
	 * color or obtains one from the toolbar theme.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Vibrant color from the toolbar swatch, used as the control panel background in
	 * onToolbarSwatchReady.
	 */
	private int swatchColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers for the audio service, ringtone service and playlist manager are all
		// registered on this local manager in onStart and removed from it in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio78146_activity_title);

		// The controls layout replaces the stub. NO_ID lets the inflated root keep the id declared
		// in radio_controls, which onToolbarSwatchReady later looks up as music_controls; the stub
		// is hidden if inflation yields nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached; updatePlayButtons performs the same lazy lookup,
		// so either may run first.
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
		// The adapter is attached later by refreshList; until then the list is empty.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor holds the value of StationNames.getLabelId and is later passed to
		// StationNames.getLabel for share text.
		if (accentColor == -1) {
			accentColor = StationNames.getLabelId(this);
		}

		// True when the info dialog was showing or a fetch was in flight before recreation. In
		// that case loadPlaylist gets a maximum age of 0 instead of 86400000 ms, which is one day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Launch extras are read only on a fresh start, so recreation after rotation does not
		// repeat the auto-play request.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnConnect = false;

		// If the manager is not already loading or expanding, the playlist is either requested
		// from it (expandable) or built here from the resource arrays. If it is busy, as when the
		// activity is recreated mid-load, its result will arrive as a broadcast, so only the flags
		// and the refresh animation are restored.
		if (!Radio78146_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio78146_track_types, R.array.Radio78146_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Non-expandable path: the playlist is built synchronously from the file, title,
				// description and type arrays, with the stored shuffle mode, repeat off and the
				// class name as its id; expandPlaylist uses the same path, id and modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio78146/radio_playlist_24";
				Playlist.PlaylistBuilder tracksBuilder = builder.loadResources(this, R.array.Radio78146_track_files,
						R.array.Radio78146_track_titles, R.array.Radio78146_track_descriptions,
						R.array.Radio78146_track_types);
				tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				tracksBuilder.playOrder = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On a restore the flags come from the bundle; only a fresh start recomputes them
			// here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio78146_track_types, R.array.Radio78146_track_files);
			}
			if (Radio78146_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation goes into lastRotation; with no display it stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take the toolbar theme's foreground color until a swatch
		// arrives.
		applyThemeColor(-1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettings uses to open the system write-settings
		// page. On return the permission is checked again: if granted with a request pending, the
		// flow moves on to the storage permission step; otherwise the pending request is dropped.
		switch(requestCode) {
			// Setting ringtone
			case 50:  // request code for modifying system settings
				if (canWriteSettings()) {
					// User granted permission
					if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
						checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionItem);
					}
				}
				else {
					// User denied permission
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds share text as title, then artist, album and year joined by commas in parentheses,
	 * then the uri if shareable. Example: title Song, artist Band, no album, year 1999 gives Song
	 * (Band, 1999). With no title the uri alone is used, and a null item gives an empty argument.
	 * Every path wraps the result in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlayingText = "";
		if(item != null) {
			String nowPlayingTitle = item.title;
			if(nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
				nowPlayingText = nowPlayingTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String nowPlayingMetadata = "";
				// Parentheses are added only when at least one of the three parts is present, and
				// a comma only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingMetadata += " (";
					if (hasArtist) {
						nowPlayingMetadata += artist;
						if(hasAlbum) {
							nowPlayingMetadata += ", " + album;
						}
						if(hasYear) {
							nowPlayingMetadata += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							nowPlayingMetadata += album;
							if (hasYear) {
								nowPlayingMetadata += ", " + year;
							}
						} else {
							if (hasYear) {
								nowPlayingMetadata += year;
							}
						}
					}
					nowPlayingMetadata += ")";
				}
				nowPlayingText += nowPlayingMetadata;
				if(item.hasShareableUri()) {
					// Stream track
					if(nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				// Without a title the uri is the whole text, and no metadata is added even when
				// artist or album is set.
				String streamUriString = item.uri;
				if(streamUriString != null && streamUriString.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}


	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or 0 with no playlist; before the service is bound the
                // button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            }
            // Previous and next go through the service only when it holds this playlist; otherwise
            // just the local cursor moves and the list is redrawn to show the new current row,
            // without starting playback.
            if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
					if(playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
            }
            if (id == R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent nextButton = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                    startService(nextButton);
                } else {
					if(playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
            }
            // SEQUENTIAL switches to shuffle; any other mode switches back to SEQUENTIAL.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn on shuffle
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Turn off shuffle
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch(mode) {
                    case OFF:
                        // Switch to repeat current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Switch to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Switch to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
	}

	/**
	 * Maps a RingtoneManager type to a label for the failure toasts in setRingtone; any other
	 * value throws IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String describeSoundType(int ringtoneType) {
		int typeRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(typeRes);
	}

	@Override
	public void onItemSelected(int index) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored; otherwise the index is
		// a playlist position as the adapter sees it.
		if (index < 0) return;
		// index is index in playlist adapter
		playTrack(index);
		String eventName = getEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		// The menu group id encodes the action and the item id carries the row position, which
		// onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		// Track info needs an item at that position, the ringtone entry also needs a phone radio,
		// and an invalid position adds nothing.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if(notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in populateContextMenu; -1 and unknown groups
		// go to the superclass.
		int index = item.getItemId();
		if(index != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification, alarm
				case 1:
				case 2:
				case 3:
					// Groups 1 to 3 map to ringtone types 1 to 3, the same numbers used as
					// permission request codes. Writing system settings needs its own permission
					// first: requestWriteSettings asks for it and onActivityResult resumes the
					// flow.
					int sound_type = 1;
					if (item.getGroupId() == 2) {
						if (!notificationEnabled) {
							break;
						}
						sound_type = 2;
					}
					else if (item.getGroupId() == 3) {
						if (!alarmEnabled) {
							break;
						}
						sound_type = 3;
					}
					else if (!ringtoneEnabled) {
						break;
					}

					if (canWriteSettings()) {
						// Have permission to write to system settings
						checkStoragePermissionAndSet(sound_type, index);
					} else {
						// Request permission
						requestWriteSettings(sound_type, index);
					}
					break;

				// Share
				case 4: {
					if (!shareEnabled) {
						break;
					}
					// Share text comes from formatNowPlaying, and the station label for
					// accentColor replaces it when empty. A null item or playlist shows a toast
					// and starts nothing.
					int messageId = R.string.error_could_not_get_selected_item;
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = formatNowPlaying(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getLabel(this, accentColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
					break;
				}

                // Track info
                case 6:
                    // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                    // starts the fetch for pendingInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Cache mp3
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise AudioCacheService is started with a DOWNLOAD
                        // intent and autoplay off.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cache mp3 and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // After the download this PendingIntent plays the item at this index
                            // through AudioService, carrying the playlist id, the manager's action
                            // prefix, the title and a second PendingIntent that loads
                            // Radio78146_playlist.json. Each gets its own request code from
                            // RequestCodes.next, since PendingIntent matching ignores extras and
                            // an equal intent under a reused code would return an older
                            // PendingIntent with its old extras.
                            int nextRequestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", p.id);
                            }
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78146_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio78146_PlaylistManager.createLoadIntent(this, "Radio78146_playlist.json");
                            autoplayIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, autoplayIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the PendingIntent goes to
                                // queueDownload; otherwise it travels in the AUTOPLAY_INTENT extra
                                // of a DOWNLOAD start intent with AUTOPLAY true. A null
                                // PendingIntent shows an error toast instead.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Cache the mp3 file and then autoplay it
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                String eventName = getEventName();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent cacheIntent;
                            // Deletes the cached copy, directly through the bound service or by
                            // starting AudioCacheService with a DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: {
                    // Cancelling needs the bound service; without it the choice does nothing but
                    // still counts as handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
				}

				case 14:
				case 15:
					// User selected item in context menu to play track
					playTrack(index);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
							boolean isPlaylistPlaying = isPlaylistPlaying();
							// Stop and pause act only when the service holds this playlist and the
							// chosen row is its current track; the same entry on any other row
							// does nothing.
							boolean isSelectedTrackPlaying = isPlaylistPlaying && playlist.isCurrentIndex(index);
							if (isSelectedTrackPlaying) {
								audioService.playerType = 3;
								audioService.setResumePending(false);
								Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
					}
					break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = isPlaylistPlaying();
                        boolean isSelectedTrackPlaying = isPlaylistPlaying && playlist.isCurrentIndex(index);
                        if (isSelectedTrackPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = isPlaylistPlaying();
                        boolean isSelectedTrackPlaying = isPlaylistPlaying && playlist.isCurrentIndex(index);
                        boolean makeDirty = false;
                        // The player is released before the playing track's cached size is reset.
                        // The row is redrawn only when something was actually reset.
                        if (isSelectedTrackPlaying) {
                            audioService.playerType = 3;
                            audioService.setResumePending(false);
                            audioService.releasePlayer();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            makeDirty = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            makeDirty = true;
                        }
                        if (makeDirty) {
                            // Redisplay the item
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
				}
                default:
					// Groups not listed above are passed to the superclass.
					return super.onContextItemSelected(item);
            }
		}
		else {
			return super.onContextItemSelected(item);
		}
		// Each handled group returns true, including when a feature switch ended the action early
		// with break.
		return true;
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Shows pause and hides play only when the caller reports playing and the service holds
		// this playlist; otherwise play is shown and pause hidden. A button the layout lacks is
		// skipped.
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

    private void playTrack(int index) {
        // The playlist cursor moves first, then the item is looked up through the adapter; if the
        // adapter returns no item, or the service is not bound, no playback begins although the
        // cursor has already moved.
        int workIndex = index;
        if(playlist != null) {
            playlist.setCurrentIndex(workIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(workIndex) : null;
        if(audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);
                Intent startIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", workIndex);
                startService(startIntent);

                // Track might change on initial click of play button, so don't show track name
                trackTitleView = null;

                // Clearing trackTitleView makes the next updateNowPlaying rewrite the title from
                // the service. If the connection is not up yet, binding here lets
                // onServiceConnected do that update; otherwise it happens now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String description) {
        if(playlist != null) {
            playlist.playOrder = mode;
        }
        // The service's playlist may be the activity's own object or a different one, so both get
        // the mode. The name is stored under PLAYLIST_MODE with a synchronous commit, and
        // getPlaylistMode reads it back.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if(p != null) {
            p.playOrder = mode;
        }
        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

	private boolean isPlaylistPlaying() {
		// True when the service holds the same playlist as this activity, whatever its playback
		// state; paused or stopped still counts.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private Playlist.ShuffleMode getPlaylistMode() {
        // Fetch current playlist mode
        Playlist.ShuffleMode mode = null;
        // Precedence: the stored PLAYLIST_MODE, then the activity playlist's order, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if(saved != null) {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.playOrder;
            }
            else {
                if(audioService != null) {
                    mode = audioService.getPlayOrder();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String description) {
        // Applied to the service, the activity playlist and the REPEAT_MODE preference, which
        // PlaylistManagerReceiver reads back when a loaded playlist arrives.
        if(audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        // Save setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if(description != null && description.length() > 0) {
            showToast(description);
        }
    }

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 writing system settings is granted at install time, so only newer releases
		// ask Settings.System.canWrite.
		if(Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat settings live in this named file; the list position uses
		// getPreferences(0), a separate per-activity file.
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean hasTelephony() {
		// Reports whether a phone radio exists, and assumes one when no TelephonyManager is
		// returned. The ringtone menu entry and setRingtone for TYPE_RINGTONE depend on it.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		// setRingtone refuses with a toast unless this reports MEDIA_MOUNTED, the read-write
		// state.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private void requestWriteSettings(final int ringtoneType, final int audioIndex) {
		// The type and index are stored before the dialog so onActivityResult can resume. OK opens
		// the system page for this package with request code 50; the negative button and cancel
		// both clear the request, because showConfirmDialog gives both buttons the same listener.
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = audioIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						String packageString = "package:net.mivorio.dev260045.app406796";
						settingsIntent.setData(Uri.parse(packageString));
						startActivityForResult(settingsIntent, 50);
						break;

					default:
						// Cancelled
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	// This callback method gets fired when a permission has been granted or denied by the user.
	// The requestCode parameter is the value that was passed as an argument when calling
	// ActivityCompat.requestPermissions().
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types passed to requestPermissions in
		// checkStoragePermissionAndSet; each maps to its RingtoneManager type and reuses the index
		// in pendingPermissionItem. A denial or empty result sets nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, including for codes handled by the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;

	}

	private void checkStoragePermissionAndSet(final int ringtoneType, final int index) {
		// Set this up to be requested
		pendingPermissionType = ringtoneType;
		// Stored first so the rationale dialog and the permission result can find the type and
		// index later.
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for permission
								ActivityCompat.requestPermissions(Radio78146.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							default:// Cancelled
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted
			// No explanation necessary, proceed with the file operation
			switch(ringtoneType) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

			}
			// With the permission already held the sound is set at once, so nothing stays pending;
			// a type outside 1 to 3 sets nothing.
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, so callers tell them apart by the which
		// argument; the cancel listener covers dismissal without a button, such as the back key.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player mode preference is read again on each start.
		playerType = PodcastPreferences.getPlayerMode(this);
        // bindPending keeps a second bind from starting while the first is outstanding; the START
        // intent carries player type 3, the same value the play paths set on the service.
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired with starts and stops.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes title, time and buttons when the service is still set from an earlier
        // connection; a fresh connection does the same in onServiceConnected.
        updateNowPlaying();
	}
	private void updateNowPlaying() {
		// Nothing happens unless the service is set and holds this playlist. The title is
		// rewritten only while trackTitleView is null, which onStop and playTrack arrange.
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 shows 0:00. While playing, any earlier progressUpdater
					// posting is removed before a new one is queued 1000 ms out, so only one
					// update chain runs.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						String text = TimeFormatter.format(currentPosition);
						setCurrentTimeText(text);
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			}
		}

	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Copied into a local so the null check and the calls use one reference. Each run
			// shows the position and, while playing, queues itself again one second later on the
			// seek bar, or on the time view when there is no seek bar; once playback stops the
			// chain ends.
			AudioService audioService = Radio78146.this.audioService;
			if (audioService != null) {
				if (seekBar != null) {
					// Update progress bar
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio78146.this.progressUpdater, 1000);
					} // else status didn't change, don't refresh
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio78146.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title) {
        // statusText is kept even when the view is absent, so onSaveInstanceState can store it and
        // onCreate can show it again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
		// -1 means the swatch has no vibrant color and leaves the panel background as it was; the
		// muted color is passed on, and applyThemeColor treats -1 as a request for the theme
		// color.
		if(vibrantColor != -1) {
			swatchColor = vibrantColor;

			LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if(controlPanel != null) {
				controlPanel.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(mutedColor);
	}

	@Override
	public void onStop() {
		super.onStop();

        // Save playlist to disk
		if(playlistExpandable && !Radio78146_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only for expandable playlists, and only when the manager is not already saving
            // or expanding.
            savePlaylist();
		}

        if(cacheSyncTask != null) {
            // The sync task is cancelled with interruption and its reference dropped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		if (serviceBound) {
			// Unbinding resets both flags so the next onStart binds again; audioService itself is
			// kept until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Not bound to service, clear service-related objects
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// View references are dropped so the next start looks them up again and updateNowPlaying
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// Blinking stops with the time left visible, so it does not remain hidden.
		if (blinkTask != null) {
			blinkTask.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setRingtone(int index, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index with an item, not a
		// live stream, then a phone radio for TYPE_RINGTONE only, since notification and alarm
		// sounds need none. The request goes to SetRingtoneService with the item, the playlist
		// folder and the type; each failed check shows a toast instead.
		boolean hasExternalStorage = isExternalStorageMounted();
		if (hasExternalStorage) {
            AudioItem audioItem = null;
			boolean hasPlaylist = playlist != null;
			if (hasPlaylist) {
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// Can set ringtone, so submit request
						Intent saveIntent = new Intent(this, SetRingtoneService.class);
						saveIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", audioItem);
						saveIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						saveIntent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(saveIntent);
					} else {
						// No telephony - set ringtone not supported
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	private boolean differsFromLastBad(String uri) {
		// True for a non-null uri that differs from lastBadPage; a null uri gives false, which in
		// onPrepareDialog leads to empty metadata instead of a fetch.
		return uri != null && !uri.equals(lastBadPage);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// path the service maps that name to.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService still points at the old instance.
            serviceBound = false;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is cast to ServiceBinder and its reference yields the service object,
			// which works only for a service in this process.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updateNowPlaying();
			if (audioService != null) {
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			// With no playlist yet, handing it over and auto-play wait for refreshList after the
			// build or load.
			if (playlist != null) {
            	boolean shufflePlaylistOnServiceConnect = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // An empty service receives this playlist. If it already holds the same
                    // playlist, the activity adopts the service's instance and points the adapter
                    // at it, so both share one cursor; a different playlist in the service is left
                    // alone.
                    if (p == null || p.size() == 0) {
                        // Service is empty, so set the activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setResumePending(shufflePlaylistOnServiceConnect);
					} else {
                        // Service already has playlist
		                if (playlist.isSamePlaylist(p)) {
                            // Change activity playlist to be the service playlist, but keep the adapter.
                            playlist = p;
                            audioService.playerType = 3;
                            audioService.setResumePending(shufflePlaylistOnServiceConnect);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(p);
                            }
                        }
					}
					// A requested track wins over playOnConnect, and both requests are cleared
					// afterwards; audioService is set by now, which playTrack needs.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playOnConnect = false;
                    } else if (playOnConnect) {
						playTrack(0);
                        playOnConnect = false;
                    }
				}
			}
		}

	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // On connect the cache service is told to switch to audio_cache.dat and then to merge
            // Radio78146_cache.dat, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio78146_cache.dat");
        }

    };

    /**
     * Each tick flips the time view between visible and invisible. It is started while playback is
     * paused and stopped on preparing, playing, stopping and in onStop, each of which leaves the
     * time visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    });

	@Override
	public void onPause() {
		super.onPause();

		// Scroll position, player state and current index are written on every pause; refreshList
		// scrolls back to the stored position.
		saveListPosition();

		configChanging = false;
	}

	private void loadPlaylist(long maxPlaylistFileAgeMillis) {
		final String filename = "Radio78146_playlist.json";
		// The reply arrives as a broadcast to PlaylistManagerReceiver, where a failed load leads
		// to expandPlaylist.
		Intent loadIntent = new Intent("net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.LOAD", null, this, Radio78146_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistFileAgeMillis);
		startService(loadIntent);
	}
	private void expandPlaylist() {
		final String filename = "Radio78146_playlist.json";
		// Seeds the manager's static current playlist with one built from the same path, id and
		// modes as the non-expandable build but without loading resources, then asks the manager
		// to fill it from the four resource arrays and save it to the same JSON file that
		// loadPlaylist reads.
		Intent loadIntent = new Intent("net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78146_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio78146/radio_playlist_24";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio78146_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78146_track_files);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78146_track_titles);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78146_track_descriptions);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78146_track_types);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
        startRefreshAnimation();
	}

    private void savePlaylist() {
        Radio78146_PlaylistManager.setCurrentPlaylist(playlist);
        Intent saveIntent = new Intent("net.mivorio.dev260045.app406796.Radio78146.PlaylistManager.action.SAVE", null, this, Radio78146_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78146_playlist.json");
        startService(saveIntent);
    }

    private void startRefreshAnimation() {
		// If the menu is not created yet, the flag stays set and onCreateOptionsMenu starts the
		// animation later.
		startProgressWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a later menu creation does not restart
        // the animation.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

	private void refreshList() {
		if(recyclerView == null) return;

		// The first call creates the adapter with this activity as listener for taps and context
		// menus; later calls keep the adapter and swap its playlist.
		if (recyclerView.getAdapter() == null) {
			// First load
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,  this, playlist, R.layout.audio_list_row_radio78146);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the stored first visible row on every refresh.
		restoreListPosition();

        // Auto-play waits for both service and playlist; a requested index is cleared whether or
        // not it played, and playOnConnect is cleared as well.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on a different playlist. Example: the service is paused on this same
                // playlist, so nothing starts and its paused track is kept.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
            }
            else {
                if (!playOnConnect) {
                    return;
                }
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
	}

	private void saveListPosition() {
		if(layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
			// visible, and 0 is stored then.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			// Defaults to 0 when nothing has been stored.
			int savedIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Only a non-null item is stored; onCreate reads a missing key as null.
        if(pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog view only while it shows; otherwise no offset is
        // stored and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

	/**
	 * Reconciles the cache service's records with files and playback: it clears flags or states
	 * for files that are gone, starts queued downloads when downloading is allowed, and marks the
	 * playing row as playing, streaming, paused or stopped. The activity field must be set before
	 * execute, since doInBackground reads it without a check; the Boolean result tells
	 * onPostExecute whether to redraw.
	 */
	class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio78146 activity;
		@Override
		protected void onCancelled() {
		}

        @Override
        protected Object doInBackground(final Object... params) {
			boolean dirty = false;
			if(activity.playlist != null && activity.cacheService != null) {
				// isOnline gates checks of files in the external cache and isWifiOnline gates
				// starting queued downloads; while offline an item counts as absent even if its
				// file exists.
				boolean isOnline = NetworkState.canUseExternalCache();
				boolean isWifiOnline = NetworkState.canDownload();
                // With an audio service the loop also tracks playback; without one only the file
                // checks run.
                if (activity.audioService != null) {
					// See if playlist being played is the activity playlist
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get currently playing item, if any
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
                            // See if this is the currently playing item
                            boolean isPlayingTrack = item.isSameItem(playingItem);
							// See if cache contains the mp3
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// Do cache-state tasks
								if (cacheItem.inExternalCache) {
									// Example: an item marked as in the external cache while
									// offline gives exists false, so its flag is cleared and the
									// list marked dirty.
									boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.externalFileName);
									if (!exists) {
										activity.cacheService.setItemFlag(uri, false);
										dirty = true;
									}
								} else {
									// A DOWNLOADED item not yet marked is marked when its file is
									// found, or reset to NONE when it is not; either outcome
									// redraws.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.externalFileName);
										if (!exists) {
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										} else {
											activity.cacheService.setItemFlag(uri, true);
										}
										dirty = true;
									}
								}

                                // state comes from the cacheItem read at the top of this
                                // iteration, before the updates above.
                                CacheItem.CacheState state = cacheItem.state;

								// Do download tasks
								if (isWifiOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Stop playback state if track is not playing
									if (!isPlaying || !isPlayingTrack) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							// Update cache info for currently playing track
							if (isPlaying) {
								// The current track is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; any other player state leaves its
								// record unchanged.
								if (isPlayingTrack) {
                                    if(activity.audioService.isPlaying()) {
                                        CacheItem.CacheState state;

                                        boolean isStreaming = activity.audioService.isStreaming();
                                        // Mark as streaming instead of playing if it's being streamed
                                        if (isStreaming) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.cacheService.setItemState(uri, state);
                                        dirty = true;
                                    } else if(activity.audioService.isPaused()) {
                                        // Set cache state to paused
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        dirty = true;
                                    }
                                }
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// See if cache contains the mp3
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// Do cache-state tasks
								if (cacheItem.inExternalCache) {
									boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.externalFileName);
									if (exists) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
									dirty = true;
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Is already downloaded, so see if file is there
										boolean exists = isOnline && activity.isCachedFileAvailable(cacheItem.externalFileName);
										if (exists) {
											// Mark as cached
											activity.cacheService.setItemFlag(uri, true);
										} else {
											// Downloaded file is lost, so clear cache state
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										dirty = true;
									}
								}
							}
						}
					}
				}
			} else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			return dirty;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // A cancelled task or a false result leaves the list as it is; otherwise every row is
            // redrawn.
            Boolean dirty = (Boolean) result;
            if(!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
    }

	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Fields are cleared at once and the dialog work is posted through handler, which was
		// created with the activity on its main thread.
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Example: a server title of News gives the item title, a blank line, then
					// News. Listener and bitrate lines appear only for real metadata; empty
					// metadata leaves the shoutcast text empty, which hides that section.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = metadata.getServerTitle().length() > 0
								? audioItem.title + newline + newline + metadata.getServerTitle()
								: audioItem.title;

						// A status of 0 reads as offline, any other value as online.
						String metadataText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						metadataText += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						metadataText += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						metadataText += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						metadataText += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = metadataText;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked here, so those sections of dialog 2 stay
					// hidden for results from this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 3 is the indeterminate progress dialog shown while details load and id 2 shows them;
		// these ids must match the showDialog, removeDialog and onPrepareDialog calls in this
		// class.
		switch(id) {
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and forgets the pending
				// item; with no task it does nothing further.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2: {
				// use artist, album, year, shoutcast data
				@SuppressLint("InflateParams")
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset; both the OK button and cancel clear showingTrackInfo.
				trackInfoView = view;
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title)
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
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

            case 2:
                // Each of the five sections shows its heading, divider and text only when its text
                // is non-empty and hides all three otherwise; the title falls back to
                // track_has_no_title.
                if (showingTrackInfo) {
                    View view = trackInfoView;
                    if (view != null) {

                        TextView text = (TextView) view.findViewById(R.id.title_text);
                        if (text != null) {
                            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = view.findViewById(R.id.artist_heading);
                        View line = view.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        heading = view.findViewById(R.id.album_heading);
                        line = view.findViewById(R.id.album_line);
                        TextView albumText = (TextView) view.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        heading = view.findViewById(R.id.year_heading);
                        line = view.findViewById(R.id.year_line);
                        TextView yearText = (TextView) view.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        heading = view.findViewById(R.id.shoutcast_heading);
                        line = view.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        heading = view.findViewById(R.id.description_heading);
                        line = view.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position
                                ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                                // scrollTo is posted so it runs after the new text is laid out; an
                                // immediate call could be clamped to the old content height.
                                if (scrollView != null) {
                                    final ScrollView scrollViewFinal = scrollView;
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                // Each preparation of the progress dialog starts a fetch for the pending item;
                // with no pending item the dialog is removed through handler.
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    // Live streams use StreamInfoTask2 on the uri unless it equals lastBadPage, in
                    // which case empty metadata is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        // Show shoutcast metadata
                        if (differsFromLastBad(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            StreamInfoTask2.OnCompleteListener receiver = new StreamInfoTask2.OnCompleteListener() {
                                @Override
                                public void taskComplete(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(receiver);
                            infoTask = shoutcastTask;
                            // Start AsyncTask
                            String[] taskUri = new String[1];
                            taskUri[0] = audioItem.uri;
                            shoutcastTask.execute(taskUri);
                        } else {
                            // Show last bad track info
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = audioItem;
                        AssetInfoTask.OnCompleteListener receiver = new AssetInfoTask.OnCompleteListener() {
                            @Override
                            public void taskComplete(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        // Bundled assets are opened inside the playlist folder. Example: folder
                        // music and uri a.mp3 open music/a.mp3, while a null or empty folder opens
                        // the uri as it is. Other items go to StreamInfoTask with the uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            infoTask = assetTask;
                            AssetFileDescriptor assetFd;
                            try {
                                String uriStr = audioItem.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    uriStr = dir + "/" + uriStr;
                                }
                                assetFd = getAssets().openFd(uriStr);
                                assetTask.execute(assetFd);
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog removed without showing dialog 2.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(receiver);
                            infoTask = streamTask;
                            // Start AsyncTask
                            String[] taskUri = new String[1];
                            taskUri[0] = audioItem.uri;
                            streamTask.execute(taskUri);
                        }
                    }
                }
                else {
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
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78146_activity_title);
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist playlistToSet) {
		// Callers assign playlist to playlistToSet before calling, so isEqualTo compares the
		// service's playlist with the new one, and an equal one skips the index search. A
		// different playlist with the same identity keeps the service's current track; any other
		// returns without handing anything over. A service with no playlist just receives the new
		// one.
		if (audioService != null && playlistToSet != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.prepare();
				if (!currentServicePlaylist.isEqualTo(playlist)) {
					if (!currentServicePlaylist.isSamePlaylist(playlistToSet)) {
						return;
					}
					// Try current index
					int index = currentServicePlaylist.getCurrentIndex();
					// The service's index is kept only if the new playlist has the same item
					// there; otherwise the item is searched by value, then by uri. Example: the
					// service plays index 4 but the reload put that track at 6, so indexOf finds
					// 6. With no current item the index is -1 and the cursor is left alone.
					if (index == -1 || !AudioItem.areSameItem(playlistToSet.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlistToSet.indexOf(currentItem);
							if (index == -1) {
								index = playlistToSet.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlistToSet.isValidIndex(index)) {
						playlistToSet.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state whenever the service
				// already had a playlist.
				playlistToSet.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlistToSet);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
                AudioService audioService = Radio78146.this.audioService;
                // Evaluated before playlist is replaced, so it compares against the old one: true
                // when the service is bound and either empty or on this playlist.
                boolean isSetAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat comes from REPEAT_MODE, OFF by default, and shuffle from getPlaylistMode,
				// overriding whatever the loaded file holds.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get playlist from manager's static
                Playlist p = Radio78146_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
					playlist = p;
					// There may be differences in playlist settings, so override them
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// Order: sync the service, redisplay, then save the loaded playlist back
					// through the manager.
					syncServicePlaylist(playlist);

					refreshList();
                    savePlaylist();

                    if (isSetAudioServicePlaylist) {
                      	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

                    updateNowPlaying();

					// Blinking resumes when the service is paused on this playlist.
					if (Radio78146.this.audioService != null && Radio78146.this.isPlaylistPlaying()) {
						boolean isPaused = Radio78146.this.audioService.getState() == AudioService.PlaybackState.Paused;
						if (isPaused) {
							if (Radio78146.this.blinkTask != null) {
								Radio78146.this.blinkTask.start();
							}
						}
					}
				}
				return;
            }
			// A failed load falls back to rebuilding the playlist from resources.
			if(BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
				return;
            }
			if(BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
                AudioService audioService = Radio78146.this.audioService;
                boolean isSetAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get playlist from manager's static
                Playlist p = Radio78146_PlaylistManager.getCurrentPlaylist();
				// After expansion repeat is reset to OFF rather than the stored mode, while
				// shuffle still follows the stored setting; the expand request already asked the
				// manager to save, so no save is sent here.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if(p != null) {
					playlist = p;
					// Override settings
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (isSetAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

                // The refresh animation ends whether or not a playlist came back.
                stopRefreshAnimation();
				return;
			}
			else if(BROADCAST_ACTION_PLAYLIST_SAVED.equals(action)) {
				return;
            }
			if(BROADCAST_ACTION_ERROR.equals(action)) {
				// Only ERROR_EXPANDING is acted on; a status name that is not a PlaylistStatus
				// constant makes valueOf throw.
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING:
                            stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
				return;
			}
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both ringtone results end here without further action.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
            // Every audio broadcast is ignored unless the service holds this playlist, so playback
            // of another playlist does not touch these controls.
            if (!isPlaylistPlaying()) {
                // Ignore messages if not playing this playlist
                return;
            }
			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw. After any state change the
				// list is redrawn so rows reflect it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset progress and elapsed time views
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar is looked up here if needed and reset, and the title is
						// cleared unless it already reads no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							// Completed track, so reset progress
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clear now playing text if service is stopped
						boolean isDifferentFromStatusText = statusText != null && !statusText.equals(getString(R.string.no_track));
						if (isDifferentFromStatusText) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlaying();

						updatePlayButtons(true);

						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused starts the blinking elapsed time; Preparing, Playing and Stopped stop
					// it and leave the time visible.
					case Paused:
						updatePlayButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0; the seek bar moves only if it exists, the time
				// text in either case.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. A non-empty title is replaced by an empty one
				// when the service is stopped and the current text is something other than
				// no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						boolean isStopped = audioService.getState() == AudioService.PlaybackState.Stopped;
						if (isStopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}

				setTrackTitle(title);
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; without one the title stays.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reconsidered: an EXPANDED status expands again, a SAVED
		// one reloads with a one-day maximum age, and any other status does nothing.
		if(playlistExpandable) {
			AdManager.refresh();

			// See if playlist is being expanded or exists in working dir
			PlaylistStatus playlistStatus = Radio78146_PlaylistManager.readStatus(Radio78146.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The info fetch is cancelled and the service reference dropped; unbinding took place in
		// onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, m);
		// With sharing visible the share action is pinned to the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuVisible) {
			// Anything marked as always stays immediately visible, otherwise it hides off to the right side
			MenuItem share = m.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconResId = R.drawable.ic_share_black_24dp;
					share.setIcon(iconResId);
				}
			}
		} else {
			m.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set, and a refresh requested
		// before the menu existed is started now.
		if (needRefreshAction) {
			refreshItem  = m.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			m.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, m, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled stays false for the shuffle items, so the superclass also sees them; the repeat
		// items count as handled only with a playlist.
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.shuffle_mode_on:
				// Save setting
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				// Save setting
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
                break;
			}

			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				String nowPlayingText = "";
				// Share text prefers the service's now playing text plus the current item's uri
				// when shareable; with no track in the service the playlist's current item is
				// formatted instead; if both give nothing the station label is used.
				if(audioService != null && audioService.hasTrack()) {
					// Share currently playing song
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					boolean hasUri = audioItem != null && audioItem.hasShareableUri();
					if(hasUri) {
						if(nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// Nothing is playing, so get title of current item from playlist
					nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
				}
				if(nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, StationNames.getLabel(this, accentColor));
				}
				String shareText = nowPlayingText;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.refresh: {
				// The scroll position is saved before a manual refresh, which rebuilds the
				// playlist from resources and starts the animation.
				saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private static String getEventName() {
		// Gives radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	private void applyThemeColor(int mutedColor) {
		// -1 means use the color from the toolbar theme
		if (mutedColor == -1) {
			// Use themed value
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// When no theme resource comes back (0), primaryColor keeps its previous value.
			if(themeResId != 0) {
				int themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = themeColor;
			}
		}
		else {
			primaryColor = mutedColor;
		}
		// secondaryColor starts as primaryColor and is then replaced by the theme background
		// color, with primaryColor passed as the second argument of that lookup.
		secondaryColor = primaryColor;
		{
			// Use themed value
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				int themeColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
				secondaryColor = themeColor;
			}
		}

		// The play, pause and stop icons and both text views are tinted with primaryColor.
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if(title != null) {
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if(time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String info) {
		if (info != null) {
			if (info.length() > 0) {
				// One Toast is created lazily and reused, so each message sets the text of that
				// same toast; null or empty messages are skipped.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(info);
					toast.show();
				}
			}
		}
	}

}
