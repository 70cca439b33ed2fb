/*
 * Creates and starts a Curator client when constructed. PropUtil must already hold
 * zookeeper.address, or the local default address is used. Callers share the client through
 * getClient and end it with close.
 */
package com.nornezo.tool.zookeeper;

import com.nornezo.tool.common.util.PropUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * The ZooKeeper connection named by zookeeper.address (loaded through PropUtil).
 */
public class ZookeeperRegistryCenter {

    CuratorFramework client;

    public ZookeeperRegistryCenter() {
        client = CuratorFrameworkFactory.newClient(PropUtil.getString("zookeeper.address", "127.0.0.1:2181"),
                new ExponentialBackoffRetry(1000, 3));
        client.start();
    }

    public CuratorFramework getClient() {
        return client;
    }

    public void close() {
        client.close();
    }
}
