/*
 * A base for search tasks that share one EsClient, read settings through PropUtil, and shut down
 * through destroy, which sets the inherited cancelled flag, waits for running work, then releases
 * the client.
 */
package com.nornezo.tool.es;

import com.nornezo.tool.common.util.PropUtil;

public abstract class EsTaskBase extends TaskCounter {

	protected EsClient esClient;

	public EsTaskBase(EsClient esClient) {
		this.esClient = esClient;
	}

	/**
	 * 加载配置文件
	 */
	public void loadProperty(String fileName) {
		PropUtil.load(fileName);
	}

	/**
	 * 获取配置值
	 */
	public String getString(String name, String defaultValue) {
		return PropUtil.getString(name, defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		return PropUtil.getInt(name, defaultValue);
	}

	public long getLong(String name, long defaultValue) {
		return PropUtil.getLong(name, defaultValue);
	}

	/**
	 * 停止任务
	 */
	public void destroy() {
		// The flag is set before the wait, and the client is released only after the wait returns.
		this.cancelled = true;
		waitWhileRunning();

		if (esClient != null) {
			esClient.destroy();
			// Nulling the field means a second destroy call skips releasing the client.
			esClient = null;
		}
	}

	/**
	 * 退出任务
	 */
	public void exit() {
		destroy();
		System.exit(0);
	}

}
