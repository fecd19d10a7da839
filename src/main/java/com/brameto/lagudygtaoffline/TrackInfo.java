package com.brameto.lagudygtaoffline;

/**
 * Tag info of a track for the track-info dialog's artist, album and year rows.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
