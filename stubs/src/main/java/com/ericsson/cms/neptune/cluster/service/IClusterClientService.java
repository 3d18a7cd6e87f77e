package com.ericsson.cms.neptune.cluster.service;

import com.hazelcast.core.HazelcastInstance;

/**
 * Stand-in for the Neptune cluster client service.
 */
public interface IClusterClientService {

    void start();

    HazelcastInstance getInstance();
}
