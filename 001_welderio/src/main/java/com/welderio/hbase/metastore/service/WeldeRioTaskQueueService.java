package com.welderio.hbase.metastore.service;

import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Reads the index task list from the HBase table "welderio_task_queue": one row per indexed
 * table, row key = table name; in family "f" one cell per indexed column, qualifier = the column
 * name as the index names it ("family:qualifier", or "id" for the row key), value unused. A
 * missing task table means no table is indexed. HBase failures are rethrown unchecked.
 */
public class WeldeRioTaskQueueService {
	public static final String TASK_TABLE = "welderio_task_queue";
	public static final byte[] FAMILY = Bytes.toBytes("f");

	public boolean IsDataExist(Connection connection, String tableName) {
		return !getTaskIndexColumns(connection, tableName).isEmpty();
	}

	/**
	 * The indexed columns of a table, ordered by name; empty when it is not indexed.
	 */
	public List<String> getTaskIndexColumns(Connection connection, String tableName) {
		List<String> indexColumns = new ArrayList<String>();
		// An IOException from either step is wrapped, so callers need not declare one.
		try {
			HBaseAdmin admin = new HBaseAdmin(connection.getConfiguration());
			try {
				if (!admin.tableExists(TASK_TABLE)) {
					return indexColumns;
				}
			} finally {
				// The admin is closed in finally, which also covers the early return for a missing
				// table.
				admin.close();
			}
			HTable table = new HTable(connection.getConfiguration(), TASK_TABLE);
			try {
				NavigableMap<byte[], byte[]> columns = table.get(new Get(Bytes.toBytes(tableName))).getFamilyMap(FAMILY);
				// Null when the table has no task row, which reads as not indexed.
				if (columns != null) {
					// Only the qualifiers count; cell values are ignored.
					for (byte[] column : columns.keySet()) {
						indexColumns.add(Bytes.toString(column));
					}
				}
			} finally {
				table.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return indexColumns;
	}
}
