/*
 * Holds the process-wide cluster service in a static field. init joins the cluster once using a
 * properties file and leaves the field null if joining fails, and the other methods read that
 * field. isMaster and destroy treat a null service as not joined, while getHazelcastInstance needs
 * a successful init.
 */
package com.ericsson.upload.cluster;

import com.ericsson.cms.neptune.cluster.Cluster;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import org.apache.log4j.Logger;

public final class ClusterManager {
    
    private static final String FILEUPLOADER_CLUSTER_PROPERTIES_FILE =
            "/opt/mediavendor/cms/conf/fileuploader/cluster.properties";
    private static IClusterService clusterService;
    private static final Logger log = Logger.getLogger(ClusterManager.class);

    private ClusterManager() {
    }

    /**
     * Null while init has not set clusterService, as after a failed join.
     */
    private static Member masterMember() {
        return clusterService == null ? null : clusterService.getMaster();
    }

    /**
     * Check if the current node is the master node.
     * @return boolean
     */
    public static boolean isMaster() {
        if (masterMember() == null) {
            return false;
        }

        // Reached only when a master is known; the service itself then decides whether this node
        // holds that role.
        return clusterService.isMaster();
    }

    public static void init() {
        // Calls after a successful join return at once, while a call after a failed join tries
        // again.
        if (clusterService != null) {
            return;
        }
        try {
            log.info("Initializing Hazelcast...");
            clusterService = Cluster.getService(FILEUPLOADER_CLUSTER_PROPERTIES_FILE);
            log.info("Hazelcast has been initialized.");
        } catch (Exception e) {
            log.error("Can not join cluster", e);
        }

    }

    public static HazelcastInstance getHazelcastInstance() {
        return clusterService.getInstance();
    }

    public static void destroy() {
        // Nothing to leave if joining failed.
        if (clusterService == null) {
            return;
        }
        log.info("Leaving Hazelcast cluster");
        clusterService.stop();
        log.info("Left Hazelcast cluster");
    }
}
