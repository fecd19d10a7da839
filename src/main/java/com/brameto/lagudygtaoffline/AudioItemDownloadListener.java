package com.brameto.lagudygtaoffline;

/**
 * Hands the download result for an audio item to the player and remembers
 * the file whose download failed.
 */
final class AudioItemDownloadListener implements TrackDownloader.DownloadListener {
    final AudioplayerActivity outer;
    final AudioItem item;
    
    AudioItemDownloadListener(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.onTrackDownloaded(item, result);
    }

    @Override
    public final void onDownloadFailed(String filename, int error) {
        // Only these two codes record the failed file. Any other code leaves failedDownloadFile
        // unchanged.
        if (error == -3 || error == -1) {
            outer.failedDownloadFile = filename;
        }
    }
}
