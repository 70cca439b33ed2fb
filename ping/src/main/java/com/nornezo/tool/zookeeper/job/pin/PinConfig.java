package com.nornezo.tool.zookeeper.job.pin;

import lombok.Data;

/**
 * Ping parameters set for all probes in ZooKeeper.
 */
@Data
public class PinConfig {

    long timeout;
    int packageSize;
    int packageNum;
}
