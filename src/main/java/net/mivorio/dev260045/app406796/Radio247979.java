/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The service is bound in onStart and unbound in onStop. Three local
 * broadcast receivers carry updates back into the UI: playback state and position from the audio
 * service, ringtone results, and playlist load and expand results from
 * Radio247979_PlaylistManager. The playlist is built straight from resource arrays when it cannot
 * be expanded; otherwise the manager service loads or expands it, and PlaylistManagerReceiver
 * swaps it in and syncs it with the service. Context menu entries encode the action in the group
 * id and the track index in the item id. The track info dialog (id 2), the progress dialog (id 3)
 * and related state survive recreation through the instance-state bundle.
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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter; refreshPlaylistView passes this activity to the adapter for all three
 * roles.
 */
public class Radio247979 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * layoutManager is also used to save the first fully visible row under "listIndex" and to
	 * scroll back to it when the adapter is set or updated.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * refreshItem is non-null only after onCreateOptionsMenu kept the refresh entry;
	 * startRefreshAnimation and stopRefreshAnimation do nothing to the menu while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu starts the animation then. It is saved in the bundle so the request
	 * survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays; it is true only when the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;

	/**
	 * Assigned in audioConnection.onServiceConnected and cleared in onDestroy; nearly every
	 * playback path checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Assigned only in cacheConnection.onServiceConnected; when it is null, the cache actions fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * The list this activity shows. It can be replaced by the service's copy on connect, or by the
	 * manager's copy when a load or expand finishes.
	 */
	private Playlist playlist;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The trackInfo fields hold the text shown by dialog 2. showTrackInfo or the InfoCallback
	 * fills them, onPrepareDialog reads them, and they are saved in the bundle so the dialog can
	 * be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated in onCreateDialog(2) and kept so that onPrepareDialog and onSaveInstanceState can
	 * reach its rows and scroll view.
	 */
	private View trackInfoView;

	/**
	 * These two fields are set together and reset to -1 together when a request finishes, is
	 * denied or is cancelled. onActivityResult resumes a request only when both differ from -1.
	 */
	private int permissionRequestCode = -1; 		// Permission to be requested when we return from alert dialog
	private int pendingRingtoneType = -1; 		// Item index waiting for the permission

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * bindPending stops onStart from calling bindService a second time while a bind is already
	 * under way; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;						// True when audio service is bound
	private boolean cacheBound;
	private boolean bindPending = false;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingCacheTask;

	/**
	 * Written by setTrackTitle. It is also compared with the no_track string to decide whether a
	 * stop should blank the title.
	 */
	private String statusText;									// Persists across task restarts...

	/**
	 * The three ringtone flags control which entries populateContextMenu adds, and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	/**
	 * When true the share entry is pinned as a toolbar action; when false it is removed from the
	 * menu.
	 */
	private boolean shareAsAction = true;

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int swatchColor;
	/**
	 * -1 means not yet set. onCreate fills it from StationNames.getLabelId, and share uses it as
	 * the key for the fallback station name.
	 */
	int accentColor = -1;
	private int primaryTextColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Toggled by each titleBlinker tick to alternate the visibility of the time view.
	 */
	private boolean titleVisible = false;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Local broadcasts stay inside the app process, so these receivers only hear the app's own
	 * services.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Built on the thread that creates the activity, the main thread. Fetch callbacks post through
	 * it so dialog and field updates run there.
	 */
	private final Handler handler = new Handler();

	private int autoPlayTrack = -1;								// Set if we get an "AutoPlayTrack" intent extra
	private boolean playFirstOnConnect;							// Set if playlist needs to start playing track 0

	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	/**
	 * The item whose information dialog 3 is fetching. It is saved as a parcelable so a fetch
	 * interrupted by recreation restarts.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile, so a write from a worker thread is seen by the UI thread. It is saved and restored
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Restored from the bundle or recomputed in onCreate. It gates the refresh, save and reload
	 * paths in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Formats the given item as a "listening to" message: TRACK_TITLE (ARTIST, ALBUM, YEAR),
	 * followed by the item's file name when it has a sharable URL.
	 */
	private String formatTrackTitle(AudioItem item) {
		// Stays empty for a null item, or for an item with neither a title nor a uri.
		String trackInfoList = "";

		if (item != null) {
			final String baseTitle = item.title;
			if (baseTitle != null && baseTitle.length() > 0) {
				String listTitle = baseTitle;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Items joined with ", " inside parentheses. For example, title "Song", artist
				// "A", no album and year "1999" gives "Song (A, 1999)". Title "Song" with only
				// album "B" gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					listTitle += " (";
					if (hasArtist) {
						listTitle += artist;
						if (hasAlbum) {
							listTitle += ", " + album;
						}
						if (hasYear) {
							listTitle += ", " + year;
						}
					} else if (hasAlbum) {
						listTitle += album;
						if (hasYear) {
							listTitle += ", " + year;
						}
					} else if (hasYear) {
						listTitle += year;
					}
					listTitle += ")";
				}
				// listTitle starts from a non-empty title, so a space always separates it from the
				// uri. For example, "Song (A, 1999)" with uri "song.mp3" becomes "Song (A, 1999)
				// song.mp3".
				if (item.hasShareableUri()) {
					trackInfoList = (listTitle.length() > 0 ? listTitle + " " : listTitle) + item.uri;
				} else {
					trackInfoList = listTitle;
				}
			} else {
				// Fall back to the item's file name, if available
				final String fileName = item.uri;
				// With no title, only the uri is used and no artist, album or year is added.
				if (fileName != null && fileName.length() > 0) {
					trackInfoList = item.uri;
				}
			}
		}

		// The list text is always wrapped in R.string.listening_to, even when it is empty.
		final String text = getString(R.string.listening_to, trackInfoList);
		return text;
	}

    /**
     * permissionId 1, 2 or 3 picks the ringtone, notification or alarm type, and also serves as
     * the runtime permission request code that onRequestPermissionsResult switches on.
     * ringtoneType carries the playlist index of the chosen track.
     */
    private void setRingtoneAfterPermission(final int permissionId, final int ringtoneType) {
        // Stored before any dialog or request, because the dialog listeners and
        // onRequestPermissionsResult read the fields rather than the parameters.
        permissionRequestCode = permissionId;
        pendingRingtoneType = ringtoneType;

        // Without storage permission: if the platform suggests a rationale, a confirm dialog comes
        // first and its OK asks for the permission; otherwise the request is made at once. Either
        // way the outcome arrives in onRequestPermissionsResult, which clears the pending state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale as to why we need this permission
                final DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio247979.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap dismisses the dialog the same way as Cancel.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okCancelListener, cancelListener);
            } else {
                // Request the permission now
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
            }
        } else {

            // We already have permission, so set the ringtone now
            switch (permissionId) {
                // Permission already held, so the sound is set now. For example, permissionId 2
                // with pending index 5 sets item 5 as the notification sound.
                case 1:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Only the already-granted branch clears the state here; the other branches clear it
            // in their callbacks.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks Radio247979_PlaylistManager to load the saved JSON playlist, with a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the second triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(final long timeoutMillis) {
        final Intent playlistIntent = new Intent("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.action.LOAD", null, this, Radio247979_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247979_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(playlistIntent);
    }

    @Override
    public void onItemSelected(int index) {
        // A negative index means no row; nothing plays.
        if (index < 0) {
            // Ignore invalid selections
            return;
        }

        // Play the index'th track in the list
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okCancelListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Ends an info fetch for an item, using live-stream metadata when there is any. The task
     * fields are cleared at once, and the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)  {

        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog together with its saved state, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String shoutcast = "";

                    // Compared by identity with StreamMetadata.empty(), the marker used when no
                    // metadata could be fetched.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String eol = System.getProperty("line.separator");
                        if (metadata.getServerTitle().length() > 0) {
                            // A non-empty server title follows the item title after one blank
                            // line.
                            trackInfoTitle = item.title + eol + eol + metadata.getServerTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status counts as online. Current and unique listeners, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += eol + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which copies the trackInfo fields
                    // into the view.
                    showDialog(2);

                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and the
	 * service is playing this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Determine whether we should show the play/pause button
		final boolean showPlayPause = playing && isPlayingPlaylist();
				
		// Handle play/pause button visibility
		if (playButton == null) {
			// Looked up on first use and kept.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns TRUE if the given file name is not null and differs from the last file name that returned bad HTML.
	 *
	 * @param htmlFileName the file name to check
	 */
	private boolean isDifferentBadHtml(final String htmlFileName) {
		// With lastBadHtml null, any non-null name counts as different. For example, lastBadHtml
		// "a" and name "b" give true, while name "a" gives false.
		if (htmlFileName != null && !htmlFileName.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * menuInfo is a playlist index. Each entry keeps that index as its item id and uses its group
	 * id as the action code: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected decodes the pair.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int menuInfo) {
		// An invalid index leaves the menu empty, with no header.
		if (playlist != null && playlist.isValidIndex(menuInfo)) {
			final AudioItem item = playlist.getItem(menuInfo);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				final MenuItem menuItem = menu.add(
						6,
						menuInfo,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				// A valid index with a null item still gets the ringtone and share entries, under
				// a generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add item for setting this track as the ringtone, if allowed and if the device has telephony
			if (canSetRingtone && hasTelephony()) {
				// The ringtone entry also needs telephony; the notification and alarm entries do
				// not.
				final MenuItem menuItem = menu.add(
						1,
						menuInfo,
						0,
						R.string.audio_context_menu_ringtone);
			}

			// Add item for setting this track as the notification ringtone, if allowed
			if (canSetNotification) {
				final MenuItem menuItem = menu.add(
						2,
						menuInfo,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			// Add item for setting this track as the alarm ringtone, if allowed
			if (canSetAlarm) {
				final MenuItem menuItem = menu.add(
						3,
						menuInfo,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			// Add item for sharing this track, if allowed
			if (canShare) {
				final MenuItem menuItem = menu.add(
						4,
						menuInfo,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247979_activity_title);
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

	// Gets name for analytics events
	private static String getEventName() {
		// Lowercases the constant and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 belongs to the system write-settings screen opened by
			// requestWriteSettingsPermission. The permission is checked again with
			// canWriteSettings rather than trusting resultCode.
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
						// Write permission is in place, so the request moves on to the
						// storage-permission step.
						setRingtoneAfterPermission(permissionRequestCode, pendingRingtoneType);
					}
				} else {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;

			default:
				break;
		}
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The play button gives the playlist to the service and sends PLAY with the current index.
		// Pause and stop only send their actions. Prev and next go to the service when it plays
		// this list, and otherwise only move the local cursor.
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// Falls back to track 0 when no playlist is loaded.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist is true only with a non-null audioService, so the service is
				// present in this branch.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// The service plays something else, so only the highlighted track changes and
					// the list is redrawn.
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// If we're using tappable indicators, set the shuffle mode
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// Toggles between the two modes. Any stored mode other than SEQUENTIAL
					// switches to SEQUENTIAL.
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// If we're using tappable indicators, set repeat mode
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the
					// mode counts as OFF, so a tap sets ONE_TRACK.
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

	/**
	 * The group id picks the action and the item id is the playlist index set in
	 * populateContextMenu. Every handled group returns true, even when a capability flag blocks
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int groupId = item.getGroupId();
		final int menuItemId = item.getItemId();

		// An item id of -1 carries no track index, so it goes to the superclass.
		if (menuItemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Ringtone groups 1 to 3 use two permission steps. Without system write-settings
		// permission the user is first asked for it, and onActivityResult(50) continues. With it,
		// the storage-permission step runs straight away.
		if (groupId == 1) {		// SET AS RINGTONE
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(1, menuItemId);
				} else {
					requestWriteSettingsPermission(1, menuItemId);
				}
			}
			return true;
		} else if (groupId == 2) {	// SET AS NOTIFICATION SOUND
			if (canSetNotification) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(2, menuItemId);
				} else {
					requestWriteSettingsPermission(2, menuItemId);
				}
			}
			return true;
		} else if (groupId == 3) {	// SET AS ALARM SOUND
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setRingtoneAfterPermission(3, menuItemId);
				} else {
					requestWriteSettingsPermission(3, menuItemId);
				}
			}
			return true;
		} else if (groupId == 4) {	//  SHARE SONG
			// Share song with social media, etc.
			if (canShare) {
				// Stays null when nothing can be shared, so no chooser is started.
				Intent sendIntent = null;
				if (playlist != null) {
					final AudioItem shareItem = playlist.getItem(menuItemId);
					if (shareItem != null) {
						String messageText = formatTrackTitle(shareItem);
						// An empty message is replaced with the station name looked up by
						// accentColor.
						if (messageText.length() == 0) {
							final String stationName = StationNames.getLabel(this, accentColor);
							messageText = getString(R.string.listening_to, stationName);
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;

		} else if (groupId == 13) {
			// Cancels an in-progress download. This needs the bound cache service; otherwise
			// nothing happens.
			if (playlist != null && cacheService != null) {
				final AudioItem dlItem = playlist.getItem(menuItemId);
				if (dlItem != null) {
					cacheService.cancelDownload(dlItem.uri);
				}
			}
			return true;

		} else if (groupId == 6) {	// Get TRACK INFORMATION
			if (playlist != null) {
				final AudioItem track = playlist.getItem(menuItemId);
				if (track != null) {
					// The item is stored so that onPrepareDialog(3) knows what to fetch once
					// showDialog shows the progress dialog.
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;

		} else if (groupId == 16) {
			if (audioService != null && playlist != null) {
				final Playlist current = audioService.getPlaylist();
				// Pauses only when the chosen row is the current track of the list the service is
				// playing.
				if (playlist.isSamePlaylist(current) && playlist.isCurrentIndex(menuItemId)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);

					final Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			return true;

		} else if (groupId == 17) {
			// Same check as pause, but sends STOP.
			if (audioService != null && playlist != null) {
				final Playlist current = audioService.getPlaylist();
				if (playlist.isSamePlaylist(current) && playlist.isCurrentIndex(menuItemId)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);

					final Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			return true;

		} else if (groupId == 18) {
			if (audioService != null && playlist != null) {
				boolean cancelling = false;
				// Stop service if we're playing this track
				final Playlist current = audioService.getPlaylist();
				// If the row is playing, the player is released before the cached size is reset.
				// If not, only the size is reset, and only through the bound cache service.
				if (playlist.isSamePlaylist(current) && playlist.isCurrentIndex(menuItemId)) {
					audioService.playerType = 3;
					audioService.setResumePending(false);
					audioService.releasePlayer();
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(menuItemId), 0);
					}
					cancelling = true;
				} else if (cacheService != null) {
					// This branch needs cacheService; without it nothing is reset and the list is
					// not redrawn.
					cacheService.setItemSize(playlist.getUri(menuItemId), 0);
					cancelling = true;
				}
				if (cancelling) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		} else if (groupId == 19) {
			if (playlist != null) {
				final AudioItem deleteItem = playlist.getItem(menuItemId);
				if (deleteItem != null) {
					// Delete file from cache
					if (cacheService != null) {
						// Deletes through the bound service when present; otherwise starts
						// AudioCacheService with a DELETE intent for the uri.
						cacheService.deleteCachedFile(deleteItem.uri);
					} else {
						// Start cache service to delete the file
						final Intent serviceIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						// The uri is the cache key for both the bound call and the intent.
						serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", deleteItem.uri);
						startService(serviceIntent);
					}
				}
			}
			return true;
		} else if (groupId == 12) {
			if (playlist != null) {
				// Queue download of file (or return immediately if already downloaded)
				final AudioItem downloadItem = playlist.getItem(menuItemId);
				// Only cacheable, non-live items can be downloaded; others are silently skipped.
				if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(downloadItem.uri);
					} else {
						// Start cache service to download the file
						final Intent serviceIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", downloadItem.uri);
						serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false); // We're not playing it, just storing it in the cache
						startService(serviceIntent);
					}
				}
			}
			return true;
		} else if (groupId == 11) {
			// Download-then-play. A PLAY intent for AudioService is wrapped in a PendingIntent
			// that the cache runs after the download, together with a second PendingIntent that
			// can reload the playlist.
			if (playlist != null) {
				final AudioItem playItem = playlist.getItem(menuItemId);
				if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {

					// Queue download of file (or returns immediately if already in cache)
					final int requestCode = RequestCodes.next();
					// Local copy of the playlist field used to fill the intent.
					final Playlist playCopy = playlist;
					final String title = playItem.title;
					// The intent names the track index, player type 3, playlist id, manager action
					// prefix and, if non-empty, the title.
					final Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", menuItemId);
					intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					if (playCopy != null) {
						intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", playCopy.id);
					}
					intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio247979_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
					}
					final Intent loadIntent = Radio247979_PlaylistManager.createLoadIntent(this, "Radio247979_playlist.json");
					// Each PendingIntent gets its own request code from RequestCodes.next(), so it
					// is not merged with another PendingIntent that differs only in extras.
					final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

					// A null PendingIntent ends in an error toast instead of a download.
					final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// With the bound service, the download is queued with the autoplay intent.
						// Without it, AUTOPLAY true and the intent go as extras to a DOWNLOAD
						// request.
						if (cacheService != null) {
							cacheService.queueDownload(playItem.uri, false, true, pendingIntent);
						} else {
							final Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", playItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		} else if (groupId == 14 || groupId == 15) {
			// Both play groups start the chosen track immediately.
			playTrack(menuItemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order: inflate and wire the controls, set up the list, restore saved state, read launch
	 * extras on a fresh start only, then obtain the playlist. It is loaded by the manager, built
	 * from resources, or, when the manager is already busy, left to arrive by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247979_activity_title);

		// Inflate the simple audio controls
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls stub is filled with the radio layout; if inflation yields nothing,
		// the stub is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			
			// Inflate the audio controls
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Set click listener for play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Set click listener for pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        // Set click listener for stop button
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

		// findViewById must find the recycler in audio_main; every list path dereferences
		// recyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 means unset; onToolbarSwatchReady never overwrites this field.
		if (accentColor == -1) {
			accentColor = StationNames.getLabelId(this);
		}

		// Restore the track info state, if any
		boolean restoringTrackInfo;
		// Keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch interrupted by recreation counts as restoring track info, which forces a
			// zero max age on the load below.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title text shown before recreation is shown again right away.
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

		final Intent intent = getIntent();
		// Launch extras are read only on the first creation, so rotating the screen does not start
		// AutoPlayTrack again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on each creation; only refreshPlaylistView and onServiceConnected consume it.
		playFirstOnConnect = false;

		// When the manager is already loading or expanding, no new request is made; its result
		// comes back by broadcast.
		final boolean isPlaylistLoading = Radio247979_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistLoading) {
			// Disable refresh if we can't expand playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio247979_track_types, R.array.Radio247979_track_files);
			// An expandable playlist is loaded from the saved JSON through the manager rather than
			// built here.
			if (playlistExpandable) {
				// Show an option menu to refresh the playlist
				needRefreshAction = true;

				final long timeoutMillis;
				// 86400000 ms is 24 hours. When track info is shown or being restored, the max age
				// is 0 instead.
				if (!showingTrackInfo && !restoringTrackInfo) {
					// Only get updated version of the playlist every 24 hours
					timeoutMillis = 86400000L;
				} else {
					timeoutMillis = 0;
				}

				loadPlaylistIfStale(timeoutMillis);
			} else {
				// Create and initialize a playlist
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path, id, type, shuffle and repeat settings here match expandPlaylist, so a
				// built list and an expanded list are set up the same way.
				builder.path = "Radio247979/radio_playlist_31";
				// loadResources returns the builder that the remaining settings and build() apply
				// to.
				final Playlist.PlaylistBuilder trackBuilder = builder.loadResources(this, R.array.Radio247979_track_files, R.array.Radio247979_track_titles, R.array.Radio247979_track_descriptions, R.array.Radio247979_track_types);
				trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				trackBuilder.playOrder = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, the same id expandPlaylist uses.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				// A resource-built playlist is shown right away, since no broadcast will deliver
				// it.
				refreshPlaylistView();
			}
		} else {
			// On recreation these flags were already restored from the bundle.
			if (savedInstanceState == null) {
				// Disable refresh if we can't expand playlist
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio247979_track_types, R.array.Radio247979_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Ensure that we show that we're expanding
			if (Radio247979_PlaylistManager.isExpanding(this)) {
				// The options menu may not exist yet; in that case startRefreshAnimation only sets
				// startProgressWhenReady.
				startRefreshAnimation();
			}
		}

		// Volume controls will control the stream volume while this activity is running...
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is stored in displayRotation.
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null ) {
			// Skipped when there is no default display.
			displayRotation = display.getRotation();
		}

        // Apply default theme colors to auto-colored buttons
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows track information in trackInfoView. OK and cancel both clear
			// showingTrackInfo, so a closed dialog is not saved as showing.
			case 2:
				{
					final LayoutInflater inflater = LayoutInflater.from(this);
					// Kept in a field; onPrepareDialog fills it each time the dialog is shown.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    return new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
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

				}

			// Dialog 3 is an indeterminate wait dialog for the info fetch. It is built here, while
			// onPrepareDialog(3) starts the actual fetch.
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog, so a later
						// showDialog(3) builds a fresh one. Without a running task, cancel only
						// dismisses it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share and refresh entries are kept or removed according to shareAsAction and
	 * needRefreshAction. A refresh animation requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// Consumes startProgressWhenReady: startRefreshAnimation now finds refreshItem and
			// clears the flag.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without a refresh entry, refreshItem is null so the animation helpers leave the menu
			// alone.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload is passed the inflater, the menu and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled so it cannot post into
        // a dead activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
		// Later callbacks see no service; the binding itself was released in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means this method consumed the item. If false, the superclass gets a chance, and
		// its answer is returned.
		boolean handled = true;
		
		// Handle item selection
		switch (item.getItemId()) {
		// Always answers with a no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.stop: {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		
		case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}

		case R.id.repeat_mode_single:
			{
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}

		case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

		case R.id.shuffle_mode_on:
			{
				// Shuffle items change the mode but leave handled false, so the superclass also
				// sees the item and decides the return value.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}	

		case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}	

        case R.id.refresh:
            // Refresh the playlist
            saveListPosition();
            // The list position is saved first so the rebuilt list can scroll back to it.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;


		case R.id.share:
			{
				String messageText = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, then
				// appends the current item's uri if it is shareable. For example, text "Song" and
				// uri "s.mp3" give the listening_to string for "Song", then " s.mp3".
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is formatted instead;
					// index -1 means there is none.
					messageText = formatTrackTitle(playlist.getCurrentItem());
				}

				// If there is no track title available, use the radio station name
				if (messageText.length() == 0) {
					// Last fallback: the station name for accentColor.
					messageText = getString(R.string.listening_to, StationNames.getLabel(this, accentColor));
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(sendIntent);
			}
			break;

		default:
			handled = false;
			break;
		}

		// Returns true when handled here or by the superclass.
		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

        // Saved on every pause, so a later refreshPlaylistView can scroll back.
        saveListPosition();

        // Cleared here after being set when an instance is retained.
        retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Case 2 copies the trackInfo fields into the dialog. Each of artist, album, year,
		// trackInfoShoutcast and description shows its heading, divider and text only when
		// non-empty, and hides all three otherwise.
		switch (id) {
		case 2:
			{
				// Does nothing unless the dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View headingView;
					View lineView;
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title is replaced by the track_has_no_title string.
						final boolean missingTitle = trackInfoTitle == null || trackInfoTitle.length() == 0;
						textView.setText(missingTitle ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Ensure that scroll position is updated correctly
							final ScrollView scrollView
									= (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							// Scrolling is posted so it runs after the new text is laid out; an
							// immediate scrollTo could be clipped to the old height.
							if (scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
				
		// Case 3 starts the fetch for pendingItem. Live streams use StreamInfoTask2 and asset
		// tracks use AssetInfoTask. Other tracks use StreamInfoTask. Each path ends in
		// showTrackInfo or the InfoCallback, which replace this dialog with dialog 2.
		case 3:
			if (pendingItem != null) {
				final AudioItem trackItem = pendingItem;

                if (trackItem.type.isLiveStream()) {
                    // A uri equal to lastBadHtml is not fetched again; the dialog shows the item
                    // with empty metadata.
                    if (!isDifferentBadHtml(trackItem.uri)) {
                        // Can't get HTML if invalid...
                        showTrackInfo(trackItem, StreamMetadata.empty());
                        break;
                    }

                    pendingItem = trackItem;

                    // The listener hands the metadata to showTrackInfo, which posts its UI work to
                    // the handler.
                    final StreamInfoTask2.OnCompleteListener listener = new StreamInfoTask2.OnCompleteListener() {

                        @Override
                        public void taskComplete(StreamMetadata metadata) {
                            showTrackInfo(trackItem, metadata);
                        }
                    };

                    // Stored in infoTask before execute so that a cancel or onDestroy can stop it.
                    final StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});

                } else {
					pendingItem = trackItem;

                    // Shared by the asset and remote paths. It clears the task fields, then posts
                    // the dialog swap to the handler.
                    final InfoCallback listener = new InfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoShoutcast = "";
                                    // A null info leaves album, artist and year empty, so their
                                    // rows are hidden.
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };

                    // Asset tracks are read from an AssetFileDescriptor rather than over the
                    // network.
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            // A non-empty playlist folder is prefixed. For example, folder "radio"
                            // and uri "a.mp3" open "radio/a.mp3".
                            String assetFilename = trackItem.uri;
                            String  assetDirectory = playlist != null ? playlist.folder : null;
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                assetFilename = assetDirectory + "/" + assetFilename;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task fields are cleared and the
                            // item's own fields are shown through showTrackInfo with no metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // No asset file, so show what the item itself has
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are fetched remotely with StreamInfoTask.
                        final StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
				}

			} else {
				// Clear up controls
				if (handler != null) {
					// No pending item, so the progress dialog is removed instead of starting a
					// fetch.
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}


	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneAfterPermission and map to ringtone, notification and
	 * alarm. When the grant succeeds, the track at pendingRingtoneType is set. A denial sets
	 * nothing and shows nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults array, as when the request is interrupted, counts as not
				// granted.
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					// If permission granted, proceed to set the selected ringtone
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					// If permission granted, proceed to set the selected notification sound
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					// If permission granted, proceed to set the selected alarm sound
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Other codes belong to the superclass.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Runs after every code, including those passed to super, so no stale request remains.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists are refreshed when the activity returns. EXPANDED status
        // expands again, SAVED status reloads if older than 24 hours, and any other status does
        // nothing.
        if (playlistExpandable) {
			AdManager.refresh();

            final PlaylistStatus status = Radio247979_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it is older than 24 hours
                final long timeoutMillis = 86400000L;
                loadPlaylistIfStale(timeoutMillis);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Just use onCreate bundle in this case...
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as retaining an instance until the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only during a fetch; onCreate reads a missing key as null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save selected track info, if showing it
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog shows. Otherwise no
		// TrackInfoScrollY key is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        // The trackInfo fields are saved even when no dialog is showing.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the title in case we're reloading the activity
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

        // Update the player type from the app settings
        playerType = PodcastPreferences.getPlayerMode(this);

		// Bind to the audio service
		if (!serviceBound && !bindPending) {
			// Set before bindService so that a second onStart before the connection callback does
			// not bind again.
			bindPending = true;
			// Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service
			// if it is not running.
			final Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so each start registers exactly once.
		if (audioReceiver == null) {
            final IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
		}
		if (ringtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
		}
		if (playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
		}

		// Only has an effect when audioService is already set; otherwise onServiceConnected
		// performs the update after binding.
		updateProgressDisplay();
	}

	@Override
	public void onStop() {		
		super.onStop();

		// Saves the expanded playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio247979_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the expanded URLs
			savePlaylist();
		}

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinds only after a completed connection; the flags are reset so the next onStart binds
		// again.
		if (serviceBound) {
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

		// Stops the once-a-second progress callbacks queued on the time view.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// Dropping the cached title view makes updateProgressDisplay look it up again and set the
		// title on the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// The blinker may have left the time view invisible, so it is made visible again.
		if (titleBlinker != null) {
			titleBlinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

    @Override
    protected void onToolbarSwatchReady(final int color, final int accentColorIn) {
        // -1 means no swatch color; only the button and text colors are then reapplied.
        if (color != -1) {
            swatchColor = color;
            final LinearLayout audioControlsLayout
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        // Apply appropriate colors to auto-colored buttons
        applyThemeColors(accentColorIn);
    }

    /**
     * Empty body: leaving by the Home key triggers nothing here, and the superclass version is not
     * called.
     */
    @Override
    protected void onUserLeaveHint() {
        // No-op
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	//******************************************************************************************
	// Private Methods
	//******************************************************************************************

	private void applyThemeColors(final int accentColorIn) {
		// With -1, primaryTextColor becomes the foreground color of the toolbar theme, or keeps
		// its current value if there is no theme. Otherwise the given accent is used. The play,
		// pause and stop icons and the title and time texts are tinted with it.
		if (accentColorIn == -1) {
			final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				final int primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				primaryTextColor = primaryColor;
			}
		} else {
			primaryTextColor = accentColorIn;
		}
		secondaryColor = primaryTextColor;
		// secondaryColor defaults to primaryTextColor, then takes the theme's background color
		// when a toolbar theme exists.
		final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			final int baseTextColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeId), primaryTextColor);
			secondaryColor = baseTextColor;
		}

        // These locals are fresh lookups that shadow the fields of the same names; the fields are
        // left unchanged.
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
			playButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
			titleView.setTextColor(primaryTextColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
			timeView.setTextColor(primaryTextColor);
        }
        final ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
			stopButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Selects the index in the playlist, then starts it on the service with a PLAY intent. Without
	 * a service or a row at that index, only the playlist's current index changes.
	 */
	private void playTrack(int index) {
		// Select the track in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter, not the playlist, so a row must exist at index.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);

			final Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			serviceIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Force the title view to be looked up again
			trackTitleView = null;

			// If not yet bound, the same PLAY intent is also used to bind, and onServiceConnected
			// later refreshes the display.
			if (!serviceBound) {
				bindPending = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressDisplay();
			}
		}
	}

	/**
	 * Converts the given ringtone type to a localized string.
	 */
	private String getRingtoneTypeName(int type) {
		// Accepts only the ringtone, notification and alarm types; any other value throws
		// IllegalArgumentException.
		int stringId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(stringId);
	}

	/**
	 * Starts the playlist manager service to expand the playlist
	 */
	private void expandPlaylist() {
		// Rather than a list of tracks, the manager gets a bare playlist with the path, type,
		// order, repeat and id, plus the four resource array ids. The result arrives as
		// PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation.
		final Intent expanderIntent = new Intent("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247979_PlaylistManager.class);

		// Create expander playlist
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same path, id and settings as the list built from resources in onCreate.
		builder.path = "Radio247979/radio_playlist_31";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		// Passed through the manager's static setCurrentPlaylist before the service starts.
		Radio247979_PlaylistManager.setCurrentPlaylist(builder.build());

		// Set expander intent extras and start the service
		expanderIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247979_track_files);
		expanderIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247979_track_titles);
		expanderIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247979_track_descriptions);
		expanderIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247979_track_types);
		expanderIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247979_playlist.json");
		// The manager is told to save the result to the JSON file after expanding, so the EXPANDED
		// handler does not save.
		expanderIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);

		// Show the user that we're loading a new playlist
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist. It then scrolls to the
	 * saved position and handles any pending autoplay.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Adapter, item-click and context-menu listener are all this activity; rows use the
        // radio247979 layout.
        if (recyclerView.getAdapter() == null) {
            // Set the adapter for the recycler view
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247979);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the playlist
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service; otherwise the requests stay pending
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            // AutoPlayTrack plays only if the service is stopped, or paused on a different list; a
            // paused session on this list is not restarted. The request is then dropped either
            // way.
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playingTrackList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingTrackList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                // Same rule for track 0 when playFirstOnConnect is set.
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playingTrackList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingTrackList)) {
                    playTrack(0);
                }
            } else {
                // With no pending request, returns early and leaves playFirstOnConnect untouched.
                return;
            }

            playFirstOnConnect = false;
        }
	}

	/**
	 * A private preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * getPreferences store used for the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The saved preference wins. Without one, the playlist's order is used, then the service's,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode order = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				// The stored name must match a ShuffleMode constant, since valueOf throws
				// IllegalArgumentException otherwise.
				order = Playlist.ShuffleMode.valueOf(saved);
			}
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// Both the activity's playlist and the service's playlist are changed, because the service
		// may hold a different object.
		if (playlist != null) {
			playlist.playOrder = mode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.playOrder = mode;
		}

		final SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				final String orderName = mode.name();
				prefsEditor.putString("PLAYLIST_MODE", orderName);
				// commit writes synchronously, so a playlist loaded right after this sees the new
				// mode.
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		// Update the service, if we're bound to it
		if (audioService != null) {
			// The service receives the mode through its own setter, and the playlist field is set
			// directly.
			audioService.setRepeatMode(repeatMode);
		}
		// Change the mode immediately in the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				final String repeatModeName = repeatMode.name();
				// PlaylistManagerReceiver reads this key back when a playlist is loaded.
				prefsEditor.putString("REPEAT_MODE", repeatModeName);
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private boolean canWriteSettings() {
		// We can always write settings below API 23
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio.
	 */
	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		// If there is no manager, assume the device has telephony
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	

	/**
	 * One Toast is reused, so repeated messages update it instead of creating a new toast each
	 * time.
	 */
	private Toast toast = null;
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
	
	private void setTrackTitle(final String title) {
		// statusText is updated even when the view is missing, so the text is saved and shown
		// again after recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Requires a bound service and a loaded playlist that isSamePlaylist matches with the
	 * service's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * accent carries the playlist index and type is a RingtoneManager type. It checks storage,
	 * playlist, index, live stream and, for ringtones, telephony, then hands the work to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int accent, int type) {
		// If we can write to external storage...
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An invalid index yields null and the "could not get item" toast.
				final AudioItem ringtoneItem = playlist.isValidIndex(accent) ? playlist.getItem(accent) : null;
				if (ringtoneItem != null) {
					// Live streams have no file to copy, so a toast naming the type is shown
					// instead.
					if (ringtoneItem.type.isLiveStream()) {
						// Can't use streamed files
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Check whether device doesn't have telephony and we're setting ringtone
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, its playlist folder and the type go to SetRingtoneService;
							// its results arrive at SetRingtoneReceiver.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
							intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Only a fully mounted state counts; a read-only mount is a different state string and returns
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Keeps the request, then asks the user before opening the system write-settings screen. Its
	 * result returns through onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int accent) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = accent;

		final DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
						// Request code 50 must match the case in onActivityResult.
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okCancelListener, cancelListener);
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then asks the manager to
	 * save it to the JSON file. Called from onStop and after each load.
	 */
	private void savePlaylist() {
		// Save the expanded playlist
		final Intent saveIntent = new Intent("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.action.SAVE", null, this, Radio247979_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio247979_playlist.json");
		Radio247979_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows the refresh item's progress state, or remembers to do so once the menu is created
	 */
	private void startRefreshAnimation() {
		// With the menu present, the action view is expanded and the pending flag cleared. Without
		// it, onCreateOptionsMenu picks up the flag later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh item to its normal state
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even without a menu, so a later menu creation does not start a finished
		// animation.
		startProgressWhenReady = false;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no saved index the list scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		// Save the playlist position so we can restore it for this activity if needed...
		if (layoutManager != null) {
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; it is stored as 0.
			if (firstVisiblePos == -1) {
				firstVisiblePos = 0;
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisiblePos);

					// The player state name and current index are stored alongside the scroll
					// position.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Works only when the service plays this activity's list. It shows the position and
	 * reschedules the ticker while playing, then sets the play and pause buttons.
	 */
	private void updateProgressDisplay() {
		// Update the time display for the current track
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				// Set our title text if we haven't already done so
				if (trackTitleView == null) {
					// The title is set only when the view reference was dropped, as after onStop
					// or playTrack.
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				// If audio is playing, keep updating the time display
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps at most one pending ticker on the time view.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Makes the service use the given playlist, keeping the service's current track selected in it.
	 */
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		// Hands newPlaylist to the service, carrying over the track the service is on and its
		// player state.
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			// When the service has no playlist, it simply takes newPlaylist.
			if (current != null) {
				Playlist.prepare();
				// If the service's list equals the activity's previous list, no search is made and
				// only the state is copied.
				if (!current.isEqualTo(playlist)) {
					// A different list that does not match newPlaylist is left alone: the service
					// keeps its own list.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index can be stale after a reload. If it is -1, or the item at
					// that index in newPlaylist is not the item being played, the track is found
					// again in newPlaylist, first by item and then by file name. For example, if
					// the played item sits at index 4 of the new list, the new list's current index
					// becomes 4.
					if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// When no valid index is found, newPlaylist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so its rows match what is
				// playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			// The time view is made visible again, since stopping may catch it mid-blink while
			// hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the seek bar, looking it up first if needed, and the time text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Ticks once a second while the service plays. It updates the seek bar and time when the seek
	 * bar has been found, and the time alone otherwise. It stops rescheduling itself once playback
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update our seek bar
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					// Reschedules on the seek bar rather than the time view; onStop only removes
					// callbacks from the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Update our time display
					int seekPos = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Runs in the background to reconcile the cache service's records with files on disk and the
	 * service's playback state. It returns whether any record changed, so onPostExecute redraws
	 * the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Must be assigned before execute, since doInBackground dereferences it at once.
		 */
		Radio247979 activity;

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean cacheUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
                // connected gates use of the external cache and onWifi gates starting queued
                // downloads.
                final boolean connected = NetworkState.canUseExternalCache();
				final boolean onWifi = NetworkState.canDownload();
				if (activity.audioService != null) {
					// When the service plays another list, items are compared with
					// AudioItem.empty(), so no item counts as playing.
					final boolean playingTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, items are compared against
					// AudioItem.empty(), so no item counts as the playing one.
					final AudioItem currentItem = playingTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int numItems = activity.playlist.size();
					// Checks cancellation before each item, so cancelling in onStop stops the loop
					// between items.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String fileName = item.uri;
							final boolean isPlayingItem = item.isSameItem(currentItem);
							if (activity.cacheService.hasItem(fileName)) {
								// Check whether the cached file is still there
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
								// An item flagged as in the external cache loses the flag when
								// that cache is unusable or its file is missing.
								if (cacheItem.inExternalCache) {
									if (!connected || !isCachePlaybackAvailable(cacheItem.externalFileName)) {
										activity.cacheService.setItemFlag(fileName, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item not flagged external gains the flag if the
									// file is usable. Otherwise its state drops to NONE.
									if (connected && isCachePlaybackAvailable(cacheItem.externalFileName)) {
										activity.cacheService.setItemFlag(fileName, true);
									} else {
										activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}

								// If the item is queued and downloads are allowed, start the download
								final CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is cacheable and not live.
								if (onWifi && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!playingTrackList || !isPlayingItem)) {
									// We lost playback of this item, so set its state to "stopped"
									activity.cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
									cacheUpdated = true;
								}
							}
							// Update the playing item's state in the cache
							if (playingTrackList && isPlayingItem) {
								// The playing item's record mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. When stopped, the
								// item is left unchanged.
								CacheItem.CacheState cacheItemState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheItemState = CacheItem.CacheState.STREAMING;
									} else {
										cacheItemState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheItemState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(fileName, cacheItemState);
								cacheUpdated = true;
							}
						}
					}
				} else {
					// Not bound to the audio service, just update cache items
					final int numItems = activity.playlist.size();
					// Unbound variant: same file checks, no playback states.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String fileName = item.uri;
							if (activity.cacheService.hasItem(fileName)) {
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
								if (cacheItem.inExternalCache) {
									if (connected && isCachePlaybackAvailable(cacheItem.externalFileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(fileName, false);
								} else {
									// Only DOWNLOADED records are checked; other states are
									// skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (connected && isCachePlaybackAvailable(cacheItem.externalFileName)) {
										activity.cacheService.setItemFlag(fileName, true);
									} else {
										activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}
								}
								cacheUpdated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}

			return cacheUpdated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Redraws only for an uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

        /**
         * True only when the cache service is bound, the name is non-empty and the file exists at
         * its cache path.
         */
        private boolean isCachePlaybackAvailable(final String fileName) {
            return activity.cacheService != null && fileName != null && fileName.length() > 0
                    && new File(activity.cacheService.getFilePath(fileName)).exists();
        }

	}

	/**
	 * On connect the service is adopted, the display is updated, and the two playlists are
	 * reconciled. Then any pending autoplay runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();

			// bindPending is left as set; onStop clears it when unbinding.
			serviceBound = true;

			// Get the current playback position
			updateProgressDisplay();

			// If we're paused, start blinking
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// A paused session on this list restarts the blinking time display.
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				final Playlist current = audioService.getPlaylist();

				// An empty service list counts as none; the service is then given the activity's
				// list.
				if (current != null && current.size() != 0) {
					// Use the service's version of our playlist
					if (playlist.isSamePlaylist(current)) {
						// The service's copy of the same list replaces the activity's, so the
						// current track and states match; the adapter switches to it as well.
						playlist = current;
						audioService.playerType = 3;
						audioService.setResumePending(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				// Start playback if requested
				if (autoPlayTrack >= 0) {
					// AutoPlayTrack takes precedence and also cancels playFirstOnConnect.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
					return;
				}
				if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The only place cacheService is assigned.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();

            cacheBound = true;

            // Selects audio_cache.dat as the cache file, then merges Radio247979_cache.dat into
            // the service.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio247979_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself keeps its reference after a disconnect.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

	// Blinks the current time display while playback is paused
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the time when titleVisible is true and hides it otherwise, then
			// flips the flag. INVISIBLE keeps the view's space, so the layout does not jump.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Applies broadcasts from the audio service to the controls and list. Every broadcast is
	 * ignored unless the service plays this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// If we're not currently playing our playlist, ignore the intent...
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

				// Preparing shows pause and a zeroed position. Stopped resets the controls and
				// clears a real title. Playing resumes the ticker. Paused shows play and blinks
				// the time.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// true keeps the pause button visible while the track prepares.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// Only clear if it looks like there is an actual title...
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// The no_track placeholder is kept; only real track text is blanked.
							setTrackTitle("");
						}
						break;

					case Playing:
						updateProgressDisplay();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				// Refresh after we make our changes...
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redrawn after every state change so the rows reflect the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION defaults to 0 when absent.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text changed so update the title
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. When the service is stopped and the
				// title shows real text, it is blanked instead. For example, a stopped service
				// showing "Song" with new text "Song2" shows "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// Clear the text if we're stopped and the title shows actual track info
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update

			} else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				// Show the error as the title
				String error = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				// The error message replaces the title text; a null message changes nothing.
				if (error != null) {
					setTrackTitle(error);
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
     * Both ringtone outcomes are received without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handle incoming broadcasts which should update the UI
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// A load adopts the manager's playlist with the saved repeat and shuffle modes, syncs
			// it with the service, shows and saves it. updateService is computed before the swap,
			// because afterwards isSamePlaylist would compare against the new list.
			if ("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check the service's playlist BEFORE replacing ours
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// A missing REPEAT_MODE defaults to OFF.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode playlistOrder = getPlaylistMode();

				// Get loaded playlist
				final Playlist current = Radio247979_PlaylistManager.getCurrentPlaylist();
				// A null manager playlist leaves everything as it was.
				if (current != null) {
					playlist = current;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = playlistOrder;

					// syncWithServicePlaylist carries the service's current track into the new
					// list before it is shown.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded list is saved back through the manager.
					savePlaylist();

					// The service also takes the new list if it had none or was playing the old
					// one.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressDisplay();

					// If we're paused, start blinking
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
		    } else if ("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // The playlist was not loaded, so expand it
                expandPlaylist();

		    } else if ("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check the service's playlist BEFORE replacing ours
				final boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// After an expand, repeat is always OFF, unlike a load, which uses the saved
				// REPEAT_MODE.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistOrder = getPlaylistMode();

				// Get expanded playlist
				final Playlist current = Radio247979_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					playlist = current;

					playlist.repeatMode = repeatMode;
					playlist.playOrder = playlistOrder;

					syncWithServicePlaylist(playlist);

					// No save here, since the expand request asked the manager to save after
					// expanding.
					refreshPlaylistView();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop the refresh animation
				stopRefreshAnimation();

			} else if ("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to update

			} else if ("net.mivorio.dev260045.app406796.Radio247979.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get playlist status for error
				final String statusValue = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				// A missing status changes nothing. A status name must match a PlaylistStatus
				// constant, since valueOf throws otherwise.
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					// Only an expand error stops the refresh animation; other error statuses leave
					// it running.
					case ERROR_EXPANDING:
						// Stop the refresh animation
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
		    }
		}
	}

}
