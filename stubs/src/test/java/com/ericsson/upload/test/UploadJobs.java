package com.ericsson.upload.test;

import static com.ericsson.upload.test.Webapp.call;
import static com.ericsson.upload.test.Webapp.location;
import static com.ericsson.upload.test.Webapp.post;
import static com.ericsson.upload.test.Webapp.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ericsson.neptune.stub.SignInFilter;
import com.hazelcast.core.Hazelcast;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of /upload, the eviction listener and the cleanup timer, in every webapp.
 */
public abstract class UploadJobs {

    @BeforeClass
    public static void startWebapp() throws Exception {
        Webapp.start();
    }

    @Test
    public void getSaysItIsRunning() throws Exception {
        assertEquals("{\"message\":\"FileUploader is running.\"}",
                Webapp.body(call("GET", "/upload", null)).trim());
    }

    @Test
    public void uploadInChunks() throws Exception {
        HttpURLConnection created = post("movie.bin", "p1");
        assertEquals(200, created.getResponseCode());
        String location = location(created);
        assertTrue(location, location.startsWith("/upload?uploadId="));
        assertNull(put(location, "0-4", "hello").getHeaderField("File-URI"));
        HttpURLConnection done = put(location, "5-9", "world");
        assertEquals(200, done.getResponseCode());
        Path file = Paths.get(URLDecoder.decode(done.getHeaderField("File-URI"), "UTF-8"));
        assertEquals(Webapp.assets.resolve("p1/42/7"), file.getParent().getParent());
        assertEquals("movie.bin", file.getFileName().toString());
        assertEquals("helloworld", Webapp.read(file));
        assertFalse(Files.exists(file.resolveSibling("movie.bin.part")));
    }

    @Test
    public void postChecksRoleAndInput() throws Exception {
        assertEquals(401, call("POST", "/upload?providerId=p1&titleId=42&assetId=7", null,
                SignInFilter.ROLES_HEADER, "Viewer", "X-File-Name", "a.bin", "X-File-Size", "10").getResponseCode());
        assertEquals(400, post("../x", "p1").getResponseCode());
        assertEquals(400, post("a.bin", "../../..").getResponseCode());
        assertEquals(400, call("POST", "/upload?providerId=p1&titleId=42&assetId=7", null,
                SignInFilter.ROLES_HEADER, Webapp.ROLE, "X-File-Name", "a.bin").getResponseCode());
    }

    @Test
    public void putChecksSessionAndRange() throws Exception {
        String location = location(post("range.bin", "p1"));
        assertEquals(404, put("/upload?uploadId=unknown", "0-4", "hello").getResponseCode());
        assertEquals(400, call("PUT", location, "hello").getResponseCode());
        assertEquals(400, put(location, "0:4", "hello").getResponseCode());
        assertEquals(400, put(location, "0-9", "hello").getResponseCode());
    }

    @Test
    public void deleteRemovesTheSessionFolder() throws Exception {
        String location = location(post("gone.bin", "p2"));
        put(location, "0-4", "hello");
        Path folder = Webapp.find("gone.bin.part").getParent();
        assertEquals(401, call("DELETE", location, null, SignInFilter.ROLES_HEADER, "Viewer").getResponseCode());
        assertTrue(Files.exists(folder));
        assertEquals(200, Webapp.delete(location).getResponseCode());
        assertFalse(Files.exists(folder));
        assertEquals(404, Webapp.delete(location).getResponseCode());
    }

    @Test
    public void aChunkThatCannotBeWrittenGives500() throws Exception {
        String location = location(post("unwritable.bin", "p1"));
        put(location, "0-4", "hello");
        Path part = Webapp.find("unwritable.bin.part");
        Files.delete(part);
        Files.createDirectory(part);
        assertEquals(500, put(location, "5-9", "world").getResponseCode());
    }

    @Test
    public void evictedSessionHasItsFolderDeleted() throws Exception {
        String location = location(post("evicted.bin", "p3"));
        put(location, "0-4", "hello");
        Path folder = Webapp.find("evicted.bin.part").getParent();
        Hazelcast.getAllHazelcastInstances().iterator().next().getMap("uploadFileStore")
                .evict(location.substring(location.indexOf('=') + 1));
        assertTrue(Webapp.waitFor(() -> !Files.exists(folder)));
    }

    @Test
    public void cleanupDeletesOnlyOldPartialUploads() throws Exception {
        Path old = Webapp.partFile("old", 10);
        Path young = Webapp.partFile("young", 1);
        Webapp.runCleanupTimer();
        assertFalse(Files.exists(old.getParent()));
        assertTrue(Files.exists(young));
    }
}
