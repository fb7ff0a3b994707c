/*
 * A background IntentService that loads, expands and saves a Playlist one request at a time on its
 * worker thread, and reports each outcome through local broadcasts. Callers send intents whose
 * action is LOAD, EXPAND, SAVE or CANCEL. onHandleIntent hands loads to loadPlaylist and saves to
 * savePlaylist, and runs expansion inline from string-array resources. The static lastPlaylist
 * carries the result of a load or expand into later expand and save requests. Each step records a
 * PlaylistStatus through setStatus, which also persists it so that static helpers such as
 * readStatus can check progress from other components, while cancel intents are caught early in
 * onStartCommand.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360412_PlaylistManager extends IntentService
{
   private LocalBroadcastManager broadcastManager;
   /**
    * Set only by a cancel intent in onStartCommand on the main thread and read by the worker
    * thread, so it is volatile; nothing in this class resets it.
    */
   private volatile boolean cancelled;

   /**
    * Assigned on the worker thread but read and cancelled from onStartCommand and onDestroy on the
    * main thread, hence volatile.
    */
   private volatile Playlist.PlaylistExpander playlistExpander;
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * Static, so it outlives a single service instance and is shared with setLastPlaylist and
    * getLastPlaylist callers.
    */
   private static Playlist lastPlaylist;
   private static final String ACTION_PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke.Audio360412.";
   private static final String SERVICE_LABEL = "PlaylistManager";
   private static final String EXTRA_PREFIX = "com.garvavan.dev.dangdut.koplo.karaoke." + SERVICE_LABEL;
   private static final String ACTION_LOAD = ACTION_PREFIX + SERVICE_LABEL + ".action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + SERVICE_LABEL + ".action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + SERVICE_LABEL + ".action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + SERVICE_LABEL + ".action.CANCEL";
   static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + SERVICE_LABEL + ".broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + SERVICE_LABEL + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + SERVICE_LABEL + ".broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_ERROR = ACTION_PREFIX + SERVICE_LABEL + ".broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + SERVICE_LABEL + ".broadcast.PLAYLIST_SAVED";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

   /**
    * A value of zero turns off the staleness check in loadPlaylist, so loads started through
    * createLoadIntent never end as STALE.
    */
   static final int PLAYLIST_LOAD_MAX_AGE = 0;

   static final String PLAYLIST_STATUS = "STATUS";
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio360412_PlaylistManager()
   {
      super("Audio360412_PlaylistManager");
   }

   /**
    * Builds an explicit intent for this service and always sets the maximum age to zero rather
    * than relying on the one-day default in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio360412_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) PLAYLIST_LOAD_MAX_AGE);
      return intent;
   }

   /**
    * Returns a playlist only when loading succeeds and the age check passes, and only that path
    * notifies AudioService. A stale, cancelled, failed or missing file yields null. On cancel or
    * silent failure the status is left at whatever the caller set, which is LOADING from
    * onHandleIntent.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;

      // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
      playlistLoader = new Playlist.PlaylistLoader();

      if (playlistLoader != null)
      {
         try
         {
            // Time is taken before loading, so the age is measured from when this request began.
            final long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Go on only if loading was neither cancelled nor failed
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
            {
               long age = currentTime - playlistLoader.timestamp;

               // With maxAge 86400000 and a timestamp 90000000 ms before currentTime, age exceeds
               // maxAge and the result is STALE. A negative age, meaning a timestamp in the
               // future, is also stale. A maxAge of zero or less skips the check entirely.
               if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistLoader.createPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status, not the instance field, so it works with no running service and
    * returns UNKNOWN when nothing has been stored. valueOf throws if the stored text names no
    * constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      // The preference file name must match the one setStatus writes to.
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(ACTION_PREFIX + SERVICE_LABEL, Context.MODE_PRIVATE);

      if (sharedPreferences != null)
      {
         if (sharedPreferences.contains(PLAYLIST_STATUS))
         {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }

      return playlistStatus;
   }

   /**
    * Gives the prefix shared by every action and broadcast name of this service.
    */
   public static String getActionPrefix()
   {
      return ACTION_PREFIX + SERVICE_LABEL + ".";
   }

   static void setLastPlaylist(Playlist playlist)
   {
      lastPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    * broadcast. Otherwise a success sends BROADCAST_PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces any earlier loader in the field. Because status is SAVING at this point,
         // onDestroy leaves this loader running.
         playlistLoader = new Playlist.PlaylistLoader(playlist);

         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(EXTRA_FILENAME, filename);

               broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * Updates the field and persists the name with commit, which writes synchronously, so
    * readStatus in other components sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX + SERVICE_LABEL, Context.MODE_PRIVATE);

      if (sharedPreferences != null)
      {
         SharedPreferences.Editor editor = sharedPreferences.edit();

         if (editor != null)
         {
            editor.putString(PLAYLIST_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * The error broadcast carries the current status name, so receivers can tell which step failed;
    * filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
      {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }

      if (playlistId != null)
      {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(broadcast);
   }

   static Playlist getLastPlaylist()
   {
      return lastPlaylist;
   }

   /**
    * These helpers all read the persisted status, so they reflect the last value any instance
    * committed.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = readStatus(contextWrapper);

      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = readStatus(contextWrapper);

      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Get the broadcast manager
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader still pending or running is marked cancelled unless a save is in progress, so an
      // interrupted save is not abandoned halfway.
      if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (86400000 ms) applies only when the extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            Playlist playlist = null;

            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Any of the three cancel flags wins over a loaded playlist. The playlist is then
               // discarded here even though loadPlaylist has already passed it to AudioService.
               if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(Audio360412_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored so that later EXPAND and SAVE requests work on this playlist.
                  lastPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(broadcast);
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(Audio360412_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                  // the loader reported cancel or failure without an exception.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);

                  broadcastManager.sendBroadcast(broadcast);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so a concurrent setLastPlaylist cannot change the source partway
            // through.
            Playlist sourcePlaylist = lastPlaylist;

            // Without a loaded playlist, nothing can be expanded
            if (sourcePlaylist != null)
            {
               Context context = this;
               final String playlistId = sourcePlaylist.id;
               // All four resource ids must be supplied. A missing extra gives 0, which names no
               // resource, and getStringArray then throws NotFoundException.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               Resources resources;
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Only an empty filename disables saving. A null filename with the flag set still
               // reaches savePlaylist, which rejects it with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                       false);
               Playlist playlist = null;

               // A cancel that arrived before expansion starts ends the request here, without
               // touching resources.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePlaylist.id);
                  return;
               }
               else if ((sourcePlaylist != null) && ((resources = context.getResources()) != null) &&
                       ((playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name)) != null))
               {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander expander = playlistExpander;
                  expander.description = sourcePlaylist.description;
                  expander.ownerClassName = sourcePlaylist.ownerClassName;
                  expander.imageUrl = sourcePlaylist.imageUrl;
                  expander.author = sourcePlaylist.author;
                  expander.category = sourcePlaylist.category;

                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
               }

               // Checked after expand returns, because onStartCommand can cancel the expander
               // while it runs.
               if ((playlistExpander != null) && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the expanded playlist.
                  AudioService.onPlaylistExpanded(playlist);

                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaces the source, so a later SAVE writes the expanded version.
                  lastPlaylist = playlist;
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(broadcast);

                  // The save runs in the same worker call after the EXPANDED broadcast, so status
                  // moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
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
               // Without a source playlist the error broadcast carries neither filename nor
               // playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Set before savePlaylist so isSavingOrExpanding reports true at once. savePlaylist
            // sets it again or replaces it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(lastPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag a
    * loader or expander that the worker is still running. stopSelf then asks the service to stop,
    * which leads to onDestroy. The cancel intent is still passed to super and reaches
    * onHandleIntent, where it does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         if (playlistLoader != null)
         {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }

         stopSelf();
      }

      return(super.onStartCommand(intent, flags, startId));
   }
}
