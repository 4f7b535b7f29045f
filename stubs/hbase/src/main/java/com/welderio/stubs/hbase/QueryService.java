// Stand-in for the query service of the memory method (the server QueryDeliverPBClientImpl sends queries to), which
// this project cannot have.
package com.welderio.stubs.hbase;

import com.welderio.hadoop.rpc.query.QueryBlockRequest;
import com.welderio.hadoop.rpc.query.QueryBlockResponse;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPoint;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

/**
 * Listens on 127.0.0.1. Each connection carries one QueryBlockRequest, written as QueryDeliverPBClientImpl writes it,
 * and gets one QueryBlockResponse back. For each criteria bean the service reads the table's rows of the request's
 * key range (or the rows its index result lists) from the HBase the request names and keeps those that pass the
 * where conditions, as the stand-in endpoint does (RowSelection); BaseHiveQLRelayPoint evaluates them. Each answered
 * row is its column texts joined by \001, NULL for a null, as Hive's FetchTask gives the rows of the file method. When
 * the query fails the answer carries the error's text instead. The job's data deliver settings are not used: the rows
 * come back in the answer.
 */
public class QueryService {

	private final ServerSocket serverSocket;
	private final Configuration conf;
	private final Thread thread;

	private QueryService(ServerSocket serverSocket, Configuration conf) {
		this.serverSocket = serverSocket;
		this.conf = conf;
		this.thread = new Thread("QueryService") {
			@Override
			public void run() {
				serve();
			}
		};
		thread.setDaemon(true);
	}

	/**
	 * Starts listening on 127.0.0.1 at port (0 picks a free one).
	 *
	 * @param conf the settings the HBase client starts from; the ZooKeeper quorum and port of each request go over them
	 */
	public static QueryService start(int port, Configuration conf) throws IOException {
		QueryService service = new QueryService(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), conf);
		service.thread.start();
		return service;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException, InterruptedException {
		serverSocket.close();
		thread.join();
	}

	/** Answers one connection after the other until the server socket is closed. */
	private void serve() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					QueryBlockRequest request = (QueryBlockRequest) new ObjectInputStream(socket.getInputStream()).readObject();
					ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
					out.writeObject(answer(request));
					out.flush();
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				if (!serverSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private QueryBlockResponse answer(QueryBlockRequest request) {
		QueryBlockResponse response = new QueryBlockResponse();
		try {
			Configuration hbaseConf = new Configuration(conf);
			hbaseConf.set("hbase.zookeeper.quorum", request.getConnection().getZookeeperQuorum());
			hbaseConf.set("hbase.zookeeper.property.clientPort", request.getConnection().getZookeeperClientPort());
			if (request.getJobConf().getHbaseClientRetryNum() != null) {
				hbaseConf.set("hbase.client.retries.number", request.getJobConf().getHbaseClientRetryNum());
			}
			if (request.getJobConf().getHbaseRpcTimeout() != null) {
				hbaseConf.set("hbase.rpc.timeout", request.getJobConf().getHbaseRpcTimeout());
			}
			for (String encoded : request.getCriteriaBean()) {
				XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(encoded.getBytes("UTF-8")));
				CriteriaBean criteria = (CriteriaBean) decoder.readObject();
				decoder.close();
				for (List<String> row : new BaseHiveQLRelayPoint().evaluate(criteria, read(hbaseConf, criteria, request))) {
					StringBuilder line = new StringBuilder();
					for (int i = 0; i < row.size(); i++) {
						line.append(i > 0 ? "\001" : "").append(row.get(i) == null ? "NULL" : row.get(i));
					}
					response.getRows().add(line.toString());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			response.setErrorMsg(e.toString());
		}
		return response;
	}

	/** The rows of the criteria's table that RowSelection keeps. */
	private List<Map<String, String>> read(Configuration hbaseConf, CriteriaBean criteria, QueryBlockRequest request)
			throws IOException {
		RowSelection selection = new RowSelection(criteria, request.getHbaseColumns());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		HTable table = new HTable(hbaseConf, criteria.getTableName().get(0).getTableName());
		try {
			if (selection.useIndex()) {
				// region by region, as the endpoints read them
				for (List<String> ids : new TreeMap<String, List<String>>(criteria.getIndexResultMap()).values()) {
					for (Get get : selection.gets(ids)) {
						add(rows, selection.select(table.get(get).listCells()));
					}
				}
			} else {
				ResultScanner scanner = table.getScanner(selection.scan(request.getStartRowKey(), request.getStopRowKey()));
				try {
					for (Result result : scanner) {
						add(rows, selection.select(result.listCells()));
					}
				} finally {
					scanner.close();
				}
			}
		} finally {
			table.close();
		}
		return rows;
	}

	private static void add(List<Map<String, String>> rows, Map<String, String> row) {
		if (row != null) {
			rows.add(row);
		}
	}

	/**
	 * @param args the port (default 9200); the HBase settings come with each query, over hbase-site.xml when it is on
	 *            the class path
	 */
	public static void main(String[] args) throws Exception {
		// HBase 0.98 cannot read Java 17's version
		System.setProperty("java.version", "1.8.0_392");
		QueryService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200, HBaseConfiguration.create());
		System.out.println("hare.query.service.address=127.0.0.1");
		System.out.println("hare.query.service.port=" + service.getPort());
		service.thread.join();
	}
}
