/*
 * Counts pending tasks in an atomic long that callers raise and lower, and lets a caller poll
 * until the count is no longer positive.
 */
package com.nornezo.tool.es;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCounter {
	private static final Logger log = LoggerFactory.getLogger(TaskCounter.class);
	private volatile AtomicLong runTaskNum = new AtomicLong();
	protected volatile boolean cancelled = false;
	private long waitCount = 0;

	public boolean isRunning() {
		return runTaskNum.get() > 0;
	}

	// 等待任务执行完成
	public void waitWhileRunning() {
		waitWhileRunning(500);
	}

	// 等待任务执行完成
	public void waitWhileRunning(long millis) {
		while (this.isRunning()) {
			waitCount++;
			// waitCount is never reset, so across calls a line is logged every tenth poll, about
			// every 5 seconds at the default 500 ms.
			if (waitCount % 10 == 0)
				log.info("waiting, runTaskNum:" + runTaskNum.get());
			EsTool.sleep(millis);
		}
	}

	public synchronized long incrementAndGet() {
		return runTaskNum.incrementAndGet();
	}

	public synchronized long decrementAndGet() {
		return runTaskNum.decrementAndGet();
	}

	public long get() {
		return runTaskNum.get();
	}

	public synchronized long addAndGet(long delta) {
		return runTaskNum.addAndGet(delta);
	}

}
