/*
 * Receives each finished ping job from the ping task manager and turns its statistics into one
 * document. It hands that document to an Elasticsearch batch task manager set to a 10,000
 * frequency in BATCH_INDEX mode. init creates the daily "wasu-ping-yyyyMMdd" index with the
 * pingMapping.json mapping and records the day boundary that onComplete uses when stamping
 * documents. Callers re-run init to roll onto a new day's index, and destroy stops the batch
 * manager.
 */
package com.nornezo.tool.ping;

import com.google.common.collect.Maps;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsDateUtil;
import com.nornezo.tool.es.EsMapping;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsTaskManager;
import com.nornezo.tool.es.EsTool;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.common.UUIDs;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPingTaskListener  implements PingTaskManager.PingTaskListener {

    private final static Logger log = LoggerFactory.getLogger(DefaultPingTaskListener.class);
    EsClient esClient;
    EsTaskManager esManager;
    /**
     * Current time when init last ran, and 23:59:59 of that day; the index name is built from the
     * same day, and both are reset by each init call.
     */
    Date today;
    Date todayLast;

    public DefaultPingTaskListener(EsClient esClient) throws IOException {
        this.esClient = esClient;
        String index ="wasu-ping-"+ DateTime.now().toString("yyyyMMdd");
        this.esManager = EsTaskManager.build(esClient, index, "ping")
                .setFrequency(10000)
                .setOpType(EsOpType.BATCH_INDEX)
                .start();

        // init replaces the index given to the builder with one it has just created with its
        // mapping, before any document can be added.
        init();
    }

    public void init() throws IOException {
        today = new Date();
        todayLast = DateTime.now().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).toDate();
        String index ="wasu-ping-"+ EsDateUtil.format(today, "yyyyMMdd");
        createIndex(index);
        esManager.setIndex(index);
    }

    public void destroy(){
        if (esManager != null) {
            esManager.destory();
        }
    }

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
        // A ping that finishes after midnight is stamped 23:59:59 of the index day, so its time
        // still matches the index it goes into; e.g. a run begun on the 3rd that ends at 00:05 on
        // the 4th gets 23:59:59 on the 3rd.
        if (EsDateUtil.isSameDay(today, now)) {
            map.put("accesstime", now);
        } else {
            map.put("accesstime", todayLast);
        }

        // Each document gets a fresh random id, so pinging the same user again adds a new document
        // rather than overwriting one.
        esManager.addTask(UUIDs.base64UUID(), map);
    }

    private void createIndex(String index) throws IOException {
        String type = "ping";
        EsMapping ping = new EsMapping(type, EsTool.readFileToString("pingMapping.json"));
        esClient.indexWithMapping(index, ping);
        log.error("createIndex success");
    }
}
