/*
 * Builds the stats page URL from the stream URL and fetches it with a browser User-Agent and
 * timeouts. The body is read as UTF-8, then either the HTTP status is reported or the body is
 * parsed. It reports through onFailure on a request error, a non-200 status, a missing list or a
 * bad number, and otherwise through onStats, all on the caller's thread.
 */
package id.pritafen.dianpieseshaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Reads a live stream's stats from the SHOUTcast-style page 7.html of the server the stream comes
 * from (scheme://host:port/7.html). Its body, often inside &lt;html&gt;&lt;body&gt;, is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title"; the song title
 * may hold commas itself.
 */
final class StreamStatsFetcher {

    /** The page holds no comma list of stats. */
    static final int ERROR_NO_STATS = -1;
    /** No answer from the server (or no usable URL). */
    static final int ERROR_REQUEST = -2;
    /** The comma list is there but a figure in it is not a number. */
    static final int ERROR_BAD_NUMBER = -3;

    /**
     * Applies to connecting and to each read, so a silent server ends in a timeout, an
     * IOException, reported as ERROR_REQUEST.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Matches any tag, so the body's <html><body> wrapper is stripped before the split.
     */
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");

    /**
     * What a fetch gives: the stats, or the page (null when there was none) with an error code,
     * one of the ERROR_ codes or the HTTP status of an answer other than 200.
     */
    interface DownloadListener {

        void onStats(StreamStats stats);

        void onFailure(String html, int code);
    }

    private StreamStatsFetcher() {
    }

    /**
     * Fetches the stats of the server that streamUrl is on and reports to listener, on the
     * calling thread (so not on the main thread).
     */
    static void fetch(String streamUrl, DownloadListener listener) {
        HttpURLConnection connection = null;
        int code;
        String html;
        try {
            URL stream = new URL(streamUrl);
            // getPort() is -1 when the stream URL names no port, and the URL constructor then uses
            // the scheme's default. For example, a stream on port 8000 at /live keeps the same
            // scheme, host and port, with the path /7.html.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers give 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            code = connection.getResponseCode();
            // Statuses of 400 and up keep their body through getErrorStream, which may be null and
            // leave html null.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            html = in != null ? read(in) : null;
        } catch (IOException e) {
            // Covers a malformed URL, a refused connection and timeouts; the finally block still
            // disconnects.
            listener.onFailure(null, ERROR_REQUEST);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Only a 200 is parsed; a 403, for example, reaches onFailure with code 403 and the error
        // page.
        if (code != HttpURLConnection.HTTP_OK) {
            listener.onFailure(html, code);
        } else {
            parse(html, listener);
        }
    }

    private static void parse(String html, DownloadListener listener) {
        // Limit 7 keeps commas in the song title: 12,1,40,100,10,128,A, B splits into six figures
        // and the title A, B.
        String[] fields = TAGS.matcher(html).replaceAll("").trim().split(",", 7);
        // Fewer than six commas in the stripped body means there is no stats list.
        if (fields.length < 7) {
            listener.onFailure(html, ERROR_NO_STATS);
            return;
        }

        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                // Each figure is trimmed, so 12, 1 parses; a field such as n/a ends the parse with
                // ERROR_BAD_NUMBER.
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            listener.onFailure(html, ERROR_BAD_NUMBER);
            return;
        }

        listener.onStats(new StreamStats(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
                fields[6].trim()));
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
