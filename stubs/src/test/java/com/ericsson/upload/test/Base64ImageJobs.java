package com.ericsson.upload.test;

import static com.ericsson.upload.test.Webapp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ericsson.neptune.stub.SignInFilter;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The upload jobs and the base64 image servlet at /image.
 */
public abstract class Base64ImageJobs extends UploadJobs {

    private static HttpURLConnection image(Path path, String body, String role) throws Exception {
        return call("POST", "/image" + (path == null ? "" : "?path=" + path), body, SignInFilter.ROLES_HEADER, role);
    }

    @Test
    public void base64ImageIsWrittenOnce() throws Exception {
        Path image = Webapp.assets.resolve("images/new/a.png");
        assertEquals(200, image(image, "aGVsbG8=", Webapp.ROLE).getResponseCode());
        assertEquals("hello", Webapp.read(image));
        assertEquals(409, image(image, "aGVsbG8=", Webapp.ROLE).getResponseCode());
    }

    @Test
    public void base64ImageRejectsBadBodyAndPath() throws Exception {
        Path bad = Webapp.assets.resolve("bad.png");
        assertEquals(400, image(bad, "not base64!", Webapp.ROLE).getResponseCode());
        assertEquals(200, image(bad, "aGVsbG8=", Webapp.ROLE).getResponseCode());
        assertEquals(400, image(null, "aGVsbG8=", Webapp.ROLE).getResponseCode());
        Path outside = Webapp.dir.resolve("outside.png");
        assertEquals(400, image(outside, "aGVsbG8=", Webapp.ROLE).getResponseCode());
        assertFalse(Files.exists(outside));
    }

    @Test
    public void base64ImageNeedsTheRole() throws Exception {
        Path image = Webapp.assets.resolve("images/viewer.png");
        assertEquals(401, image(image, "aGVsbG8=", "Viewer").getResponseCode());
        assertFalse(Files.exists(image));
    }
}
