/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, sending it play, pause, stop, previous and next actions as intents. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio78103_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so service updates reach the UI only between those
 * calls. Context-menu actions set sounds after a two-stage permission flow, share tracks, manage
 * cached downloads and fetch track metadata into a dialog.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; onItemSelected and populateContextMenu receive playlist positions that
 * are used directly as playlist indexes.
 */
public class Radio78103 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Reloaded from PodcastPreferences each time onStart runs, so the value set here lasts only
     * until the first start.
     */
    private PlayerMode playlistMode = PlayerMode.STREAM;
    /**
     * Created lazily by showToast on the first non-empty message and then reused, with its text
     * replaced before each show.
     */
    private Toast toast = null;
    /**
     * Holds the last swatch colour that was not -1; onToolbarSwatchReady paints the music control
     * bar with it.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for the play, pause and stop icons and colour for the title and time text;
     * applyToolbarColors replaces this starting value either with a theme colour or with the
     * colour it is passed.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * applyToolbarColors first sets this equal to toolbarColor, then replaces it with the toolbar
     * theme's background colour when that theme attribute resolves.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * True only from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart in
     * that window does not bind again; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Each of these flags both adds its entry in populateContextMenu and is checked again in
     * onContextItemSelected before the action runs, so clearing one hides and disables that
     * action. Ringtone, notification and alarm start false; share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed from the menu.
     */
    private boolean shareMenuAllowed = true;
    /**
     * The blink runnable applies this value and then flips it, so after each tick it holds the
     * visibility the next tick will apply.
     */
    private boolean timerVisible = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; the unbind in
     * onStop and onServiceDisconnected change serviceBound but leave this reference in place.
     */
    private AudioService audioService;
    /**
     * Created while the activity is constructed, which Android does on the main thread, so posted
     * work runs there; metadata callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily by onCreate and updatePlayButtons and kept once found.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Cancelled and dropped in onStop so its background pass stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the last title passed to setTrackTitle, even when no title view exists; it is saved
     * in the instance state and compared with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * When true the playlist is loaded, expanded and saved through the playlist manager, and
     * onStop saves it; when false onCreate builds it straight from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it false; when true, the next refreshList or service connection starts track 0
     * unless autoPlayTrack has already claimed playback.
     */
    private boolean needsRefresh;
    /**
     * The refresh item whose action view shows progress; it stays null until onCreateOptionsMenu
     * runs with needRefreshAction set, and showRefreshItem defers through startProgressWhenReady
     * while it is null.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the track info dialog, id 2, should be open; onPrepareDialog fills that dialog
     * only when this is set, and the dialog's OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * These fields are the values dialog 2 displays; each empty or null one hides its heading,
     * divider and text in onPrepareDialog, and all are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView; captured on save, restored by a posted scrollTo,
     * and reset to 0 whenever fresh metadata is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. showDialog(3) starts the fetch for it in
     * onPrepareDialog, and it is saved under "GettingTrackInfo" so a restored activity treats the
     * fetch as still requested.
     */
    AudioItem pendingAudioItem;
    /**
     * Compared against a live stream's uri by isNewBadHtml; when they match, the network fetch is
     * skipped and empty metadata is shown. Declared volatile so a write on one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task; cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo and the info callback clear it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Display rotation at creation, or -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList
     * or onServiceConnected consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * retainedInstance is true from onRetainCustomNonConfigurationInstance until the next onPause;
     * startProgressWhenReady records a refresh-progress request made before the menu existed;
     * needRefreshAction keeps the refresh item in the menu.
     */
    private boolean retainedInstance, startProgressWhenReady, needRefreshAction;
    /**
     * Label id from StationNames, looked up once; the share actions fall back to the station label
     * when no track text is available.
     */
    int ringtoneHolderId = -1;
    /**
     * The kind of sound being set, 1 for ringtone, 2 for notification and 3 for alarm as the
     * switches map them; the same number is the permission request code, so
     * onRequestPermissionsResult can map back. Reset to -1 after every outcome.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the item to set as a sound, or -1 when no request is pending.
     */
    private int pendingPermissionId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The swatch colour is applied to the control bar only when it is not -1 and the bar exists,
     * but applyToolbarColors always runs, so a titleBodyRgb of -1 falls back to the toolbar
     * theme's foreground colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchRgb, final int titleBodyRgb)
    {
        if (swatchRgb != -1)
        {
            toolbarSwatchColor = swatchRgb;
            final LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(titleBodyRgb);
    }

    /**
     * Completes a storage-permission request started by handlePermissionGranted, whose request
     * code was the permission type. Codes 1, 2 and 3 set the pending position as ringtone,
     * notification or alarm sound when the first result is granted; an empty result or a denial
     * does nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones this class did not start, so a stale
        // position cannot be acted on later.
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and canWriteSettings is asked
     * again; if writing is now allowed the saved type and position continue into the
     * storage-permission step, otherwise they are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionId != -1))
                {
                    handlePermissionGranted(pendingPermissionType, pendingPermissionId);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }

        // The superclass sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a sound, run once system settings may be written. The type and
     * position are saved first because the storage request and its rationale dialog finish later.
     * If storage writing is already granted the sound is set at once and the pending values are
     * cleared; for example, type 2 with position 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
     */
    private void handlePermissionGranted(int permissionType, int permissionId)
    {
        pendingPermissionType = permissionType;
        pendingPermissionId = permissionId;

        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform says one should be shown;
            // otherwise the system request starts directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Reads the pending field rather than the parameter
                                        // because the click arrives after this method has
                                        // returned; the request code is the permission type.
                                        ActivityCompat.requestPermissions(
                                                Radio78103.this,
                                                new String[]
                                                {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Any button other than OK, and the cancel listener below,
                                        // drop the pending request so no later result acts on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        }
        else
        {
            // Otherwise it's already granted
            switch (permissionType)
            {
                // Types outside 1 to 3 fall to the default and only clear the pending values.
                case 1:
                {
                    setAsRingtone(permissionId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(permissionId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(permissionId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; cancelling
     * the dialog, for example with the back key, goes to cancelListener instead, so callers clear
     * pending state in both places.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores saved state, then chooses
     * how the playlist arrives: built here from resources, requested from the playlist manager,
     * or, when the manager is already busy, left to its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Max age sent with the load request; it stays 0 unless the expandable branch below picks
        // one day.
        long maxAgeMillis = 0;
        boolean trackInfoRequested;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78103_activity_title);
        // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps whatever id its own
        // layout gives it.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found once and kept; each is wired to onClick only if the layout contains
        // it.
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

        // The layout must contain the recycler; setHasFixedSize tells it that item changes never
        // resize the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (ringtoneHolderId == -1)
        {
            ringtoneHolderId = StationNames.getLabelId(this);
        }

        // trackInfoRequested becomes true when the info dialog was open or a metadata fetch was in
        // flight at save time; it selects a max age of 0 instead of one day for the load below.
        if (savedInstanceState != null)
        {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingAudioItem != null)
            {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is put back on screen at once; a null title leaves the view as
            // inflated.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoRequested = false;
        }

        final Intent intent = getIntent();

        // Extras are read only on a fresh start, so after recreation autoPlayTrack stays -1 and
        // the requested track is not started a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // When the manager is idle, an expandable playlist is requested from it with a max age of
        // 0 while track info is involved and 86400000 ms, one day, otherwise; the result returns
        // as PLAYLIST_LOADED. A non-expandable playlist is built here from the four resource
        // arrays and shown at once.
        if (!Radio78103_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio78103_track_types,
                            R.array.Radio78103_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                if (showingTrackInfo || trackInfoRequested)
                {
                    maxAgeMillis = 0;
                }
                else
                {
                    maxAgeMillis = 86400000;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                final Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);

                playlistBuilder.path = "Radio78103/radio_playlist_11";

                final Playlist.PlaylistBuilder resourceBuilder =
                        playlistBuilder.loadResources(
                                this,
                                R.array.Radio78103_track_files,
                                R.array.Radio78103_track_titles,
                                R.array.Radio78103_track_descriptions,
                                R.array.Radio78103_track_types);

                // The built playlist is automatic, takes the stored or fallback shuffle mode from
                // getPlaylistMode, has repeat off, and uses the class name as its id, the same id
                // expandPlaylist gives its shell.
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.playOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist; the flags are recomputed only on a fresh start because a restored bundle
            // already holds them.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio78103_track_types,
                                R.array.Radio78103_track_files);
            }

            // Shows refresh progress, or defers it until the menu exists, while an expansion is
            // running.
            if (Radio78103_PlaylistManager.isExpanding(this))
            {
                this.showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Asks the playlist manager to load the named JSON playlist file, sending the max age with it.
     * Success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver answers by expanding the playlist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        final Intent intent =
                new Intent("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Radio78103_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78103_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Supplies the activity's layout to the superclass.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * With rgb -1 the colour is the toolbar theme's foreground colour, or the previous
     * toolbarColor if the theme attribute is unset; any other value is used as given. The chosen
     * colour tints the play, pause and stop icons and colours the title and time text, skipping
     * views that are absent.
     */
    private void applyToolbarColors(int rgb)
    {
        if (rgb == -1)
        {
            final int contentTheme =
                    ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (contentTheme != 0)
            {
                toolbarColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, contentTheme));
            }
        }
        else
        {
            toolbarColor = rgb;
        }

        // The text colour starts as the tint and becomes the theme's background colour, with the
        // tint as fallback argument, when the theme attribute resolves.
        toolbarTextColor = toolbarColor;

        final int contentTheme =
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (contentTheme != 0)
        {
            toolbarTextColor =
                    ThemeUtils.getBackgroundColor(
                            ThemeUtils.getThemedContext(this, contentTheme), toolbarColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M, API level 23, writing system settings needs no runtime grant, so the check
     * passes; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                        Settings.System.canWrite(this);
    }

    /**
     * First stage for setting a sound when settings may not be written. It stores the type and
     * position, asks for confirmation, and on OK opens the system screen managing this package's
     * write-settings permission with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int permissionType, int permissionId)
    {
        pendingPermissionType = permissionType;
        pendingPermissionId = permissionId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent =
                                        new Intent(android.provider.Settings.
                                                   ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app406796"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                });
    }

    /**
     * Setting a sound is refused with a toast unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty strings show nothing; the single Toast is reused, so a new message replaces
     * the text of the last.
     */
    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(
                                this,
                                "",
                                Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Loads the content ad into the same layout onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Refreshes title, time and buttons only while the service's playlist is this one. The title
     * is fetched from the service only when the title view is not cached, as after onStop or
     * playTrack cleared it. Position -1 shows 0:00; while playing, any queued progress update is
     * removed before one is posted for 1000 ms later, so only one update chain runs.
     */
    private void updatePlayerUi()
    {
        if (audioService != null)
        {
            if (isCurrentPlaylistPlaying())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int nPosition = audioService.getPosition();

                    if (nPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(nPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            currentTimeView.removeCallbacks(progressRunnable);
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else
                {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when playing is true and the service
     * holds this playlist. For example, while the service plays a different playlist, the play
     * button shows even though playback is running.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean visible = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (visible)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (visible)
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
     * True only for a non-null html that differs from lastBadHtml; a null uri therefore counts as
     * known and skips the network fetch.
     */
    private boolean isNewBadHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Called with a fetch result; it clears the task and pending item, then posts the dialog work
     * to handler so it runs on the main thread whatever thread the caller is on. The title becomes
     * the item title, followed by a blank line and the server title when the metadata has one;
     * "Jazz" with server title "Live Set" gives "Jazz", an empty line, then "Live Set".
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData)
    {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String status = "";
                            String listeners = "";
                            String peakListeners = "";
                            String maxListeners = "";
                            String bitrate = "";
                            String lineSeparator = System.getProperty("line.separator");
                            // The progress dialog is removed before the info dialog is shown.
                            removeDialog(3);

                            if ((metaData == null) ||
                                        (metaData == StreamMetadata.empty()))
                            {
                                trackInfoTitle = audioItem.title;
                            }
                            else
                            {
                                if (metaData.getServerTitle().length() > 0)
                                {
                                    trackInfoTitle =
                                            audioItem.title + lineSeparator +  lineSeparator +
                                                    metaData.getServerTitle();
                                }
                                else
                                {
                                    trackInfoTitle = audioItem.title;
                                }

                                // A status of 0 counts as offline, and any other value as online.
                                status = getString(metaData.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online);
                                // The status, listener, peak, maximum and bitrate lines are joined
                                // with the platform line separator into one block shown under the
                                // shoutcast heading.
                                listeners =
                                        getString(R.string.metadata_current_listeners,
                                                metaData.currentListeners, metaData.uniqueListeners);
                                peakListeners =
                                        getString(R.string.metadata_peak_listeners,
                                                metaData.peakListeners);
                                maxListeners =
                                        getString(R.string.metadata_max_listeners,
                                                metaData.maxListeners);
                                bitrate = getString(R.string.metadata_bitrate, metaData.bitrate);
                                status =
                                        status + lineSeparator +
                                        listeners + lineSeparator +
                                        peakListeners + lineSeparator +
                                        maxListeners + lineSeparator + bitrate;
                            }

                            trackInfoShoutcast = status;
                            // Stream metadata supplies no artist, album or year, so these are
                            // blanked and onPrepareDialog hides their rows.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            // A new result always starts at the top of the description.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(audioItem.uri);
                        }
                    });
        }
    }

    /**
     * Builds share text: the title, then whichever of artist, album and year are non-empty,
     * comma-separated in brackets, then a space and the uri when it can be shared. Title "Song"
     * with artist "Band" and year "1999" gives "Song (Band, 1999)". Without a title only the uri
     * is used; a null item or missing uri leaves the inner text empty, and the result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String s = "";

        if (item != null)
        {
            final String title = item.title;

            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = ((artist != null) && (artist.length() > 0));
                final boolean haveAlbum = ((album != null) && (album.length() > 0));
                final boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear)
                {
                    s = title + " (";

                    if (haveArtist)
                    {
                        s += artist;

                        if (haveAlbum)
                        {
                            s += ", " + album;
                        }

                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        s += album;

                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        s += year;
                    }

                    s += ")";
                }
                else
                {
                    s = title;
                }

                // The uri follows the bracketed part or bare title, separated by one space.
                if (item.hasShareableUri())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }

                    s += item.uri;
                }
            }
            else
            {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for ringtones only, that the device has telephony; the
     * first failing check shows a long toast and stops. An item that passes goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() &&
                                (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        final Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "net.mivorio.dev260045.app406796.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to names for the refusal toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Share stays as an always-shown action with its own icon when allowed and is removed
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * progress request made before the menu existed is applied now. The final call hands the
     * inflater to a superclass overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist slot; the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.action.SAVE",
                            null, this, Radio78103_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78103_playlist.json");
        Radio78103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from resources. An empty shell with the same path,
     * type, shuffle mode, repeat OFF and id is placed in the manager's static slot, the intent
     * carries the four resource array ids, and refresh progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio78103_PlaylistManager.class);

        final Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);

        playlistBuilder.path = "Radio78103/radio_playlist_11";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.playOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();

        Radio78103_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio78103_track_files);
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio78103_track_titles);
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio78103_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio78103_track_types);
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME",
                "Radio78103_playlist.json");
        // The save-after-expanding extra goes with the same file name that the LOAD and SAVE
        // intents use.
        intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshItem();
    }

    /**
     * Returns a fixed event name: "Radio" plus "_event", lower-cased, gives "radio_event".
     */
    private static String sendAnalyticsEvent()
    {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Returns true only for items handled here; other items, and the shuffle items, which leave
     * consumed false, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            // The options-menu stop is sent whether or not the service is playing this playlist.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getActionStop(),
                                        null,
                                        this,
                                        audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat items count as handled only when a playlist exists; without one they reach
            // the superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                consumed = true;
                saveScrollPosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Share text comes from the first source that yields some: the service's now-playing
            // text, unless it equals no_track, plus the current item's shareable uri; else the
            // playlist's current item through describeTrack; else the station label.
            case R.id.share:
            {
                String sharetext = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        sharetext = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (sharetext.length() > 0)
                        {
                            sharetext += " ";
                        }

                        sharetext += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    sharetext = describeTrack(playlist.getCurrentItem());
                }

                if (sharetext.length() == 0)
                {
                    sharetext =
                            getString(R.string.listening_to,
                                        StationNames.getLabel(this, ringtoneHolderId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharetext);
                startActivity(intent);
                consumed = true;
                break;
            }
        }

        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Applies the mode to both the activity's playlist and the service's copy, then stores its
     * enum name under PLAYLIST_MODE with a synchronous commit; getPlaylistMode reads it back with
     * valueOf. A toast appears only when a message is given, which the shuffle indicator does and
     * the menu does not.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = mode;
        }

        final Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.playOrder = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the activity's playlist and stores its name under
     * REPEAT_MODE, which the PLAYLIST_LOADED handler reads to seed a freshly loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Does not check playback state despite the name; it is true whenever both objects exist and
     * isSamePlaylist reports that the service holds this screen's playlist. Receivers and UI
     * refreshes use it to ignore another playlist's playback.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onItemSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the playlist position;
     * onContextItemSelected reads both back. Group 6, track info, is added only for a non-null
     * item; groups 1 to 4 follow the allow flags, and the ringtone entry also needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, counts as absent.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telMngr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (
            (telMngr == null) ||
            (telMngr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Dispatches on the group id set by populateContextMenu, using the item id as the playlist
     * position; an item id of -1 and unknown groups go to the superclass. Every handled group
     * returns true, even when its checks stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info
            case 6:
            {
                // Storing the item and showing dialog 3 starts the fetch; onPrepareDialog reads
                // pendingAudioItem to choose the task.
                if (playlist == null)
                {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null)
                {
                    pendingAudioItem = selectedItem;
                    showDialog(3);
                }

                break;
            }

            // Ringtone
            case 1:
            {
                // For each sound type the settings permission comes first: if settings are already
                // writable the storage step runs at once, otherwise the settings-screen flow runs
                // and resumes through onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionGranted(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            }

            // Notification sound
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionGranted(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            }

            // Alarm sound
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionGranted(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            }

            // Download
            case 12:
            {
                if (playlist == null)
                {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null)
                {
                    // Only cacheable, non-live items are downloaded; with the cache service bound
                    // the call goes to it directly, otherwise a DOWNLOAD intent starts it with
                    // autoplay off.
                    if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent =
                                    new Intent(
                                            "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app406796.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            // Download and play
            case 11:
            {
                if (playlist == null)
                {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null)
                {
                    if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // The play intent carries the track index, player type 3, the playlist id
                        // and manager prefix, the title when non-empty, and a pending intent that
                        // reloads the playlist file. Each PendingIntent gets a fresh request code
                        // from RequestCodes.next(), because PendingIntents with the same request
                        // code and equal intents are shared, so an earlier one for another track
                        // would otherwise be reused.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selectedItem.title;
                        final Intent playIntent =
                            new Intent(
                                "net.mivorio.dev260045.app406796.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                                3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        playIntent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78103_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev260045.app406796.extra.TITLE", title);
                        }

                        final Intent loadIntent =
                                Radio78103_PlaylistManager.createLoadIntent(this, "Radio78103_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app406796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The pending play intent goes to the cache service as the download's
                        // autoplay action, directly when bound or through a DOWNLOAD intent with
                        // AUTOPLAY set; a null PendingIntent shows an error toast instead.
                        if (autoPlayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            }
                            else
                            {
                                final Intent intent = new Intent(
                                        "net.mivorio.dev260045.app406796.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "net.mivorio.dev260045.app406796.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }

            // Delete
            case 19:
            {
                if (playlist == null)
                {
                    break;
                }

                final AudioItem selectedItem = playlist.getItem(itemId);

                if (selectedItem != null)
                {
                    // Delete goes to the bound cache service directly, or starts it with a DELETE
                    // intent for the item's uri.
                    if (audioCacheService == null)
                    {
                        Intent intent = new Intent("net.mivorio.dev260045.app406796.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app406796.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                    else
                    {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    }
                }

                break;
            }

            // Play or load
            case 14:
            case 15:
            {
                playTrack(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16:
            {
                // Pause and stop act only on the service's current track of this playlist; for any
                // other row they do nothing.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent =
                            new Intent(audioService.getActionPause(), null, this,
                                        audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stop
            case 17:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    Intent intent =
                            new Intent(audioService.getActionStop(), null, this,
                                        audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Remove
            case 18:
            {
                // For the current track the player is released first; in both cases the cached
                // size is set to 0 through the bound cache service and the list is redrawn.
                // Without a cache service a row that is not current is left unchanged.
                if ((audioService != null) && (playlist != null))
                {
                    boolean handled = false;
                    PlaylistAdapter adapter;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setResumePending(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(
                                    playlist.getUri(itemId), 0);
                        }

                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(
                                playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Share
            case 4:
            {
                // The shared text comes from describeTrack, with the station label as fallback for
                // empty text; a missing item or playlist shows an error toast and no share starts.
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String ringtoneDescription = describeTrack(audioItem);

                            if (ringtoneDescription.length() == 0)
                            {
                                ringtoneDescription =
                                        getString(R.string.listening_to,
                                                StationNames.getLabel(this, ringtoneHolderId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, ringtoneDescription);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return (true);
    }

    /**
     * Binds the audio service once per start with a START action and player type 3, and registers
     * the three local receivers only if they are not already registered. The closing
     * updatePlayerUi does something only when the service is already connected; otherwise
     * onServiceConnected refreshes the UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playlistMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent intent =
                    new Intent(
                        "net.mivorio.dev260045.app406796.audio.action.START",
                        null,
                        this,
                        AudioService.class);
            intent.putExtra(
                    "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                    3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver covers state, now-playing text, position, track change and error; all
        // three receivers go through the local broadcast manager, so they hear only broadcasts
        // sent within this process.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter =
                new IntentFilter("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev260045.app406796.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter setRingtoneIntentFilter =
                new IntentFilter("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistManagerIntentFilter =
                new IntentFilter(
                    "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * For an expandable playlist returning from stopped: a manager status of EXPANDED expands the
     * playlist again, SAVED reloads it with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio78103_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 86400000;    // 1 day
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio78103_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list's scroll position and playlist state are written to preferences each time the
     * screen pauses.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels
     * background work, unbinds the service and unregisters all three receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio78103_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the once-per-second progress chain that updatePlayerUi posted on the time view.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropped views are looked up again by setTrackTitle and resetProgress, and a null title
        // view makes updatePlayerUi fetch the title from the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here are the ones onCreate reads back. The info dialog's scroll is written
     * only while that dialog is showing and its view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the index saved under listIndex in this activity's own preferences, 0 when none, and
     * scrolls the list there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, 0 when no row is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        prefsEditor.putString(
                                "playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has
     * found the item, the request is kept in startProgressWhenReady and applied when the menu is
     * built.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later menu build does not
     * show it.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress shown while metadata loads;
     * other ids go to the superclass. A managed dialog is created once per id until removeDialog,
     * so its contents are set in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Track info
            case 2:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                dialog =
                    builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag stops onPrepareDialog and a recreated activity
                            // from treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            // Getting track info
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the fetch; a cancelled task delivers
                        // nothing to its listener.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills dialog 2 each time it is shown and, for dialog 3, starts the metadata fetch for
     * pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Nothing is filled unless the flag says the dialog should be open and its view
                // exists.
                if (!showingTrackInfo || (trackInfoView == null))
                {
                    break;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length()
                            > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each of the artist, album, year, shoutcast and description sections has a
                // heading, divider and text; all three show for a non-empty value and all three
                // are hidden otherwise. Stream metadata with an empty artist, for example, hides
                // the artist heading, line and text.
                View headerView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                    trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                    trackInfoView.findViewById(R.id.album_heading);
                lineView =
                    trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                    trackInfoView.findViewById(R.id.year_heading);
                lineView =
                    trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView =
                    trackInfoView.findViewById(R.id.description_heading);
                lineView =
                    trackInfoView.findViewById(R.id.description_line);
                textView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would find no content height to scroll into.
                            scrollView.post(
                                new Runnable()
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
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                // With nothing pending, the dialog is removed by a posted call, so the removal
                // runs after the showDialog call now showing it has finished.
                if (pendingAudioItem == null)
                {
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

                    break;
                }

                final AudioItem item = pendingAudioItem;

                // Live streams go through StreamInfoTask2. Other items read their tags through
                // AssetInfoTask or StreamInfoTask.
                if (item.type.isLiveStream())
                {
                    // A matching uri skips the network and shows empty metadata at once; a new one
                    // is fetched by StreamInfoTask2, whose result goes to showTrackInfo.
                    if (isNewBadHtml(item.uri))
                    {
                        pendingAudioItem = item;
                        final StreamInfoTask2.OnCompleteListener listener =
                            new StreamInfoTask2.OnCompleteListener()
                            {
                                @Override
                                public void taskComplete(final StreamMetadata metaData)
                                {
                                    showTrackInfo(item, metaData);
                                }
                            };

                        final StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Asset and remote items share one InfoCallback: it clears the task, then on
                    // the handler removes the progress dialog, fills the fields from the tags,
                    // leaves shoutcast empty and resets the scroll to 0.
                    pendingAudioItem = item;
                    final InfoCallback listener =
                        new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(
                                    final TrackInfo metaData)
                            {
                                trackInfoTask = null;
                                pendingAudioItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            // The playlist title is shown; without tags the
                                            // other fields are left blank.
                                            if (metaData != null)
                                            {
                                                trackInfoAlbum =
                                                    metaData.album;
                                                trackInfoArtist =
                                                    metaData.artist;
                                                trackInfoTitle =
                                                    item.title;
                                                trackInfoYear =
                                                    metaData.year;
                                            }
                                            else
                                            {
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoTitle = item.title;
                                                trackInfoYear = "";
                                            }

                                            trackInfoShoutcast = "";
                                            trackInfoDescription =
                                                item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewBadHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        };

                    // Assets are opened through AssetManager with the playlist folder prefixed
                    // when it is non-empty; folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor afd = null;

                        try
                        {
                            final AssetManager assetManager = getAssets();
                            String fileName = item.uri;
                            final String audioFolder = (playlist != null) ? playlist.folder : null;

                            if ((audioFolder != null) && !"".equals(audioFolder))
                            {
                                fileName = audioFolder + '/' + fileName;
                            }

                            afd = assetManager.openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // falls back to showing the title and description with empty metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;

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
                        // Other items are read from their uri by StreamInfoTask.
                        final StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * The empty body replaces any superclass behaviour, so nothing runs here when the user leaves
     * with the home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stops a running metadata fetch, whose listener then hears nothing.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dropping the service reference and pending item lets them go with the activity.
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reachability is checked through the one static helper shared by every instance, with the
     * argument "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * A single checker, created when the class loads and shared by every instance of this
     * activity.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist; pause and stop only send their action. Previous and next go to the service when it
     * holds this playlist, and otherwise only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent =
                        new Intent(
                            audioService.getActionPlay(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                                "net.mivorio.dev260045.app406796.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                {
                    intent =
                            new Intent(
                                audioService.getActionPause(),
                                null,
                                this,
                                audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent =
                            new Intent(
                                audioService.getActionStop(),
                                null,
                                this,
                                audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.prev:
            {
                if (isCurrentPlaylistPlaying())
                {
                    intent =
                            new Intent(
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
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.next:
            {
                if (isCurrentPlaylistPlaying())
                {
                    intent =
                            new Intent(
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
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // The toggle reads the stored or fallback mode from getPlaylistMode, not the
            // playlist's field, and shows a toast with the new state.
            case R.id.indicator_shuffle:
            {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                // Each press moves the playlist's repeat mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                        getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update title,
     * buttons, blinking time and progress and then redraw the list; position updates set the seek
     * bar when present and the time text; now-playing text and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("net.mivorio.dev260045.app406796.broadcast.STATE_CHANGED".equals(action))
            {
                final String state =
                        intent.getStringExtra("net.mivorio.dev260045.app406796.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev260045.app406796.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so it must name a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button and starts blinking at 0:00 until
                        // position updates arrive.
                        updatePlayButtons(true);
                        startTimer();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // On stop the progress resets and the title is blanked unless it already shows
                    // no_track.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayButtons(false);
                        startTimer();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        startTimer();
                        break;
                    }

                    // Paused stops the blink so the time stays steady.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        stopTimer();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app406796.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text =
                        intent.getStringExtra("net.mivorio.dev260045.app406796.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text becomes "" while the service is
                // stopped and a real title is showing, so a stopped player does not show a stale
                // title.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406796.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app406796.extra.ERROR_MESSAGE");

                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * On connect it stores the service, refreshes the UI and stops blinking if paused on this
     * playlist. It then reconciles playlists: an empty service receives this one, a service
     * holding the same playlist has its instance adopted here and in the adapter, and a service
     * holding another playlist is left alone. Last, a pending autoplay track, or track 0 when
     * needsRefresh is set, is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // paused
                        stopTimer();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist newPlaylist = audioService.getPlaylist();

                if ((newPlaylist == null) || (newPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(newPlaylist))
                {
                    // Adopting the service's instance lets the list show its current index and
                    // state rather than the copy built here.
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setResumePending(false);
                    final PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // An autoplay track from the launching intent takes precedence over needsRefresh,
                // and both are consumed here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                }
                else if (needsRefresh)
                {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * The time view is looked up once and kept; with no such view the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar, when one exists, and the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from that service
     * exists as a file.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                (new File(audioCacheService.getFilePath(fileName))).exists();
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. When the service's
     * list differs from the playlist field, which the shown callers have already set to
     * newPlaylist, yet is the same playlist by isSamePlaylist, the playing index is carried
     * across; the player state is then copied onto the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service holding a different playlist keeps it; neither its playlist
                        // nor the new list's index changes.
                        return;
                    }

                    // The service's own index is trusted only while it still points, in the new
                    // list, at the item being played. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by its uri.
                    int offset = servicePlaylist.getCurrentIndex();

                    // Example: the service's index is 4 but the new list has a different item at
                    // 4; the playing item is found at 6, so the new list's index becomes 6. When
                    // neither the item nor its uri is found the offset is -1 and the new list
                    // keeps its own index.
                    if ((offset == -1) ||
                        !AudioItem.areSameItem(
                                newPlaylist.getItem(offset),
                                audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem =
                                audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            offset = newPlaylist.indexOf(currentItem);

                            if (offset == -1)
                            {
                                offset = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            offset = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(offset))
                    {
                        newPlaylist.setCurrentIndex(offset);
                    }
                }

                // Reached only when the service's list equals the playlist field or matches
                // newPlaylist.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist, so such a service is given the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the index, then plays only when the adapter has an item there and a service reference
     * exists. The PLAY intent carries the index, the title view cache is cleared so the next
     * refresh fetches the title again, and if the service is not bound the same intent is used to
     * bind it.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setResumePending(false);
                final Intent intent =
                        new Intent(audioService.getActionPlay(), null, this,
                                audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app406796.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection,
                               Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then restores the scroll.
     * With a service reference, an autoplay track or a needed refresh starts playback only when
     * the service is stopped, or paused on another playlist, so playing audio is not interrupted;
     * autoPlayTrack is cleared either way. Without a service reference the pending values wait for
     * onServiceConnected.
     */
    private void refreshList()
    {
        PlaylistAdapter adapter;

        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio78103));
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    final boolean playlistIsSame =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (!needsRefresh)
                {
                    return;
                }
                else
                {
                    final boolean playlistIsSame =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
                    {
                        playTrack(0);
                    }
                }

                needsRefresh = false;
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private TextView trackTitleView;
    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Updates the seek bar and time once a second while the service plays, reposting itself on the
     * seek bar or, without one, on the time view; it stops reposting as soon as playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect it calls switchFile with "audio_cache.dat" and then mergeCacheFile with
     * "Radio78103_cache.dat", in that order.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(
                    ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.reference.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio78103_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                cacheAdapterTask = null;
            }
        };

    private boolean cacheBound;
    private PlaylistLoader cacheAdapterTask;

    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Drives the blinking of the current time: each tick of the controller shows or hides the time
     * view.
     */
    private BlinkController timerRunnableHolder;

    {
        // Blinks the current time while the timer runs
        timerRunnableHolder = new BlinkController(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (currentTimeView != null)
                                {
                                    // INVISIBLE rather than GONE keeps the view's space, so the
                                    // layout does not shift while it blinks.
                                    currentTimeView.setVisibility(timerVisible ?
                                            View.VISIBLE : View.INVISIBLE);
                                    timerVisible = !timerVisible;
                                }
                            }
                        });
    }

    /**
     * Starts blinking only once the time view has been found, and makes the view visible at the
     * start.
     */
    private void startTimer()
    {
        if ((timerRunnableHolder != null) && (currentTimeView != null))
        {
            timerRunnableHolder.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimer()
    {
        if (timerRunnableHolder != null)
        {
            timerRunnableHolder.stop();
        }
    }

    /**
     * Reconciles cache entries with files and playback in the background; radio must be set before
     * execute. For each item with a cache entry it clears the external flag when the file is gone,
     * sets the flag or resets to NONE for downloaded items, and marks the service's current track
     * PLAYING, STREAMING or PAUSED. The Boolean result says whether anything changed, and
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio78103 radio;

        @Override
        protected final Object doInBackground(Object[] arrays)
        {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // Both existence checks below also require the external cache. Without it,
                // every checked file counts as missing.
                boolean doAutoDownload = NetworkState.canUseExternalCache();
                boolean queueAutoDownload = NetworkState.canDownload();

                if (radio.audioService != null)
                {
                    boolean sameAsAudioServicePlaylist =
                                radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // An empty item stands in when the service holds another playlist, so
                    // sameTrack is false for every row.
                    AudioItem audioServiceItem =
                            sameAsAudioServicePlaylist ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    CacheItem.CacheState cacheState;
                    int playlistSize = radio.playlist.size();
                    String itemKey;
                    AudioItem item;
                    boolean sameTrack;

                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        item = radio.playlist.getItem(i);

                        if (item != null)
                        {
                            itemKey = item.uri;
                            sameTrack = item.isSameItem(audioServiceItem);

                            if (radio.audioCacheService.hasItem(itemKey))
                            {
                                CacheItem audioCacheItem =
                                        radio.audioCacheService.getCacheItem(itemKey);

                                // Entries flagged as external keep the flag only while the
                                // external cache is usable and the file still exists.
                                if (audioCacheItem.inExternalCache)
                                {
                                    final boolean expectingExists =
                                        doAutoDownload &&
                                        radio.cacheFileExists(audioCacheItem.externalFileName);

                                    if (!expectingExists)
                                    {
                                        radio.audioCacheService.setItemFlag(
                                                itemKey, false);
                                        changed = true;
                                    }
                                }
                                else if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                }
                                else
                                {
                                    // A downloaded entry gains the external flag when its file
                                    // exists; otherwise its state returns to NONE.
                                    final boolean fileExists =
                                        doAutoDownload &&
                                        radio.cacheFileExists(audioCacheItem.externalFileName);

                                    if (fileExists)
                                    {
                                        radio.audioCacheService.setItemFlag(
                                                itemKey, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(
                                                itemKey, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = audioCacheItem.state;

                                // When downloads are allowed, a QUEUED item that is downloadable
                                // and not live is downloaded. Otherwise, PLAYING or STREAMING entries other
                                // than the service's current track become STOPPED.
                                if (!queueAutoDownload || (cacheState != CacheItem.CacheState.QUEUED))
                                {
                                    if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                            (cacheState == CacheItem.CacheState.STREAMING)) &&
                                            (!sameAsAudioServicePlaylist || !sameTrack))
                                    {
                                        radio.audioCacheService.setItemState(
                                                itemKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                else if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    radio.audioCacheService.downloadFile(
                                            item.uri);
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped current track is skipped
                            // without counting as a change.
                            if (sameAsAudioServicePlaylist && sameTrack)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setItemState(
                                                itemKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemState(
                                                itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setItemState(
                                            itemKey, CacheItem.CacheState.PAUSED);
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
                    // Without a service only the file checks run; rows without a cache entry, rows
                    // not downloaded and external rows whose file exists are skipped unchanged.
                    final int playlistSize = radio.playlist.size();

                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        final AudioItem item =
                                radio.playlist.getItem(i);

                        if (item != null)
                        {
                            final String itemKey = item.uri;

                            if (!radio.audioCacheService.hasItem(itemKey))
                            {
                                continue;
                            }

                            CacheItem audioCacheItem =
                                    radio.audioCacheService.getCacheItem(itemKey);

                            if (audioCacheItem.inExternalCache)
                            {
                                final boolean expectingExists =
                                    doAutoDownload &&
                                    radio.cacheFileExists(audioCacheItem.externalFileName);

                                if (!expectingExists)
                                {
                                    radio.audioCacheService.setItemFlag(itemKey, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }
                            else
                            {
                                final boolean fileExists =
                                    doAutoDownload &&
                                    radio.cacheFileExists(audioCacheItem.externalFileName);

                                if (fileExists)
                                {
                                    radio.audioCacheService.setItemFlag(itemKey, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemState(
                                            itemKey, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return (Boolean.valueOf(changed));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            RecyclerView.Adapter adapter;
            // A cancelled task or a pass with no changes leaves the list alone.
            final boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed)
            {
                if (radio.recyclerView != null)
                {
                    adapter = radio.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles manager results. PLAYLIST_LOADED adopts the manager's playlist, syncs it with the
     * service, redraws, saves it and hands it to the service when the service held no playlist or
     * the same one. PLAYLIST_NOT_LOADED expands instead. PLAYLIST_EXPANDED adopts with repeat OFF
     * and hides progress; ERROR hides progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(

                Context context,
                Intent intent)
        {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // playlist shown until now.
                boolean playlistIsSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with the stored repeat mode and the activity's shuffle
                // mode, whatever was stored with it.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist pendingPlaylist =
                            Radio78103_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving straight after the load writes the playlist back with the modes just
                    // applied.
                    savePlaylist();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // paused
                            stopTimer();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistIsSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded playlist starts with repeat off rather than the stored repeat mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist pendingPlaylist =
                            Radio78103_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null)
                {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistIsSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406796.Radio78103.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                    intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The status extra must name a PlaylistStatus constant for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone actions; neither branch does anything in this class.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app406796.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app406796.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Preferences file shared by the shuffle and repeat settings; the list scroll goes instead to
     * this activity's own preferences from getPreferences.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app406796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE name wins; otherwise the playlist's order, then the service's, then
     * SEQUENTIAL. With nothing stored, no playlist yet and a connected service in SHUFFLE, for
     * example, SHUFFLE is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            String saved = prefs.getString("PLAYLIST_MODE", null);

            if (saved != null)
            {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }

        if (mode == null)
        {
            mode =
                (playlist != null) ?
                playlist.playOrder :
                (audioService != null) ?
                audioService.getPlayOrder() :
                Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }
}
