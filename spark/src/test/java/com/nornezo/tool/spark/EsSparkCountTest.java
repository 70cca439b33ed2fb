/*
 * Indexes one user, runs EsSparkCount with no arguments, and expects two documents of type docs in
 * the spark index.
 */
package com.nornezo.tool.spark;

import static org.junit.Assert.assertEquals;

import com.nornezo.tool.es.EsTestBase;

import org.junit.Test;

public class EsSparkCountTest extends EsTestBase {

	@Test
	public void readsAUserAndSavesTwoDocuments() throws Exception {
		newUserIndex();
		addUser("user0001", "127.0.0.1");
		node.refresh();
		EsSparkCount.main(new String[0]);
		assertEquals(2, count("spark", "docs"));
	}
}
