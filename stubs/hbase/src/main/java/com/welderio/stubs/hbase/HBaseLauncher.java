// Stand-in for the HBase cluster the queries run on: ZooKeeper and one region server in this JVM, on 127.0.0.1 and
// the local file system, with the stand-in query endpoint loaded on every region.
package com.welderio.stubs.hbase;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.master.HMaster;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * Starts HBase in-process. As a program it prints the quorum and port a client needs and stays up until it is
 * stopped; tests call start and stop.
 */
public class HBaseLauncher {

	private final MiniZooKeeperCluster zooKeeper;
	private final LocalHBaseCluster hbase;
	private final Configuration conf;
	private final int port;

	private HBaseLauncher(MiniZooKeeperCluster zooKeeper, LocalHBaseCluster hbase, Configuration conf, int port) {
		this.zooKeeper = zooKeeper;
		this.hbase = hbase;
		this.conf = conf;
		this.port = port;
	}

	/**
	 * Starts ZooKeeper and HBase with their files under dir. The system property java.version must read like Java 8
	 * before this is called.
	 */
	public static HBaseLauncher start(File dir) throws Exception {
		dir = dir.getAbsoluteFile();
		Configuration conf = HBaseConfiguration.create();
		MiniZooKeeperCluster zooKeeper = new MiniZooKeeperCluster(conf);
		ServerSocket socket = new ServerSocket(0);
		zooKeeper.setDefaultClientPort(socket.getLocalPort());
		socket.close();
		int port = zooKeeper.startup(new File(dir, "zookeeper"));
		conf.set("hbase.rootdir", "file://" + dir + "/root");
		conf.set("hbase.tmp.dir", dir + "/tmp");
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		conf.setInt("hbase.zookeeper.property.clientPort", port);
		conf.setInt("hbase.master.info.port", -1);
		conf.setInt("hbase.regionserver.info.port", -1);
		conf.setInt("hbase.master.wait.on.regionservers.maxtostart", 1);
		conf.set("hbase.coprocessor.region.classes", QueryEndpoint.class.getName());
		LocalHBaseCluster hbase = new LocalHBaseCluster(conf, 1, 1, HMaster.class, HRegionServer.class);
		hbase.startup();
		return new HBaseLauncher(zooKeeper, hbase, conf, port);
	}

	/** ZooKeeper's client port (hbase.zookeeper.property.clientPort; the quorum is 127.0.0.1). */
	public int getPort() {
		return port;
	}

	/** The configuration HBase runs with; clients can use it as is. */
	public Configuration getConfiguration() {
		return conf;
	}

	public void stop() throws IOException {
		hbase.shutdown();
		hbase.join();
		zooKeeper.shutdown();
	}

	/**
	 * @param args the directory for HBase's files (default target/hbase), then optionally the port of a stand-in query
	 *            service (QueryService) to start beside HBase, for the memory method
	 */
	public static void main(String[] args) throws Exception {
		// HBase 0.98 cannot read Java 17's version
		System.setProperty("java.version", "1.8.0_392");
		final HBaseLauncher launcher = start(new File(args.length > 0 ? args[0] : "target/hbase"));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					launcher.stop();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("hbase.zookeeper.quorum=127.0.0.1");
		System.out.println("hbase.zookeeper.property.clientPort=" + launcher.getPort());
		if (args.length > 1) {
			QueryService queryService = QueryService.start(Integer.parseInt(args[1]), launcher.getConfiguration());
			System.out.println("hare.query.service.address=127.0.0.1");
			System.out.println("hare.query.service.port=" + queryService.getPort());
		}
		launcher.hbase.join();
	}
}
