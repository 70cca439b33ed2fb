/*
 * Keeps an in-memory static map from username to user, filled by a scroll search over user
 * documents that have both an ip and a region1 field. The isRunning flag is set when a load starts
 * and cleared in the listener's end callback. While it is set, load skips, and waitWhileRunning
 * lets callers block until it is cleared.
 */
package com.nornezo.tool.es.radius;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.EsTool;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载用户到内存
 */
public class EsUserLoader {
    private static final Logger log = LoggerFactory.getLogger(EsUserLoader.class);

    private static Map<String, EsUser> users = Maps.newConcurrentMap();
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    private EsUserLoader() {
    }

    /**
     * 将用户加载到内存
     */
    public static void load() {
        if (isRunning.get()) {
            log.info("load user is running");
            return;
        }

        log.info("load user to memory start");
        isRunning.set(true);
        // The map is emptied before loading, so while a load runs get can return null for users
        // not yet reloaded.
        users.clear();
        AtomicLong count = new AtomicLong();
        EsClient esClient = new EsClient();
        Stopwatch sw = Stopwatch.createStarted();
        EsSearchScrollListener searchListener = new EsSearchScrollListener() {
            @Override
            public boolean load(SearchHits hits) {
                for (SearchHit hit : hits.getHits()) {
                    EsUser user = EsUser.build(hit.getSource());
                    count.incrementAndGet();
                    // A later hit with the same username replaces the earlier user.
                    users.put(user.getUsername(), user);
                }
                log.info("load user count:" + count.get());
                return true;
            }

            @Override
            public void end(long totalHits) {
                log.info("load user end, totalHits:{},cost:{}", totalHits, sw.toString());
                // Releases the client created for this load; it is not reused.
                esClient.destroy();
                isRunning.set(false);
                // A totalHits of -1 discards everything collected, leaving the map empty until the
                // next load.
                if (totalHits == -1L) {
                    users.clear();
                }
            }
        };

        EsQuery query = new EsQuery(QueryBuilders.existsQuery("ip"));
        query.setFilter(QueryBuilders.existsQuery("region1"));
        query.setTimeout(10 * 1000);
        esClient.searchScroll("wasu-user", "user", 1000, searchListener, query);
    }

    public static EsUser get(String username) {
        // Null or empty names return null without a map lookup; unknown names also return null.
        if (StringUtils.isEmpty(username)) {
            return null;
        }
        return users.get(username);
    }

    public static void waitWhileRunning() {
        while (isRunning.get()) {
            EsTool.sleep(500);
        }
    }

}
