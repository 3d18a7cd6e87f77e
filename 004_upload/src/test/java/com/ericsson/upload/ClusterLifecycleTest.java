/*
 * Runs the shared cluster join, cleanup and shutdown tests against this module's webapp.
 */
package com.ericsson.upload;

import com.ericsson.upload.test.ClusterLifecycle;

public class ClusterLifecycleTest extends ClusterLifecycle {
}
