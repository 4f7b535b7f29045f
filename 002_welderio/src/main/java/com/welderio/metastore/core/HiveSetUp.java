/*
 * Builds a Hive configuration with fixed cluster and metastore settings, then a Warehouse and a
 * metastore client from it, all during construction. Callers take the client from the getter and
 * must call tearDown to close it.
 */
package com.welderio.metastore.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.Warehouse;
import org.apache.hadoop.util.StringUtils;

public class HiveSetUp {
	private final Log logger = LogFactory.getLog(this.getClass().getName());
	private final String zookeeperHost = "hbase.zookeeper.quorum";
	private final String zookeeperPort = "hbase.zookeeper.property.clientPort";
	private final String jobtrackerHost = "mapred.job.tracker";
	private final String namenodeHost = "fs.default.name";
	private final String hbaserpctimeout = "hbase.rpc.timeout";
	private final String dfssockettimeout = "dfs.socket.timeout";

	private HiveMetaStoreClient client;
	private HiveConf hiveConf;
	private Warehouse warehouse;

	public HiveSetUp() throws Exception {
		setUp();
	}

	private void setUp() throws Exception {
		hiveConf = new HiveConf(this.getClass());
		this.setHiveConf(hiveConf);
		// Built after setHiveConf, so the warehouse sees the overridden settings.
		warehouse = new Warehouse(hiveConf);
		try {
			client = new HiveMetaStoreClient(hiveConf, null);
		} catch (Throwable e) {
			System.err.println("Unable to open the metastore");
			System.err.println(StringUtils.stringifyException(e));
			throw new Exception(e);
		}
	}

	/**
	 * Fixed ZooKeeper, job tracker, name node and JDBC metastore settings; any values already in
	 * conf for these keys are overwritten. The metastore user and password are not set here: they
	 * come from the configuration (hive-site.xml).
	 */
	private void setHiveConf(HiveConf conf) {
		conf.set(zookeeperHost, "cluster-host.example");
		conf.set(zookeeperPort, "2181");
		conf.set(jobtrackerHost, "hdfs://cluster-host.example:9001");
		conf.set(namenodeHost, "hdfs://cluster-host.example:9000");
		conf.set(HiveConf.ConfVars.METASTORECONNECTURLKEY.varname,
				"jdbc:mysql://cluster-host.example:3306/metastore_db");
		conf.set(HiveConf.ConfVars.METASTORE_CONNECTION_DRIVER.varname,
				"com.mysql.jdbc.Driver");
		conf.setBoolean(HiveConf.ConfVars.HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS
				.varname, true);
	}

	public void tearDown() throws Exception {
		try {
			// Closes whichever client is current, including one set through the setter; a null
			// client fails here and is reported the same way.
			client.close();
		} catch (Throwable e) {
			System.err.println("Unable to close metastore");
			System.err.println(StringUtils.stringifyException(e));
			throw new Exception(e);
		}
	}

	public HiveMetaStoreClient getHiveMetaStoreClient() {
		return client;
	}

	public void setHiveMetaStoreClient(HiveMetaStoreClient client) {
		this.client = client;
	}

	public HiveConf getHiveConf() {
		return hiveConf;
	}

	public Warehouse getWarehouse() {
		return warehouse;
	}

	public void setWarehouse(Warehouse warehouse) {
		this.warehouse = warehouse;
	}

}
