/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread and reporting each outcome through local broadcasts that carry the
 * filename, playlist id or status name. A load reads a file through Playlist.PlaylistLoader. An
 * expand rebuilds the current playlist with extra tracks from string-array resources through
 * Playlist.PlaylistBuilder, and a save writes the current playlist out through a loader. A
 * successful load or expand is kept in the static currentPlaylist_, which later expand and save
 * requests read. Each status change is stored both in status_ and in SharedPreferences, so other
 * components can query progress through readStatus and the is... helpers without a reference to
 * the service. A cancel intent is acted on in onStartCommand on the main thread, ahead of the
 * queue.
 */
package net.mivorio.dev260045.app406796;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio78086_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names all start with this prefix, which getActionPrefix exposes; the
     * extras use the separate EXTRA_PREFIX_.
     */
    private static final String ACTION_PREFIX_ = "net.mivorio.dev260045.app406796.Radio78086.PlaylistManager.";
    /**
     * Name of the SharedPreferences file holding the persisted status under STATUS_PARAM_;
     * readStatus and writeStatus must use the same name and key.
     */
    private static final String PREFS_NAME_ = "net.mivorio.dev260045.app406796.Radio78086.PlaylistManager";
    private static final String ACTION_LOAD_ = ACTION_PREFIX_ + "action.LOAD";
    private static final String ACTION_EXPAND_ = ACTION_PREFIX_ + "action.EXPAND";
    private static final String ACTION_SAVE_ = ACTION_PREFIX_ + "action.SAVE";
    private static final String ACTION_CANCEL_ = ACTION_PREFIX_ + "action.CANCEL";
    private static final String STATUS_PARAM_ = "STATUS";
    private static final String PLAYLIST_LOADED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ = ACTION_PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR_ = ACTION_PREFIX_ + "broadcast.ERROR";

    // extras
    public static final String EXTRA_PREFIX_ = "net.mivorio.dev260045.app406796.PlaylistManager.";
    /**
     * Keys for the extras of request intents and of the outgoing broadcasts; receivers read the
     * filename, playlist id and status name under these keys.
     */
    public static final String EXTRA_STATUS_ = EXTRA_PREFIX_ + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID_ = EXTRA_PREFIX_ + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME_ = EXTRA_PREFIX_ + "extra.FILENAME";
    public static final String EXTRA_FILES_RESID_ = EXTRA_PREFIX_ + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID_ = EXTRA_PREFIX_ + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID_ = EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID_ = EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLIS_ = EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPAND_ = EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING";

    // the most recently loaded, expanded or set playlist
    private static Playlist currentPlaylist_;
    /**
     * Loader and expander of the request in progress; volatile because onStartCommand and
     * onDestroy cancel them from the main thread while onHandleIntent uses them on the worker
     * thread. savePlaylist also reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader_;
    private volatile Playlist.PlaylistBuilder playlistExpander_;
    /**
     * Only ever set to true, by a cancel intent in onStartCommand, and checked by load and expand
     * requests on the worker thread.
     */
    private volatile boolean cancelled_;
    private LocalBroadcastManager broadcastManager_;

    /**
     * In-memory copy of the last status passed to setStatus, read by onDestroy and written into
     * error and not-loaded broadcasts; readStatus sees only the persisted copy.
     */
    private volatile PlaylistStatus status_ = PlaylistStatus.UNKNOWN;

    public Radio78086_PlaylistManager()
    {
        super("Radio78086_PlaylistManager");

    }

    /**
     * Builds a load request for the given file; the max age of 0 makes loadPlaylist skip the age
     * check, unlike an intent without that extra, which gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD_, null, ctx, Radio78086_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS_, 0L); // no age limit

        return intent;
    }

    /**
     * Static, so the playlist is shared across service instances and with callers outside the
     * service; setCurrentPlaylist lets them supply the playlist that a later expand or save works
     * on.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist_;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist_ = playlist;
    }

    /**
     * Gets the prefix of the actions and broadcasts of this service.
     *
     * @return The action prefix recognized by the playlist manager.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX_;
    }

    /**
     * These checks read the persisted status rather than status_, so they work from any context
     * even while no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise the stored string
     * must be a PlaylistStatus constant name, as writeStatus stores it, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME_, MODE_PRIVATE);

        if (sp != null)
        {
            if (sp.contains(STATUS_PARAM_))
            {
                ret = PlaylistStatus.valueOf(sp.getString(STATUS_PARAM_, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, so results reach only receivers registered
        // with LocalBroadcastManager in this app's process.
        broadcastManager_ = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader only when no save is running, since savePlaylist reuses playlistLoader_
     * for writing; the expander is cancelled in either case.
     */
    @Override
    public void onDestroy()
    {
        if (status_ != PlaylistStatus.SAVING) // don't interrupt a save in progress
        {
            if (playlistLoader_ != null)
            {
                if (playlistLoader_.isPending() || playlistLoader_.isRunning())
                {
                    playlistLoader_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander_ != null)
        {
            if (playlistExpander_.isPending() || playlistExpander_.isRunning())
            {
                playlistExpander_.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // intercept a cancel command
        if (intent != null)
        {
            final String action = intent.getAction();

            // Runs on the main thread as each intent arrives, so a cancel takes effect while an
            // earlier request is still running in onHandleIntent; the loader is marked cancelled
            // by setting its state directly, the expander through cancel().
            if (ACTION_CANCEL_.equals(action))
            {
                cancelled_ = true;

                if (playlistLoader_ != null)
                {
                    playlistLoader_.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander_ != null)
                {
                    playlistExpander_.cancel();
                }

                // stopSelf() with no start id asks the service to stop regardless of other queued
                // requests, and onDestroy then cancels any expander still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // a cancel command is intercepted in onStartCommand before the intent is queued, so it just sets the field and
        // cancels the loader or expander in progress
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME_);
                // Without the max-age extra the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS_, 24 * 60 * 60 * 1000L);

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // then carries the filename only when it is not null.
                if ((filename != null) && (!"".equals(filename)))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes precedence over a result: a playlist read before the
                    // cancel was seen is discarded and currentPlaylist_ keeps its previous value.
                    if (cancelled_ || ((playlistLoader_ != null) && (playlistLoader_.isCancelled())) || ((playlistExpander_ != null) && (playlistExpander_.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcast that the load was successful
                        if (playlist != null)
                        {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_LOADED_);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist; failed and
                            // cancelled loads keep the previous one.
                            currentPlaylist_ = playlist;
                            newIntent.putExtra(EXTRA_FILENAME_, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID_, playlist.id);
                            broadcastManager_.sendBroadcast(newIntent);
                        }
                    }
                    else
                    {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(PLAYLIST_NOT_LOADED_);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // After a failed load, status_ is STALE, NOT_FOUND or ERROR_LOADING.
                        newIntent.putExtra(EXTRA_STATUS_, status_.name());
                        newIntent.putExtra(EXTRA_FILENAME_, filename);
                        broadcastManager_.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on the playlist from the last load, expand or setCurrentPlaylist;
                // with none, it ends in ERROR_EXPANDING and an error broadcast with neither
                // filename nor id.
                final Playlist current = currentPlaylist_;

                if (current != null)
                {
                    Playlist playlist = null;
                    final String playlistId = (current != null) ? current.id : null;

                    // The four resource-ID extras default to 0; each must name a string-array
                    // resource, since getStringArray throws Resources.NotFoundException for an ID
                    // with no such resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID_, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID_, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID_, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID_, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME_);
                    // A null filename passes the empty-string test, so with the save flag set it
                    // still reaches savePlaylist, which then reports ERROR_SAVING; an empty
                    // filename turns the save off.
                    final boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND_, false));

                    // A cancel seen before building returns early, reporting CANCELLED_EXPANDING
                    // with the current id.
                    if (cancelled_)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            // The builder keeps the current id and name, the assignments below
                            // copy the remaining details, and addTracks takes the four resource
                            // arrays before build produces the expanded playlist.
                            playlistExpander_ = (new Playlist.PlaylistBuilder(current.id, current.name));

                            if (playlistExpander_ != null)
                            {
                                final String[] originalFiles = res.getStringArray(filesResId);
                                final String[] extraTitles = res.getStringArray(titlesResId);
                                final String[] extraDescriptions = res.getStringArray(descriptionsResId);
                                final String[] extraTrackTypes = res.getStringArray(trackTypesResId);

                                // carry the playlist's details over to the expanded playlist
                                playlistExpander_.category = current.category;
                                playlistExpander_.summary = current.summary;
                                playlistExpander_.description = current.description;
                                playlistExpander_.format = current.format;

                                playlist = playlistExpander_.addTracks(originalFiles, extraTitles, extraDescriptions, extraTrackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a built playlist is dropped when the expander
                    // reports a cancel that arrived during addTracks or build.
                    if (((playlistExpander_ != null) && (playlistExpander_.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The status becomes EXPANDED before AudioService and the receivers are
                        // notified, so readStatus already reports it when they react.
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the audio service know
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast that the expand was successful
                        if (playlist != null)
                        {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(PLAYLIST_EXPANDED_);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService was given the expanded playlist; currentPlaylist_
                            // switches to the expanded one only here.
                            currentPlaylist_ = playlist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID_, playlist.id);
                            broadcastManager_.sendBroadcast(newIntent);
                        }

                        // The save runs on this same worker thread after the expanded broadcast,
                        // so the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpand)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_.equals(action))
            {
                // savePlaylist sets SAVING again; a null current playlist or empty path leads to
                // ERROR_SAVING with the path in the error broadcast.
                setStatus(PlaylistStatus.SAVING);

                final String path = intent.getStringExtra(EXTRA_FILENAME_);

                savePlaylist(currentPlaylist_, path);
            }
            else if (ACTION_CANCEL_.equals(action))
            {
                ; // do nothing here - cancel is intercepted in onStartCommand
            }
        }
    }

    /**
     * Opens the file, then reads it only if its stored timestamp is within maxAgeMillis of the
     * time taken before opening; returns the playlist or null and leaves the reason in status_,
     * which onHandleIntent reports.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        playlistLoader_ = new Playlist.PlaylistLoader();
        Playlist ret = null;

        if (playlistLoader_ != null)
        {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            try
            {
                // Taken before open, so the time open spends is not added to the measured age.
                final long now = System.currentTimeMillis();

                playlistLoader_.open(this, filename);

                // skip reading if the loader was cancelled or failed
                if ((!playlistLoader_.isCancelled()) && (!playlistLoader_.hasFailed()))
                {
                    // within max age?
                    long loaderElapsed = now - playlistLoader_.timestamp;

                    // Example: maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before now
                    // give loaderElapsed 3,600,000, which passes; a timestamp later than now gives
                    // a negative value and counts as stale unless maxAgeMillis is 0 or less, which
                    // skips the check.
                    if ((maxAgeMillis <= 0) || ((loaderElapsed >= 0) && (loaderElapsed <= maxAgeMillis)))
                    {
                        ret = playlistLoader_.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist as soon as it is read, before
                        // onHandleIntent checks for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(ret);
                    }
                    else // stale
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistLoader_.isCancelled())
                {
                    // A cancelled loader sets no status here; onHandleIntent sees the cancellation
                    // and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return ret;
            }
            catch (final FileNotFoundException fne)
            {
                // FileNotFoundException is an IOException, so its catch comes first to keep
                // NOT_FOUND apart from ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException ieo)
            {
                ieo.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only after an exception, since the try block returns; ret is still null
            // then.
            setStatus(status);
        }

        return ret;
    }

    private void broadcastPlaylistSaved(final String path)
    {
        final Intent newIntent = new Intent();
        newIntent.setAction(PLAYLIST_SAVED_);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME_, path);
        broadcastManager_.sendBroadcast(newIntent);
    }

    /**
     * Each error broadcast carries the current status_ name, so callers set the status first; the
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(final String path, final String playlistId)
    {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR_);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS_, status_.name());

        if (path != null)
        {
            newIntent.putExtra(EXTRA_FILENAME_, path);
        }

        if (playlistId != null)
        {
            newIntent.putExtra(EXTRA_PLAYLIST_ID_, playlistId);
        }

        broadcastManager_.sendBroadcast(newIntent);
    }

    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(final PlaylistStatus status)
    {
        status_ = status;
        writeStatus(STATUS_PARAM_, status);
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist, replacing playlistLoader_, which
     * is why onDestroy leaves the loader alone while SAVING. A null playlist, a null or empty
     * path, or an IOException ends in ERROR_SAVING and an error broadcast; success returns early
     * after SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String path)
    {
        if ((playlist != null) && (path != null) && (!"".equals(path)))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader_ = (new Playlist.PlaylistLoader(playlist));

            if (playlistLoader_ != null)
            {
                try
                {
                    playlistLoader_.write(this, path);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(path);

                    return;
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(path, null);
    }

    private void writeStatus(final String param, final PlaylistStatus status)
    {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME_, MODE_PRIVATE);

        if (sp != null)
        {
            final SharedPreferences.Editor spEditor = sp.edit();

            if (spEditor != null)
            {
                spEditor.putString(param, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                spEditor.commit();
            }
        }
    }
}
