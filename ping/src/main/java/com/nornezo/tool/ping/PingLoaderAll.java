/*
 * Performs a single pass that pings every active user having an rid1 field, writes each result to
 * the day's ping index, then ends the process. The constructor reads timeout, retry and thread
 * settings from ping.properties, creates the index with its mapping and starts the batch writer.
 * start scrolls the wasu-user index and hands each page of users to the ping manager. When the
 * scroll ends, destroy stops both managers and exit terminates the JVM. Unlike PingLoader it has
 * no schedule, region filter or Zookeeper state.
 */
package com.nornezo.tool.ping;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsDateUtil;
import com.nornezo.tool.es.EsMapping;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.EsTaskBase;
import com.nornezo.tool.es.EsTaskManager;
import com.nornezo.tool.es.EsTool;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.common.UUIDs;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingLoaderAll extends EsTaskBase {

    private final static Logger log = LoggerFactory.getLogger(PingLoaderAll.class);

    EsTaskManager esManager;
    PingTaskManager pingManager;
    AtomicLong pingCount = new AtomicLong();

    int timeoutMillis = 1000;
    int retryNum = 5;
    Date today = null;
    Date todayLast = null;
    Stopwatch sw = Stopwatch.createStarted();

    public PingLoaderAll() {
        // Field initializers run after this super call and before the rest of the body, so
        // pingListener is already set when it is passed to PingTaskManager below.
        super(new EsClient());

        loadProperty("ping.properties");
        timeoutMillis = getInt("ping.timeout", timeoutMillis);
        retryNum = getInt("ping.retryNum", retryNum);

        int pingThreads = getInt("ping.threads", 50);

        DateTime now = DateTime.now();
        today = now.toDate();
        // today and todayLast are set once and never rolled, so a run that crosses midnight keeps
        // writing to the start day's index with accesstime clamped to that day's 23:59:59.
        todayLast = now.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).toDate();
        String index = "wasu-ping-" + EsDateUtil.format(today, "yyyyMMdd");
        String type = "ping";
        try {
            EsMapping ping = new EsMapping(type, EsTool.readFileToString("pingMapping.json"));
            esClient.indexWithMapping(index, ping);

            pingManager = new PingTaskManager(pingThreads, pingListener);

            esManager = EsTaskManager.build(esClient, index, type)
                    .setFrequency(10000)
                    .setOpType(EsOpType.BATCH_INDEX)
                    .start();
        } catch (Exception e) {
            // Any failure while creating the index or the managers leads to exit, which here ends
            // the JVM.
            log.error("PingLoaderAll init error", e);
            exit();
        }
    }

    public void start() {
        try {
            log.info("PingLoaderAll start");
            EsQuery query = new EsQuery(QueryBuilders.termQuery("status", "on"));
            // The exists query on rid1 is applied as a filter on top of the status term query.
            query.setFilter(QueryBuilders.existsQuery("rid1"));
            query.setTimeout(20000);
            esClient.searchScroll("wasu-user", "user", 1000, searchListener,
                    query);
        } catch (Exception e) {
            log.error("start error", e);
            exit();
        }
    }

    EsSearchScrollListener searchListener = new EsSearchScrollListener() {
        @Override
        public boolean load(SearchHits hits) {
            for (SearchHit hit : hits.getHits()) {
                String ip = (String) hit.getSource().get("ip");
                String username = (String) hit.getSource().get("username");
                pingCount.incrementAndGet();

                // Timeout and retry count come from the constructor's properties; the size
                // argument is passed as 0.
                pingManager.addAsynTask(new PingMeta(username,ip, timeoutMillis,retryNum, 0));
            }

            pingManager.waitWhileRunning();
            log.info("add ping task count:" + pingCount.get());
            // Always true, so the scroll runs through every page; the run stops only in end.
            return true;
        }

        @Override
        public void end(long totalHits) {
            log.info("searchScroll end, totalHits:" + totalHits
                    + ",cost:" + sw.toString());
            // Reaching the end of the scroll destroys the loader, which ends the process.
            PingLoaderAll.this.destroy();
        }
    };

    PingTaskManager.PingTaskListener pingListener = new PingTaskManager.PingTaskListener() {
        @Override
        public void onResult(PingResult pingResult) {
            log.debug(System.currentTimeMillis() + ":" + pingResult);
        }

        @Override
        public void onComplete(PingMeta pingMeta) {
            PingStats stat = pingMeta.getStat();
            Map<String, Object> map = Maps.newHashMap();
            map.put("username", pingMeta.getUsername());
            map.put("ip", pingMeta.getTargetHost());
            map.put("completed", stat.getPingsCompleted());
            map.put("lost", stat.getPacketsLost());
            map.put("mintime", stat.getMinTimeTakenMillis());
            map.put("maxtime", stat.getMaxTimeTakenMillis());
            map.put("avgtime", stat.getAverageTimeTakenMillis());
            Date now = new Date();
            // A ping that finishes after the start day is stamped with that day's 23:59:59,
            // keeping it on the day the index is named for.
            if (EsDateUtil.isSameDay(today, now)) {
                map.put("accesstime", now);
            } else {
                map.put("accesstime", todayLast);
            }

            esManager.addTask(UUIDs.base64UUID(), map);
        }
    };

    @Override
    public void destroy() {
        try {
            if (pingManager != null) {
                pingManager.cancel();
            }
            if (esManager != null) {
                esManager.destory();
            }
            super.destroy();
        } finally {
            // exit runs in finally, so the process terminates even if a cleanup step throws.
            exit();
        }
    }

    @Override
    public void exit() {
        // Terminates the JVM with status 0, including when called from the error paths in the
        // constructor or start.
        System.exit(0);
    }
}
