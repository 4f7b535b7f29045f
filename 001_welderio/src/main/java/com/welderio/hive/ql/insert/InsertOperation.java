package com.welderio.hive.ql.insert;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.dml.AbstractDMLOperation;
import com.welderio.hive.ql.dml.meta.AbstractDMLMetaAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The Class InsertOperation. ex. INSERT INTO mytable(:key,cf:name,cf:salary)
 * VALUES('userkey','somename',50000);
 */
public class InsertOperation extends AbstractDMLOperation {

	/** The configuration. */
	private Configuration configuration;

	/** The meta adapter. */
	private AbstractDMLMetaAdapter metaAdapter;

	/**
	 * Instantiates a new insert operation.
	 * 
	 * @param configuration
	 *            the configuration
	 * @param adapter
	 *            the meta Adapter
	 */
	public InsertOperation(Configuration configuration,
			AbstractDMLMetaAdapter adapter) {
		this.configuration = configuration;
		this.metaAdapter = adapter;
	}

	/**
	 * Execute the insert process and the final result.
	 * 
	 */
	@Override
	public void operation(CriteriaBean criteria) {
		HTable table = null;
		try {
			
			String tableName = "";
			// When several tables are listed, the last one's name wins, and with none the HTable
			// is opened on an empty name.
			for (TableBean tableBean : criteria.getTableName()) {
				tableName = tableBean.getTableName();
			}
			table = new HTable(configuration, tableName);

			
			// Column
			List<ColumnBean> columnBeans = criteria.getResultColumns();
			// value: the rows of the VALUES clauses one after another, each with a value per column
			List<String> rows = criteria.getValues();

			// The row key column must be named exactly ":key". Its position selects the matching
			// entry in each row's values, so columns and values must line up one to one.
			int rowkeyIndex = 0;
			for (ColumnBean columnBean : columnBeans) {
				if (columnBean.getColumnName().get(0).equals(":key"))
					break;
				rowkeyIndex++;
			}
			// If the loop ran off the end, no ":key" column was given.
			if (rowkeyIndex == columnBeans.size())
				throw new RuntimeException("Please input rowkey");

			int columnCount = columnBeans.size();
			// The column list and each row's values are shortened in step so later indexes still
			// pair up. The column list is the criteria's own, so the caller sees it without the key
			// entry.
			columnBeans.remove(rowkeyIndex);
			List<Put> puts = new ArrayList<Put>();
			int row = 0;
			// The first row is always read, so a statement without values fails on it.
			do {
				List<String> values = new ArrayList<String>(rows.subList(row, row + columnCount));
				String rowkey = values.get(rowkeyIndex);
				// put rowkey
				Put put = new Put(Bytes.toBytes(rowkey));
				values.remove(rowkeyIndex);

				// Meta Operator return datatype
				if (metaAdapter.isHBaseMetaData()) {
					// A separate counter, advanced only on success; any column the metadata does not
					// know aborts the whole insert.
					int valueIndex = 0;
					for (ColumnBean columnBean : columnBeans) {
						String column = columnBean.getColumnName().get(0);
						if (metaAdapter.isColumnName(column)) {

							putValue(put,
									metaAdapter.getColumnDataType(column),
									column.split(":")[0],
									column.split(":")[1], values.get(valueIndex));
							valueIndex++;
						} else {
							throw new RuntimeException("Meta is not datatype");
						}
					}
				} else {
					// put column by columnName
					for (int i = 0; i < columnBeans.size(); i++) {
						String column = columnBeans.get(i).getColumnName().get(0);
						// A column must read "family:qualifier"; a name without a colon fails on index
						// 1.
						String family = column.split(":")[0];
						String qualifier = column.split(":")[1];
						String value = values.get(i);
						put.add(Bytes.toBytes(family), Bytes.toBytes(qualifier),
								Bytes.toBytes(value));
					}
				}
				puts.add(put);
				row += columnCount;
			} while (row < rows.size());
			table.put(puts);
		} catch (Exception e) {
			// Every failure, the missing-rowkey one included, reaches the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		} finally {
			// A failure while closing replaces any exception already in flight.
			try {
				if (table != null) {
					table.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
