package com.ericsson.cms.neptune.cluster;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.ericsson.cms.neptune.cluster.service.impl.ClusterClientService;

/**
 * Stand-in for the Neptune cluster entry point: joins the cluster on the embedded member of
 * ClusterClientService.
 */
public final class Cluster {

    private Cluster() {
    }

    public static IClusterService getService(String propertiesFile) {
        ClusterClientService service = new ClusterClientService(propertiesFile);
        service.start();
        return service;
    }
}
