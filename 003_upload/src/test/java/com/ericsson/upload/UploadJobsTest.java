/*
 * Runs the shared upload, eviction and cleanup tests, without the image tests.
 */
package com.ericsson.upload;

import com.ericsson.upload.test.UploadJobs;

public class UploadJobsTest extends UploadJobs {
}
