package com.brameto.lagudygtaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. A screen binds it (action audio.action.START, or the play intent) and starts it with
 * the play, pause, stop, previous and next actions. It plays the tracks of the playlist the screen
 * hands it with a MediaPlayer, keeps a foreground notification while a track prepares or plays, and
 * reports through local broadcasts (category DEFAULT): STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR. Everything runs on the main thread except the two
 * static playlist hooks, which the playlist managers call on their worker threads.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.brameto.lagudygtaoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The created instance the static playlist hooks act on; null while none exists.
     */
    private static volatile AudioService runningService;

    /**
     * Offset in ms at which the next prepared track starts; it is used once and then back at 0.
     */
    public int startPosition;
    /**
     * True after a pause: a play request for the paused track then resumes it where it stopped
     * instead of preparing it again. Starting a track clears it, and so do the screen's requests
     * that mean "play from the start".
     */
    private boolean shouldResume;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The track loaded into the player. It is kept apart from the playlist's current index, which
     * a new list handed in by the screen may not point at.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    /**
     * The cache service's answers on downloaded copies; null until it is bound.
     */
    private CacheEventListener cache;
    private boolean cacheBound;
    /**
     * Id of the list an autoplay request waits for, and the track it asked for; null when none.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cache = (CacheEventListener) ((ServiceBinder) iBinder).serviceRef.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    /**
     * A play intent carrying PLAYLIST_ID comes from a finished download (autoplay). When the list
     * held is another one, the intent's PLAYLIST_LOAD_INTENT makes its manager load the saved list,
     * and onPlaylistLoaded plays TRACK_INDEX once that list arrives. Otherwise TRACK_INDEX of the
     * held list plays at once.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // A play request of its own replaces a waiting autoplay request.
        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Plays a track of the held list; an index that names no track plays the first. The paused
     * track resumes when shouldResume is set, any other request prepares the track from
     * startPosition.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (state == State.Paused && shouldResume && AudioItem.areSame(item, currentItem)) {
            if (prepared) {
                startPlayer();
            } else {
                // Paused while still preparing: onPrepared starts it.
                setState(State.Preparing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } else {
            startItem(item);
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            startItem(item);
        } else {
            stop();
        }
    }

    /**
     * Prepares a track in a new MediaPlayer: an asset from the playlist's folder, a remote file
     * from its downloaded copy when the cache holds one, anything else (live streams included)
     * from its URL, which makes isStreaming() true.
     */
    private void startItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        shouldResume = false;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isCacheable() && cache != null && cache.isDownloaded(item.uri)
                    && new File(cache.getFilePath(item.uri)).exists()) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        player.prepareAsync();
    }

    private void startPlayer() {
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == State.Playing || state == State.Preparing) {
            if (prepared) {
                player.pause();
            }
            shouldResume = true;
            setState(State.Paused);
            stopForeground(true);
        }
    }

    /**
     * Releases the player and the track; the screen then shows no track.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        shouldResume = false;
        setState(State.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Ends a track that cannot be played. ERROR goes after STATE_CHANGED, so the screen keeps the
     * message that the Stopped state would otherwise blank.
     */
    private void fail() {
        String message = getString(R.string.error_unable_to_play, getNowPlayingText());
        releasePlayer();
        currentItem = null;
        streaming = false;
        shouldResume = false;
        setState(State.Stopped);
        stopForeground(true);
        sendError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause that came while preparing leaves the track paused.
        if (state == State.Preparing) {
            startPlayer();
        }
    }

    /**
     * At a track's end the playlist advances by its repeat mode, in its (possibly shuffled) order;
     * the player stops when there is no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playing notification; a tap opens the screen.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio594828.class);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Called by a playlist manager on its worker thread after it read a saved list. On the main
     * thread, a running service adopts the list when it has the id of the list it holds (the
     * playing track stays current) or the id an autoplay request waits for (then the requested
     * track plays). Without a running service nothing happens.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = runningService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (runningService == service) {
                        service.adoptLoadedPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a template (the
     * unexpanded list, not the result; the result reaches the service from the screen through
     * setPlaylist). When the list held has the template's id, it takes the template's repeat and
     * shuffle modes, being shuffled when shuffle turns on. Without a running service nothing
     * happens.
     */
    public static void onPlaylistExpanded(final Playlist template) {
        final AudioService service = runningService;
        if (service != null && template != null) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (runningService == service) {
                        service.takeModes(template);
                    }
                }
            });
        }
    }

    private void adoptLoadedPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        } else if (loaded.hasSameId(playlist)) {
            if (currentItem != null) {
                int index = loaded.indexOf(currentItem);
                if (index == -1) {
                    index = loaded.indexOfUri(currentItem.uri);
                }
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            setPlaylist(loaded);
        }
    }

    private void takeModes(Playlist template) {
        if (template.hasSameId(playlist)) {
            playlist.repeatMode = template.repeatMode;
            if (template.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.shuffleMode = template.shuffleMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list takes the player's state; a list it replaces that is another object is marked
     * Stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.state = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track and broadcasts POSITION_CHANGED; while a track prepares the position
     * becomes its start position.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else if (state == State.Preparing) {
            startPosition = position;
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the track comes from the network rather than the assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title, its uri when it has none, "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
