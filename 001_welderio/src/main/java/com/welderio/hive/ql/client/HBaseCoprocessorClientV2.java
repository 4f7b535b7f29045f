/*
 * Sends a query to a remote query service over protobuf RPC instead of calling coprocessors from
 * the client. executeQuery encodes the criteria, the HBase connection settings, a job
 * configuration, the optimizer's row range and its column list into one QueryBlockRequest. It
 * delivers the request and stores the returned rows in rpcResults. Column heads come straight from
 * the criteria's result columns, and getResultData copies the stored rows into a caller's list,
 * adding nothing before executeQuery has succeeded.
 */
package com.welderio.hive.ql.client;

import com.welderio.HareQLConfiguration;
import com.welderio.hadoop.rpc.protos.HareDeliverQueryProtos;
import com.welderio.hadoop.rpc.query.QueryBlockRequest;
import com.welderio.hadoop.rpc.query.QueryBlockResponse;
import com.welderio.hadoop.rpc.query.impl.QueryBlockRequestPBImpl;
import com.welderio.hadoop.rpc.query.impl.pb.client.QueryDeliverPBClientImpl;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.coprocessor.rpc.QueryBlockTransfer;
import com.welderio.hbase.coprocessor.rpc.QueryJobConf;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hive.ql.optimizer.ScanOptimzer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseCoprocessorClientV2 extends AbstractHBaseCoprocessorClient {
    /**
     * Starts empty and is replaced by the service's rows on success, or by setRpcResults.
     */
    private List<String> rpcResults = new ArrayList<String>();

    private ScanOptimzer.ScanOptimizationProp scanOptimization;

    public HBaseCoprocessorClientV2(Configuration conf,
                                    MetaDataAdapter adapter,
                                    CriteriaBean criteria,
                                    String sql,
                                    boolean forceMetaData,
                                    Map<String, Map<String, Map<String, String>>> metaDataTypes,
                                    ScanOptimzer.ScanOptimizationProp scanOptimization) {
        super(conf, adapter, criteria, sql, forceMetaData, metaDataTypes);
        this.scanOptimization = scanOptimization;
    }

    @Override
    public void executeQuery() {
        QueryDeliverPBClientImpl queryClient = null;
        try {
            // The user name and the current milliseconds are appended to the SQL text with no
            // separator, e.g. "select 1", user "u" and 42 give "select 1u42".
            criteria.setExecuteSql(sql + System.getProperty("user.name") + System.currentTimeMillis());

            // Row keys travel as strings, decoded from bytes as UTF-8 by Bytes.toString.
            String startRowKey = Bytes.toString( scanOptimization.getStartRowKey() );
            String stopRowKey = Bytes.toString( scanOptimization.getEndRowKey() );

            // Host and port come from configuration; a missing port makes Integer.valueOf throw
            // NumberFormatException.
            queryClient = new QueryDeliverPBClientImpl(1L,
                    new InetSocketAddress(conf.get(HareQLConfiguration.QUERYSERVICEADDRESS),
                            Integer.valueOf(conf.get(HareQLConfiguration.QUERYSERVICEPORT))),
                    conf);

            // build protobuf
            QueryBlockRequest queryBlockRequest = new QueryBlockRequestPBImpl();
            QueryBlockTransfer transfer = new QueryBlockTransfer();
            // The transfer encodes a list, so the single criteria is wrapped in a one-element
            // list.
            List<CriteriaBean> criteriaBeans = new ArrayList<CriteriaBean>();
            criteriaBeans.add(criteria);
            List criteriaBean = transfer.encodeCriteriaBean( criteriaBeans );
            HareDeliverQueryProtos.ConnectionProto connection = buildConnectionProto( transfer );
            HareDeliverQueryProtos.QueryJobConfProto jobConf = buildJobConfProto( transfer );
            queryBlockRequest.setCriteriaBean( criteriaBean );
            queryBlockRequest.setConnection( connection );
            queryBlockRequest.setJobConf( jobConf );
            queryBlockRequest.setStartRowKey( startRowKey );
            queryBlockRequest.setStopRowKey( stopRowKey );
            queryBlockRequest.setHbaseColumns( scanOptimization.getHbaseColumns() );

            QueryBlockResponse queryBlockResponse = queryClient.deliverQuery(queryBlockRequest);
            // A non-empty error message from the service is rethrown as it is.
            if (!queryBlockResponse.getErrorMsg().equals("")) {
                throw new Throwable( queryBlockResponse.getErrorMsg() );
            }
            // The returned list replaces rpcResults rather than being merged into it.
            this.rpcResults = queryBlockResponse.getRows();

            // The column heads as HBaseCoprocessorClientV1 makes them; the trailing order-by entries are left out.
            List<ColumnBean> resultColumns = criteria.getResultColumns();
            ResultBean resultBean = new ResultBean();
            // subList is a view backed by the criteria's own list, and it throws if there are more
            // order-by columns than result columns.
            resultBean.setResultHeads(resultColumns.subList(0, resultColumns.size() - criteria.getOrderByColumns().size()));
            populateColumnHeads(resultBean);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            // The RPC client is closed whether delivery succeeded or failed.
            if (queryClient != null) {
                queryClient.close();
            }
        }

    }

    /**
     * Appends rather than replaces, so the caller's existing entries stay ahead of the rows.
     */
    public void getResultData(List<String> results) {
        for(String rpcResult : rpcResults) {
            results.add( rpcResult );
        }
    }

    private HareDeliverQueryProtos.ConnectionProto buildConnectionProto(QueryBlockTransfer transfer) {
        Connection connection = new Connection( conf );
        return transfer.encodeConnection( connection );
    }

    /**
     * The data deliver address falls back to the query service address, and the port to "9100",
     * when either is missing or empty. Retry count, RPC timeout and block size are passed as raw
     * strings, and are null when unset.
     */
    private HareDeliverQueryProtos.QueryJobConfProto buildJobConfProto(QueryBlockTransfer transfer) {
        QueryJobConf jobConf = new QueryJobConf();

        jobConf.setHbaseClientRetryNum( conf.get( "hbase.client.retries.number" ) );
        jobConf.setHbaseRpcTimeout( conf.get( "hbase.rpc.timeout" ) );
        String addr = conf.get(HareQLConfiguration.DATADELIVERSERVICEADDRESS);
        String port = conf.get(HareQLConfiguration.DATADELIVERSERVICEPORT);

        if(addr == null || addr.isEmpty()) {
          addr = conf.get(HareQLConfiguration.QUERYSERVICEADDRESS);
        }
        if(port == null || port.isEmpty()) {
          port = "9100";
        }


        jobConf.setDataDeliverServiceAddress(addr);
        jobConf.setDataDeliverServicePort(port);
        jobConf.setDeliverBlockSize(conf.get(HareQLConfiguration.FIRSTRESULTBEANSPLITSIZE));

        return transfer.encodeJobConf( jobConf );
    }

    public List<String> getRpcResults() {
        return rpcResults;
    }

    public void setRpcResults(List<String> rpcResults) {
        this.rpcResults = rpcResults;
    }

    // rethrows the throwable unchanged, also when it is a checked exception
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
