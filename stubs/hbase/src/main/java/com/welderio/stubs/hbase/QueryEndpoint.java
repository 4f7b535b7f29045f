// Stand-in for the region-server side of the query endpoint (BaseHiveQLProtocol), which is not in the project.
package com.welderio.stubs.hbase;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPoint;
import com.welderio.xml.coder.AbstractDecoder;
import com.welderio.xml.coder.AbstractEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.ResponseConverter;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

/**
 * The query endpoint on each region (named in hbase.coprocessor.region.classes). The first pass writes the region's
 * rows that pass the where conditions to files; the second pass hands those files to the relay station the request
 * names. Errors go back through the controller as DoNotRetryIOException, so the client does not retry them.
 */
public class QueryEndpoint extends BaseHiveQLProtocol.HareCoprocessorService implements Coprocessor, CoprocessorService {

	/**
	 * The rows the endpoints of this JVM have read from their regions: HBaseLauncher runs HBase in-process, so a test
	 * can see whether a query read the whole range or only the rows an index listed.
	 */
	public static final AtomicLong rowsRead = new AtomicLong();

	private RegionCoprocessorEnvironment env;

	@Override
	public void start(CoprocessorEnvironment env) throws IOException {
		this.env = (RegionCoprocessorEnvironment) env;
	}

	@Override
	public void stop(CoprocessorEnvironment env) throws IOException {
	}

	@Override
	public Service getService() {
		return this;
	}

	/**
	 * Reads the criteria the client uploaded (hdfsDirectoryName/hdfsFileName), reads this region's part of the key
	 * range, or only the region's rows an index result lists, with the requested columns, keeps the rows that pass the
	 * where conditions (RowSelection) and writes them in files of resultBeanDataSize rows under hdfsDirectoryName:
	 * through the XML coder, a List of rows, each a Map from "family:qualifier" and ":key" to the value's text, the
	 * form BaseHiveQLRelayPoint reads (it maps the criteria's Hive column names to these HBase columns).
	 */
	@Override
	public void getSqlQueryResult(RpcController controller, BaseHiveQLProtocol.CoprocessorFirstRequest request,
			RpcCallback<BaseHiveQLProtocol.CoprocessorFirstResponse> done) {
		BaseHiveQLProtocol.CoprocessorFirstResponse response = null;
		try {
			Configuration conf = env.getConfiguration();
			AbstractDecoder decoder = (AbstractDecoder) Class.forName(AbstractDecoder.useDecodeStrategy()).newInstance();
			decoder.setConfig(conf);
			decoder.setFilePath(request.getHdfsDirectoryName() + "/" + request.getHdfsFileName());
			CriteriaBean criteria = (CriteriaBean) decoder.fromXML();

			RowSelection selection = new RowSelection(criteria, request.getHbaseColumnsList());
			BaseHiveQLProtocol.CoprocessorFirstResponse.Builder builder = BaseHiveQLProtocol.CoprocessorFirstResponse.newBuilder();
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			if (selection.useIndex()) {
				// the index result lists the rows by the start key of their region
				for (Get get : selection.gets(criteria.getIndexResultMap().get(Bytes.toString(env.getRegion().getStartKey())))) {
					rowsRead.incrementAndGet();
					keep(selection.select(env.getRegion().get(get).listCells()), rows, conf, request, builder);
				}
			} else {
				// The region scanner sees only this region's rows of the range.
				RegionScanner scanner = env.getRegion().getScanner(selection.scan(request.getScanStartRowKey(),
						request.getScanStopRowKey()));
				try {
					List<Cell> cells = new ArrayList<Cell>();
					boolean more;
					do {
						more = scanner.next(cells);
						if (!cells.isEmpty()) {
							rowsRead.incrementAndGet();
						}
						keep(selection.select(cells), rows, conf, request, builder);
						cells.clear();
					} while (more);
				} finally {
					scanner.close();
				}
			}
			if (!rows.isEmpty()) {
				builder.addResult(write(conf, request.getHdfsDirectoryName(), rows));
			}
			response = builder.build();
		} catch (Exception e) {
			ResponseConverter.setControllerException(controller, new DoNotRetryIOException(e));
		}
		done.run(response);
	}

	/**
	 * Adds the row (when not null); once there are resultBeanDataSize rows, writes them to a file and empties the list.
	 */
	private void keep(Map<String, String> row, List<Map<String, String>> rows, Configuration conf,
			BaseHiveQLProtocol.CoprocessorFirstRequest request, BaseHiveQLProtocol.CoprocessorFirstResponse.Builder builder)
			throws Exception {
		if (row != null) {
			rows.add(row);
			if (rows.size() == request.getResultBeanDataSize()) {
				builder.addResult(write(conf, request.getHdfsDirectoryName(), rows));
				rows.clear();
			}
		}
	}

	private String write(Configuration conf, String directory, List<Map<String, String>> rows) throws Exception {
		String filePath = directory + "/" + env.getRegion().getRegionInfo().getEncodedName() + "_" + UUID.randomUUID() + ".rows";
		AbstractEncoder encoder = (AbstractEncoder) Class.forName(AbstractEncoder.useEncodeStrategy()).newInstance();
		encoder.setConfig(conf);
		encoder.setFilePath(filePath);
		encoder.toXML(rows);
		return filePath;
	}

	/**
	 * Loads the relay station the request names (a BaseHiveQLRelayPoint) and lets it merge the first pass's files into
	 * tempMRFileName; answers with the path of its column header file.
	 */
	@Override
	public void relqyResultBean(RpcController controller, BaseHiveQLProtocol.CoprocessorSecondRequest request,
			RpcCallback<BaseHiveQLProtocol.CoprocessorSecondResponse> done) {
		BaseHiveQLProtocol.CoprocessorSecondResponse response = null;
		try {
			BaseHiveQLRelayPoint relayStation = (BaseHiveQLRelayPoint) Class.forName(request.getRelayStationClassName()).newInstance();
			String columnHeader = relayStation.relay(env.getConfiguration(), request.getFilePathNamesList(),
					request.getTempMRFileName(), request.getBigResultMapDataSize());
			response = BaseHiveQLProtocol.CoprocessorSecondResponse.newBuilder().setColumnHeader(columnHeader).build();
		} catch (Exception e) {
			ResponseConverter.setControllerException(controller, new DoNotRetryIOException(e));
		}
		done.run(response);
	}
}
