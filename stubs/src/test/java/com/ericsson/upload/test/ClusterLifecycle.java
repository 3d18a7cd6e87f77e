package com.ericsson.upload.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.cluster.Cluster;
import com.hazelcast.core.HazelcastInstance;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A webapp that starts beside an older cluster member: it joins, leaves no cleanup to itself, and
 * leaves at shutdown.
 */
public abstract class ClusterLifecycle {

    private static HazelcastInstance master;

    @BeforeClass
    public static void startWebappAfterTheMaster() throws Exception {
        master = Cluster.getService("master").getInstance();
        Webapp.start();
    }

    @Test
    public void joinsCleansUpOnlyOnTheMasterAndLeaves() throws Exception {
        assertEquals(2, master.getCluster().getMembers().size());
        Path old = Webapp.partFile("old", 10);
        Webapp.runCleanupTimer();
        assertTrue(Files.exists(old));
        Webapp.stop();
        assertTrue(Webapp.waitFor(() -> master.getCluster().getMembers().size() == 1));
        master.shutdown();
    }
}
