// Stand-in (stubs/): starts the real Elasticsearch 5.6 node in place of the operator's cluster.
package com.nornezo.tool.stub;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Stand-in for the operator's Elasticsearch cluster: starts the real Elasticsearch 5.6 node
 * in-process on 127.0.0.1 with the Netty4 transport.
 * Usage: EsNode clusterName dataPath transportPort [httpPort]
 */
public class EsNode extends Node {

    public EsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, null),
                Collections.singletonList(Netty4Plugin.class));
    }

    public static EsNode start(String clusterName, String dataPath, int transportPort, int httpPort)
            throws Exception {
        Settings settings = Settings.builder().put("cluster.name", clusterName)
                .put("path.home", dataPath).put("path.data", dataPath + "/data")
                .put("network.host", "127.0.0.1").put("transport.type", "netty4")
                .put("http.type", "netty4").put("transport.tcp.port", transportPort)
                .put("http.port", httpPort).put("discovery.type", "single-node").build();
        EsNode node = new EsNode(settings);
        node.start();
        return node;
    }

    private static final Map<Integer, EsNode> started = new HashMap<>();

    /**
     * One node per transport port for the whole JVM (tests), data in a new temporary folder.
     */
    public static synchronized EsNode startOnce(String clusterName, int transportPort) throws Exception {
        if (!started.containsKey(transportPort)) {
            String dataPath = Files.createTempDirectory(clusterName).toString();
            started.put(transportPort, start(clusterName, dataPath, transportPort, transportPort - 100));
        }
        return started.get(transportPort);
    }

    /**
     * Makes every document written so far searchable.
     */
    public void refresh() {
        client().admin().indices().prepareRefresh().get();
    }

    public static void main(String[] args) throws Exception {
        String clusterName = args.length > 0 ? args[0] : "wasu-es";
        String dataPath = args.length > 1 ? args[1] : "/tmp/wasu-es";
        int transportPort = args.length > 2 ? Integer.parseInt(args[2]) : 9300;
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : transportPort - 100;
        EsNode node = start(clusterName, dataPath, transportPort, httpPort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("es node started, cluster:" + clusterName + ", transport:127.0.0.1:" + transportPort);
        new CountDownLatch(1).await();
    }
}
