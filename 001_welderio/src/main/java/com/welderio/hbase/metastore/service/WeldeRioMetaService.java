package com.welderio.hbase.metastore.service;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads the HBase-side metadata of the tables from the HBase table "welderio_meta": one row per
 * table, row key = table name; in family "f" one cell per column, qualifier = the column name
 * ("family:qualifier", or ":key" for the row key), value = its Java type name (e.g.
 * java.lang.Integer). A missing metadata table means no metadata.
 */
public class WeldeRioMetaService {
	public static final String META_TABLE = "welderio_meta";
	public static final byte[] FAMILY = Bytes.toBytes("f");

	public boolean IsHBaseMetaTableExist(Connection connection) throws IOException {
		// The admin is opened per call and closed in finally, also when tableExists throws.
		HBaseAdmin admin = new HBaseAdmin(connection.getConfiguration());
		try {
			return admin.tableExists(META_TABLE);
		} finally {
			admin.close();
		}
	}

	/**
	 * Also false when the metadata table itself is missing.
	 */
	public boolean IsDataExist(Connection connection, String tableName) throws IOException {
		return !LoadData(connection, tableName).isEmpty();
	}

	/**
	 * The metadata rows of a table, ordered by column name; empty when it has none.
	 */
	public List<RowDataBean> LoadData(Connection connection, String tableName) throws IOException {
		List<RowDataBean> rowDataBeans = new ArrayList<RowDataBean>();
		// This is checked first, so a missing metadata table gives an empty list rather than a
		// failed read.
		if (!IsHBaseMetaTableExist(connection)) {
			return rowDataBeans;
		}
		HTable table = new HTable(connection.getConfiguration(), META_TABLE);
		try {
			NavigableMap<byte[], byte[]> columns = table.get(new Get(Bytes.toBytes(tableName))).getFamilyMap(FAMILY);
			// Null when the table has no metadata row or the row has no family "f".
			if (columns == null) {
				return rowDataBeans;
			}
			// The family map is sorted by qualifier bytes, which gives the order by column name.
			for (Map.Entry<byte[], byte[]> column : columns.entrySet()) {
				String columnName = Bytes.toString(column.getKey());
				RowDataBean rowDataBean = new RowDataBean();
				if (":key".equals(columnName)) {
					rowDataBean.setColumnFamily("");
					rowDataBean.setQualifier(columnName);
				} else {
					// The name is split at the first colon, so "cf:a:b" gives family "cf" and
					// qualifier "a:b".
					int colon = columnName.indexOf(':');
					rowDataBean.setColumnFamily(columnName.substring(0, colon));
					rowDataBean.setQualifier(columnName.substring(colon + 1));
				}
				rowDataBean.setDatatype(Bytes.toString(column.getValue()));
				rowDataBeans.add(rowDataBean);
			}
		} finally {
			table.close();
		}
		return rowDataBeans;
	}
}
