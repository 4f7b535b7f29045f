/*
 * Starts a thrift metastore in a background thread, points conf at it through the remote URI key,
 * and runs create, rename, describe and drop through HiveMetaStoreService. freePort and
 * waitForPort are also used by the other server tests, to choose a port and to block until
 * something listens on it.
 */
package com.welderio.hive.metastore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REMOTE connection type: a thrift metastore on 127.0.0.1, reached through hive.metastore.uris. */
public class HiveMetaStoreServiceRemoteTest {

	private static Configuration conf = new Configuration(false);

	@BeforeClass
	public static void startMetaStore() throws Exception {
		final int port = freePort();
		// startMetaStore serves until the JVM exits, so it runs in its own daemon thread. Startup
		// errors are only printed, after which waitForPort fails once its wait runs out.
		Thread server = new Thread() {
			public void run() {
				try {
					HiveMetaStore.startMetaStore(port, ShimLoader.getHadoopThriftAuthBridge(), new HiveConf());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		waitForPort(port);
		conf.set(HiveMetaConnectionBean.CONNECTIONREMOTE, "thrift://127.0.0.1:" + port);
		conf.set(HiveMetaConnectionBean.HIVEDBNAME, "default");
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose an unused port, which is released before returning so the
		// server can bind it.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	static void waitForPort(int port) throws Exception {
		// 600 tries with 100 ms pauses wait about a minute before giving up.
		for (int i = 0; i < 600; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on port " + port);
	}

	@Test
	public void createRenameDescribeAndDropOverThrift() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(HiveMetaConnectionBean.convertFromConfiguration(conf));
		HiveMetaStoreServiceEmbedTest.createPerson(service, "remote_person", "hb_remote");
		service.alterTableName("remote_person", "remote_renamed");
		assertEquals("cf:name", service.getTableMeta("remote_renamed").getHiveMapping().get("name").getName());
		assertTrue(service.isTableExists("remote_renamed"));
		service.dropTable("remote_renamed");
		assertFalse(service.getAllTableNames().contains("remote_renamed"));
	}
}
