/*
 * Runs ping jobs on a fixed thread pool and reports every single probe and each finished job to an
 * optional listener. addAsynTask resolves the host, counts the job in through the inherited
 * counter and submits a PingTask. The task pings once per attempt, folds the results into
 * PingStats, writes one pipe-separated line to the "dump" logger and counts itself out in finally.
 * The cancelled flag, shared by submitting and worker threads, stops new jobs and makes running
 * ones return early; cancel then waits and shuts the pool down.
 */
package com.nornezo.tool.ping;

import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;
import com.stealthcopter.networktools.ping.PingTools;
import com.nornezo.tool.es.TaskCounter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingTaskManager extends TaskCounter {
    private static final Logger log = LoggerFactory.getLogger(PingTaskManager.class);
    private Logger dumpLog = LoggerFactory.getLogger("dump");

    private ExecutorService executor;
    private PingTaskListener listener;

    public PingTaskManager(int pingThreads, PingTaskListener listener) {
        executor = Executors.newFixedThreadPool(pingThreads);
        this.listener = listener;
        log.info("Initialized PingTaskManager...");
    }

    /**
     * Null is rejected with a NullPointerException that escapes; only a host lookup failure is
     * caught and logged.
     */
    public void addAsynTask(@NonNull PingMeta pingMeta) {
        try {
            if (pingMeta == null)
                throw new NullPointerException("pingMeta");

            if (cancelled) {
                return;
            }
            // Counted before the task is built and queued, so a waiter never sees zero while the
            // job is pending; the catch below undoes it if the lookup fails.
            this.incrementAndGet();
            PingTask pingTask = new PingTask(pingMeta);
            executor.submit(pingTask);
        } catch (UnknownHostException e) {
            this.decrementAndGet();
            log.error("addAsynTask error," + pingMeta, e);
        }
    }

    /**
     * The flag is set first so running tasks stop at their next attempt, then the wait lets them
     * drain before the pool is shut down.
     */
    public void cancel() {
        cancelled = true;
        waitWhileRunning();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public static interface PingTaskListener {

        void onResult(PingResult pingResult); // Called when a result is obtained

        /**
         * Called only for a job that ran all its attempts; cancelled jobs, jobs that lost their
         * first three pings and jobs that threw never reach it.
         */
        void onComplete(PingMeta pingMeta);
    }

    protected class PingTask implements Callable<PingMeta> {
        private InetAddress address;
        private PingMeta pingMeta;

        /**
         * The host is resolved here in the submitting thread, so an unknown host fails addAsynTask
         * rather than the worker.
         */
        public PingTask(PingMeta pingMeta) throws UnknownHostException {
            this.address = InetAddress.getByName(pingMeta.getTargetHost());
            this.pingMeta = pingMeta;
        }

        @Override
        public PingMeta call() throws Exception {
            try {
                long pingsCompleted = 0;
                long packetsLost = 0;
                float totalPingTime = 0;
                float minPingTime = 0;
                float maxPingTime = 0;
                // Counts down the configured attempts; a count of zero or less runs none and
                // yields stats with zero pings.
                for (int retryNum = pingMeta.getRetryNum(); retryNum > 0; retryNum--) {
                    if (cancelled) {
                        log.info("ping cancel,runTaskNum:"+get() + ", pingMeta:" + pingMeta.toString());
                        return null;
                    }
                    // Each attempt makes one doNativePing call with the job's timeout and packet
                    // size, and its result is passed on at once.
                    PingResult pingResult = PingTools.doNativePing(address, pingMeta.getTimeoutMillis(), 1,pingMeta.getPackageSize());
                    onResult(pingResult); // Return the ping results as they
                    // come in

                    pingsCompleted++;
                    // A lost ping adds 0 ms to the total and is left out of min, which uses 0 as
                    // "not yet set".
                    float timeTaken = 0;
                    if (pingResult.hasError()) {
                        packetsLost++;
                    } else {
                        timeTaken = pingResult.getTimeTaken();
                    }
                    // done one...
                    totalPingTime += timeTaken;

                    // A lost ping counts as 0 ms here, so loss never raises the maximum.
                    if (timeTaken > maxPingTime) {
                        maxPingTime = timeTaken;
                    }

                    if (!pingResult.hasError() && (minPingTime == 0 || timeTaken < minPingTime)) {
                        minPingTime = timeTaken;
                    }

                    // Give up when the first three pings are all lost
                    if (packetsLost == 3 && pingsCompleted == 3) {
                        // For example, with 5 attempts and the first three lost, the task stops at
                        // the third; stat stays null, onComplete is skipped and the task returns
                        // null. With fewer than three attempts this check never fires.
                        return null;
                    }
                }

                // For example, times 10, lost, 20 give completed 3, lost 1, total 30, min 10 and
                // max 20.
                PingStats pingStats =
                        new PingStats(address, pingsCompleted, packetsLost, totalPingTime, minPingTime, maxPingTime);
                pingMeta.setStat(pingStats);
                // e.g. user01 | 203.0.113.10 | 2 | 0 | 0 | 0 | 0
                dumpLog.info("{} | {} | {} | {} | {} | {} | {}", pingMeta.getUsername(),
                        pingStats.getAddress().getHostName(), pingStats.getPingsCompleted(),
                        pingStats.getPacketsLost(),pingStats.getMinTimeTakenMillis(),pingStats.getMaxTimeTakenMillis(),pingStats.getAverageTimeTakenMillis());

                // A listener exception here is caught below and only logged.
                onComplete(pingMeta);
            } catch (Exception e) {
                log.error("PingTask run error", e);
            } finally {
                // Runs on every path, including both early returns, so each increment in
                // addAsynTask is matched once.
                decrementAndGet();
            }
            // After a caught exception the meta is still returned, possibly with no stat.
            return pingMeta;
        }

    }

    /**
     * With no listener, results and completions are simply dropped.
     */
    public void onResult(PingResult pingResult) {
        if (listener != null) {
            listener.onResult(pingResult);
        }
    }


    public void onComplete(PingMeta pingMeta) {
        if (listener != null) {
            listener.onComplete(pingMeta);
        }
    }

}
