/*
 * Brings up ZooKeeper, an HBase cluster with one master and one region server, and HiveServer2 in
 * this JVM, then checks createTable, getTableMeta, the listing and drop through the SERVER2
 * connection type. The HBase table hb_server2 with family cf is created before Hive sees it, since
 * createPerson maps cf:name and cf:age onto it. conf receives only the JDBC URL and the database
 * name, and stopServers shuts the servers down in the reverse order of startup.
 */
package com.welderio.hive.metastore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderio.hive.metastore.bean.TableMetaBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.server.HiveServer2;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SERVER2 connection type: HiveServer2 on 127.0.0.1 through hive-jdbc. Its CREATE EXTERNAL TABLE ... STORED BY
 * HBaseStorageHandler checks the HBase table, so HBase runs in-process too (ZooKeeper and one region server on the
 * local file system).
 */
public class HiveMetaStoreServiceServer2Test {

	private static MiniZooKeeperCluster zooKeeper;
	private static LocalHBaseCluster hbase;
	private static HiveServer2 hiveServer2;
	private static Configuration conf = new Configuration(false);

	@BeforeClass
	public static void startServers() throws Exception {
		Configuration hbaseConf = HBaseConfiguration.create();
		// A fresh temporary directory under target holds the ZooKeeper data and the HBase root, so
		// each run starts from an empty cluster.
		File dir = java.nio.file.Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "hbase").toFile();
		zooKeeper = new MiniZooKeeperCluster(hbaseConf);
		zooKeeper.setDefaultClientPort(HiveMetaStoreServiceRemoteTest.freePort());
		// startup returns the port ZooKeeper actually uses, which HBase and HiveServer2 are both
		// given.
		int zooKeeperPort = zooKeeper.startup(new File(dir, "zookeeper"));
		hbaseConf.set("hbase.rootdir", "file://" + dir + "/root");
		hbaseConf.set("hbase.zookeeper.quorum", "127.0.0.1");
		hbaseConf.setInt("hbase.zookeeper.property.clientPort", zooKeeperPort);
		// -1 turns off the master and region server web UIs, so they need no ports.
		hbaseConf.setInt("hbase.master.info.port", -1);
		hbaseConf.setInt("hbase.regionserver.info.port", -1);
		// With one region server in the cluster, the master waits for no more than that one at
		// startup.
		hbaseConf.setInt("hbase.master.wait.on.regionservers.maxtostart", 1);
		hbase = new LocalHBaseCluster(hbaseConf, 1, 1, HMaster.class, HRegionServer.class);
		hbase.startup();
		HBaseAdmin admin = new HBaseAdmin(hbaseConf);
		HTableDescriptor table = new HTableDescriptor(TableName.valueOf("hb_server2"));
		table.addFamily(new HColumnDescriptor("cf"));
		admin.createTable(table);
		admin.close();

		HiveConf hiveConf = new HiveConf();
		int port = HiveMetaStoreServiceRemoteTest.freePort();
		hiveConf.set("hive.server2.thrift.bind.host", "127.0.0.1");
		hiveConf.setInt("hive.server2.thrift.port", port);
		// Without doAs, HiveServer2 runs statements as its own process user instead of the
		// connecting user.
		hiveConf.setBoolean("hive.server2.enable.doAs", false);
		// HiveServer2 needs the same quorum and port to reach HBase when it checks the table.
		hiveConf.set("hbase.zookeeper.quorum", "127.0.0.1");
		hiveConf.setInt("hbase.zookeeper.property.clientPort", zooKeeperPort);
		hiveServer2 = new HiveServer2();
		hiveServer2.init(hiveConf);
		hiveServer2.start();
		HiveMetaStoreServiceRemoteTest.waitForPort(port);
		conf.set(HiveMetaConnectionBean.HIVESERVER2URL, "jdbc:hive2://127.0.0.1:" + port + "/default");
		conf.set(HiveMetaConnectionBean.HIVEDBNAME, "default");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		hiveServer2.stop();
		hbase.shutdown();
		hbase.join();
		zooKeeper.shutdown();
	}

	@Test
	public void createDescribeListAndDropThroughHiveServer2() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(HiveMetaConnectionBean.convertFromConfiguration(conf));
		HiveMetaStoreServiceEmbedTest.createPerson(service, "server2_person", "hb_server2");
		TableMetaBean meta = service.getTableMeta("server2_person");
		assertEquals("hb_server2", meta.getHbaseTableName());
		// The HBase mapping keys come back in column order, so that map keeps insertion order.
		assertEquals(Arrays.asList(":key", "cf:name", "cf:age"), Arrays.asList(meta.gethBaseMapping().keySet().toArray()));
		assertTrue(service.getAllTableNames().contains("server2_person"));
		service.dropTable("server2_person");
		assertFalse(service.isTableExists("server2_person"));
	}
}
