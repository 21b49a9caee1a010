/*
 * Builds one HTTP call from a URL, an optional JSON body and headers, then runs it on the calling
 * thread in execute, which send only delegates to. A body makes it a POST; without one the
 * connection's default GET is used. Every outcome, exceptions included, comes back as an
 * ApiResponse, with status -1 and an empty body when no answer was read.
 */
package com.syleza.sdk.network;

import com.syleza.sdk.LogLevel;
import com.syleza.sdk.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request of the SDK: a GET, or a POST of a JSON body. Sending blocks; a failure gives an
 * error response instead of throwing.
 */
public class ApiRequest {
    private final String url;
    private final JSONObject body;
    /**
     * Headers are sent in insertion order; setting the same name again replaces its earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Only stored and handed back by getListener; execute does not call it.
     */
    private ResponseListener listener;

    private ApiRequest(String url, JSONObject body) {
        this.url = url;
        this.body = body;
    }

    public static ApiRequest create(String url) {
        return new ApiRequest(url, null);
    }

    public static ApiRequest create(String url, JSONObject json) {
        return new ApiRequest(url, json);
    }

    public ApiRequest setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ApiRequest setResponseListener(ResponseListener listener) {
        this.listener = listener;
        return this;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public ApiResponse send() {
        return execute();
    }

    public ApiResponse execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 seconds for connecting and another 15 for reading, so a silent server ends in the
            // catch below instead of blocking.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, and that stream can be
            // null, which gives an empty body.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ApiResponse(this, statusCode, in == null ? "" : read(in));
        } catch (Exception e) {
            SdkUtils.log(LogLevel.DEBUG, "ApiRequest", "request to %s failed: %s", url, e);
            // -1 lies outside 200..299, so isError reports true for it.
            return new ApiResponse(this, -1, "");
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, after the body has been read.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // Closes the stream once it is drained; bytes are gathered first and decoded as UTF-8 only
        // at the end, so a multi-byte character split across two 8192-byte reads stays whole.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    public interface ResponseListener {
        void onResponse(ApiResponse response);
    }
}
