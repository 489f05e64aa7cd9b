/*
 * Fetches the status page that sits beside a stream URL and turns its comma-separated body into a
 * StationInfo, on the task's background thread. doInBackground builds the page URL from the
 * stream's protocol, host and port, reads a bounded amount through readAll, and hands the text to
 * parse. Every failure path returns StationInfo.empty() rather than throwing. parse is static and
 * needs no connection, so a page string can be passed to it directly.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a stream server, 7.html beside the stream, whose body is
 * currentListeners,serverStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * The param is the stream uri. An unreachable or malformed page gives StationInfo.empty().
 */
public class MetadataTask extends LoadTask<String> {
    /**
     * Applied separately to connecting and to reading, so a silent server ends the task after
     * about ten seconds at either stage instead of blocking it.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    // A status page is one short line; a server that answers with its stream instead is cut off.
    private static final int MAX_PAGE_BYTES = 16384;
    /**
     * The non-greedy group with DOTALL takes everything from the first body tag to the first
     * closing tag, across line breaks; CASE_INSENSITIVE also matches BODY.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface TrackLoadListener {
        void onStationInfoLoaded(StationInfo stationInfo);

        void onHtmlLoaded(String html, int responseCode);
    }

    public MetadataTask(OnFinishCallback callback) {
        super(callback);
    }

    @Override
    protected StationInfo doInBackground(String... params) {
        // Without a URI there is nothing to ask, so no connection is opened.
        if (params == null || params.length == 0 || params[0] == null) {
            return StationInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            // A URL whose connection is not HTTP fails this cast; the ClassCastException is caught
            // below like an I/O error.
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Only a 200 answer is read; redirects or errors give an empty result without touching
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StationInfo.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(readAll(in));
            } finally {
                in.close();
            }
        } catch (IOException | ClassCastException e) {
            return StationInfo.empty();
        } finally {
            // Runs on every path, including the early returns inside the try, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static StationInfo parse(String page) {
        if (page == null) {
            return StationInfo.empty();
        }
        Matcher matcher = BODY.matcher(page);
        // A page without body tags is parsed whole.
        String body = matcher.find() ? matcher.group(1) : page;
        // Drops the tags and decodes entities such as &amp; in the song title.
        String text = Html.fromHtml(body).toString().trim();
        // The song title is last and may itself hold commas.
        String[] fields = text.split(",", 7);
        // Example: "5,1,20,100,4,128,Artist - Song, Live" gives seven fields, the last being
        // "Artist - Song, Live"; a page with fewer than six commas gives an empty result.
        if (fields.length < 7) {
            return StationInfo.empty();
        }
        // Any count field that is not an integer, including an empty one, gives an empty result
        // instead of partial data.
        try {
            return new StationInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return StationInfo.empty();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // The size is checked before each read, so the result can exceed MAX_PAGE_BYTES by less
        // than one buffer: at 16383 bytes one more read of 4096 gives 20479 at most.
        while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
