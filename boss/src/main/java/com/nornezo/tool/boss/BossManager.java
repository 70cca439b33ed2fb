/*
 * Copies every row of a database view into the user search index. The constructor picks the index
 * operation from whether the index already has documents, starts the task queue, then opens the
 * database connection. sync streams rows through BossInfo into the queue, and destroy releases the
 * statement, connection, pool, queue and client. Calls must run constructor, sync, destroy in that
 * order, as BossRunner does. conn from initDb is shared with sync, and st created in sync is only
 * closed in destroy.
 */
package com.nornezo.tool.boss;

import com.nornezo.tool.common.util.FileUtils;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsInfo;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsTaskBase;
import com.nornezo.tool.es.EsTaskManager;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class BossManager extends EsTaskBase{
	
	/**
	 * A separate logger named "dump" gets one formatted line per kept row.
	 */
	static final Logger dumpLog = LoggerFactory.getLogger("dump");
	EsTaskManager taskManager;
	HikariDataSource ds;
	Connection conn;
	Statement st;
	/**
	 * sync passes columns 1 to 8 by position into the BossInfo constructor, so REGION_NAME3
	 * becomes region1 and REGION_NAME becomes region4. Changing the column order changes the
	 * fields.
	 */
	String sql = "select t.BILLING_NO,t.PROD_NAME,t.REGION_NAME3,t.REGION_NAME2,t.REGION_NAME1,t.REGION_NAME,t.MOBILE,t.RES_NAME from vi_sub_subp t";
	/**
	 * Counts every row read, including rows later skipped for an empty username.
	 */
	AtomicLong dbCount = new AtomicLong();
	long seq = 0;
	
	public BossManager(){
		super(new EsClient());
		// If the index already holds data, rows go in as batch updates; otherwise they go in as a
		// plain batch index.
		EsOpType opType = hasData() ? EsOpType.BATCH_UPDATE_INDEX : EsOpType.BATCH_INDEX;
		taskManager = EsTaskManager.build(esClient, "wasu-user", "user")
			.setOpType(opType)
			.setEsThreads(2)
			.start();
		
		initDb();
	}

	/**
	 * Runs a default query against the user index and is true when it reports at least one hit.
	 */
	private boolean hasData() {
		EsQuery query = new EsQuery();
		esClient.search("wasu-user", "user", query);
		return query.getTotalItem() > 0;
	}

	public void initDb(){
        try {
			Properties props = FileUtils.loadProperties("boss-db.properties", true);
			HikariConfig config = new HikariConfig(props);
            // The timeout is in milliseconds, so this allows about 1000 seconds to get a
            // connection.
            config.setConnectionTimeout(1000000);
			ds = new HikariDataSource(config);
			// One connection is taken from the pool and held for the object's whole life.
			conn = ds.getConnection();
			log.warn("db init success");
		} catch (Exception e) {
			log.error("db init error", e);
			// Any failure logs and exits the process with status 0, so the constructor only
			// returns with conn set.
			System.exit(0);
		}
    }
	
	@Override
	public void destroy(){
		close(st, conn, ds);
		// The task manager drains its queue before the shared client is closed.
		taskManager.destory();
		super.destroy();
		log.warn("db destroy success");
	}
	
	public void sync(){
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			// JDBC query timeouts are in seconds, and the fetch size asks the driver for 2000 rows
			// per round trip.
			st.setQueryTimeout(10000);
			st.setFetchSize(2000);
			
			rs = st.executeQuery(sql);
			while (rs.next()) {
				long count = dbCount.incrementAndGet();
				if(count % 100 == 0) log.info("db count:" + count);
				
				BossInfo bossInfo = new BossInfo(
					rs.getString(1),
					rs.getString(2),
					rs.getString(3),
					rs.getString(4),
					rs.getString(5),
					rs.getString(6),
					rs.getString(7),
					rs.getString(8)
				);

				// The username becomes the document id, so rows without one are skipped before
				// logging or queuing.
				if(StringUtils.isEmpty(bossInfo.getUsername())){
					log.warn("username is null, count:" + count);
					continue;
				}
				
				dumpLog.info(bossInfo.fortmat());
				taskManager.addTask(new EsInfo(bossInfo.getUsername(), bossInfo.toMap()));
	            // Every 5000th counted row pauses until the queue catches up, which throttles
	            // reading. If that row was skipped for an empty username, continue bypasses the
	            // pause.
	            if(count % 5000 == 0){
	            	taskManager.waitWhileRunning();
	            }
			}
		} catch (Exception e) {
			// Any exception ends the loop, but rows already queued stay queued. Only the result
			// set is closed here; st is left for destroy.
			log.error("sync error", e);
		} finally {
			close(rs);
		}
	}
	
	/**
	 * Close failures are swallowed so that one failing resource does not stop the rest being
	 * closed.
	 */
	public static void close(AutoCloseable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Resources close in argument order; destroy passes statement, then connection, then pool.
	 */
	public static void close(AutoCloseable... closeables) {
		if (closeables == null) return;
		for (AutoCloseable closeable : closeables) {
			close(closeable);
		}
	}
	
}
