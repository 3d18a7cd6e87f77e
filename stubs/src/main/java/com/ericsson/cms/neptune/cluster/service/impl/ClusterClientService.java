package com.ericsson.cms.neptune.cluster.service.impl;

import com.ericsson.cms.neptune.cluster.service.IClusterClientService;
import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * Stand-in for the Neptune cluster services: an embedded Hazelcast member bound to 127.0.0.1 that
 * joins other members on 127.0.0.1 over TCP, never by multicast. The platform's cluster
 * properties file is not read. The master is the oldest member.
 */
public class ClusterClientService implements IClusterClientService, IClusterService {

    private HazelcastInstance instance;

    public ClusterClientService(String propertiesFile) {
    }

    @Override
    public void start() {
        Config config = new Config();
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        NetworkConfig network = config.getNetworkConfig();
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
        instance = Hazelcast.newHazelcastInstance(config);
    }

    @Override
    public HazelcastInstance getInstance() {
        return instance;
    }

    @Override
    public Member getMaster() {
        return instance.getCluster().getMembers().iterator().next();
    }

    @Override
    public boolean isMaster() {
        return getMaster().localMember();
    }

    @Override
    public void stop() {
        instance.shutdown();
    }
}
