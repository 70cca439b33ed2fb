/*
 * Counts ping documents from Elasticsearch with Spark and writes per-region and per-user
 * statistics back. The constructor loads spark.properties, exits when a setting is missing, and
 * opens one Spark context that every pass shares. start() for a day, or startByHour(), first fills
 * userCache with users that have ip and rid1. It then reads the previous day by username batches
 * or the previous hour by accesstime range. Each record goes through countItem into statInfo, and
 * countEnd scores and saves the results. buildUserCache must run before counting, or countItem
 * drops every record.
 */
package com.nornezo.tool.spark;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.nornezo.tool.common.util.PropUtil;
import com.nornezo.tool.es.EsInit;
import com.nornezo.tool.es.EsMapping;
import com.nornezo.tool.es.EsTaskBase;
import com.nornezo.tool.es.EsTool;
import com.nornezo.tool.es.radius.EsPeriodType;
import com.nornezo.tool.es.radius.EsRegionIdKey;
import com.nornezo.tool.es.radius.EsStatInfo;
import com.nornezo.tool.es.radius.dataobj.EsRegionStat;
import com.nornezo.tool.es.radius.dataobj.EsUser;
import com.nornezo.tool.es.radius.dataobj.EsUserStat;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.spark.rdd.api.java.JavaEsSpark;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * spark方式汇总数据
 * 
 */
public class PingCountWithSpark extends EsTaskBase {
  private static final Logger log = LoggerFactory.getLogger(PingCountWithSpark.class);

  /**
   * A record counter shared by the passes; each pass resets it to 0 at its end, so a value is only
   * meaningful within one pass.
   */
  AtomicLong count = new AtomicLong();
  /**
   * The accumulator for the current period; countByPeriod and countByDay replace it, and countEnd
   * reads it.
   */
  EsStatInfo statInfo = null;

  EsSparkConfig config = new EsSparkConfig();

  /**
   * Maps username to user; buildUserCache fills it and countItem looks records up in it.
   */
  Map<String, EsUser> userCache = Maps.newHashMap(); // user cache info

  JavaSparkContext jsc;
  /**
   * Picks the index names and user-index date format used by countEnd and the save methods.
   */
  EsPeriodType periodType = EsPeriodType.DAY;

  public PingCountWithSpark() {
    super(null);
    loadProperty("spark.properties");
    String propFileName = "spark.properties";
    PropUtil.load(propFileName);
    try {
      PropUtil.populate(config, "spark.");

      // userScore is not covered by check().
      if (!config.check()) {
        log.error("please check " + propFileName + ", system will exit");
        exit();
      }
    } catch (Exception e) {
      log.warn("load properties error,file:" + propFileName, e);
      exit();
    }

    SparkConf conf = new SparkConf().setMaster(config.getMaster()).setAppName(config.getAppName());
    conf.set("es.nodes", config.getEsNodes());
    conf.set("es.port", config.getEsPort());
    // Lets saveToEs create a missing index on its first write.
    conf.set("es.index.auto.create", "true");
    conf.set("spark.executor.memory", config.getExecutorMemory());
    conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
    jsc = new JavaSparkContext(conf);
  }

  /**
   * 按小时计算
   */
  public void startByHour() {
    periodType = EsPeriodType.HOUR;
    DateTime now = DateTime.now();
    buildUserCache();
    // Only the hour before the current one is processed; a larger value would step back one more
    // hour per iteration.
    int hours = 1;
    for (int i = 1; i <= hours; i++) {
      // At 14:25 this gives 13:00:00.000, and endTime becomes 13:59:59.999.
      DateTime startTime =
          now.minusHours(i).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
      DateTime endTime = startTime.plusHours(1).minusMillis(1);
      countByPeriod(startTime, endTime);
    }
  }

  /**
   * 按天计算
   */
  public void start() {
    periodType = EsPeriodType.DAY;
    DateTime now = DateTime.now();
    buildUserCache();
    int days = 1;
    for (int i = 1; i <= days; i++) {
      // Midnight of the previous day; the end is 23:59:59 of that day, one second before the next
      // midnight, unlike the hourly path.
      DateTime startTime =
          now.minusDays(i).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0)
              .withMillisOfSecond(0);
      DateTime endTime = startTime.plusDays(1).minusSeconds(1);
      // The daily path filters by username only, so endTime here matters just for the midpoint
      // that countEnd computes.
      countByDay(startTime, endTime);
    }
  }

  /**
   * 计算[startTime, endTime]时间段Ping数据
   * 
   * @param startTime
   * @param endTime
   */
  public void countByPeriod(DateTime startTime, DateTime endTime) {
    log.info("countByPeriod start, startTime:" + startTime.toString() + ", endTime:"
        + endTime.toString());
    this.incrementAndGet();

    // A fresh accumulator keeps the previous period's totals out of this one.
    statInfo = new EsStatInfo();
    // The index comes from the start date; an hourly range never crosses midnight, so one daily
    // index covers it.
    String period = startTime.toString("yyyyMMdd");
    String index = "wasu-ping-" + period;
    String type = "ping";
    RangeQueryBuilder builder =
        QueryBuilders.rangeQuery("accesstime").from(startTime.getMillis()).to(endTime.getMillis());
    String queryStr = "{\"query\":" + builder.toString() + "}";

    // values() drops the document ids and keeps the field maps.
    JavaRDD<Map<String, Object>> esRDD =
        JavaEsSpark.esRDD(jsc, index + "/" + type, queryStr).values();

    // collect pulls every match to the driver, so countItem, statInfo and userCache all run on the
    // driver thread.
    for (Map<String, Object> entry : esRDD.collect()) {
      count.incrementAndGet();
      countItem(entry);
      if (count.get() % 1000 == 0) {
        log.info("countByPeriod foreach, count:" + count.get());
      }
    }

    log.info("countByPeriod end, total count:" + count.get());

    // 保存到ES中
    countEnd(startTime, endTime);

    // The reset comes after countEnd, so the next pass starts from 0.
    count.set(0); // 重置计数
    this.decrementAndGet();
  }

  /**
   * 按天统计
   * 
   * @param startTime
   * @param endTime
   */
  public void countByDay(DateTime startTime, DateTime endTime) {
    log.info("countByDay start, startTime:" + startTime.toString() + ", endTime:"
        + endTime.toString());
    this.incrementAndGet();

    statInfo = new EsStatInfo();
    // 循环获取每一个用户的访问记录
    List<String> usernames = Lists.newArrayList();
    // Usernames go out in batches of 1000 terms: 2500 cached users give batches of 1000, 1000 and
    // 500.
    for (String item : userCache.keySet()) {
      usernames.add(item);

      if (usernames.size() == 1000) {
        countByUserNames(startTime, usernames);
        usernames.clear();
      }
    }
    // When the cache is empty no query runs, and countEnd still runs on the empty statInfo.
    if (!usernames.isEmpty()) {
      countByUserNames(startTime, usernames);
    }

    // count covers every batch, because countByUserNames never resets it.
    log.info("countByDay end, total count:" + count.get());

    // 保存到ES中
    countEnd(startTime, endTime);

    count.set(0); // 重置计数
    this.decrementAndGet();
  }

  /**
   * 获取指定用户名范围内的指定一天的记录
   * 
   * @param startTime
   * @param usernames
   */
  public void countByUserNames(DateTime startTime, List<String> usernames) {
    // 各批次累加到同一个统计对象中
    if (statInfo == null) {
      statInfo = new EsStatInfo();
    }
    // The start date only picks the daily index; the query has no time filter, so every document
    // for these users in that index is counted.
    String period = startTime.toString("yyyyMMdd");
    String index = "wasu-ping-" + period;
    String type = "ping";
    // Matches documents whose username equals any name in the batch.
    TermsQueryBuilder builder = QueryBuilders.termsQuery("username", usernames);
    String queryStr = "{\"query\":" + builder.toString() + "}";

    JavaRDD<Map<String, Object>> esRDD =
        JavaEsSpark.esRDD(jsc, index + "/" + type, queryStr).values();

    for (Map<String, Object> entry : esRDD.collect()) {
      count.incrementAndGet();
      countItem(entry);
    }
  }

  /**
   * 加载用户数据，保留用户与区域的关系
   * 
   */
  private void buildUserCache() {
    log.info("buildUserCache start");
    this.incrementAndGet();

    // 取用户信息
    String index = "wasu-user";
    String type = "user";

    // Only users with both an ip and a rid1 field are cached, so countItem ignores pings from any
    // other user.
    BoolQueryBuilder builder =
        QueryBuilders.boolQuery().must(QueryBuilders.existsQuery("ip"))
            .must(QueryBuilders.existsQuery("rid1"));
    String queryStr = "{\"query\":" + builder.toString() + "}";

    JavaRDD<Map<String, Object>> esRDD =
        JavaEsSpark.esRDD(jsc, index + "/" + type, queryStr).values();

    for (Map<String, Object> entry : esRDD.collect()) {
      count.incrementAndGet();
      EsUser user = EsUser.build(entry);
      // When a username appears twice, the document read last replaces the earlier one.
      userCache.put(user.getUsername(), user);
    }

    log.info("buildUserCache end, total count:" + count.get());
    count.set(0); // 重置计数
    this.decrementAndGet();
  }

  /**
   * 取一级区域信息
   * 
   */
  private List<Long> getLevel1Region() {
    log.info("buildUserCache start");
    this.incrementAndGet();

    // 取区域信息
    String index = "wasu-region";
    String type = "region";

    BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("level", 1));
    String queryStr = "{\"query\":" + builder.toString() + "}";

    JavaRDD<Map<String, Object>> esRDD =
        JavaEsSpark.esRDD(jsc, index + "/" + type, queryStr).values();

    List<Long> ids = Lists.newArrayList();
    for (Map<String, Object> entry : esRDD.collect()) {
      count.incrementAndGet();
      // Appending "" turns a null id into "null", and toLong maps that, like any other non-numeric
      // id, to 0.
      ids.add(NumberUtils.toLong(entry.get("id") + ""));
    }


    log.info("getLevel1Region end, total count:" + count.get());
    count.set(0); // 重置计数
    this.decrementAndGet();

    return ids;
  }

  /**
   * 处理每一条数据
   * 
   * @param map
   */
  private void countItem(Map<String, Object> map) {
    String username = (String) map.get("username");
    EsUser user = userCache.get(username); // 取用户信息
    // A null username could match a cached user stored under a null name; the isEmpty check on the
    // cached name rejects that case.
    if (user == null || StringUtils.isEmpty(user.getUsername())) {
      return;
    }

    // Folds the record into the accumulator together with its cached user.
    this.statInfo.build(map, user);
  }

  /**
   * 完成数据处理，保存到ES
   * 
   */
  private void countEnd(DateTime startTime, DateTime endTime) {
    String userIndexPeriod = startTime.toString(EsPeriodType.getUserIndexFormat(periodType));

    // accesstime取中间时间
    int minutes = Minutes.minutesBetween(startTime, endTime).getMinutes();
    Date date = startTime.plusMinutes(minutes / 2).toDate();

    // Scores with the configured userScore (60 by default) before either save reads statInfo.
    statInfo.count(config.getUserScore()); // 计算评分
    // The region save runs first; if it throws, the user save is skipped and the exception ends
    // the pass.
    savePingStatRegion(date);
    savePingStatRegionUser(userIndexPeriod, date);


    log.warn("save to es end");
  }

  /**
   * Only registers a JVM shutdown hook, so the context stops when the process exits, not when this
   * returns.
   */
  void stop() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        if (jsc != null) {
          jsc.stop();
        }
      }
    });
  }

  /**
   * Creates the region index, and then the per-period user index only if the first call returned
   * true; an IOException while reading either mapping file gives false.
   */
  private boolean createIndex(String userIndexPeriod) {
    try {
      EsMapping region =
          new EsMapping(EsInit.typePingStatRegion,
              EsTool.readFileToString("pingStatRegionMapping.json"));
      EsMapping testUser =
          new EsMapping(EsInit.typePingStatUser,
              EsTool.readFileToString("pingStatUserMapping.json"));

      boolean result = esClient.indexWithMapping(periodType.getRegionIndex(), region);
      if (result) {
        result =
            esClient.indexWithMapping(periodType.getUserIndex() + userIndexPeriod,
                testUser);
      }

      return result;
    } catch (IOException e) {
      log.error("createIndex error,userIndexPeriod:" + userIndexPeriod, e);
    }
    return false;
  }

  private void savePingStatRegion(Date date) {
    String index = periodType.getRegionIndex();
    String type = EsInit.typePingStatRegion;

    try {
      List<Map<String, Object>> datas = Lists.newArrayList();
      // One document per region key: the key fields merged with the stat fields, where stat fields
      // win on a name clash, plus the midpoint accesstime.
      for (Map.Entry<EsRegionIdKey, EsRegionStat> entry : statInfo.getRegions().entrySet()) {
        Map<String, Object> map = entry.getKey().toMap();
        map.putAll(entry.getValue().toMap());
        map.put("accesstime", date);
        datas.add(map);
      }
      // Creating an RDD of maps
      JavaRDD<Map<String, Object>> javaRDD = jsc.parallelize(datas);
      JavaEsSpark.saveToEs(javaRDD, index + "/" + type);
      log.info("savePingStatRegion, total count:{}, index:{}, type:{}",
          datas.size(), index, type);
    } catch (Exception e) {
      // a failed save fails the run
      throw new IllegalStateException("savePingStatRegion error,index:" + index, e);
    }
  }

  private void savePingStatRegionUser(String userIndexPeriod, Date date) {
    String index = periodType.getUserIndex() + userIndexPeriod;
    String type = EsInit.typePingStatUser;

    try {
      List<Map<String, Object>> datas = Lists.newArrayList();
      count.set(0); // 重置计数
      // One document per (region, user) pair.
      for (Map.Entry<EsRegionIdKey, EsRegionStat> entry : statInfo.getRegions().entrySet()) {
        Map<String, Object> map = entry.getKey().toMap();
        map.put("accesstime", date);
        for (Map.Entry<String, EsUserStat> userEntry : entry.getValue().getTestUser().entrySet()) {
          EsUserStat user = userEntry.getValue();
          Map<String, Object> esMap = user.toMap();
          esMap.put("username", userEntry.getKey());
          // The region-key fields and accesstime are added last, so they overwrite any user stat
          // field with the same name.
          esMap.putAll(map);
          datas.add(esMap);
          count.incrementAndGet();
        }
      }

      // Creating an RDD of maps
      JavaRDD<Map<String, Object>> javaRDD = jsc.parallelize(datas);
      JavaEsSpark.saveToEs(javaRDD, index + "/" + type);

      log.info("savePingStatRegionUser, total count:{}, index:{}, type:{}",
          datas.size(), index, type);
      count.set(0); // 重置计数
    } catch (Exception e) {
      // a failed save fails the run
      throw new IllegalStateException("savePingStatRegionUser error,userIndexPeriod:" + userIndexPeriod, e);
    }
  }

  /**
   * Clears the cache and stops the shared context; this instance cannot run another pass
   * afterwards.
   */
  public void destory() {
    userCache.clear(); // user cache info
    if (jsc != null) {
      jsc.stop();
    }
  }

  public static void main(String[] args) {
    try {
      EsInit.withSpark();

      PingCountWithSpark count = new PingCountWithSpark();

      // Hour mode runs only when the first argument is exactly "hour"; no argument, or any other
      // value, runs the daily job.
      if (ArrayUtils.isNotEmpty(args) && StringUtils.equals("hour", args[0])) {
        count.startByHour();
      } else {
        count.start();
      }

      // This is skipped when an exception is thrown; that path ends the process with status 1, and
      // Spark's own shutdown hook stops the context.
      count.destory();
    } catch (Exception e) {
      log.error("PingCounterWithSpark error", e);
      // Exit status 1 tells the caller the run failed.
      System.exit(1);
    }
  }

}
