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
 * Control buttons report to onClick, row taps to onItemSelected, and row long-presses to
 * populateContextMenu and then onContextItemSelected. A row's position travels as the context menu
 * item id, and the action travels as the menu group id.
 */
public class Radio78155 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * Shared by every instance and only used by isParentReachable, which passes it this activity
	 * and the key "material".
	 */
	private static ParentChecker activityHelper = new ParentChecker();
	/**
	 * Builds "radio_event" on each call: "Radio" lowercased gives "radio", and "_event" is
	 * appended.
	 */
	private static String getBroadcastPrefix() {
		return "Radio".toLowerCase() + "_" + "event";
	}

    /**
     * Holds the pending ringtone action code (1 ringtone, 2 notification, 3 alarm, matching the
     * context menu groups), which also serves as the permission request code; -1 means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the track the pending ringtone action applies to, not a
     * RingtoneManager type; -1 means nothing is pending. It is always set and cleared together
     * with pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;

	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Set from the binder in onServiceConnected and set to null in onDestroy; almost every
	 * playback path checks it for null first, because it stays null until the bind completes.
	 */
	private AudioService audioService;
	/**
	 * Starts at -1 and is filled once in onCreate from StationNames.getLabelId; share actions pass
	 * it to StationNames.getLabel to get the fallback "listening to" text.
	 */
	int colorAttrRes = -1;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * Records that the refresh action should be expanded once the menu item exists, since
	 * showRefreshAction can run before onCreateOptionsMenu has created refreshMenuItem.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheSyncTask;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast;

	//Views
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	//Track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog; it is read back from the dialog's scroll
	 * view when state is saved, then re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info lookup is in progress. It is saved in instance state so a recreated
	 * activity knows a lookup was under way, and every completion, failure or cancel path sets it
	 * back to null.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup task, kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it.
	 */
	TrackInfoTask infoTask;

	//Colors
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Background colour applied to the music_controls bar when onToolbarSwatchReady receives a
	 * vibrant colour other than 0xffffffff.
	 */
	private int toolbarColor;

	//Service binding
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind again; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * When the audio service connects, the connection takes the service from the binder, refreshes
	 * the now-playing display, restarts the pause blink if this playlist is paused, reconciles the
	 * service's playlist with this one, and then runs any auto-play request.
	 */
	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder is cast to ServiceBinder and the service is read from its reference; the
			// null check after updateNowPlaying covers the case where get() yields null, and
			// updateNowPlaying returns early on its own when audioService is null.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null) {
                // A paused session on this playlist blinks the time display, the same way the
                // STATE_CHANGED Paused broadcast does.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
                if (playlist != null) {
                    // Find out if the service has a playlist and, if so, if it matches
                    // what this activity has.  If it does then set the local playlist
                    // reference to the service playlist and set the playlist adapter contents
                    // to the service playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist counts the same as none. When the service holds a
                    // different playlist, neither branch runs, so the activity keeps its own list
                    // and the service keeps playing its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // No playlist, set this activity playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist, adopt the service's instance
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A launch-intent track takes precedence over the generic auto-play flag. Both
                    // are cleared after one play, so a later reconnect does not start playback
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Request to auto-play, do so
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	//Cache service binding
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * When the cache service connects, it first merges entries from the shared "audio_cache.dat"
	 * and then switches to this screen's own "Radio78155_cache.dat", so the merged entries end up
	 * in the per-screen file.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder) rawBinder;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;

			cacheService.mergeCacheFile("audio_cache.dat");
			cacheService.switchFile("Radio78155_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			cacheBound = false;
			// trackInfoSource is cleared together with the cache binding flag.
			trackInfoSource = null;
		}
	};

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Each tick flips the time text between visible and invisible; titleBlink holds the state the
	 * next tick applies. It is started while this playlist is paused, and every stop path also
	 * forces the view back to VISIBLE so it never stays hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
				titleBlink = !titleBlink;
			}
		}});
	private boolean titleBlink;

	//Alarm sound enabled
	private boolean alarmEnabled;

	//Notification sound enabled
	private boolean notificationEnabled;

	//Ringtone enabled
	private boolean ringtoneEnabled;

	//Share enabled
	private boolean shareEnabled = true;

	//Show share action
	private boolean showShareAction = true;

	//Track loading
	private Playlist playlist;
	private boolean playlistExpandable;

	//Activity lifecycle
	private boolean retainedInstance;
	private PlaylistLoader trackInfoSource;
	volatile String lastBadHtml;
	private final Handler handler = new Handler();
	/**
	 * Mirrors the service position into the seek bar (when present) and the time text, then
	 * reposts itself every 1000 ms only while the service reports playing. The chain therefore
	 * ends on its own after a pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(null != audioService) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}};
	/**
	 * Last text given to setTrackTitle. It is saved and restored across recreation and compared
	 * with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Display rotation captured in onCreate from the default display.
	 */
	private int lastRotation = -1;
	boolean showingTrackInfo;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means no request. refreshAdapter and onServiceConnected consume it once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Stores the action code and track index, then checks the storage permission. Without it, the
     * method shows a rationale dialog whose OK button requests the permission, or it requests
     * directly; either way onRequestPermissionsResult receives the action code as the request
     * code. With the permission already held, the code is mapped to a RingtoneManager type and
     * setRingtone runs at once, for example code 2 with index 5 sets track 5 as the notification
     * sound. The pending pair is cleared on that path.
     */
    private void requestStoragePermission(int ringtoneType, int trackType) {

        pendingPermissionRequest = ringtoneType;
        pendingRingtoneType = trackType;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78155.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK abandons the request, so a
                                        // later permission result or settings return finds nothing
                                        // pending.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or an outside touch abandons the request the same
                        // way as the negative button.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to ringtone,
     * notification and alarm. setRingtone runs only when the first result is granted, and other
     * codes go to super. The pending pair is cleared after every result, denied ones included, so
     * a denied request needs a fresh pick from the context menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * A vibrant value of 0xffffffff leaves the controls bar colour unchanged. The primary value is
     * passed on as is, and applyToolbarColors treats 0xffffffff as a request to take the colour
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int primary) {
        if (vibrant != 0xffffffff) {
            toolbarColor = vibrant;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primary);
    }

    /**
     * Starts a LOAD of "Radio78155_playlist.json" in the playlist manager with the given maximum
     * age in milliseconds. onCreate passes 0 or one day (24*60*60*1000 = 86,400,000), and
     * onRestart passes one day. The manager's answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long goodForMillisec) {

        Intent load = new Intent("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.action.LOAD", null, this,
                Radio78155_PlaylistManager.class);
        load.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78155_playlist.json");
        load.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", goodForMillisec);
        startService(load);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissals that press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called with the metadata from a stream status lookup. infoTask and pendingItem are cleared
     * right away so onSaveInstanceState no longer records a lookup. The dialog work is posted to
     * the handler, which was created with the activity, so it runs on the activity's looper
     * whatever thread calls this.
     */
    @SuppressWarnings("MalformedFormatString")
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // The no-metadata case is detected by comparing against StreamMetadata.empty()
                    // by reference. In that case only the item title is shown, and the
                    // trackInfoShoutcast text is emptied.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        StringBuilder shoutcastInfo = new StringBuilder();
                        String sep = System.getProperty("line.separator");
                        // With a server title, the dialog title becomes the item title, two line
                        // separators, then the server title; for example "Station" and "Live" give
                        // "Station", a blank line, then "Live".
                        if (metadata.getServerTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline text and any other value the online
                        // text. Listener counts and the bitrate follow, one per line, each
                        // formatted by its string resource.
                        shoutcastInfo.append(
                                getString(metadata.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners))
                                .append(sep)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                                ;
                        trackInfoShoutcast = shoutcastInfo.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag data here, so artist, album and year are emptied;
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; a null url gives false.
     * onPrepareDialog uses it to choose between fetching stream status and showing the item with
     * empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used from Android M onward when the app may not modify system settings. The pending pair is
     * stored first. OK opens the system write-settings screen for this package with request code
     * 50, and onActivityResult re-checks the permission and continues to requestStoragePermission.
     * Any other outcome clears the pair.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user to go to the "Write settings" screen
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Writes the shuffle mode into both the local and the service playlist, which can be separate
     * objects, and persists its name under "PLAYLIST_MODE". getPlaylistMode reads that key first,
     * so the choice outlives the playlist objects. A toast appears only for a non-empty message,
     * and the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Applies the repeat mode through the service and on the local playlist, then stores its name
     * under "REPEAT_MODE", which the PLAYLIST_LOADED handler reads back when a saved playlist is
     * loaded. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Null or empty messages are ignored. Otherwise the single lazily created Toast gets the new
     * text and is shown again.
     */
    private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A primary value of 0xffffffff means "derive from the theme": the foreground colour of the
	 * toolbar_theme attribute is used when that attribute resolves, and otherwise primaryColor
	 * keeps its current value. secondaryColor starts equal to primaryColor and becomes the theme's
	 * background colour when the attribute exists. Play, pause and stop icons are tinted with
	 * SRC_IN, which keeps their shapes and replaces their colour, and the title and time text take
	 * the same colour.
	 */
	private void applyToolbarColors(int primary) {
		if (primary == 0xffffffff) {
			int themeFromAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeFromAttr != 0) {
                primary = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeFromAttr));
                primaryColor = primary;
			}
		} else {
            primaryColor = primary;
		}

		secondaryColor = primaryColor;
		int themeFromAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeFromAttr != 0) {
            secondaryColor = ThemeUtils.getBackgroundColor(
                    ThemeUtils.getThemedContext(this, themeFromAttr), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView curTitle = (TextView) findViewById(R.id.track_title);
		if (curTitle != null) {
			curTitle.setTextColor(primaryColor);
		}

		TextView curTime = (TextView) findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(primaryColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Precedence: the saved "PLAYLIST_MODE" preference, then the local playlist's order, then the
	 * service's order, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				mode = Playlist.ShuffleMode.valueOf(saved);
			}
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as lacking telephony; a
	 * missing TelephonyManager counts as having it. The result hides the ringtone menu option and
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (tm == null) {
			hasTelephony = true;
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below API 23 (M) there is no per-app write-settings grant, so the answer is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Checks in order, stopping at the first failure with a long toast: external storage mounted,
	 * a playlist present, a valid index with a non-null item, an item that is not a live stream,
	 * and telephony when the type is TYPE_RINGTONE. If all pass, SetRingtoneService receives the
	 * item, the playlist folder and the type. getRingtoneTypeName throws for types other than
	 * ringtone, notification or alarm.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
			String msg = getString(
                    R.string.unable_to_set_no_external_storage, ringtoneTypeString);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selected;
			if (playlist.isValidIndex(trackIndex)) {
				selected = playlist.getItem(trackIndex);
			} else { 
				selected = null; 
			}
			if (selected != null) {
				if (selected.type.isLiveStream()) {
					String ringtoneTypeString = getRingtoneTypeName(ringtoneType);
					String msg = getString(
							R.string.unable_to_set_live_stream, ringtoneTypeString);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
				setRingtoneService.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", selected);
				setRingtoneService.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneService.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(setRingtoneService);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily and cached; on a layout without R.id.time_current the call
	 * does nothing.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Marks the index current on the local playlist, then takes the item from the adapter, so the
	 * adapter must already be set. Playback starts only when both the item and the service exist:
	 * the service gets this playlist and a play intent carrying TRACK_INDEX. trackTitleView is
	 * nulled because updateNowPlaying only writes the title when that reference is null. When
	 * unbound, the play intent is also used to bind, and onServiceConnected refreshes the display.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			Intent play = new Intent(audioService.getActionPlay(), null,
					this, audioService.getClass());
			play.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
			startService(play);

			// Reset local track title since it is now coming from the service
			trackTitleView = null;

			if (! serviceBound) {
				bindRequested = true;
				int flags = Context.BIND_AUTO_CREATE;
				bindService(play, serviceConnection, flags);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Also records the text in statusText, so it survives recreation through onSaveInstanceState.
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

	/**
	 * Maps the three RingtoneManager types used here to display strings for the error toasts; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;

		switch (ringtoneType) {

		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

		return getString(id);
	}

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Builds the playlist header (resource path, AUTOMATIC type, the current shuffle mode, repeat
	 * OFF, and the class name as id) and hands it to the manager's static setCurrentPlaylist
	 * before starting EXPAND. The intent names the resource arrays for files, titles, descriptions
	 * and types, and asks the manager to save the result to the JSON file. The refresh spinner
	 * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {

		Intent expand = new Intent("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio78155_PlaylistManager.class);

		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.path = "Radio78155/radio_playlist_35";
		b.type = Playlist.PlaylistType.AUTOMATIC;
		b.playOrder = getPlaylistMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.id = getClass().getName();
		Radio78155_PlaylistManager.setCurrentPlaylist(b.build());

		expand.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78155_track_files);
		expand.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78155_track_titles);
		expand.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78155_track_descriptions);
		expand.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78155_track_types);
		expand.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78155_playlist.json");
		expand.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so row views are
	 * reused. It restores the saved scroll row, then applies any pending auto-play. For example,
	 * autoPlayTrack 2 with a stopped service plays row 2, while the same request during playback
	 * of this list plays nothing. autoPlayTrack is cleared either way. With no track request and
	 * no pending flag, it returns before touching autoPlayPending.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio78155));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or is paused on a
				// different playlist. A session already running is not interrupted. autoPlayTrack
				// is cleared whether or not it played.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrack);
				}
                autoPlayTrack = -1;
            } else if (!autoPlayPending) return;
			else {
                // The generic request plays the first row under the same
                // stopped-or-paused-elsewhere rule as a specific track.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
	}

	/**
	 * A named preferences file for play modes, separate from
	 * Activity.getPreferences(MODE_PRIVATE), the per-activity file used for scroll position and
	 * player state.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "listIndex" from the per-activity preferences, defaulting to row 0, and scrolls the
	 * list there.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int listIndex = 0;

		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
	 * playlist, the player state name and current index are stored too. Runs in onPause and before
	 * a refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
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
	 * False when either the service or the local playlist is missing; otherwise the playlists' own
	 * isSamePlaylist decides. Button state, broadcasts and prev/next all depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
        boolean isSame;
        if (audioService == null || playlist == null) return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        isSame = playlist.isSamePlaylist(servicePlaylist);

		return isSame;
	}

	/**
	 * If the menu item exists it expands now and the flag clears. Otherwise the flag stays set,
	 * and onCreateOptionsMenu expands the item once it is created.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the item when present and always clears the flag, so a later menu rebuild does not
	 * re-expand it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Does nothing unless the service is on this playlist. The title is pulled only when
	 * trackTitleView is null, which happens before the first lookup or after playTrack or onStop
	 * reset it. Before the progress updater is posted, earlier posts are removed so only one
	 * one-second chain runs. The buttons are updated even when the service has no track.
	 */
	private void updateNowPlaying() {
		if (audioService == null || ! isPlayingThisPlaylist()) return;
		if (audioService.hasTrack()) {

			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else {
				setCurrentTime("0:00");
			}

			if(audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}

		} else {
			setCurrentTime("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Hands the current playlist to the manager and asks it to write "Radio78155_playlist.json".
	 * It runs after a PLAYLIST_LOADED broadcast and in onStop when the playlist is expandable and
	 * the manager is idle.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.action.SAVE", null,
				this, Radio78155_PlaylistManager.class);
		savePlaylist.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
				"Radio78155_playlist.json");
		Radio78155_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	// Hands the new playlist to the service, keeping the service's current track if it matches
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new playlist. A service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The comparison uses the playlist field, which the receivers have already set to
				// newPlaylist. When the service list is equal to it, index matching is skipped and
				// only the player state is copied.
				if (! servicePlaylist.isEqualTo(playlist)) {
					// A service list that is neither equal nor the same playlist is left alone, so
					// the service keeps playing its own list.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is only trusted when it still points, in the new
					// list, at the item the service is playing. Otherwise the item is looked up in
					// the new list, first by item and then by path. -1 leaves the new playlist's
					// current index unchanged.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || ! AudioItem.areSameItem(
							newPlaylist.getItem(serviceIndex),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							serviceIndex = newPlaylist.indexOf(current);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// Carries the service's current playback state onto the new list before handing it
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other tapped row
	 * is played.
	 */
	@Override
	public void onItemSelected(int pos) {
		if (pos < 0) {
			return;
		}

		playTrack(pos);

		getBroadcastPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The row position becomes each menu item's id and the action becomes its group: 6 info, 1
	 * ringtone, 2 notification sound, 3 alarm, 4 share. Positions outside the playlist get no
	 * items. The info entry appears only for a non-null item, and the ringtone entry also requires
	 * telephony.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int pos) {
		if (playlist ==null) {
			return;
		}

		if (playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, pos, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2,
						pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, pos, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio78155_activity_title);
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

	/**
	 * Parent navigation availability is delegated to the shared helper with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen. The permission is
	 * checked again rather than reading resultCode. When now allowed and a request is pending, the
	 * flow continues to the storage permission step; otherwise the request is dropped. super
	 * always receives the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
						requestStoragePermission(pendingPermissionRequest, pendingRingtoneType);
					}
                } else {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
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
	 * Play hands this playlist to the service and resumes at the playlist's current index, or 0
	 * without a playlist. Pause and stop only forward to the service. Prev and next go to the
	 * service when it is on this playlist; otherwise they move the local current index and refresh
	 * the rows without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, based on
	 * getPlaylistMode.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}
		
		int id = v.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent play = new Intent(audioService.getActionPlay(), null,
						this, audioService.getClass());
				if (playlist != null) {
					play.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist.getCurrentIndex());
				} else {
					play.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", 0);
				}
				play.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
                startService(play);
				
				getBroadcastPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pause = new Intent(
						audioService.getActionPause(), null, this, audioService.getClass());
				startService(pause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(
						audioService.getActionStop(), null, this, audioService.getClass());
				startService(stop);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prev = new Intent(audioService.getActionPrevious(), null,
						this, audioService.getClass());
				startService(prev);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent next = new Intent(audioService.getActionNext(), null,
						this, audioService.getClass());
				startService(next);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {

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

	/**
	 * The row position comes from the item id and the action from the group id. Groups 1 to 3
	 * route through canWriteSettings, then the storage permission, then setRingtone. Every handled
	 * group returns true, even when its feature flag turned the action into a no-op. Unknown
	 * groups and an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int pos = menuItem.getItemId();
		Intent startService = null;

		if (pos == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {

		case 1:
			if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, pos);
                } else {
                    showWriteSettingsDialog(1, pos);
                }
			}
			break;

		case 2:
			if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, pos);
                } else {
                    showWriteSettingsDialog(2, pos);
                }

			}
			break;

		case 3:
			if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, pos);
                } else {
                    showWriteSettingsDialog(3, pos);
                }
			}
			break;

		// Groups 14 and 15 both simply play the chosen row.
		case 14:
		case 15: {
			playTrack(pos);
			getBroadcastPrefix();
			getActivityTitleForAnalytics();
			}
			break;
		// Group 16 sends pause only when the service is on this playlist and the chosen row is its
		// current item; otherwise it does nothing.
		case 16: 
			if (audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isSamePlaylist) {
					boolean isPlayable = playlist.isCurrentIndex(pos);

					if (isPlayable) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						startService = new Intent(audioService.getActionPause(), null,
								this, audioService.getClass());
						startService(startService);
					}
				}
			}
			break;
		// Group 17 sends stop under the same rule: the service is on this playlist and the row is
		// current.
		case 17: 
			if (audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (isSamePlaylist) {
					boolean isPlayable = playlist.isCurrentIndex(pos);

					if (isPlayable) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						startService = new Intent(audioService.getActionStop(), null,
								this, audioService.getClass());
						startService(startService);
					}
				}
			} 
			break;
		// Group 18 resets the cached size of the row's uri to 0 and refreshes the rows only when a
		// reset happened. Without a bound cache service, only the release in the current-item case
		// takes effect.
		case 18: 
			if (audioService != null && playlist != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean listChanged = false;

				if (isSamePlaylist) {
					boolean isPlayable = playlist.isCurrentIndex(pos);

					if (isPlayable) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						// When the service is on this playlist and the item is current, the
						// player is released before the cached size is zeroed. In every other
						// case only the size is reset.
						audioService.releasePlayer();
						if (cacheService != null) {
							String filePath = playlist.getUri(pos);
							cacheService.setItemSize(filePath, 0);
						}
						listChanged = true;
					} else
						if (cacheService != null) {
							String filePath = playlist.getUri(pos);
							cacheService.setItemSize(filePath, 0);
							listChanged = true;
						}
					if (listChanged) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					if (cacheService != null) {
						String filePath = playlist.getUri(pos);
						cacheService.setItemSize(filePath, 0);
						listChanged = true;
					}
					if (listChanged) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} 
			break;
		// Group 11 queues a download that starts playback when it finishes, for cacheable non-live
		// items only. The PLAY intent carries the row index, player type, playlist id, manager
		// prefix and the title when non-empty, plus a PendingIntent that reloads this playlist
		// file. Separate RequestCodes.next() values keep the two PendingIntents distinct, because
		// Android reuses a PendingIntent whose request code and intent match an existing one.
		// Without a bound cache service, the same callback goes in a DOWNLOAD intent with AUTOPLAY
		// set.
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
					// Create the callback pending intent
					int requestCode = RequestCodes.next();
					Playlist tempSeq = playlist;
					String trackTitle = item.title;
					Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", pos);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					if (tempSeq != null) {
						playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", tempSeq.id);
					}
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
							Radio78155_PlaylistManager.getActionPrefix());
					if (trackTitle != null && ! trackTitle.isEmpty()) {
						playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", trackTitle);
					}
					Intent playlistLoadIntent = Radio78155_PlaylistManager.createLoadIntent(
							this, "Radio78155_playlist.json");
					PendingIntent loadRequestIntent = PendingIntent.getService(this,
							RequestCodes.next(), playlistLoadIntent, 0);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
							loadRequestIntent);
					PendingIntent callback = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (callback != null) {
						if (cacheService != null) {
							cacheService.queueDownload(item.uri, false, true, callback);
						} else {
							Intent queueAudioCacheService = new Intent(
								"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							queueAudioCacheService.putExtra(
								"net.mivorio.dev260045.app406796.extra.FROM_URI", item.uri);
							queueAudioCacheService.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
							queueAudioCacheService.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
									callback);
							startService(queueAudioCacheService);
						}
						getBroadcastPrefix();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Group 12 downloads without auto-play, through the bound service or a DOWNLOAD intent
		// with AUTOPLAY false, again only for cacheable non-live items.
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(item.uri);
					} else {
						Intent downloadAudioCacheService = new Intent(
							"net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadAudioCacheService.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
								item.uri);
						downloadAudioCacheService.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
						startService(downloadAudioCacheService);
					}
				}
			}
			break;
		// Group 13 cancels a download and acts only when the cache service is bound; there is no
		// intent fallback.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Group 19 deletes the cached file for the row, through the bound service or a DELETE
		// intent.
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
					} else {
						Intent deleteAudioCacheService = new Intent(
							"net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteAudioCacheService.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
								item.uri);
						startService(deleteAudioCacheService);
					}
				}
			}
			break;
		// Group 4 shares the row as plain text built by buildNowPlayingText, falling back to the
		// station label when that text is empty. The startService variable is reused to hold the
		// share intent, and the chooser starts only when an intent was built; missing playlist or
		// item shows a toast instead.
		case 4:
			String msg;
			if (shareEnabled) {

				if (this.playlist != null) {

					AudioItem item = this.playlist.getItem(pos);
					String nowPlaying;

					if (item != null) {
						nowPlaying = buildNowPlayingText(item);

						if (nowPlaying.length()==0) {
							nowPlaying = getString(R.string.listening_to,
									StationNames.getLabel(this,
											colorAttrRes));
						}

						startService = new Intent(Intent.ACTION_SEND);
						startService.setType("text/plain");
						startService.putExtra	(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						msg = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					msg = getString(R.string.error_no_playlist);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}

				if (startService!=null) {
					startActivity(startService);
				}
			}
			break;
		// Group 6 records the item and shows the progress dialog. The lookup itself starts in
		// onPrepareDialog, so it also restarts when the dialog is shown again.
		case 6: 
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		default:
            return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Steps run in this order: inflate the controls stub, wire the buttons, set up the list,
	 * restore saved state, read the auto-play extra, then obtain the playlist. When the manager is
	 * idle, an expandable playlist is loaded asynchronously, and a fixed one is built from
	 * resources and shown at once. When the manager is busy, only the flags are set, and the
	 * spinner shows if it is expanding. Ads, rotation and colours come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78155_activity_title);

        // Inflate controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutId;
            layoutId = R.layout.radio_controls;
            stub.setLayoutResource(layoutId);
            // -1 is View.NO_ID, so the inflated controls keep the id declared in their layout
            // instead of taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		if (colorAttrRes == -1) {
            colorAttrRes = StationNames.getLabelId(this);
		}

		boolean wasShowingTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The keys read here pair with those written in onSaveInstanceState; renaming one side
			// without the other silently loses that value.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a lookup was running at recreation; wasShowingTrackInfo
			// then forces a fresh playlist load with max age 0.
			if (pendingItem != null) {
				wasShowingTrackInfo = true;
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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a rotation does not replay the
        // request.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		if (! Radio78155_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio78155_track_types, R.array.Radio78155_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Maximum age is 0 when a track info dialog was open or loading, otherwise
				// 24*60*60*1000 = 86,400,000 ms, one day.
				startPlaylistLoad(wasShowingTrackInfo || showingTrackInfo ? 0 : 24*60*60*1000);
			} else {
				// A fixed playlist is built from the four resource arrays with the saved shuffle
				// mode and repeat OFF, and its id is the class name, matching the header
				// expandPlaylist builds.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.path = "Radio78155/radio_playlist_35";
				Playlist.PlaylistBuilder resourceBuilder = b.loadResources(this,
						R.array.Radio78155_track_files,
						R.array.Radio78155_track_titles,
						R.array.Radio78155_track_descriptions,
						R.array.Radio78155_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.playOrder = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				Playlist p = resourceBuilder.build();
				playlist = p;
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio78155_track_types, R.array.Radio78155_track_files);
				// On a fresh start while the manager is still working, expandable is computed
				// again so the refresh item is offered. On recreation, the restored flags are
				// kept.
				needRefresh = playlistExpandable;
			}

			if (Radio78155_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// 0xffffffff makes applyToolbarColors take the colours from the toolbar theme attribute.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * The track info dialog inflates a new audio_track_info view each time it is created and keeps
	 * it in trackInfoView for onPrepareDialog and onSaveInstanceState. Both dismiss paths clear
	 * showingTrackInfo. The progress dialog's cancel cancels the running lookup, clears the
	 * pending item and removes the dialog, but only while a task is recorded.
	 */
	@Override
	protected Dialog onCreateDialog(int i) {
		Dialog dialog;

		switch (i) {

		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;
		}
		case DIALOG_PROGRESS: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			    @Override
			    public void onCancel(DialogInterface dialog)
			    {
			    	if (infoTask != null) {
			    		infoTask.cancel(true);
			    		infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
			    	}
			    }
			});

			dialog = progress;
			break;
		}
		default:
            dialog = super.onCreateDialog(i);
            break;
        }
		return dialog;
	}

	/**
	 * The share item is forced to always show as an action. The refresh item is kept only when
	 * needRefresh is set, and a refresh requested before the menu existed is applied now that
	 * refreshMenuItem is set.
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

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) { showRefreshAction(); }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running lookup and drops the service reference before super; the service was
     * already unbound in onStop.
     */
    @Override
	public void onDestroy() {

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share prefers the service: non-empty now-playing text other than no_track is wrapped in
	 * listening_to, and a shareable uri is appended after a space. Without a service track, the
	 * playlist's current item goes through buildNowPlayingText, and an empty result falls back to
	 * the station label. The shuffle cases leave handled false, so super also processes them. The
	 * repeat cases apply only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {

		case R.id.goto_current_track: 
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String nowPlaying = "";
			AudioItem item;

			if (audioService != null && audioService.hasTrack()) {
				nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying!=null && nowPlaying.length()>0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlaying);
				} else {
					nowPlaying = "";
				}
				item = audioService.getCurrentItem();
				if (item != null && item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				item = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(item);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						StationNames.getLabel(this, colorAttrRes));
			}

			handled = true;

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra	(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(share);
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshAdapter can return to the
			// same row once PLAYLIST_EXPANDED arrives.
			saveScrollPosition();
			expandPlaylist();

			getBroadcastPrefix();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stop = new Intent(
						audioService.getActionStop(), null, this, audioService.getClass());
				startService(stop);
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

    /**
     * Persists the scroll row and player state, and resets retainedInstance, which
     * onRetainCustomNonConfigurationInstance sets to true.
     */
    @Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainedInstance = false;
	}

    /**
     * For the info dialog, each optional section (artist, album, year, trackInfoShoutcast,
     * description) shows its heading, separator and text only when the value is non-empty, and
     * otherwise all three are GONE. A missing title shows track_has_no_title. For the progress
     * dialog, the lookup is chosen by item kind: live streams use StreamInfoTask2 status metadata,
     * assets use AssetInfoTask on a file descriptor, and anything else uses StreamInfoTask on the
     * uri.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String info = trackInfoTitle;
					if (info == null || info.length() == 0) {
						info = getString(R.string.track_has_no_title);
					}
					title.setText(info);
				}
				
				View heading;
				View line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content; an immediate scrollTo would act on an unmeasured view.
							scrollview.post(new Runnable() {
							    @Override
							    public void run() {
							    	scrollview.scrollTo(0, trackInfoScrollY);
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
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			if (pendingItem != null) {
				AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
                    // A url equal to lastBadHtml skips the network lookup and shows the item with
                    // empty metadata instead.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2 streamInfo = new StreamInfoTask2(
                                new StreamInfoTask2.OnCompleteListener() {
                                    public void taskComplete(StreamMetadata metadata) {
                                        // A status page that could not be read gives empty metadata.
                                        if (metadata == StreamMetadata.empty()) {
                                            onError(item);
                                            return;
                                        }
                                        showTrackInfo(item, metadata);
                                    }
                                    void onError(AudioItem item) {
                                        infoTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS);
                                                    showToast(getString(R.string.could_not_get_track_info));
                                                }
                                            });
                                        }
                                    }
                                });
                        infoTask = streamInfo;
                        streamInfo.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
				} else {
					pendingItem = item;
					// Both the success and the error path clear infoTask and pendingItem and post
					// the progress dialog's removal to the handler; success then fills the fields
					// and shows the info dialog, with artist, album and year taken from the tags.
					InfoCallback callback = new InfoCallback() {
						public void onTrackInfo(TrackInfo info) {
							// A file that could not be read gives no tags (null).
							if (info == null) {
								onError(item.uri);
								return;
							}

							infoTask = null;
							pendingItem = null;
							
						    if (handler != null) {
						    	handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
									}
						    	});
						    }

			    			showingTrackInfo = true;
			    			trackInfoTitle = item.title;
			    			trackInfoArtist = info.artist;
			    			trackInfoAlbum = info.album;
			    			trackInfoYear = info.year;
			    			trackInfoShoutcast = "";
			    			trackInfoDescription = item.description;
			    			trackInfoScrollY = 0;
			    			showDialog(DIALOG_TRACK_INFO);
						}
					
						void onError(String url) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										showToast(getString(R.string.could_not_get_track_info));
									}
								});
							}
						}
					};
					
					if (item.isAsset()) {
						AssetInfoTask assetInfo = new AssetInfoTask(callback);
						infoTask = assetInfo;
						try {
							String assetFile = item.uri;
							String p = playlist != null ? playlist.folder : null;
							
							// The asset path is prefixed with the playlist folder when one is set;
							// for example folder "music" and uri "a.mp3" open "music/a.mp3", and a
							// null or empty folder opens "a.mp3".
							if (p != null && !"".equals(p)) {
								assetFile = p + "/" + assetFile;
							}
							AssetFileDescriptor assetPath = getAssets().openFd(assetFile);
							assetInfo.execute(assetPath);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										showToast(getString(R.string.could_not_get_track_info));
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfo = new StreamInfoTask(callback);
						infoTask = streamInfo;
						streamInfo.execute(item.uri);
					}
				}
			} else {
				if (handler != null)
				    handler.post(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.could_not_get_track_info));
						}
				    });
			}			
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * When expandable, the ad is refreshed and the playlist is reloaded according to the manager's
     * status: EXPANDED expands again, and SAVED loads the file with a one-day maximum age.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio78155_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24*60*60*1000);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * The saved scroll offset is read live from the dialog's scroll view, and only while the info
	 * dialog is showing. The keys must stay in step with the reads in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once with a START intent, guarded by serviceBound and bindRequested.
	 * It registers each local receiver only if the field is null, which onStop guarantees after an
	 * unregister. The final updateNowPlaying returns early until the service has connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
				"net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");

			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
				"net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache sync. It unbinds and resets both flags so the next onStart binds again, then
	 * unregisters and nulls the receivers. It stops the progress updates and nulls the cached
	 * title and seek bar views so they are looked up again. Finally it collapses the refresh item
	 * and stops the blink, leaving the time visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Radio78155_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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

		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	
	/**
	 * Class used to receive playlist manager broadcasts.
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED computes isSamePlaylist against the previous local playlist before replacing it,
		 * then adopts the manager's playlist with the saved repeat and shuffle modes, syncs the
		 * service, refreshes and saves. EXPANDED does the same with repeat forced OFF and no save
		 * here, since the expand request already asked the manager to save. NOT_LOADED falls back
		 * to expanding, and an ERROR with status ERROR_EXPANDING hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist) );
				// The saved repeat mode defaults to OFF when the key is absent; an unknown stored
				// name makes valueOf throw IllegalArgumentException.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist current = Radio78155_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.playOrder = shuffle;

					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// After a reload, a paused session on this playlist restarts the time blink,
					// as onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			} else if ("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist) );

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist current = Radio78155_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;
					playlist.repeatMode = repeat;
					playlist.playOrder = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.mivorio.dev260045.app406796.Radio78155.PlaylistManager.broadcast.ERROR".equals(action)) {
				String messageType = intent.getStringExtra(
						"net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if (messageType != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(messageType)) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	/**
	 * Class used to receive set-ringtone broadcasts.
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Pause shows only when playing and the service is on this playlist; play and pause are always
	 * toggled as a pair, so exactly one of them is visible once both views are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is on this playlist, so another screen's
		 * playback never touches these controls. STATE_CHANGED updates buttons, blink and time for
		 * each state and then refreshes the rows. POSITION_CHANGED mirrors SEEK_POSITION,
		 * defaulting to 0. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows a non-null
		 * message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return;

			if("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Paused:
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null)
                        blinkTimer.start();
                    break;

                // updateNowPlaying restarts the one-second progress chain that ended when playback
                // paused.
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if(blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // While preparing, the pause button is already shown and the position resets to
                // "0:00" before the first POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if(blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if(blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked on stop unless it already reads no_track, which is
                    // kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));

                }
			} else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped becomes blank, unless the current status already reads no_track, in
                // which case the new text is shown.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && 
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
				setTrackTitle(trackTitle);
			} else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) { 
			} else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback state off the main thread, then refreshes the rows if anything changed. It is a
	 * static nested class and reaches the activity only through the activity field, which must be
	 * set before execute, because doInBackground dereferences it immediately.
	 */
	final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio78155 activity;

		@Override
		protected void onPostExecute(Boolean changed) {

			// A cancelled task, for example one cancelled in onStop, leaves the list untouched.
			if (isCancelled()) {
				return;
			}
			
			if (changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * For each item with a cache entry: an external-cache entry whose file cannot be confirmed
		 * has its flag cleared, and a DOWNLOADED entry keeps its flag when the file exists and
		 * becomes NONE when it does not. File checks run only when onWifi (from
		 * NetworkState.canUseExternalCache) is true; otherwise the file counts as missing. With a
		 * service, QUEUED entries are downloaded again when NetworkState.canDownload allows, stale
		 * PLAYING or STREAMING marks become STOPPED, and the service's current item gets PLAYING,
		 * STREAMING or PAUSED.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			boolean isCompatible = false;
			Playlist servicePlaylist = null;

			if (playlist != null && activity.cacheService != null) {
				boolean onWifi = NetworkState.canUseExternalCache();
				boolean onlineAndNotSuspended = NetworkState.canDownload();
				if (activity.audioService != null) {
					servicePlaylist = activity.audioService.getPlaylist();
					isCompatible = playlist.isSamePlaylist(servicePlaylist);
					// On a different service playlist, the current item is AudioItem.empty();
					// since every later use of isSameTrack is combined with isCompatible, no row
					// is then marked as the current one.
					AudioItem nowPlayingItem = isCompatible ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = playlist.size(); i < size;  i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							boolean isSameTrack
									= item.isSameItem(nowPlayingItem);

							if (activity.cacheService.hasItem(filePath)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
								if (cacheItem.inExternalCache) {
									boolean fileExists = false;
									// The file is only checked while the external cache is usable
									// (onWifi). Otherwise fileExists stays false and the item is
									// treated as missing.
									if (onWifi && activity.cacheService != null &&
											cacheItem.externalFileName != null &&
											cacheItem.externalFileName.length() > 0) {
										String cachePath = activity.cacheService.getFilePath(
												cacheItem.externalFileName);
										File cacheFile = new File(cachePath);
										fileExists = cacheFile.exists();
									}
									// Clear the bit, but keep it downloaded and pinned.
									if (!fileExists) {
										activity.cacheService.setItemFlag(
												filePath, false /* keepPinned */);
										changed = true;

									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (onWifi && activity.cacheService != null &&
											cacheItem.externalFileName != null &&
											cacheItem.externalFileName.length() > 0) {
										String cachePath = activity.cacheService.getFilePath(
												cacheItem.externalFileName);
										File cacheFile = new File(cachePath);
										fileExists = cacheFile.exists();
									}
									if (fileExists) {
										// Set downloaded and keep pinned flag.
										activity.cacheService.setItemFlag(
												filePath, true /* keepPinned */);
									} else {
										activity.cacheService.setItemState(
												filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if(onlineAndNotSuspended &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										AudioItem thisItem = item;
										activity.cacheService.downloadFile(thisItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING ) &&
												!(isCompatible && isSameTrack)) {
									activity.cacheService.setItemState(filePath,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCompatible && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(filePath,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(filePath,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(filePath,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the file-existence checks run; playback
					// states are left untouched.
					for (int i = 0, size = playlist.size(); i < size;  i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							if (activity.cacheService.hasItem(filePath)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
								if (cacheItem.inExternalCache) {
									boolean fileExists = false;
									if (onWifi && activity.cacheService != null &&
											cacheItem.externalFileName != null &&
											cacheItem.externalFileName.length() > 0) {
										String cachePath = activity.cacheService.getFilePath(
												cacheItem.externalFileName);
										File cacheFile = new File(cachePath);
										fileExists = cacheFile.exists();
									}
									// Clear the bit, but keep it downloaded and pinned.
									if (!fileExists) {
										activity.cacheService.setItemFlag(
												filePath, false /* keepPinned */);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (onWifi && activity.cacheService != null &&
											cacheItem.externalFileName != null &&
											cacheItem.externalFileName.length() > 0) {
										String cachePath = activity.cacheService.getFilePath(
												cacheItem.externalFileName);
										File cacheFile = new File(cachePath);
										fileExists = cacheFile.exists();
									}
									if (fileExists) {
										// Set downloaded and keep pinned flag.
										activity.cacheService.setItemFlag(
												filePath, true /* keepPinned */);
									} else {
										activity.cacheService.setItemState(
												filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

	}

    /**
     * With a title and any of artist, album or year, the present ones follow in parentheses,
     * comma-separated: "Song", artist "A" and year "1999" give "Song (A, 1999)". A title alone
     * stays as is, and an item with no title uses its uri. A shareable uri is appended after a
     * space. The result is always wrapped in listening_to, so a null item gives listening_to
     * formatted with "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            // Build the text
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

}
