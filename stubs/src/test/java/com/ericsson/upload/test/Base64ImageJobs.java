package com.ericsson.upload.test;

import static com.ericsson.upload.test.Webapp.call;
import static org.junit.Assert.assertEquals;

import java.nio.file.Path;

import org.junit.Test;

/**
 * The upload jobs and the base64 image servlet at /image.
 */
public abstract class Base64ImageJobs extends UploadJobs {

    @Test
    public void base64ImageIsWrittenOnce() throws Exception {
        Path image = Webapp.dir.resolve("images/new/a.png");
        assertEquals(200, call("POST", "/image?path=" + image, "aGVsbG8=").getResponseCode());
        assertEquals("hello", Webapp.read(image));
        assertEquals(409, call("POST", "/image?path=" + image, "aGVsbG8=").getResponseCode());
    }

    @Test
    public void base64ImageRejectsBadBodyAndPath() throws Exception {
        assertEquals(400, call("POST", "/image?path=" + Webapp.dir.resolve("bad.png"), "not base64!")
                .getResponseCode());
        assertEquals(400, call("POST", "/image", "aGVsbG8=").getResponseCode());
    }
}
