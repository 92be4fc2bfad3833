/*
 * Sends blocking HTTP requests through HttpURLConnection and returns the response body as UTF-8
 * text. Every public helper goes to request, which sets the timeouts and headers, writes a JSON
 * body if there is one, reads the normal or the error stream by status, and disconnects in every
 * case. I/O failures, timeouts included, come out as RuntimeException carrying the cause's
 * message.
 */
package cn.solderix.sdk.device.protocol.base.utils;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class HttpClientUtils {

    /**
     * Used for both the connect and the read timeout, so a stalled server fails a call after 30 s
     * without data.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public static String get(String url) {
        return request("GET", url, null, Collections.emptyMap());
    }

    public static String post(String url, String body) {
        return post(url, body, Collections.emptyMap());
    }

    /**
     * A null body posts nothing. The response body is returned whatever the status.
     */
    public static String post(String url, String body, Map<String, String> headers) {
        return request("POST", url, body, headers);
    }

    public static String delete(String url) {
        return request("DELETE", url, null, Collections.emptyMap());
    }

    private static String request(String method, String url, String body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Caller headers go first, so when a body is sent the JSON Content-Type below replaces
            // any they gave.
            headers.forEach(connection::setRequestProperty);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request; from 400 up getInputStream would throw, so the
            // error stream is read, and it is null when there is no body, which gives "".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream input = in) {
                return IOUtils.toString(input, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
