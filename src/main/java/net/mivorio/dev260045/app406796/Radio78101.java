/*
 * Shows a radio playlist in a RecyclerView and controls playback by sending intents to a bound
 * AudioService. A separate playlist manager service loads, expands and saves the list, and reports
 * back through local broadcasts. onCreate either builds the list straight from resource arrays or
 * asks the manager to load a stored file. onStart binds the audio service and registers three
 * local receivers, and onStop undoes both and saves an expandable list. The playlist field is
 * shared by the click handlers, the context menu, the receivers and the service callbacks, and it
 * is replaced whenever the manager broadcasts a loaded or expanded list. Setting a ringtone,
 * notification or alarm sound passes through write-settings and storage permission steps, and
 * track info is fetched by background tasks and shown in managed dialogs whose contents survive
 * recreation through the saved instance bundle.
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
 * The activity is its own click listener for the control buttons and both adapter callbacks, so
 * refreshList passes this one instance to PlaylistAdapter three times.
 */
public class Radio78101 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this screen shares one checker; it is read only by
	 * isParentReachable, with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * -1 means the label id has not been looked up yet. onCreate fills it from
	 * StationNames.getLabelId, and both share paths hand it to StationNames.getLabel to build
	 * fallback text.
	 */
	int defaultColorIndex = -1;

	/**
	 * The list this screen shows. It is null until it is built from resources or arrives by a
	 * manager broadcast. onServiceConnected may replace it with the service's own instance when
	 * both describe the same list.
	 */
	private Playlist playlist;

	/**
	 * Stores the request type and track index before anything else, because the dialog callbacks
	 * and onRequestPermissionsResult read them later. When storage permission is already granted,
	 * the action runs at once and the pending pair is cleared. Otherwise the system request uses
	 * the request code itself, so onRequestPermissionsResult can map code 1, 2 or 3 back to a
	 * ringtone type.
	 */
	private void startSetAudio(final int requestCode, final int position) {
		pendingRequestType = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first only when the platform says one should be shown.
			// Otherwise the permission is requested directly in the else branch below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					// The parameter named position here is the clicked dialog button, not a track
					// index; it shadows the outer position.
					@Override
					public void onClick(DialogInterface dialog, int position) {
						switch (position) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType still holds the requestCode stored above, so
								// the permission result arrives with the same code a direct
								// request would use.
								ActivityCompat.requestPermissions(Radio78101.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, and any other button, clears both pending values, so a
								// late permission result cannot act on a stale track index.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing the dialog with back or by touching outside it comes here rather
					// than to the click listener, and it clears the pending request the same way.
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to RingtoneManager types. Any other code falls through and does
			// nothing, but the pending pair is still cleared below.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener is wired to both buttons, and it tells them apart by the BUTTON_POSITIVE
	 * and BUTTON_NEGATIVE constants. Cancelling without a button goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog resultDialog = new AlertDialog.Builder(Radio78101.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		resultDialog.show();
	}

	/**
	 * Runs as the completion callback of a stream info task, so the dialog work is posted to the
	 * main handler. The task and item are cleared first, so onSaveInstanceState stops recording a
	 * fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// The empty-metadata case is detected by identity against
					// StreamMetadata.empty(). In that case only the item title is shown, and the
					// shoutcast text stays empty, so onPrepareDialog hides that section.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						String endl = System.getProperty("line.separator");
						// A non-empty server title is appended after a blank line. For example,
						// the title "Jazz" with the server title "Live" becomes "Jazz", an empty
						// line, then "Live".
						if (metadata.getServerTitle().length() > 0)
							trackInfoTitle = item.title + endl + endl + metadata.getServerTitle();
						else
							trackInfoTitle = item.title;
						// Any non-zero status counts as online. The block that follows holds one
						// line each for status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate, joined by the platform line separator.
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								endl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								endl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								endl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								endl + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked for streams. onPrepareDialog hides any
					// section whose text is empty, so only title, stream details and description
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll is reset so a new info dialog opens at the top.
					// onSaveInstanceState overwrites this value with the live scroll when the
					// dialog is showing.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// This is a managed dialog: onCreateDialog builds it on first use, and
					// onPrepareDialog fills its fields from the trackInfo values just set.
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text as title, then artist, album and year in parentheses, joined by ", "
	 * and skipping empty parts, then a space and the uri when the item's uri is shareable. For
	 * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without
	 * a title the uri alone is used. The result is always the listening_to string formatted with
	 * that text, even when the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length()>0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlayingText = title;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Writes the mode to both the screen's list and the service's list, which may be separate
	 * objects. The name is then stored under PLAYLIST_MODE, where getPlayMode reads it back first.
	 * commit writes synchronously before the toast. Menu callers pass null and get no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.playOrder = shuffleMode;
		}
		Playlist audioListPlaylist = audioService == null ? null : audioService.getPlaylist();
		if (audioListPlaylist != null) {
			audioListPlaylist.playOrder = shuffleMode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length()>0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode rather than through a field. The stored
	 * REPEAT_MODE value is what a freshly loaded list takes in PlaylistManagerReceiver.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length()>0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Play and pause always take opposite visibility. The playing flag is forced false when the
	 * service is playing some other list, so this screen then offers play. Each button is looked
	 * up lazily because the cached references may still be null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasNewHtml(String uri) {
		// Returns true for any non-null uri that differs from lastHtml. While lastHtml is null,
		// every non-null uri counts as new.
		return uri != null && !uri.equals(lastHtml);
	}

	private boolean hasCachedFile(String filePath) {
		// Maps the stored name through the cache service to a path and checks that the file exists
		// on disk. It returns false when no cache service is bound or the name is null or empty.
		return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Used when the system denies writing settings. OK opens the system write-settings page for
	 * this package, and its result is REQUEST_MANAGE_WRITE_SETTINGS. onActivityResult then resumes
	 * startSetAudio with the pending pair stored here. Cancel clears the pair.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int position) {
		pendingRequestType = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				switch (position) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Keeps a single Toast and only swaps its text, so quick repeated messages replace each other
	 * instead of queuing. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length()>0) {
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
	 * The time view is looked up lazily. If the layout has no such view, the text is silently
	 * dropped.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * An argument of -1 takes the theme path. -1 is also the int of opaque white. On that path, if
	 * the theme has no toolbar_theme attribute, toolbarColor keeps its earlier value.
	 */
	private void applyToolbarColor(int color) {
		if (color==-1){
			int toolBarTheme = ThemeUtils.getAttributeResourceId(this,R.attr.toolbar_theme);
			if(toolBarTheme!=0){
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,toolBarTheme));
				toolbarColor = color;
			}
		}
		else{
			toolbarColor = color;
		}
		// The text color falls back to toolbarColor and is replaced by the theme background
		// computed against it when the theme attribute exists. The controls below are all tinted
		// with toolbarColor, not with toolbarTextColor.
		toolbarTextColor = toolbarColor;
		int toolBarTheme = ThemeUtils.getAttributeResourceId(this,R.attr.toolbar_theme);
		if(toolBarTheme!=0){
			toolbarTextColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this,toolBarTheme),toolbarColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView track = (TextView)findViewById(R.id.track_title);
		if (track != null) {
			track.setTextColor(toolbarColor);
		}
		track = (TextView)findViewById(R.id.time_current);
		if (track != null) {
			track.setTextColor(toolbarColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in this order: storage mounted, playlist present, index valid, item not a
	 * live stream, and telephony present for the ringtone type only. Each failure shows a long
	 * toast and stops. On success SetRingtoneService gets the item, the playlist folder and the
	 * type, and it reports back through the broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager constants, so this message also relies on a valid type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTitleText(String statusText) {
		// statusText is kept even when the view is missing, because onSaveInstanceState saves it
		// and the receivers compare it against the no_track string.
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Moves the list's current index, but takes the item from the adapter, so nothing plays until
	 * an adapter exists. The service gets this list, player type 3 and no pending resume, then a
	 * play intent with the index. titleView is nulled so updatePlaybackUi looks it up again and
	 * rewrites the title. If the service is not bound yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(position);
		if (item != null && audioService != null) {
			Intent intent;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setResumePending(false);
			intent = new Intent(audioService.getActionPlay(), null, Radio78101.this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!audioBound) {
				bindingInProgress = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The REQUEST_SET values double as permission request codes, and the DIALOG values are
	 * managed-dialog ids for showDialog. The two groups live in separate namespaces, so the shared
	 * value 2 does not clash.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu entries are told apart by group id, while each entry's item id carries the
	 * track position, as populateContextMenu adds them.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int ADD_TO_CACHE_AND_PLAY_MENU_GROUP_ID = 11;
	private static final int ADD_TO_CACHE_MENU_GROUP_ID = 12;
	private static final int CANCEL_CACHE_MENU_GROUP_ID = 13;
	private static final int START_TRACK_MENU_GROUP_ID = 14;
	private static final int CONTINUE_TRACK_MENU_GROUP_ID = 15;
	private static final int PAUSE_MENU_GROUP_ID = 16;
	private static final int STOP_TRACK_MENU_GROUP_ID = 17;
	private static final int RELEASE_CACHE_MENU_GROUP_ID = 18;
	private static final int DELETE_FROM_CACHE_MENU_GROUP_ID = 19;

	/**
	 * Always returns "radio_event"; the lower-casing is applied to a fixed literal.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and with
	 * the service's playback state, on a background thread. The Boolean result says whether the
	 * list needs redrawing. The activity field has no constructor and is dereferenced without a
	 * check, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio78101 activity;

		@Override protected final Object doInBackground(Object[] params) {
			boolean updatePlaylist = false;
			int n;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				// Every file check below is ANDed with isConnected, so when it is false each
				// externally cached item counts as missing. isWifi only gates starting downloads
				// of queued items.
				boolean isConnected = NetworkState.canUseExternalCache();
				boolean isWifi = NetworkState.canDownload();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With a different list in the service, the empty item is used as the current
					// item, so no entry in this list matches as playing.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					n = activity.playlist.size();
					for (int i=0; i<n&&!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playing = item.isSameItem(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// An entry flagged as externally cached whose file is gone loses
								// the flag, and the list is redrawn.
								if (cacheItem.inExternalCache) {
									boolean hasFile = isConnected && activity.hasCachedFile(cacheItem.externalFileName);
									if (!hasFile) {
										activity.cacheService.setItemFlag(uri, false);
										updatePlaylist = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = isConnected && activity.hasCachedFile(cacheItem.externalFileName);
									if (hasFile) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									updatePlaylist = true;
								}
								// The state comes from the cacheItem fetched at the start of this
								// item, not from a fresh read after the updates above.
								CacheItem.CacheState state = cacheItem.state;
								if (isWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!sameList || !playing) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										updatePlaylist = true;
									}
								}
							}
							// The current item's row follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. Any other service state leaves
							// the row as it is.
							if (sameList && playing) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									updatePlaylist = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updatePlaylist = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file reconciliation runs. Each
					// continue skips setting updatePlaylist for rows that need no change.
					n = activity.playlist.size();
					for (int i=0; i<n&&!isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.inExternalCache) {
									boolean hasFile = isConnected && activity.hasCachedFile(cacheItem.externalFileName);
									if (hasFile) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = isConnected && activity.hasCachedFile(cacheItem.externalFileName);
									if (hasFile) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								updatePlaylist = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return updatePlaylist;
		}

		/**
		 * Runs on the main thread after doInBackground. It redraws only when the task was not
		 * cancelled and some row changed.
		 */
		@Override protected final void onPostExecute(Object result) {
			Boolean updatePlaylist = (Boolean)result;
			if (!isCancelled() && updatePlaylist && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Cancellation does nothing extra; onStop cancels the task and drops the reference.
		 */
		@Override protected final void onCancelled() {}
	}

	private boolean isPlayingPlaylist() {
		// True only when a service is bound and its list counts as the same as this one under
		// isSamePlaylist. Most service-driven UI updates are gated on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play sends the list's current index, or 0 without a list, with player type 3. Pause and stop
	 * are plain action intents to the service. Previous and next go through the service only when
	 * it is playing this list; otherwise they just move the local current index and redraw the
	 * rows. With no list they show an error toast.
	 */
	@Override public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_repeat) {
				// switch pressed: off --> one track --> all tracks --> off, from the playlist's mode
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				// Only the three known modes change anything. Any other value leaves the mode
				// alone and shows no toast.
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
			else if (id == R.id.indicator_shuffle) {
				// getPlayMode reads the stored preference first, so the toggle flips the persisted
				// mode, which may differ from this list's playOrder.
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	/**
	 * These trackInfo values hold the info dialog's contents so onPrepareDialog can refill it.
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a fetch is wanted or running. It is saved in the bundle, and onCreate treats
	 * its presence as state to restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task. The progress dialog's cancel and onDestroy both cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against item uris in hasNewHtml. Here it is only restored from and saved to the
	 * bundle. volatile makes writes from other threads visible to readers.
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retaining;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the refresh menu item existed.
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * A track index from the launching intent, with -1 meaning none. onServiceConnected or
	 * refreshList consumes it once.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * -1 in both fields means no ringtone-type request is waiting for a dialog or permission
	 * result.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playbackSource = PlayerMode.STREAM;
	private Toast toast = null;
	private int swatchColor;
	private PlaylistLoader cacheLoader;

	/**
	 * Sets up the controls and the list, restores dialog and refresh state, and then either builds
	 * the playlist at once or leaves it to a manager broadcast.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio78101_activity_title);

		Intent intent;

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps whatever id its own layout gives it instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColorIndex == -1)
			defaultColorIndex = StationNames.getLabelId(this);

		// restoreState becomes true when the info dialog was showing or a fetch was pending. That
		// forces a load with max age 0 below instead of the one-day age.
		boolean restoreState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreState = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoreState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		// Launch extras are read only on first creation, so a rotation does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, the resource arrays decide whether the list is expandable. An
		// expandable list is loaded from its file, normally with a max age of 24*60*60*1000 =
		// 86,400,000 ms. A plain list is built here from the four arrays.
		if (!Radio78101_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio78101_track_types,
					R.array.Radio78101_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restoreState ? 0 : 24*60*60*1000);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio78101/radio_playlist_10";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(
						this,
						R.array.Radio78101_track_files,
						R.array.Radio78101_track_titles,
						R.array.Radio78101_track_descriptions,
						R.array.Radio78101_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.playOrder = getPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// This overwrites the id, so the built list's id is the class's fully qualified
				// name. isSamePlaylist comparisons presumably see that name.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, the list arrives later by broadcast. On a fresh start the
			// expandable flag is recomputed; after recreation it already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio78101_track_types,
						R.array.Radio78101_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio78101_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyToolbarColor to take the color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this,layout);
	}

	/**
	 * After the system write-settings page: if writing is now allowed and a request is still
	 * pending, the flow continues to the storage permission step; otherwise the pending pair is
	 * cleared. The superclass sees every result.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					startSetAudio(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the first grant result is checked, and the stored pendingTrackIndex supplies the track.
	 * The pending pair is cleared afterwards for every code, including codes passed to the
	 * superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	@Override protected boolean isDetailActivity() {
		return false;
	}
	@Override protected void setContentView() {
		setContentView(net.mivorio.dev260045.app406796.R.layout.audio_main);
	}
	@Override protected String getActivityTitleForAnalytics() {
		return getString(net.mivorio.dev260045.app406796.R.string.Radio78101_activity_title);
	}
	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	/**
	 * The share item is pinned to the action bar with its icon when showShareOption is set, and
	 * removed otherwise. The refresh item is kept only when needRefreshAction is set, and its
	 * reference is stored so start and stop of the refresh animation can reach it; a start
	 * requested earlier is replayed here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareOption) {
			MenuItem item = null;
			item = menu.findItem(net.mivorio.dev260045.app406796.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(net.mivorio.dev260045.app406796.R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(net.mivorio.dev260045.app406796.R.id.share);
		}
		
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(net.mivorio.dev260045.app406796.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(net.mivorio.dev260045.app406796.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries set the mode and then report unhandled, so the superclass also sees them.
	 * Repeat entries count as handled only when a playlist exists. Refresh saves the scroll
	 * position before asking the manager to expand.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String toastMsg;
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
					handled = false;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Share text prefers the service's now-playing text, unless it equals the no_track
			// string, followed by the current item's shareable uri. Without a service track it
			// falls back to the list's current item through buildNowPlayingText, and finally to
			// the station label when the text is still empty.
			case R.id.share:
				AudioItem currentItem;
				toastMsg = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length()>0 &&
							!title.equals(getString(R.string.no_track))) {
						toastMsg = getString(R.string.listening_to, title);
					}
					currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (toastMsg.length() > 0)
								toastMsg += " ";
							toastMsg += currentItem.uri;
						}
					}
				} else if (playlist!=null&&playlist.getCurrentIndex()!=-1){
					currentItem = playlist.getCurrentItem();
					toastMsg = buildNowPlayingText(currentItem);
				}
				if (toastMsg.length()==0){
					toastMsg = getString(R.string.listening_to, StationNames.getLabel(this,defaultColorIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toastMsg);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		// The superclass is asked only when no case here handled the item.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the manager to load the saved list file, passing maxAge in milliseconds. The outcome
	 * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.action.LOAD", null, this, Radio78101_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78101_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * A list built only from this screen's settings is placed in the manager's static
	 * current-playlist slot before the service starts. The intent carries the four resource-array
	 * ids and the file name, and asks the manager to save after expanding. Replies arrive as
	 * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio78101_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio78101/radio_playlist_10";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The second assignment wins, so the id is the class's fully qualified name, the same id
		// onCreate gives a resource-built list.
		builder.id = getClass().getName();
		Radio78101_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78101_track_files);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78101_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78101_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78101_track_types);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78101_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the player
	 * state and current track. These go in this activity's private preferences, which
	 * restoreScrollPosition reads back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * The manager reads the list from its static slot, so the list must be set there before the
	 * save intent starts the service.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.action.SAVE", null, this, Radio78101_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78101_playlist.json");
		Radio78101_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings permission, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private boolean hasTelephony() {
		// A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * When the refresh menu item does not exist yet, the request is remembered in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even when there is no menu item, so a remembered start is dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private SharedPreferences getAudioPreferences() {
		// Holds PLAYLIST_MODE and REPEAT_MODE in a named file, shared by any code that opens the
		// same name.
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE);
	}

	private AudioService audioService;

	/**
	 * Takes the service from the binder's reference and refreshes the UI; blinking starts if this
	 * list is paused. If the service has no list or an empty one, it receives this list. If its
	 * list is the same one, this screen adopts the service's instance, so both edit one object and
	 * the adapter shows it. Any pending autoplay then runs, with autoPlayTrack taking priority
	 * over autoPlayFirst.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder playerBinder = (ServiceBinder)binder;
			audioService = (AudioService)playerBinder.reference.get();
			audioBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist audioListPlaylist = audioService.getPlaylist();
				if (audioListPlaylist == null || audioListPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setResumePending(false);
				}
				else if (playlist.isSamePlaylist(audioListPlaylist)) {
					playlist = audioListPlaylist;
					audioService.playerType = 3;
					audioService.setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioListPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The audioService reference stays set until
			// onDestroy.
			audioBound = false;
		}
	};

	private boolean audioBound = false;
	/**
	 * Stops onStart from binding again while a bind started there or in playTrack is still
	 * pending. onStop clears it.
	 */
	private boolean bindingInProgress = false;

	private AudioCacheService cacheService;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// After connecting, the cache service switches to audio_cache.dat and then merges
		// Radio78101_cache.dat into it, in that order.
		@Override public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder audioCacheServiceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)audioCacheServiceBinder.reference.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio78101_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	private boolean cacheBound;
	/**
	 * With these three false, populateContextMenu adds no ringtone, notification or alarm entries,
	 * and onContextItemSelected ignores those groups. Only share is enabled.
	 */
	private boolean ringtoneSupported = false;
	private boolean notificationSupported = false;
	private boolean alarmSupported = false;
	private boolean shareSupported = true;
	private boolean showShareOption = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The stored preference wins. valueOf throws IllegalArgumentException if it holds an unknown
	 * name. Without a stored value, the list's order is used, then the service's order, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null)
				mode = Playlist.ShuffleMode.valueOf(saved);
		}
		if (mode == null) {
			mode = playlist != null ? playlist.playOrder : (audioService != null ? audioService.getPlayOrder() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// Scrolls to the row saved by saveListState, or to the top when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisiblePosition);
		}
	}

	/**
	 * The blink runnable shows the time when this flag is true, hides it when false, and flips it
	 * on each tick.
	 */
	private boolean timeTextVisible = false;

	// Toggles the elapsed time on and off so it blinks while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (timeTextVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	/**
	 * Started when this list is paused. stopBlinking and onStop end it.
	 */
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		// Stopping always leaves the time visible, whichever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily. The time text resets even when the layout has no seek bar.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private TextView currentTimeView;
	private SeekBar seekBar;

	private String statusText;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * Each entry's item id is the track position, and its group id names the action, which is how
	 * onContextItemSelected decodes the choice. The track-info entry is added only for a non-null
	 * item, and nothing is added for an invalid index.
	 */
	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneSupported && hasTelephony())
				contextMenu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSupported)
				contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSupported)
				contextMenu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareSupported)
				contextMenu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A position of -1 and any unknown group go to the superclass. Every known group returns true,
	 * even when its conditions block the action. The sound-setting groups first check
	 * write-settings access and show the settings dialog when it is missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int position = item.getItemId();
		if (position != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
				case RINGTONE_MENU_GROUP_ID:
					if (ringtoneSupported) {
						if (canWriteSettings()) {
							startSetAudio(REQUEST_SET_RINGTONE, position);
						}
						else
							showWriteSettingsDialog(REQUEST_SET_RINGTONE, position);
					}
					break;
				case NOTIFICATION_SOUND_MENU_GROUP_ID:
					if (notificationSupported) {
						if (canWriteSettings()) {
							startSetAudio(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
						else
							showWriteSettingsDialog(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					break;
				case ALARM_SOUND_MENU_GROUP_ID:
					if (alarmSupported) {
						if (canWriteSettings()) {
							startSetAudio(REQUEST_SET_ALARM_SOUND, position);
						}
						else
							showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, position);
					}
					break;
				case SHARE_MENU_GROUP_ID:
					// The share text comes from buildNowPlayingText for this item, with the
					// station label as fallback. A missing item or list produces a toast and no
					// intent.
					if (shareSupported) {
						intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String itemText = buildNowPlayingText(audioItem);
								if (itemText.length() == 0) {
									itemText = getString(R.string.listening_to, StationNames.getLabel(this,defaultColorIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, itemText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				case START_TRACK_MENU_GROUP_ID:
				case CONTINUE_TRACK_MENU_GROUP_ID:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case PAUSE_MENU_GROUP_ID:
					// Pause, stop and release act on the service's player only when the service is
					// playing this list and the position is the current track, so entries on other
					// rows do not touch it.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case STOP_TRACK_MENU_GROUP_ID:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setResumePending(false);
						intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Releasing the current track also releases the player. Any other row only has its
				// cached size reset to 0 when a cache service is bound. The rows are redrawn only
				// if something changed.
				case RELEASE_CACHE_MENU_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setResumePending(false);
							audioService.releasePlayer();
							if (cacheService != null)
								cacheService.setItemSize(playlist.getUri(position), 0);
							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case TRACK_INFO_MENU_GROUP_ID:
					// Storing the item before showDialog matters, because onPrepareDialog for the
					// loading dialog reads trackInfoItem to decide which fetch to start.
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(Radio78101.DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case ADD_TO_CACHE_MENU_GROUP_ID:
					// Live streams and non-cacheable items are skipped. Without a bound cache
					// service, a DOWNLOAD intent starts the service with autoplay off.
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case ADD_TO_CACHE_AND_PLAY_MENU_GROUP_ID:
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). PendingIntents whose intents compare equal
							// and share a code resolve to one instance, extras not counted, so a
							// shared code would let a later request replace an earlier one.
							int requestCode = RequestCodes.next();
							// The play intent names the track, player type 3, the playlist id, the
							// manager prefix and the title. It also carries a pending load intent
							// for the list file under its own request code.
							Playlist currentPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
							playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78101_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
								playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", itemTitle);
							Intent loadIntent = Radio78101_PlaylistManager.createLoadIntent(this, "Radio78101_playlist.json");
							playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service queues the download with the autoplay
								// intent directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
								// carries the same PendingIntent to the service.
								if (cacheService != null) {
									cacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CANCEL_CACHE_MENU_GROUP_ID:
					// Cancelling needs both a list and a bound cache service; otherwise the choice
					// does nothing.
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case DELETE_FROM_CACHE_MENU_GROUP_ID:
					audioItem = playlist!=null ? playlist.getItem(position) : null;
					if (audioItem != null) {
						// Without a bound cache service, a DELETE intent carrying the uri starts
						// it; otherwise the file is deleted directly.
						if (cacheService == null) {
							intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							cacheService.deleteCachedFile(audioItem.uri);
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

	@Override
	public final void onItemSelected(int position) {
		// Negative adapter positions, such as a row being removed, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override public void onPause() {
		// Saving here keeps the scroll row and current track even if the process ends while the
		// screen is in the background.
		super.onPause();
		saveListState();
		retaining = false;
	}

	/**
	 * Only expandable lists react. A stored EXPANDED status triggers a fresh expansion, SAVED
	 * reloads the file with the one-day max age, and any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio78101_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Does nothing unless the service is playing this list. The title is rewritten only when
	 * titleView is null, which playTrack arranges. While playing, progress updates start after
	 * 1000 ms; pending ones are removed first so only one chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1)
					setTimeText(TimeFormatter.format(pos));
				else
					setTimeText("0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown when its text is
	 * non-empty and hidden otherwise. For the loading dialog, this is where the fetch starts, so
	 * it runs every time that dialog is shown.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View headView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length()>0) {
					if (headView != null)
						headView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null)
						headView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length()>0) {
					if (headView != null)
						headView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null)
						headView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length()>0) {
					if (headView != null)
						headView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null)
						headView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length()>0) {
					if (headView != null)
						headView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headView != null)
						headView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length()>0) {
					if (headView != null)
						headView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the view has not been laid out yet when
							// the dialog is prepared, and scrolling earlier would be clamped.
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
					if (headView != null)
						headView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream with a new uri gets a StreamInfoTask2 metadata fetch, which calls
				// showTrackInfo. A repeated uri skips the network fetch and uses the empty
				// metadata.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask2.OnCompleteListener listener = new StreamInfoTask2.OnCompleteListener() {
							@Override
							public void taskComplete(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask2 trackInfo = new StreamInfoTask2(listener);
						trackInfoTask = trackInfo;
						trackInfo.execute(new String[]{item.uri});
					}
					else {
						StreamMetadata metadata = StreamMetadata.empty();
						showTrackInfo(item, metadata);
					}
				} else {
					trackInfoItem = item;
					// File tracks share one callback. It runs on the task's thread and posts to
					// the handler, which closes the loading dialog, fills artist, album and year
					// from the info or with empty text when it is null, and opens the info dialog.
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfo = new AssetInfoTask(listener);
						trackInfoTask = assetInfo;
						try {
							String assetPath = item.uri;
							// A non-empty playlist folder is prefixed to the asset path. For
							// example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								assetPath = folder + "/" + assetPath;
							assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio78101.this,
												getString(R.string.track_info_reading_error, item.title),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfo = new StreamInfoTask(listener);
						trackInfoTask = streamInfo;
						streamInfo.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the loading dialog is removed and a not-available toast
				// is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio78101.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * The info view is inflated once and kept in trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read. OK and cancel both clear showingTrackInfo.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Radio78101.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes the dialog,
				// so the next request builds a fresh one. With no task running, cancel only
				// dismisses it.
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The primary color always goes to
	 * applyToolbarColor, where -1 again means the theme color.
	 */
	@Override protected void onToolbarSwatchReady(int swatch, int primary) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(primary);
	}

	/**
	 * The scroll is read from the live dialog view at save time, so a restored dialog reopens at
	 * the same place. The other trackInfo values are saved as they stand.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override public void onDestroy() {
		// Cancels any info fetch, so its callback does not act on a destroyed screen, and drops
		// the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Binds with a START action and player type 3 unless a bind is done or pending. Each receiver
	 * is registered only if it is not already held. All three listen through
	 * LocalBroadcastManager, so only broadcasts from inside this app arrive.
	 */
	@Override public void onStart() {
		super.onStart();
		Intent intent;
		playbackSource = PodcastPreferences.getPlayerMode(this);
		if (!audioBound && !bindingInProgress) {
			bindingInProgress = true;
			intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding. The bind and
	 * all three receivers are released, because onStart makes them again. The cached title and
	 * seek bar views are dropped so they are looked up afresh, and the time is left visible.
	 */
	@Override public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio78101_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindingInProgress = false;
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
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays, on the seek bar when one exists
	 * and otherwise on the time view. It stops when playback stops. A position of -1 shows "0:00".
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private PlaylistManagerReceiver playlistReceiver;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is playing some other list. A state change turns
	 * its name into a PlaybackState with valueOf, which throws for a null or unknown name. It then
	 * updates the title, buttons, progress and blink, and redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
				action = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(action);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared, unless it already shows the no_track
						// string.
						if (statusText!=null&&!statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView recyclerView = Radio78101.this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the broadcast has no seek extra.
				int pos;
				if (seekBar != null) {
					pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					pos = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track string. A real text that arrives while the
				// service is stopped and a non-placeholder title is showing becomes empty instead.
				action = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
				if (action != null&&action.length()!=0) {
					if (audioService!=null&&audioService.getState()== AudioService.PlaybackState.Stopped&&statusText!=null&&
							!statusText.equals(getString(R.string.no_track))) {
						action = "";
					}
				}
				else {
					action = getString(R.string.no_track);
				}
				setTitleText(action);
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected in it
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list equals this screen's list, no index search is needed. When it is
		// a different list altogether, the method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServiceCurrentList = audioService.getPlaylist();
			if (audioServiceCurrentList != null) {
				Playlist.prepare();
				if (!audioServiceCurrentList.isEqualTo(playlist)) {
					if (!audioServiceCurrentList.isSamePlaylist(newPlaylist))
						return;
					// The service list's own index is used only when it still points, in the new
					// list, at the service's current item. Otherwise the item is looked up in the
					// new list, first as an item and then by uri. It stays -1 when the service has
					// no current item.
					int sameIndex = audioServiceCurrentList.getCurrentIndex();
					// For example, if the service's index is 3 but the same track is now at 5 in
					// the new list, the item comparison fails and indexOf finds 5.
					if (sameIndex == -1 || !AudioItem.areSameItem(newPlaylist.getItem(sameIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							sameIndex = newPlaylist.indexOf(item);
							if (sameIndex == -1)
								sameIndex = newPlaylist.indexOfUri(item.uri);
						} else
							sameIndex = -1;
					}
					if (newPlaylist.isValidIndex(sameIndex))
						newPlaylist.setCurrentIndex(sameIndex);
				}
				// The new list takes the service's playback state before the service is switched
				// to it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the manager's results. A loaded list gets the stored repeat mode. An expanded list
	 * gets repeat OFF and is not saved here, since the expand request already asked the manager to
	 * save. A failed load starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;
			boolean resetAudioListOwner;
			PlaylistStatus playlistStatus;
			if ("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced: the service takes the new list
				// below only if it had no list or had the same list as the old one.
				resetAudioListOwner = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// valueOf throws if the stored value is not a RepeatMode name. When nothing is
				// stored, the default OFF name is used.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlayMode();
				Playlist newPlaylist = Radio78101_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded list gets the stored repeat mode and the current shuffle mode,
					// whatever the file held. It is then saved back.
					playlist.repeatMode = repeat;
					playlist.playOrder = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (resetAudioListOwner) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved list exists, the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				resetAudioListOwner = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlayMode();
				Playlist newPlaylist = Radio78101_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playOrder = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					if (resetAudioListOwner) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app406796.Radio78101.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the refresh animation. valueOf throws for a
				// status name it does not know.
				status = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
				if (status != null) {
					playlistStatus = PlaylistStatus.valueOf(status);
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

	/**
	 * The adapter is created on first use with this activity as all three listeners and the radio
	 * row layout; later calls only swap its list. Autoplay runs only when the service is stopped,
	 * or paused on a different list, because && binds tighter than ||. autoPlayTrack is consumed
	 * either way, and autoPlayFirst is cleared whenever a list and service exist.
	 */
	private void refreshList() {
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio78101));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Both ringtone service results are matched, but neither currently changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
