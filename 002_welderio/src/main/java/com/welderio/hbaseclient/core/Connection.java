package com.welderio.hbaseclient.core;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * A connection to the HBase cluster that a configuration names (hbase.zookeeper.quorum and
 * hbase.zookeeper.property.clientPort).
 */
public class Connection extends AbstractConnection {
	private Configuration configuration;

	public Connection() {
		this(new Configuration());
	}

	public Connection(Configuration conf) {
		// The HBase default and site resources are merged with conf into a new configuration.
		// Authentication is read from conf as given.
		this.configuration = HBaseConfiguration.create(conf);
		initAuthentication(conf);
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
