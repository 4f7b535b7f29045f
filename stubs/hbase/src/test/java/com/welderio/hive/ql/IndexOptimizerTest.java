package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.HareQLConfiguration;
import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.service.IndexService;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;
import com.welderio.stubs.hbase.QueryEndpoint;
import com.welderio.stubs.hbase.QueryService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The index optimisation through the start program (HareCliDriver.run): with solr.index.zookeeper.hosts set, the
 * equality conditions on a table's indexed columns are answered by the stand-in index, and the endpoint reads only the
 * rows it listed (QueryEndpoint.rowsRead counts the rows the endpoints read; HBase runs in this JVM).
 */
public class IndexOptimizerTest extends StartProgramTestBase {

	private static QueryService queryService;

	@BeforeClass
	public static void start() throws Exception {
		startHBase("index");
		queryService = QueryService.start(0, conf);
		hiveConf.set(HareQLConfiguration.QUERYTEMPFILEPATH, dir + "/query");
		hiveConf.set(HareQLConfiguration.QUERYSERVICEADDRESS, "127.0.0.1");
		hiveConf.set(HareQLConfiguration.QUERYSERVICEPORT, String.valueOf(queryService.getPort()));

		for (String name : new String[] { "it", "nt" }) {
			createTable(name, "cf", "r4");
			put(name, "cf", "r1", "a", "x", "b", "5");
			put(name, "cf", "r2", "a", "y", "b", "2");
			put(name, "cf", "r3", "a", "x", "b", "1");
			put(name, "cf", "r4", "a", "x", "b", "7");
			put(name, "cf", "r5", "a", "z", "b", "9");
			put(name, "cf", "r6", "a", "x");
			assertEquals("OK", run("CREATE EXTERNAL TABLE h" + name + " (key string, a string, b string) STORED BY "
					+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
					+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:b\") TBLPROPERTIES (\"hbase.table.name\"=\"" + name + "\")"));
		}
		// it is marked indexed on cf:a and the row key
		createTable("welderio_task_queue", "f");
		put("welderio_task_queue", "f", "it", "cf:a", "", "id", "");
	}

	@AfterClass
	public static void stop() throws Exception {
		queryService.stop();
	}

	/**
	 * Runs a query with the file method, with or without the index setting; gives what it printed and how many rows
	 * the endpoint read.
	 */
	private static String query(boolean index, String sql) {
		hiveConf.set("solr.index.zookeeper.hosts", index ? "127.0.0.1:" + hbase.getPort() : "");
		hiveConf.set(HareQLConfiguration.CONNECTIONMETHOD, HareQLConfiguration.CONNECTIONMETHOD_FILE);
		long before = QueryEndpoint.rowsRead.get();
		String printed = run(sql);
		return printed + "\nread " + (QueryEndpoint.rowsRead.get() - before);
	}

	/** it is split into two regions at r4; the index lists the rows with cf:a = 'x' (r1, r3, r4, r6) by region. */
	@Test
	public void indexPicksTheRows() throws Exception {
		String sql = "SELECT key, a, b FROM hit WHERE a = 'x' AND b > '1'";
		assertEquals("key\ta\tb\nr1\tx\t5\nr4\tx\t7\nread 6", query(false, sql));
		assertEquals("key\ta\tb\nr1\tx\t5\nr4\tx\t7\nread 4", query(true, sql));
		sql = "SELECT `:key`, `cf:a`, `cf:b` FROM it WHERE `cf:a` = 'x' AND `cf:b` > '1'";
		assertEquals(":key\tcf:a\tcf:b\nr1\tx\t5\nr4\tx\t7\nread 6", query(false, sql));
		assertEquals(":key\tcf:a\tcf:b\nr1\tx\t5\nr4\tx\t7\nread 4", query(true, sql));
		// the row key is indexed as id
		sql = "SELECT key, a FROM hit WHERE key = 'r4'";
		assertEquals("key\ta\nr4\tx\nread 1", query(false, sql));
		assertEquals("key\ta\nr4\tx\nread 1", query(true, sql));
		assertEquals("key\ta\nread 0", query(true, "SELECT key, a FROM hit WHERE a = 'q' AND b > '1'"));

		// the query service of the memory method reads the listed rows too
		hiveConf.set(HareQLConfiguration.CONNECTIONMETHOD, HareQLConfiguration.CONNECTIONMETHOD_MEMORY);
		assertEquals("key\ta\tb\nr1\tx\t5\nr4\tx\t7", run("SELECT key, a, b FROM hit WHERE a = 'x' AND b > '1'"));
	}

	/** Each branch of a union asks the index for its own condition only; the next query reads none of its files. */
	@Test
	public void unionBranchesUseTheirOwnConditions() throws Exception {
		assertEquals("key\nr1\nr3\nr4\nr6\nr2\nread 5", query(true, "SELECT u.key FROM (SELECT key FROM hit WHERE a = 'x' "
				+ "UNION ALL SELECT key FROM hit WHERE a = 'y') u"));
		assertEquals("key\nr2\nread 1", query(true, "SELECT key FROM hit WHERE a = 'y'"));
	}

	@Test
	public void withoutIndexUse() throws Exception {
		// OR
		String sql = "SELECT key, a, b FROM hit WHERE a = 'x' OR b > '8'";
		String rows = "key\ta\tb\nr1\tx\t5\nr3\tx\t1\nr4\tx\t7\nr5\tz\t9\nr6\tx\tNULL\nread 6";
		assertEquals(rows, query(false, sql));
		assertEquals(rows, query(true, sql));
		// a table not marked indexed
		sql = "SELECT key, a, b FROM hnt WHERE a = 'x' AND b > '1'";
		assertEquals("key\ta\tb\nr1\tx\t5\nr4\tx\t7\nread 6", query(false, sql));
		assertEquals("key\ta\tb\nr1\tx\t5\nr4\tx\t7\nread 6", query(true, sql));
		// no equality condition on an indexed column
		sql = "SELECT key, a, b FROM hit WHERE b = '5'";
		assertEquals("key\ta\tb\nr1\tx\t5\nread 6", query(false, sql));
		assertEquals("key\ta\tb\nr1\tx\t5\nread 6", query(true, sql));
	}

	/** A query the index cannot run answers the error with its trace. */
	@Test
	public void indexError() throws Exception {
		QueryParameter parameter = new QueryParameter();
		parameter.pushPostOrderQueryElement(new QueryCondition("cf:a", "x", QueryCondition.Operator.EQ));
		IndexQueryResponse response = new IndexService(IndexConnectionFactory.createCloudSolrConnection("127.0.0.1:"
				+ hbase.getPort())).queryIndex("missing", parameter);
		assertTrue(response.getError().getTrace(), response.getError().getTrace().startsWith(
				"org.apache.hadoop.hbase.TableNotFoundException: missing\n\tat "));
	}
}
