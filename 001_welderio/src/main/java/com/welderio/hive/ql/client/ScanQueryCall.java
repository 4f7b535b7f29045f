/*
 * Sends one scan request to a coprocessor endpoint and returns the list of result strings it
 * answers with. The constructor captures the scan range, an HDFS directory and file name, a result
 * size and the column set. queryResultList copies these into a CoprocessorFirstRequest and calls
 * getSqlQueryResult. It then blocks for the reply and rethrows any failure the controller
 * recorded.
 */
package com.welderio.hive.ql.client;

import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;

class ScanQueryCall implements Batch.Call<BaseHiveQLProtocol.HareCoprocessorService, List<String>> {

	private Scan scan;
	private String hdfsDirectoryName;
	private final String hdfsFileName;
	private int resultBeanDataSize;
	private Set<String> hbaseColumns;

	public ScanQueryCall(Scan scan, String directoryName, String fileName, int resultBeanDataSize,
			Set<String> hbaseColumns) {
		this.scan = scan;
		this.hdfsDirectoryName = directoryName;
		this.hdfsFileName = fileName;
		this.resultBeanDataSize = resultBeanDataSize;
		this.hbaseColumns = hbaseColumns;
	}

	public List<String> queryResultList(BaseHiveQLProtocol.HareCoprocessorService service) throws IOException {
		BaseHiveQLProtocol.CoprocessorFirstRequest.Builder builder = BaseHiveQLProtocol.CoprocessorFirstRequest
				.newBuilder();
		// Only the start and stop rows are taken from the Scan, converted to strings; its filters
		// and other settings are not sent.
		builder.setScanStartRowKey(Bytes.toString(scan.getStartRow()));
		builder.setScanStopRowKey(Bytes.toString(scan.getStopRow()));
		builder.setHdfsDirectoryName(hdfsDirectoryName);
		builder.setHdfsFileName(hdfsFileName);
		builder.setResultBeanDataSize(resultBeanDataSize);
		// Every column name in the set is added, in the order the set iterates.
		builder.addAllHbaseColumns(hbaseColumns);
		BaseHiveQLProtocol.CoprocessorFirstRequest request = builder.build();
		ServerRpcController controller = new ServerRpcController();
		BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorFirstResponse> rpcCallback = new BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorFirstResponse>();
		service.getSqlQueryResult(controller, request, rpcCallback);
		// Blocks until the endpoint has run the callback.
		BaseHiveQLProtocol.CoprocessorFirstResponse response = rpcCallback.get();
		// The endpoint's own error, recorded on the controller, is the one to report.
		if (controller.failedOnException()) {
			throw controller.getFailedOn();
		}
		return response.getResultList();
	}

	/**
	 * Unlike the column header call, an IOException passes through unwrapped.
	 */
	@Override
	public List<String> call(BaseHiveQLProtocol.HareCoprocessorService service) throws IOException {
		return queryResultList(service);
	}

}
