/*
 * Asks a coprocessor endpoint for a column header string. The constructor fixes four request
 * fields, and call builds a CoprocessorSecondRequest from them. It then invokes the
 * relqyResultBean endpoint, blocks for the reply and returns the reply's column header. Every
 * failure, whether from the endpoint or from the wait, leaves as an unchecked RuntimeException.
 */
package com.welderio.hive.ql.client;

import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol;

import java.util.List;

import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;

class ColumnHeaderCall implements Batch.Call<BaseHiveQLProtocol.HareCoprocessorService, String> {

	private int bigResultMapDataSize;
	private String relayStationClassName;
	private String tempMRFileName;
	private List<String> filePathNames;

	public ColumnHeaderCall(int bigResultMapDataSize, String relayStationClassName, String tempMRFileName,
			List<String> filePathNames) {
		this.bigResultMapDataSize = bigResultMapDataSize;
		this.tempMRFileName = tempMRFileName;
		this.filePathNames = filePathNames;
		this.relayStationClassName = relayStationClassName;
	}

	public String fetchColumnHeader(BaseHiveQLProtocol.HareCoprocessorService service) {
		String columnHeader;
		try {
			BaseHiveQLProtocol.CoprocessorSecondRequest.Builder builder = BaseHiveQLProtocol.CoprocessorSecondRequest
					.newBuilder();
			builder.setTempMRFileName(tempMRFileName);
			builder.setRelayStationClassName(relayStationClassName);
			builder.addAllFilePathNames(filePathNames);
			builder.setBigResultMapDataSize(bigResultMapDataSize);
			BaseHiveQLProtocol.CoprocessorSecondRequest request = builder.build();
			ServerRpcController controller = new ServerRpcController();
			BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorSecondResponse> rpcCallback = new BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorSecondResponse>();
			// The callback only records the reply; get() below blocks until the endpoint has
			// answered.
			service.relqyResultBean(controller, request, rpcCallback);
			BaseHiveQLProtocol.CoprocessorSecondResponse response = rpcCallback.get();
			// The endpoint's own error is wrapped by the catch below.
			if (controller.failedOnException()) {
				throw controller.getFailedOn();
			}
			// Read after the failure check, so a failed call reports the error the controller
			// recorded rather than whatever the reply holds.
			columnHeader = response.getColumnHeader();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return columnHeader;
	}

	/**
	 * This Batch.Call entry point declares no checked exception, so errors reach the caller
	 * unchecked.
	 */
	@Override
	public String call(BaseHiveQLProtocol.HareCoprocessorService service) {
		return fetchColumnHeader(service);
	}

}
