/*
 * Drives FileCleanupListener by hand outside any webapp, fires its timer task once, and expects
 * the CleanupTimer thread to end on destroy.
 */
package com.ericsson.upload.listener;

import static org.junit.Assert.assertTrue;

import com.ericsson.upload.test.Webapp;

import org.junit.Test;

/**
 * The cleanup timer in a JVM that never joined the cluster.
 */
public class CleanupTimerTest {

    @Test
    public void timerSurvivesAMissingClusterAndStopsWithTheWebapp() throws Exception {
        FileCleanupListener listener = new FileCleanupListener();
        listener.contextInitialized(null);
        Webapp.runCleanupTimer();
        listener.contextDestroyed(null);
        // Polled, as the thread may end after contextDestroyed returns.
        assertTrue(Webapp.waitFor(() -> !Webapp.cleanupTimerAlive()));
    }
}
