/*
 * Shows a station's playlist in a RecyclerView and controls playback by sending intents to
 * AudioService, which it also binds to so it can query that service directly. AudioCacheService
 * handles downloads, and Radio78142_PlaylistManager loads, expands and saves the list in the
 * background. The playlist field is the shared state: isPlaybackActive compares it with the
 * service's playlist, and broadcasts, buttons and the progress loop act on the service only when
 * the two match. onCreate either builds the list from resource arrays or asks the manager for it,
 * and the manager's broadcasts then install it through setupList. onStart binds and registers
 * three local receivers; onStop saves, unbinds and unregisters them.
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

import net.mivorio.dev260045.app406796.AudioService.PlaybackState;
import net.mivorio.dev260045.app406796.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in setupList and the play, pause and stop buttons all call back into this
 * instance through the implemented listener interfaces. Most handlers check playlist and
 * audioService for null before use. The list arrives asynchronously from the manager, and the
 * service is available only after binding, so either can still be missing when a callback runs.
 */
public class Radio78142 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it only while that dialog is showing. onPrepareDialog posts a scrollTo with it, so the
     * description keeps its place after the activity is recreated.
     */
    int trackInfoScrollY;

    /**
     * Text shown in the track info dialog. showTrackInfo fills the title, the server statistics
     * and the description, and sets artist, album and year to empty strings. onPrepareDialog hides
     * any section whose string is null or empty, so those three rows stay hidden unless non-empty
     * values come back from saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;

    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The metadata lookup currently running, if any. It is assigned in onPrepareDialog for dialog
     * 3 and cleared by showTrackInfo, by the progress dialog's cancel listener and in onDestroy,
     * where it is also cancelled.
     */
    TrackInfoTask metadataTask;

    /**
     * Uri of the last item whose lookup returned StreamMetadata.empty(). isNewHtml compares
     * against it, so a live stream that already failed is not queried again and the dialog opens
     * with empty statistics instead. It is written from the task's completion callback and saved
     * under the key "LastBad7Html".
     */
    volatile String lastHtmlError;

    /**
     * Stays -1 until onCreate fills it from StationNames.getLabelId. It is later passed to
     * StationNames.getLabel to build the fallback share text when no track text is available.
     */
    int themeId = -1;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * reset it. When it was saved as true, onCreate requests the playlist with a maximum age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Item whose information is being fetched. It is set from the context menu before
     * showDialog(3) and saved as the "GettingTrackInfo" parcelable. After recreation,
     * onPrepareDialog for dialog 3 finds it again and restarts the lookup.
     */
    AudioItem pendingTrackItem;

    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the permission
     * dialogs and the settings screen; -1 means no request. The values 1, 2 and 3 choose ringtone,
     * notification or alarm, and the same value is used as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Filled from PodcastPreferences in each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Static, so one helper instance serves every instance of this activity when isParentReachable
     * checks navigation.
     */
    private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker( );
    /**
     * These flags gate both the context menu entries added in populateContextMenu and the matching
     * branches of onContextItemSelected. With the initial values, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareInMenu = true;
    /**
     * True when the playlist is managed by Radio78142_PlaylistManager (loaded, expanded and saved
     * as a file) rather than built straight from the resource arrays. onRestart and onStop consult
     * it, and it is kept in saved state.
     */
    private boolean playlistExpandable;
    private static boolean sFirstRun = true;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu
     * drops that item. While it is null, showRefreshAction can only record its request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should appear once the menu exists. onCreateOptionsMenu
     * honours it, and it survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It is replaced by the manager's list on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and by the service's own instance when the service connects holding the
     * same playlist.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    /**
     * Last text given to setTitleText, stored even when the title view is missing. It is saved and
     * restored, and compared with the no_track string to decide whether the title should be
     * blanked after playback stops.
     */
    private String statusText;
    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and unregistered and set back to null in onStop. This keeps each one registered at most once
     * per start.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Views are looked up lazily. trackTitleText is set to null in playTrack and onStop on
     * purpose: updateNowPlaying rewrites the title only when that field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView trackTitleText;
    /**
     * Taken from the binder in playbackConnection and set to null in onDestroy.
     * onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    /**
     * One Toast object is reused by showToast, so a new message replaces the text of the previous
     * one instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colours start as a translucent white, 0xdf alpha over 0xffffff, until applyThemeColors
     * replaces them.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * bindRequested stops onStart from issuing a second bindService while a connection is still
     * pending. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Filled by cacheConnection. When audioCacheService is null, the cache actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and set to null in onStop.
     */
    private Radio78142.PreloadTask preloadTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * When true, the first track is played once both the playlist and the bound service are
     * present, then the flag is cleared. onCreate always starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Visibility phase for the blinking time text, flipped on every blinkTask tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, which happens on the main thread. Posted
     * runnables therefore run there, which lets task callbacks change dialogs.
     */
    private final Handler mainHandler = new Handler( );

    /**
     * Binding is requested from onStart and playTrack. On connection it reconciles the activity's
     * playlist with the service's playlist and performs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection( )
    {
        // If the service already holds a non-empty list that is the same playlist, the activity
        // adopts the service's instance, so the current index and player state follow the service,
        // and the adapter is pointed at it. If the service holds no list or an empty one, the
        // activity's list is handed over. A different non-empty list is left alone.
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The service comes through the binder's reference, which may yield null. The
            // later steps therefore check audioService before use.
            audioService = (AudioService) ( (ServiceBinder) binder ).reference.get( );
            serviceBound = true;

            updateNowPlaying( );

            // A service that is already paused on this playlist starts the blinking time display
            // straight away; otherwise the blink would only start with the next Paused broadcast.
            if ( audioService != null && isPlaybackActive( ) && audioService.getState( ) == PlaybackState.Paused )
            {
                if ( blinkTask != null )
                {
                    blinkTask.start( );
                }
            }

            if ( playlist != null && audioService != null )
            {
                Playlist serviceList = audioService.getPlaylist( );

                if ( serviceList != null && serviceList.size( ) != 0 )
                {
                    if ( playlist.isSamePlaylist( serviceList ) )
                    {
                        playlist = serviceList;
                        // The same value 3 is written to playerType, or sent as the PLAYER_TYPE
                        // extra, everywhere this activity hands a playlist to the service or
                        // starts it.
                        audioService.playerType = 3;
                        audioService.setResumePending( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter( );

                        if ( adapter != null )
                        {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setResumePending( false );
                }

                // An explicit track from the launching intent wins over autoPlayPending. The
                // return skips the pending branch, and both are consumed, so autoplay happens at
                // most once per connection.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        // Clears only the flag; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service and marks it bound. It then selects "audio_cache.dat" and merges
     * "Radio78142_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection( )
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).reference.get( );
            cacheBound = true;

            audioCacheService.switchFile( "audio_cache.dat" );
            audioCacheService.mergeCacheFile( "Radio78142_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Clears the bound flag and the cache listener; audioCacheService keeps its reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Tick that toggles the current time text while playback is paused. It is started on the
     * Paused state and stopped on Preparing, Playing, Stopped and in onStop, where the text is
     * forced visible so it is not left hidden mid-blink.
     */
    private BlinkController blinkTask = new BlinkController( new Runnable( )
    {
        @Override
        public final void run( )
        {
            if ( currentTimeText != null )
            {
                // The view shows the phase held before the flip. Starting from false: the first
                // tick hides the text and sets true, the second shows it and sets false, and so
                // on.
                if ( blinkOn )
                {
                    currentTimeText.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeText.setVisibility( View.INVISIBLE );
                }

                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Once-a-second loop that copies the service position into the seek bar and time text. It
     * reschedules itself only while the service reports isPlaying, so pausing or stopping ends the
     * loop by itself. updateNowPlaying restarts it, and onStop removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable( )
    {
        @Override
        public final void run( )
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int seekPosition = audioService.getPosition( );

                    // -1 means the service has no position yet; the text then shows 0:00.
                    if ( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        setTimeText( TimeFormatter.format( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( seekPosition );
                        setTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying( ) )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    // Without a seek bar, the loop is posted on currentTimeText instead.
                    // setTimeText has just looked that view up, and onStop removes pending
                    // callbacks from it.
                    int seekPosition = audioService.getPosition( );

                    if ( seekPosition != -1 )
                    {
                        setTimeText( TimeFormatter.format( seekPosition ) );
                    }
                    else
                    {
                        setTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying( ) )
                    {
                        currentTimeText.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    private int toolbarColor;
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. With a title, any of artist, album and year are added in
     * brackets, separated by commas; for example title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)". A shareable uri is appended after a space. Without a title the
     * uri alone is used, with no bracket or second uri. A null item gives an empty title. The
     * result is always wrapped by the listening_to string.
     */
    private String buildNowPlayingText( AudioItem ai )
    {
        String title = "";

        if ( ai != null )
        {
            String itemTitle = ai.title;

            if ( itemTitle == null || itemTitle.length( ) <= 0 )
            {
                String url = ai.uri;

                if ( url != null )
                {
                    if ( url.length( ) > 0 )
                    {
                        title = ai.uri;
                    }
                }
            }
            else
            {
                title = itemTitle;

                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean hasArtist = ( artist != null && artist.length( ) > 0 );
                boolean hasAlbum = ( album != null && album.length( ) > 0 );
                boolean hasYear = ( year != null && year.length( ) > 0 );

                // The bracket is added only when at least one of the three fields is non-empty.
                // Each branch joins the fields present with ", ", so no leading or doubled commas
                // appear.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title = title + " (";

                    if ( hasArtist )
                    {
                        title = title + artist;

                        if ( hasAlbum )
                        {
                            title = title + ", " + album;
                        }

                        if ( hasYear )
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title = title + album;

                        if ( hasYear )
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The uri is appended only on the titled path; an untitled item already uses its
                // uri as the whole title.
                if ( ai.hasShareableUri( ) )
                {
                    if ( title.length( ) > 0 )
                    {
                        title = title + " ";
                    }

                    title = title + ai.uri;
                }
            }
        }

        return getString( R.string.listening_to, title );
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE before the ringtone can be written.
     * If the permission is missing, either a rationale dialog or the system request is shown, and
     * onRequestPermissionsResult finishes the work. If it is granted, the type is mapped to its
     * RingtoneManager constant, the ringtone is set at once and the request is cleared.
     */
    private void requestRingtonePermission( int type, int index )
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showRationaleDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener( )
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The request code is the ringtone type 1, 2 or 3, so
                                        // onRequestPermissionsResult can tell which sound to set.
                                        ActivityCompat.requestPermissions( Radio78142.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType );

                                        break;

                                    default:

                                        // Both the negative button and cancelling drop the
                                        // request, so a later permission result cannot act on
                                        // stale values.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener( )
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            }
            else
            {
                ActivityCompat.requestPermissions( this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type );
            }
        }
        else
        {
            // Types other than 1, 2 and 3 set nothing, but the request is still cleared below.
            switch ( type )
            {
                case 1:

                    setAsRingtone( index, RingtoneManager.TYPE_RINGTONE );

                    break;

                case 2:

                    setAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );

                    break;

                case 3:

                    setAsRingtone( index, RingtoneManager.TYPE_ALARM );

                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the playlist file. A file older than maxAgeMillis is
     * expected to be reported through the PLAYLIST_NOT_LOADED broadcast, to which playlistReceiver
     * responds by expanding the playlist; a success arrives as PLAYLIST_LOADED. One day is passed
     * as 86,400,000 ms.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.action.LOAD", null, this, Radio78142_PlaylistManager.class );

        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78142_playlist.json" );
        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( intent );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing without a button goes to the separate cancel listener.
     */
    private void showRationaleDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
    {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( onCancelListener )
                .create( )
                .show( );
    }

    /**
     * Completion path of every metadata lookup, and the fallback when the lookup cannot start. It
     * clears the task and pending item first, so the item is no longer saved as in progress. The
     * dialog work is posted to the main thread, where the progress dialog is removed, the fields
     * are filled and dialog 2 is shown, whose contents onPrepareDialog then fills.
     */
    private void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
    {
        metadataTask = null;
        pendingTrackItem = null;

        if ( mainHandler != null )
        {
            mainHandler.post( new Runnable( )
            {
                @Override
                public final void run( )
                {
                    removeDialog( 3 );

                    String shoutcastInfo;

                    // StreamMetadata.empty() is compared by reference, so only that exact instance
                    // counts as no data; any other object, even with blank fields, is shown.
                    if ( metadata != null && metadata != StreamMetadata.empty( ) )
                    {
                        String lineSeparator = System.getProperty( "line.separator" );

                        // A non-empty server title goes under the item title after a blank line
                        // (two line separators).
                        if ( metadata.getServerTitle( ).length( ) > 0 )
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getServerTitle( );
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines of server statistics: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastInfo =
                                getString( metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator +
                                        getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) + lineSeparator +
                                        getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + lineSeparator +
                                        getString( R.string.metadata_max_listeners, metadata.maxListeners ) + lineSeparator +
                                        getString( R.string.metadata_bitrate, metadata.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * The order is written to the activity's list and to the service's list, which may be a
     * different instance, then stored under PLAYLIST_MODE with a synchronous commit so
     * getPlaybackOrder reads it back at once. A null or empty message shows no toast.
     */
    private void setPlaybackOrder( Playlist.ShuffleMode playbackOrder, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.playOrder = playbackOrder;
        }

        Playlist serviceList;

        if ( audioService != null )
        {
            serviceList = audioService.getPlaylist( );
        }
        else
        {
            serviceList = null;
        }

        if ( serviceList != null )
        {
            serviceList.playOrder = playbackOrder;
        }

        SharedPreferences prefs = getPrefs( );

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit( );

            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", playbackOrder.name( ) );
                editor.commit( );
            }
        }

        if ( toastMessage != null && toastMessage.length( ) > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * Sets the mode through the service and on the local list, and stores it under REPEAT_MODE,
     * which PLAYLIST_LOADED reapplies to a freshly loaded list.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs( );

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit( );

            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name( ) );
                editor.commit( );
            }
        }

        if ( toastMessage != null && toastMessage.length( ) > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this activity's
     * playlist; in every other case play shows. When both buttons exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean isPlayback = isPlaying && isPlaybackActive( );

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( isPlayback )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( isPlayback )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed lookup. A null uri counts as not
     * new.
     */
    private boolean isNewHtml( String html )
    {
        boolean isNew = html != null && !( html.equals( lastHtmlError ) );
        return isNew;
    }

    /**
     * Null and empty text are ignored. The Toast is created once with empty text and then reused.
     */
    private void showToast( String text )
    {
        if ( text != null )
        {
            if ( text.length( ) > 0 )
            {
                if ( toast == null )
                {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }

                if ( toast != null )
                {
                    toast.setText( text );
                    toast.show( );
                }
            }
        }
    }

    /**
     * Opens the system screen for this package's write-settings permission with request code 50.
     * onActivityResult checks the permission again and, if it is granted, continues into
     * requestRingtonePermission with the stored type and index. Declining or cancelling the
     * rationale clears the request.
     */
    private void requestWriteSettingsPermission( int type, int index )
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String message = getString( R.string.write_settings_permission_request );

        showRationaleDialog( message,
                new DialogInterface.OnClickListener( )
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );

                                intent.setData( Uri.parse( "package:net.mivorio.dev260045.app406796" ) );
                                startActivityForResult( intent, 50 );

                                break;

                            default:

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener( )
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * With -1, the accent comes from the foreground colour of the toolbar theme. If the theme
     * attribute is missing, the accent keeps its previous value, which at first is the initial
     * translucent white. tintColor becomes the theme's background colour resolved against the
     * accent. The accent tints the play, pause and stop icons (SRC_IN keeps their shape) and
     * colours the title and time text.
     */
    private void applyThemeColors( int primaryColor )
    {
        if ( primaryColor == -1 )
        {
            int themeAttr = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );

            if ( themeAttr != 0 )
            {
                Context secondaryThemeId = ThemeUtils.getThemedContext( this, themeAttr );

                primaryColor = ThemeUtils.getForegroundColor( secondaryThemeId );

                accentColor = primaryColor;
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        tintColor = accentColor;

        int themeAttr = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );

        if ( themeAttr != 0 )
        {
            Context secondaryThemeId = ThemeUtils.getThemedContext( this, themeAttr );

            tintColor = ThemeUtils.getBackgroundColor( secondaryThemeId, accentColor );
        }

        ImageView imageView = (ImageView) findViewById( R.id.play );

        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) findViewById( R.id.pause );

        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView) findViewById( R.id.track_title );

        if ( textView != null )
        {
            textView.setTextColor( accentColor );
        }

        textView = (TextView) findViewById( R.id.time_current );

        if ( textView != null )
        {
            textView.setTextColor( accentColor );
        }

        imageView = (ImageView) findViewById( R.id.stop );

        if ( imageView != null )
        {
            imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Checks run in this order, each failure ending in a long toast: storage mounted, playlist
     * present, item at a valid index, item not a live stream, and, for the ringtone type only, a
     * telephony device. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and reports back by local broadcast.
     */
    private void setAsRingtone( int trackIndex, int ringtoneType )
    {
        if ( isStorageMounted( ) )
        {
            if ( playlist != null )
            {
                AudioItem ai = null;

                if ( playlist.isValidIndex( trackIndex ) )
                {
                    ai = playlist.getItem( trackIndex );
                }

                if ( ai != null )
                {
                    if ( ai.type.isLiveStream( ) )
                    {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel( ringtoneType ) ),
                                Toast.LENGTH_LONG )
                                .show( );
                    }
                    else
                    {
                        if ( !hasTelephony( ) && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG )
                                    .show( );
                        }
                        else
                        {
                            Intent intent = new Intent( this, SetRingtoneService.class );

                            intent.putExtra( "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", ai );
                            intent.putExtra( "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

                            startService( intent );
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG )
                            .show( );
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG )
                        .show( );
            }
        }
        else
        {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( ringtoneType ) ),
                    Toast.LENGTH_LONG )
                    .show( );
        }
    }

    /**
     * Looks up the time view on first use and ignores the text while that view is missing.
     */
    private void setTimeText( String currentTime )
    {
        if ( currentTimeText == null )
        {
            currentTimeText = (TextView) findViewById( R.id.time_current );
        }

        if ( currentTimeText != null )
        {
            currentTimeText.setText( currentTime );
        }
    }

    /**
     * Moves the list cursor even when no service is bound yet, then reads the item from the
     * adapter at the same index. Playback starts only with a non-null item and service: the
     * playlist is handed over and the play intent carries TRACK_INDEX. The title view field is
     * cleared so the next updateNowPlaying rewrites the title. If not yet bound, the same intent
     * is used to bind, and onServiceConnected refreshes the screen.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter( );
        AudioItem ai = null;

        if ( adapter != null )
        {
            ai = (AudioItem) adapter.getItem( index );
        }

        if ( ai != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                audioService.setResumePending( false );

                Intent intent = new Intent( audioService.getActionPlay( ), null, Radio78142.this, audioService.getClass( ) );

                intent.putExtra( "net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index );

                startService( intent );

                trackTitleText = null;

                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService( intent, playbackConnection, BIND_AUTO_CREATE );
                }
                else
                {
                    updateNowPlaying( );
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state still has the
     * latest text.
     */
    private void setTitleText( String titleText )
    {
        statusText = titleText;

        if ( trackTitleText == null )
        {
            trackTitleText = (TextView) findViewById( R.id.track_title );
        }

        if ( trackTitleText != null )
        {
            trackTitleText.setText( titleText );
        }
    }

    /**
     * Accepts only the three RingtoneManager sound types and throws IllegalArgumentException for
     * anything else. Callers pass those constants, not the 1 to 3 request values.
     */
    private String getRingtoneTypeLabel( int type )
    {
        String label;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:

                label = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                label = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:

                label = getString( R.string.alarm_sound );
                break;

            default:

                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return label;
    }

    @Override
    protected String getActivityTitleForAnalytics( )
    {
        String activityTitle = getString( R.string.Radio78142_activity_title );
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics( )
    {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName( )
    {
        String eventName = "Radio".toLowerCase( ) + "_event";
        return eventName;
    }

    /**
     * Builds a playlist descriptor with this class's name as id, the stored shuffle order and
     * repeat OFF, and publishes it through the manager's static current playlist before starting
     * EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING asks the manager to write the
     * result to the same file. The refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist( )
    {
        Intent intent = new Intent( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.action.EXPAND", null, this.getApplicationContext( ), Radio78142_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

        builder.path = "Radio78142/radio_playlist_33";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getPlaybackOrder( );
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass( ).getName( );

        Playlist playlist = builder.build( );

        Radio78142_PlaylistManager.setCurrentPlaylist( playlist );

        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78142_track_files );
        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78142_track_titles );
        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78142_track_descriptions );
        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78142_track_types );
        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78142_playlist.json" );
        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        showRefreshAction( );
    }

    @Override
    protected boolean getHandleCustomWindowColor( )
    {
        return false;
    }

    /**
     * The adapter is created only once; later calls just give it the new list, so scroll position
     * and listeners survive a reload. The saved scroll position is restored before any autoplay.
     * An explicit autoPlayTrack is consumed whether or not it plays, and autoPlayPending is
     * cleared only when one of the two autoplay branches ran.
     */
    private void setupList( )
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter( ) == null )
            {
                PlaylistAdapter adapter =
                        new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio78142 );

                recyclerView.setAdapter( adapter );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter( );

                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            restoreListPosition( );

            if ( playlist != null && audioService != null )
            {
                if ( autoPlayTrack >= 0 )
                {
                    boolean isSame = playlist.isSamePlaylist( audioService.getPlaylist( ) );

                    // Autoplay starts a track only when the service is stopped, or paused on a
                    // different playlist. A session already playing is not interrupted.
                    if ( audioService.isStopped( ) || ( audioService.isPaused( ) && !isSame ) )
                    {
                        playTrack( autoPlayTrack );
                    }

                    autoPlayTrack = -1;
                }
                else if ( autoPlayPending )
                {
                    boolean isSame = playlist.isSamePlaylist( audioService.getPlaylist( ) );

                    if ( audioService.isStopped( ) || ( audioService.isPaused( ) && !isSame ) )
                    {
                        playTrack( 0 );
                    }
                }
                else
                {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity( )
    {
        return false;
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list position and
     * player state go instead to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs( )
    {
        return getSharedPreferences( "net.mivorio.dev260045.app406796.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * The stored preference wins over everything. Enum.valueOf throws IllegalArgumentException if
     * the stored name matches no constant. Without a stored value, the mode comes from the
     * activity's list, then from the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder( )
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs( );

        if ( prefs != null )
        {
            String storedMode = prefs.getString( "PLAYLIST_MODE", null );

            if ( storedMode != null )
            {
                mode = Playlist.ShuffleMode.valueOf( storedMode );
            }
        }

        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.playOrder;
            }
            else if ( audioService != null )
            {
                mode = audioService.getPlayOrder( );
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing is stored.
     */
    private void restoreListPosition( )
    {
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            int index = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( index );
            }
        }
    }

    /**
     * Stores the first completely visible row; -1, when no row is fully visible (for example with
     * an empty list), is stored as 0. With a playlist present, the player state name and current
     * index are stored too. commit writes synchronously.
     */
    private void saveListState( )
    {
        if ( layoutManager != null )
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition( );

            if ( index == -1 )
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit( );

                if ( editor != null )
                {
                    editor.putInt( "listIndex", index );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name( ) );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex( ) );
                    }

                    editor.commit( );
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as this activity's.
     * The receivers, the prev and next buttons and updateNowPlaying all use it to decide whether
     * the service's state belongs to this screen.
     */
    private boolean isPlaybackActive( )
    {
        boolean isPlayback =
                audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist( ) );

        return isPlayback;
    }

    /**
     * From API 23 the app must be explicitly allowed to change system settings; on older versions
     * the permission is granted at install, so the check reports true.
     */
    private boolean canWriteSettings( )
    {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean permitted;

        if ( sdkVersion >= Build.VERSION_CODES.M )
        {
            permitted = Settings.System.canWrite( this );
        }
        else
        {
            permitted = true;
        }

        return permitted;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, a device
     * without a phone radio, reports false.
     */
    private boolean hasTelephony( )
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        boolean isTelephony = tm == null || tm.getPhoneType( ) != TelephonyManager.PHONE_TYPE_NONE;

        return isTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or removed volume reports false.
     */
    private static boolean isStorageMounted( )
    {
        String externalStorageState = Environment.getExternalStorageState( );
        boolean mounted = Environment.MEDIA_MOUNTED.equals( externalStorageState );

        return mounted;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it defers through
     * startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void showRefreshAction( )
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction( )
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist. The title is rewritten only when the
     * title view field is null, which playTrack and onStop arrange. The progress loop is removed
     * before it is posted again, so repeated calls never run two loops at once. The buttons are
     * refreshed even when the service has no track.
     */
    private void updateNowPlaying( )
    {
        if ( audioService != null )
        {
            if ( isPlaybackActive( ) )
            {
                if ( audioService.hasTrack( ) )
                {
                    if ( trackTitleText == null )
                    {
                        setTitleText( audioService.getNowPlayingText( ) );
                    }

                    int seekPosition = audioService.getPosition( );

                    if ( seekPosition != -1 )
                    {
                        String currentTime = TimeFormatter.format( seekPosition );
                        setTimeText( currentTime );
                    }
                    else
                    {
                        setTimeText( "0:00" );
                    }

                    if ( audioService.isPlaying( ) )
                    {
                        if ( currentTimeText != null )
                        {
                            currentTimeText.removeCallbacks( progressUpdater );
                            currentTimeText.postDelayed( progressUpdater, 1000 );
                        }
                    }
                }
                else
                {
                    setTimeText( "0:00" );
                }

                updatePlayPauseButtons( audioService.isPlaying( ) );
            }
        }
    }

    /**
     * The list travels to the manager through its static current playlist, set just before the
     * SAVE intent starts. A later save that publishes another list before the manager reads it
     * would therefore replace this one.
     */
    private void savePlaylist( )
    {
        Intent intent = new Intent( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.action.SAVE",
                null, this, Radio78142_PlaylistManager.class );

        intent.putExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", "Radio78142_playlist.json" );

        Radio78142_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncServicePlaylist( Playlist newList )
    {
        if ( audioService != null && newList != null )
        {
            Playlist serviceList = audioService.getPlaylist( );

            if ( serviceList != null )
            {
                // Only when the service is on a different list object than the activity's is the
                // current index worked out again. Whenever the service already has a list, its
                // player state is copied to the new list. The service receives newList in every
                // case except the early return for an unrelated playlist.
                Playlist.prepare( );

                if ( !serviceList.isEqualTo( playlist ) )
                {
                    // The service is playing some other playlist, so the new list is neither
                    // aligned nor handed over.
                    if ( !serviceList.isSamePlaylist( newList ) )
                    {
                        return;
                    }

                    int listIndex = serviceList.getCurrentIndex( );

                    // The stored index is trusted only if it still points, in the new list, at the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its url alone.
                    if ( listIndex == -1 ||
                            !( AudioItem.areSameItem( newList.getItem( listIndex ), audioService.getCurrentItem( ) ) ) )
                    {
                        AudioItem ai = audioService.getCurrentItem( );

                        if ( ai != null )
                        {
                            listIndex = newList.indexOf( ai );

                            if ( listIndex == -1 )
                            {
                                listIndex = newList.indexOfUri( ai.uri );
                            }
                        }
                        else
                        {
                            listIndex = -1;
                        }
                    }

                    // An index that is still -1, or outside the new list, leaves the new list's
                    // own cursor unchanged.
                    if ( newList.isValidIndex( listIndex ) )
                    {
                        newList.setCurrentIndex( listIndex );
                    }
                }

                newList.playerState = audioService.getState( );
            }

            audioService.setPlaylist( newList );
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as -1 when the adapter has no position for the row, are ignored.
     */
    @Override
    public final void onItemSelected( int index )
    {
        if ( index < 0 )
        {
            return;
        }

        playTrack( index );

        String eventName = getEventName( );
        String activityTitle = getActivityTitleForAnalytics( );
    }

    /**
     * Each entry's group id names the action and its item id carries the row index;
     * onContextItemSelected switches on the group and uses the item id as the track index. The
     * info entry is added only when the row has an item, and ringtone also needs telephony.
     */
    @Override
    public final void populateContextMenu( ContextMenu contextMenu, int index )
    {
        if ( playlist != null )
        {
            if ( playlist.isValidIndex( index ) )
            {
                AudioItem ai = playlist.getItem( index );

                if ( ai != null )
                {
                    contextMenu.setHeaderTitle( ai.title );
                    contextMenu.add( 6, index, 0, R.string.audio_context_menu_track_info );
                }
                else
                {
                    contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if ( ringtoneAllowed && hasTelephony( ) )
                {
                    contextMenu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
                }

                if ( notificationAllowed )
                {
                    contextMenu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
                }

                if ( alarmAllowed )
                {
                    contextMenu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
                }

                if ( shareAllowed )
                {
                    contextMenu.add( 4, index, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable( )
    {
        boolean isReachable = sNavigationHelper.isReachable( this, "material" );
        return isReachable;
    }

    @Override
    public String[] getParentClassNamesArray( )
    {
        String[] parentClassNames = getResources( ).getStringArray( R.array.activity_000_classes );
        return parentClassNames;
    }

    @Override
    protected boolean isToolbarEnabled( )
    {
        boolean enabled = true;
        return enabled;
    }

    @Override
    protected void setContentView( )
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * the permission now granted and a request still pending, the flow continues into the storage
     * permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        if ( requestCode == 50 )
        {
            if ( canWriteSettings( ) )
            {
                if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
                {
                    requestRingtonePermission( pendingRingtoneType, pendingTrackIndex );
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override
    public void onBackPressed( )
    {
        super.onBackPressed( );
    }

    /**
     * Play always hands the activity's list to the service and plays its current index, or 0
     * without a list. Previous and next go through the service only while it plays this playlist;
     * otherwise they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int viewId = view.getId( );

            if ( viewId == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    Intent intent = new Intent( audioService.getActionPlay( ), null, Radio78142.this, audioService.getClass( ) );

                    intent.putExtra( "net.mivorio.dev260045.app406796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex( ) : 0 );
                    intent.putExtra( "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3 );

                    startService( intent );

                    String eventName = getEventName( );
                    String activityTitle = getActivityTitleForAnalytics( );
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getActionPause( ), null, Radio78142.this, audioService.getClass( ) );

                    startService( intent );
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getActionStop( ), null, Radio78142.this, audioService.getClass( ) );

                    startService( intent );
                }
            }
            else if ( viewId == R.id.prev )
            {
                if ( isPlaybackActive( ) )
                {
                    Intent intent = new Intent( audioService.getActionPrevious( ), null, Radio78142.this, audioService.getClass( ) );

                    startService( intent );
                }
                else if ( playlist != null )
                {
                    playlist.moveToPrevious( );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter( );

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged( );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                }
            }
            else if ( viewId == R.id.next )
            {
                if ( isPlaybackActive( ) )
                {
                    Intent intent = new Intent( audioService.getActionNext( ), null, Radio78142.this, audioService.getClass( ) );

                    startService( intent );
                }
                else if ( playlist != null )
                {
                    playlist.moveToNext( Playlist.AdvanceReason.MANUAL );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter( );

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged( );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button acts as a
                // two-state toggle.
                if ( getPlaybackOrder( ) == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setPlaybackOrder( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setPlaybackOrder( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                Playlist.RepeatMode mode = ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF );

                switch ( mode )
                {
                    case OFF:

                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:

                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:

                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    /**
     * A row id of -1 goes straight to the superclass. Groups: 6 track info, 1 to 3 ringtone types,
     * 4 share, 14 and 15 play, 16 pause, 17 stop, 18 release the player and reset the cached size,
     * 12 download, 11 download then play, 13 cancel a download, 19 delete the cached file. Unknown
     * groups fall to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemId = item.getItemId( );

        if ( itemId != -1 )
        {
            int group = item.getGroupId( );
            boolean handled = true;

            Intent intent;

            switch ( group )
            {
                case 6:

                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.getItem( itemId );

                        if ( ai != null )
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog reads pendingTrackItem to start the lookup.
                            pendingTrackItem = ai;
                            showDialog( 3 );
                        }
                    }

                    break;

                case 1:

                    // Each ringtone type first needs system write-settings permission; only after
                    // that does the storage permission step run.
                    if ( ringtoneAllowed )
                    {
                        if ( canWriteSettings( ) )
                        {
                            requestRingtonePermission( 1, itemId );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, itemId );
                        }
                    }

                    break;

                case 2:

                    if ( notificationAllowed )
                    {
                        if ( canWriteSettings( ) )
                        {
                            requestRingtonePermission( 2, itemId );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, itemId );
                        }
                    }

                    break;

                case 3:

                    if ( alarmAllowed )
                    {
                        if ( canWriteSettings( ) )
                        {
                            requestRingtonePermission( 3, itemId );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, itemId );
                        }
                    }

                    break;

                case 4:

                    if ( shareAllowed )
                    {
                        if ( playlist != null )
                        {
                            AudioItem ai = playlist.getItem( itemId );

                            if ( ai != null )
                            {
                                String listeningTo = buildNowPlayingText( ai );

                                // Fallback share text built from the station label.
                                if ( listeningTo.length( ) == 0 )
                                {
                                    listeningTo = getString( R.string.listening_to, StationNames.getLabel( this, themeId ) );
                                }

                                intent = new Intent( Intent.ACTION_SEND );

                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, listeningTo );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG )
                                        .show( );

                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG )
                                    .show( );

                            intent = null;
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }

                    break;

                case 14:
                case 15:

                    playTrack( itemId );

                    String eventName = getEventName( );
                    String activityTitle = getActivityTitleForAnalytics( );

                    break;

                case 16:

                    boolean isSamePlaylist = false;

                    if ( audioService != null && playlist != null )
                    {
                        isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                    }

                    // isSamePlaylist can only be true when both audioService and playlist are
                    // non-null. Pause is sent only when the chosen row is the service's current
                    // track.
                    if ( isSamePlaylist && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending( false );

                        intent = new Intent( audioService.getActionPause( ), null,
                                Radio78142.this, audioService.getClass( ) );

                        startService( intent );
                    }

                    break;

                case 17:

                    isSamePlaylist = false;

                    if ( audioService != null && playlist != null )
                    {
                        isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                    }

                    if ( isSamePlaylist && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending( false );

                        intent = new Intent( audioService.getActionStop( ), null,
                                Radio78142.this, audioService.getClass( ) );

                        startService( intent );
                    }

                    break;

                case 18:

                    if ( audioService != null && playlist != null )
                    {
                        isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );

                        boolean needUpdate = false;

                        // For the track being played, the player is released before its cached
                        // size is reset to 0. For any other row, only the size is reset, and only
                        // when the cache service is bound.
                        if ( isSamePlaylist && playlist.isCurrentIndex( itemId ) )
                        {
                            audioService.playerType = 3;
                            audioService.setResumePending( false );
                            audioService.releasePlayer( );

                            if ( audioCacheService != null )
                            {
                                audioCacheService.setItemSize( playlist.getUri( itemId ), 0 );
                            }

                            needUpdate = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setItemSize( playlist.getUri( itemId ), 0 );
                            needUpdate = true;
                        }

                        if ( needUpdate )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter( );

                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged( );
                            }
                        }
                    }

                    break;

                case 12:

                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.getItem( itemId );
                        // Downloading is offered only for cacheable items that are not live
                        // streams.
                        boolean isEnabled = ai != null && ai.isCacheable( ) && !ai.type.isLiveStream( );

                        if ( isEnabled )
                        {
                            // Without a bound cache service, the download goes through a DOWNLOAD
                            // intent with AUTOPLAY false; otherwise the service is called
                            // directly.
                            if ( audioCacheService == null )
                            {
                                intent = new Intent( "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext( ), AudioCacheService.class );

                                intent.putExtra( "net.mivorio.dev260045.app406796.extra.FROM_URI", ai.uri );
                                intent.putExtra( "net.mivorio.dev260045.app406796.extra.AUTOPLAY", false );
                            }
                            else
                            {
                                audioCacheService.downloadFile( ai.uri );

                                intent = null;
                            }

                            if ( intent != null )
                            {
                                startService( intent );
                            }
                        }
                    }

                    break;

                case 11:

                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.getItem( itemId );
                        boolean isEnabled = ai != null && ai.isCacheable( ) && !ai.type.isLiveStream( );

                        if ( isEnabled )
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // PendingIntents with equal intents and the same code would be shared,
                            // and one play request could replace another.
                            int requestCode = RequestCodes.next( );
                            Playlist currentList = playlist;
                            String title = ai.title;

                            intent = new Intent( "net.mivorio.dev260045.app406796.audio.action.PLAY", null,
                                    Radio78142.this, AudioService.class );

                            intent.putExtra( "net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId );
                            intent.putExtra( "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3 );

                            if ( currentList != null )
                            {
                                intent.putExtra( "net.mivorio.dev260045.app406796.extra.PLAYLIST_ID", currentList.id );
                            }

                            intent.putExtra( "net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX", Radio78142_PlaylistManager.getActionPrefix( ) );

                            if ( title != null && !title.isEmpty( ) )
                            {
                                intent.putExtra( "net.mivorio.dev260045.app406796.extra.TITLE", title );
                            }

                            // A PendingIntent for the manager's load of this playlist file travels
                            // with the play request, next to the playlist id and the manager's
                            // action prefix.
                            Intent loadIntent = Radio78142_PlaylistManager.createLoadIntent( this, "Radio78142_playlist.json" );

                            intent.putExtra( "net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next( ), loadIntent, 0 ) );

                            PendingIntent play = PendingIntent.getService( this, requestCode, intent, 0 );

                            if ( play != null )
                            {
                                // The play PendingIntent is handed to the cache service, either
                                // directly through queueDownload or through a DOWNLOAD intent with
                                // AUTOPLAY true, to be fired when the file is ready.
                                if ( audioCacheService != null )
                                {
                                    audioCacheService.queueDownload( ai.uri, false, true, play );
                                }
                                else
                                {
                                    intent = new Intent( "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext( ), AudioCacheService.class );

                                    intent.putExtra( "net.mivorio.dev260045.app406796.extra.FROM_URI", ai.uri );
                                    intent.putExtra( "net.mivorio.dev260045.app406796.extra.AUTOPLAY", true );
                                    intent.putExtra( "net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT", play );

                                    startService( intent );
                                }

                                eventName = getEventName( );
                                activityTitle = getActivityTitleForAnalytics( );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG )
                                        .show( );
                            }
                        }
                    }

                    break;

                case 13:

                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem ai = playlist.getItem( itemId );

                        if ( ai != null )
                        {
                            audioCacheService.cancelDownload( ai.uri );
                        }
                    }

                    break;

                case 19:

                    if ( playlist != null )
                    {
                        AudioItem ai = playlist.getItem( itemId );

                        if ( ai != null )
                        {
                            if ( audioCacheService == null )
                            {
                                intent = new Intent( "net.mivorio.dev260045.app406796.AudioCache.action.DELETE", null,
                                        getApplicationContext( ), AudioCacheService.class );

                                intent.putExtra( "net.mivorio.dev260045.app406796.extra.FROM_URI", ai.uri );
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile( ai.uri );

                                intent = null;
                            }

                            if ( intent != null )
                            {
                                startService( intent );
                            }
                        }
                    }

                    break;

                default:

                    handled = super.onContextItemSelected( item );

                    break;
            }

            return handled;
        }
        else
        {
            boolean isHandled = super.onContextItemSelected( item );
            return isHandled;
        }
    }

    /**
     * Setup runs in this order: controls inflated from the stub, buttons wired, list view and
     * layout manager, theme label, restored dialog and menu state, and the autoplay track from a
     * fresh launch. The playlist comes last: built directly from the resource arrays, or requested
     * from the manager, whose broadcast later calls setupList. Volume keys, the content ad,
     * display rotation and colours finish setup.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio78142_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        View inflated = null;

        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            // With NO_ID the inflated layout keeps its own id instead of taking one from the stub.
            stub.setInflatedId( View.NO_ID );
            inflated = stub.inflate( );

            if ( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        if ( stopButton == null )
        {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }

        if ( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );

        recyclerView.setLayoutManager( layoutManager );

        if ( themeId == -1 )
        {
            themeId = StationNames.getLabelId( this );
        }

        boolean isGettingTrackInfo = false;

        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastHtmlError = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );

            if ( pendingTrackItem != null )
            {
                isGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            if ( statusText != null )
            {
                setTitleText( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent( );

        // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not start the
        // same track again.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list. The refresh progress is shown only while an expansion is running.
        if ( !Radio78142_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable =
                    Playlist.isExpandable( this, R.array.Radio78142_track_types,
                            R.array.Radio78142_track_files );

            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // One day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = 1 * 24 * 60 * 60 * 1000L;

                // Whenever a track info dialog was open or its lookup was in progress, the load
                // uses a maximum age of 0.
                if ( showingTrackInfo || isGettingTrackInfo )
                {
                    maxAge = 0;
                }

                loadPlaylist( maxAge );
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

                builder.path = "Radio78142/radio_playlist_33";

                builder = builder.loadResources( this, R.array.Radio78142_track_files,
                        R.array.Radio78142_track_titles,
                        R.array.Radio78142_track_descriptions,
                        R.array.Radio78142_track_types );

                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.playOrder = getPlaybackOrder( );
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass( ).getName( );

                Playlist list = builder.build( );
                playlist = list;

                setupList( );
            }
        }
        else
        {
            if ( savedInstanceState == null )
            {
                playlistExpandable =
                        Playlist.isExpandable( this, R.array.Radio78142_track_types,
                                R.array.Radio78142_track_files );

                needRefreshAction = playlistExpandable;
            }

            if ( Radio78142_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction( );
            }
        }

        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, adLayout );

        WindowManager windowManager = ( (WindowManager) getSystemService( WINDOW_SERVICE ) );
        Display display = windowManager.getDefaultDisplay( );

        if ( display != null )
        {
            displayRotation = display.getRotation( );
        }

        applyThemeColors( -1 );
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs on every
     * show. Id 2 is the track info view. Id 3 is an indeterminate progress dialog whose cancel
     * stops the running lookup. showTrackInfo removes dialog 3 so that it is created again next
     * time.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            case 2:

                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                AlertDialog.Builder builder = new AlertDialog.Builder( this );

                builder = builder.setTitle( R.string.track_info_dialog_title );
                builder = builder.setView( trackInfoView );
                builder = builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( )
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        showingTrackInfo = false;
                    }
                } );

                builder = builder.setOnCancelListener( new DialogInterface.OnCancelListener( )
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } );

                dialog = builder.create( );

                break;

            case 3:

                ProgressDialog progress = new ProgressDialog( this );

                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );

                progress.setOnCancelListener( new DialogInterface.OnCancelListener( )
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        // Cancelling does something only while a lookup is running.
                        if ( metadataTask != null )
                        {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                dialog = progress;
                break;

            default:

                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * The share item is kept as an always-visible action with its icon. The refresh item is kept
     * only when needRefreshAction is set, and a deferred progress request is honoured as soon as
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater( );
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( showShareInMenu )
        {
            MenuItem item = menu.findItem( R.id.share );

            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( startProgressWhenReady )
            {
                showRefreshAction( );
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        boolean retVal = super.onCreateOptionsMenu( menuInflater, menu, false );
        return retVal;
    }

    @Override
    public void onDelayedAdLoad( )
    {
        super.onDelayedAdLoad( );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, adLayout );
    }

    /**
     * Cancels any metadata lookup so its callback finds no pending item, and drops the service
     * reference before the superclass finishes.
     */
    @Override
    public void onDestroy( )
    {
        if ( metadataTask != null )
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy( );
    }

    /**
     * Items that leave handled false, including both shuffle items and repeat items with no
     * playlist, also pass to the superclass, and its return value is used.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int itemId = item.getItemId( );
        boolean handled = false;

        switch ( itemId )
        {
            case R.id.repeat_mode_single:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:

                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:

                setPlaybackOrder( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:

                setPlaybackOrder( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            // Share text starts from the service's now-playing text, unless it is empty or the
            // no_track placeholder, and adds the current item's shareable uri. Without a service
            // track, the list's current item is described instead. If both give nothing, the
            // station label is used.
            case R.id.share:

                String listeningTo =
                        "";

                if ( audioService != null && audioService.hasTrack( ) )
                {
                    String title = audioService.getNowPlayingText( );

                    if ( title != null && title.length( ) > 0 &&
                            !( title.equals( getString( R.string.no_track ) ) ) )
                    {
                        listeningTo = getString( R.string.listening_to, title );
                    }

                    AudioItem ai = audioService.getCurrentItem( );

                    if ( ai != null && ai.hasShareableUri( ) )
                    {
                        if ( listeningTo.length( ) > 0 )
                        {
                            listeningTo = listeningTo + " ";
                        }

                        listeningTo = listeningTo + ai.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex( ) != -1 )
                {
                    listeningTo = buildNowPlayingText( playlist.getCurrentItem( ) );
                }

                if ( listeningTo.length( ) == 0 )
                {
                    listeningTo = getString( R.string.listening_to, StationNames.getLabel( this, themeId ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );

                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, listeningTo );

                startActivity( intent );
                handled = true;

                break;

            case R.id.goto_current_track:

                Toast.makeText( this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG )
                        .show( );

                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before expanding because setupList restores it when
                // the expanded list arrives.
                saveListState( );
                expandPlaylist( );

                String eventName = getEventName( );
                String activityTitle = getActivityTitleForAnalytics( );

                handled = true;
                break;

            case R.id.stop:

                if ( audioService != null )
                {
                    intent = new Intent( audioService.getActionStop( ), null, Radio78142.this, audioService.getClass( ) );

                    startService( intent );
                }

                handled = true;
                break;
        }

        if ( !handled )
        {
            boolean isHandled = super.onOptionsItemSelected( item );
            return isHandled;
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause( )
    {
        super.onPause( );

        saveListState( );

        retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section and hides it, together with its heading and divider, when its
     * text is null or empty. Dialog 3 starts the lookup for pendingTrackItem: live streams use
     * StreamInfoTask2 unless that uri already failed, asset files use AssetInfoTask, and other
     * items use StreamInfoTask. Every path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case 2:

                // Filling happens only while showingTrackInfo is set, so a dialog shown with the
                // flag cleared keeps its old contents.
                if ( showingTrackInfo )
                {
                    if ( trackInfoView != null )
                    {
                        TextView view = (TextView) trackInfoView.findViewById( R.id.title_text );

                        if ( view != null )
                        {
                            if ( trackInfoTitle != null )
                            {
                                if ( trackInfoTitle.length( ) > 0 )
                                {
                                    view.setText( trackInfoTitle );
                                }
                                else
                                {
                                    view.setText( getString( R.string.track_has_no_title ) );
                                }
                            }
                            else
                            {
                                view.setText( getString( R.string.track_has_no_title ) );
                            }
                        }

                        View heading = trackInfoView.findViewById( R.id.artist_heading );
                        View line = trackInfoView.findViewById( R.id.artist_line );

                        TextView text = (TextView) trackInfoView.findViewById( R.id.artist_text );

                        if ( trackInfoArtist != null && trackInfoArtist.length( ) > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }

                            if ( text != null )
                            {
                                text.setText( trackInfoArtist );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }

                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.album_heading );
                        line = trackInfoView.findViewById( R.id.album_line );

                        text = (TextView) trackInfoView.findViewById( R.id.album_text );

                        if ( trackInfoAlbum != null && trackInfoAlbum.length( ) > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }

                            if ( text != null )
                            {
                                text.setText( trackInfoAlbum );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }

                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.year_heading );
                        line = trackInfoView.findViewById( R.id.year_line );

                        text = (TextView) trackInfoView.findViewById( R.id.year_text );

                        if ( trackInfoYear != null && trackInfoYear.length( ) > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }

                            if ( text != null )
                            {
                                text.setText( trackInfoYear );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }

                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        line = trackInfoView.findViewById( R.id.shoutcast_line );

                        text = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );

                        if ( trackInfoShoutcast != null && trackInfoShoutcast.length( ) > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }

                            if ( text != null )
                            {
                                text.setText( trackInfoShoutcast );
                                text.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }

                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }

                        heading = trackInfoView.findViewById( R.id.description_heading );
                        line = trackInfoView.findViewById( R.id.description_line );

                        text = (TextView) trackInfoView.findViewById( R.id.description_text );

                        if ( trackInfoDescription != null && trackInfoDescription.length( ) > 0 )
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.VISIBLE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.VISIBLE );
                            }

                            if ( text != null )
                            {
                                text.setText( trackInfoDescription );
                                text.setVisibility( View.VISIBLE );

                                final ScrollView scrollview =
                                        (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                                if ( scrollview != null )
                                {
                                    // The scroll is posted so that it runs after the new text has
                                    // been laid out; scrolling earlier would be limited by the old
                                    // content height.
                                    scrollview.post( new Runnable( )
                                    {
                                        @Override
                                        public final void run( )
                                        {
                                            scrollview.scrollTo( 0, trackInfoScrollY );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            if ( heading != null )
                            {
                                heading.setVisibility( View.GONE );
                            }

                            if ( line != null )
                            {
                                line.setVisibility( View.GONE );
                            }

                            if ( text != null )
                            {
                                text.setVisibility( View.GONE );
                            }
                        }
                    }
                }

                break;

            case 3:

                if ( pendingTrackItem != null )
                {
                    // A live stream whose uri failed before skips the network and shows the dialog
                    // with empty statistics at once.
                    if ( pendingTrackItem.type.isLiveStream( ) )
                    {
                        if ( isNewHtml( pendingTrackItem.uri ) )
                        {
                            final AudioItem item = pendingTrackItem;

                            pendingTrackItem = item;

                            StreamInfoTask2.OnCompleteListener listener = new StreamInfoTask2.OnCompleteListener( )
                            {
                                @Override
                                public void taskComplete( StreamMetadata metadata )
                                {
                                    // A failed lookup records the uri, so isNewHtml skips it next
                                    // time. Asset and stream lookups use the same rule.
                                    if ( metadata == StreamMetadata.empty( ) )
                                    {
                                        lastHtmlError = item.uri;
                                    }

                                    showTrackInfo( item, metadata );
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2( listener );

                            metadataTask = task;
                            task.execute( new String[]{ item.uri } );
                        }
                        else
                        {
                            showTrackInfo( pendingTrackItem, StreamMetadata.empty( ) );
                        }
                    }
                    else
                    {
                        final AudioItem item = pendingTrackItem;

                        pendingTrackItem = item;

                        AssetInfoTask.OnCompleteListener listener = new AssetInfoTask.OnCompleteListener( )
                        {
                            @Override
                            public void taskComplete( StreamMetadata metadata )
                            {
                                if ( metadata == StreamMetadata.empty( ) )
                                {
                                    lastHtmlError = item.uri;
                                }

                                showTrackInfo( item, metadata );
                            }
                        };

                        if ( item.isAsset( ) )
                        {
                            AssetInfoTask task = new AssetInfoTask( listener );

                            metadataTask = task;

                            try
                            {
                                String relPath = item.uri;
                                String path = "";

                                // A non-empty playlist folder is prefixed to the item path; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3" from
                                // the assets.
                                if ( playlist != null && playlist.folder != null && !( "".equals( playlist.folder ) ) )
                                {
                                    path += playlist.folder + "/";
                                }

                                path += relPath;

                                AssetFileDescriptor afd = getAssets( ).openFd( path );

                                task.execute( new AssetFileDescriptor[]{ afd } );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace( );
                                metadataTask = null;
                                pendingTrackItem = null;

                                if ( mainHandler != null )
                                {
                                    mainHandler.post( new Runnable( )
                                    {
                                        @Override
                                        public final void run( )
                                        {
                                            removeDialog( 3 );
                                            showTrackInfo( item, StreamMetadata.empty( ) );
                                        }
                                    } );
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask( listener );

                            metadataTask = task;
                            task.execute( new String[]{ item.uri } );
                        }
                    }
                }
                else
                {
                    // With no pending item, for example when the progress dialog is restored after
                    // its lookup already ended, removal of dialog 3 is posted so it runs after
                    // this preparation returns.
                    if ( mainHandler != null )
                    {
                        mainHandler.post( new Runnable( )
                        {
                            @Override
                            public final void run( )
                            {
                                removeDialog( 3 );
                            }
                        } );
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        boolean retVal = super.onPrepareOptionsMenu( menu );
        return retVal;
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission and set the matching sound for the stored
     * row when the first result is granted. The pending request is cleared afterwards in every
     * case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }

                break;

            case 2:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;

            case 3:

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }

                break;

            default:

                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For a managed playlist the ad is refreshed and the playlist follows the manager's stored
     * status: EXPANDED expands again, and SAVED reloads with a one-day maximum age. Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart( )
    {
        super.onRestart( );

        if ( playlistExpandable )
        {
            AdManager.refresh( );

            PlaylistStatus status = Radio78142_PlaylistManager.getStoredStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist( );
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 1 * 24 * 60 * 60 * 1000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume( )
    {
        super.onResume( );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance( )
    {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;

        Object stateToSave = super.onRetainCustomNonConfigurationInstance( );
        return stateToSave;
    }

    /**
     * The scroll offset is written only while the info dialog is showing; otherwise the key is
     * absent and onCreate reads the default 0. The pending item is written only when present,
     * which is how onCreate tells that a lookup was in progress.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        if ( pendingTrackItem != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastHtmlError );

        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollview = trackInfoView.findViewById( R.id.scrollview );

                if ( scrollview != null )
                {
                    trackInfoScrollY = scrollview.getScrollY( );
                    savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binding and receiver registration are both guarded, so repeated starts without a stop add
     * nothing twice. Binding uses the START action with PLAYER_TYPE 3. Each filter also requires
     * CATEGORY_DEFAULT. updateNowPlaying at the end catches up with any change made while stopped,
     * if the service is still bound.
     */
    @Override
    public void onStart( )
    {
        super.onStart( );

        playerType = PodcastPreferences.getPlayerMode( this );

        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;

            Intent intent = new Intent( "net.mivorio.dev260045.app406796.audio.action.START", null, Radio78142.this, AudioService.class );

            intent.putExtra( "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 3 );

            bindService( intent, playbackConnection, BIND_AUTO_CREATE );
        }

        IntentFilter filter;

        if ( audioServiceReceiver == null )
        {
            filter = new IntentFilter( "net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED" );

            filter.addAction( "net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED" );
            filter.addAction( "net.mivorio.dev260045.app406796.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver( );

            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null )
        {
            filter = new IntentFilter( "net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver( );

            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null )
        {
            filter = new IntentFilter( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver( );

            if ( playlistReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        updateNowPlaying( );
    }

    /**
     * A managed playlist is saved unless the manager is already saving or expanding. The preload
     * task is cancelled, the service unbound, the receivers unregistered and the progress loop
     * removed. The title and seek bar fields are set to null so fresh lookups happen on return.
     * Refresh progress is hidden, and the time text is left visible after stopping the blink.
     */
    @Override
    public void onStop( )
    {
        super.onStop( );

        if ( playlistExpandable )
        {
            if ( !Radio78142_PlaylistManager.isSavingOrExpanding( this ) )
            {
                savePlaylist( );
            }
        }

        if ( preloadTask != null )
        {
            preloadTask.cancel( true );
            preloadTask = null;
        }

        if ( serviceBound )
        {
            unbindService( playbackConnection );

            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        if ( currentTimeText != null )
        {
            currentTimeText.removeCallbacks( progressUpdater );
        }

        trackTitleText = null;
        seekBar = null;

        hideRefreshAction( );

        if ( blinkTask != null )
        {
            blinkTask.stop( );

            if ( currentTimeText != null )
            {
                currentTimeText.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * -1 means no swatch colour. The controls keep their background in that case, while the
     * contrasting colour still reaches applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int primaryColor, int contrastingColor )
    {
        if ( primaryColor != -1 )
        {
            toolbarColor = primaryColor;

            LinearLayout view = (LinearLayout) findViewById( R.id.music_controls );

            if ( view != null )
            {
                view.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( contrastingColor );
    }

    @Override
    protected void onUserLeaveHint( )
    {
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player.
    final class PreloadTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio78142 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. For each cached
         * item it checks files on disk: an entry marked external whose file is gone loses the
         * flag, and a DOWNLOADED entry gains the flag if its file exists or drops to NONE if not.
         * With a bound player it also starts QUEUED downloads, stops stale PLAYING or STREAMING
         * entries and marks the current track.
         */
        @Override
        protected final Object doInBackground( Object[] parms )
        {
            boolean changed = false;

            if ( activity.playlist != null && activity.audioCacheService != null )
            {
                boolean validWifi = NetworkState.canUseExternalCache( );
                boolean validNetwork = NetworkState.canDownload( );

                if ( activity.audioService != null )
                {
                    boolean isCurrentList =
                            activity.playlist.isSamePlaylist( activity.audioService.getPlaylist( ) );

                    AudioItem currentItem;

                    // Items of a list the service is not playing are compared with
                    // AudioItem.empty(), so none of them counts as the current item.
                    if ( isCurrentList )
                    {
                        currentItem = activity.audioService.getCurrentItem( );
                    }
                    else
                    {
                        currentItem = AudioItem.empty( );
                    }

                    int trackCount = activity.playlist.size( );
                    changed = false;

                    // The loop checks isCancelled on every step, so onStop's cancel ends the scan
                    // early.
                    for ( int i = 0; i < trackCount && !( isCancelled( ) ); ++i )
                    {
                        AudioItem ai = activity.playlist.getItem( i );

                        if ( ai != null )
                        {
                            String key = ai.uri;
                            boolean isSameItem = ai.isSameItem( currentItem );

                            if ( activity.audioCacheService.hasItem( key ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( key );
                                boolean fileExists = false;

                                if ( cacheItem.inExternalCache )
                                {
                                    // A file counts as present only when the external cache is
                                    // usable; otherwise the entry is treated as missing and loses
                                    // its flag.
                                    fileExists = validWifi &&
                                            ( activity.audioCacheService != null &&
                                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length( ) > 0 &&
                                                    new File( activity.audioCacheService.getFilePath( cacheItem.externalFileName ) ).exists( ) );

                                    if ( !fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( key, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED )
                                {
                                    fileExists = validWifi &&
                                            ( activity.audioCacheService != null &&
                                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length( ) > 0 &&
                                                    new File( activity.audioCacheService.getFilePath( cacheItem.externalFileName ) ).exists( ) );

                                    if ( fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( key, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( key, CacheState.NONE );
                                    }

                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;

                                // Queued downloads resume only when the network allows downloading
                                // and the item is cacheable and not a live stream.
                                if ( validNetwork && cacheState == CacheState.QUEUED )
                                {
                                    if ( ai.isCacheable( ) && !( ai.type.isLiveStream( ) ) )
                                    {
                                        activity.audioCacheService.downloadFile( ai.uri );
                                    }
                                }
                                else if ( cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING )
                                {
                                    if ( !isCurrentList || !isSameItem )
                                    {
                                        activity.audioCacheService.setItemState( key, CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // entry unchanged and is not counted as a change.
                            if ( isCurrentList && isSameItem )
                            {
                                if ( activity.audioService.isPlaying( ) )
                                {
                                    if ( activity.audioService.isStreaming( ) )
                                    {
                                        activity.audioCacheService.setItemState( key, CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( key, CacheState.PLAYING );
                                    }
                                }
                                else if ( activity.audioService.isPaused( ) )
                                {
                                    activity.audioCacheService.setItemState( key, CacheState.PAUSED );
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the file checks run. Entries with an existing
                    // external file, and entries that are neither external nor DOWNLOADED, are
                    // skipped without counting a change.
                    int trackCount = activity.playlist.size( );
                    changed = false;

                    for ( int i = 0; i < trackCount && !( isCancelled( ) ); ++i )
                    {
                        AudioItem ai = activity.playlist.getItem( i );

                        if ( ai != null )
                        {
                            String key = ai.uri;

                            if ( activity.audioCacheService.hasItem( key ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( key );
                                boolean fileExists = false;

                                if ( cacheItem.inExternalCache )
                                {
                                    fileExists = validWifi &&
                                            ( activity.audioCacheService != null &&
                                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length( ) > 0 &&
                                                    new File( activity.audioCacheService.getFilePath( cacheItem.externalFileName ) ).exists( ) );

                                    if ( fileExists )
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag( key, false );
                                }
                                else if ( cacheItem.state == CacheState.DOWNLOADED )
                                {
                                    fileExists = validWifi &&
                                            ( activity.audioCacheService != null &&
                                                    cacheItem.externalFileName != null && cacheItem.externalFileName.length( ) > 0 &&
                                                    new File( activity.audioCacheService.getFilePath( cacheItem.externalFileName ) ).exists( ) );

                                    if ( fileExists )
                                    {
                                        activity.audioCacheService.setItemFlag( key, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( key, CacheState.NONE );
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService acs = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled( )
        {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean) result;

            if ( !( isCancelled( ) ) && changed )
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter( );

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged( );
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback does not change these controls. A missing or unknown STATE extra
     * makes PlaybackState.valueOf throw. After any state change, all rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );
            boolean isPlayback = isPlaybackActive( );

            if ( !isPlayback )
            {
                return;
            }

            if ( "net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state = intent.getStringExtra( "net.mivorio.dev260045.app406796.extra.STATE" );
                intent.getIntExtra( "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0 );

                switch ( PlaybackState.valueOf( state ) )
                {
                    // Preparing shows the new track title, switches to the pause button, stops the
                    // blink and resets the position to 0:00.
                    case Preparing:

                        if ( audioService != null )
                        {
                            setTitleText( audioService.getNowPlayingText( ) );
                        }

                        updatePlayPauseButtons( true );

                        if ( blinkTask != null )
                        {
                            if ( currentTimeText != null )
                            {
                                blinkTask.stop( );
                                currentTimeText.setVisibility( View.VISIBLE );
                            }
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setTimeText( "0:00" );

                        break;

                    case Playing:

                        updateNowPlaying( );

                        updatePlayPauseButtons( true );

                        if ( blinkTask != null )
                        {
                            if ( currentTimeText != null )
                            {
                                blinkTask.stop( );
                                currentTimeText.setVisibility( View.VISIBLE );
                            }
                        }

                        break;

                    case Paused:

                        updatePlayPauseButtons( false );

                        if ( blinkTask != null )
                        {
                            blinkTask.start( );
                        }

                        break;

                    // Stopped finds the seek bar if needed and resets it and the time. The title
                    // is cleared unless it already shows the no_track text.
                    case Stopped:

                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setTimeText( "0:00" );
                        updatePlayPauseButtons( false );

                        if ( blinkTask != null )
                        {
                            if ( currentTimeText != null )
                            {
                                blinkTask.stop( );
                                currentTimeText.setVisibility( View.VISIBLE );
                            }
                        }

                        if ( statusText != null && !( statusText.equals( getString( R.string.no_track ) ) ) )
                        {
                            setTitleText( "" );
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter( );

                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged( );
                }
            }
            else if ( "net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // A missing SEEK_POSITION extra reads as 0, which is shown as the time for
                    // position 0.
                    int position = intent.getIntExtra( "net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setTimeText( TimeFormatter.format( position ) );
                }
                else
                {
                    int position = intent.getIntExtra( "net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format( position ) );
                }
            }
            else if ( "net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT" );

                // Empty text becomes the no_track placeholder. While the service is stopped, real
                // text is replaced by a blank unless the title already shows no_track.
                if ( nowPlayingText != null && nowPlayingText.length( ) != 0 )
                {
                    if ( audioService != null )
                    {
                        if ( audioService.getState( ) == PlaybackState.Stopped )
                        {
                            if ( statusText != null && !( statusText.equals( getString( R.string.no_track ) ) ) )
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                else
                {
                    nowPlayingText = getString( R.string.no_track );
                }

                setTitleText( nowPlayingText );
            }
            else if ( "net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "net.mivorio.dev260045.app406796.broadcast.ERROR".equals( action ) )
            {
                // Errors are shown in the title line; a null message leaves the title as it is.
                String message = intent.getStringExtra( "net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE" );

                if ( message != null )
                {
                    setTitleText( message );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            if ( "net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. isPlayback is worked out before the playlist
     * field is replaced, so it compares the service's list with the list shown until now; a
     * service with no list counts as playback too. NOT_LOADED turns into an expansion, and of all
     * errors only ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction( );

            if ( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                boolean isPlayback = false;

                if ( audioService != null )
                {
                    isPlayback = audioService.getPlaylist( ) == null || audioService.getPlaylist( ).isSamePlaylist( playlist );
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf( getPrefs( ).getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name( ) ) );
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder( );

                // A loaded list is aligned with the service, shown, saved again with the modes
                // just applied, handed to the service when isPlayback holds, and its paused state
                // restarts the blink.
                Playlist aPlaylist = Radio78142_PlaylistManager.getCurrentPlaylist( );

                if ( aPlaylist != null )
                {
                    playlist = aPlaylist;

                    // A freshly loaded list takes the stored REPEAT_MODE, and shuffle comes from
                    // getPlaybackOrder, whatever was stored in the saved file.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupList( );

                    savePlaylist( );

                    if ( isPlayback )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updateNowPlaying( );

                    if ( audioService != null && isPlaybackActive( ) &&
                            audioService.getState( ) == PlaybackState.Paused )
                    {
                        if ( blinkTask != null )
                        {
                            blinkTask.start( );
                        }
                    }
                }
            }
            else if ( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist( );
            }
            else if ( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean isPlayback = false;

                if ( audioService != null )
                {
                    isPlayback = audioService.getPlaylist( ) == null || audioService.getPlaylist( ).isSamePlaylist( playlist );
                }

                // An expanded list always starts with repeat OFF, while the stored REPEAT_MODE
                // preference keeps its value. Unlike PLAYLIST_LOADED, no save follows, because the
                // expand request already asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder( );

                Playlist aPlaylist = Radio78142_PlaylistManager.getCurrentPlaylist( );

                if ( aPlaylist != null )
                {
                    playlist = aPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupList( );

                    if ( isPlayback )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction( );
            }
            else if ( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "net.mivorio.dev260045.app406796.Radio78142.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String error = intent.getStringExtra( "net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS" );

                if ( error != null )
                {
                    // A STATUS name matching no PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf( error );

                    switch ( status )
                    {
                        case ERROR_EXPANDING:

                            hideRefreshAction( );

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
        public void onReceive( Context context, Intent intent )
        {
        }
    }
}
