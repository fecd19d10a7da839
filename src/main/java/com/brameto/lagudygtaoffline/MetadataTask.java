package com.brameto.lagudygtaoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the info of one track in the background and hands the result (which may be null or
 * DownloadResult.empty()) to its listener on the main thread. A cancelled task delivers nothing.
 * Only a live stream has stream info; a file that MediaMetadataRetriever can open gives
 * DownloadResult.empty(), so the info dialog shows the item's title and description alone.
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

    /** Releases the retriever. release() declares IOException on newer platforms; it changes no result. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
