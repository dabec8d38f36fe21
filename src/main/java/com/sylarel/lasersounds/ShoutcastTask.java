package com.sylarel.lasersounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Track info of a live stream: asks the stream's SHOUTcast server for its status page, 7.html
 * beside the stream's address, and parses it. A server that can't be reached or answers badly
 * gives ShoutcastInfo.empty().
 */
public class ShoutcastTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return ShoutcastInfo.empty();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) page.write(buffer, 0, count);
            } finally {
                in.close();
            }
            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads a 7.html page, whose body is "current listeners,status,peak listeners,max
     * listeners,unique listeners,bitrate,song title"; anything else gives ShoutcastInfo.empty().
     */
    static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) return ShoutcastInfo.empty();
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) return ShoutcastInfo.empty();
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
