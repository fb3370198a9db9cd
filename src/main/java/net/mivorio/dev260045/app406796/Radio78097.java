/*
 * The activity shows a radio station playlist in a RecyclerView and controls playback through a
 * bound AudioService, sending it action intents with startService. The service reports state,
 * position, now-playing text and errors back as local broadcasts, which AudioServiceReceiver
 * handles. The playlist is built straight from resource arrays, or, when it is expandable, comes
 * from Radio78097_PlaylistManager, whose LOAD, EXPAND and SAVE actions answer with broadcasts that
 * PlaylistManagerReceiver uses to install the new list and hand it to the service. Shuffle and
 * repeat choices are stored in shared preferences and applied to both the activity's playlist and
 * the service's. Binding and receiver registration happen in onStart and are undone in onStop.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as click listener for the transport buttons and as the item and context-menu listener of
 * the PlaylistAdapter that refreshList creates, passing this activity for each listener role.
 */
public class Radio78097 extends MivorioActivity
	implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Radio78097_activity_title);
		return activityTitle; 
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static ParentChecker shared by every instance of this class, with the
		// fixed key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent class names come from a string array resource rather than code, so
		// changing them needs no code edit here.
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public Radio78097() {
	}

	@Override
	public void onItemSelected(int p) {
		// Negative positions are ignored; any other position goes to playTrack, which also moves
		// the playlist's current index before sending PLAY.
		if (p < 0) {
			return;
		}
		playTrack(p);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the context menu for the playlist item at the given position.
	 * @param p the index of the selected position in the playlist (0-based)
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int p) {
		// Each item gets the playlist position as its item id and a group id that encodes the
		// action; onContextItemSelected switches on the same numbers: 1 ringtone, 2 notification
		// sound, 3 alarm sound, 4 share, 6 track info. An invalid index or null playlist adds
		// nothing, so no menu content appears.
		if(playlist != null && playlist.isValidIndex(p)){
			AudioItem audio = playlist.getItem(p);
			if(audio != null){
				menu.setHeaderTitle(audio.title);
                // Track info is offered only when an item exists at this index; otherwise the
                // header falls back to a generic title.
                menu.add(6, p, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone needs both the flag and a phone; hasTelephony counts a missing
			// TelephonyManager as having one.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, p, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, p, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, p, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, p, 0, R.string.audio_context_menu_share);
			}
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles clicks on the playback controls and the shuffle and repeat indicators.
	 * 
	 * 	@param v the View that was clicked
	 */
	@Override
	public void onClick(View v) {
		// A null view is ignored; otherwise the view id selects the control.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service receives this playlist and the radio player type before PLAY, so
					// the TRACK_INDEX extra refers to this list and not whatever the service held
					// before.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// Set the position for play to the current index of this activity.
					int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", startIndex);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this same playlist, previous goes to the service so
				// playback actually moves; otherwise only the local current index steps back and
				// the rows redraw to show the new highlight, and without a playlist a toast
				// explains why nothing happened.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if(playlist != null){
					playlist.moveToPrevious();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null){
						a.notifyDataSetChanged();
                    }
				} 
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Same split as previous: service action when playing this list, else a local move
				// tagged MANUAL as the advance reason, with a full adapter redraw.
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if(playlist != null){
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null){
						a.notifyDataSetChanged();
                    }
				} 
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE from the stored preference, so the button
				// follows what was last saved even if the in-memory list differs.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL){
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}	
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode	mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode){
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				// Unknown repeat modes leave everything unchanged.
				default:
					break;
				}
			}
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message){
		// The local playlist and the service's playlist can be separate objects, so the order is
		// written to each; the stored PLAYLIST_MODE string is what getPlaylistMode returns later.
		// commit writes synchronously on the UI thread. Menu callers pass a null message, which
		// skips the toast.
		if(playlist != null){
			playlist.playOrder = mode;
		}

		Playlist p = (audioService != null)
					? audioService.getPlaylist()
					: null;

		if(p != null){
			p.playOrder = mode;
		}

		SharedPreferences preferences = getSettingsPrefs();
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

		if(message != null && message.length() > 0){
			showToast(message);
		}		
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message){
		// Repeat mode goes to the service through its setter and to the local list's field, then
		// is stored under REPEAT_MODE, which PlaylistManagerReceiver reads back when a saved
		// playlist is loaded.
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}

		if(playlist != null){
			playlist.repeatMode = mode;
		}
		
		SharedPreferences preferences = getSettingsPrefs();
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

		if(message != null && message.length() > 0){
			showToast(message);
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in populateContextMenu; -1 marks items not
		// built by that method and goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId){
		case 1: // Set ringtone
			if (ringtoneAllowed) {
				// Setting system sounds needs write-settings access first. If it is already
				// granted the storage-permission step runs now; otherwise the settings screen is
				// offered and onActivityResult resumes with the same type and position. The group
				// number 1, 2 or 3 becomes the permission request code.
				if (canWriteSettings()) {
					requestRingtonePermission(1, position);
				}
				else {
					// Prompt to change WRITE SETTINGS
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
			
		case 2: // Set notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, position);
				}
				else {
					// Prompt to change WRITE SETTINGS
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
			
		case 3: // Set alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, position);
				}
				else {
					// Prompt to change WRITE SETTINGS
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
			
		case 4: // Share
			if (shareAllowed) {
				Intent intent = null;
				if(playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if(audio != null){
						// Share text is built from the item's title, artist, album, year and
						// shareable address; the station label from StationNames is used when that
						// text is empty.
						String text = buildNowPlayingText(audio);
                        if(text.length() == 0){
                            String name = StationNames.getLabel(this, toolbarThemeIndex);
                            text = getString(R.string.listening_to, name);
                        }

						// ACTION_SEND with text/plain lets the user pick any app that accepts
						// plain text.
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
                        int stringId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
				}
				else {
                    int stringId = R.string.error_no_playlist;
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }

				if(intent != null){
					startActivity(intent);
				}
			}
			break;

		case 6: // Track info
			if(playlist != null){
                AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					// The item is parked so onPrepareDialog for the progress dialog knows what to
					// fetch, and so onSaveInstanceState can keep it across recreation.
					pendingTrackInfoItem = audio;
					showDialog(DIALOG_GETTING_TRACK_INFO); // Provides an option
															// to cancel
				}
			}
			break;

		case 11: // Download, then play
			if(playlist != null){
				AudioItem audio = playlist.getItem(position);
				// Download then play: only cacheable items that are not live streams qualify. The
				// download is queued with a PendingIntent that starts AudioService with PLAY for
				// this position once the file is ready.
				if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next; with
					// flags 0, an intent matching an existing PendingIntent on action, component
					// and request code would return that older one with its old extras.
					int rc = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audio.title;
					Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					if(playlist != null){
						playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", playlist.id);
					}
					
					// The play intent carries the manager's action prefix and a PendingIntent that
					// loads Radio78097_playlist.json through the manager, alongside track index,
					// player type, playlist id and title.
					String mgrPrefix = Radio78097_PlaylistManager.getActionPrefix();
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", mgrPrefix);
					if(title != null && !title.isEmpty()){
						playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
					}
					Intent loadIntent = Radio78097_PlaylistManager.createLoadIntent(this, "Radio78097_playlist.json");
					PendingIntent pendingLoadIntent = PendingIntent.getService(this,
						RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							
					PendingIntent pendingIntent = PendingIntent.getService(this, rc, playIntent, 0);
					if(pendingIntent != null){
						// A bound cache service takes the request directly; otherwise a DOWNLOAD
						// intent starts AudioCacheService with AUTOPLAY true and the same play
						// PendingIntent.
						if(audioCacheService != null){
							audioCacheService.queueDownload(audio.uri, false, true, pendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audio.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		
		case 12: // Download now
			if(playlist != null){
				AudioItem audio = playlist.getItem(position);
				// Download without playing, for the same eligible items: bound service uses
				// downloadFile, unbound path sends DOWNLOAD with AUTOPLAY false.
				if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
					if(audioCacheService == null){
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audio.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
						audioCacheService.downloadFile(audio.uri);
					}
				}
			}
			break;
		
		case 13: // Cancel download
			if(playlist != null){
				// Cancelling goes only through the bound cache service; without a binding nothing
				// happens.
				if(audioCacheService != null){
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						audioCacheService.cancelDownload(audio.uri);
					}
				}
			}
			break;

		case 14: // Play
		case 15: // Play now
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		
		case 16: // Pause the current track
			if (audioService != null && playlist != null ){
				// Pause acts only when the service holds this same playlist and the chosen row is
				// its current index, so pausing from a stale row cannot hit another track;
				// resume-pending is cleared before the PAUSE action.
				if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setResumePending(false);
					Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17: // Stop the current track
			if(audioService != null && playlist != null){
				// Stop uses the same two checks as pause before sending STOP.
				if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setResumePending(false);
					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18: // Remove from cache, stopping playback first if this track is playing
			if (audioService != null && playlist != null) {
				boolean removeSelectedItem = false;
				// When the row is the one playing, the player is released before the cache entry's
				// size is set to 0. For other rows the size reset needs a bound cache service, and
				// without one nothing changes and the list is not redrawn.
				boolean stopAndRemove = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (stopAndRemove) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setResumePending(false);
					audioService.releasePlayer();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					}
					removeSelectedItem = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(position), 0);
					removeSelectedItem = true;
				}
				if (removeSelectedItem) {
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
			break;
		
		case 19: // Delete file
			if(playlist != null){
				AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					// Deletion goes to the bound cache service, or, if none, to a DELETE intent
					// for AudioCacheService keyed by the item's uri.
					if(audioCacheService == null){
						Intent deleteIntent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", audio.uri);
						startService(deleteIntent);
					}
					else {
						audioCacheService.deleteCachedFile(audio.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the event as consumed, even when its own conditions stopped
		// it from doing anything.
		return true;
	}

	private void requestRingtonePermission(int type, int position){
		// Type and position are stored first so the dialog callbacks, onRequestPermissionsResult
		// and onActivityResult can finish the job later; -1 in both means nothing is pending. The
		// type doubles as the permission request code, so results return as 1, 2 or 3.
		pendingPermissionType = type;
		pendingPermissionTrack = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			// When Android asks for a rationale, an explanation dialog comes first and only its OK
			// button issues the request; Cancel, back or any other button clears the pending
			// state.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				int dialogMessageId = R.string.file_save_permission_request;
				String message = getString(dialogMessageId);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
						case Dialog.BUTTON_POSITIVE:
							String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							ActivityCompat.requestPermissions(Radio78097.this, permissions, pendingPermissionType);
							break;

						case Dialog.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(message, onClick, onCancel);
				return;
			}
			// No rationale needed: request directly and return, leaving the pending values for
			// onRequestPermissionsResult.
			String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}

		// Storage permission already held: map 1, 2, 3 to RingtoneManager ringtone, notification
		// and alarm types and hand off to setAsRingtone.
		switch(type){
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// Cleared after the synchronous path so a later permission result cannot act on this
		// request again.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsPermission(int type, int position){
		// OK opens the system manage-write-settings screen for this package; the return comes to
		// onActivityResult as REQUEST_CODE_WRITE_SETTINGS, with type and position still pending.
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		int dialogMessageId = R.string.write_settings_permission_request;
		String message = getString(dialogMessageId);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app directly instead of the
					// full list of apps.
					intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;

				case Dialog.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;

				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(message, onClick, onCancel);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
	                                 DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog dialog = null;
		// Both buttons share one click listener that tells them apart by the which value; back or
		// an outside tap goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel);
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match the ringtone types from requestRingtonePermission; only the first
		// grant result is read because exactly one permission is requested. Pending state is
		// cleared for every code, including codes passed to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, canWriteSettings is checked again instead of
		// resultCode; if granted with a request pending, the storage-permission step runs next,
		// which may show its own dialog.
		switch(requestCode){
		case REQUEST_CODE_WRITE_SETTINGS:
			if(canWriteSettings()){
				if(pendingPermissionType != -1 && pendingPermissionTrack != -1){
					requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; each action
     * is matched and returned from without further work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action)){
                return;
            }

            if("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action)){
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Handles the manager's broadcasts: LOADED and EXPANDED install its current playlist as this
     * activity's list, NOT_LOADED falls back to expanding from resources, and ERROR with
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is updated later
                // only if it holds no list or one matching the old list, so a service playing some
                // other list keeps it.
                boolean serviceNeedsUpdate = false;

                if(audioService != null){
                    Playlist plCurrent = audioService.getPlaylist();
                    if(plCurrent == null || plCurrent.isSamePlaylist(playlist)){
                        serviceNeedsUpdate = true;
                    }
                }

                // A loaded playlist gets the user's stored repeat mode, and shuffle is reapplied
                // before the list reaches the adapter or the service.
                Playlist.RepeatMode rpNew = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode smNew = getPlaylistMode();

                Playlist plUpdate = Radio78097_PlaylistManager.getCurrentPlaylist();
                if(plUpdate != null){
                    playlist = plUpdate;
                    playlist.repeatMode = rpNew;
                    playlist.playOrder = smNew;

                    // syncServicePlaylist runs before refreshList so the loaded list already
                    // carries the service's current index and playback state when the adapter
                    // draws it.
                    syncServicePlaylist(playlist);

                    refreshList();
					// Saving right after the load writes the list back with the stored repeat and
					// shuffle modes applied.
					savePlaylist();

					// This flag can only be true when audioService was non-null at the start of
					// this branch.
					if(serviceNeedsUpdate){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isDownloadEnabled();
                    isStreamingOnly();
                    updatePlaybackUi();

                    // A paused service on this list restarts the blinking elapsed time, which a
                    // new activity instance would otherwise show steady.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused){
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }

            // No saved list was available, so expansion from the resource arrays starts, which
            // also shows the refresh spinner.
            if ("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceNeedsUpdate = false;

                if(audioService != null){
                    Playlist plCurrent = audioService.getPlaylist();
                    if(plCurrent == null || plCurrent.isSamePlaylist(playlist)){
                        serviceNeedsUpdate = true;
                    }
                }

                // Unlike LOADED, an expanded list gets repeat OFF from getDefaultRepeatMode rather
                // than the stored preference, while shuffle still comes from preferences.
                Playlist.RepeatMode rpNew = getDefaultRepeatMode();
                Playlist.ShuffleMode smNew = getPlaylistMode();

                Playlist plUpdate = Radio78097_PlaylistManager.getCurrentPlaylist();
                if(plUpdate != null){
                    playlist = plUpdate;
                    playlist.repeatMode = rpNew;
                    playlist.playOrder = smNew;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if(serviceNeedsUpdate){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCacheSyncEnabled();
                }
                // Expansion finished, so stop the refresh progress indicator
                hideRefreshAction();
                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing because the loaded playlist is retained in memory
                return;
            }

            if ("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
                if(s != null){
                    // A status string that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch(status){
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives state change notifications from the Audio Service and directs
     * them accordingly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds a list that isSamePlaylist matches,
            // so reports about some other playlist never touch this screen.
            if(!isPlayingThisPlaylist()){
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);
                // A null STATE extra makes valueOf throw NullPointerException and an unknown name
                // IllegalArgumentException.
                AudioService.PlaybackState ss = AudioService.PlaybackState.valueOf(s);
                switch(ss){
                    // Preparing shows the service's now-playing text and the pause button and
                    // zeroes the seek bar and time before any position report arrives.
                    case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already reads no_track, which keeps
                    // that placeholder visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes title, time and the progress loop through
                        // updatePlaybackUi and ends any paused blink.
                        isDownloadEnabled();
                        isStreamingOnly();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blink so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when present, takes the raw SEEK_POSITION; either way the time
                // text is formatted by TimeFormatter.
                if(seekBar != null){
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = formatTime(seekPosition);
                    setTimeText(time);
                }
				else {
                    isStreamingOnly();
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    String time = formatTime(seekPosition);
                    setTimeText(time);
                }
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is replaced by an empty title when
                // the service is stopped and the title shows something other than no_track,
                // matching the Stopped handling above.
                if(text == null || text.length() == 0){
                    text = getString(R.string.no_track);
                }
                else if(audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action)) {
                // A service error replaces the title line with its message; a null message leaves
                // the title as it was.
                String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
                if(message != null){
                    setTrackTitle(message);
                }
                return;
            }
        }
    }

    /**
     * Updates the seek bar and the elapsed time once per second while the
     * AudioService is playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service is playing, so the loop ends
            // on its own after pause or stop. A position of -1 shows 0:00. It posts on the seek
            // bar when one exists, otherwise on the time view.
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        String time = formatTime(p);
                        setTimeText(time);
                    }
					else {
                        seekBar.setProgress(p);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                isStreamingOnly();
                int p = audioService.getPosition();
                if (p != -1) {
                    String time = formatTime(p);
                    setTimeText(time);
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Toggles the elapsed time view while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; blinkVisible holds the
            // value for the next tick, so ticks alternate.
            if(timeCurrentView != null){
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor){
		// A background of -1 means no swatch color, leaving the controls bar as it was; text and
		// icon colors still go through applyToolbarColors, where -1 falls back to the theme.
		if(backgroundColor != -1){
			toolbarSwatchColor = backgroundColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if(llControls != null){
				llControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

    /**
     * Label index for StationNames; -1 until onCreate looks it up, and used by share fallbacks.
     */
    int toolbarThemeIndex = -1;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private static boolean showNotificationsFlag = true;

	/**
	 * Ids for the managed dialogs used through showDialog and onCreateDialog: the info dialog and
	 * its progress dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Player type sent with service intents and set on audioService.playerType each time this
	 * activity hands over its list.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * Filled by cacheConnection; while audioCacheService is null, download and delete fall back to
	 * intents for AudioCacheService.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Info dialog contents; each is saved in onSaveInstanceState and restored in onCreate so the
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is up.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; isNewBadHtml makes the next
	 * request for that uri skip the fetch.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * True when the resource track types make the list expandable, so it comes from the playlist
	 * manager instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnResume;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	// Action bar (aka Options) menu
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner should run but the refresh item does not exist yet;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog should show; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown by this activity; when it matches the service's list, audioConnection
	 * replaces it with the service's instance so both edit one object.
	 */
	private Playlist playlist;

	private PlaylistLoader cacheServiceHelper;

	// UI objects
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// A single reused toast so only the latest message is shown
	private Toast toast = null;

	/**
	 * ARGB defaults used until applyToolbarColors computes theme colors.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * Together with bindRequested, keeps onStart from binding twice; onStop clears both after
	 * unbinding.
	 */
	private boolean serviceConnected = false;

	// Set once a bind request has been issued and the callback is awaited
	private boolean bindRequested = false;
	
	/**
	 * Context menu switches; ringtone, notification and alarm start false, so those items are not
	 * added unless these flags change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Activity result code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private boolean blinkVisible = false;

	// Defines a Handler object that's attached to the UI thread
	private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AUTO_PLAY_TRACK extra on a fresh start; -1 means none. It is consumed
     * once, either when the service connects or when refreshList runs with a service present.
     */
    private int autoPlayTrack = -1;

	/**
	 * Inflates the controls, sets up the list, restores dialog and title state after recreation,
	 * then either asks the playlist manager for a list or builds one from resources, unless the
	 * manager is already busy.
	 */
	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Note that savedInstanceState will be null on a clean startup
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio78097_activity_title);

        // The ViewStub is replaced by the radio controls layout; setInflatedId(-1) leaves the
        // inflated root without an id, and if inflation yields no view the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null){
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if(inflated == null){
                musicControls.setVisibility(View.GONE);
            }
        }

		// Only set up listeners for views that exist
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

		// Setup the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, so adapter updates can skip a full
		// relayout of the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if(toolbarThemeIndex == -1){
            toolbarThemeIndex = StationNames.getLabelId(this);
        }

		boolean gettingTrackInfo = false;
		
		// savedInstanceState is non-null only on recreation; track-info state, title line and
		// refresh flags come back from the Bundle keys declared below.
		if(savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean(DIALOG_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_SBC_HTML);
			Parcelable pa = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A saved pending item means an info fetch was under way; onPrepareDialog starts a new
			// fetch with it when the managed progress dialog is shown again.
			if (pa != null) {
				gettingTrackInfo = true;
				pendingTrackInfoItem = (AudioItem) pa;
			}

			// Track info values
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			refreshSpinnerActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_FLAG);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_FLAG);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null){
            // Only a fresh start reads the auto-play extra, so recreation does not replay the
            // track.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayOnResume = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no second request is sent and only the spinner is restored.
        if(!Radio78097_PlaylistManager.isLoadingOrExpanding(this)){

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78097_track_types,
                    R.array.Radio78097_track_files);

            if(playlistExpandable){ // Invoke the playlist manager to load or expand the playlist
                needRefreshAction = true;

                boolean gettingInfo = (showingTrackInfo || gettingTrackInfo);
                // Sent as MAX_AGE_MILLISECS: 0 when an info dialog is being restored, otherwise
                // 86,400,000 ms, which is 24 hours.
                long age = (gettingInfo)
                        ? 0L
                        : 86400000L;
                startPlaylistLoad(age);
            }

            else { // Create the playlist immediately from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Builds the path Radio78097/radio_playlist_9; expandPlaylist uses the same
                // literal path, so both produce lists with matching path and id.
                int version = 9;
                builder.path = "Radio78097/radio_playlist_" + version;

                builder = builder.loadResources(
                        this,
                        R.array.Radio78097_track_files,
                        R.array.Radio78097_track_titles,
                        R.array.Radio78097_track_descriptions,
                        R.array.Radio78097_track_types
                );

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, as in expandPlaylist.
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else {

            // After recreation these flags were already restored from the Bundle; only a fresh
            // start recomputes them.
            if(savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78097_track_types,
                        R.array.Radio78097_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio78097_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
		}

		// Route the volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null){
			lastRotation = display.getRotation();
		}

        // -1 makes applyToolbarColors read the colors from the toolbar theme.
        applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO inflates audio_track_info and keeps its view in trackInfoView for
		// onPrepareDialog to fill; DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog
		// whose cancel stops the fetch.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancel removes the dialog and clears the pending item only when a task
					// exists.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is either pinned as an always-visible action with its icon or removed from the
		// menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Refresh is kept only when needRefreshAction is set; a spinner requested before the menu
		// existed is started now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerActive) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Extra keys read from the launching intent in onCreate.
	 */
	public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    public static final String FROM_NOTIFICATION = "fromNotification";

    // For restoring instance data on a configuration change
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * This key and the following ones are Bundle keys shared by onSaveInstanceState and onCreate;
	 * renaming one on a single side loses that value on recreation.
	 */
	private static final String LAST_BAD_SBC_HTML = "LastBad7Html";
	static final String DIALOG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String START_PROGRESS_WHEN_ACTION_READY_FLAG = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_FLAG = "NeedRefreshAction";

	static final String STATUS_TEXT_KEY = "StatusText";

    static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm, with pendingPermissionTrack holding the
     * playlist position; both are -1 when nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/**
     * Connects with the AudioService and hands it this activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's reference. If the service already holds a
            // non-empty list matching this one, the activity adopts the service's instance so both
            // share one object; otherwise the service is given this list. A pending auto-play
            // track, or auto-play from the start, runs last.
            ServiceBinder binding = (ServiceBinder)binder;
			audioService = (AudioService)binding.reference.get();
            serviceConnected = true;

            isStreamingOnly();
            updatePlaybackUi();

            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused){
                startBlinking();
            }

            if(playlist != null && audioService != null){
                Playlist plBackground = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so the service is handed this
                // one.
                if(plBackground != null && plBackground.size() != 0){
                    if(playlist.isSamePlaylist(plBackground)){
                        playlist = plBackground;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setResumePending(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if(pa != null){
                            pa.setPlaylist(plBackground);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setResumePending(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // autoPlayTrack takes precedence over autoPlayOnResume; both are cleared so the
                // start happens only once.
                if(autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnResume = false;
                    return;
                }
                if(autoPlayOnResume){
                    playTrack(0);
                    autoPlayOnResume = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

	// For disengaging from AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// After binding, the cache service switches to audio_cache.dat and merges
			// Radio78097_cache.dat into it.
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.reference.get();
			audioCacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio78097_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheServiceHelper = null;
			isCacheSyncEnabled();
		}
	};
	
	private AudioService audioService;

	@Override
	public void onDestroy() {
        // An info fetch is cancelled so its callback cannot open dialogs on a destroyed activity,
        // then the service reference is dropped.
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
			trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case sets handled; false lets the base class see the item too.
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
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
			String text = "";
			// Share prefers what the service is playing: its now-playing text wrapped in
			// listening_to, plus the current item's address when shareable. Without a service
			// track, the playlist's current item is used, and with neither, the station label.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = (text.length() == 0)
					? getString(R.string.listening_to, StationNames.getLabel(this, toolbarThemeIndex))
					: text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}

		// The shuffle cases apply the mode but report unhandled, so the base class also receives
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

	@Override
	public void onPause() {
		// Scroll position, player state and current index are saved on every pause.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows track_has_no_title instead.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// Posting waits until the scroll view has laid out the
									// description, so scrollTo has content height to scroll
									// within.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams are queried with StreamInfoTask2 for server metadata; other items use
			// AssetInfoTask for packaged assets or StreamInfoTask for uris.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri whose last fetch came back empty is not queried again; the dialog
					// opens at once with empty metadata.
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.OnCompleteListener() {
							@Override
							public void taskComplete(StreamMetadata metadata) {
								// Comparing by identity with the empty instance records this uri
								// as bad for the next request.
								if (metadata == StreamMetadata.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				this.pendingTrackInfoItem = item;
				InfoCallback listener = new InfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// The title is the playlist title; the tags are empty when the file could
						// not be read. The dialog changes are posted to the UI-thread handler.
						trackInfoTitle = item.title;
						// A null info leaves album, artist and year empty.
						trackInfoAlbum = (info != null) ? info.album : "";
						trackInfoArtist = (info != null) ? info.artist : "";
						trackInfoYear = (info != null) ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						// handler was created on the UI thread with the activity, so the dialog
						// swap runs there whatever thread delivers the callback.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						// Asset paths get the playlist folder as prefix when one is set; folder
						// radio and file a.mp3 give radio/a.mp3.
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask uriTask = new StreamInfoTask(listener);
				trackInfoTask = uriTask;
				uriTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item, such as after a restore with nothing to fetch: the progress dialog
			// is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, returning to the activity rechecks the manager's stored status:
		// EXPANDED starts a new expansion, SAVED a load with a 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio78097_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks a configuration change in progress; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Mirrors the keys read in onCreate. The scroll offset is read live from the dialog's
		// scroll view only while the dialog is showing, otherwise the last stored value is kept
		// out of the Bundle.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_SBC_HTML, lastBadHtml);
		outState.putBoolean(DIALOG_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_FLAG, refreshSpinnerActive);
		outState.putBoolean(NEED_REFRESH_ACTION_FLAG, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		// Binds once per start, registers three local receivers only if not already registered,
		// and refreshes controls from the service.
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			// The START intent is used only for binding; bindService with BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		// Undoes onStart: an expandable list is saved unless the manager is already saving or
		// expanding, the sync task is cancelled, the service unbound and the receivers
		// unregistered. Cached title and seek bar views are dropped so they are looked up again.
		super.onStop();
		if (playlistExpandable && !Radio78097_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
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
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		if (blinkTimer != null) {
			blinkTimer.stop();
			// The blink may have left the time hidden, so it is forced visible.
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the text of the one on screen instead of
        // queuing behind it.
        if(msg == null || msg.length() == 0){
            return;
        }
		if(toast == null){
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
		if(toast != null){
			toast.setText(msg);
			toast.show();
		}
	}

    private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// Precedence: stored PLAYLIST_MODE, then the local playlist's order, then the service's,
		// else SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			String saved = prefs.getString("PLAYLIST_MODE", null);
			if (saved != null) {
				mode = Playlist.ShuffleMode.valueOf(saved);
			}
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playOrder;
			}
			else if (audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static boolean isDownloadEnabled() {
		return false;
	}

	private static boolean isStreamingOnly() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static String formatTime(int position) {
		// Delegates to TimeFormatter; -1 is not special-cased here, so callers replace it with
		// 0:00 themselves.
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the "listening to" text for an item from its title, its details
	 * and, for remote items, its address.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		// A null item yields the listening_to text with an empty argument.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details join the non-empty artist, album and year with commas; title Song,
				// artist A and year 1999 give Song (A, 1999).
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder details = new StringBuilder();
					if (hasArtist) {
						details.append(artist);
					}
					if (hasAlbum) {
						if (details.length() > 0) {
							details.append(", ");
						}
						details.append(album);
					}
					if (hasYear) {
						if (details.length() > 0) {
							details.append(", ");
						}
						details.append(year);
					}
					title = title + " (" + details + ")";
				}
				// A shareable uri is appended after a space.
				text = item.hasShareableUri()
						? ((title.length() > 0) ? title + " " : title) + item.uri
						: title;
			}
			else {
				// With no title the uri alone is used; with neither, the argument stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private void startPlaylistLoad(long maxAge) {
		// Asks the manager to load Radio78097_playlist.json with the given max age in
		// milliseconds; PlaylistManagerReceiver handles the resulting broadcasts.
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.LOAD", null, this,
				Radio78097_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78097_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Fetch state is cleared at once; the swap from progress dialog to filled info dialog runs
		// on the UI thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		// With real metadata the server title goes below the item title after a blank line, and
		// the status block lists online state, current and unique listeners, peak, max and
		// bitrate, one per line; status 0 reads as offline. Artist, album and year are cleared in
		// both branches.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getServerTitle().length() > 0)
					? item.title + separator + separator + metadata.getServerTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString((metadata.status != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the
		// service's path for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Makes the playing service use the given playlist, keeping the current
	 * track when the service is already playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist plAdapter) {
		// If the service holds a different playlist that also fails isSamePlaylist, the method returns
		// and the service keeps playing its own list. For a matching list, the service's current
		// item is found in the new list by item and then by uri. The index stays unchanged when
		// neither is found.
		if (audioService != null && plAdapter != null) {
			Playlist plCurrent = audioService.getPlaylist();
			if (plCurrent != null) {
				Playlist.prepare();
				// isEqualTo compares with the playlist field, which every caller here passes as
				// plAdapter, so the index search runs only when the service holds a different
				// instance or contents.
				if (!plCurrent.isEqualTo(playlist)) {
					if (!plCurrent.isSamePlaylist(plAdapter)) {
						return;
					}
					// The service's own index is tried first; a service at index 3 whose item is
					// also at 3 in the new list keeps 3, but if the new list has that item at 5,
					// indexOf, then indexOfUri, finds 5.
					int iAdapter = plCurrent.getCurrentIndex();
					if (iAdapter == -1
							|| !AudioItem.areSameItem(plAdapter.getItem(iAdapter), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							iAdapter = plAdapter.indexOf(currentItem);
							if (iAdapter == -1) {
								iAdapter = plAdapter.indexOfUri(currentItem.uri);
							}
						}
						else {
							iAdapter = -1;
						}
					}
					if (plAdapter.isValidIndex(iAdapter)) {
						plAdapter.setCurrentIndex(iAdapter);
					}
				}
				// The new list copies the service's playback state so rows render it.
				plAdapter.playerState = audioService.getState();
			}
			// Also reached when plCurrent is null, so a service with no list receives this one.
			audioService.setPlaylist(plAdapter);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	private void applyToolbarColors(int color) {
		// -1 means take the foreground color from the toolbar theme; if the theme attribute is
		// missing, the previous toolbarColor stays. toolbarTextColor is the theme's background
		// color with toolbarColor as fallback, while the icons and texts below all use
		// toolbarColor.
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColor = color;
			}
		}
		else {
			toolbarColor = color;
		}
		toolbarTextColor = toolbarColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

    private void setAsRingtone(int position, int type) {
		// Checks in order: storage mounted, playlist present, valid position, not a live stream,
		// and a phone for the ringtone type; each failure shows a toast and stops. The item and
		// playlist folder go to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
    }

    private void setTimeText(String s){
        // The time view is looked up on first use and cached until onStop.
        if(timeCurrentView == null){
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null){
            timeCurrentView.setText(s);
        }
    }

	private void playTrack(int position) {
		// Sets the local current index first, then reads the item from the adapter; without an
		// item or a service nothing is sent. After PLAY, an unbound activity binds with the same
		// intent, while a bound one refreshes controls at once.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setResumePending(false);
			Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", position);
			startService(playIntent);
			// updatePlaybackUi writes the title only while this view is null, so clearing it makes
			// the new now-playing text appear.
			trackTitleView = null;
			if (!serviceConnected) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

    private void setTrackTitle(String s) {
        // statusText keeps the text even without a view, so onSaveInstanceState can store it.
        statusText = s;
        if(trackTitleView == null){
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null){
            trackTitleView.setText(s);
        }
    }

	private String getRingtoneTypeName(int type) {
		int stringId;
		switch (type) {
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
			// Types other than the three RingtoneManager constants throw IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built without the resource arrays, carrying this
		// activity's path, id and modes, then asks it to fill the list from the four arrays and
		// save it to Radio78097_playlist.json. PLAYLIST_EXPANDED or ERROR hides the spinner shown
		// here.
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio78097_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio78097/radio_playlist_9";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.playOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio78097_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio78097_track_files);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio78097_track_titles);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio78097_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio78097_track_types);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78097_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshList() {
		// Creates the adapter the first time and later only swaps its playlist, then scrolls to
		// the saved row. Auto-play starts only if the service is stopped, or paused on another
		// list; && binds tighter than ||, so a stopped service plays whichever list it held.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio78097));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayOnResume) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayOnResume = false;
		}
	}

	private SharedPreferences getSettingsPrefs() {
		// Playback preferences live in a named file, apart from the activity's getPreferences file
		// used for list state.
		return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
	}

	private void restoreListPosition() {
		// Scrolls to the row saved by saveListState, or 0 when none is stored.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, stored as 0.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private boolean isPlayingThisPlaylist(){
		// Matches by isSamePlaylist, so an equivalent list in another object counts as this
		// playlist.
		boolean isPlayingThisPlaylist = (audioService != null
				&& playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlayingThisPlaylist;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for write-settings access, so true is returned.
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, a device without a voice
		// radio, does not.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		// True here means the spinner is pending until onCreateOptionsMenu finds the menu item.
		refreshSpinnerActive = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	private void updatePlaybackUi() {
		// Only touches controls when the service plays this list. The title is set only if the
		// title view has not been looked up yet, and the updater is removed before posting so
		// exactly one progress loop is queued.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The manager reads the list from its static current-playlist slot, so the slot is set
		// before the SAVE intent goes out.
		Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78097.PlaylistManager.action.SAVE", null, this,
				Radio78097_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78097_playlist.json");
		Radio78097_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Stopping also forces the time view visible, since the blink may have left it hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; with none, only the time text is reset.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

    /**
     * Reconciles cache records with the playlist and storage in the background; owner must be set
     * before execute because every access goes through it. It returns true when any record
     * changed, which makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Radio78097 owner;

        @Override
        protected Object doInBackground(final Object... params) {
			boolean onWifi;
			boolean networkConnected;
			boolean currentTrack;
			boolean playingThisSong;
			boolean syncgronized;
			CacheItem.CacheState cacheState;
			CacheItem cacheItem;

            syncgronized = false;
            // Needs both a playlist and a bound cache service; otherwise nothing changes and false
            // is returned.
            if (owner.playlist != null && owner.audioCacheService != null) {

                networkConnected = NetworkState.canUseExternalCache();
				onWifi = NetworkState.canDownload();

                if(owner.audioService != null){
                    playingThisSong = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = (playingThisSong)
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    for(int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++){
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null){
                            String key = item.uri;
                            currentTrack = item.isSameItem(currentItem);

                            // Detect files removed from storage outside the app
                            if(owner.audioCacheService.hasItem(key)){
                                cacheItem = owner.audioCacheService.getCacheItem(key);
                                if(cacheItem.inExternalCache) {
                                    if(!(networkConnected && owner.cacheFileExists(cacheItem.externalFileName))){
                                        owner.audioCacheService.setItemFlag(key, false);
                                        syncgronized = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    if(networkConnected && owner.cacheFileExists(cacheItem.externalFileName)){
										owner.audioCacheService.setItemFlag(key, true);
                                    }
									else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    syncgronized = true;
                                }

                                cacheState = cacheItem.state;
                                // On a download-capable network, queued eligible items start
                                // downloading; records left PLAYING or STREAMING for anything but
                                // the service's current track go to STOPPED.
                                if(onWifi && cacheState == CacheItem.CacheState.QUEUED){
                                    if(item.isCacheable() && !item.type.isLiveStream()){
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                }
								else if((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisSong || !currentTrack))
								{
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    syncgronized = true;
                                }
                            }

                            // Detect changes in playback status
                            if(playingThisSong && currentTrack){
                                CacheItem.CacheState playState;
                                if(owner.audioService.isPlaying()){
                                    playState = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                }
								else {
                                    if(!owner.audioService.isPaused()){
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(key, playState);
                                syncgronized = true;
                            }
                        }
                    }
                }
				else {
                    // Without a service, only the external-flag and DOWNLOADED checks run.
                    for(int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++){
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null){
                            String key = item.uri;
                            if(owner.audioCacheService.hasItem(key)){
                                cacheItem = owner.audioCacheService.getCacheItem(key);
                                if(cacheItem.inExternalCache) {
                                    if(networkConnected && owner.cacheFileExists(cacheItem.externalFileName)){
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(key, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED){
                                        continue;
                                    }
                                    if(networkConnected && owner.cacheFileExists(cacheItem.externalFileName)){
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                syncgronized = true;
                            }
                        }
                    }
                }
            }
			else if(owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return syncgronized;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUi = (Boolean)result;
            // A cancelled task never redraws, even when it changed records before cancellation.
            if(!isCancelled() && updateUi && owner.recyclerView != null){
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private boolean isNewBadHtml(String urlHtml) {
		// False for null or for the last uri that gave empty metadata.
		return (urlHtml != null && !urlHtml.equals(lastBadHtml));
    }

    private void updatePlayPauseButtons(boolean playing){

        // Exactly one of play and pause shows: pause only when playing is true and the service
        // holds this list.
        boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            if(isPlayingThisPlaylist){
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(isPlayingThisPlaylist){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint(){ }


    @Override
    protected boolean isToolbarEnabled() { return true; }

}
