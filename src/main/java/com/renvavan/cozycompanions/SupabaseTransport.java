/*
 * Sends one JSON request to the configured cloud service over HttpURLConnection and returns the
 * parsed JSON reply. Each call adds the service key, an optional bearer token and JSON headers,
 * writes the body if one is given, reads at most 262144 response bytes, and turns known error
 * replies into user-facing IOException messages. The connection is closed in a finally block
 * whether the call returns or throws.
 */
package com.renvavan.cozycompanions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

final class SupabaseTransport implements CloudTransport {
    private final CloudConfig config;
    SupabaseTransport(CloudConfig config) { this.config = config; }

    @Override public Object send(String method, String path, JSONObject body, String token)
            throws Exception {
        // This check throws before any connection is opened.
        if (!config.ready()) throw new IOException("The account service has not been connected yet.");
        HttpURLConnection connection = (HttpURLConnection) new URL(config.url + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply falls through to the generic failure message
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("apikey", config.key);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        if (token != null && !token.isEmpty())
            connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode announces the exact UTF-8 byte count, which differs from the
                // string length whenever the body holds non-ASCII text.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int statusCode = connection.getResponseCode();
            // The error stream can be null, in which case the body is read as empty.
            InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String raw;
            try (InputStream input = stream) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] chunk = new byte[4096]; int read;
                    while ((read = input.read(chunk)) != -1) {
                        // The limit is checked before each write, so a reply of exactly 262144
                        // bytes is accepted and one byte more throws.
                        if (buffer.size() + read > 262144)
                            throw new IOException("The cloud response is too large.");
                        buffer.write(chunk, 0, read);
                    }
                }
                raw = buffer.toString("UTF-8");
            }
            // An empty body yields null; otherwise the result may be an object, an array or a bare
            // value, and a body that is not JSON throws from the tokener before the status is
            // checked.
            Object parsed = raw.isEmpty() ? null : new JSONTokener(raw).nextValue();
            if (statusCode < 200 || statusCode >= 300) {
                if (parsed instanceof JSONObject) {
                    JSONObject error = (JSONObject) parsed;
                    String message = error.optString("message");
                    String errorCode = error.optString("error_code");
                    // The checks run in order and the first match wins; a conflict is recognised
                    // either by code 40001 or by the message save_conflict.
                    if (error.optString("code").equals("40001") || message.equals("save_conflict"))
                        throw new IOException("The cloud save changed on another device. Check it again before uploading.");
                    if (errorCode.equals("email_not_confirmed"))
                        throw new IOException("Confirm your email before signing in.");
                    if (errorCode.equals("invalid_credentials") || message.toLowerCase(Locale.ROOT)
                            .contains("invalid login"))
                        throw new IOException("The email or password was not accepted.");
                }
                // Any other non-2xx status, including one whose body is empty or not a JSON
                // object, ends here.
                throw new IOException("The account request could not finish. Check your connection and try again.");
            }
            return parsed;
        } finally {
            connection.disconnect();
        }
    }
}
