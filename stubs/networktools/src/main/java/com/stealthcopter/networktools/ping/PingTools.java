// Stand-in (stubs/) for the networktools ping library, which Maven Central does not serve.
package com.stealthcopter.networktools.ping;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the networktools ping (not served by Maven Central): runs the system ping
 * (iputils-ping) and reads the round-trip time of its replies.
 */
public class PingTools {

    private static final Pattern TIME = Pattern.compile("time=([0-9.]+) ms");

    /**
     * Sends count echo requests of packageSize data bytes (the system default when 0 or less) and
     * waits timeoutMillis for each reply; the result has an error when no reply came.
     */
    public static PingResult doNativePing(InetAddress address, int timeoutMillis, int count, int packageSize)
            throws Exception {
        PingResult result = new PingResult(address);
        String cmd = "ping -n -c " + count + " -W " + (timeoutMillis / 1000f)
                + (packageSize > 0 ? " -s " + packageSize : "") + " " + address.getHostAddress();
        Process process = Runtime.getRuntime().exec(cmd);
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        Matcher matcher = TIME.matcher(output);
        float total = 0;
        int replies = 0;
        while (matcher.find()) {
            total += Float.parseFloat(matcher.group(1));
            replies++;
        }
        if (replies == 0) {
            result.error = "no reply: " + output.trim();
        } else {
            result.isReachable = true;
            result.timeTaken = total / replies;
        }
        return result;
    }
}
