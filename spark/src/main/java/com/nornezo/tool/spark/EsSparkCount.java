/*
 * Two standalone Spark jobs run against Elasticsearch. testSpark is the one main runs: it reads
 * the master, application name and Elasticsearch node and port from spark.properties, prints the
 * documents in wasu-user that match one username, and then writes two small maps as documents into
 * spark/docs. testReadFile uses fixed connection settings, reads a text source and adds up its
 * line lengths. Each method creates its own context and stops it in a finally block.
 */
package com.nornezo.tool.spark;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornezo.tool.common.util.PropUtil;

import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.storage.StorageLevel;
import org.elasticsearch.spark.rdd.api.java.JavaEsSpark;

public class EsSparkCount {

  public static void main(String[] args) {
    testSpark();
  }

  public static void testSpark() {
    // master and Elasticsearch address come from spark.properties
    EsSparkConfig config = new EsSparkConfig();
    PropUtil.load("spark.properties");
    // Copies properties prefixed "spark." into the config fields; check() is not called here.
    PropUtil.populate(config, "spark.");
    SparkConf conf = new SparkConf().setMaster(config.getMaster()).setAppName(config.getAppName());
    conf.set("es.nodes", config.getEsNodes());
    conf.set("es.port", config.getEsPort());
    conf.set("spark.testing.memory", "547480000"); // if not allocated enough memory spark can be
                                                   // problematic

    JavaSparkContext jsc = new JavaSparkContext(conf);
    try {
      String resource = "wasu-user";

      // 直接连接ES集群读取数据
      JavaPairRDD<String, Map<String, Object>> esRDD =
          JavaEsSpark.esRDD(jsc, resource, "{\"query\":{\"match\":{\"username\":\"user0001\"}}}");
      // collectAsMap brings every match to the driver, keyed by document id with the field map as
      // value, so the printing happens locally.
      for (Map.Entry<String, Map<String, Object>> entry : esRDD.collectAsMap().entrySet()) {
        System.out.println("es--" + entry.getKey());
        System.out.println("es--" + entry.getValue());
      }

      // write to es
      JavaRDD<Map<String, ?>> javaRDD = jsc.parallelize(ImmutableList.of(
          ImmutableMap.of("one", 1, "two", 2), ImmutableMap.of("OTP", "Otopeni", "SFO", "San Fran")));

      // Each map becomes one document; the resource string is index/type.
      JavaEsSpark.saveToEs(javaRDD, "spark/docs");
    } finally {
      // the context is released on every path, so the program can end
      jsc.stop();
    }
  }

  public static void testReadFile() {
    SparkConf conf = new SparkConf().setMaster("spark://203.0.113.10:7077").setAppName("bd");
    conf.set("es.nodes", "203.0.113.10");
    conf.set("es.port", "9200");
    conf.set("spark.testing.memory", "547480000"); // if not allocated enough memory spark can be
                                                   // problematic

    JavaSparkContext sc = new JavaSparkContext(conf);
    try {
      JavaRDD<String> lines =
          sc.textFile("https://www.elastic.co/guide/en/elasticsearch/hadoop/master/spark.html#spark-sql");
      // map is lazy, so this println runs on the executors only when reduce below starts the job.
      JavaRDD<Integer> lineLengths = lines.map(new Function<String, Integer>() {
        @Override
        public Integer call(String s) {
          System.out.println("每行长度" + s.length());
          return s.length();

        }
      });
      // Adds lengths pairwise: lines of length 3 and 5 give 8. On an empty RDD reduce throws
      // instead of returning 0.
      int totalLength = lineLengths.reduce(new Function2<Integer, Integer, Integer>() {
        @Override
        public Integer call(Integer a, Integer b) {
          return a + b;
        }
      });

      System.out.println(totalLength);
      lineLengths.persist(StorageLevel.MEMORY_ONLY());
    } finally {
      // the context is released on every path, so the program can end
      sc.stop();
    }
  }

}
