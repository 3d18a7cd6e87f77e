package com.ericsson.neptune.security.authprovider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Neptune auth provider client: only reading a response body.
 */
public class AuthProviderClient {

    /**
     * The response body as text, the error body for an error status; empty when there is none.
     */
    public String readRequestResponse(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
}
