/*
 * Fetches a stream's Shoutcast v1 status line in the background and hands the parsed ShoutcastInfo
 * to a callback. doInBackground builds the status-page URL from the stream URL and downloads the
 * body. It then passes the body to parse, which strips the HTML wrapper and splits the line into
 * seven fields. onPostExecute delivers the result through the ShoutcastCallback given at
 * construction. A non-200 answer, a line with fewer than seven fields, an unparsable number or any
 * exception yields the shared ShoutcastInfo.empty(), never null.
 */
package com.talmebex.music.smratdev;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream server's Shoutcast v1 status page, scheme://host:port/7.html, whose body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title (the rest of the line, commas included).
 */
class ShoutcastFetchTask extends MetadataTask<String, ShoutcastInfo> {
    private final ShoutcastCallback callback;

    ShoutcastFetchTask(ShoutcastCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // v1 servers answer the status page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return parse(out.toString("UTF-8"));
        } catch (Exception e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String html) {
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        // Content starts after the '>' that closes the <body tag, so any attributes on the tag are
        // skipped. With no <body tag the whole text is used.
        start = (start >= 0) ? lower.indexOf('>', start) + 1 : 0;
        int end = lower.indexOf("</body>", start);
        String text = Html.fromHtml(html.substring(start, (end >= 0) ? end : html.length())).toString().trim();
        // The limit of 7 keeps commas in the title inside the last field:
        // "3,1,10,100,2,128,Artist, Song" gives fields[6] = "Artist, Song".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A non-numeric field throws NumberFormatException, which reaches the catch in
        // doInBackground and yields empty().
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.streamStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        callback.shoutcastFetched(result);
    }
}
