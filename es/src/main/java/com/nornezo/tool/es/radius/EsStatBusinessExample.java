/*
 * Calls EsStatBusiness once for each kind of query and prints the results. It starts with the top
 * regions and their descendant counts, then the user, a two-hour summary, abnormal users over
 * eight days and the user's ping trend. It then writes an online-user count for the current minute
 * and reads the online histogram back. Last, it adds one ping. destory runs in finally, so the
 * business is shut down even when a step throws.
 */
package com.nornezo.tool.es.radius;

import com.google.common.collect.Lists;
import com.nornezo.tool.es.EsInfo;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.radius.dataobj.EsRegionTree;
import com.nornezo.tool.es.radius.dataobj.EsTrendStatData;
import com.nornezo.tool.es.radius.dataobj.Region;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.joda.time.DateTime;

/**
 * The README's example: one call of each kind of query on the data that the jobs wrote
 * (users and regions, pings, PingCount's statistics). Argument: a username.
 */
public class EsStatBusinessExample {

	/** The last hours (under seven days: hourly statistics) or days (daily statistics). */
	static EsQuery last(int hours) {
		// The window runs from the given number of hours ago up to now.
		EsQuery query = new EsQuery();
		query.setStartDate(DateTime.now().minusHours(hours).toDate());
		query.setEndDate(new Date());
		return query;
	}

	public static void main(String[] args) throws Exception {
		String username = args.length > 0 ? args[0] : "user0001";
		EsStatBusiness business = new EsStatBusiness();
		try {
			// Parent id 0 lists the top-level regions; queryAllChilds then counts all the regions
			// below each one.
			for (EsRegionTree region : business.queryChilds(0)) {
				System.out.println("region: " + region.getId() + " " + region.getName() + ", regions below: "
						+ business.queryAllChilds(Lists.newArrayList(), region.getId(), 0).size());
			}
			System.out.println("user: " + business.queryUser(username));
			System.out.println("summary: " + business.querySummary(last(2)));
			// 8 * 24 is 192 hours, which is over seven days, so this query reads the daily
			// statistics.
			System.out.println("abnormal users of 8 days (delay >= 50): " + business.queryAbnormalUser(50, 0, last(8 * 24)));
			EsQuery trend = last(8 * 24);
			trend.setUsername(username);
			for (EsTrendStatData data : business.queryPingTrend(trend)) {
				System.out.println("ping trend: " + data.getShowKey() + " score " + data.getScore() + " delay " + data.getDelay()
						+ " lost " + data.getLost());
			}

			// Truncating to the minute puts the document on a whole-minute access time.
			Date minute = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0).toDate();
			List<EsInfo> online = Lists.newArrayList(new EsInfo(null, Map.<String, Object>of("rid1", 1, "onlineNum", 3, "accesstime", minute)));
			business.batchIndexOnlineUserByMin(minute, online);
			// Waits 1.5 s so that Elasticsearch's periodic refresh (one second by default) makes
			// the new document searchable.
			Thread.sleep(1500);
			EsQuery onlineQuery = last(2);
			// A Region left at its defaults, with level 0 and ids null, is set on the query.
			onlineQuery.setRegion(new Region());
			// his_accesstime and its online_num sum are the aggregation names that
			// queryOnlineUser's search returns.
			Histogram his = business.queryOnlineUser(onlineQuery).getAggregations().get("his_accesstime");
			for (Histogram.Bucket bucket : his.getBuckets()) {
				System.out.println("online users: " + bucket.getKeyAsString() + " "
						+ ((Sum) bucket.getAggregations().get("online_num")).getValue());
			}

			List<EsInfo> pings = Lists.newArrayList(new EsInfo(null, Map.<String, Object>of("username", username, "ip", "127.0.0.1",
					"completed", 5, "lost", 0, "avgtime", 1, "accesstime", new Date())));
			System.out.println("addPing: " + business.addPing(new Date(), pings));
		} finally {
			business.destory();
		}
	}
}
