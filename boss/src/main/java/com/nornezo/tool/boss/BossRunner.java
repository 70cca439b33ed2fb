/*
 * Runs one full database-to-index sync: build, sync, then destroy.
 */
package com.nornezo.tool.boss;

public class BossRunner {

	public static void main(String[] args) {
		BossManager db = new BossManager();
		db.sync();
		db.destroy();
	}

}
