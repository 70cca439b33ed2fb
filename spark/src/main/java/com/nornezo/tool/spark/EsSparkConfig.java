/*
 * Holds the Spark master, Elasticsearch nodes and port, executor memory, application name and a
 * user score defaulting to 60; check() requires every string setting to be non-empty.
 */
package com.nornezo.tool.spark;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * spark的配置信息
 * 
 */
@Data
public class EsSparkConfig {
  String master;
  String esNodes;
  String esPort;
  String executorMemory;
  int userScore = 60;
  String appName;

  public boolean check() {
    return StringUtils.isNotEmpty(master) && StringUtils.isNotEmpty(esNodes)
        && StringUtils.isNotEmpty(esPort) && StringUtils.isNotEmpty(executorMemory)
        && StringUtils.isNotEmpty(appName);
  }
}
