package com.ericsson.upload.test;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * max_sessions from the settings service, in a webapp whose servlet has not loaded it yet.
 */
public abstract class TooManySessions {

    @BeforeClass
    public static void startWebapp() throws Exception {
        Webapp.start();
    }

    @Test
    public void putPastMaxSessionsGives429() throws Exception {
        Webapp.writeSettings(0);
        String location = Webapp.location(Webapp.post("busy.bin", "p1"));
        assertEquals(429, Webapp.put(location, "0-4", "hello").getResponseCode());
    }
}
