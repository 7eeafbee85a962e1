package com.obbevik.marshmello;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTCAST status page, 7.html at the stream's host and port. Its body is
 * one line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, comma-separated.
 */
public class HtmlTrackInfoTask extends TrackInfoLoader<String, TrackMetadata> {
    /** The page has no status line: fewer than seven comma-separated fields in its body. */
    static final int ERROR_NOT_STATUS = -1;
    /** The page could not be fetched: no connection, or a read failed. */
    static final int ERROR_IO = -2;
    /** The page has seven fields, but a count among them is not a number. */
    static final int ERROR_BAD_FIELD = -3;
    /** The server answered with another HTTP status than 200 OK. */
    static final int ERROR_HTTP_STATUS = -4;

    /** The status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_CHARS = 8192;

    /**
     * Both are called on the main thread, and never after cancel(true).
     */
    interface TrackLoadListener {
        /**
         * The stream's status, or TrackMetadata.empty() after onLoadError.
         */
        void onTrackLoaded(TrackMetadata metadata);

        /**
         * The lookup failed. url is the requested stream URL; errorCode is ERROR_NOT_STATUS or
         * ERROR_BAD_FIELD for a page that is no status page, else ERROR_IO or ERROR_HTTP_STATUS.
         */
        void onLoadError(String url, int errorCode);
    }

    private final TrackLoadListener listener;
    private String url;
    private int errorCode;

    HtmlTrackInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Fetches and reads the status page of the stream at urls[0]. On failure, keeps the error
     * code for onPostExecute and returns TrackMetadata.empty().
     */
    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                // A SHOUTCAST server sends the page only to a browser; anyone else gets the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return TrackMetadata.empty();
                }
                return parse(read(connection));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return TrackMetadata.empty();
        }
    }

    /**
     * Reads the start of the response body, at most MAX_PAGE_CHARS characters.
     */
    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
        try {
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }

    /**
     * The status in the page's body (the whole page when it has no body tag), with any tags
     * removed. The song title is the rest of the line, so it may hold commas. Sets errorCode and
     * returns TrackMetadata.empty() when the page is no status page.
     */
    private TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        int start = bodyTag < 0 ? 0 : lower.indexOf('>', bodyTag) + 1;
        int end = lower.indexOf("</body>", start);
        String text = page.substring(start, end < 0 ? page.length() : end)
                .replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            errorCode = ERROR_NOT_STATUS;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = ERROR_BAD_FIELD;
            return TrackMetadata.empty();
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }

    /**
     * On failure, reports the error with the requested URL first; then always hands on the
     * result, so the caller's progress dialog closes either way.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            listener.onLoadError(url, errorCode);
        }
        listener.onTrackLoaded(metadata);
    }
}
