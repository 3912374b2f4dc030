/*
 * Runs as an AsyncTask. doInBackground builds the page address from the stream address, reads the
 * whole page with 15-second timeouts and passes its text to parse. onPostExecute then gives the
 * result, which may be null, to the listener on the main thread. Any IOException along the way
 * becomes null rather than an error. parse is static, so it can be called on a page's text without
 * a task.
 */
package com.drarevio.svip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches /7.html from a live stream's server and answers with its figures, or with null when the
 * fetch or the parse fails.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, Void, StreamInfo> {
    private final TrackInfoTask.StreamInfoListener listener;

    ShoutcastInfoTask(TrackInfoTask.StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // SHOUTcast answers /7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Running out of either timeout throws SocketTimeoutException, an IOException, so a
            // silent server also ends in a null answer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            // The page is gathered whole before it is decoded, so a multi-byte UTF-8 character
            // split across two reads stays intact.
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            // connection is still null when building the URL failed before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfo(info);
    }

    /**
     * Parses "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
     * inside the page's tags. The song title is last and may contain commas. Null if malformed.
     */
    static StreamInfo parse(String page) {
        // Tags are stripped first; the limit of 7 keeps any commas of the title in the last field,
        // so "<body>5,1,9,32,4,128,Song, Live</body>" gives the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not the stats line.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            // Each number is trimmed, so spaces around commas are allowed; an empty or non-integer
            // field rejects the whole page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title itself is not trimmed, though the page's outer whitespace was removed before
        // the split.
        info.songTitle = fields[6];
        return info;
    }
}
