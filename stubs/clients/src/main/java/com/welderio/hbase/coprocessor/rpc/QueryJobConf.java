// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hbase.coprocessor.rpc;

import java.io.Serializable;

/**
 * The settings of one query job as the client reads them from its configuration (null when
 * unset).
 */
public class QueryJobConf implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dataDeliverServiceAddress;
	private String dataDeliverServicePort;
	private String deliverBlockSize;
	private String hbaseClientRetryNum;
	private String hbaseRpcTimeout;

	public String getDataDeliverServiceAddress() {
		return dataDeliverServiceAddress;
	}

	public void setDataDeliverServiceAddress(String dataDeliverServiceAddress) {
		this.dataDeliverServiceAddress = dataDeliverServiceAddress;
	}

	public String getDataDeliverServicePort() {
		return dataDeliverServicePort;
	}

	public void setDataDeliverServicePort(String dataDeliverServicePort) {
		this.dataDeliverServicePort = dataDeliverServicePort;
	}

	public String getDeliverBlockSize() {
		return deliverBlockSize;
	}

	public void setDeliverBlockSize(String deliverBlockSize) {
		this.deliverBlockSize = deliverBlockSize;
	}

	public String getHbaseClientRetryNum() {
		return hbaseClientRetryNum;
	}

	public void setHbaseClientRetryNum(String hbaseClientRetryNum) {
		this.hbaseClientRetryNum = hbaseClientRetryNum;
	}

	public String getHbaseRpcTimeout() {
		return hbaseRpcTimeout;
	}

	public void setHbaseRpcTimeout(String hbaseRpcTimeout) {
		this.hbaseRpcTimeout = hbaseRpcTimeout;
	}
}
