package com.brameto.lagudygtaoffline;

/**
 * Tag info of a track for the track-info dialog's artist, album and year rows.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
