/*
 * Holds the summary of one ping run to a host: pings completed and lost, plus timing figures. The
 * average and the loss percentage are derived once in the constructor, and every field is final.
 * The ...Millis getters round the float timings up to whole milliseconds, which is what the ping
 * listeners store in each document.
 */
package com.stealthcopter.networktools.ping;

import com.nornezo.tool.es.EsTool;

import java.net.InetAddress;

/**
 * Class for storing the results of a ping run
 */
public class PingStats {

    public PingStats(InetAddress ia, long pingsCompleted, long packetsLost, float totalTimeTaken, float minTimeTaken, float maxTimeTaken) {
        this.ia = ia;
        this.pingsCompleted = pingsCompleted;
        this.packetsLost = packetsLost;

        // The average counts answered pings only: e.g. a total of 120 ms with 5 completed and 2
        // lost gives 120 / 3 = 40 ms. When every completed ping was lost, or none completed, the
        // average is 0 instead of a division by zero.
        if (pingsCompleted - packetsLost > 0)
            this.averageTimeTaken = totalTimeTaken / (pingsCompleted - packetsLost);
        else
            this.averageTimeTaken = 0;

        this.minTimeTaken = minTimeTaken;
        this.maxTimeTaken = maxTimeTaken;
        // The loss share is a percentage of completed pings. Example: 2 lost of 5 gives 40.0
        // before formatDouble. With no completed pings it is 0, not a division by zero.
        if (pingsCompleted > 0)
            this.lostPercent = EsTool.formatDouble(packetsLost * 100d / pingsCompleted);
        else
            this.lostPercent = 0;
    }

    private final InetAddress ia;
    private final long pingsCompleted;
    private final long packetsLost;
    private final float averageTimeTaken;
    private final float minTimeTaken;
    private final float maxTimeTaken;
    private final double lostPercent;

    /**
     * Returns the same address as getIa.
     */
    public InetAddress getAddress() {
        return ia;
    }

    public InetAddress getIa() {
        return ia;
    }

    public long getPingsCompleted() {
        return pingsCompleted;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public float getAverageTimeTaken() {
        return averageTimeTaken;
    }

    public float getMinTimeTaken() {
        return minTimeTaken;
    }

    public float getMaxTimeTaken() {
        return maxTimeTaken;
    }

    public double getLostPercent() {
        return lostPercent;
    }

    /**
     * Rounds up, so an average of 12.1 ms becomes 13 and an average of 0 stays 0.
     */
    public long getAverageTimeTakenMillis() {
        return (long) Math.ceil(averageTimeTaken);
    }

    public long getMinTimeTakenMillis() {
        return (long) Math.ceil(minTimeTaken);
    }

    public long getMaxTimeTakenMillis() {
        return (long) Math.ceil(maxTimeTaken);
    }

    @Override
    public String toString() {
        return "PingStats{" +
                "ia=" + ia +
                ", pingsCompleted=" + pingsCompleted +
                ", packetsLost=" + packetsLost +
                ", averageTimeTaken=" + averageTimeTaken +
                ", minTimeTaken=" + minTimeTaken +
                ", maxTimeTaken=" + maxTimeTaken +
                ", lostPercent=" + lostPercent +
                '}';
    }

    public static void main(String[] args) {
        // Prints 2, showing that ceil turns 1.2 into the next whole number.
        System.out.println((long) Math.ceil(1.2f));
    }
}
