/*
 * Exercises the offline cache end to end under Robolectric. The activity, AudioCacheService,
 * AudioService and FileDownloader run through an AppHost, and the remote files come from a
 * loopback HTTP server started before each test and stopped after it. Each test launches the
 * screen with a saved list of server URLs, picks context entries by group and row, and waits on
 * background downloads by settling the host until a condition holds. Outcomes are checked through
 * the services' cache records, the files under the app's files directory, the download
 * notification, and the local broadcasts, which a receiver turns into short lines in seen.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The offline cache. Remote tracks reach the screen as a saved playlist file loaded through
 * Audio594828_PlaylistManager (PLAYLIST_LOADED); files are served on loopback. The context groups
 * 11-19 are never added to a menu, so they are picked with a RoboMenuItem carrying the group id
 * and the row as item id, through activity.onContextItemSelected.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of every action and extra name; what follows P plus AudioCache.broadcast. is what
     * seen records.
     */
    private static final String P = "com.brameto.lagudygtaoffline.";
    private static final String E = P + "extra.";
    /**
     * Body length of every audio reply, and so the size a finished download must have.
     */
    private static final int SIZE = 100000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One line per cache broadcast, such as DOWNLOADED followed by the URL; it also serves as
     * await's failure message.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Holds /slow.ogg after its first 1000 bytes until a test or stopServer counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private ActivityController<Audio594828> screen;
    private AudioCacheService cache;
    private AudioService player;
    /**
     * PendingIntent carried by FileDownloader's DOWNLOADED broadcast, kept so its mutability can
     * be checked.
     */
    private PendingIntent autoplay;

    /** /missing.ogg is not found, /page.ogg is HTML, /slow.ogg stops after 1000 bytes until released. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean page = path.equals("/page.ogg");
            ex.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/ogg");
            boolean missing = path.equals("/missing.ogg");
            // Length -1 sends the 404 with no body; the HTML page declares its 4 bytes, and every
            // other path declares SIZE.
            ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : page ? 4 : SIZE);
            // A client that gives up mid-body makes a write fail; that error, or an interrupted
            // wait, just ends the reply.
            try (OutputStream out = ex.getResponseBody()) {
                if (page) {
                    out.write("<p/>".getBytes(StandardCharsets.UTF_8));
                } else if (!missing) {
                    // The first 1000 bytes are flushed at once, so a download can show progress
                    // while slow.ogg is held.
                    out.write(new byte[1000]);
                    out.flush();
                    if (path.equals("/slow.ogg")) {
                        // Waits at most 20 seconds, then sends the rest even if nobody released
                        // it.
                        release.await(20, TimeUnit.SECONDS);
                    }
                    out.write(new byte[SIZE - 1000]);
                }
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // Released first, so a handler still blocked on slow.ogg can finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Launches the screen, then loads a saved list of the given remote files into it. */
    private void launch(String... names) throws Exception {
        // A test that built the host before launching keeps it, along with the services it already
        // created.
        if (host == null) {
            host = new AppHost(2000);
        }
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        // The filter takes FileDownloader's DOWNLOADED broadcast and the seven cache broadcasts,
        // all in the default category.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(P + "FileDownloader")) {
                    // FileDownloader's broadcast only supplies the autoplay intent and adds
                    // nothing to seen.
                    autoplay = intent.getParcelableExtra(E + "AUTOPLAY_INTENT");
                    return;
                }
                // Names what the broadcast is about: the FILENAME extra first, then FROM_URI, then
                // FILE.
                String about = intent.getStringExtra(intent.hasExtra(E + "FILENAME") ? E + "FILENAME"
                        : intent.hasExtra(E + "FROM_URI") ? E + "FROM_URI" : E + "FILE");
                String message = intent.getStringExtra(E + "ERROR_MESSAGE");
                // Strips P and the 21 characters of AudioCache.broadcast., so a SAVED broadcast
                // with FILENAME audio_cache.dat becomes "SAVED audio_cache.dat".
                seen.add(intent.getAction().substring(P.length() + 21) + " " + about + (message != null ? " " + message : ""));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio594828.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, Audio594828.class)).setup();
        host.settle();
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
        // Row i of the list is the server file names[i], titled Remote i, of type remote.
        String[] uris = new String[names.length], titles = new String[names.length], types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            uris[i] = url(names[i]);
            titles[i] = "Remote " + i;
            types[i] = "remote";
        }
        // The list is saved to a file and loaded through the playlist manager's intent, as a saved
        // playlist is; this comes after setup, once both services exist.
        new Playlist.PlaylistStorage(new Playlist.PlaylistExpander("Audio594828/playlist_1", "Saved")
                .expand(uris, titles, titles, types).getPlaylist()).save(app, "Audio594828_playlist.json");
        // Delivered straight to the service's onStartCommand through the host.
        host.start(Audio594828_PlaylistManager.createLoadIntent(app, "Audio594828_playlist.json"));
        host.settle();
    }

    /** Picks a context entry of the given group on a row. */
    private void pick(int group, int row) {
        // The item id is the row index and the group id chooses the action, the only parts the
        // activity reads from this item.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The activity must claim the pick by returning true.
        assertTrue(screen.get().onContextItemSelected(item));
        host.settle();
    }

    /** Settles until the background work the condition waits for has reached the main thread. */
    private void await(BooleanSupplier condition) {
        // Gives up after 200 settles of at least 100 ms of quiet each, so after 20 seconds or
        // more; on failure the message lists seen.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
        assertTrue(seen.toString(), condition.getAsBoolean());
    }

    private void restart() {
        // Takes the screen through stop and back to resume, as leaving the app and returning does.
        screen.pause().stop();
        host.settle();
        screen.restart().start().resume();
        host.settle();
    }

    /**
     * With a null filename the extra is still present, holding null.
     */
    private void startCache(String action, String filename) {
        host.start(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(E + "FILENAME", filename));
        host.settle();
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private void write(String name, String text) throws Exception {
        file(name).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file(name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * One cache record as JSON, in the field order the cache file is written in; size is always 0.
     */
    private String record(String url, boolean available, String fileName, String status) {
        return "{\"url\":\"" + url + "\",\"available\":" + available + ",\"fileName\":\"" + fileName
                + "\",\"status\":\"" + status + "\",\"size\":0}";
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null while no download notification is showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void bindingSelectsTheSharedFileAndMergesTheOldOne() throws Exception {
        // Records in the older file and in the shared one, with distinct URLs, so the merge shows
        // in the statuses.
        write("Audio594828_cache.dat", "[" + record(url("old.ogg"), false, "", "ERROR") + "]");
        write("audio_cache.dat", "[" + record(url("new.ogg"), false, "", "CANCELLED") + "]");
        // A record made before any file is selected is kept too.
        host = new AppHost(2000);
        cache = host.service(AudioCacheService.class);
        // missing.ogg answers 404, so this record settles at ERROR before the screen ever binds.
        cache.downloadFile(url("missing.ogg"));
        await(() -> cache.getCacheItem(url("missing.ogg")).status == CacheItem.Status.ERROR);
        launch();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("missing.ogg")).status);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("old.ogg")).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url("new.ogg")).status);
        // The older file is removed once its records have been merged.
        assertFalse(file("Audio594828_cache.dat").exists());

        // A save without a file name writes the selected file, now holding both records.
        startCache("SAVE_CACHE", null);
        assertTrue(seen.contains("SAVED audio_cache.dat"));
        assertTrue(read("audio_cache.dat").contains("old.ogg") && read("audio_cache.dat").contains("new.ogg"));
    }

    @Test
    public void downloadShowsProgressThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        launch("slow.ogg");
        String url = url("slow.ogg");
        pick(11, 0);
        // Progress above zero shows the first 1000 bytes arrived while the rest of slow.ogg is
        // still held.
        await(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals("Downloading", downloadNotification().extras.getString(Notification.EXTRA_TITLE));
        // The maximum is the length the server declared.
        assertEquals(SIZE, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(cache.getFilePath(url)).getName(), downloadNotification().extras.getString(Notification.EXTRA_TEXT));

        // The player holds no list, as one started afresh: the autoplay intent reloads the saved list.
        player.setPlaylist(null);
        release.countDown();
        await(() -> player.isPlaying());
        assertTrue(seen.contains("DOWNLOADED " + url));
        assertEquals(SIZE, new File(cache.getFilePath(url)).length());
        assertNull(downloadNotification());
        assertTrue(shadowOf(autoplay).isImmutable());
        assertEquals(url, player.getCurrentItem().uri);
        // The track now plays from the downloaded file, not as a stream.
        assertFalse(player.isStreaming());
        assertEquals(player.getNowPlayingText(), ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());

        pick(11, 0);
        // A second download of a finished track only reports ALREADY_IN_CACHE and shows no
        // notification.
        assertTrue(seen.contains("ALREADY_IN_CACHE " + url));
        assertNull(downloadNotification());

        // Deleting is local: it needs no network.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        pick(19, 0);
        await(() -> seen.contains("DELETED " + url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void failedAndCancelledDownloadsLeaveNoFile() throws Exception {
        launch("missing.ogg", "page.ogg", "slow.ogg");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, a download of row 0 is not even recorded.
        shadowOf(network).setActiveNetworkInfo(null);
        pick(12, 0);
        assertFalse(cache.isCacheContained(url("missing.ogg")));
        assertNull(downloadNotification());
        shadowOf(network).setActiveNetworkInfo(online);

        // Row 0 answers 404 and row 1 answers HTML; both end in ERROR, with the HTTP reason or the
        // mime type as the message.
        pick(12, 0);
        pick(12, 1);
        await(() -> cache.getCacheItem(url("page.ogg")).status == CacheItem.Status.ERROR);
        assertTrue(seen.contains("ERROR " + url("missing.ogg") + " 404 Not Found"));
        assertTrue(seen.contains("ERROR " + url("page.ogg") + " unacceptable mime type"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url("missing.ogg")).status);

        pick(12, 2);
        await(() -> seen.contains("DOWNLOADING " + url("slow.ogg")));
        // Group 13 on slow.ogg while its body is held cancels it; the release then lets the server
        // finish writing.
        pick(13, 2);
        release.countDown();
        await(() -> cache.getCacheItem(url("slow.ogg")).status == CacheItem.Status.CANCELLED);
        // The cancelled partial file is removed, leaving the cache directory empty.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertFalse(cache.isDownloaded(url("slow.ogg")));
        assertNull(downloadNotification());
    }

    @Test
    public void saveThenLoadGivesBackTheRecords() throws Exception {
        launch("song.ogg");
        String url = url("song.ogg");
        pick(12, 0);
        await(() -> cache.isDownloaded(url));
        String fileName = cache.getCacheFileName(url);
        startCache("SAVE_CACHE", "audio_cache.dat");
        assertTrue(read("audio_cache.dat").contains(fileName));

        // Only a change since the last save is saved with ONLY_IF_CHANGED.
        file("audio_cache.dat").delete();
        host.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(E + "ONLY_IF_CHANGED", true));
        host.settle();
        assertFalse(file("audio_cache.dat").exists());
        // Writes the selected file again, so the load below has the record to read.
        startCache("SAVE_CACHE", null);

        // After the delete, loading the saved file restores the record as saved: available,
        // DOWNLOADED and with its old file name.
        pick(19, 0);
        await(() -> !cache.isDownloaded(url));
        startCache("LOAD_CACHE", null);
        assertTrue(seen.contains("LOADED audio_cache.dat"));
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.available);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(fileName, item.fileName);
    }

    @Test
    public void anUnreadableCacheFileIsReportedAndReplaced() throws Exception {
        // Text that is no cache makes the launch report an ERROR line with nothing after it; the
        // next download saves over the file, and loading it then succeeds.
        write("audio_cache.dat", "not a cache");
        launch("song.ogg");
        assertTrue(seen.contains("ERROR "));
        pick(12, 0);
        await(() -> seen.contains("SAVED audio_cache.dat"));
        startCache("LOAD_CACHE", null);
        assertTrue(seen.contains("LOADED audio_cache.dat"));
        assertTrue(cache.isDownloaded(url("song.ogg")));
    }

    @Test
    public void downloadForAnInactiveCacheFileGoesToTheUpdater() throws Exception {
        // The download goes to FileDownloader directly and names other.dat, not the cache file the
        // service has selected.
        launch();
        String url = url("song.ogg");
        String path = new File(cache.getCacheDirectory(), "other.ogg").getPath();
        new File(cache.getCacheDirectory()).mkdirs();
        host.start(new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", url)
                .putExtra(E + "TO_PATH", path).putExtra(E + "AUDIO_CACHE_FILENAME", "other.dat"));
        await(() -> seen.contains("DOWNLOADED " + url));
        assertEquals(SIZE, new File(path).length());
        // Slashes come back escaped as \/ in the written JSON, hence the replace before comparing.
        assertEquals("[" + record(url, true, "other.ogg", "DOWNLOADED") + "]", read("other.dat").replace("\\/", "/"));
        // The service's active cache gets no record for the URL.
        assertFalse(cache.isCacheContained(url));
    }

    @Test
    public void syncBringsRecordsInLineWithFilesAndPlayer() throws Exception {
        String gone = url("gone.ogg"), kept = url("kept.ogg"), queued = url("song.ogg"), stale = url("stale.ogg");
        // kept.ogg exists on disk while its record says unavailable; gone is marked available but
        // has no file.
        write("audio_cache/kept.ogg", "kept");
        write("audio_cache.dat", "[" + record(gone, true, "gone.ogg", "DOWNLOADED") + ","
                + record(kept, false, "kept.ogg", "DOWNLOADED") + "," + record(queued, false, "", "QUEUED") + ","
                + record(stale, false, "", "PLAYING") + "]");
        launch("gone.ogg", "kept.ogg", "song.ogg", "stale.ogg");
        // Playing row 0 makes gone the player's current track, which the sync later reports as
        // STREAMING.
        pick(14, 0);
        // The restart brings the records in line: gone loses its flag, kept gains it, the QUEUED
        // song is downloaded, and the PLAYING record that is not playing becomes STOPPED.
        restart();
        await(() -> cache.isDownloaded(queued));
        assertFalse(cache.isDownloaded(gone));
        assertEquals(CacheItem.Status.STREAMING, cache.getCacheItem(gone).status);
        assertTrue(cache.isDownloaded(kept));
        assertEquals(SIZE, new File(cache.getFilePath(queued)).length());
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem(stale).status);

        // Paused is taken from the player; unreadable storage drops every available flag.
        pick(16, 0);
        // With storage removed, even files that exist count as unavailable after the next restart.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        restart();
        await(() -> !cache.isDownloaded(kept));
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(gone).status);
        assertFalse(cache.isDownloaded(queued));
    }

    @Test
    public void playbackGroupsActOnTheCurrentTrackThroughTheServices() throws Exception {
        launch("song.ogg", "stale.ogg");
        // Group 15 on row 1 plays that row; one second of clock lets playback pass 500 ms.
        pick(15, 1);
        host.advance(1000);
        assertTrue(player.isPlaying() && player.getCurrentPosition() >= 500);
        assertEquals(url("stale.ogg"), player.getCurrentItem().uri);

        pick(16, 0);
        assertTrue(player.isPlaying());
        // Group 18 brings the position back near the start while playback goes on.
        pick(18, 1);
        assertTrue(player.getCurrentPosition() < 500);
        pick(16, 1);
        assertTrue(player.isPaused());
        pick(14, 0);
        assertEquals(url("song.ogg"), player.getCurrentItem().uri);
        pick(17, 0);
        assertTrue(player.isStopped());
    }
}
