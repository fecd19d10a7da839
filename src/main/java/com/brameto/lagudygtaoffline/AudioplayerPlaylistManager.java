/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one queued
 * intent at a time. Each step records a PlaylistStatus both in mStatus and in a private
 * SharedPreferences file, so other components can poll it through readStatus and the static
 * is-helpers, and outcomes go out as local broadcasts. The playlist lives in a static field: a
 * load stores it, an expand reads it and replaces it with the expanded copy, and a save writes
 * whatever is stored, so expand and save depend on an earlier load or setLoadedPlaylist call.
 * Cancel requests skip the queue in onStartCommand and mark the current storage and expander as
 * cancelled.
 */
package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Created in onCreate, before any intent is handled, and every broadcast of this service goes
     * through it.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the life of this service instance.
     */
    private volatile boolean mCancelled;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Storage and expander of the running job, kept in fields so a cancel arriving on the main
     * thread can reach them.
     */
    private volatile Playlist.PlaylistStorage mStorage;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Static, so the playlist outlives each service instance and a later expand or save intent can
     * pick it up.
     */
    private static Playlist mLoadedPlaylist;

    /**
     * Used when the playlist must load whatever its age; an intent without this extra gets the
     * one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the stored playlist only if the read was neither cancelled nor failed and the file
     * is fresh enough; otherwise null. A cancelled or failed read sets no status here, so LOADING
     * from onHandleIntent stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        mStorage = new Playlist.PlaylistStorage();
        try {
            // Taken before reading, so the time spent loading does not add to the age.
            long now = System.currentTimeMillis();
            mStorage.load(this, filename);
            if (!mStorage.isCancelled() && !mStorage.hasFailed()) {
                long age = now - mStorage.timestamp;
                // With maxAge of one day (86,400,000 ms) and a timestamp two hours old, age is
                // 7,200,000 and the playlist is FRESH. A timestamp in the future gives a negative
                // age, which is STALE unless maxAge is 0 or less.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = mStorage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * A null playlist, null filename or empty filename fails at once with ERROR_SAVING; so does an
     * IOException from the write. Either failure ends in an error broadcast carrying the filename
     * but no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus errorStatus = null;
        if (playlist == null || filename == null || EMPTY_STRING.equals(filename)) {
            errorStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            setStatus(PlaylistStatus.SAVING);
            mStorage = new Playlist.PlaylistStorage(playlist);
            try {
                mStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from falling into the error status and
                // broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (errorStatus == null) {
            errorStatus = PlaylistStatus.ERROR_SAVING;
        }
        setStatus(errorStatus);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the persisted status is current before the next step of the
     * job runs.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        writeStatus(STATUS, status);
    }

    private static final String EMPTY_STRING = "";

    /**
     * Gives UNKNOWN when no status was ever written; valueOf only gets names stored by
     * writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries mStatus so receivers can tell which failure happened, and adds filename and playlist
     * id only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public AudioplayerPlaylistManager() {
        // The string passed to super names the IntentService worker thread.
        super("Audioplayer_1593611578_0affa7096b_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        mLoadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than mStatus, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; a read or write of a load is, and so is
        // an expander still preparing or expanding.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mStorage != null && (mStorage.isReading() || mStorage.isWriting())) {
                mStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (mExpander != null && (mExpander.isPreparing() || mExpander.isExpanding())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !EMPTY_STRING.equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist read just before a cancel is
                    // still reported as CANCELLED_LOADING.
                    if (mCancelled || (mStorage != null && mStorage.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // sees the new playlist.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when storage failed or stopped without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpanded = getLoadedPlaylist();
                Playlist expanded = null;
                String id = null;
                boolean savePlaylist = false;
                String filename = null;
                if (unexpanded != null) {
                    id = unexpanded.id;
                    // Each resource-id extra must name a string array; the default 0 names no
                    // resource.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which is not equal to the empty string, so the
                    // save flag is still read; saving later fails with ERROR_SAVING.
                    if (!EMPTY_STRING.equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Returning here skips the status branches below, which would otherwise also
                    // report this cancel.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs, so a cancel during
                            // expansion can reach it.
                            mExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            String[] files = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descriptionsRes);
                            String[] types = resources.getStringArray(trackTypesRes);
                            mExpander.description = unexpanded.description;
                            mExpander.artwork = unexpanded.artwork;
                            mExpander.creator = unexpanded.creator;
                            mExpander.category = unexpanded.category;
                            expanded = mExpander.expand(files, titles, descriptions, types).getPlaylist();
                        }
                    }
                }
                // Checked before the success branch, so a cancelled expansion never replaces the
                // stored playlist.
                if (unexpanded != null && mExpander != null && mExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expanding, just before
                    // the stored one is replaced by the expanded copy.
                    AudioService.onPlaylistExpanded(unexpanded);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(expanded);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    mBroadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Reached when no playlist was loaded, resources were unavailable or expansion
                    // gave no playlist; id is null in the first case.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the inputs are checked, so isSavingOrExpanding is true even for a
                // save that fails at once.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive instead of queueing them
     * behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mStorage != null) {
                    mStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        // A cancel intent is still passed on and queued here, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status lives in this private preferences file under the STATUS key, shared by
     * writeStatus and readStatus.
     */
    private static final String PREF_FILENAME =
            "com.brameto.lagudygtaoffline.Audioplayer_1593611578_0affa7096b.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_PREFIX =
            "com.brameto.lagudygtaoffline.Audioplayer_1593611578_0affa7096b.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.brameto.lagudygtaoffline.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast action shares ACTION_PREFIX and goes out with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
