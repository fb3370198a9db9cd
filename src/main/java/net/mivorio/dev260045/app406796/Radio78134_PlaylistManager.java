/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request arrives as an Intent whose action is the shared prefix plus action.LOAD,
 * action.EXPAND or action.SAVE. Every step records a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so other components can poll it through the static status
 * helpers without a service instance. Results go out as local broadcasts, and a successful load or
 * expand also replaces the static current playlist. A CANCEL intent is acted on in onStartCommand
 * before queuing, so it can flag the loader or builder that is still running.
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

public class Radio78134_PlaylistManager extends IntentService
{
   /**
    * Static, so it is shared by every instance and thread. It is written by setCurrentPlaylist and
    * by the loaded and expanded broadcasts, and read by EXPAND and SAVE as their source.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
    * main thread, read them to cancel.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistBuilder expander = null;
   private LocalBroadcastManager broadcastManager = null;
   /**
    * Mirrors the persisted status for this instance; the broadcasts copy its name into the STATUS
    * extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled = false;

   /**
    * Used for action and broadcast names, and, with the trailing dot stripped, as the preferences
    * file name.
    */
   public static String getActionPrefix()
   {
      return "net.mivorio.dev260045.app406796.Radio78134.PlaylistManager.";
   }

   /**
    * Sets a max age of 0, which loadPlaylist treats as no age limit, so a load from this intent is
    * never reported STALE; the one-day default in onHandleIntent applies only when the extra is
    * absent.
    */
   static Intent createLoadIntent(Context context, String playlistFile)
   {
      Intent intent = new Intent(
         getActionPrefix() + "action.LOAD", null, context,
         Radio78134_PlaylistManager.class);

      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", playlistFile);
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   public Radio78134_PlaylistManager()
   {
      super("Radio78134_PlaylistManager");
   }

   /**
    * These read the persisted status rather than the field, so any ContextWrapper can call them
    * with no service instance.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = readStatus(contextWrapper);

      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = readStatus(contextWrapper);

      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();

         // The worker thread takes intents one at a time, so a CANCEL reaching onHandleIntent
         // would run only after the current job; setting the flags here reaches that job while it
         // still runs.
         if ((getActionPrefix() + "action.CANCEL").equals(action))
         {
            cancelled = true;

            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
               expander.cancel();

            // Stopping leads to onDestroy, which cancels again any loader or builder still pending
            // or running.
            stopSelf();
         }
      }

      // Every intent, CANCEL included, is still passed on so the base class queues it for
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING the loader is writing, so destroying the service does not flag
      // that write as cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         final String actionPrefix = getActionPrefix();

         if ((actionPrefix + "action.LOAD").equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            String playlistFile = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (playlistFile != null && !"".equals(playlistFile))
            {
               Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);

               // The cancel flags are checked before the result, so a playlist read just before a
               // CANCEL is reported as cancelled and never made current.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFile, null);
               }
               else if (playlist != null)
               {
                  broadcastPlaylistLoaded(playlistFile, playlist);
               }
               else
               {
                  // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastPlaylistNotLoaded(playlistFile);
               }
            }
            else
            {
               // A null or empty filename gives ERROR_LOADING without touching the loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(playlistFile, null);
            }
         }
         else if ((actionPrefix + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works from the static current playlist, so a load or setCurrentPlaylist
            // must come first; otherwise the result is ERROR_EXPANDING with no ids.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null)
            {
               final String playlistId = sourcePlaylist.id;
               // The four ids must name string-array resources; an absent extra gives 0, which
               // getStringArray rejects with Resources.NotFoundException.
               final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");
               // A save follows only when SAVE_AFTER_EXPANDING is true and the filename is not
               // empty; savePlaylist itself rejects a null name.
               boolean saving = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist playlist = null;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else if (sourcePlaylist != null)
               {
                  Resources resources = getResources();

                  if (resources != null)
                  {
                     // Stored in the field before tracks are added, so a CANCEL during addTracks
                     // can call cancel on it.
                     expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                     if (expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistBuilder builder = expander;

                        // Metadata is copied from the source, while the track list is built from
                        // the four resource arrays.
                        builder.category = sourcePlaylist.category;
                        builder.summary = sourcePlaylist.summary;
                        builder.description = sourcePlaylist.description;
                        builder.format = sourcePlaylist.format;

                        Playlist newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        playlist = newPlaylist;
                     }
                  }
               }

               // Checked after build so that a cancel during addTracks discards the result instead
               // of installing it.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);

                  return;
               }

               if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told before the broadcast and before any save.
                  AudioService.onPlaylistExpanded(playlist);
                  broadcastPlaylistExpanded(playlist);

                  // With a save, the last status written is SAVED or ERROR_SAVING instead of
                  // EXPANDED.
                  if (saving)
                     savePlaylist(playlist, filename);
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
         else if ((actionPrefix + "action.SAVE").equals(action))
         {
            setStatus(PlaylistStatus.SAVING);

            // A null current playlist makes savePlaylist report ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
         }
         else if ((actionPrefix + "action.CANCEL").equals(action))
         {
            // cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Returns a playlist only after setting FRESH. A null return leaves STALE, NOT_FOUND or
    * ERROR_LOADING, or leaves LOADING when the loader was cancelled during open; onHandleIntent
    * then reports that case as cancelled.
    */
   private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs)
   {
      // Kept in the field so onStartCommand and onDestroy can mark it cancelled.
      loader = new Playlist.PlaylistLoader();

      if (loader != null)
         try
         {
            final long now = System.currentTimeMillis();

            loader.open(this, playlistFile);

            if (!loader.isCancelled())
            {
               if (!loader.hasFailed())
               {
                  long loaderTime = loader.timestamp;
                  long age = now - loaderTime;

                  // A max age of 0 skips this test. With 86400000, a timestamp 1000 ms before now
                  // is fresh, one 90000000 ms before now is stale, and one after now gives a
                  // negative age and is stale too.
                  if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
                  {
                     setStatus(PlaylistStatus.STALE);

                     return null;
                  }

                  // The contents are read only after the age test, so a stale file is never
                  // parsed.
                  Playlist playlist = loader.read(this);

                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);

                  return playlist;
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }

            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // yield NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }

      return null;
   }

   private void savePlaylist(Playlist playlist, String playlistFile)
   {
      if (playlist == null || playlistFile == null || "".equals(playlistFile))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(playlistFile, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);

         // This replaces the loader field; onDestroy leaves it alone while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader == null)
            return;

         try
         {
            loader.write(this, playlistFile);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFile);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
         }
      }
   }

   private void broadcastPlaylistLoaded(String playlistFile, Playlist playlist)
   {
      if (playlist != null)
      {
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
         intent.addCategory("android.intent.category.DEFAULT");
         // The current playlist is set before sending, so receivers calling getCurrentPlaylist see
         // the new one.
         currentPlaylist = playlist;
         intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", playlistFile);
         intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String playlistFile)
   {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      // Carries whichever status loadPlaylist left, telling receivers why nothing was loaded.
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", playlistFile);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if (playlist != null)
      {
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
         intent.addCategory("android.intent.category.DEFAULT");
         currentPlaylist = playlist;
         intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistSaved(String playlistFile)
   {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", playlistFile);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * The STATUS extra is always present, but FILENAME and PLAYLIST_ID only when non-null, so
    * receivers must allow for their absence.
    */
   private void broadcastError(String playlistFile, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.STATUS", status.name());

      if (playlistFile != null)
         intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.FILENAME", playlistFile);

      if (playlistId != null)
         intent.putExtra("net.mivorio.dev260045.app406796.PlaylistManager.extra.PLAYLIST_ID", playlistId);

      broadcastManager.sendBroadcast(intent);
   }

   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The regex drops only a final dot, giving a name ending in PlaylistManager; storeStatus
      // builds the same name and must stay in step.
      final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);

      // Before the first setStatus the key is absent, so UNKNOWN is returned.
      if (prefs != null && prefs.contains("STATUS"))
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

      return status;
   }

   private void storeStatus(String key, PlaylistStatus changedStatus)
   {
      final SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);

      if (prefs != null)
      {
         final SharedPreferences.Editor prefsEditor = prefs.edit();

         if (prefsEditor != null)
         {
            prefsEditor.putString(key, changedStatus.name());
            // commit writes synchronously, so a readStatus that follows sees the new value.
            prefsEditor.commit();
         }
      }
   }

   private void setStatus(PlaylistStatus changedStatus)
   {
      // The field serves this instance's broadcasts; the stored copy serves the static readers.
      this.status = changedStatus;
      storeStatus("STATUS", changedStatus);
   }
}
