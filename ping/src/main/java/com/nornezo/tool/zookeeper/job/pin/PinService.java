/*
 * Reads probe settings from ZooKeeper nodes under root and keeps an online node for each probe.
 * read returns a node's trimmed UTF-8 content, or null when the node is missing or the read fails.
 * findRegion, findPeriod and findConfig parse that content. persist creates the probe's ephemeral
 * online node holding the current time, or overwrites the time if the node exists; remove deletes
 * it. An ephemeral node vanishes when the client session ends, so a probe whose session ends
 * leaves no online node.
 */
package com.nornezo.tool.zookeeper.job.pin;

import com.nornezo.tool.common.util.SplitUtil;
import com.nornezo.tool.zookeeper.ZookeeperRegistryCenter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The probes' nodes under /{namespace}/pin:
 * region/{ip} = "1,2" (linked region ids), period = minutes, config =
 * "timeout=1000&packageSize=56&packageNum=5", online/{ip} = ephemeral, the probe's last upload time.
 */
public class PinService {

    private static final Logger log = LoggerFactory.getLogger(PinService.class);

    CuratorFramework client;
    String root;

    public PinService(ZookeeperRegistryCenter center, String namespace) {
        this.client = center.getClient();
        // root ends with '/', and paths are appended to it directly; namespace "a" gives
        // "/a/pin/period".
        this.root = "/" + namespace + "/pin/";
    }

    private String read(String path) {
        try {
            // A node deleted between this check and the read makes getData throw, which is logged
            // and gives null.
            if (client.checkExists().forPath(root + path) == null) {
                return null;
            }
            return new String(client.getData().forPath(root + path), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            log.error("read error, path:" + root + path, e);
            return null;
        }
    }

    public List<Long> findRegion(String ip) {
        // "1,2" gives [1, 2].
        return SplitUtil.ofLong(SplitUtil.splitToList(read("region/" + ip), ","));
    }

    public long findPeriod() {
        // A missing node or non-numeric content gives 0.
        return NumberUtils.toLong(read("period"), 0);
    }

    public PinConfig findConfig() {
        Map<String, String> map = SplitUtil.splitToMap(read("config"), "&", "=");
        if (map == null) {
            return null;
        }
        PinConfig config = new PinConfig();
        // A key missing from the config map gives 0, because NumberUtils returns 0 for null.
        config.setTimeout(NumberUtils.toLong(map.get("timeout")));
        config.setPackageSize(NumberUtils.toInt(map.get("packageSize")));
        config.setPackageNum(NumberUtils.toInt(map.get("packageNum")));
        return config;
    }

    public void persist(String ip) {
        String path = root + "online/" + ip;
        byte[] data = String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        try {
            if (client.checkExists().forPath(path) == null) {
                // Missing parent nodes are created by Curator as well; only the leaf node is
                // ephemeral.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, data);
            } else {
                // The node already exists, so only its timestamp is replaced.
                client.setData().forPath(path, data);
            }
        } catch (Exception e) {
            log.error("persist error, ip:" + ip, e);
        }
    }

    public void remove(String ip) {
        try {
            // quietly makes deleting a node that is already gone succeed without an error.
            client.delete().quietly().forPath(root + "online/" + ip);
        } catch (Exception e) {
            log.error("remove error, ip:" + ip, e);
        }
    }
}
