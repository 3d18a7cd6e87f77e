/*
 * Starts and destroys FileCleanupListener outside any webapp and polls, for up to about ten
 * seconds, until its CleanupTimer thread is gone.
 */
package com.ericsson.upload.listener;

import static org.junit.Assert.assertTrue;

import com.ericsson.upload.test.Webapp;

import org.junit.Test;

public class CleanupTimerTest {

    @Test
    public void timerStopsWithTheWebapp() throws Exception {
        FileCleanupListener listener = new FileCleanupListener();
        listener.contextInitialized(null);
        listener.contextDestroyed(null);
        assertTrue(Webapp.waitFor(() -> !Webapp.cleanupTimerAlive()));
    }
}
