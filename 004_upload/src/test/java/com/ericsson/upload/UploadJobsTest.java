/*
 * Adds two uploads addressed by filePath, with no provider, title or asset id, to the shared
 * upload and image tests. An upload sent in two chunks must end at exactly the given path, even
 * though that path lies outside the assets folder. Deleting an upload must remove its .part file
 * while the other files of that folder stay.
 */
package com.ericsson.upload;

import static com.ericsson.upload.test.Webapp.call;
import static com.ericsson.upload.test.Webapp.location;
import static com.ericsson.upload.test.Webapp.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.neptune.stub.SignInFilter;
import com.ericsson.upload.test.Base64ImageJobs;
import com.ericsson.upload.test.Webapp;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class UploadJobsTest extends Base64ImageJobs {

    @Test
    public void uploadToAGivenFilePath() throws Exception {
        Path target = Webapp.dir.resolve("given/dir/name.bin");
        // X-File-Size 10 matches the two 5-byte chunks that follow, with ranges 0-4 and 5-9.
        String location = location(call("POST", "/upload?filePath=" + target, null,
                SignInFilter.ROLES_HEADER, Webapp.ROLE, "X-File-Size", "10"));
        put(location, "0-4", "hello");
        HttpURLConnection done = put(location, "5-9", "world");
        // File-URI arrives URL-encoded, so it is decoded before it is compared with the target.
        assertEquals(target.toString(), URLDecoder.decode(done.getHeaderField("File-URI"), "UTF-8"));
        assertEquals("helloworld", Webapp.read(target));
    }

    @Test
    public void deletingAFilePathUploadKeepsTheOtherFilesOfItsFolder() throws Exception {
        Path other = Files.write(Files.createDirectories(Webapp.dir.resolve("kept")).resolve("other.txt"), new byte[1]);
        String location = location(call("POST", "/upload?filePath=" + other.resolveSibling("name.bin"), null,
                SignInFilter.ROLES_HEADER, Webapp.ROLE, "X-File-Size", "10"));
        put(location, "0-4", "hello");
        assertEquals(200, Webapp.delete(location).getResponseCode());
        assertFalse(Files.exists(other.resolveSibling("name.bin.part")));
        assertTrue(Files.exists(other));
    }
}
