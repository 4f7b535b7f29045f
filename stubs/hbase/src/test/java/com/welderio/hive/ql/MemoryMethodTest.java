package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.HareQLConfiguration;
import com.welderio.stubs.hbase.QueryService;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SELECTs typed into the start program (HareCliDriver.run) with the memory method: the query goes to the stand-in
 * query service, and the start program prints the same heads and rows as with the file method.
 */
public class MemoryMethodTest extends StartProgramTestBase {

	private static QueryService queryService;

	@BeforeClass
	public static void start() throws Exception {
		startHBase("mem");
		queryService = QueryService.start(0, conf);
		hiveConf.set(HareQLConfiguration.QUERYTEMPFILEPATH, dir + "/query");
		hiveConf.set(HareQLConfiguration.QUERYSERVICEADDRESS, "127.0.0.1");
		hiveConf.set(HareQLConfiguration.QUERYSERVICEPORT, String.valueOf(queryService.getPort()));

		createTable("mt", "cf");
		put("mt", "cf", "r1", "a", "x", "b", "5");
		put("mt", "cf", "r2", "a", "y", "b", "2");
		put("mt", "cf", "r3", "a", "x", "b", "7");
		put("mt", "cf", "r4", "a", "z", "b", "1");
		put("mt", "cf", "r5", "a", "y");
		assertEquals("OK", run("CREATE EXTERNAL TABLE hm (key string, a string, b string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:b\") TBLPROPERTIES (\"hbase.table.name\"=\"mt\")"));
	}

	@AfterClass
	public static void stop() throws Exception {
		queryService.stop();
	}

	/** Runs one statement through the start program with the given connection method and gives what it printed. */
	private static String run(String method, String sql) {
		hiveConf.set(HareQLConfiguration.CONNECTIONMETHOD, method);
		return run(sql);
	}

	/** What a query printed with the file method, checked to be what the memory method printed too. */
	private static String sameWithBothMethods(String sql) {
		String file = run(HareQLConfiguration.CONNECTIONMETHOD_FILE, sql);
		assertEquals(sql, file, run(HareQLConfiguration.CONNECTIONMETHOD_MEMORY, sql));
		return file;
	}

	@Test
	public void selects() throws Exception {
		assertEquals("key\ta\tb\nr1\tx\t5\nr2\ty\t2\nr3\tx\t7",
				sameWithBothMethods("SELECT key, a, b FROM hm WHERE b > '1'"));
		assertEquals("key\tb\nr2\t2\nr5\tNULL", sameWithBothMethods("SELECT key, b FROM hm WHERE a = 'y'"));
		assertEquals(":key\tcf:a\tcf:b\nr1\tx\t5\nr3\tx\t7",
				sameWithBothMethods("SELECT `:key`, `cf:a`, `cf:b` FROM mt WHERE `cf:a` = 'x'"));
		assertEquals("a\t_c1\t_c2\nx\t2\t7\ny\t2\t2\nz\t1\t1",
				sameWithBothMethods("SELECT a, count(*), max(b) FROM hm GROUP BY a"));
		assertEquals("key\tb\nr3\t7\nr1\t5", sameWithBothMethods("SELECT key, b FROM hm ORDER BY b DESC LIMIT 2"));
		assertEquals("key\nr1\nr2", sameWithBothMethods("SELECT key FROM hm LIMIT 2"));
	}

	@Test
	public void serviceDown() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		hiveConf.set(HareQLConfiguration.QUERYSERVICEPORT, String.valueOf(closedPort));
		try {
			assertEquals("FAILED: java.net.ConnectException: Connection refused",
					run(HareQLConfiguration.CONNECTIONMETHOD_MEMORY, "SELECT key, a FROM hm"));
		} finally {
			hiveConf.set(HareQLConfiguration.QUERYSERVICEPORT, String.valueOf(queryService.getPort()));
		}
	}

	/** An error in the service comes back as its message. */
	@Test
	public void serviceError() throws Exception {
		String printed = run(HareQLConfiguration.CONNECTIONMETHOD_MEMORY, "SELECT upper(a) FROM hm");
		assertTrue(printed, printed.startsWith("FAILED: java.lang.Throwable: java.lang.UnsupportedOperationException"));
	}
}
