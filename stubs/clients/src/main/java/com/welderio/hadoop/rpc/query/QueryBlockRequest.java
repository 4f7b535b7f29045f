// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hadoop.rpc.query;

import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.ConnectionProto;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos.QueryJobConfProto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A query for the query service: the encoded criteria, the HBase cluster, the job settings, the
 * row key range and the HBase columns to read.
 */
public class QueryBlockRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<String> criteriaBean;
	private ConnectionProto connection;
	private QueryJobConfProto jobConf;
	private String startRowKey;
	private String stopRowKey;
	private Set<String> hbaseColumns;

	/** The criteria beans, each encoded by QueryBlockTransfer.encodeCriteriaBean. */
	public List<String> getCriteriaBean() {
		return criteriaBean;
	}

	public void setCriteriaBean(List<String> criteriaBean) {
		this.criteriaBean = criteriaBean;
	}

	public ConnectionProto getConnection() {
		return connection;
	}

	public void setConnection(ConnectionProto connection) {
		this.connection = connection;
	}

	public QueryJobConfProto getJobConf() {
		return jobConf;
	}

	public void setJobConf(QueryJobConfProto jobConf) {
		this.jobConf = jobConf;
	}

	public String getStartRowKey() {
		return startRowKey;
	}

	public void setStartRowKey(String startRowKey) {
		this.startRowKey = startRowKey;
	}

	public String getStopRowKey() {
		return stopRowKey;
	}

	public void setStopRowKey(String stopRowKey) {
		this.stopRowKey = stopRowKey;
	}

	public Set<String> getHbaseColumns() {
		return hbaseColumns;
	}

	public void setHbaseColumns(Set<String> hbaseColumns) {
		this.hbaseColumns = hbaseColumns;
	}
}
