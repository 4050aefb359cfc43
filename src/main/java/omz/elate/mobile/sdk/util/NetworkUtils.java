/*
 * Blocking HTTP helpers. request does a GET and post does a JSON POST; both go through open, which
 * sets the timeouts, and read, which checks the status, reads the body as UTF-8 and disconnects in
 * a finally block.
 */
package omz.elate.mobile.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    /**
     * 10,000 milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * GET of url + params; returns the response body, throws when there is none
     */
    public static String request(String url, String params) throws IOException {
        return read(open(url + params));
    }

    /**
     * POST of a JSON body to url; returns the response body
     */
    public static String post(String url, String body) throws IOException {
        HttpURLConnection connection = open(url);
        // With output enabled, HttpURLConnection switches its default method from GET to POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            // getResponseCode sends the request and waits for the status. A 404, for instance,
            // becomes an IOException naming the code and the URL.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect();
        }
    }
}
