package com.brameto.lagudygtaoffline;

/**
 * Stream info for the track-info dialog: the SHOUTcast server's status and listener counts. A
 * non-zero status means online. empty() stands for "no stream info" (a file, or a stream whose
 * status page failed) and is compared by reference.
 */
final class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    final String songTitle;

    DownloadResult(int status, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    /** The current song, "" when none is known. */
    String getSongTitle() {
        return songTitle;
    }
}
