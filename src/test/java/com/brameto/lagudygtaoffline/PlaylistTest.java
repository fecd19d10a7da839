/*
 * Checks Playlist through its nested helpers. PlaylistExpander turns parallel arrays of uris,
 * titles, descriptions and types into a Playlist, replacing each "playlist" entry with the tracks
 * of the M3U file it points to. PlaylistStorage writes a playlist to a named file and reads it
 * back. The expansion test fetches its M3U bodies from the server that PlaylistManagerTest.serve()
 * starts, with each body keyed by path in BODIES. The array shadow from PlaylistManagerTest lets a
 * test give isExpandable plain integer ids for arrays it filled itself.
 */
package com.brameto.lagudygtaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The playlist rules the managers rest on: storage, M3U expansion, expandability, comparisons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.Arrays.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, including the two that never call serve().
     */
    @After
    public void stopServer() {
        PlaylistManagerTest.shutdown();
    }

    /** Each uri is a track of the given type; titles and descriptions repeat the uri. */
    private static Playlist.PlaylistExpander expand(Playlist.PlaylistExpander e, String type, String... uris) {
        // Every uri gets the same type and is reused as its own title and description, so
        // expand(e, "remote", "a", "b") passes types {"remote", "remote"} and titles {"a", "b"};
        // the expander is returned so the caller can read its playlist or its state.
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, type);
        return e.expand(uris, uris, uris, types);
    }

    /**
     * The name is always "n", which the storage test reads back.
     */
    private static Playlist list(String id, String type, String... uris) {
        return expand(new Playlist.PlaylistExpander(id, "n"), type, uris).getPlaylist();
    }

    /**
     * Joins uri, title, description and type with single spaces, so that one string can stand for
     * a whole track in the assertions.
     */
    private static String describe(AudioItem item) {
        return item.uri + " " + item.title + " " + item.description + " " + item.type;
    }

    @Test
    public void storageSavesAndLoadsWithTimestampFailsOnMissingFileAndStopsWhenCancelled() throws Exception {
        // Title, repeat mode, an album and current index 1 are set so the round trip shows that
        // each of them survives save and load, not just the items.
        Playlist p = list("id", "remote", "http://h/a.mp3", "http://h/b.mp3");
        p.title = "T";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(1).album = "Album";
        p.setCurrentIndex(1);
        Playlist.PlaylistStorage out = new Playlist.PlaylistStorage(p);
        out.save(app, "x.json");
        Playlist.PlaylistStorage in = new Playlist.PlaylistStorage();
        in.load(app, "x.json");
        // save stamps a positive timestamp, and load reads that same value back rather than making
        // a new one.
        assertTrue(out.timestamp > 0);
        assertEquals(out.timestamp, in.timestamp);
        Playlist q = in.readPlaylist(app);
        assertTrue(q.isIdentical(p));
        assertEquals("n T audio ALL_TRACKS 1 Album", q.name + " " + q.title + " " + q.folder + " "
                + q.repeatMode + " " + q.getCurrentIndex() + " " + q.getItem(1).album);

        // A file that was never saved makes load throw FileNotFoundException and leaves the
        // storage marked as failed.
        Playlist.PlaylistStorage missing = new Playlist.PlaylistStorage();
        try {
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
        // Set to CANCELLED before load: load returns quietly, the timestamp stays 0, and
        // readPlaylist then throws IOException.
        cancelled.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        cancelled.load(app, "x.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.timestamp);
        try {
            cancelled.readPlaylist(app);
            fail();
        } catch (IOException expected) {
            // nothing was read
        }
    }

    @Test
    public void expanderReplacesEachPlaylistEntryByItsM3uTracksFailsWithItsFetchAndCancels() throws Exception {
        String base = PlaylistManagerTest.serve();
        // The body starts with a byte-order mark and uses CRLF endings and a blank line, all of
        // which the parser must skip. Its three tracks are a relative name resolved against the
        // list's folder /m/, an absolute path resolved against the server root, and one whose
        // #EXTINF length is -1.
        PlaylistManagerTest.BODIES.put("/m/list.m3u", "\uFEFF#EXTM3U\r\n#EXTINF:2,Song One\r\none.mp3\r\n"
                + "#EXTINF:-1,Live\r\nhttp://127.0.0.1:1/live\r\n\r\n/two.mp3\r\n");
        Playlist p = new Playlist.PlaylistExpander("id", "n").expand(
                new String[]{"t.ogg", base + "/m/list.m3u", "http://h/r.mp3"}, new String[]{"T", "L", "R"},
                new String[]{"dt", "dl", "dr"}, new String[]{"asset", "playlist", "remote"}).getPlaylist();
        // One asset, three tracks from the M3U and one remote file give 5. The M3U tracks take
        // their titles from #EXTINF, except two.mp3, which has none and falls back to the entry's
        // own title "L". All three keep the entry's description "dl". The -1 track comes out as
        // LIVE_STREAM and the others as REMOTE_FILE.
        assertEquals(5, p.size());
        assertEquals("t.ogg T dt ASSET", describe(p.getItem(0)));
        assertEquals(base + "/m/one.mp3 Song One dl REMOTE_FILE", describe(p.getItem(1)));
        assertEquals("http://127.0.0.1:1/live Live dl LIVE_STREAM", describe(p.getItem(2)));
        assertEquals(base + "/two.mp3 L dl REMOTE_FILE", describe(p.getItem(3)));
        assertEquals("http://h/r.mp3 R dr REMOTE_FILE", describe(p.getItem(4)));
        // A freshly expanded playlist has no current track.
        assertEquals(-1, p.getCurrentIndex());

        // A list that cannot be fetched gives no playlist at all, not a playlist without that
        // entry.
        assertNull(list("id", "playlist", base + "/none.m3u"));

        Playlist.PlaylistExpander waiting = new Playlist.PlaylistExpander("id", "n");
        // The fetch of /held runs on another thread. The test waits up to ten seconds on held,
        // checks that the expander is mid-fetch, and cancels it; the worker must then finish
        // within five seconds, or get throws.
        Future<?> worker = Executors.newSingleThreadExecutor().submit(() -> expand(waiting, "playlist", base + "/held"));
        assertTrue(PlaylistManagerTest.held.await(10, TimeUnit.SECONDS));
        assertTrue(waiting.isExpanding());
        waiting.cancel();
        worker.get(5, TimeUnit.SECONDS);
        assertTrue(waiting.isCancelled());
        assertNull(waiting.getPlaylist());
    }

    @Test
    public void expandableOnlyWithAPlaylistEntryAndListComparisons() {
        // The shipped type and file arrays hold no "playlist" entry, so nothing is expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio594828_track_types, R.array.Audio594828_track_files));
        PlaylistManagerTest.Arrays.SET.put(1, new String[]{"a", "b", "c"});
        PlaylistManagerTest.Arrays.SET.put(2, new String[]{"asset", "remote", "stream"});
        PlaylistManagerTest.Arrays.SET.put(3, new String[]{"stream", "playlist", "asset"});
        // The first id names the types array and the second the files array. Array 2 has no
        // "playlist" type, while array 3 has one at index 1.
        assertFalse(Playlist.isExpandable(app, 2, 1));
        assertTrue(Playlist.isExpandable(app, 3, 1));

        Playlist p = list("id", "remote", "a", "b");
        // hasSameId looks only at the id, whatever the types or items are, and is false for null.
        assertTrue(p.hasSameId(list("id", "asset", "c")));
        assertFalse(p.hasSameId(list("other", "remote", "a", "b")));
        assertFalse(p.hasSameId(null));
        // isIdentical also needs the same current index: the lists differ after setCurrentIndex(1)
        // on one of them and match again once the other gets the same index. A different id, uri
        // or type, or a shorter list, each make them differ.
        assertTrue(p.isIdentical(list("id", "remote", "a", "b")));
        Playlist reloaded = list("id", "remote", "a", "b");
        p.setCurrentIndex(1);
        assertFalse(p.isIdentical(reloaded));
        reloaded.setCurrentIndex(1);
        assertTrue(p.isIdentical(reloaded));
        assertFalse(p.isIdentical(list("other", "remote", "a", "b")));
        assertFalse(p.isIdentical(list("id", "remote", "a", "c")));
        assertFalse(p.isIdentical(list("id", "asset", "a", "b")));
        assertFalse(p.isIdentical(list("id", "remote", "a")));
        assertEquals(1, p.indexOf(p.getItem(1)));
        assertEquals(-1, p.indexOf(list("id", "remote", "c").getItem(0)));
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri("c"));
        // Valid indices run from 0 to size - 1, here 0 and 1.
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(1));
        assertFalse(p.isValidIndex(2));
    }
}
