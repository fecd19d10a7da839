/*
 * Robolectric tests of three playlist managers. The one the Audio594828 screen uses is observed
 * through the screen's rows, its refresh item and the saved status; two others are driven only by
 * intents and heard through local broadcasts. The Arrays shadow lets a test replace the track
 * resource arrays. A loopback HttpServer serves M3U bodies from BODIES, where the path /held
 * blocks until release so a cancel can arrive mid-expansion. Waits go through await, which settles
 * the AppHost until a condition holds, and after each test stopServer frees any held request,
 * stops the server and empties both maps.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The screen's expandable playlist and the two other managers, on a loopback M3U. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.Arrays.class)
public class PlaylistManagerTest {
    /** The shipped arrays hold assets only: string arrays put here replace those of the same id. */
    @Implements(Resources.class)
    public static class Arrays extends ShadowResources {
        /**
         * Maps a resource id to its replacement array; tests fill it and shutdown empties it.
         */
        static final Map<Integer, String[]> SET = new ConcurrentHashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] a = SET.get(id);
            // An id not in SET goes to the real Resources method through the reflector. @Direct
            // calls it past this shadow, so the call does not come back here.
            return a != null ? a : reflector(Real.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /** Loopback server: BODIES by path (none: 500); /held waits for release (after held). */
    static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    /**
     * Both latches are recreated on each serve. A /held request counts held down and then waits on
     * release, which only shutdown counts down.
     */
    static CountDownLatch release;
    static CountDownLatch held;
    static HttpServer server;

    static String serve() throws Exception {
        release = new CountDownLatch(1);
        held = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, and the returned base URL carries it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a /held exchange blocked on release
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            // The body is read before the /held wait. /held never gets an entry in BODIES, so once
            // released it answers 500.
            String body = BODIES.get(x.getRequestURI().getPath());
            if (x.getRequestURI().getPath().equals("/held")) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // No body gives status 500, and an empty response is sent with length -1, which
            // HttpServer takes as no body.
            x.sendResponseHeaders(body == null ? 500 : 200, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void shutdown() {
        if (server != null) {
            // Release comes first so any exchange waiting on /held returns before the server
            // stops.
            release.countDown();
            server.stop(0);
            server = null;
        }
        Arrays.SET.clear();
        BODIES.clear();
    }

    @After
    public void stopServer() {
        shutdown();
    }

    static void await(AppHost host, BooleanSupplier done) {
        // At most 200 settle rounds; the assertion after the loop fails the test if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(2000);
    private final List<String> got = new ArrayList<>();
    private final String m3u = "/list.m3u";
    /**
     * The screen's manager saves its list to this file in the app's files directory; edit and
     * stopAndAwaitSave work on it.
     */
    private static final String FILE = "Audio594828_playlist.json";

    /** Tracks: an asset and the "playlist" entry naming the served M3U. */
    private String expandable() throws Exception {
        String base = serve();
        // Two entries: Song One at one.mp3 and a Live entry of length -1 at live. Paths are
        // relative, so one.mp3 expands to base + /one.mp3.
        BODIES.put(m3u, "#EXTM3U\n#EXTINF:2,Song One\none.mp3\n#EXTINF:-1,Live\nlive\n");
        // The second track names the served M3U with type playlist, so expanding replaces that one
        // row with the M3U's two entries, giving Tone A4|Song One|Live|.
        Arrays.SET.put(R.array.Audio594828_track_files, new String[]{"track1.ogg", base + m3u});
        Arrays.SET.put(R.array.Audio594828_track_titles, new String[]{"Tone A4", "List"});
        Arrays.SET.put(R.array.Audio594828_track_descriptions, new String[]{"A", "L"});
        Arrays.SET.put(R.array.Audio594828_track_types, new String[]{"asset", "playlist"});
        return base;
    }

    private ActivityController<Audio594828> launch() {
        return Robolectric.buildActivity(Audio594828.class, new Intent(Intent.ACTION_MAIN)
                .setClass(app, Audio594828.class)).setup();
    }

    private static String rows(Audio594828 a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        StringBuilder s = new StringBuilder();
        // Reads only the child views the recycler has laid out, each title followed by '|'.
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return s.toString();
    }

    private static MenuItem refresh(Audio594828 a) {
        // Gives null when the menu has no refresh item, as with the shipped arrays.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private PlaylistStatus status() {
        return Audio594828_PlaylistManager.readStatus(app);
    }

    private void edit(String from, String to) throws Exception {
        // Rewrites the saved JSON text in place, so a reload that shows the new text proves the
        // list came from the file and not from a new expansion.
        File f = new File(app.getFilesDir(), FILE);
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Stops the screen, which saves its list anew (SAVING is set before the file is made). */
    private void stopAndAwaitSave(ActivityController<Audio594828> c) {
        // Deleting first means the exists check can only pass on a save made by this stop.
        app.deleteFile(FILE);
        c.pause().stop();
        await(host, () -> new File(app.getFilesDir(), FILE).exists() && status() == PlaylistStatus.SAVED);
    }

    @Test
    public void screenExpandsRefreshesSavesOnStopAndReloadsOnRestart() throws Exception {
        expandable();
        ActivityController<Audio594828> c = launch();
        Audio594828 a = c.get();
        // No saved file: NOT_FOUND, then the arrays are expanded and saved.
        await(host, () -> rows(a).equals("Tone A4|Song One|Live|") && status() == PlaylistStatus.SAVED);
        assertFalse(refresh(a).isActionViewExpanded());
        // The M3U now holds one entry, Song Two. Refresh expands again, and its action view stays
        // expanded while the work runs and collapses when it is saved.
        BODIES.put(m3u, "#EXTINF:3,Song Two\ntwo.mp3\n");
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh(a));
        assertTrue(refresh(a).isActionViewExpanded());
        await(host, () -> !refresh(a).isActionViewExpanded() && status() == PlaylistStatus.SAVED);
        assertEquals("Tone A4|Song Two|", rows(a));

        stopAndAwaitSave(c);
        // The file is edited while the screen is stopped and the server still serves Song Two, so
        // seeing Kept after the restart shows the list was reloaded from the file.
        edit("Song Two", "Kept");
        c.restart().start().resume();
        await(host, () -> rows(a).equals("Tone A4|Kept|"));
    }

    @Test
    public void screenBuildsShippedArraysAtOnceReExpandsStaleFileLoadsFreshOneAndEndsProgressOnError()
            throws Exception {
        ActivityController<Audio594828> c = launch();
        // Without replaced arrays there is no playlist entry: the rows appear at once, there is no
        // refresh item, and after destroy the status stays UNKNOWN.
        assertEquals("Tone A4|Tone E5|Tone E4|", rows(c.get()));
        assertNull(refresh(c.get()));
        c.pause().stop().destroy();
        host.settle();
        assertEquals(PlaylistStatus.UNKNOWN, status());

        expandable();
        // This saves a list under the screen's playlist id and then pushes its timestamp back
        // 86400001 ms, one day and 1 ms. The file is then too old to load, so the screen expands
        // the arrays instead.
        Playlist old = new Playlist.PlaylistExpander("Audio594828/playlist_1", "n").expand(
                new String[]{"track2.ogg"}, new String[]{"Old"}, new String[]{"o"}, new String[]{"asset"})
                .getPlaylist();
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage(old);
        storage.save(app, FILE);
        edit("\"timestamp\":" + storage.timestamp, "\"timestamp\":" + (storage.timestamp - 86400001L));
        c = launch();
        Audio594828 a = c.get();
        await(host, () -> rows(a).equals("Tone A4|Song One|Live|") && status() == PlaylistStatus.SAVED);
        stopAndAwaitSave(c);
        c.destroy();

        // A fresh file is loaded as saved, so the edited title shows without any expansion.
        edit("Song One", "Fresh");
        c = launch();
        Audio594828 b = c.get();
        await(host, () -> rows(b).equals("Tone A4|Fresh|Live|") && status() == PlaylistStatus.SAVED);
        // With the M3U gone the server answers 500. Refresh ends with ERROR_EXPANDING, its
        // progress view collapses and the rows stay as they were.
        BODIES.remove(m3u);
        b.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh(b));
        await(host, () -> !refresh(b).isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("Tone A4|Fresh|Live|", rows(b));

        // Back to the screen after an expansion that was not saved: it expands again.
        BODIES.put(m3u, "#EXTINF:3,Song Two\ntwo.mp3\n");
        stopAndAwaitSave(c);
        Audio594828_PlaylistManager.setCurrentPlaylist(old);
        // setCurrentPlaylist(old) gives the manager a list to expand. The putExtra below replaces
        // the true that request sets, so this EXPAND stops at EXPANDED without saving.
        host.start(request(Audio594828_PlaylistManager.getActionPrefix(), Audio594828_PlaylistManager.class,
                "EXPAND", R.array.Audio594828_track_files, R.array.Audio594828_track_types)
                .putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        await(host, () -> status() == PlaylistStatus.EXPANDED);
        c.restart().start().resume();
        assertTrue(refresh(b).isActionViewExpanded());
        // Song Two replaces both former M3U rows once the new expansion is saved.
        await(host, () -> rows(b).equals("Tone A4|Song Two|") && status() == PlaylistStatus.SAVED);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.STATUS");
                // Records the action with the prefix and the 10 characters of broadcast. cut off,
                // plus the STATUS extra when present, for example PLAYLIST_NOT_LOADED NOT_FOUND.
                got.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent request(String prefix, Class<?> manager, String action, int files, int types) {
        String extra = "com.brameto.lagudygtaoffline.PlaylistManager.extra.";
        // The action is prefix + action. + name, sent explicitly to the manager class. Titles and
        // descriptions reuse the files array id. SAVE_AFTER_EXPANDING is true unless a caller
        // replaces it, so an EXPAND normally gives PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        return new Intent(prefix + "action." + action, null, app, manager)
                .putExtra(extra + "FILENAME", "p.json").putExtra(extra + "FILES_RES_ID", files)
                .putExtra(extra + "TITLES_RES_ID", files).putExtra(extra + "DESCRIPTIONS_RES_ID", files)
                .putExtra(extra + "TRACK_TYPES_RES_ID", types).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs one request and returns the broadcasts it gave, once there are n of them. */
    private String run(Intent intent, int n) {
        // Cleared first so the joined result holds only this request's broadcasts.
        got.clear();
        host.start(intent);
        await(host, () -> got.size() >= n);
        return String.join(", ", got);
    }

    @Test
    public void otherManagersLoadExpandSaveAndCancelByIntent() throws Exception {
        String base = serve();
        BODIES.put(m3u, "#EXTINF:2,Song One\none.mp3\n");
        // Ids 1 to 3 exist only in SET: 1 holds the M3U URL, 2 its type playlist, and 3 the
        // blocking /held URL.
        Arrays.SET.put(1, new String[]{base + m3u});
        Arrays.SET.put(2, new String[]{"playlist"});
        Arrays.SET.put(3, new String[]{base + "/held"});
        String[] prefixes = {AudioplayerPlaylistManager.getActionPrefix(),
                Audioplayer_1593611814_1d2fb4a21e_PlaylistManager.getActionPrefix()};
        Class<?>[] managers = {AudioplayerPlaylistManager.class,
                Audioplayer_1593611814_1d2fb4a21e_PlaylistManager.class};
        // The same sequence runs for each of the two intent-driven managers, each under its own
        // action prefix.
        for (int k = 0; k < 2; k++) {
            String p = prefixes[k];
            Class<?> m = managers[k];
            listen(p);
            app.deleteFile("p.json");
            // p.json was just deleted, so LOAD reports NOT_FOUND.
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(request(p, m, "LOAD", 0, 0), 1));
            // An empty list with id id0 or id1 goes to both managers. EXPAND fills it from arrays
            // 1 and 2 and keeps its id, with one.mp3 resolved against the server base.
            Playlist template = new Playlist.PlaylistExpander("id" + k, "name").build();
            AudioplayerPlaylistManager.setLoadedPlaylist(template);
            Audioplayer_1593611814_1d2fb4a21e_PlaylistManager.setCurrentPlaylist(template);
            assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(request(p, m, "EXPAND", 1, 2), 2));
            assertEquals(PlaylistStatus.SAVED, k == 0 ? AudioplayerPlaylistManager.readStatus(app)
                    : Audioplayer_1593611814_1d2fb4a21e_PlaylistManager.readStatus(app));
            Playlist expanded = k == 0 ? AudioplayerPlaylistManager.getLoadedPlaylist()
                    : Audioplayer_1593611814_1d2fb4a21e_PlaylistManager.getCurrentPlaylist();
            assertEquals("id" + k, expanded.id);
            assertEquals(base + "/one.mp3", expanded.getItem(0).uri);

            // The file written by that EXPAND now loads, and SAVE with FILENAME replaced by q.json
            // writes a second file.
            assertEquals("PLAYLIST_LOADED", run(request(p, m, "LOAD", 0, 0), 1));
            assertEquals("PLAYLIST_SAVED", run(request(p, m, "SAVE", 0, 0)
                    .putExtra("com.brameto.lagudygtaoffline.PlaylistManager.extra.FILENAME", "q.json"), 1));
            assertTrue(new File(app.getFilesDir(), "q.json").exists());
            // Without the max-age extra a day is the limit.
            Playlist.PlaylistStorage stale = new Playlist.PlaylistStorage(expanded);
            stale.save(app, "p.json");
            File f = new File(app.getFilesDir(), "p.json");
            // Moving the saved timestamp 86400001 ms earlier makes the next LOAD report STALE.
            Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                    .replace("" + stale.timestamp, "" + (stale.timestamp - 86400001L)).getBytes(StandardCharsets.UTF_8));
            assertEquals("PLAYLIST_NOT_LOADED STALE", run(request(p, m, "LOAD", 0, 0), 1));

            got.clear();
            // A new latch is needed because the previous pass's /held request already counted down
            // the old one. The EXPAND is not awaited; held.await makes sure its /held request has
            // reached the server before CANCEL is sent.
            held = new CountDownLatch(1);
            host.start(request(p, m, "EXPAND", 3, 2));
            assertTrue(held.await(10, java.util.concurrent.TimeUnit.SECONDS));
            // Cancelling the running expansion gives a single ERROR broadcast with status
            // CANCELLED_EXPANDING; the held exchange stays open until shutdown releases it.
            assertEquals("ERROR CANCELLED_EXPANDING", run(request(p, m, "CANCEL", 0, 0), 1));
        }
    }
}
