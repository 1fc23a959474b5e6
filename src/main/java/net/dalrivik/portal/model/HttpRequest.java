/*
 * A caller builds the request from a URL and optional form params, may switch the method and add
 * headers, then calls execute, or send, which does the same. execute encodes the params, puts them
 * in the query for GET or in a UTF-8 form body for POST, sends the stored headers, and reads the
 * whole body into memory before disconnecting. Each execute opens a fresh connection, so one
 * object can be sent again.
 */
package net.dalrivik.portal.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. With params it is a form POST unless setMethodGet()
 * puts them in the query; without params it is a GET. Network failures throw IOException; any
 * HTTP status comes back in the response.
 */
public class HttpRequest {
    private final String url;
    private final Map<String, String> params;
    private boolean post;
    /**
     * These are sent as request properties on each execute; a POST sets its Content-Type after
     * them, so it replaces any header of that name.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public HttpRequest(String url) {
        this(url, null);
    }

    public HttpRequest(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        // With null params the request defaults to GET; setMethodPost can still force POST, which
        // then writes an empty body.
        this.post = params != null;
    }

    public void setMethodGet() {
        post = false;
    }

    public void setMethodPost() {
        post = true;
    }

    public void setUserAgent(String userAgent) {
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
    }

    public void setDefaultHeaders() {
        // Only the Referer is added; init and prepare both end here, so calling either or both
        // leaves the same single header.
        headers.put("Referer", ApiUrls.PORTAL_URL);
    }

    public void init() {
        setDefaultHeaders();
    }

    public void prepare() {
        setDefaultHeaders();
    }

    public HttpResponse execute() throws IOException {
        String query = encode(params);
        URL target = new URL(!post && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, so they come back as a
            // response instead of throwing; when that stream is null the body is empty.
            InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new HttpResponse(status, body.toByteArray());
        } finally {
            // This releases the connection whether the request returned or threw.
            connection.disconnect();
        }
    }

    public HttpResponse send() throws IOException {
        return execute();
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is encoded as the text "null" by String.valueOf.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
