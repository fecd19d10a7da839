package com.brameto.lagudygtaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index. Shuffling permutes the list itself, so the
 * list and the player both follow the shuffled order.
 */
public class Playlist {

    /** Asset folder of the APK that asset item uris are relative to. */
    static final String ASSET_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC is the player moving on at a track's end; MANUAL is the user asking for it. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static Random random;

    public String id, name, title, creator, description, category, artwork, options;
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    public String ownerClassName;
    /** The player's state for this list. */
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** Sets up the shared random source that shuffle uses; later calls do nothing. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when an entry of the types array names an M3U playlist that must be fetched. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesArrayRes);
        String[] files = r.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key of a track: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean hasSameId(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Same track uris in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Same id, the same tracks in the same order and the same current track: nothing to carry over. */
    public boolean isIdentical(Playlist other) {
        if (!hasSameId(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current at its new index. */
    public void shuffle() {
        ensureInitialized();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves back one track, from the first to the last. */
    public void previous() {
        setCurrentIndex(currentIndex <= 0 ? items.size() - 1 : currentIndex - 1);
    }

    /**
     * Moves on one track. MANUAL always moves and wraps at the end. AUTOMATIC follows the repeat
     * mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false after the last track and stays
     * on it.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && currentIndex != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            if (repeatMode == RepeatMode.OFF && currentIndex == items.size() - 1) {
                return false;
            }
        }
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /**
     * Builds a playlist from the four track arrays. fromResources adds the entries as they are;
     * expand, which blocks and belongs on a worker thread, replaces each "playlist" entry by the
     * tracks of the M3U list it names.
     */
    public static class PlaylistExpander {
        public String id, name, title, creator, description, category, artwork, options;
        public String folder = ASSET_FOLDER;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started, finished, cancelled;
        private volatile HttpURLConnection connection;
        private Playlist playlist;

        /** A list named after the application and owned by the given component. */
        public PlaylistExpander(Context context) {
            name = title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /** The playlist with this expander's fields and tracks, shuffled when the mode says so. */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.title = title;
            p.creator = creator;
            p.description = description;
            p.category = category;
            p.artwork = artwork;
            p.options = options;
            p.folder = folder;
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /**
         * Adds the entries, fetching each "playlist" entry's M3U list over HTTP. Blocks until done,
         * failed or cancelled; getPlaylist then gives the result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type == AudioItem.Type.PLAYLIST) {
                        fetch(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!cancelled) {
                    playlist = build();
                }
            } catch (IOException e) {
                if (!cancelled) {
                    e.printStackTrace();
                }
            } catch (RuntimeException e) {
                // cancel's disconnect from another thread may make the connection fail unchecked.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                finished = true;
            }
            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:secs,title" names the next uri line; a negative duration
         * marks a live stream, anything else a remote file.
         */
        private void fetch(String url, String title, String description) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    return;
                }
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String line, trackTitle = null;
                boolean live = false;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(new URL(url), line).toString(),
                                TextUtils.isEmpty(trackTitle) ? title : trackTitle, description,
                                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE));
                        trackTitle = null;
                        live = false;
                    }
                }
                reader.close();
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** The expanded playlist; null before expanding, or when it failed or was cancelled. */
        public Playlist getPlaylist() {
            return cancelled ? null : playlist;
        }

        /** May be called from another thread: stops the expansion and drops its connection. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created, not yet expanding. */
        public boolean isPreparing() {
            return !started && !cancelled;
        }

        public boolean isExpanding() {
            return started && !finished;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. Setting state to
     * CANCELLED from another thread stops a load.
     */
    public static class PlaylistStorage {
        public enum StorageState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile StorageState state = StorageState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject data;

        /** For loading. */
        public PlaylistStorage() {
            this(null);
        }

        /** For saving the given playlist. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file into memory and its timestamp into {@link #timestamp}.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (state == StorageState.CANCELLED) {
                return;
            }
            state = StorageState.READING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (state != StorageState.CANCELLED && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state == StorageState.CANCELLED) {
                    return;
                }
                data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = data.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (data == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                Playlist p = new Playlist();
                p.id = string(data, "id");
                p.name = string(data, "name");
                p.title = string(data, "title");
                p.creator = string(data, "creator");
                p.description = string(data, "description");
                p.category = string(data, "category");
                p.artwork = string(data, "artwork");
                p.options = string(data, "options");
                p.folder = string(data, "folder");
                p.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                p.updateMode = UpdateMode.valueOf(data.getString("updateMode"));
                p.ownerClassName = string(data, "ownerClassName");
                JSONArray array = data.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    p.items.add(item);
                }
                p.setCurrentIndex(data.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist data", e);
            }
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = StorageState.WRITING;
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("creator", playlist.creator);
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("artwork", playlist.artwork);
                o.put("options", playlist.options);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("updateMode", playlist.updateMode.name());
                o.put("ownerClassName", playlist.ownerClassName);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void finish() {
            if (state != StorageState.CANCELLED) {
                state = StorageState.DONE;
            }
        }

        private void fail() {
            if (state != StorageState.CANCELLED) {
                state = StorageState.FAILED;
            }
        }

        private static String string(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isReading() {
            return state == StorageState.READING;
        }

        public boolean isWriting() {
            return state == StorageState.WRITING;
        }
    }
}
