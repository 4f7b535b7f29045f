/*
 * Builds a coprocessor request from the values captured by the constructor (temp file name, relay
 * class name, result file paths and a size) and sends it to whatever service stub call receives.
 * It then waits for the reply and returns its column header string. Any failure is rethrown
 * unchecked.
 */
package com.welderio.hive.ql.client;

import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;

/**
 * Implementing Batch.Call lets the HBase client hand each coprocessor service stub to call and
 * collect one String result per invocation.
 */
class RelayImplement implements Batch.Call<BaseHiveQLProtocol.HareCoprocessorService, String> {
    private int bigResultMapDataSize;
    private String tempMRFileName;
    private List<String> resultBeanXMLFiles;
    private String relayStationClassName;

    public RelayImplement(int bigResultMapDataSize, String relayStationClassName,
                          String tempMRFileName, List<String> resultBeanXMLFiles) {
        this.bigResultMapDataSize = bigResultMapDataSize;
        this.tempMRFileName = tempMRFileName;
        this.resultBeanXMLFiles = resultBeanXMLFiles;
        this.relayStationClassName = relayStationClassName;
    }

    @Override
    public String call(BaseHiveQLProtocol.HareCoprocessorService service) throws IOException {
        try {
            BaseHiveQLProtocol.CoprocessorSecondRequest.Builder builder = BaseHiveQLProtocol.CoprocessorSecondRequest.newBuilder();
            builder.setTempMRFileName(tempMRFileName);
            builder.setRelayStationClassName(relayStationClassName);
            builder.addAllFilePathNames(resultBeanXMLFiles);
            builder.setBigResultMapDataSize(bigResultMapDataSize);
            BaseHiveQLProtocol.CoprocessorSecondRequest request = builder.build();
            // The controller and blocking callback pair let the callback-style service method be
            // awaited synchronously through get.
            ServerRpcController controller = new ServerRpcController();
            BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorSecondResponse> rpcCallback = new BlockingRpcCallback<BaseHiveQLProtocol.CoprocessorSecondResponse>();
            service.relqyResultBean(controller, request, rpcCallback);

            // wait for the coprocessor response and return its column header
            BaseHiveQLProtocol.CoprocessorSecondResponse response = rpcCallback.get();

            return response.getColumnHeader();
        } catch (Exception e) {
            // Wraps every failure, IOException included, so callers receive an unchecked
            // RuntimeException carrying the original cause.
            throw new RuntimeException(e);
        }
    }
}
