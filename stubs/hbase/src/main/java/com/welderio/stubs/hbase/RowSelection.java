// Stand-in for the part of the query endpoint (BaseHiveQLProtocol) and of the query service that picks a query's rows,
// which are not in the project: shared by the stand-in endpoint (on one region) and the stand-in query service.
package com.welderio.stubs.hbase;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.datafilter.FilterCoprocessor;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The rows of a query block that pass its where conditions, read with the requested HBase columns ("family:qualifier";
 * all columns when none are named): by a scan of the key range, or, when the criteria carry an index result
 * (IndexOptimizer), by a get of each row the index listed. Each kept row is a Map from "family:qualifier" and ":key"
 * to the value's text, the form BaseHiveQLRelayPoint evaluates.
 */
public class RowSelection {

	private final CriteriaBean criteria;
	/** family and qualifier of each requested column */
	private final List<byte[][]> columns = new ArrayList<byte[][]>();
	private final FilterCoprocessor filter = new FilterCoprocessor();
	private final OperatorTokenBean operatorTokens = new OperatorTokenBean(ResolveSymbolConstant.getRelationalToken(),
			ResolveSymbolConstant.getLogicalToken(), ResolveSymbolConstant.getOperatorToken());

	public RowSelection(CriteriaBean criteria, Collection<String> hbaseColumns) {
		this.criteria = criteria;
		for (String column : hbaseColumns) {
			int colon = column.indexOf(':');
			if (colon > 0) {
				columns.add(new byte[][] { Bytes.toBytes(column.substring(0, colon)), Bytes.toBytes(column.substring(colon + 1)) });
			}
		}
	}

	/** The scan of the rows from start (inclusive) to stop (exclusive); an empty key leaves that side open. */
	public Scan scan(String start, String stop) {
		Scan scan = new Scan(Bytes.toBytes(start), Bytes.toBytes(stop));
		for (byte[][] column : columns) {
			scan.addColumn(column[0], column[1]);
		}
		return scan;
	}

	/** True when the criteria carry an index result: only the rows the index listed are read, through gets. */
	public boolean useIndex() {
		return criteria.getIsIndexTable();
	}

	/** The gets of the listed rows (none when ids is null). */
	public List<Get> gets(Collection<String> ids) {
		List<Get> gets = new ArrayList<Get>();
		if (ids != null) {
			for (String id : ids) {
				Get get = new Get(Bytes.toBytes(id));
				for (byte[][] column : columns) {
					get.addColumn(column[0], column[1]);
				}
				gets.add(get);
			}
		}
		return gets;
	}

	/**
	 * The row of these cells when it passes the where conditions, else null (also for a row with no cells). No column
	 * types: the values are text, as the DML path and Hive's HBaseStorageHandler store them, and the filter compares
	 * them as numbers where the literal is one.
	 */
	public Map<String, String> select(List<Cell> cells) {
		if (cells == null || cells.isEmpty() || !filter.getResult(cells, criteria.getWhereCoditionRequiredColumns(),
				criteria.getWhereConditionFilter(), null, operatorTokens)) {
			return null;
		}
		Map<String, String> row = new HashMap<String, String>();
		row.put(":key", Bytes.toString(CellUtil.cloneRow(cells.get(0))));
		for (Cell cell : cells) {
			row.put(Bytes.toString(CellUtil.cloneFamily(cell)) + ":" + Bytes.toString(CellUtil.cloneQualifier(cell)),
					Bytes.toString(CellUtil.cloneValue(cell)));
		}
		return row;
	}
}
