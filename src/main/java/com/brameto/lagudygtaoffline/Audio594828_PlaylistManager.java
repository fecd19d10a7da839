/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, selected by the LOAD, EXPAND, SAVE and CANCEL actions. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static readStatus
 * helpers can report progress to other components. Outcomes go out as LocalBroadcastManager
 * broadcasts carrying filename, playlist ID and status extras. The loaded or expanded playlist is
 * kept in a static field, and EXPAND and SAVE work on whatever was last stored there. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile flags
 * on the service, the storage and the expander.
 */
package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio594828_PlaylistManager extends IntentService 
{
   /**
    * Created in onCreate, which runs before any intent is handled, so every broadcast method can
    * rely on it.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives a single service instance; it is set after a successful load or
    * expansion and read by EXPAND and SAVE.
    */
   private static Playlist            currentPlaylist;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
    * cancelled while the worker thread uses them.
    */
   private volatile Playlist.PlaylistStorage      storage;
   private volatile Playlist.PlaylistExpander     expander;
   /**
    * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest of
    * this instance.
    */
   private volatile boolean           cancelled;
   /**
    * In-memory copy of the last status; setStatus keeps it in step with the persisted copy that
    * the static readers see.
    */
   private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;
   
   public Audio594828_PlaylistManager()
   {
      super("Audio594828_PlaylistManager");
   }
   
   static Intent createLoadIntent(final Context context,
                                  final String filename)
   {
      // Builds a LOAD intent. The zero max age disables the staleness test in loadPlaylist,
      // whereas an intent without that extra gets the 24-hour default in onHandleIntent.
      final Intent intent = new Intent("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.LOAD", null, context, Audio594828_PlaylistManager.class);
      intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // That means we won't test the freshness of the playlist we load
      return intent;
   }
   
   /**
    * Load a new playlist from the file system.
    * 
    * @param filename
    *           The name of the playlist file
    * @param maxAgeMillis
    *           The allowed staleness threshold of the playlist, in millisecs, 
    *           or values <= 0 if we don't want to test this at all
    * @return The playlist if successfully loaded, null if not
    */
   private Playlist loadPlaylist(final String filename, 
                                 final long maxAgeMillis)
   {
      Playlist p = null;

      // A new storage object per load lets onStartCommand and onDestroy cancel exactly the
      // operation in progress.
      this.storage = new Playlist.PlaylistStorage(); 
      try 
      {
         // The time is taken before loading, so the age is measured from when the request started.
         long currentTime = System.currentTimeMillis();

         // See if we can load the file:
         this.storage.load(Audio594828_PlaylistManager.this, filename);

         // Unless loading was cancelled or failed, see if we care about
         // the staleness threshold and, if so, whether it was exceeded.
         // If it was exceeded, mark the playlist as stale and return null:
         if (this.storage.isCancelled() || this.storage.hasFailed())
            ;
         else
         {
            long age = currentTime - this.storage.timestamp;
            // A timestamp in the future (negative age) also counts as stale. Example: with the
            // 24-hour default of 86,400,000 ms, a file aged 90,000,000 ms is marked STALE and null
            // is returned.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
               setStatus(PlaylistStatus.STALE);
            }
            else
            {
               // If we didn't care about the threshold or if we did
               // and the threshold was not exceeded, then deserialize
               // the playlist:
               p = this.storage.readPlaylist(Audio594828_PlaylistManager.this);
               // FRESH is set only after readPlaylist returns; an IOException from it skips both
               // this step and the audio service hand-off, and ends in ERROR_LOADING.
               setStatus(PlaylistStatus.FRESH);
               
               // Save this playlist in the current placeholder:
               AudioService.onPlaylistLoaded(p);
            }
         }
      }
      catch (FileNotFoundException fnfe) 
      {
         // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
         // its own NOT_FOUND status.
         setStatus(PlaylistStatus.NOT_FOUND);
      } 
      catch (IOException ioe) 
      {
         ioe.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      
      return p;
   }
   
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // The preferences file is named after the action prefix without its trailing dot; saveStatus
      // writes to the same file under the same key.
      SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if (sp != null)
      {
         if (sp.contains("STATUS"))
         {
            // valueOf expects an enum name as written by saveStatus; when no status was ever
            // saved, UNKNOWN is returned.
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return result;
   }
   
   public static String getActionPrefix() { return "com.brameto.lagudygtaoffline.Audio594828.PlaylistManager" + "."; }
   
   /**
    * Save the playlist created by the playlist manager as the 
    * current playlist.
    * 
    * @param playlist The playlist
    */
   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * Save a playlist.
    * 
    * @param playlist The playlist
    * @param filename The file name of the playlist file
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      // A missing playlist or a null or empty filename skips straight to the error path below.
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);   
         storage = new Playlist.PlaylistStorage(playlist);
         try 
         {
            // Save the file:
            storage.save(Audio594828_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here keeps a successful save from also reaching the ERROR_SAVING
            // broadcast.
            return;
         } 
         catch (IOException ioe) 
         {
            ioe.printStackTrace();
         }
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private void setStatus(final PlaylistStatus newStatus)
   {
      // commit() writes synchronously, so the persisted status is in place before any broadcast
      // that follows. Callers set the status before broadcasting so that the STATUS extra reflects
      // it.
      status = newStatus;
      saveStatus("STATUS", newStatus);
   }
   
   /**
    * Announce to listeners that a playlist has been successfully saved.
    * 
    * @param filename The file name of the playlist file
    */
   private void broadcastPlaylistSaved(final String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   private void saveStatus(final String key, final PlaylistStatus status)
   {
      SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if (sp != null)
      {
         SharedPreferences.Editor spe = sp.edit();
         if (spe != null)
         {
            spe.putString(key, status.name());
            spe.commit();
         }
      }
   }
   
   private void broadcastError(final String filename,
                               final String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The STATUS extra carries whatever status was set just before this call; filename and ID
      // extras are added only when non-null.
      broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   /* Returns the playlist loaded as current */
   static Playlist getCurrentPlaylist() { return currentPlaylist; }
   
   /**
    * Checks whether we're in the act of expanding a playlist...
    * 
    * @param context The context of the caller with which to look up
    *                 the status flag
    * @return true if we are, false if not
    */
   static boolean isExpanding(final ContextWrapper context)
   {
      // These checks read the persisted status, not the field, so any component holding a
      // ContextWrapper can use them without a reference to the service.
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   
   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // Used to send local broadcasts about the playlist status:
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // See if we're still loading or expanding, and if so cancel:
      if (status != PlaylistStatus.SAVING)
      {
         if (storage != null)
         {
            if (storage.isReading() || storage.isWriting())
            {
               storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
         }
      }
      // An expander that is preparing or expanding is cancelled whatever the status.
      if (expander != null)
      {
         if (expander.isPreparing() || expander.isExpanding())
            expander.cancel();
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent == null)
         return;
 
      final String action = intent.getAction();
      if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.LOAD".equals(action))
      {
         // LOADING is stored before the file is read, so readers polling the status see the load
         // in progress.
         setStatus(PlaylistStatus.LOADING);

         // Extract extras:
         final String filename = intent.getStringExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME");
         final long maxAgeMillis = intent.getLongExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 24 hours is the default

         // Do playlist loading...
         if (filename != null && !"".equals(filename))
         {
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading from three sources: the service flag, the
            // storage state and the expander state. It takes precedence over a successfully loaded
            // playlist.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            // All went well -- broadcast success:
            if (p != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The playlist becomes current before the broadcast is sent, so receivers calling
               // getCurrentPlaylist see it.
               setCurrentPlaylist(p);
               broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", filename);
               broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // STATUS tells the receiver why nothing was loaded, for example STALE, NOT_FOUND or
               // ERROR_LOADING as set in loadPlaylist.
               broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.STATUS", status.name());
               broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
         }
      }
      else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.EXPAND".equals(action))
      {
         // Set status:
         setStatus(PlaylistStatus.EXPANDING);

         // Get current playlist...
         Playlist playlist = getCurrentPlaylist();
         String playlistId = null;
         if (playlist != null)
         {
            playlistId = playlist.id;
         }
         else
         {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         // Extract extras
         final int filenamesResourceId        = intent.getIntExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILES_RES_ID", 0);
         final int titlesResourceId           = intent.getIntExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
         final int descriptionsResourceId     = intent.getIntExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
         final int trackTypesResourceId       = intent.getIntExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
         final String filename                = intent.getStringExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME");
         // A null filename also passes the empty-string test; if saving was requested,
         // savePlaylist then reports ERROR_SAVING.
         final boolean saveAfterExpanding     = (!"".equals(filename)) && (intent.getBooleanExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

         // Do playlist expansion...
         Playlist expandedPlaylist = null;
         // A CANCEL that arrived before this point stops the expansion before any resources are
         // read.
         if (cancelled)
         {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
         }
         else if (playlist != null)
         {
            // Get the resources...
            Resources r = getResources();
            if (r != null)
            {
               // Create a new expander instance and expand...
               this.expander = new Playlist.PlaylistExpander(playlist.id, 
                                                             playlist.name);
               final String[] filenames    = r.getStringArray(filenamesResourceId);
               final String[] titles       = r.getStringArray(titlesResourceId);
               final String[] descriptions = r.getStringArray(descriptionsResourceId);
               final String[] trackTypes   = r.getStringArray(trackTypesResourceId);
               // The current playlist's metadata is copied onto the expander before expand()
               // builds the new playlist.
               this.expander.title = playlist.title;
               this.expander.creator = playlist.creator;
               this.expander.description = playlist.description;
               this.expander.category = playlist.category;
               expandedPlaylist = this.expander.expand(filenames,
                                                       titles,
                                                       descriptions,  
                                                       trackTypes).getPlaylist();
            }
         }

         // Notify the caller about the status of expanding:
         if ((this.expander != null) && (this.expander.isCancelled()))
         {
            // An expander cancelled during expand() takes precedence over any playlist it
            // returned.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
         }
         else if ( expandedPlaylist != null)
         {
            // The audio service receives the original playlist before the current one is replaced
            // by the expanded copy.
            setStatus(PlaylistStatus.EXPANDED);

            // Hand the original playlist over to the audio service:
            AudioService.onPlaylistExpanded(playlist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlist = expandedPlaylist;
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Saving runs after the broadcast, so listeners learn of the expansion first; a failed
            // save then changes the status to ERROR_SAVING.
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
      else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.SAVE".equals(action))
      {
         // savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         savePlaylist(getCurrentPlaylist(), 
                      intent.getStringExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.CANCEL".equals(action))
      {
         // Cancelling is handled in onStartCommand()
      }
   }

   @Override
   public int onStartCommand(final Intent intent, 
                             final int flags, 
                             final int startId)
   {
      // onStartCommand runs on the main thread as each intent arrives, before the intent is queued
      // for onHandleIntent, so a CANCEL can reach a load or expansion already running on the
      // worker thread.
      if ((intent != null) && ("com.brameto.lagudygtaoffline.Audio594828.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         cancelled = true;
         
         // Cancel any loading or expanding in progress:
         if (storage != null)
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
         if (expander != null)
            expander.cancel();
         
         // stopSelf() asks the service to stop, and onDestroy repeats the cancellation checks. The
         // CANCEL intent is still handed to super, which queues it; onHandleIntent does nothing
         // for it.
         stopSelf();
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
};
