// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index.service;

import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Queries the index of a table. This stand-in keeps no index: it answers from the table itself, read from the HBase
 * whose ZooKeeper the index's ZooKeeper hosts name ("host:port,host:port", the SolrCloud sharing HBase's ZooKeeper).
 * The answer holds, as the index would, a document for each row whose columns equal the given values; the field "id"
 * is the row key, any other field a column "family:qualifier". When the query cannot run, the answer carries the error
 * with its trace.
 */
public class IndexService {
	private IndexConnectionInfo connectionInfo;

	public IndexService(IndexConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public IndexQueryResponse queryIndex(String tableName, QueryParameter parameter) {
		IndexQueryResponse response = new IndexQueryResponse();
		try {
			Configuration conf = HBaseConfiguration.create();
			StringBuilder quorum = new StringBuilder();
			for (String host : connectionInfo.getZookeeperHosts().split(",")) {
				String[] hostAndPort = host.trim().split(":");
				quorum.append(quorum.length() == 0 ? "" : ",").append(hostAndPort[0]);
				if (hostAndPort.length > 1) {
					conf.set("hbase.zookeeper.property.clientPort", hostAndPort[1]);
				}
			}
			conf.set("hbase.zookeeper.quorum", quorum.toString());
			HTable table = new HTable(conf, tableName);
			try {
				ResultScanner scanner = table.getScanner(new Scan());
				for (Result result : scanner) {
					if (matches(result, parameter)) {
						IndexQueryResponse.Doc doc = new IndexQueryResponse.Doc();
						doc.setId(Bytes.toString(result.getRow()));
						response.getResponse().getDocs().add(doc);
					}
				}
				scanner.close();
			} finally {
				table.close();
			}
		} catch (Exception e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			IndexQueryResponse.Error error = new IndexQueryResponse.Error();
			error.setTrace(trace.toString());
			response.setError(error);
		}
		return response;
	}

	/** Evaluates the post-order query over one row: each condition pushes its outcome, each AND joins two. */
	private boolean matches(Result result, QueryParameter parameter) {
		Stack<Boolean> outcomes = new Stack<Boolean>();
		for (Object element : parameter.getPostOrderQueryElements()) {
			if (element instanceof QueryCondition) {
				QueryCondition condition = (QueryCondition) element;
				String field = condition.getField();
				int colon = field.indexOf(':');
				String value;
				if (field.equals("id")) {
					value = Bytes.toString(result.getRow());
				} else if (colon > 0) {
					value = Bytes.toString(result.getValue(Bytes.toBytes(field.substring(0, colon)),
							Bytes.toBytes(field.substring(colon + 1))));
				} else {
					throw new IllegalArgumentException("undefined field " + field);
				}
				outcomes.push(condition.getValue().equals(value));
			} else {
				boolean right = outcomes.pop();
				boolean left = outcomes.pop();
				outcomes.push(left && right);
			}
		}
		return outcomes.pop();
	}
}
