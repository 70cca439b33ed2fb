package com.nornezo.tool.spark;

import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsTaskBase;

import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务管理类
 * 
 */
public class EsSparkTaskManager extends EsTaskBase {
  private Logger logger;

  // ExecutorService
  private ExecutorService executor;

  boolean cancelled = false;

  public EsSparkTaskManager(int pingThreads) {
    super(new EsClient());
    synchronized (this) {
      logger = LoggerFactory.getLogger(EsSparkTaskManager.class);
    }

    // The pool size caps how many SparkTasks run at once. Later submissions wait in the queue.
    executor = Executors.newFixedThreadPool(pingThreads);

    logger.info("Initialized EsSparkTaskManager...");
  }

  /**
   * 新增任务
   * 
   * @param regionId
   */
  public void addAsynTask(long regionId) {
    try {
      // The counter rises before the task is built. SparkTask.call() lowers it again, or the
      // catch below when the task cannot be built or submitted.
      this.incrementAndGet();

      // 提交任务
      SparkTask task = new SparkTask(regionId);
      executor.submit(task);
    } catch (Exception e) {
      this.decrementAndGet();
      logger.error("addAsynTask error,regionId:" + regionId, e);
    }
  }

  /**
   * stop tasks;
   */
  public void cancel() {
    // shutdown lets tasks already submitted finish but rejects any new submission.
    super.destroy();
    cancelled = true;
    if (executor != null) {
      // Disable new tasks from being submitted
      executor.shutdown();
      executor = null;
    }
  }

  /**
   * es spark task
   * 
   */
  protected class SparkTask implements Callable<Void> {
    private long regionId;
    DateTime startTime;
    DateTime endTime;

    public SparkTask(long regionId) throws UnknownHostException {
      this.regionId = regionId;
      this.startTime = DateTime.now();

      startTime.toString("yyyyMMdd");
      String index = "wasu-ping-" + startTime.toString("yyyyMMdd");
      String type = "ping";

    }

    @Override
    public Void call() throws Exception {
      Void v = null;
      // This releases the count taken in addAsynTask.
      decrementAndGet();
      return v;
    }
  }
}
