package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Joins and subqueries typed into the start program (HareCliDriver.run): HBase tables are mapped to temporary Hive
 * tables and Hive runs the rewritten query as a local MapReduce job, through the stand-in hadoop script.
 */
public class HiveRewriteTest extends StartProgramTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startHBase("rewrite");
		hiveConf.set("hadoop.tmp.dir", dir + "/hadoop");
		hiveConf.set("hadoop.bin.path", new File("../hadoop/bin/hadoop").getAbsolutePath());

		for (String name : new String[] { "ta", "tb", "tn", "tm", "td" }) {
			createTable(name, "cf");
		}
		createTable("welderio_meta", "f");
		put("ta", "cf", "r1", "a", "x", "b", "1");
		put("ta", "cf", "r2", "a", "y", "b", "2");
		put("ta", "cf", "r3", "a", "z", "b", "3");
		put("tb", "cf", "s1", "a", "x", "c", "p");
		put("tb", "cf", "s2", "a", "y", "c", "q");
		put("tb", "cf", "s3", "a", "x", "c", "r");
		// raw tables with metadata giving cf:n different types: a number in tn, a string in tm; td's type is unknown
		put("tn", "cf", "n1", "a", "x", "n", "9");
		put("tn", "cf", "n2", "a", "y", "n", "10");
		put("tm", "cf", "m1", "a", "x", "n", "nine");
		put("tm", "cf", "m2", "a", "y", "n", "ten");
		put("welderio_meta", "f", "tn", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:n", "java.lang.Integer");
		put("welderio_meta", "f", "tm", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:n", "java.lang.String");
		put("td", "cf", "d1", "a", "x", "d", "2020-01-01");
		put("welderio_meta", "f", "td", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:d", "java.util.Date");
		assertEquals("OK", run("CREATE EXTERNAL TABLE ha (key string, a string, b string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:b\") TBLPROPERTIES (\"hbase.table.name\"=\"ta\")"));
		assertEquals("OK", run("CREATE EXTERNAL TABLE hb (key string, a string, c string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:c\") TBLPROPERTIES (\"hbase.table.name\"=\"tb\")"));
	}

	/** What a query printed: the heads, then the rows sorted (the order of a join's rows is not fixed). */
	private static String query(String sql) {
		String[] lines = run(sql).split("\n");
		Arrays.sort(lines, 1, lines.length - 1);
		return String.join("\n", lines);
	}

	@Test
	public void join() throws Exception {
		assertEquals("x.key\ty.key\nr1\ts1\nr1\ts3\nr2\ts2\nOK",
				query("SELECT x.key, y.key FROM ha x JOIN hb y ON x.a = y.a"));
		assertEquals("x.key\tt.cfc\nr1\tp\nr1\tr\nr2\tq\nOK",
				query("SELECT x.key, t.`cf:c` FROM ha x JOIN tb t ON x.a = t.`cf:a`"));
		// each temporary table gets its own table's column types: cf:n is sorted as a number
		assertEquals("t.cfn\tu.cfn\n9\tnine\n10\tten\nOK",
				run("SELECT t.`cf:n`, u.`cf:n` FROM tn t JOIN tm u ON t.`cf:a` = u.`cf:a` ORDER BY t.`cf:n`"));
		// no temporary table is left, also when Hive refuses the query or a temporary table cannot be made
		assertTrue(run("SELECT t.`cf:n` FROM tn t JOIN tb u ON t.`cf:a` = u.`cf:a` WHERE nosuch(1)").startsWith("FAILED: "));
		assertTrue(run("SELECT t.`cf:n` FROM tn t JOIN td u ON t.`cf:a` = u.`cf:a`").startsWith("FAILED: "));
		assertEquals("ha\nhb\nOK", run("SHOW TABLES"));
	}

	/** A raw table's columns come in the order of its metadata. */
	@Test
	public void starInMetadataOrder() throws Exception {
		createTable("tq", "cf");
		put("tq", "cf", "q1", "a", "x", "b", "1", "d", "p");
		put("welderio_meta", "f", "tq", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:b", "java.lang.String",
				"cf:d", "java.lang.String");
		assertEquals("s.rowkey\ts.cfa\ts.cfb\ts.cfd\nq1\tx\t1\tp\nOK", run("SELECT * FROM (SELECT * FROM tq) s"));
	}

	@Test
	public void subquery() throws Exception {
		assertEquals("s.k\nr2\nr3\nOK", query("SELECT s.k FROM (SELECT key AS k, b FROM ha) s WHERE s.b > '1'"));
		assertEquals("s.k\ts.a\ns2\ty\ns3\tx\nOK",
				query("SELECT s.k, s.a FROM (SELECT `:key` AS k, `cf:a` AS a, `cf:c` AS c FROM tb) s WHERE s.c > 'p'"));
		assertEquals("ha\nhb\nOK", run("SHOW TABLES"));
	}
}
