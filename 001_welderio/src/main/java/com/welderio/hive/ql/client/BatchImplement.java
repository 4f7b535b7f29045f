/*
 * Carries a fixed set of scan and output parameters to the HiveQL coprocessor endpoint through
 * HBase's Batch.Call interface, which calls it once for each region in range. Each call packs the
 * scan's start and stop row, the HDFS directory and file name, the result size and the requested
 * columns into one request. It invokes getSqlQueryResult, waits for the reply and rethrows any
 * exception the endpoint recorded. Otherwise it returns the response's result list.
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

class BatchImplement implements
		Batch.Call<BaseHiveQLProtocol.HareCoprocessorService, List<String>> {

	private final String hdfsFileName;
	private String tempDir;
	private Scan scan;
	private int resultBeanDataSize;
	private Set<String> hbaseColumns;

	public BatchImplement(Scan scan, String tempDir, String hdfsFileName,
			int resultBeanDataSize, Set<String> hbaseColumns) {
		this.scan = scan;
		this.tempDir = tempDir;
		this.hdfsFileName = hdfsFileName;
		this.resultBeanDataSize = resultBeanDataSize;
		this.hbaseColumns = hbaseColumns;
	}

	@Override
	public List<String> call(BaseHiveQLProtocol.HareCoprocessorService callProtocol)
			throws IOException {
		BaseHiveQLProtocol.CoprocessorFirstRequest.Builder builder = BaseHiveQLProtocol.CoprocessorFirstRequest
				.newBuilder();
		// Row keys travel as strings decoded with Bytes.toString, so an empty start or stop row is
		// sent as an empty string.
		builder.setScanStartRowKey(Bytes.toString(scan.getStartRow()));
		builder.setScanStopRowKey(Bytes.toString(scan.getStopRow()));
		builder.setHdfsDirectoryName(tempDir);
		builder.setHdfsFileName(hdfsFileName);
		builder.setResultBeanDataSize(resultBeanDataSize);
		builder.addAllHbaseColumns(hbaseColumns);
		BaseHiveQLProtocol.CoprocessorFirstRequest request = builder.build();
		// The controller records any exception raised by the endpoint, which is checked after the
		// callback returns.
		ServerRpcController controller = new ServerRpcController();
		BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorFirstResponse> rpcCallback = new BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorFirstResponse>();
		callProtocol.getSqlQueryResult(controller, request, rpcCallback);
		// Blocks until the region replies.
		BaseHiveQLProtocol.CoprocessorFirstResponse response = rpcCallback.get();
		// The endpoint's own error, recorded on the controller, is the one to report.
		if (controller.failedOnException()) {
			throw controller.getFailedOn();
		}
		return response.getResultList();
	}
}
