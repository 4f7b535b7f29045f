package com.welderio.hive.ql;

import com.welderio.stubs.hbase.HBaseLauncher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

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

/**
 * HBase from the stand-in launcher and the start program (HareCliDriver) over it, shared by the end-to-end tests.
 */
public abstract class StartProgramTestBase {

	static {
		// HBase 0.98 and DataNucleus 3.2 cannot read Java 17's version
		System.setProperty("java.version", "1.8.0_392");
	}

	protected static File dir;
	protected static HBaseLauncher hbase;
	protected static Configuration conf;
	protected static HiveConf hiveConf;
	protected static HareCliDriver driver;
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Starts HBase under target/NAME-TIME, and the start program with its metastore in memory and its files there. */
	protected static void startHBase(String name) throws Exception {
		dir = new File("target/" + name + "-" + System.currentTimeMillis()).getAbsoluteFile();
		hbase = HBaseLauncher.start(new File(dir, "hbase"));
		conf = hbase.getConfiguration();
		hiveConf = new HiveConf();
		hiveConf.set("hbase.zookeeper.quorum", "127.0.0.1");
		hiveConf.set("hbase.zookeeper.property.clientPort", String.valueOf(hbase.getPort()));
		hiveConf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:" + name + ";create=true");
		hiveConf.set("hive.metastore.warehouse.dir", "file://" + dir + "/warehouse");
		hiveConf.set("hive.exec.scratchdir", dir + "/scratch");
		hiveConf.set("hive.exec.local.scratchdir", dir + "/localscratch");
		driver = new HareCliDriver(hiveConf, new PrintStream(printed, true));
	}

	@AfterClass
	public static void stopHBase() throws Exception {
		hbase.stop();
	}

	/** Runs one statement through the start program and gives what it printed. */
	protected static String run(String sql) {
		printed.reset();
		driver.run(sql);
		return printed.toString().trim();
	}

	/** Creates a table of one family, split into regions at the given keys. */
	protected static void createTable(String name, String family, String... splitKeys) throws Exception {
		HBaseAdmin admin = new HBaseAdmin(conf);
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf(name));
		table.addFamily(new HColumnDescriptor(family));
		byte[][] splits = new byte[splitKeys.length][];
		for (int i = 0; i < splitKeys.length; i++) {
			splits[i] = Bytes.toBytes(splitKeys[i]);
		}
		admin.createTable(table, splits);
		admin.close();
	}

	/** Puts one row: qualifier and value pairs of the family, values as text. */
	protected static void put(String name, String family, String row, String... cells) throws Exception {
		HTable table = new HTable(conf, name);
		Put put = new Put(Bytes.toBytes(row));
		for (int i = 0; i < cells.length; i += 2) {
			put.add(Bytes.toBytes(family), Bytes.toBytes(cells[i]), Bytes.toBytes(cells[i + 1]));
		}
		table.put(put);
		table.close();
	}
}
