// Stand-in (stubs/) for the networktools ping library, which Maven Central does not serve.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;

/**
 * Stand-in for the networktools ping result (not served by Maven Central): one run of the
 * system ping.
 */
public class PingResult {

    final InetAddress address;
    boolean isReachable;
    float timeTaken;
    String error;

    public PingResult(InetAddress address) {
        this.address = address;
    }

    public boolean hasError() {
        return error != null;
    }

    /** Round-trip time in ms. */
    public float getTimeTaken() {
        return timeTaken;
    }

    @Override
    public String toString() {
        return "PingResult{address=" + address + ", isReachable=" + isReachable + ", timeTaken=" + timeTaken
                + ", error=" + error + "}";
    }
}
