package com.nornezo.tool.es;

/**
 * The operation EsTaskManager runs on each batch; the ids are the cases of its switch.
 */
public enum EsOpType {

	BATCH_UPDATE_INDEX(3),

	BATCH_INDEX(4);

	private final int id;

	EsOpType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
