package com.brameto.lagudygtaoffline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast v1 status page (/7.html on the stream's host and port) of a live stream
 * and parses it. The page body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; the song
 * title is everything after the sixth comma. A page that cannot be fetched reports status -1, a
 * body that is no status page -3; the listener hears the status before the result, which is then
 * DownloadResult.empty().
 */
final class TrackDownloader extends MetadataTask<String> {
    interface DownloadListener extends MetadataTask.Listener {
        void onStatus(String url, int status);
    }

    private static final int TIMEOUT = 10000;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    // Set in doInBackground, read in onPostExecute.
    private String url;
    private int status;

    TrackDownloader(DownloadListener listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            e.printStackTrace();
            status = -1;
            return DownloadResult.empty();
        }
        DownloadResult result = parse(page);
        if (result == null) {
            status = -3;
            return DownloadResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (status != 0) {
            listener.onStatus(url, status);
        }
        super.onPostExecute(result);
    }

    /** The status page of the stream's server; a response other than 200 counts as a failure. */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // SHOUTcast answers a browser with HTML, anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The result read from a status page, or null when the page is not one. */
    private static DownloadResult parse(String page) {
        Matcher matcher = BODY.matcher(page);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
