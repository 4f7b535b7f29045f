// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hbase.coprocessor.rpc;

import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.ConnectionProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.QueryJobConfProto;
import com.welderio.hbaseclient.core.Connection;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes what a query needs into the messages of the query service's protocol.
 */
public class QueryBlockTransfer {

	/**
	 * Each criteria bean as the XML text of java.beans.XMLEncoder (the beans are getters and
	 * setters only); this module cannot name their class.
	 */
	public List<String> encodeCriteriaBean(List<?> criteriaBeans) {
		List<String> encoded = new ArrayList<String>();
		for (Object criteriaBean : criteriaBeans) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLEncoder encoder = new XMLEncoder(out);
			encoder.writeObject(criteriaBean);
			encoder.close();
			encoded.add(new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		return encoded;
	}

	public ConnectionProto encodeConnection(Connection connection) {
		ConnectionProto proto = new ConnectionProto();
		proto.setZookeeperQuorum(connection.getConfiguration().get("hbase.zookeeper.quorum"));
		proto.setZookeeperClientPort(connection.getConfiguration().get("hbase.zookeeper.property.clientPort"));
		return proto;
	}

	public QueryJobConfProto encodeJobConf(QueryJobConf jobConf) {
		QueryJobConfProto proto = new QueryJobConfProto();
		proto.setDataDeliverServiceAddress(jobConf.getDataDeliverServiceAddress());
		proto.setDataDeliverServicePort(jobConf.getDataDeliverServicePort());
		proto.setDeliverBlockSize(jobConf.getDeliverBlockSize());
		proto.setHbaseClientRetryNum(jobConf.getHbaseClientRetryNum());
		proto.setHbaseRpcTimeout(jobConf.getHbaseRpcTimeout());
		return proto;
	}
}
