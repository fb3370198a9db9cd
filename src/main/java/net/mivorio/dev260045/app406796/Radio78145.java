/*
 * Presents a list of radio tracks, keeps it in step with a bound AudioService, and drives playback
 * by sending that service action intents. The playlist is either built at once from resource
 * arrays or, when those arrays call for expansion, loaded and expanded by
 * Radio78145_PlaylistManager; its results arrive as local broadcasts and replace the playlist
 * field. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service events are only handled between those calls. Context menus open a
 * track info dialog filled by background lookup tasks, or run a settings and storage permission
 * chain before SetRingtoneService installs a track as a sound.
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
 * The activity is its own click listener for the playback buttons and is handed to PlaylistAdapter
 * as both item-click and context-menu listener. A tap on a row arrives in onItemSelected; a long
 * press goes through populateContextMenu and then onContextItemSelected.
 */
public class Radio78145
  extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstRun = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentChecker appHelper =
          new MivorioActivity.ParentChecker();

  /** This activity might show the Track Info dialog */
  static final int DIALOG_TRACK_INFO = 2;

  /** This activity might show the Getting Track Info dialog */
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * These three codes serve as the pending permission type, as the request code passed to
   * requestPermissions and as the key onRequestPermissionsResult switches on. They must stay
   * distinct from each other and from the request code 50 that requestWriteSettings uses for the
   * system settings screen.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
  private static final int REQUEST_PERMISSION_ALARM = 3;

  /** Background color of the music controls taken from the toolbar swatch */
  private int toolbarColor;

  /** The text shown in the track title line */
  private String statusText;

  /** This activity can send Intents to the audio service */
  private AudioService audioService;

  /** This activity can receive events back from the audio service */
  private AudioServiceReceiver audioReceiver;

  /** This activity can be linked to the audio cache service for downloads */
  private boolean cacheBound;

  /** This activity can send Intents to the cache service */
  private AudioCacheService cacheService;

  /**
   * Registered in onStart only while null, then unregistered and set back to null in onStop, so a
   * non-null value means the receiver is currently registered.
   */
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Follows the same register-in-onStart, clear-in-onStop rule; it receives the load, expand, save
   * and error results of the playlist manager.
   */
  private PlaylistManagerReceiver playlistReceiver;

  /* Broadcast manager to receive internal messages */
  private LocalBroadcastManager broadcastManager;

  /**
   * Cancelled and cleared in onStop so a scan does not outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;

  /** This activity might show the Track Info dialog */
  View trackInfoView;
  /**
   * Vertical scroll of the track info dialog: captured in onSaveInstanceState while the dialog
   * shows, restored in onCreate, applied in onPrepareDialog, and reset to 0 for each new dialog by
   * showTrackInfo.
   */
  int trackInfoScrollY;
  /**
   * The track info strings are filled by showTrackInfo and survive recreation through the saved
   * instance state; onPrepareDialog hides a dialog section whenever its string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /** This activity might show the Getting Track Info dialog */
  AudioItem pendingItem;
  /**
   * The lookup running for pendingItem. It is cancelled when the progress dialog is cancelled or
   * the activity is destroyed, and cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * A live stream whose uri equals this value skips the network lookup and shows empty metadata;
   * the value is saved and restored under the LastBad7Html key.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays say the playlist needs expanding by the playlist manager. It
   * decides whether onStop saves the playlist and whether onRestart refreshes it, and it is kept
   * across recreation.
   */
  private boolean playlistExpandable;

  /** Start playback at the first track once the service is connected */
  private boolean autoPlayPending;

  /**
   * Set when the framework asks for a retained non-configuration instance and cleared again on
   * every pause.
   */
  private boolean retainingInstance;

  /** The recycler view for the list of audio tracks */
  protected RecyclerView recyclerView;

  /** Layout manager helper class for the list */
  protected LinearLayoutManager layoutManager;

  /** The action bar item to start refreshing items */
  private MenuItem refreshMenuItem;

  /** Start refreshing items as soon as the action bar item is available */
  private boolean progressWhenReady;

  /** This activity requires the Refresh option in the action bar */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog is up; OK or cancel clears it. onCreate reads the saved value
   * and, when it was set, reloads the playlist with a zero age limit.
   */
  boolean showingTrackInfo;

  /**
   * The activity's playlist. When the service already holds the same list, onServiceConnected
   * replaces this with the service's own instance so both sides act on one object.
   */
  Playlist playlist;

  private PlaylistLoader trackLoader;

  /* For seeking through the audio */
  private SeekBar seekBar;

  /* To hold the current position string */
  private TextView timeCurrentView;

  /**
   * Cached views are looked up lazily. playTrack and onStop null trackTitleView so the next
   * updateNowPlaying re-reads the now playing text into a freshly looked up view.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not yet looked up; onCreate fills it from StationNames.getLabelId, and both share
   * actions pass it to StationNames.getLabel for their fallback text.
   */
  int listItemColor = -1;

  /**
   * A permission request in flight: which sound type and which track index. -1 means nothing is
   * pending, and each outcome (grant, denial, dialog cancel, settings screen refusal) resets both
   * to -1.
   */
  private int pendingPermission = -1;
  private int pendingTrack = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerMode playbackType = PlayerMode.STREAM;

  /** To hold a toast within this activity */
  private Toast toast = null;

  /** Some controls are shown in accent color */
  private int accentColor = 0xdfffffff;

  /** Some secondary buttons are shown in a different color */
  private int secondaryColor = 0xdfffffff;

  /**
   * serviceBound is true from onServiceConnected until onStop or a disconnect; bindRequested stops
   * onStart from binding a second time while a bind is still in progress. onStop resets both
   * together.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * These flags gate the context menu entries and their handlers. As initialised here and never
   * reassigned in this class, only sharing is enabled, so the ringtone, notification and alarm
   * entries are not added to the menu.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareInActionBar = true;

  /**
   * Phase of the blink: the next tick shows the time view when true and hides it when false, then
   * flips the flag.
   */
  private boolean blinkState = false;

  /**
   * Created with the activity, so runnables that the lookup callbacks post to it run on the thread
   * that created the activity.
   */
  private final Handler handler = new Handler();

  /** Current rotation of the display */
  private int displayRotation = -1;

  /** The requested activity might be an AutoPlayTrack type intent */
  private int autoPlayTrack = -1;

  /**
   * Handle service binding to the playback service.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
          // The binder wraps a reference to the service; the later checks test audioService again
          // because the reference can yield null.
          audioService = (AudioService)((ServiceBinder)binder).reference.get();
          serviceBound = true;

          hasTimeDisplay();
          updateNowPlaying();

          // A paused service playing this list gets its elapsed time blinking, the same as after a
          // Paused broadcast.
          if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused)
          {
              // Resume blinking when we switch to this track
              startBlinking();
          }

          // Reconciles the two playlists. A non-empty service list with the same identity wins, so
          // the activity adopts the service's instance with its current index and state;
          // otherwise, including when the service list is empty or null, the activity's list is
          // pushed to the service.
          if (playlist != null && audioService != null)
          {
              Playlist servicePlaylist = audioService.getPlaylist();
              if (servicePlaylist != null && servicePlaylist.size() != 0)
              {
                  if (playlist.isSamePlaylist(servicePlaylist))
                  {
                      playlist = servicePlaylist;

                      audioService.playerType = 3;
                      audioService.setResumePending(useAudioCache());
                      useAudioCache();

                      // Show the new text values in the list
                      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                      // The adapter is pointed at the adopted instance so rows show the service's
                      // current track and state.
                      if (adapter != null)
                          adapter.setPlaylist(servicePlaylist);
                  }
              }
              else
              {
                  // Copy the playlist built in this class to the audio service
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
                  audioService.setResumePending(useAudioCache());
              }

              useAudioCache();

              // An explicit AutoPlayTrack wins over autoPlayPending. Both are cleared so
              // refreshPlaylistAdapter does not start the same playback a second time.
              if (autoPlayTrack >= 0)
              {
                  // Start playback at the requested track
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
                  return;
              }

              if (autoPlayPending)
              {
                  // Start playback at the first track
                  playTrack(0);
                  autoPlayPending = false;
              }
          }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
          // Only the flag is cleared; audioService keeps its last reference.
          serviceBound = false;
      }
  };

  /**
   * Handle service binding to the cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
          // The shared cache file is switched to before this activity's own cache file is merged
          // into it; the merge works on whichever file is current.
          cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
          cacheBound = true;

          cacheService.switchFile("audio_cache.dat");
          cacheService.mergeCacheFile("Radio78145_cache.dat");
          useAudioCache();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
          // Losing the cache service also drops the track loader.
          cacheBound = false;
          trackLoader = null;
          useAudioCache();
      }
  };

  /**
   * Each run of the blink controller flips the elapsed time view between visible and invisible.
   * stopBlinking and onStop force it visible afterwards because the timer can stop in the hidden
   * phase.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable()
  {
      @Override
      public final void run()
      {
          // Flip between on and off state
          if (timeCurrentView != null)
          {
              if (blinkState)
                  timeCurrentView.setVisibility(View.VISIBLE);
              else
                  timeCurrentView.setVisibility(View.INVISIBLE);

              blinkState = !blinkState;
          }
      }
  });

  /** This activity uses a timer to keep the progress position up to date */
  private Runnable progressUpdater = new Runnable()
  {
      // Runs once per second while the service is playing, rescheduling itself at the end; when
      // playback is no longer playing the chain simply ends. A position of -1 means no position
      // and is shown as 0:00.
      @Override
      public final void run()
      {
          if (audioService != null)
          {
              if (seekBar != null)
              {
                  int currentPosition = audioService.getPosition();
                  if (currentPosition != -1)
                  {
                      seekBar.setProgress(currentPosition);
                      setTimeText(formatTime(currentPosition));
                  }
                  else
                  {
                      seekBar.setProgress(currentPosition);
                      setTimeText("0:00");
                  }

                  // The chain is reposted on the seek bar when there is one and on the time view
                  // otherwise; updateNowPlaying and onStop remove it from the time view.
                  if (audioService.isPlaying())
                      seekBar.postDelayed(progressUpdater, 1000L);

                  return;
              }

              hasTimeDisplay();

              int currentPosition = audioService.getPosition();
              if (currentPosition != -1)
                  setTimeText(formatTime(currentPosition));
              else
                  setTimeText("0:00");

              if (audioService.isPlaying())
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
      }
  };

  /**
   * Builds share text for one item: the title, then a bracket of whichever of artist, album and
   * year are non-empty joined by commas, then the uri after a space when it is shareable. Title
   * Morning, artist Band, no album and year 1999, with no shareable uri, give Morning (Band,
   * 1999). Without a title the message is the uri alone, shareable or not. The result always
   * passes through the listening_to format, even for a null item.
   */
  private String describeTrack(AudioItem item)
  {
      String message = "";

      if (item != null)
      {
          String title = item.title;
          if (title != null && title.length() > 0)
          {
              message = title;
              String artist = item.artist;
              String album = item.album;
              String year = item.year;

              // Empty strings count as missing, the same as null.
              boolean hasArtist = (artist != null && artist.length() > 0);
              boolean hasAlbum = (album != null && album.length() > 0);
              boolean hasYear = (year != null && year.length() > 0);

              if (hasArtist || hasAlbum || hasYear)
              {
                  message += " (";

                  if (hasArtist)
                  {
                      message += artist;

                      if (hasAlbum)
                          message += ", " + album;

                      if (hasYear)
                          message += ", " + year;
                  }
                  else if (hasAlbum)
                  {
                      message += album;

                      if (hasYear)
                          message += ", " + year;
                  }
                  else if (hasYear)
                  {
                      message += year;
                  }

                  message += ")";
              }

              if (item.hasShareableUri())
              {
                  if (message.length() > 0)
                      message += " " + item.uri;

                  else
                      message = item.uri;
              }
          }
          else
          {
              // An item with neither title nor uri leaves the message empty.
              String uri = item.uri;
              if (uri != null && uri.length() > 0)
                  message = item.uri;
          }
      }

      return getString(R.string.listening_to, message);
  }

  /**
   * Records the type and track first so the rationale dialog, onRequestPermissionsResult and
   * onActivityResult can all find them. With storage permission already granted the sound is set
   * at once and the pending pair cleared; otherwise the permission is requested, after a rationale
   * dialog when the platform says one is due.
   */
  private void setWithPermission(int type, int track)
  {
      pendingPermission = type;
      pendingTrack = track;

      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
          // We already have permission
          switch (type)
          {
              case REQUEST_PERMISSION_RINGTONE:
                  setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                  break;

              case REQUEST_PERMISSION_NOTIFICATION:
                  setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                  break;

              case REQUEST_PERMISSION_ALARM:
                  setRingtone(track, RingtoneManager.TYPE_ALARM);
                  break;

              default:
                  break;
          }

          // Nothing is outstanding once the sound has been handed off.
          pendingPermission = -1;
          pendingTrack = -1;

          return;
      }

      if (ActivityCompat.shouldShowRequestPermissionRationale(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
          // Explain why the permission is needed, then make the request
          String message = getString(R.string.file_save_permission_request);

          DialogInterface.OnClickListener listener =
                  new DialogInterface.OnClickListener()
                  {
                      @Override
                      public void onClick(DialogInterface dialog, int which)
                      {
                          switch (which)
                          {
                              // Only OK makes the request, using the stored type as the request
                              // code; Cancel shares this listener and abandons the pending pair.
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(
                                          Radio78145.this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          pendingPermission);
                                  break;

                              default:
                                  pendingPermission = -1;
                                  pendingTrack = -1;
                                  break;
                          }
                      }
                  };

          // Dismissing with back or by touching outside counts as a refusal.
          DialogInterface.OnCancelListener cancelListener =
                  new DialogInterface.OnCancelListener()
                  {
                      @Override
                      public void onCancel(DialogInterface dialog)
                      {
                          pendingPermission = -1;
                          pendingTrack = -1;
                      }
                  };

          showChoiceDialog(message, listener, cancelListener);
      }
      else
      {
          // We can make the request without a rationale
          ActivityCompat.requestPermissions(
                  this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
  }

  /**
   * Load the playlist by starting the manager service.
   *
   * @param maxAgeMillis no action if saved less than this many milliseconds ago
   */
  private void loadPlaylist(long maxAgeMillis)
  {
      // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
      // PlaylistManagerReceiver turns into a new playlist or an expand request. Callers pass one
      // day, 1000 × 60 × 60 × 24 = 86,400,000 ms, for a routine load and 0 when the list must be
      // reloaded at once.
      Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.action.LOAD", null,
              this, Radio78145_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78145_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button code; backing out
   * of the dialog reaches only the cancel listener.
   */
  protected void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
  DialogInterface.OnCancelListener cancelListener)
  {
      AlertDialog.Builder builder =
              new AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      builder.setOnCancelListener(cancelListener);
      builder.create().show();
  }

  /**
   * Receives a finished lookup's result. infoTask and pendingItem are cleared first so a later
   * save does not record the item as still pending and a dialog cancel has no task to stop; the
   * dialog work is then posted to the handler so it runs on the activity's thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
      infoTask = null;
      pendingItem = null;

      if (handler == null)
          return;

      handler.post(new Runnable()
      {
          @Override
          public void run()
          {
              // The progress dialog is removed, not just dismissed, so the next lookup builds a
              // fresh one.
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              String shoutcast;

              // The empty sentinel is compared by identity, so only a real lookup result fills the
              // listener block.
              if (metadata != null && metadata != StreamMetadata.empty())
              {
                  String newLine = System.getProperty("line.separator");

                  // A server title is appended after a blank line: track Jazz with server title
                  // Live Now shows as Jazz, an empty line, then Live Now.
                  if (metadata.getServerTitle().length() > 0)
                      trackInfoTitle = item.title + newLine + newLine + metadata.getServerTitle();
                  else
                      trackInfoTitle = item.title;

                  // The online/offline line depends only on whether status is non-zero.
                  // Artist, album and year are cleared below, so only the title, the listener
                  // block and the description sections show.
                  shoutcast =
                          (metadata.status != 0 ?
                          getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                          newLine + getString(
                                  R.string.metadata_current_listeners, metadata.currentListeners,
                                  metadata.uniqueListeners) + newLine +
                          getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                          newLine +
                          getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                          getString(R.string.metadata_bitrate, metadata.bitrate);
              }
              else
              {
                  trackInfoTitle = item.title;
                  shoutcast = "";
              }

              trackInfoShoutcast = shoutcast;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              // Every new dialog starts scrolled to the top.
              trackInfoScrollY = 0;

              // The flag is set before showDialog because onPrepareDialog fills the views only
              // while it is true.
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);

              hasNewHtml(item.uri);
          }
      });
  }

  /**
   * Applies the order to the activity's and the service's playlists, which may be the same object,
   * then stores its name under PLAYLIST_MODE, the first place currentShuffleMode looks. commit
   * writes synchronously, so the very next read sees the new value. A null or empty message shows
   * no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
      if (playlist != null)
          playlist.playOrder = shuffleMode;

      Playlist servicePlaylist;
      if (audioService != null)
          servicePlaylist = audioService.getPlaylist();
      else
          servicePlaylist = null;

      if (servicePlaylist != null)
          servicePlaylist.playOrder = shuffleMode;

      SharedPreferences preferences = audioPrefs();
      if (preferences != null)
      {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null)
          {
              editor.putString("PLAYLIST_MODE", shuffleMode.name());
              editor.commit();
          }
      }

      if (message != null && message.length() > 0)
          showToast(message);
  }

  /**
   * Sets the mode on the service and on the activity's playlist and stores its name under
   * REPEAT_MODE, which PlaylistManagerReceiver reads back when a saved list is loaded. A null or
   * empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
      if (audioService != null)
          audioService.setRepeatMode(repeatMode);

      if (playlist != null)
          playlist.repeatMode = repeatMode;

      SharedPreferences preferences = audioPrefs();
      if (preferences != null)
      {
          SharedPreferences.Editor editor = preferences.edit();
          if (editor != null)
          {
              editor.putString("REPEAT_MODE", repeatMode.name());
              editor.commit();
          }
      }

      if (message != null && message.length() > 0)
          showToast(message);
  }

  /** Show the pause button only while this playlist is playing */
  private void updatePlayButtons(boolean playbackInProgress)
  {
      // Play and pause are shown as alternatives. Pause appears only while the service is playing
      // this list; if it is busy with another list, this screen still offers Play.
      boolean showPause = playbackInProgress && isPlayingThisPlaylist();

      if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
      {
          if (showPause)
              playButton.setVisibility(View.GONE);
          else
              playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
      {
          if (showPause)
              pauseButton.setVisibility(View.VISIBLE);
          else
              pauseButton.setVisibility(View.GONE);
      }
  }

  /** This layout has no seek bar */
  private static boolean hasSeekBar()
  {
      return false;
  }

  /** True if the uri is not the one that last failed to give track info */
  private boolean hasNewHtml(String uri)
  {
      // A null uri is never new, and while lastBadHtml is null every non-null uri is new.
      return uri != null && !uri.equals(lastBadHtml);
  }

  /** True if the cached file with this name exists */
  private boolean isCachedFileAvailable(String fileName)
  {
      // Needs a bound cache service to resolve the name to a path, then checks the file on disk; a
      // null or empty name gives false.
      return cacheService != null && fileName != null && fileName.length() > 0
              && new File(cacheService.getFilePath(fileName)).exists();
  }

  private static String formatTime(int position)
  {
      return TimeFormatter.format(position);
  }

  /**
   * Stores the pending pair, explains the need, and on OK opens the system write settings screen
   * for this app's package with request code 50. onActivityResult picks up from there, rechecks
   * canWriteSettings and continues into setWithPermission with the stored pair.
   */
  protected void requestWriteSettings(int type, int track)
  {
      pendingPermission = type;
      pendingTrack = track;
      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
              switch (which)
              {
                  case DialogInterface.BUTTON_POSITIVE:
                      {
                          // API 23+
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                          startActivityForResult(intent, 50);
                      }
                      break;

                  default:
                      pendingPermission = -1;
                      pendingTrack = -1;
                      break;
              }
          }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
          @Override
          public void onCancel(DialogInterface dialog)
          {
              pendingPermission = -1;
              pendingTrack = -1;
          }
      };

      showChoiceDialog(message, listener, cancelListener);
  }

  /**
   * One Toast is created on first use and reused, so a new message replaces the text of one still
   * on screen instead of queueing another. Null or empty messages show nothing.
   */
  private void showToast(String message)
  {
      if (message != null && message.length() > 0)
      {
          if (toast == null)
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

          if (toast != null)
          {
              toast.setText(message);
              toast.show();
          }
      }
  }

  /**
   * Copy the playlist to the audio service, keeping the service's current
   * track and playback state when it holds the same list.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
      // Without a service or a new playlist nothing happens.
      if (audioService != null && newPlaylist != null)
      {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null)
          {
              Playlist.prepare();

              // When the service holds a list equal to the activity's current one, the index is
              // left alone and only the running state is copied. When it holds a list of a
              // different identity the method returns without replacing it, so the service keeps
              // its own list.
              if (!servicePlaylist.isEqualTo(playlist))
              {
                  if (!servicePlaylist.isSamePlaylist(newPlaylist))
                      return;

                  // The service's own index is trusted only when it points, in the new list, at the
                  // item the service is actually on. Otherwise the item is looked up in the new
                  // list, first by identity and then by uri. If there is no current item, the index
                  // becomes -1.
                  int index = servicePlaylist.getCurrentIndex();
                  if (index == -1 || !AudioItem.areSameItem(newPlaylist.getItem(index),
                          audioService.getCurrentItem()))
                  {
                      AudioItem item = audioService.getCurrentItem();
                      if (item != null)
                      {
                          // For example, if the service was on index 3 and the new list gained a
                          // track before it, newPlaylist.getItem(3) is a different item, so
                          // indexOf finds it at 4.
                          index = newPlaylist.indexOf(item);
                          if (index == -1)
                              index = newPlaylist.indexOfUri(item.uri);
                      }
                      else
                      {
                          index = -1;
                      }
                  }

                  // An index that is still -1 or out of range leaves the new list's own current
                  // index unchanged.
                  if (newPlaylist.isValidIndex(index))
                      newPlaylist.setCurrentIndex(index);
              }

              // Keep the running state of the service's playlist
              newPlaylist.playerState = audioService.getState();
          }

          // Also reached when the service has no playlist at all, in which case the new list is
          // handed over without any reconciliation.
          audioService.setPlaylist(newPlaylist);
          audioService.playerType = 3;
      }
  }

  /** This layout shows the elapsed time */
  private static boolean hasTimeDisplay()
  {
      return true;
  }

  /**
   * A colour of -1 means no swatch: the accent then comes from the toolbar theme's foreground, and
   * if the theme attribute is missing the accent keeps its previous value. secondaryColor is the
   * theme's background colour with the accent as fallback.
   */
  private void applyToolbarColor(int color)
  {
      if (color == -1)
      {
          int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
          if (styleResId != 0)
          {
              color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, styleResId));
              accentColor = color;
          }
      }
      else
      {
          accentColor = color;
      }

      secondaryColor = accentColor;
      int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (styleResId != 0)
      {
          secondaryColor = ThemeUtils.getBackgroundColor(ThemeUtils.getThemedContext(this, styleResId),
                  accentColor);
      }

      // SRC_IN keeps each icon's shape and replaces its colour with the accent.
      ImageView playImage = (ImageView)findViewById(R.id.play);
      if (playImage != null)
          playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseImage = (ImageView)findViewById(R.id.pause);
      if (pauseImage != null)
          pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      // This local lookup shadows the field, so the cached trackTitleView is not changed here.
      TextView trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
          trackTitleView.setTextColor(accentColor);

      TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
          timeCurrentView.setTextColor(accentColor);

      ImageView stopView = (ImageView)findViewById(R.id.stop);
      if (stopView != null)
          stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for ringtones only, that the device has a phone; the first
   * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
   * playlist folder and the sound type.
   */
  private void setRingtone(int track, int type)
  {
      if (isExternalStorageMounted())
      {
          if (playlist != null)
          {
              AudioItem item;
              if (playlist.isValidIndex(track))
                  item = playlist.getItem(track);
              else
                  item = null;

              if (item != null)
              {
                  if (item.type.isLiveStream())
                  {
                      Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                              Toast.LENGTH_LONG).show();
                      return;
                  }

                  // Notification and alarm sounds skip the phone check; only a ringtone needs
                  // telephony.
                  if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                  {
                      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                      return;
                  }

                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
                  return;
              }

              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              return;
          }

          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
      }

      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the time view up on first use; if the layout has none the text is dropped.
   */
  private void setTimeText(String message)
  {
      if (timeCurrentView == null)
          timeCurrentView = (TextView)findViewById(R.id.time_current);

      if (timeCurrentView != null)
          timeCurrentView.setText(message);
  }

  private static boolean showsNowPlayingText()
  {
      return true;
  }

  /**
   * Moves the local current index even when nothing can be played; the service is driven only when
   * the adapter has an item at the index and a service reference exists. The playlist goes to the
   * service before the PLAY intent so the index refers to this list.
   */
  private void playTrack(int index)
  {
      if (playlist != null)
          playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
      {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setResumePending(false);

          Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
          // startService keeps the service running on its own, independent of this activity's
          // binding.
          startService(intent);

          // Forces updateNowPlaying to re-read the title for the new track.
          trackTitleView = null;

          // If not bound yet, binding with the same intent lets onServiceConnected refresh the
          // screen instead of updateNowPlaying here.
          if (!serviceBound)
          {
              bindRequested = true;
              bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
              return;
          }

          updateNowPlaying();
      }
  }

  private void setTrackTitle(String message)
  {
      // statusText is saved with the instance state and compared against the No Track text by the
      // broadcast handlers.
      statusText = message;

      if (trackTitleView == null)
          trackTitleView = (TextView)findViewById(R.id.track_title);

      if (trackTitleView != null)
          trackTitleView.setText(message);
  }

  /** Audio caching is not used by this activity */
  private static boolean useAudioCache()
  {
      return false;
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other type throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String ringtoneTypeName(int type)
  {
      int nameResId;
      if (type != RingtoneManager.TYPE_ALARM)
      {
          switch (type)
          {
              case RingtoneManager.TYPE_RINGTONE:
                  nameResId = R.string.ringtone;
                  break;

              case RingtoneManager.TYPE_NOTIFICATION:
                  nameResId = R.string.notification_sound;
                  break;

              default:
                  throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
          }
      }
      else
      {
          nameResId = R.string.alarm_sound;
      }

      return getString(nameResId);
  }

  private static Playlist.RepeatMode eventRepeatDefault()
  {
      return Playlist.RepeatMode.OFF;
  }

  private static String eventName()
  {
      // Lowercasing Radio and adding the suffix gives radio_event.
      return "Radio".toLowerCase() + "_event";
  }

  /**
   * Registers a playlist built without any track arrays, carrying this activity's path, id, stored
   * shuffle order and repeat off, as the manager's current playlist, then asks the manager to
   * expand the track arrays into it and save the result to the same file loadPlaylist reads.
   */
  private void expandPlaylist()
  {
      Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio78145_PlaylistManager.class);

      Playlist.PlaylistBuilder builtPlaylist = new Playlist.PlaylistBuilder(this);
      builtPlaylist.path = "Radio78145/radio_playlist_32";
      builtPlaylist.type = Playlist.PlaylistType.AUTOMATIC;
      builtPlaylist.playOrder = currentShuffleMode();
      builtPlaylist.repeatMode = Playlist.RepeatMode.OFF;
      builtPlaylist.id = getClass().getName();
      Radio78145_PlaylistManager.setCurrentPlaylist(builtPlaylist.build());

      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
              R.array.Radio78145_track_files);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Radio78145_track_titles);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Radio78145_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Radio78145_track_types);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78145_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
      // ERROR_EXPANDING, hides it.
      showRefreshSpinner();
  }

  /**
   * Creates the adapter on the first call and afterwards only hands it the new list, then restores
   * the saved scroll position. Pending autoplay starts only when the service is stopped, or paused
   * on a different list; a playing service, or one paused on this list, is left alone.
   */
  private void refreshPlaylistAdapter()
  {
      if (recyclerView == null)
          return;

      if (recyclerView.getAdapter() == null)
      {
          recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                  playlist, R.layout.audio_list_row_radio78145));
      }
      else
      {
          // Refresh the data in the recycler view
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
              adapter.setPlaylist(playlist);
      }

      restoreListScroll();

      if (playlist != null && audioService != null)
      {
          if (autoPlayTrack >= 0)
          {
              boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (audioService.isStopped() ||
                  (audioService.isPaused() && !playingThisPlaylist))
              {
                  // Start playback at the requested track
                  playTrack(autoPlayTrack);
              }
              // autoPlayTrack is cleared whether or not playback started, so it is tried once.
              autoPlayTrack = -1;
          }
          else
          {
              // The autoPlayPending path returns early when nothing is pending, leaving the flag
              // untouched.
              if (!autoPlayPending)
                  return;

              boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
              if (audioService.isStopped() ||
                      (audioService.isPaused() && !playingThisPlaylist))
              {
                  // Start playback at the first track
                  playTrack(0);
              }
          }

          autoPlayPending = false;
      }
  }

  private SharedPreferences audioPrefs()
  {
      // A private preference file under a fixed name holding the shuffle and repeat choices; the
      // list position lives separately in getPreferences.
      return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order of precedence: the stored PLAYLIST_MODE name, then the activity's playlist, then the
   * service, then SEQUENTIAL. An unknown stored name makes valueOf throw IllegalArgumentException.
   */
  Playlist.ShuffleMode currentShuffleMode()
  {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = audioPrefs();
      if (prefs != null)
      {
          String saved = prefs.getString("PLAYLIST_MODE", null);
          if (saved != null)
              shuffleMode = Playlist.ShuffleMode.valueOf(saved);
      }
      if (shuffleMode == null)
      {
          if (playlist != null)
              shuffleMode = playlist.playOrder;

          else if (audioService != null)
              shuffleMode = audioService.getPlayOrder();

          else
              shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
  }

  /**
   * Restore the scroll position of the audio item list
   */
  private void restoreListScroll()
  {
      // With nothing saved the list goes back to the top.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
          int listIndex = preferences.getInt("listIndex", 0);

          if (layoutManager != null)
              layoutManager.scrollToPosition(listIndex);
      }
  }

  /**
   * Save the list position and playback state in preferences.
   */
  private void saveListState()
  {
      // Stores the first fully visible row, or 0 when there is none, for example with an empty
      // list. Player state and current track are written only when a playlist exists, and nothing
      // at all is written without a layout manager.
      if (layoutManager != null)
      {
          int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

          if (listIndex == RecyclerView.NO_POSITION)
              listIndex = 0;

          SharedPreferences preferences = getPreferences(MODE_PRIVATE);
          if (preferences != null)
          {
              SharedPreferences.Editor editor = preferences.edit();
              if (editor != null)
              {
                  editor.putInt("listIndex", listIndex);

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

  private void stopBlinking()
  {
      if (blinkTimer != null && timeCurrentView != null)
      {
          blinkTimer.stop();
          timeCurrentView.setVisibility(View.VISIBLE);
      }
  }

  /** Return true if the audio service holds this activity's playlist */
  private boolean isPlayingThisPlaylist()
  {
      return audioService != null &&
              playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist());
  }

  protected boolean canWriteSettings()
  {
      // Before API level 23 there is no runtime grant for system settings, so writing is treated
      // as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
          return Settings.System.canWrite(this);  // API 23+

      else
          return true;
  }

  /**
   * Rewinds the seek bar, when the layout has one, and resets the time text.
   */
  private void resetProgress()
  {
      if (seekBar == null)
          seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
          seekBar.setProgress(0);

      setTimeText("0:00");
  }

  /** True unless the device reports that it has no phone radio */
  private boolean hasPhone()
  {
      // A missing TelephonyManager is treated as a phone, so only a device that reports no phone
      // type loses the ringtone option.
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
      // Only the fully mounted state counts; read-only or absent storage fails.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Show the refresh spinner, or remember to show it once the action is available */
  private void showRefreshSpinner()
  {
      boolean startWhenReady;
      // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
      // spinner once the refresh item exists; progressWhenReady is also saved across recreation.
      if (refreshMenuItem != null)
      {
          MenuItemCompat.expandActionView(refreshMenuItem);
          startWhenReady = false;
      }
      else
      {
          startWhenReady = true;
      }
      progressWhenReady = startWhenReady;
  }

  /** Hide the refresh spinner if it's showing */
  private void hideRefreshSpinner()
  {
      if (refreshMenuItem != null)
          MenuItemCompat.collapseActionView(refreshMenuItem);
      progressWhenReady = false;
  }

  private void startBlinking()
  {
      if (blinkTimer != null)
          blinkTimer.start();
  }

  /**
   * Acts only while the service holds this list. The title is refreshed only when no view is
   * cached, which is the case after playTrack or onStop.
   */
  private void updateNowPlaying()
  {
      if (audioService != null && isPlayingThisPlaylist())
      {
          if (audioService.hasTrack())
          {
              if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

              int currentPosition = audioService.getPosition();
              setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

              if (audioService.isPlaying() && timeCurrentView != null)
              {
                  // Callbacks are removed before reposting so repeated calls keep a single
                  // once-a-second update chain rather than stacking several.
                  timeCurrentView.removeCallbacks(progressUpdater);
                  timeCurrentView.postDelayed(progressUpdater, 1000L);
              }
          }
          else
          {
              setTimeText("0:00");
          }

          updatePlayButtons(audioService.isPlaying());
      }
  }

  /**
   * The playlist is handed to the manager through its static setter before the SAVE intent starts,
   * because the intent carries only the file name.
   */
  private void savePlaylistState()
  {
      Intent intent = new Intent("net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.action.SAVE", null,
              this, Radio78145_PlaylistManager.class);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78145_playlist.json");
      Radio78145_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
  }

  @Override
  public final void onItemSelected(int trackIndex)
  {
      // A negative index, such as RecyclerView.NO_POSITION, is ignored.
      if (trackIndex < 0)
          return;

      playTrack(trackIndex);

      eventName();
      getActivityTitleForAnalytics();
  }

  /**
   * Item ids carry the track index and group ids the action (1 ringtone, 2 notification, 3 alarm,
   * 4 share, 6 track info), which onContextItemSelected decodes. A null item still gets a generic
   * header and the permitted actions but no track info entry; an invalid index adds nothing.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int trackIndex)
  {
      if (playlist != null && playlist.isValidIndex(trackIndex))
      {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
              menu.setHeaderTitle(item.title);
              menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
          }
          else
          {
              menu.setHeaderTitle(R.string.audio_context_menu_title);
          }

          // The ringtone entry also requires a phone, matching the check setRingtone makes.
          if (ringtoneAllowed && hasPhone())
              menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

          if (notificationAllowed)
              menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

          if (alarmAllowed)
              menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

          if (shareAllowed)
              menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
      return getString(R.string.Radio78145_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
      return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
      return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
      return false;
  }

  @Override
  protected boolean isParentReachable()
  {
      // Delegates to the shared ParentChecker with the material key.
      return appHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
      return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      // Request code 50 is the write settings screen opened by requestWriteSettings. If writing is
      // now allowed and a pair is pending, the flow continues to the storage permission step;
      // otherwise the pending pair is dropped. super runs for every request code.
      if (requestCode == 50)
      {
          // Returning from the write settings screen
          if (canWriteSettings())
          {
              if (pendingPermission != -1 && pendingTrack != -1)
                  setWithPermission(pendingPermission, pendingTrack);
          }
          else
          {
              pendingPermission = -1;
              pendingTrack = -1;
          }
      }

      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
      super.onBackPressed();
  }

  /**
   * Handle buttons on the screen.
   */
  @Override
  public void onClick(View view)
  {
      if (view == null)
          return;

      int id = view.getId();
      // Play pushes the activity's playlist to the service first so the track index refers to this
      // list; without a playlist the index sent is 0.
      if (id == R.id.play)
      {
          if (audioService != null)
          {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;

              Intent playIntent = new Intent(audioService.getActionPlay(), null, this,
                      audioService.getClass());
              playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                      playlist != null ? playlist.getCurrentIndex() : 0);
              playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
              startService(playIntent);

              eventName();
              getActivityTitleForAnalytics();
          }
      }
      else if (id == R.id.pause)
      {
          // Pause and stop need only a service reference and reach the service whatever list it
          // holds.
          if (audioService != null)
              startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
          if (audioService != null)
              startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
          // When the service holds this list it moves to the previous track itself; otherwise only
          // the local current index moves and the list redraws, without starting playback.
          if (isPlayingThisPlaylist())
          {
              startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
              return;
          }

          if (playlist != null)
          {
              playlist.moveToPrevious();

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                  adapter.notifyDataSetChanged();
          }
          else
          {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      }
      else if (id == R.id.next)
      {
          // Next follows the same rule as previous, with a manual advance reason for the local
          // move.
          if (isPlayingThisPlaylist())
          {
              startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
              return;
          }

          if (playlist != null)
          {
              playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                  adapter.notifyDataSetChanged();
          }
          else
          {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      }
      else if (id == R.id.indicator_shuffle)
      {
          // Toggles from currentShuffleMode, so the stored preference, not the playlist field,
          // decides the current state.
          if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));

          else
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
          // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
          Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
          if (repeatMode == Playlist.RepeatMode.OFF)
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                      getString(R.string.repeating_current_song));

          else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                      getString(R.string.repeating_all_songs));

          else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
              setRepeatMode(Playlist.RepeatMode.OFF,
                      getString(R.string.repeat_is_off));
      }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
      // The item id is the track index set by populateContextMenu; -1 marks an item without one
      // and goes to the parent.
      int trackIndex = item.getItemId();
      if (trackIndex == -1)
      {
          // The user didn't select an item
          return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      switch (groupId)
      {
          case 1:
              // ringtone
              if (ringtoneAllowed)
              {
                  // With WRITE_SETTINGS already allowed the flow goes straight to the storage
                  // permission; otherwise the settings screen comes first and onActivityResult
                  // resumes the flow with the stored pair.
                  if (canWriteSettings())
                      setWithPermission(REQUEST_PERMISSION_RINGTONE, trackIndex);
                  else
                      requestWriteSettings(REQUEST_PERMISSION_RINGTONE, trackIndex);
              }
              break;

          case 2:
              // notification sound
              if (notificationAllowed)
              {
                  if (canWriteSettings())
                      setWithPermission(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                  else
                      requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
              }
              break;

          case 3:
              // alarm sound
              if (alarmAllowed)
              {
                  if (canWriteSettings())
                      setWithPermission(REQUEST_PERMISSION_ALARM, trackIndex);
                  else
                      requestWriteSettings(REQUEST_PERMISSION_ALARM, trackIndex);
              }
              break;

          case 4:
              // share
              if (shareAllowed)
              {
                  Intent intent = null;
                  if (playlist != null)
                  {
                      AudioItem trackItem = playlist.getItem(trackIndex);
                      if (trackItem != null)
                      {
                          // The station label fallback is used only when the built text comes back
                          // empty.
                          String message = describeTrack(trackItem);

                          if (message.length() == 0)
                              message = getString(R.string.listening_to,
                                      StationNames.getLabel(this, listItemColor));

                          intent = new Intent(Intent.ACTION_SEND);
                          intent.setType("text/plain");
                          intent.putExtra(Intent.EXTRA_TEXT, message);
                      }
                      else
                      {
                          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG).show();
                      }
                  }
                  else
                  {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null)
                      startActivity(intent);
              }
              break;

          case 6:
              // Get track info
              if (playlist != null)
              {
                  AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null)
                  {
                      // pendingItem is set before showDialog because onPrepareDialog starts the
                      // lookup for whatever it holds.
                      pendingItem = trackItem;
                      showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
              }
              break;

          case 11:
              // Download, then insert and play
              if (playlist != null)
              {
                  AudioItem trackItem = playlist.getItem(trackIndex);
                  // Only cacheable tracks that are not live streams can be downloaded; others are
                  // skipped silently.
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                  {
                      // Each PendingIntent gets its own request code from RequestCodes.next so the
                      // play and reload intents are not matched to one another or to earlier
                      // pending intents.
                      int insertRequestCode = RequestCodes.next();
                      Playlist currentPlaylist = playlist;
                      String itemName = trackItem.title;

                      // When the download completes this intent asks AudioService to play the
                      // track index from the playlist with the given id, passing the manager's
                      // action prefix and, when present, the title.
                      Intent insertIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.PLAY", null,
                              this, AudioService.class);
                      insertIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", trackIndex);
                      insertIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);

                      if (currentPlaylist != null)
                          insertIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                  currentPlaylist.id);

                      insertIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                              Radio78145_PlaylistManager.getActionPrefix());

                      if (itemName != null && !itemName.isEmpty())
                          insertIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", itemName);

                      // Lets the service reload the playlist if needed
                      Intent loadIntent = Radio78145_PlaylistManager.createLoadIntent(this, "Radio78145_playlist.json");
                      insertIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                      PendingIntent insertPending = PendingIntent.getService(this, insertRequestCode,
                              insertIntent, 0);

                      if (insertPending != null)
                      {
                          if (cacheService != null)
                          {
                              // The cache service sends insertPending when the download completes
                              cacheService.queueDownload(trackItem.uri, false, true, insertPending);
                          }
                          else
                          {
                              // Without a bound cache service the same request goes by intent,
                              // with AUTOPLAY set and the play intent attached.
                              Intent downloadIntent = new Intent(
                                      "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                      trackItem.uri);
                              downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                      insertPending);
                              startService(downloadIntent);
                          }

                          eventName();
                          getActivityTitleForAnalytics();
                      }
                      else
                      {
                          Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                  Toast.LENGTH_LONG).show();
                      }
                  }
              }
              break;

          case 12:
              // Download
              if (playlist != null)
              {
                  AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                  {
                      // Downloads without playing: by intent when the cache service is not bound,
                      // by direct call when it is.
                      if (cacheService == null)
                      {
                          Intent downloadIntent = new Intent(
                                  "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                  getApplicationContext(), AudioCacheService.class);
                          downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                  trackItem.uri);
                          downloadIntent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                          startService(downloadIntent);
                      }
                      else
                      {
                          cacheService.downloadFile(trackItem.uri);
                      }
                  }
              }
              break;

          case 13:
              // Cancel download
              if (playlist != null && cacheService != null)
              {
                  AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null)
                      cacheService.cancelDownload(trackItem.uri);
              }
              break;

          case 14:
          case 15:
              playTrack(trackIndex);

              eventName();
              getActivityTitleForAnalytics();
              break;

          case 16:
              // Pause
              if (audioService != null && playlist != null
                      && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
              {
                  audioService.playerType = 3;
                  audioService.setResumePending(false);
                  startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
              }
              break;

          case 17:
              // Stop
              if (audioService != null && playlist != null
                      && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
              {
                  audioService.playerType = 3;
                  audioService.setResumePending(false);
                  startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
              }
              break;

          case 18:
              // Clear the cached size
              if (audioService != null && playlist != null)
              {
                  boolean changed = false;

                  // For the track the service is on, the player is released before the cached size
                  // is zeroed; for any other track only the size is zeroed, which needs the cache
                  // service. The list redraws only when something changed.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                  {
                      audioService.playerType = 3;
                      audioService.setResumePending(false);
                      audioService.releasePlayer();

                      if (cacheService != null)
                          cacheService.setItemSize(playlist.getUri(trackIndex), 0);

                      changed = true;
                  }
                  else if (cacheService != null)
                  {
                      cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                      changed = true;
                  }

                  if (changed)
                  {
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null)
                          adapter.notifyDataSetChanged();
                  }
              }
              break;

          case 19:
              // Delete the cached file
              if (playlist != null)
              {
                  AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null)
                  {
                      // Deletion follows the same intent-or-direct-call pattern as the download
                      // case.
                      if (cacheService == null)
                      {
                          Intent deleteIntent = new Intent(
                                  "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                  getApplicationContext(), AudioCacheService.class);
                          deleteIntent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI",
                                  trackItem.uri);
                          startService(deleteIntent);
                      }
                      else
                      {
                          cacheService.deleteCachedFile(trackItem.uri);
                      }
                  }
              }
              break;

          default:
              return super.onContextItemSelected(item);
      }

      // Every recognised group reports the item as handled, even when its guard skipped the
      // action.
      return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio78145_activity_title);

      // The radio controls are inflated into the stub before the buttons are looked up, since they
      // live in that layout. An inflated id of -1 equals View.NO_ID, so the inflated root keeps
      // the id from its own layout.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null)
      {
          viewStub.setLayoutResource(R.layout.radio_controls);
          viewStub.setInflatedId(-1);
          if (viewStub.inflate() == null)
              viewStub.setVisibility(View.GONE);
      }

      if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);

      if (playButton != null)
          playButton.setOnClickListener(this);

      if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);

      if (pauseButton != null)
          pauseButton.setOnClickListener(this);

      if (stopButton == null)
          stopButton = (ImageButton)findViewById(R.id.stop);

      if (stopButton != null)
          stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // A fixed size lets the list skip re-measuring itself when the adapter contents change.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (listItemColor == -1)
          listItemColor = StationNames.getLabelId(this);

      boolean trackInfoPending;

      // Restore any saved state
      if (savedInstanceState != null)
      {
          // trackInfoPending becomes true when the dialog was showing or a lookup was still
          // pending at save time; in both cases an expandable playlist is reloaded with no age
          // limit.
          trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingTrackInfo = trackInfoPending;
          lastBadHtml = savedInstanceState.getString("LastBad7Html");

          pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
          if (pendingItem != null)
              trackInfoPending = true;

          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

          statusText = savedInstanceState.getString("StatusText");
          // Restores the title line before the service reconnects.
          if (statusText != null)
              setTrackTitle(statusText);

          progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
          trackInfoPending = false;
      }

      Intent intent = getIntent();
      if (intent != null && savedInstanceState == null)
      {
          // Read only on a fresh start, so recreation after rotation does not start playback
          // again.
          autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
          intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is already loading or expanding, no new request is sent and its broadcast
      // delivers the list. Otherwise an expandable list is loaded through the manager and a plain
      // one is built here from the resource arrays.
      if (!Radio78145_PlaylistManager.isLoadingOrExpanding(this))
      {
          playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio78145_track_types,
                  R.array.Radio78145_track_files);

          if (playlistExpandable)
          {
              needRefreshAction = true;

              // Use a zero timeframe when the activity is recreated while showing track info
              loadPlaylist(!showingTrackInfo && !trackInfoPending ?
                      1000L * 60L * 60L * 24L : 0L);
          }
          else
          {
              // No manager to load the playlist, so build it here
              Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
              builder.path = "Radio78145/radio_playlist_32";

              Playlist.PlaylistBuilder builtPlaylist = builder.loadResources(this,
                      R.array.Radio78145_track_files,
                      R.array.Radio78145_track_titles,
                      R.array.Radio78145_track_descriptions,
                      R.array.Radio78145_track_types);
              builtPlaylist.type = Playlist.PlaylistType.AUTOMATIC;
              builtPlaylist.playOrder = currentShuffleMode();
              builtPlaylist.repeatMode = Playlist.RepeatMode.OFF;
              builtPlaylist.id = getClass().getName();

              // Built directly, so refreshPlaylistAdapter can show it at once.
              playlist = builtPlaylist.build();

              refreshPlaylistAdapter();
          }
      }
      else
      {
          if (savedInstanceState == null)
          {
              // Both flags get the same value; after recreation they come from the saved state
              // instead.
              needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                      R.array.Radio78145_track_types,
                      R.array.Radio78145_track_files);
          }

          // If PlaylistManager is already expanding, show the spinner
          if (Radio78145_PlaylistManager.isExpanding(this))
              showRefreshSpinner();
      }

      // Switch the hardware volume buttons to control the music volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Fills the ad container; onDelayedAdLoad repeats this later.
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
          displayRotation = display.getRotation();

      // -1 applies theme colours until onToolbarSwatchReady supplies a swatch.
      applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
      Dialog dialog;
      switch (id)
      {
          // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
          // read its scroll position.
          case DIALOG_TRACK_INFO:
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

              dialog = new AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                      {
                          @Override
                          public void onClick(DialogInterface dialogInterface, int which)
                          {
                              showingTrackInfo = false;
                          }
                      })
                      .setOnCancelListener(new DialogInterface.OnCancelListener()
                      {
                          @Override
                          public void onCancel(DialogInterface dialogInterface)
                          {
                              showingTrackInfo = false;
                          }
                      })
                      .create();
              break;

          case DIALOG_GETTING_TRACK_INFO:
              {
                  ProgressDialog progressDialog = new ProgressDialog(this);
                  dialog = progressDialog;
                  progressDialog.setMessage(getString(R.string.getting_track_info));
                  progressDialog.setIndeterminate(true);
                  // Cancelling stops only a running lookup, then clears it and removes the dialog
                  // so the next showDialog builds a fresh one and onPrepareDialog starts a new
                  // lookup.
                  progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                      @Override
                      public void onCancel(DialogInterface dialogInterface)
                      {
                          if (infoTask != null)
                          {
                              infoTask.cancel(true);
                              infoTask = null;
                              pendingItem = null;
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                          }
                      }
                  });
                  break;
              }

          default:
              dialog = super.onCreateDialog(id);
              break;
      }

      return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // Share is forced into the action bar with its own icon when shareInActionBar is set, and
      // removed from the menu otherwise.
      if (shareInActionBar)
      {
          MenuItem shareMenuItem = menu.findItem(R.id.share);
          if (shareMenuItem != null)
          {
              shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

              if (shareMenuItem != null)
              {
                  shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
              }
          }
      }
      else
      {
          menu.removeItem(R.id.share);
      }

      // The refresh item exists only when needRefreshAction is set; a spinner requested before the
      // menu existed starts now.
      if (needRefreshAction)
      {
          refreshMenuItem = menu.findItem(R.id.refresh);
          if (progressWhenReady)
              showRefreshSpinner();
      }
      else
      {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
      // Cancels a pending lookup and drops references so late callbacks find nothing to show.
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
  public boolean onOptionsItemSelected(MenuItem item)
  {
      boolean handled;
      switch (item.getItemId())
      {
          // This action shows the no current track toast and does nothing else.
          case R.id.goto_current_track:
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = true;
              break;

          case R.id.refresh:
              // The list position is saved before expanding, so refreshPlaylistAdapter can scroll
              // back to it when the new list arrives.
              saveListState();
              expandPlaylist();

              eventName();
              getActivityTitleForAnalytics();
              handled = true;
              break;

          // The repeat items count as handled only when there is a playlist; otherwise they fall
          // through to super.
          case R.id.repeat_mode_all:
              if (playlist != null)
              {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                  handled = true;
                  break;
              }
              handled = false;
              break;

          case R.id.repeat_mode_off:
              if (playlist != null)
              {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                  handled = true;
                  break;
              }
              handled = false;
              break;

          case R.id.repeat_mode_single:
              if (playlist != null)
              {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                  handled = true;
                  break;
              }
              handled = false;
              break;

          case R.id.share:
              {
                  String message = "";
                  // With a service track, the text is its now playing text unless that is the No
                  // Track placeholder, followed by the current item's uri when shareable, joined
                  // by a space.
                  if (audioService != null && audioService.hasTrack())
                  {
                      String nowPlaying = audioService.getNowPlayingText();
                      if (nowPlaying != null && nowPlaying.length() > 0
                              && !nowPlaying.equals(getString(R.string.no_track)))
                      {
                          message = getString(R.string.listening_to, nowPlaying);
                      }

                      AudioItem currentItem = audioService.getCurrentItem();
                      if (currentItem != null && currentItem.hasShareableUri())
                      {
                          if (message.length() > 0)
                              message = message + " ";

                          message = message + currentItem.uri;
                      }
                  }
                  else if (playlist != null && playlist.getCurrentIndex() != -1)
                  {
                      message = describeTrack(playlist.getCurrentItem());
                  }

                  // An empty result falls back to the station label.
                  String text = message.length() == 0
                          ? getString(R.string.listening_to, StationNames.getLabel(this, listItemColor))
                          : message;

                  Intent intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                  startActivity(intent);
                  handled = true;
                  break;
              }

          // handled stays false for the shuffle items, so super.onOptionsItemSelected still
          // receives them after the mode is set.
          case R.id.shuffle_mode_off:
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              handled = false;
              break;

          case R.id.shuffle_mode_on:
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              handled = false;
              break;

          // Counted as handled even without a service.
          case R.id.stop:
              if (audioService != null)
                  startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
              handled = true;
              break;

          default:
              handled = false;
              break;
      }

      return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
      super.onPause();

      // The list position is saved on every pause, so it survives the activity being stopped or
      // killed.
      saveListState();

      retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
      super.onPrepareDialog(id, dialog);

      // Each optional section (artist, album, year, listener block, description) has a heading, a
      // separator line and a text view that are shown or hidden together, depending on whether its
      // string is non-empty.
      if (id == DIALOG_TRACK_INFO)
      {
          if (showingTrackInfo && trackInfoView != null)
          {
              TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
              if (titleView != null)
              {
                  // An empty or null title is replaced with the track_has_no_title text.
                  titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                          : getString(R.string.track_has_no_title));
              }

              View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
              View artistLineView = trackInfoView.findViewById(R.id.artist_line);
              TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
              if (trackInfoArtist != null && trackInfoArtist.length() > 0)
              {
                  if (artistHeadingView != null)
                      artistHeadingView.setVisibility(View.VISIBLE);

                  if (artistLineView != null)
                      artistLineView.setVisibility(View.VISIBLE);

                  if (artistTextView != null)
                  {
                      artistTextView.setText(trackInfoArtist);
                      artistTextView.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (artistHeadingView != null)
                      artistHeadingView.setVisibility(View.GONE);

                  if (artistLineView != null)
                      artistLineView.setVisibility(View.GONE);

                  if (artistTextView != null)
                      artistTextView.setVisibility(View.GONE);
              }

              View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
              View albumLineView = trackInfoView.findViewById(R.id.album_line);
              TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
              {
                  if (albumHeadingView != null)
                      albumHeadingView.setVisibility(View.VISIBLE);

                  if (albumLineView != null)
                      albumLineView.setVisibility(View.VISIBLE);

                  if (albumTextView != null)
                  {
                      albumTextView.setText(trackInfoAlbum);
                      albumTextView.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (albumHeadingView != null)
                      albumHeadingView.setVisibility(View.GONE);

                  if (albumLineView != null)
                      albumLineView.setVisibility(View.GONE);

                  if (albumTextView != null)
                      albumTextView.setVisibility(View.GONE);
              }

              View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
              View yearLineView = trackInfoView.findViewById(R.id.year_line);
              TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
              if (trackInfoYear != null && trackInfoYear.length() > 0)
              {
                  if (yearHeadingView != null)
                      yearHeadingView.setVisibility(View.VISIBLE);

                  if (yearLineView != null)
                      yearLineView.setVisibility(View.VISIBLE);

                  if (yearTextView != null)
                  {
                      yearTextView.setText(trackInfoYear);
                      yearTextView.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (yearHeadingView != null)
                      yearHeadingView.setVisibility(View.GONE);

                  if (yearLineView != null)
                      yearLineView.setVisibility(View.GONE);

                  if (yearTextView != null)
                      yearTextView.setVisibility(View.GONE);
              }

              View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
              View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
              TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
              {
                  if (shoutcastHeadingView != null)
                      shoutcastHeadingView.setVisibility(View.VISIBLE);

                  if (shoutcastLineView != null)
                      shoutcastLineView.setVisibility(View.VISIBLE);

                  if (shoutcastTextView != null)
                  {
                      shoutcastTextView.setText(trackInfoShoutcast);
                      shoutcastTextView.setVisibility(View.VISIBLE);
                  }
              }
              else
              {
                  if (shoutcastHeadingView != null)
                      shoutcastHeadingView.setVisibility(View.GONE);

                  if (shoutcastLineView != null)
                      shoutcastLineView.setVisibility(View.GONE);

                  if (shoutcastTextView != null)
                      shoutcastTextView.setVisibility(View.GONE);
              }

              View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
              View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
              TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
              if (trackInfoDescription != null && trackInfoDescription.length() > 0)
              {
                  if (descriptionHeadingView != null)
                      descriptionHeadingView.setVisibility(View.VISIBLE);

                  if (descriptionLineView != null)
                      descriptionLineView.setVisibility(View.VISIBLE);

                  if (descriptionTextView != null)
                  {
                      descriptionTextView.setText(trackInfoDescription);
                      descriptionTextView.setVisibility(View.VISIBLE);

                      // Restore the scroll position after the layout pass
                      final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                  if (descriptionHeadingView != null)
                      descriptionHeadingView.setVisibility(View.GONE);

                  if (descriptionLineView != null)
                      descriptionLineView.setVisibility(View.GONE);

                  if (descriptionTextView != null)
                      descriptionTextView.setVisibility(View.GONE);
              }
          }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO)
      {
          // Runs each time the progress dialog is shown and starts the lookup for pendingItem. A
          // live stream uses StreamInfoTask2 unless its uri is the last bad one; an asset item
          // uses AssetInfoTask on a descriptor from the app assets; anything else uses
          // StreamInfoTask. Each task reports through showTrackInfo.
          final AudioItem itemToShowInfoFor = pendingItem;
          if (itemToShowInfoFor != null)
          {
              if (itemToShowInfoFor.type.isLiveStream())
              {
                  if (hasNewHtml(itemToShowInfoFor.uri))
                  {
                      pendingItem = itemToShowInfoFor;

                      StreamInfoTask2.OnCompleteListener callback = new StreamInfoTask2.OnCompleteListener()
                      {
                          @Override
                          public void taskComplete(StreamMetadata metadata)
                          {
                              showTrackInfo(itemToShowInfoFor, metadata);
                          }
                      };

                      StreamInfoTask2 task = new StreamInfoTask2(callback);
                      infoTask = task;
                      task.execute(new String[]{itemToShowInfoFor.uri});
                      return;
                  }

                  // The last bad uri is not fetched again; the dialog shows the title and
                  // description with no listener block.
                  showTrackInfo(itemToShowInfoFor, StreamMetadata.empty());
                  return;
              }

              pendingItem = itemToShowInfoFor;

              AssetInfoTask.OnCompleteListener callback = new AssetInfoTask.OnCompleteListener()
              {
                  @Override
                  public void taskComplete(StreamMetadata metadata)
                  {
                      showTrackInfo(itemToShowInfoFor, metadata);
                  }
              };

              if (itemToShowInfoFor.isAsset())
              {
                  AssetInfoTask task = new AssetInfoTask(callback);
                  infoTask = task;

                  try
                  {
                      String uri = itemToShowInfoFor.uri;
                      String folder = playlist != null ? playlist.folder : null;
                      // A non-empty playlist folder prefixes the asset path: folder radio and uri
                      // track.mp3 give radio/track.mp3.
                      String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                      task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                      return;
                  }
                  catch (IOException e)
                  {
                      // If the asset cannot be opened the lookup is abandoned, and removing the
                      // dialog and showing the error toast are posted to the handler.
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
                                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                                  Toast.makeText(Radio78145.this,
                                          R.string.error_could_not_get_selected_item,
                                          Toast.LENGTH_LONG).show();
                              }
                          });
                      }
                      return;
                  }
              }

              StreamInfoTask task = new StreamInfoTask(callback);
              infoTask = task;
              task.execute(new String[]{itemToShowInfoFor.uri});
              return;
          }

          // The item to look for is not around
          if (handler != null)
          {
              handler.post(new Runnable()
              {
                  @Override
                  public void run()
                  {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);

                      Toast.makeText(Radio78145.this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                  }
              });
          }
      }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
      return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
      // The request code equals the permission type from setWithPermission. A grant sets the
      // stored track as the matching sound; a denial or empty result does nothing.
      switch (requestCode)
      {
          case REQUEST_PERMISSION_RINGTONE:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
              break;

          case REQUEST_PERMISSION_NOTIFICATION:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
              break;

          case REQUEST_PERMISSION_ALARM:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
              break;

          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }

      // The pending pair is cleared afterwards in every case, including codes passed to super.
      pendingPermission = -1;
      pendingTrack = -1;
  }

  /**
   * Refresh the playlist depending on the status of the saved playlist.
   */
  @Override
  protected void onRestart()
  {
      super.onRestart();

      if (playlistExpandable)
      {
          // The ad is refreshed only for expandable playlists, and playlist statuses other than
          // EXPANDED and SAVED cause no refresh.
          AdManager.refresh();

          PlaylistStatus status = Radio78145_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED)
          {
              // Refresh the playlist in case it has new tracks available
              expandPlaylist();
              return;
          }

          if (status == PlaylistStatus.SAVED)
          {
              // Only refresh if it's older than one day
              loadPlaylist(1000L * 60L * 60L * 24L);
          }
      }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
      super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
      super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
      super.onSaveInstanceState(savedInstanceState);

      // The keys written here match those read in onCreate. A pending item is saved so onCreate
      // can restore it and treat the track info as pending.
      if (pendingItem != null)
          savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll position is captured only while the dialog shows; otherwise the key is not
      // written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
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
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
      super.onStart();

      playbackType = PodcastPreferences.getPlayerMode(this);

      // Binds only once: bindRequested covers a bind still in progress and serviceBound a finished
      // one. onServiceConnected then fills in the screen.
      if (!serviceBound && !bindRequested)
      {
          bindRequested = true;
          Intent playIntent = new Intent("net.mivorio.dev260045.app406796.audio.action.START", null, this,
                  AudioService.class);
          playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3);
          bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // All three receivers go through LocalBroadcastManager, so they hear only broadcasts sent
      // inside this process.
      if (audioReceiver == null)
      {
          IntentFilter audioIntentFilter =
                  new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
          audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
          audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
          audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
          audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
          audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

          audioReceiver = new AudioServiceReceiver();
          if (audioReceiver != null)
              broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
      }

      if (ringtoneReceiver == null)
      {
          IntentFilter ringtoneIntentFilter =
                  new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
          ringtoneIntentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
          ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

          ringtoneReceiver = new SetRingtoneReceiver();
          if (ringtoneReceiver != null)
              broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }

      if (playlistReceiver == null)
      {
          IntentFilter playlistIntentFilter = new IntentFilter(
                  "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistIntentFilter.addAction(
                  "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistIntentFilter.addAction(
                  "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistIntentFilter.addAction(
                  "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistIntentFilter.addAction(
                  "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.ERROR");
          playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

          playlistReceiver = new PlaylistManagerReceiver();
          if (playlistReceiver != null)
              broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
      }

      // Refreshes the controls right away when a service reference is already held.
      updateNowPlaying();
  }

  @Override
  public void onStop()
  {
      super.onStop();

      // An expandable list is saved on stop unless the manager is already saving or expanding it.
      if (playlistExpandable && !Radio78145_PlaylistManager.isSavingOrExpanding(this))
          savePlaylistState();

      if (cacheSyncTask != null)
      {
          cacheSyncTask.cancel(true);
          cacheSyncTask = null;
      }

      // Unbinding and clearing both flags lets the next onStart bind again.
      if (serviceBound)
      {
          unbindService(playbackConnection);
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

      // Stops the once-a-second update chain and drops cached views; they are looked up again
      // after a restart.
      if (timeCurrentView != null)
          timeCurrentView.removeCallbacks(progressUpdater);
      trackTitleView = null;
      seekBar = null;

      hideRefreshSpinner();

      // The time view is made visible in case the blink stopped in its hidden phase.
      if (blinkTimer != null)
      {
          blinkTimer.stop();
          if (timeCurrentView != null)
              timeCurrentView.setVisibility(View.VISIBLE);
      }
  }

  @Override
  protected void onToolbarSwatchReady(int mainColor, int swatchColor)
  {
      // -1 means no main colour, so the controls keep their background; the swatch colour is still
      // applied, where -1 falls back to the theme.
      if (mainColor != -1)
      {
          toolbarColor = mainColor;

          LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
          if (musicControlsLayout != null)
              musicControlsLayout.setBackgroundColor(toolbarColor);
      }

      applyToolbarColor(swatchColor);
  }

  /** Overridden without calling super so the parent does nothing here */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
      setContentView(R.layout.audio_main);
  }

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

  /**
   * Receives the results of the playlist manager service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
          String action = intent.getAction();
          // copyToService drops to false when there is no service or the service holds a list of
          // another identity; in that case the loaded list reaches the service only through
          // syncServicePlaylist's own checks.
          boolean copyToService = true;

          if ("net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
          {
              if (audioService == null
                      || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
              {
                  copyToService = false;
              }

              // Repeat comes from REPEAT_MODE and shuffle follows currentShuffleMode when a list is
              // loaded.
              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(audioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
              Playlist.ShuffleMode shuffleMode = currentShuffleMode();

              Playlist loadedPlaylist = Radio78145_PlaylistManager.getCurrentPlaylist();
              if (loadedPlaylist != null)
              {
                  // The loaded list replaces the activity's list, takes the stored repeat and
                  // shuffle, is reconciled with the service, shown, and saved back to its file.
                  playlist = loadedPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.playOrder = shuffleMode;

                  syncServicePlaylist(playlist);
                  refreshPlaylistAdapter();
                  savePlaylistState();

                  if (copyToService)
                  {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }

                  hasSeekBar();
                  hasTimeDisplay();
                  updateNowPlaying();

                  // A paused service playing this list resumes the blinking time display.
                  if (audioService != null && isPlayingThisPlaylist()
                          && audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                      // Resume blinking when we switch to this track
                      startBlinking();
                  }

                  useAudioCache();
              }
              return;
          }

          if ("net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
          {
              // No usable saved list: expand from the resource arrays instead.
              expandPlaylist();
              return;
          }

          if ("net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
              if (audioService == null
                      || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
              {
                  copyToService = false;
              }

              // An expanded list starts with repeat off, unlike a loaded one, which takes the
              // stored REPEAT_MODE.
              Playlist.RepeatMode repeatMode = eventRepeatDefault();
              Playlist.ShuffleMode shuffleMode = currentShuffleMode();

              Playlist expandedPlaylist = Radio78145_PlaylistManager.getCurrentPlaylist();
              if (expandedPlaylist != null)
              {
                  playlist = expandedPlaylist;
                  playlist.repeatMode = repeatMode;
                  playlist.playOrder = shuffleMode;

                  syncServicePlaylist(playlist);
                  refreshPlaylistAdapter();

                  if (copyToService)
                  {
                      audioService.setPlaylist(playlist);
                      audioService.playerType = 3;
                  }

                  useAudioCache();
              }

              // The spinner is hidden even when the manager returned no list.
              hideRefreshSpinner();
              return;
          }

          // PLAYLIST_SAVED and unknown actions have no effect; an ERROR broadcast hides the
          // spinner only when its status is ERROR_EXPANDING. An unrecognised status name makes
          // valueOf throw.
          if (!"net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "net.mivorio.dev260045.app406796.Radio78145.PlaylistManager.broadcast.ERROR".equals(action))
          {
              String statusString = intent.getStringExtra(
                      "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");
              if (statusString != null)
              {
                  PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                  switch (status)
                  {
                      case ERROR_EXPANDING:
                          hideRefreshSpinner();
                          break;

                      default:
                          break;
                  }
              }
          }
      }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
          useAudioCache();
      }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
          String action = intent.getAction();

          // Ignore events for other playlists
          if (!isPlayingThisPlaylist())
              return;

          if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action))
          {
              // A missing or unknown state extra makes valueOf throw.
              String stateString = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
              intent.getIntExtra("net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

              switch (AudioService.PlaybackState.valueOf(stateString))
              {
                  // Preparing: the new title is shown, Pause replaces Play, blinking stops and
                  // progress reads zero.
                  case Preparing:
                      if (audioService != null)
                          setTrackTitle(audioService.getNowPlayingText());

                      updatePlayButtons(true);
                      stopBlinking();

                      if (seekBar != null)
                          seekBar.setProgress(0);

                      setTimeText("0:00");
                      break;

                  // Stopped: progress is rewound, Play returns and blinking stops.
                  case Stopped:
                      resetProgress();
                      updatePlayButtons(false);
                      stopBlinking();

                      // Replace the status text with a blank line unless it is "No Track"
                      if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                          setTrackTitle("");
                      break;

                  // Playing: updateNowPlaying refreshes the title and restarts the progress chain.
                  case Playing:
                      hasSeekBar();
                      hasTimeDisplay();
                      updateNowPlaying();
                      updatePlayButtons(true);
                      stopBlinking();
                      break;

                  // Paused: Play returns and the elapsed time starts blinking.
                  case Paused:
                      updatePlayButtons(false);
                      startBlinking();
                      break;

                  default:
                      break;
              }

              // Rows redraw after every state change so each can show its track's state.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                  adapter.notifyDataSetChanged();

              return;
          }

          // A broadcast without the position extra reads as 0. With a seek bar both the bar and
          // the text move; otherwise only the text.
          if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action))
          {
              if (seekBar != null)
              {
                  int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setTimeText(formatTime(position));
                  return;
              }

              hasTimeDisplay();
              int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
              setTimeText(formatTime(position));
              return;
          }

          if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
              showsNowPlayingText();

              String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");
              if (message != null && message.length() != 0)
              {
                  // Replace with a blank line when stopped, unless showing "No Track"
                  if (audioService != null
                          && audioService.getState() == AudioService.PlaybackState.Stopped
                          && statusText != null
                          && !statusText.equals(getString(R.string.no_track)))
                  {
                      message = "";
                  }
              }
              else
              {
                  // Missing or empty text is shown as No Track.
                  message = getString(R.string.no_track);
              }

              setTrackTitle(message);
              return;
          }

          // TRACK_CHANGED needs no handling here; an ERROR broadcast shows its message in the
          // title line when one is supplied.
          if (!"net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action)
                  && "net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action))
          {
              String message = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");
              if (message != null)
                  setTrackTitle(message);
          }
      }
  }

  /**
   * Scans the playlist in the background and updates the cache entries to
   * reflect whether files are downloaded and which track is playing.
   */
  final class CacheSyncTask extends AsyncTask
  {
      Radio78145 activity;

      @Override
      protected final Object doInBackground(Object[] args)
      {
          Playlist tracks = activity.playlist;
          boolean changed = false;

          // Needs a playlist and a bound cache service. With the audio service the scan also marks
          // the current track's playback state; without it only downloaded files are checked.
          if (tracks != null && activity.cacheService != null)
          {
              boolean networkConnected = NetworkState.canUseExternalCache();
              boolean autoDownload = NetworkState.canDownload();

              if (activity.audioService != null)
              {
                  // Tracks count as current only when the service holds this list; otherwise an
                  // empty item is compared and no track matches.
                  boolean serviceThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                  AudioItem currentItem = serviceThisPlaylist ? activity.audioService.getCurrentItem()
                          : AudioItem.empty();

                  int trackCount = activity.playlist.size();
                  changed = false;
                  for (int trackNumber = 0; trackNumber < trackCount && !isCancelled(); trackNumber++)
                  {
                      AudioItem track = activity.playlist.getItem(trackNumber);
                      if (track != null)
                      {
                          String key = track.uri;
                          boolean isCurrentTrack = track.isSameItem(currentItem);

                          // For a cached track, an item marked as in the external cache keeps the
                          // mark only while the network allows it and the file exists; a
                          // DOWNLOADED item gains the mark under the same conditions and is reset
                          // to NONE otherwise.
                          if (activity.cacheService.hasItem(key))
                          {
                              CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                              if (cacheItem.inExternalCache)
                              {
                                  if (!(networkConnected && activity.isCachedFileAvailable(cacheItem.externalFileName)))
                                  {
                                      activity.cacheService.setItemFlag(key, false);
                                      changed = true;
                                  }
                              }
                              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                              {
                                  if (networkConnected && activity.isCachedFileAvailable(cacheItem.externalFileName))
                                      activity.cacheService.setItemFlag(key, true);
                                  else
                                      activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);

                                  changed = true;
                              }

                              CacheItem.CacheState state = cacheItem.state;
                              // With downloads allowed, a QUEUED cacheable non-live track is
                              // downloaded again; a PLAYING or STREAMING mark on anything other
                              // than the service's current track of this list becomes STOPPED.
                              if (autoDownload && state == CacheItem.CacheState.QUEUED)
                              {
                                  // Restart a stalled download
                                  if (track.isCacheable() && !track.type.isLiveStream())
                                      activity.cacheService.downloadFile(track.uri);
                              }
                              else if ((state == CacheItem.CacheState.PLAYING
                                      || state == CacheItem.CacheState.STREAMING)
                                      && (!serviceThisPlaylist || !isCurrentTrack))
                              {
                                  // Clear stale state
                                  activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                  changed = true;
                              }
                          }

                          // The current track is marked STREAMING, PLAYING or PAUSED from the
                          // service's state; a service that is neither playing nor paused leaves
                          // it as it is.
                          if (serviceThisPlaylist && isCurrentTrack)
                          {
                              AudioCacheService service;
                              CacheItem.CacheState newState;
                              if (activity.audioService.isPlaying())
                              {
                                  if (activity.audioService.isStreaming())
                                  {
                                      service = activity.cacheService;
                                      newState = CacheItem.CacheState.STREAMING;
                                  }
                                  else
                                  {
                                      service = activity.cacheService;
                                      newState = CacheItem.CacheState.PLAYING;
                                  }
                              }
                              else
                              {
                                  if (!activity.audioService.isPaused())
                                      continue;

                                  service = activity.cacheService;
                                  newState = CacheItem.CacheState.PAUSED;
                              }

                              service.setItemState(key, newState);
                              changed = true;
                          }
                      }
                  }
              }
              else
              {
                  // Same file checks without a service; only tracks whose cache entry was changed
                  // set the changed flag.
                  int trackCount = activity.playlist.size();
                  changed = false;
                  for (int trackNumber = 0; trackNumber < trackCount && !isCancelled(); trackNumber++)
                  {
                      AudioItem track = activity.playlist.getItem(trackNumber);
                      if (track != null)
                      {
                          String key = track.uri;
                          if (activity.cacheService.hasItem(key))
                          {
                              CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                              if (cacheItem.inExternalCache)
                              {
                                  if (networkConnected && activity.isCachedFileAvailable(cacheItem.externalFileName))
                                      continue;

                                  activity.cacheService.setItemFlag(key, false);
                              }
                              else
                              {
                                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                      continue;

                                  if (networkConnected && activity.isCachedFileAvailable(cacheItem.externalFileName))
                                      activity.cacheService.setItemFlag(key, true);
                                  else
                                      activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                              }

                              changed = true;
                          }
                      }
                  }
              }
          }
          else if (activity.playlist != null)
          {
              AudioCacheService service = activity.cacheService;
          }

          return changed;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
          Boolean changed = (Boolean)result;
          // The list is redrawn only when the scan changed something and was not cancelled.
          if (!isCancelled() && changed && activity.recyclerView != null)
          {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null)
                  adapter.notifyDataSetChanged();
          }
      }
  }
}
