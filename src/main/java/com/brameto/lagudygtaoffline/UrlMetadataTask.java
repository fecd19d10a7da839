package com.brameto.lagudygtaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file from its URL with MediaMetadataRetriever. A readable file gives
 * DownloadResult.empty() (a file has no stream info), one that cannot be read gives null.
 */
final class UrlMetadataTask extends MetadataTask<String> {
    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return DownloadResult.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
