package com.brameto.lagudygtaoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Asset items are opened from the APK assets at
 * {@code playlist.folder + "/" + uri}; the others are played from their http(s) uri.
 */
public class AudioItem implements Parcelable {

    /**
     * Track type, read from the strings of the track types array: "asset", "remote", "stream" and
     * "playlist" (an M3U list fetched over HTTP and replaced by its tracks when expanded).
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Any string outside the vocabulary, null included, is an asset. */
        static Type parse(String value) {
            if ("remote".equals(value)) {
                return REMOTE_FILE;
            } else if ("stream".equals(value)) {
                return LIVE_STREAM;
            } else if ("playlist".equals(value)) {
                return PLAYLIST;
            }
            return ASSET;
        }
    }

    public String title, album, artist, year, uri, description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel with no uri: isSameAs is false for it against every row. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** Only remote files can be downloaded to the cache; live streams have no end. */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Same track: same non-null uri and same type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
