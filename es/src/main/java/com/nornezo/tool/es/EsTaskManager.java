/*
 * Queues documents for Elasticsearch and writes them from worker threads, mostly in batches.
 * Callers add EsInfo records under the write lock, and each add raises the inherited pending
 * counter by the number of records queued. A TaskRunner thread wakes every frequency milliseconds,
 * drains up to 5000 records under the same lock, and submits them as one EsTaskCallable to a fixed
 * pool. The callable runs the operation chosen by opType and lowers the counter by its batch size,
 * which is what waitWhileRunning waits on. Setters must run before start() where they matter,
 * since the pool size is read only there.
 */
package com.nornezo.tool.es;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsTaskManager extends EsTaskBase {
	private static final Logger log = LoggerFactory.getLogger(EsTaskManager.class);
	private static long DEFAULT_FREQUENCY = 2000;    // 2秒钟
	private static int DEFAULT_THREADS = 3;          // es线程数
	private String index;
	private String type;
	private EsOpType opType = EsOpType.BATCH_INDEX;
	private int esThreads = DEFAULT_THREADS;
	private long frequency = DEFAULT_FREQUENCY;
	private ListeningExecutorService service = null;
	private Queue<EsInfo> queue = Queues.newConcurrentLinkedQueue();
	/**
	 * Only the write side is used, so adding a record with its count step and draining a batch
	 * never interleave.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(false);
	private Lock writeLock = lock.writeLock();

	// 任务调度
	private TaskRunner taskRunner;

	public EsTaskManager(EsClient esClient, String index, String type) {
		super(esClient);
		this.index = index;
		this.type = type;
	}

	public EsTaskManager start() {
		// The pool size is fixed here, so a later setEsThreads has no effect on a running manager.
		service = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(this.esThreads));
		taskRunner = new TaskRunner();
		taskRunner.start();
		return this;
	}

	public static EsTaskManager build(String index, String type) {
		return new EsTaskManager(new EsClient(), index, type);
	}

	public static EsTaskManager build(EsClient esClient, String index, String type) {
		return new EsTaskManager(esClient, index, type);
	}

	public EsTaskManager setOpType(EsOpType opType) {
		this.opType = opType;
		return this;
	}

	public EsTaskManager setIndex(String index) {
		this.index = index;
		return this;
	}

	public EsTaskManager setType(String type) {
		this.type = type;
		return this;
	}

	public EsTaskManager setEsThreads(int esThreads) {
		this.esThreads = esThreads;
		return this;
	}

	public EsTaskManager setFrequency(long frequency) {
		this.frequency = frequency;
		return this;
	}

	public void addTask(String id, Map<String, Object> map) {
		addTask(id, map, null);
	}

	// 将数据put到queue里面
	public void addTask(String id, Map<String, Object> map, String parent) {
		addTask(new EsInfo(id, map, parent));
	}

	public void addTask(EsInfo esInfo) {
		try {
			writeLock.lock();

			queue.add(esInfo);
			this.incrementAndGet();
		} finally {
			writeLock.unlock();
		}
	}

	public void addTask(EsInfo... datas) {
		try {
			writeLock.lock();

			for (EsInfo esInfo : datas)
				queue.add(esInfo);
			// The count rises once by the array length, and an empty array adds zero.
			this.addAndGet(datas.length);
		} finally {
			writeLock.unlock();
		}
	}

	public void addTask(List<EsInfo> datas) {
		try {
			writeLock.lock();

			for (EsInfo esInfo : datas)
				queue.add(esInfo);
			this.addAndGet(datas.size());
		} finally {
			writeLock.unlock();
		}
	}

	@Deprecated
	public void addTask2(String id, Map<String, Object> map, String parent) {
		try {
			writeLock.lock();

			// This path skips the queue and submits one document straight to the pool, wrapped as
			// a batch of one.
			Callable<Boolean> task = new EsTaskCallable(id, map, parent);
			// The task's call() counts the document down again, as it does for a batch.
			this.incrementAndGet();
			ListenableFuture<Boolean> future = service.submit(task);
			Futures.addCallback(future, new FutureCallback<Boolean>() {
				public void onSuccess(Boolean result) {
				}

				public void onFailure(Throwable t) {
					log.error("Callback fail, id:" + id, t);
				}
			});
		} catch (Exception e) {
			log.error("addAsynTask fail, id:" + id, e);
		} finally {
			writeLock.unlock();
		}
	}

	public void destory() {
		// This stops the pool and the runner without waiting for pending work; shutdown lets tasks
		// already submitted finish but refuses new ones.
		super.destroy();
		if (service != null)
			service.shutdown();

		if (taskRunner != null)
			taskRunner.exit();

		log.warn("destory success");
	}

	public void destoryWithoutEsClient() {
		// Blocks until the counter falls to zero, meaning every queued record was drained and its
		// batch call returned, before stopping the pool.
		this.waitWhileRunning();

		if (service != null)
			service.shutdown();

		if (taskRunner != null)
			taskRunner.exit();

		log.warn("destoryWithoutEsClient success");
	}

	// es生产者，把任务put到es里面
	public class EsTaskCallable implements Callable<Boolean> {
		String id;
		Map<String, Object> map = new HashMap<String, Object>();
		String parent;

		List<EsInfo> datas;

		public EsTaskCallable(List<EsInfo> datas) {
			this.datas = datas;
		}

		public EsTaskCallable(String id, Map<String, Object> map) {
			this(id, map, null);
		}

		public EsTaskCallable(String id, Map<String, Object> map, String parent) {
			this.id = id;
			this.map = map;
			this.parent = parent;
			// the batch operations write the one document as a batch of one
			this.datas = Lists.newArrayList(new EsInfo(id, map, parent));
		}

		public Boolean call() throws Exception {
			boolean result = false;
			// Ids 0 to 2 write the single id and map set by the three-argument constructor, 3 and
			// 4 write the whole datas list, and any other id leaves result false.
			switch (opType.getId()) {
			case 0:
				result = esClient.index(index, type, id, parent, map);
				break;
			case 1:
				result = esClient.update(index, type, id, map);
				break;
			case 2:
				result = esClient.updateOrIndex(index, type, id, map);
				break;
			case 3:
				result = esClient.batchUpdateOrIndex(index, type, datas);
				break;
			case 4:
				result = esClient.batchIndex(index, type, datas);
				break;
			default:
				break;
			}

			if (!result)
				log.warn("[" + id + "]更新或添加索引失败");

			// The count drops by the batch size whether the write succeeded or not, so a failed
			// batch still lets waitWhileRunning return.
			EsTaskManager.this.addAndGet(-datas.size());
			return result;
		}
	}

	protected class TaskRunner extends Thread {
		boolean exit = false;

		public void run() {

			while (!exit) {
				int size = queue.size();
				if (size > 0) {
					// Each cycle takes at most 5000 records, so a queue of 12000 goes out as 5000,
					// 5000 and 2000 over three cycles, each followed by a sleep.
					size = (size > 5000) ? 5000 : size;
					final List<EsInfo> datas = Lists.newArrayListWithExpectedSize(size);

					writeLock.lock();
					try {
						// Only this thread removes from the queue, so the size read above is a
						// lower bound and poll does not run out.
						for (int i = 0; i < size; i++)
							datas.add(queue.poll());
					} finally {
						writeLock.unlock();
					}
					Callable<Boolean> task = new EsTaskCallable(datas);
					// The future is dropped, so a failed batch shows only through the callable's
					// own log line.
					service.submit(task);// 后台运行，不用future判断返回值
				}

				// The sleep runs after every cycle, even one that sent a batch, and setFrequency
				// takes effect at the next sleep.
				EsTool.sleep(frequency);
			}
		}

		public void exit() {
			// The loop sees this flag only at its next check, after the current sleep ends.
			exit = true;
		}
	}
}
