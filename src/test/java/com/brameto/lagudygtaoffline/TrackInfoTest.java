/*
 * Robolectric tests of the track info dialog on Audio594828, for a bundled asset, for
 * SHOUTcast-style streams served on loopback, and for remote files. open puts a playlist on the
 * AudioService through AppHost and starts the activity, trackInfo picks the row's menu item, and
 * info keeps settling until dialog 2 shows, then flattens its visible texts. Dialog 3 is the
 * progress dialog shown while a fetch runs. The gate latch holds every server response so a test
 * can catch a fetch in flight, hits counts requests to all servers, and stop releases the gate and
 * shuts the servers after each test.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ScrollView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class TrackInfoTest {
    /**
     * Expected lines for the body "5,1,9,100,4,128,Artist - Song": listeners 5, unique 4 (fifth
     * field), peak 9, maximum 100, bitrate 128.
     */
    private static final String ONLINE = "Listeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps";
    private final List<HttpServer> servers = new ArrayList<>();
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Starts at zero, so handlers answer at once. It is volatile because handler threads read the
     * field while tests replace it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Eighty NUL chars each become "line\n", giving 81 lines, tall enough that the dialog's scroll
     * view can reach 300.
     */
    private static final String LONG = new String(new char[80]).replace("\0", "line\n") + "end";
    private AppHost host;
    private ActivityController<Audio594828> controller;

    @After
    public void stop() {
        // Frees any handler still blocked on a closed gate before the servers stop without delay.
        gate.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A SHOUTcast server on loopback that answers every path with code and body; its stream. */
    private String stream(final int code, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port. The "/" context answers any path, so "song.ogg"
        // and "?broken" variants of the URL reach the same handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                // Reads the gate field on each request, so a latch set later in a test holds the
                // requests that follow.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /**
     * The screen over the playlist the player holds under the screen's id: files, titles, types;
     * the first track's description is given, the others' are "About " and the title.
     */
    private Audio594828 open(String first, String[] files, String[] titles, String[] types) {
        host = new AppHost(2000);
        String[] descriptions = new String[files.length];
        // Index 0 means files must hold at least one entry, and titles at least as many as files.
        descriptions[0] = first;
        for (int i = 1; i < files.length; i++) {
            descriptions[i] = "About " + titles[i];
        }
        // The playlist is set before the activity is built, so setup already sees it.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("Audio594828/playlist_1", "t")
                .expand(files, titles, descriptions, types).getPlaylist());
        controller = Robolectric.buildActivity(Audio594828.class,
                new Intent(RuntimeEnvironment.getApplication(), Audio594828.class)).setup();
        host.settle();
        return controller.get();
    }

    /** Picks "Track info" in the row's context menu, as a long press and a tap do. */
    private void trackInfo(int row) throws Exception {
        Audio594828 activity = controller.get();
        // Without this, a second pick would reuse the earlier dialog unprepared and show the
        // earlier track's info.
        activity.removeDialog(2); // Robolectric prepares a dialog only when it creates it
        // The menu builder is a hidden framework class, so it is built by reflection. The row
        // view's own listener then fills it.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView
                .createContextMenu(menu);
        // Looks up the item whose id equals the row's position.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.findItem(row));
    }

    /** The texts of the info dialog once it shows (the fetch runs on a background thread). */
    private String info() {
        Dialog dialog = null;
        // Gives up after 200 settle rounds; until then it stops as soon as dialog 2 exists and is
        // showing.
        for (int i = 0; i < 200 && (dialog == null || !dialog.isShowing()); i++) {
            host.settle();
            dialog = shadowOf(controller.get()).getDialogById(2);
        }
        return texts(dialog);
    }

    /** Until the server has had count requests: a fetch then waits on the gate. */
    private void awaitHits(int count) {
        for (int i = 0; i < 200 && hits.get() < count; i++) {
            host.settle();
        }
    }

    private static String texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        // The "|" joins give strings read as title|heading|body|button, as in the assertions
        // below.
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views and their children are skipped, so an empty stream section adds nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void showsAnAssetsInfoAndKeepsItOnRecreation() throws Exception {
        Audio594828 activity = open(LONG, new String[]{"track1.ogg"}, new String[]{"Tone"}, new String[]{"asset"});
        trackInfo(0);
        // The progress dialog shows straight after the pick, before any settle.
        assertEquals("Getting track info…", texts(shadowOf(activity).getDialogById(3)));
        assertEquals("Tone|Description|" + LONG + "|OK", info());
        ScrollView scroll = (ScrollView) shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());
        activity = controller.recreate().get();
        activity.showDialog(2); // the framework's restore of a managed dialog, which Robolectric leaves out
        assertEquals("Tone|Description|" + LONG + "|OK", info());
        scroll = (ScrollView) shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        // The scroll offset set before recreation is kept by the restored dialog.
        assertEquals(300, scroll.getScrollY());
    }

    @Test
    public void showsAStreamsStatusAndRemembersOneThatFails() throws Exception {
        String online = stream(200, "<html><body>5,1,9,100,4,128,Artist - Song</body></html>");
        // Second field is 0 here and 1 in the online body. The expected text shows this as
        // offline, with an empty song.
        String offline = stream(200, "<HTML><BODY>0,0,9,100,0,64,</BODY></HTML>");
        String missing = stream(404, "not here");
        String garbage = stream(200, "<html><body>no status</body></html>");
        String remote = stream(200, "OggS").replace("live", "song.ogg");
        open("", new String[]{"track1.ogg", online, offline, missing, garbage, remote, remote + "?broken"},
                new String[]{"Tone", "Radio", "Quiet", "Gone", "Odd", "Song", "Broken"},
                new String[]{"asset", "stream", "stream", "stream", "stream", "remote", "remote"});
        trackInfo(1);
        // The song from the last field is added to the title after a blank line.
        assertEquals("Radio\n\nArtist - Song|Stream|Stream is online\n" + ONLINE + "|Description|About Radio|OK", info());
        trackInfo(2);
        assertEquals("Quiet|Stream|Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 9\n"
                + "Maximum listeners: 100\nBitrate: 64 kbps|Description|About Quiet|OK", info());
        for (int i = 0; i < 2; i++) {
            trackInfo(3);
            assertEquals("Gone|Description|About Gone|OK", info());
            // Online, offline and missing were each asked once. The second pass on the 404 stream
            // adds no request.
            assertEquals(3, hits.get()); // asked once, then remembered
        }
        trackInfo(4);
        assertEquals("Odd|Description|About Odd|OK", info());
        // A 200 body with no status leaves no stream section and records the stream's URL.
        assertEquals(garbage, controller.get().lastBadHtml);
        trackInfo(5);
        assertEquals("Song|Description|About Song|OK", info());
        // Makes the shadow retriever throw for that source; the dialog still shows title and
        // description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote + "?broken"),
                new IllegalArgumentException("not a sound"));
        trackInfo(6);
        assertEquals("Broken|Description|About Broken|OK", info());
    }

    @Test
    public void restartsTheFetchOnRecreationAndCancellingStopsIt() throws Exception {
        // A closed gate keeps the first fetch waiting in the handler.
        gate = new CountDownLatch(1);
        open("", new String[]{"track1.ogg", stream(200, "<body>5,1,9,100,4,128,Artist - Song</body>")},
                new String[]{"Tone", "Radio"}, new String[]{"asset", "stream"});
        trackInfo(1);
        awaitHits(1);
        Audio594828 activity = controller.recreate().get();
        activity.showDialog(3); // the framework's restore of the progress dialog
        // Releases the held responses so the fetch after recreation can finish.
        gate.countDown();
        assertEquals("Radio\n\nArtist - Song|Stream|Stream is online\n" + ONLINE + "|Description|About Radio|OK", info());
        gate = new CountDownLatch(1);
        trackInfo(1);
        // Three requests: the first fetch, its restart after recreation, and this new pick.
        awaitHits(3);
        Dialog progress = shadowOf(activity).getDialogById(3);
        // Cancelled while the response is still held by the gate.
        progress.cancel();
        gate.countDown();
        for (int i = 0; i < 20; i++) {
            host.settle();
        }
        assertFalse(progress.isShowing());
        // trackInfo removed dialog 2, and the cancelled fetch never makes it again.
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
