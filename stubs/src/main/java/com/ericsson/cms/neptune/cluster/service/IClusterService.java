package com.ericsson.cms.neptune.cluster.service;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * Stand-in for the Neptune cluster service.
 */
public interface IClusterService {

    Member getMaster();

    boolean isMaster();

    HazelcastInstance getInstance();

    void stop();
}
