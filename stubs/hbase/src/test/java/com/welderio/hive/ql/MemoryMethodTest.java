package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.HareQLConfiguration;
import com.welderio.stubs.hbase.HBaseLauncher;
import com.welderio.stubs.hbase.QueryService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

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
 * SELECTs typed into the start program (HareCliDriver.run) with the memory method: the query goes to the stand-in
 * query service, and the start program prints the same heads and rows as with the file method.
 */
public class MemoryMethodTest {

	static {
		// HBase 0.98 and DataNucleus 3.2 cannot read Java 17's version
		System.setProperty("java.version", "1.8.0_392");
	}

	private static HBaseLauncher hbase;
	private static QueryService queryService;
	private static HiveConf hiveConf;
	private static HareCliDriver driver;
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		File dir = new File("target/memory-" + System.currentTimeMillis()).getAbsoluteFile();
		hbase = HBaseLauncher.start(new File(dir, "hbase"));
		queryService = QueryService.start(0, hbase.getConfiguration());
		hiveConf = new HiveConf();
		hiveConf.set("hbase.zookeeper.quorum", "127.0.0.1");
		hiveConf.set("hbase.zookeeper.property.clientPort", String.valueOf(hbase.getPort()));
		hiveConf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:mem;create=true");
		hiveConf.set("hive.metastore.warehouse.dir", dir + "/warehouse");
		hiveConf.set("hive.exec.scratchdir", dir + "/scratch");
		hiveConf.set("hive.exec.local.scratchdir", dir + "/localscratch");
		hiveConf.set(HareQLConfiguration.QUERYTEMPFILEPATH, dir + "/query");
		hiveConf.set(HareQLConfiguration.QUERYSERVICEADDRESS, "127.0.0.1");
		hiveConf.set(HareQLConfiguration.QUERYSERVICEPORT, String.valueOf(queryService.getPort()));
		driver = new HareCliDriver(hiveConf, new PrintStream(printed, true));

		Configuration conf = hbase.getConfiguration();
		HBaseAdmin admin = new HBaseAdmin(conf);
		HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf("mt"));
		descriptor.addFamily(new HColumnDescriptor("cf"));
		admin.createTable(descriptor);
		admin.close();
		HTable table = new HTable(conf, "mt");
		put(table, "r1", "a", "x", "b", "5");
		put(table, "r2", "a", "y", "b", "2");
		put(table, "r3", "a", "x", "b", "7");
		put(table, "r4", "a", "z", "b", "1");
		put(table, "r5", "a", "y");
		table.close();
		assertEquals("OK", run("CREATE EXTERNAL TABLE hm (key string, a string, b string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:a,cf:b\") TBLPROPERTIES (\"hbase.table.name\"=\"mt\")"));
	}

	@AfterClass
	public static void stop() throws Exception {
		queryService.stop();
		hbase.stop();
	}

	private static void put(HTable table, String row, String... cells) throws Exception {
		Put put = new Put(Bytes.toBytes(row));
		for (int i = 0; i < cells.length; i += 2) {
			put.add(Bytes.toBytes("cf"), Bytes.toBytes(cells[i]), Bytes.toBytes(cells[i + 1]));
		}
		table.put(put);
	}

	/** Runs one statement through the start program with the given connection method and gives what it printed. */
	private static String run(String method, String sql) {
		hiveConf.set(HareQLConfiguration.CONNECTIONMETHOD, method);
		printed.reset();
		driver.run(sql);
		return printed.toString().trim();
	}

	private static String run(String sql) {
		return run(HareQLConfiguration.CONNECTIONMETHOD_FILE, sql);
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
