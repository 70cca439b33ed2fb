/*
 * Runs as a long-lived service: it reads ping.properties, looks up the regions and period linked
 * to its IP through a Zookeeper-backed PinService, then repeatedly pings every active user of
 * those regions and writes the results to Elasticsearch. start sets up three pieces in order, a
 * periodic PingTask, a once-a-minute status upload and a TERM signal handler, and then blocks on a
 * latch. Each PingTask run refreshes regions, ping settings and the daily index through init, then
 * scrolls the wasu-user index and queues one ping per user hit. destroy tears everything down and
 * releases the latch so start returns.
 */
package com.nornezo.tool.ping;

import com.google.common.base.Stopwatch;
import com.nornezo.tool.common.util.KillHandler;
import com.nornezo.tool.common.util.PropUtil;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.EsTaskBase;
import com.nornezo.tool.zookeeper.ZookeeperRegistryCenter;
import com.nornezo.tool.zookeeper.job.pin.PinConfig;
import com.nornezo.tool.zookeeper.job.pin.PinService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;

public class PingLoader extends EsTaskBase {

    private final static Logger log = LoggerFactory.getLogger(PingLoader.class);

    PingTaskManager pingManager;
    DefaultPingTaskListener pingListener;
    /**
     * Number of users queued in the current run; reset to 0 at the start of each search.
     */
    AtomicLong pingCount = new AtomicLong();

    /**
     * Regions whose users are pinged; replaced only when a lookup returns a non-empty list, so an
     * empty lookup during a run keeps the previous set.
     */
    List<Long> regionIds;
    int pingRunTimes = 0;
    //默认1小时
    long periodMinute = 60;
    PingConfig config = new PingConfig();

    ZookeeperRegistryCenter center;
    PinService pinService;

    Stopwatch sw = Stopwatch.createStarted();
    /**
     * Counted down only by a destroy that completes; start blocks on it so the calling thread
     * stays parked while the executors work.
     */
    CountDownLatch latch = new CountDownLatch(1);
    ScheduledExecutorService pingExecutor;
    ScheduledExecutorService uploadStatusExecutor;

    public PingLoader() {
        super(new EsClient());
        String propFileName = "ping.properties";
        PropUtil.load(propFileName);
        try {
            // Fills config from "ping."-prefixed keys, before the listener and the ping manager
            // are built, because the manager takes its thread count from config.
            PropUtil.populate(config,"ping.");
            periodMinute = PropUtil.getLong("ping.periodMinute", periodMinute);
            if (StringUtils.isEmpty(config.getIp())) {
                log.warn("ip is empty, please check " + propFileName);
                exit();
            }
            pingListener = new DefaultPingTaskListener(esClient);
            pingManager = new PingTaskManager(config.getThreads(), pingListener);
            center = new ZookeeperRegistryCenter();
            pinService = new PinService(center, "broadband");
        } catch (Exception e) {
            log.warn("load properties error or init fail,file:" + propFileName, e);
            exit();
        }

    }

    public void start() {
        log.info("PingLoader start");

        String ip = config.getIp();
        //如果没有归档的区域，程序退出
        List<Long> tmpRegionIds = pinService.findRegion(ip);
        if (CollectionUtils.isEmpty(tmpRegionIds)) {
            log.warn("linked region id is not found, ping will exit");
            exit();
        } else {
            regionIds = tmpRegionIds;
            log.warn("linked region is:" + regionIds);
        }

        //获取时间间隔
        long period = pinService.findPeriod();
        // A non-positive period from PinService keeps the value from properties, which defaults to
        // 60 minutes.
        if (period > 0) {
            periodMinute = period;
        }
        //开始ping操作
        startPingTask(periodMinute);
        //状态上报
        startUploadPinStatus(ip);
        //监听停止信号
        startKillSignal();

        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error("latch.await error",e);
        }
    }

    private void startPingTask(long periodMinute) {
        // On a period change the old executor is shut down; with the executor's default policy its
        // periodic task does not run again, so only one schedule stays active.
        if (pingExecutor != null) pingExecutor.shutdown();//如果时间改变，关闭线程
        pingExecutor = Executors.newSingleThreadScheduledExecutor();
        // The period is converted to milliseconds; e.g. 60 minutes gives 60 * 60 * 1000 =
        // 3,600,000 ms, with the first run 10 ms after scheduling.
        pingExecutor.scheduleAtFixedRate(new PingTask(), 10, periodMinute * 60 * 1000, TimeUnit.MILLISECONDS);
        log.warn("PingTask will start after 10ms, period:" + periodMinute + " minute");
    }

    private void startUploadPinStatus(String ip) {
        uploadStatusExecutor = Executors.newSingleThreadScheduledExecutor();
        // Persists this node's status every 60,000 ms from 10 ms onward, until destroy shuts the
        // executor down.
        uploadStatusExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pinService.persist(ip);
                log.info("pin[" + ip + "] upload");
            }
        }, 10, 60*1000, TimeUnit.MILLISECONDS);
        log.warn("upload pin status after 10ms");
    }

    private void startKillSignal() {
        new KillHandler(new KillHandler.HandlerListener() {
            public void handle(Signal signal) {
                log.warn("PingLoader shut down, signal:" + signal.getName());
                // Any signal other than TERM is logged and ignored; only TERM runs destroy.
                if (!StringUtils.equalsAnyIgnoreCase(signal.getName(),KillHandler.SIGNAL_TERM))
                    return;
                log.warn("start destroy");
                PingLoader.this.destroy();
            }
        });

    }

    /**
     * Refreshes per-run state before each search: the region list, ping settings from PinService
     * applied through the positive-only setters, and the daily index through the listener; an
     * IOException while creating the index leads to exit.
     */
    private void init() {
        //如果没有归档的区域
        List<Long> tmpRegionIds = pinService.findRegion(config.getIp());
        if (CollectionUtils.isEmpty(tmpRegionIds)) {
            log.warn("linked region id is not found, pingRunTimes=" + pingRunTimes);
        } else {
            regionIds = tmpRegionIds;
            log.warn("linked region is:" + regionIds);
        }

        //获取ping配置参数
        PinConfig pinconfig = pinService.findConfig();
        if (pinconfig != null) {
            config.timeout(pinconfig.getTimeout())
                    .size(pinconfig.getPackageSize())
                    .num(pinconfig.getPackageNum());
            log.info(pinconfig.toString());
        }
        //创建es索引
        try {
            pingListener.init();
        } catch (IOException e) {
            exit();
        }
    }

    private void searchPingUser(){
        log.info("searchPingUser start");
        try {
            // Paired with decrementAndGet in the scroll listener's end, so the count brackets one
            // whole search that PingTask checks through isRunning.
            this.incrementAndGet();
            sw.reset().start();
            pingCount.set(0);
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .must(QueryBuilders.termQuery("status", "on"))
                    .must(QueryBuilders.termsQuery("rid2", regionIds));
            EsQuery query = new EsQuery(boolQuery);
            query.setTimeout(20000);

            // Scrolls in pages of 1000 hits; each page goes to searchListener.load.
            esClient.searchScroll("wasu-user", "user", 1000, searchListener, query);
        } catch (Exception e) {
            log.error("searchPingUser error", e);
        } finally {
            log.info("searchPingUser end");
        }
    }

    EsSearchScrollListener searchListener = new EsSearchScrollListener() {
        @Override
        public boolean load(SearchHits hits) {
            for (SearchHit hit : hits.getHits()) {
                String ip = (String) hit.getSource().get("ip");
                String username = (String) hit.getSource().get("username");
                pingCount.incrementAndGet();
                pingManager.addAsynTask(new PingMeta(username,ip, config.getTimeout(),config.getRetryNum(),config.getPackageSize()));
            }
            // Waits on the ping manager after queuing a page, so the next page is requested only
            // after waitWhileRunning returns.
            pingManager.waitWhileRunning();
            log.info("add ping task count:" + pingCount.get());
            // The result turns false once destroy has set cancelled.
            return !cancelled;
        }

        @Override
        public void end(long totalHits) {
            log.info("searchPingUser end, totalHits:" + totalHits
                    + ",cost:" + sw.toString());
            PingLoader.this.decrementAndGet();
        }
    };

    @Override
    public void destroy() {
        Stopwatch sw = Stopwatch.createStarted();
        try {
            // cancelled is set first so a page finishing during shutdown returns false from load.
            cancelled = true;
            //删除在线节点
            pinService.remove(config.getIp());
            if (uploadStatusExecutor != null) {
                uploadStatusExecutor.shutdown();
            }
            if (pingExecutor != null) {
                pingExecutor.shutdown();
            }
            if (pingManager != null) {
                pingManager.cancel();
            }
            if (pingListener != null) {
                pingListener.destroy();
            }
            if (center != null) {
                center.close();
            }
            super.destroy();
            // If any earlier step throws, exit is called instead and the latch is not counted down
            // here.
            latch.countDown();
        } catch (Exception e) {
            exit();
        } finally {
            log.warn("PingLoader destroyed, cost:"+sw.toString());

        }
    }

    class PingTask implements Runnable{

        @Override
        public void run() {
            try {
                // If the previous run is still in progress when the next tick fires, this tick
                // does nothing rather than starting a second search.
                if (PingLoader.this.isRunning()) {
                    log.warn("PingTask is running, but next is coming, pingRunTimes:" + pingRunTimes);
                    return;
                }
                //检查时间是否发生变化
                long period = pinService.findPeriod();
                // When the stored period differs, this tick only reschedules: e.g. going from 60
                // to 30 starts a new executor firing every 1,800,000 ms from 10 ms later, and that
                // run does the pinging.
                if (period > 0 && !(periodMinute == period)) {
                    periodMinute = period;
                    startPingTask(periodMinute);
                    return;
                }

                pingRunTimes++;
                PingLoader.this.init();
                PingLoader.this.searchPingUser();
            } catch (Exception e) {
                log.error("PingTask run error", e);
            }
        }
    }
}
