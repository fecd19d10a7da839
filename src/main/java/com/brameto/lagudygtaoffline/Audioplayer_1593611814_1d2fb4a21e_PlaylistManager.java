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

/**
 * Asynchronously load, expand and save a playlist.
 *
 * Results are delivered to interested components as local broadcasts.
 */
public class Audioplayer_1593611814_1d2fb4a21e_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below starts with this prefix, and getActionPrefix() exposes
     * it so receivers can match on it. The extras use a different prefix and must be matched by
     * their exact names.
     */
    private static final String ACTION_PREFIX =
        "com.brameto.lagudygtaoffline.Audioplayer_1593611814_1d2fb4a21e.PlaylistManager.";

    /**
     * Status is kept in shared preferences so other components can read it through readStatus(),
     * even when no service instance is running.
     */
    private static final String PREFERENCES_NAME =
        "com.brameto.lagudygtaoffline.Audioplayer_1593611814_1d2fb4a21e.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.STATUS";

    /**
     * Maximum age of a stored playlist when the load intent does not give one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static so it outlives each service instance and can be read through getCurrentPlaylist()
     * without a bound service.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the IntentService worker thread and read on the main
     * thread in onDestroy().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistStorage playlistStorage;

    /**
     * Set on the main thread in onStartCommand() and read by the worker. Nothing in this class
     * clears it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    //////////////////////////////////////////////////////////////////////
    //
    // Status
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Get the last saved status of this manager.
     *
     * @return PlaylistStatus#UNKNOWN, when none
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
         PlaylistStatus status = PlaylistStatus.UNKNOWN;

         SharedPreferences prefs = context.getSharedPreferences(
                 PREFERENCES_NAME,
                 Context.MODE_PRIVATE);

         if ((prefs != null) && (prefs.contains(KEY_STATUS)))
         {
              String statusName = prefs.getString(
                      KEY_STATUS,
                      PlaylistStatus.UNKNOWN.name());

              // valueOf() throws IllegalArgumentException if the stored name no longer matches a
              // PlaylistStatus constant.
              status = PlaylistStatus.valueOf(statusName);
         }

         return status;
    }

    /**
     * Get the prefix in front of the actions used by this manager.
     *
     * @return the prefix of all actions used for
     *         cross-component communication by this class
     */
    public static String getActionPrefix() { return ACTION_PREFIX; } // getActionPrefix()

    /**
     * Ask whether the last saved status of this manager
     * is EXPANDING.
     *
     * @return true when expanding status
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the stored status rather than the in-memory field, so it reflects the last status
        // written, even by an instance that has since stopped.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Ask whether the last saved status of this manager
     * is LOADING or EXPANDING.
     *
     * @return true when loading or expanding
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Ask whether the last saved status of this manager
     * is SAVING or EXPANDING.
     *
     * @return true when saving or expanding
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Expanding and loading
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Create a start intent for this intent service, which will start it
     * up and will load a playlist stored in playlist storage.
     *
     * @param context the running context
     * @param filename the name of the file to load
     * @return an intent to pass to startService()
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1593611814_1d2fb4a21e_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Loading and saving
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Update a status, both in the shared preferences and the in-memory
     * copy kept by this manager while it is running. Does not check
     * if the status change is strictly according to the possible flow of
     * statuses, instead trusts this to be done correctly by callers.
     *
     * Calling this always writes the status to shared preferences.
     *
     * Previous status is discarded.
     *
     * @param status the new status, written to the shared preferences
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory copy is updated first, so broadcastError() reports the new status.
        this.status = status;

        putStatus(KEY_STATUS, status);
    } // setStatus()

    /**
     * Store the name of a status under the given key in the
     * shared preferences of this manager.
     *
     * @param name the preference key
     * @param status the value to store under that key
     */
    private void putStatus(String name, PlaylistStatus status)
    {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(name, status.name());

                // commit() writes synchronously, so readStatus() in another component sees the new
                // status once this returns.
                editor.commit();
            }
        }
    } // putStatus()

    /**
     * Load playlist from a file and record the resulting status.
     *
     * @param filename the name of the file to load
     * @param maxAge the maximum age of the stored playlist, or 0 for any age
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge)
    {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistStorage();

        try
        {
            // Taken before loading, so the time spent reading the file does not count towards the
            // playlist's age.
            long now = System.currentTimeMillis();

            playlistStorage.load(this, filename);

            // On cancel or failure without an exception the status is left as it was (LOADING when
            // called from onHandleIntent), and null is returned.
            if (playlistStorage.isCancelled()
             || playlistStorage.hasFailed())
            {
                // No playlist to return
            }
            else
            {
                long age = now - playlistStorage.timestamp;

                // A maxAge of 0 or less accepts any age. Example: maxAge 86,400,000 and a playlist
                // stored 25 hours ago gives age 90,000,000, so it is STALE. A negative age means
                // the timestamp lies in the future, and that is treated as stale too.
                if (maxAge > 0)
                if (age < 0
                || age > maxAge)
                {
                    // Do not use a stale playlist

                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                playlist = playlistStorage.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } // try
        catch (FileNotFoundException x)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        } // catch
        catch (IOException x)
        {
            x.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        } // catch

        return playlist;
    } // loadPlaylist()

    //////////////////////////////////////////////////////////////////////
    //
    // Broadcast
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Mark the given playlist as the current one.
     *
     * @param playlist the one to mark as current
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;

    } // setCurrentPlaylist()

    /**
     * Save a playlist in a file and notify parties interested
     * in this state change.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist in
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        // Null and empty file names both end here. broadcastError() leaves out a null file name
        // but passes an empty one on.
        if (playlist == null
         || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // Set again even when the caller already set SAVING, because savePlaylist() is also
        // reached from the expand path.
        setStatus(PlaylistStatus.SAVING);

        playlistStorage = new Playlist.PlaylistStorage(playlist);

        try
        {
            playlistStorage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        } // try
        catch (IOException x)
        {
            x.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        } // catch
    } // savePlaylist()

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistSaved()

    /**
     * Report an error with the current status and, where known, the file name and playlist ID.
     *
     * @param filename the name of the file used to load or save the playlist
     * @param playlistId the ID of the playlist concerned
     */
    private void broadcastError(String filename,
                                String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell which operation failed from this status, so callers must call setStatus()
        // before broadcastError().
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    } // broadcastError()

    //////////////////////////////////////////////////////////////////////
    //
    // Current playlist
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Retrieve the current playlist (without loading it)
     *
     * @return the current playlist, or null if none is available
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } // getCurrentPlaylist()

    //////////////////////////////////////////////////////////////////////
    //
    // IntentService handling
    //
    //////////////////////////////////////////////////////////////////////

    public Audioplayer_1593611814_1d2fb4a21e_PlaylistManager()
    {
        super("Audioplayer_1593611814_1d2fb4a21e_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    } // onCreate()

    @Override
    public void onDestroy()
    {
        // Stop work still in progress, unless a save is running
        if (status != PlaylistStatus.SAVING)
        if (playlistStorage != null
        && (playlistStorage.isReading() || playlistStorage.isWriting()))
            playlistStorage.state =
                    Playlist.PlaylistStorage.StorageState.CANCELLED;

        if (playlistExpander != null
        && (playlistExpander.isPreparing() || playlistExpander.isExpanding()))
            playlistExpander.cancel();

        super.onDestroy();
    } // onDestroy()

    /**
     * Inform listeners that the playlist was loaded, and make it
     * the current playlist.
     *
     * @param filename the filename the playlist was loaded from
     * @param playlist the playlist loaded
     */
    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist)
    {
        if (playlist == null) return;

        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending, so receivers that call getCurrentPlaylist() when the broadcast
        // arrives get this playlist.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistLoaded()

    /**
     * Inform listeners that the playlist was expanded, and make it
     * the current playlist. Sends the playlist ID rather than
     * the whole object.
     *
     * @param playlist the playlist expanded
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist == null) return;

        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    } // broadcastPlaylistExpanded()

    /**
     * On a cancel request, mark the service as cancelled, stop
     * running storage and expansion work and stop the service.
     *
     * @param intent the intent to handle
     * @param startFlags the start flags
     * @param startId the identifier of this start request
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent,
                              int startFlags,
                              int startId)
    {
        if (intent != null)
        {
            String command = intent.getAction();

            // Handled here rather than in onHandleIntent() because intents there run one at a
            // time, and a cancel would otherwise wait until the current load, expand or save had
            // finished.
            if (ACTION_CANCEL.equals(command))
            {
                cancelled = true;

                if (playlistStorage != null)
                    playlistStorage.state =
                            Playlist.PlaylistStorage.StorageState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            } // if
        } // if not null

        // The cancel intent is still queued, and onHandleIntent() does nothing with it.
        return super.onStartCommand(intent,
                                    startFlags,
                                    startId);
    } // onStartCommand()

    /**
     * Handle a load, expand or save request.
     *
     * @param intent the intent sent to handle some available commands
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String command = intent.getAction();

            if (ACTION_LOAD.equals(command))
            {
                // LOADING is set before the file name is checked, so even an empty request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(
                        filename,
                        maxAgeMillisecs);

                // A cancel that arrives after loading finished still wins: the playlist is neither
                // broadcast as loaded nor made current. It may already have been passed to
                // AudioService in loadPlaylist().
                if (cancelled ||
                   (playlistStorage != null && playlistStorage.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                } // if cancelled

                else if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);

                else
                    {
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when storage failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                return;

            } // if load

                else if (ACTION_EXPAND.equals(command))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // The template is read once, so later changes to currentPlaylist do not affect
                    // this expansion.
                    Playlist originalTemplate = currentPlaylist,
                        expandedPlaylist = null;

                    if (originalTemplate == null)
                    {
                        // Expansion requires an original playlist

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                        return;
                    }

                    // Each resource id defaults to 0 when absent, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(
                        EXTRA_FILENAME);

                    // An empty file name turns saving off. A null file name does not, and
                    // savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalTemplate.id);

                        return;
                    } // if

                    else if (originalTemplate != null)
                    {
                        Resources resources =
                            getResources();

                        if (resources != null)
                        {
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                    originalTemplate.id, originalTemplate.title);

                            String[] filenames = resources.getStringArray(filesResId),
                            titles = resources.getStringArray(titlesResId),
                            descriptions = resources.getStringArray(descriptionsResId),
                            types = resources.getStringArray(trackTypesResId);

                            // Carry the attributes of the original playlist over

                            playlistExpander.description = originalTemplate.description;

                            playlistExpander.artwork = originalTemplate.artwork;

                            playlistExpander.category = originalTemplate.category;

                            playlistExpander.options = originalTemplate.options;

                            expandedPlaylist =
                            playlistExpander.expand(
                                filenames,
                                titles, descriptions, types)
                            .getPlaylist();
                        }
                    } // if

                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalTemplate.id);

                        return;
                    }

                    else
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original template, while listeners receive the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(originalTemplate);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving happens after the expanded broadcast, so listeners see EXPANDED
                        // before the status moves to SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } // if

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, originalTemplate.id);
                    } // else

                    return;

                } // if

                else if (ACTION_SAVE.equals(command))
                {
                    // The current playlist is the one saved, which is whatever the last load or
                    // expand made current.
                    setStatus(PlaylistStatus.SAVING);

                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    savePlaylist(currentPlaylist, filename);

                    return;

                } // if

                else if (ACTION_CANCEL.equals(command))
                {
                    // Cancelling is handled in onStartCommand()
                } // if
        } // if

    } // onHandleIntent()

}
