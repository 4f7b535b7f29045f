package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.stubs.hbase.HBaseLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.conf.HiveConf;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Joins and subqueries typed into the start program (HareCliDriver.run): HBase tables are mapped to temporary Hive
 * tables and Hive runs the rewritten query as a local MapReduce job, through the stand-in hadoop script.
 */
public class HiveRewriteTest {

	static {
		// HBase 0.98 and DataNucleus 3.2 cannot read Java 17's version
		System.setProperty("java.version", "1.8.0_392");
	}

	private static HBaseLauncher hbase;
	private static HareCliDriver driver;
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		File dir = new File("target/rewrite-" + System.currentTimeMillis()).getAbsoluteFile();
		hbase = HBaseLauncher.start(new File(dir, "hbase"));
		HiveConf hiveConf = new HiveConf();
		hiveConf.set("hbase.zookeeper.quorum", "127.0.0.1");
		hiveConf.set("hbase.zookeeper.property.clientPort", String.valueOf(hbase.getPort()));
		hiveConf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:rewrite;create=true");
		hiveConf.set("hive.metastore.warehouse.dir", dir + "/warehouse");
		hiveConf.set("hive.exec.scratchdir", dir + "/scratch");
		hiveConf.set("hive.exec.local.scratchdir", dir + "/localscratch");
		hiveConf.set("hadoop.tmp.dir", dir + "/hadoop");
		hiveConf.set("hadoop.bin.path", new File("../hadoop/bin/hadoop").getAbsolutePath());
		driver = new HareCliDriver(hiveConf, new PrintStream(printed, true));

		Configuration conf = hbase.getConfiguration();
		put(conf, "ta", "r1", "a", "x", "b", "1");
		put(conf, "ta", "r2", "a", "y", "b", "2");
		put(conf, "ta", "r3", "a", "z", "b", "3");
		put(conf, "tb", "s1", "a", "x", "c", "p");
		put(conf, "tb", "s2", "a", "y", "c", "q");
		put(conf, "tb", "s3", "a", "x", "c", "r");
		// raw tables with metadata giving cf:n different types: a number in tn, a string in tm; td's type is unknown
		put(conf, "tn", "n1", "a", "x", "n", "9");
		put(conf, "tn", "n2", "a", "y", "n", "10");
		put(conf, "tm", "m1", "a", "x", "n", "nine");
		put(conf, "tm", "m2", "a", "y", "n", "ten");
		put(conf, "welderio_meta", "tn", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:n", "java.lang.Integer");
		put(conf, "welderio_meta", "tm", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:n", "java.lang.String");
		put(conf, "td", "d1", "a", "x", "d", "2020-01-01");
		put(conf, "welderio_meta", "td", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:d", "java.util.Date");
		assertEquals("OK", run("CREATE EXTERNAL TABLE ha (key string, a string, b string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:b\") TBLPROPERTIES (\"hbase.table.name\"=\"ta\")"));
		assertEquals("OK", run("CREATE EXTERNAL TABLE hb (key string, a string, c string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:c\") TBLPROPERTIES (\"hbase.table.name\"=\"tb\")"));
	}

	@AfterClass
	public static void stop() throws Exception {
		hbase.stop();
	}

	/** Puts one row into the table (family cf, f in the metadata table), creating the table first if needed. */
	private static void put(Configuration conf, String name, String row, String... cells) throws Exception {
		String family = name.equals("welderio_meta") ? "f" : "cf";
		HBaseAdmin admin = new HBaseAdmin(conf);
		if (!admin.tableExists(name)) {
			HTableDescriptor table = new HTableDescriptor(TableName.valueOf(name));
			table.addFamily(new HColumnDescriptor(family));
			admin.createTable(table);
		}
		admin.close();
		HTable table = new HTable(conf, name);
		Put put = new Put(Bytes.toBytes(row));
		for (int i = 0; i < cells.length; i += 2) {
			put.add(Bytes.toBytes(family), Bytes.toBytes(cells[i]), Bytes.toBytes(cells[i + 1]));
		}
		table.put(put);
		table.close();
	}

	/** Runs one statement through the start program and gives what it printed. */
	private static String run(String sql) {
		printed.reset();
		driver.run(sql);
		return printed.toString().trim();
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

	@Test
	public void subquery() throws Exception {
		assertEquals("s.k\nr2\nr3\nOK", query("SELECT s.k FROM (SELECT key AS k, b FROM ha) s WHERE s.b > '1'"));
		assertEquals("s.k\ts.a\ns2\ty\ns3\tx\nOK",
				query("SELECT s.k, s.a FROM (SELECT `:key` AS k, `cf:a` AS a, `cf:c` AS c FROM tb) s WHERE s.c > 'p'"));
		assertEquals("ha\nhb\nOK", run("SHOW TABLES"));
	}
}
