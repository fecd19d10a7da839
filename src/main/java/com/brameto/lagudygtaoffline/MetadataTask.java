package com.brameto.lagudygtaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the info of one track in the background and hands the result (which may be null or
 * DownloadResult.empty()) to its listener on the main thread. A cancelled task delivers nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, DownloadResult> {
    interface Listener {
        void onMetadataReady(DownloadResult result);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onMetadataReady(result);
    }

    /**
     * The tags a retriever read from its source: song title ("" when untagged), bitrate in kbit/s
     * and status 1 (read).
     */
    static DownloadResult readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        return new DownloadResult(1, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0,
                title != null ? title : "");
    }

    /** Releases the retriever. release() declares IOException on newer platforms; it changes no result. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
