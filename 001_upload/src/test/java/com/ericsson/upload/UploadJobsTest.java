/*
 * Runs the shared upload, eviction, cleanup and base64 image tests against this webapp.
 */
package com.ericsson.upload;

import com.ericsson.upload.test.Base64ImageJobs;

public class UploadJobsTest extends Base64ImageJobs {
}
