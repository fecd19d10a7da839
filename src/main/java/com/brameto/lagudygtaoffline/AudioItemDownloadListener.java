package com.brameto.lagudygtaoffline;

/**
 * Hands the download result for an audio item to the player and remembers
 * the file whose download failed.
 */
final class AudioItemDownloadListener implements TrackDownloader.DownloadListener {
    final Audio594828 outer;
    final AudioItem item;
    
    AudioItemDownloadListener(Audio594828 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String filename, int error) {
        // Only these two codes record the failed file. Any other code leaves lastBadHtml
        // unchanged.
        if (error == -3 || error == -1) {
            outer.lastBadHtml = filename;
        }
    }
}
