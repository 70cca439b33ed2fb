/*
 * Starts the ping tool and offers a small manual run. main picks a loader from its first argument,
 * while test builds its own clients and queues three fixed jobs on a PingTaskManager whose
 * listener only logs. It then waits for the jobs and cancels the manager before closing the
 * clients.
 */
package com.nornezo.tool.ping;

import com.stealthcopter.networktools.ping.PingResult;
import com.nornezo.tool.common.util.PropUtil;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.zookeeper.ZookeeperRegistryCenter;
import com.nornezo.tool.zookeeper.job.pin.PinService;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingRunner {
    private static final Logger log = LoggerFactory.getLogger(PingRunner.class);

    public static void main(String[] args) {

        // The match is case-sensitive and null-safe, so no arguments or any other first argument
        // falls through to PingLoader.
        if (ArrayUtils.isNotEmpty(args) && StringUtils.equals("all", args[0])) {
            PingLoaderAll pingLoader = new PingLoaderAll();
            pingLoader.start();
        } else {
            PingLoader pingLoader = new PingLoader();
            pingLoader.start();
        }
    }

    public static void test() {
        try {
            PingConfig pingConfig = new PingConfig();
            // Properties must be loaded before populate copies the keys under the "ping." prefix
            // into the config's fields.
            PropUtil.load("ping.properties");
            PropUtil.populate(pingConfig, "ping.");
            EsClient esClient = new EsClient();
            ZookeeperRegistryCenter center = new ZookeeperRegistryCenter();
            PinService pinService = new PinService(center, "broadband");
            pinService.findConfig();

            // Logs each single probe result as it arrives, and each finished job, whose stat is
            // then set.
            PingTaskManager.PingTaskListener pingListener = new PingTaskManager.PingTaskListener() {

                @Override
                public void onResult(PingResult pingResult) {
                    log.info(System.currentTimeMillis() + ":" + pingResult);
                }

                @Override
                public void onComplete(PingMeta pingMeta) {
                    if (pingMeta == null) {
                        log.info("pingMeta is null");
                    } else {
                        log.info("pingMeta:" + pingMeta.toString());
                    }
                }
            };

            // Seventy-five worker threads is far more than the three jobs below need, so each job
            // gets its own thread.
            PingTaskManager pingManager = new PingTaskManager(75, pingListener);
            pingManager.addAsynTask(
                    new PingMeta("user01", "203.0.113.10", pingConfig.getTimeout(), pingConfig.getRetryNum(),pingConfig.getPackageSize()));
            pingManager.addAsynTask(new PingMeta("user02", "203.0.113.11", pingConfig.getTimeout(), pingConfig.getRetryNum(),pingConfig.getPackageSize()));
            pingManager.addAsynTask(new PingMeta("user03", "203.0.113.12", pingConfig.getTimeout(), pingConfig.getRetryNum(),pingConfig.getPackageSize()));

            pingManager.waitWhileRunning();
            // Sets the cancelled flag so any later addAsynTask is ignored, waits again, then shuts
            // the pool down and drops it so its worker threads can end.
            pingManager.cancel();
            esClient.destroy();
            center.close();
            log.info("test end");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
