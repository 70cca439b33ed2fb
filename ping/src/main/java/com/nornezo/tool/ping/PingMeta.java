/*
 * Holds one ping job's inputs (user, target host, timeout, attempt count and packet size) and,
 * once the job finishes all its attempts, the PingStats it produced; Lombok's @Data supplies the
 * getters and setters.
 */
package com.nornezo.tool.ping;

import com.stealthcopter.networktools.ping.PingStats;

import lombok.Data;

/**
 *ping任务元数据
 */
@Data
public class PingMeta {

    private String username;
    private String targetHost;
    private int timeoutMillis = 500;
    private int retryNum = 1;
    private int packageSize = 0;
    private PingStats stat;

    /**
     * Leaves stat null; it is filled only when a PingTask completes every attempt.
     */
    public PingMeta(String username, String targetHost, int timeoutMillis, int retryNum,int packageSize) {
        this.username = username;
        this.targetHost = targetHost;
        this.timeoutMillis = timeoutMillis;
        this.retryNum = retryNum;
        this.packageSize = packageSize;
    }


    @Override
    public String toString() {
        return "PingMeta [username=" + username + ", targetHost=" + targetHost + ", timeoutMillis=" + timeoutMillis
                + ", retryNum=" + retryNum + ",stat=" + stat + ",packageSize=" +packageSize + "]";
    }
}
