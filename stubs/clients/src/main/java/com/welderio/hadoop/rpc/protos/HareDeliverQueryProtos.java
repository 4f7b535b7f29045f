// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hadoop.rpc.protos;

import com.welderio.hbase.coprocessor.rpc.QueryJobConf;

import java.io.Serializable;

/**
 * The messages of the query service's protocol that the client fills: plain holders standing in
 * for the protobuf messages.
 */
public final class HareDeliverQueryProtos {
	private HareDeliverQueryProtos() {
	}

	/** The HBase cluster the query service reads: its ZooKeeper quorum and client port. */
	public static class ConnectionProto implements Serializable {
		private static final long serialVersionUID = 1L;
		private String zookeeperQuorum;
		private String zookeeperClientPort;

		public String getZookeeperQuorum() {
			return zookeeperQuorum;
		}

		public void setZookeeperQuorum(String zookeeperQuorum) {
			this.zookeeperQuorum = zookeeperQuorum;
		}

		public String getZookeeperClientPort() {
			return zookeeperClientPort;
		}

		public void setZookeeperClientPort(String zookeeperClientPort) {
			this.zookeeperClientPort = zookeeperClientPort;
		}
	}

	/** The settings of one query job; every value is the configuration text, null when unset. */
	public static class QueryJobConfProto extends QueryJobConf {
		private static final long serialVersionUID = 1L;
	}
}
