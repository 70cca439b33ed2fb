/*
 * Aggregates ping records stored in Elasticsearch for one period into region-level and per-user
 * statistics, then writes them back to Elasticsearch. main chooses the mode: start counts the
 * previous calendar day, and startByHour counts a window of recent minutes whose length is read
 * from a properties file. Both modes first scroll the user index into an in-memory username map.
 * countByPeriod then scrolls the ping hits through countItem into a shared EsStatInfo. The
 * listener's end() calls countEnd, which creates the indexes, scores the statistics and
 * batch-writes region and user documents.
 */
package com.nornezo.tool.ping.count;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsInfo;
import com.nornezo.tool.es.EsInit;
import com.nornezo.tool.es.EsMapping;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.EsTaskBase;
import com.nornezo.tool.es.EsTaskManager;
import com.nornezo.tool.es.EsTool;
import com.nornezo.tool.es.cache.EsUserCache;
import com.nornezo.tool.es.radius.EsPeriodType;
import com.nornezo.tool.es.radius.EsRegionIdKey;
import com.nornezo.tool.es.radius.EsStatInfo;
import com.nornezo.tool.es.radius.dataobj.EsRegionStat;
import com.nornezo.tool.es.radius.dataobj.EsUser;
import com.nornezo.tool.es.radius.dataobj.EsUserStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.common.UUIDs;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingCount extends EsTaskBase {
	private static Logger logger = LoggerFactory.getLogger(PingCount.class);
	private static Logger countLog = LoggerFactory.getLogger("count");

	/**
	 * Running hit tally used only for log lines; both scroll listeners add to it and each resets
	 * it to zero in its end() callback.
	 */
	AtomicLong count = new AtomicLong();
	/**
	 * Defaults to 60 unless ping.properties sets ping.userScore; passed to statInfo.count when the
	 * period ends.
	 */
	int userScore = 60;
	/**
	 * Replaced by a new instance at the start of every countByPeriod, so statistics never carry
	 * over from one period to the next.
	 */
	EsStatInfo statInfo = null;
	/**
	 * Username to user, filled by buildUserCache; if two user documents share a username, the one
	 * loaded later wins.
	 */
	Map<String, EsUser> userCache = Maps.newHashMap();
	EsUserCache esUserCache;

	EsPeriodType periodType = EsPeriodType.DAY;
	/**
	 * Started at construction, so the cost logged in countEnd includes the user-cache build as
	 * well as the ping scroll.
	 */
	Stopwatch sw = Stopwatch.createStarted();
    /**
     * When true, users are looked up through esUserCache instead of userCache, hits are printed,
     * load stops after the first batch, no documents are queued, and main runs test() instead.
     */
    boolean test=false;

	public PingCount() {
		super(new EsClient());
		loadProperty("ping.properties");
		this.userScore = super.getInt("ping.userScore", userScore);
 		esUserCache=new EsUserCache(esClient);
	}

	/**
	 * Example: pingCount=60 at 10:37:25 gives startTime 09:37:00.000 and endTime 10:36:59.999, a
	 * window ending just before the current minute.
	 */
	public void startByHour() {
		this.periodType = EsPeriodType.HOUR;
		buildUserCache();

		Properties properties = loadProperties();
		// If the properties file cannot be read, properties is null and this throws; a missing or
		// non-numeric pingCount throws too, and main logs the error and exits with status 1.
		Integer pingCount = Integer.valueOf(properties.getProperty("pingCount"));

		DateTime startTime = DateTime.now().minusMinutes(pingCount).withSecondOfMinute(0).withMillisOfSecond(0);
		countLog.info("startTime:{}", startTime); 

		DateTime endTime = startTime.plusMinutes(pingCount).minusMillis(1);
		countLog.info("endTime:{}", endTime);
		countByPeriod(startTime, endTime);
	}

	public void start() {
		this.periodType = EsPeriodType.DAY;

 		if(!test) buildUserCache();

		DateTime now = DateTime.now();
// With days=1 the loop covers only yesterday, from 00:00:00 to 23:59:59.
int days=1;
		for (int i = 1; i <= days; i++) {
			DateTime startTime = now.minusDays(i).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0)
					.withMillisOfSecond(0);
			DateTime endTime = startTime.plusDays(1).minusSeconds(1);
			countByPeriod(startTime, endTime);
		}
	}

	// If the period crosses midnight, the end day names the index; otherwise the start day.
	private String findDateByDay(DateTime startTime, DateTime endTime) {
        // Day of month is taken in the default time zone; an hour window from 23:30 to
        // 00:29:59.999 therefore reads the index of the later day.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startTime.getMillis());
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endTime.getMillis());

        int sd = start.get(Calendar.DAY_OF_MONTH);
        int ed = end.get(Calendar.DAY_OF_MONTH);

        if (sd != ed) {
            return endTime.toString("yyyyMMdd");
        }
        return startTime.toString("yyyyMMdd");
    }

	public void countByPeriod(DateTime startTime, DateTime endTime) {
		countLog.info("countByPeriod start, startTime:" + startTime.toString() + ", endTime:" + endTime.toString());
		
		statInfo=new EsStatInfo();
		
		String period = findDateByDay(startTime, endTime);
		String index = "wasu-ping-" + period;
		String type = "ping";
		// Ping hits are selected by accesstime in epoch milliseconds, with both bounds included.
		EsQuery query = new EsQuery(
				QueryBuilders.rangeQuery("accesstime").from(startTime.getMillis()).to(endTime.getMillis()));
		query.setTimeout(10000);

		// Balanced by decrementAndGet in the listener's end(), after countEnd has finished.
		this.incrementAndGet();
		EsSearchScrollListener searchListener = new EsSearchScrollListener() {
			// Counts only this scroll's hits, unlike the shared count field.
			int loaded=0;
			@Override
			public boolean load(SearchHits hits) {
				for (SearchHit hit : hits.getHits()) {
					count.incrementAndGet();
					countItem(hit);
loaded++;
					if(test) System.out.println(hit.getSourceAsString());
				}
				countLog.info("load ping count:" + count.get());
 				// In test mode load returns false after the first batch; normal runs return true
 				// for every batch.
 				if(test) return false;
				return true;
			}

			@Override
			public void end(long totalHits) {
			    countLog.info("a:{}",loaded);

				countLog.info("countByPeriod end, totalHits:" + totalHits);
				// Statistics are saved before count is reset and the task counter is decremented.
				countEnd(startTime, endTime);

				count.set(0);
				decrementAndGet();
			}
		};
		esClient.searchScroll(index, type, 5000, searchListener, query);
	}

	private void buildUserCache() {
		EsQuery esQuery = new EsQuery(
				QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("ip")).must(QueryBuilders.existsQuery("rid1")));
		esQuery.setTimeout(10000);

		EsSearchScrollListener searchListener = new EsSearchScrollListener() {
			@Override
			public boolean load(SearchHits hits) {
				// A null batch returns false without touching the cache.
				if (hits == null || hits.getHits() == null)
					return false;
				for (SearchHit hit : hits.getHits()) {
					count.incrementAndGet();

					EsUser user = EsUser.build(hit.getSource());
					userCache.put(user.getUsername(), user);
				}
				countLog.debug("load user count:" + count.get());
				return true;
			}

			@Override
			public void end(long totalHits) {
				countLog.info("buildUserCache end, totalHits:" + totalHits);
				count.set(0);
			}
		};
		esClient.searchScroll("wasu-user", "user", 5000, searchListener, esQuery);
	}

	private void countItem(SearchHit hit) {
		// A missing username gives a null key; HashMap.get returns null for it, so the hit is
		// skipped.
		String username = (String) hit.getSource().get("username");

		EsUser user = null;
		if(test) {
			user =esUserCache.get(username);
		}else {
			user = userCache.get(username);
		}
		// Hits from unknown users, or from users with an empty username, add nothing to the
		// statistics.
		if (user == null || StringUtils.isEmpty(user.getUsername())) {
			return;
		}
		statInfo.build(hit.getSource(), user);
	}

	private void countEnd(DateTime startTime, DateTime endTime) {
		String userIndexPeriod = startTime.toString(EsPeriodType.getUserIndexFormat(this.periodType));
		// The listener's end() counts this period down after countEnd returns.
		if (!createIndex(userIndexPeriod)) {
			countLog.warn("createIndex error,userIndexPeriod:" + userIndexPeriod);
			return;
		}

		// The document timestamp is the period midpoint, rounded down to whole minutes. Example: a
		// day from 00:00:00 to 23:59:59 spans 1439 minutes, giving 719 and a timestamp of
		// 11:59:00.
		int minutes = Minutes.minutesBetween(startTime, endTime).getMinutes();
		Date date = startTime.plusMinutes(minutes / 2).toDate();

		// Must run before both save steps, since they read the regions that count produces.
		statInfo.count(this.userScore);
		savePingStatRegion(date);
		savePingStatRegionUser(userIndexPeriod, date);

		countLog.warn("save to es end, cost:" + sw.toString());
	}

	/**
	 * Creates the region index with its mapping, then the period's user index only if that
	 * succeeds. An IOException while reading either mapping file yields false.
	 */
	private boolean createIndex(String userIndexPeriod) {
		try {
			EsMapping region = new EsMapping(EsInit.typePingStatRegion,
					EsTool.readFileToString("pingStatRegionMapping.json"));
			EsMapping testUser = new EsMapping(EsInit.typePingStatUser,
					EsTool.readFileToString("pingStatUserMapping.json"));

			boolean result = esClient.indexWithMapping(
					periodType.getRegionIndex(),
					region);
			if (result) {
				result = esClient.indexWithMapping(
						periodType.getUserIndex() + userIndexPeriod, 
						testUser);
			}
			return result;
		} catch (IOException e) {
			countLog.error("createIndex error,userIndexPeriod:" + userIndexPeriod, e);
		}
		return false;
	}

	private void savePingStatRegion(Date date) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
		// Region documents go to a monthly index, suffixed with a dash and the year-month of the
		// midpoint date.
		String time = "-" + sf.format(date);

		String index = periodType.getRegionIndex() + time;
		String type = EsInit.typePingStatRegion;

		EsTaskManager esManager = null;

		try {
			esManager = EsTaskManager.build(esClient, index, type)
					.setFrequency(2000L)
					.setOpType(EsOpType.BATCH_INDEX)
					.start();

			for (Map.Entry<EsRegionIdKey, EsRegionStat> entry : statInfo.getRegions().entrySet()) {
				Map<String, Object> map = entry.getKey().toMap();
				Map<String, Object> map1 = entry.getValue().toMap();
				// A missing delay makes this throw; the catch below logs the error, and the
				// manager is then not destroyed.
				double delay = Double.valueOf(map1.get("delay").toString());
				// Regions whose delay is 100 or more are dropped. Stat fields are merged over the
				// key fields, so the stat wins when a name clashes.
				if (delay < 100) {
					map.putAll(map1);
					map.put("accesstime", date);
					if(!test)esManager.addTask(
							new EsInfo(UUIDs.base64UUID(), map));
				}
			}
			esManager.destoryWithoutEsClient();
		} catch (Exception e) {
			countLog.error("savePingStatRegion error,index:" + index, e);
		}
	}

	private void savePingStatRegionUser(String userIndexPeriod, Date date) {
		String index = periodType.getUserIndex() +  userIndexPeriod ;
		String type = EsInit.typePingStatUser;

		EsTaskManager esManager = null;
		try {
			esManager = EsTaskManager.build(esClient,  index, type)
					.setFrequency(2000L)
					.setOpType(EsOpType.BATCH_INDEX)
					.start();

			countLog.info("savePingStatRegionUser:{}", statInfo.getRegions().entrySet().size());
			// Each region's key fields and timestamp are shared by all user documents written for
			// that region.
			for (Map.Entry<EsRegionIdKey, EsRegionStat> entry : statInfo.getRegions().entrySet()) {
				Map<String, Object> map = entry.getKey().toMap();
				map.put("accesstime", date);

				saveTestUser(esManager, entry.getValue(), map);
			}
			esManager.destoryWithoutEsClient();
		} catch (Exception e) {
			countLog.error("savePingStatRegionUser error,userIndexPeriod:" + userIndexPeriod, e);
		}
	}

	/**
	 * Keeps users whose delay is under 100 and adds their username. The region fields are merged
	 * in last, so accesstime and the key fields overwrite any user fields of the same name.
	 */
	private void saveTestUser(EsTaskManager esManager, EsRegionStat stat, Map<String, Object> map) {
		for (Map.Entry<String, EsUserStat> userEntry : stat.getTestUser().entrySet()) {
			EsUserStat user = userEntry.getValue();
			Map<String, Object> esMap = user.toMap();
			double delay = Double.valueOf(esMap.get("delay").toString());
			if (delay < 100) {
				esMap.put("username", userEntry.getKey());
				esMap.putAll(map);
				if(!test)esManager.addTask(new EsInfo(UUIDs.base64UUID(), esMap));
			}
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		this.userCache.clear();
	}

	/**
	 * A first argument of "hour" selects the recent-minutes mode; anything else, or no arguments,
	 * counts yesterday. destroy runs only when no exception was thrown.
	 */
	public static void main(String[] args) {
		try {
			PingCount count = new PingCount();
			
			if(count.test) {
				count.test();
			}else
			if (ArrayUtils.isNotEmpty(args) && StringUtils.equals("hour", args[0])) {
				count.startByHour();
			} else {
				count.start();
			}
			count.destroy();
		} catch (Exception e) {
			countLog.error("PingCounter error", e);
			System.exit(1);
		}
	}

	private Properties loadProperties() {
		InputStream inputStream = null;
		try {
			// Reads a fixed absolute path. Any failure is logged and null is returned, and the
			// stream is closed in finally either way.
			File file = new File("/data/tool/count.properties");
			inputStream = new FileInputStream(file);

			return readProperties(inputStream);
		} catch (Exception e) {
			countLog.error("loadProperties", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					countLog.error("inputStream", e);
				}
			}
		}
		return null;
	}

	private Properties readProperties(InputStream input) throws Exception {

		Properties properties = new Properties();
		properties.load(input);

		return properties;
	}

	/**
	 * Computes and logs the same window as startByHour, formatted as readable timestamps, but runs
	 * no query.
	 */
	private void test() {

		Properties properties = loadProperties();
		Integer pingCount = Integer.valueOf(properties.getProperty("pingCount"));

		DateTime startTime = DateTime.now().minusMinutes(pingCount).withSecondOfMinute(0).withMillisOfSecond(0);
		SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		countLog.info("startTime:{}", sf.format(startTime.toDate())); 

		DateTime endTime = startTime.plusMinutes(pingCount).minusMillis(1);
		countLog.info("endTime:{}", sf.format(endTime.toDate()));
	}
}
