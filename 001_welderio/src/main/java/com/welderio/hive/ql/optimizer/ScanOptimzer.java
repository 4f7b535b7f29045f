package com.welderio.hive.ql.optimizer;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.RowKeyStartAndStopBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.client.WhereStartStopRange;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Scan optimizer: append required hbase columns to filter unwanted hbase data
 * and hbase row ranges in order to reduce number of hbase rows to scan. column
 * will be empty when * is selected or an exception occurred.
 */
public class ScanOptimzer {

	private static final Log LOG = LogFactory.getLog(ScanOptimzer.class);
	/** table.column; the table name holds a letter, so a number such as 1.5 is no column. */
	private static final String QUALIFIED = "\\w*[A-Za-z_]\\w*\\..+";

	/** The criteria beans. */
	private List<CriteriaBean> criteriaBeans;
	/** The query command text. */
	private String sql;

	/**
	 * Instantiates a new scan optimizer.
	 * 
	 * @param criteriaBeans
	 *            the criteria beans
	 */
	public ScanOptimzer(List<CriteriaBean> criteriaBeans, String sql) {
		this.criteriaBeans = criteriaBeans;
		this.sql = sql;
	}

	/**
	 * Execute and return the select ScanOptimizationProp.
	 * 
	 * return ScanOptimizationProp
	 */
	public List<ScanOptimizationProp> execute() {

		List<ScanOptimizationProp> scanOptList = new ArrayList<ScanOptimizationProp>(
				criteriaBeans.size());

		for (CriteriaBean criteriaBean : criteriaBeans) {

			// Store all Column Name
			// after query resultColumn and whereColumn into the set from the
			// whereBean structure
			Set<String> hbaseColumns = new LinkedHashSet<String>();

			// Selecting "*" means every column is needed, so the column set is left empty.
			boolean starColumn = false;

			// Get all Column Name
			try {
				String table = criteriaBean.getTableName().get(0).getTableName();

				Map<String, Map<String, String>> columnsType = null;
				boolean isHiveTable = criteriaBean.getIsHiveTable();
				// For Hive tables the metadata maps each lower-cased column name to a map whose
				// first key is the HBase column used instead.
				if (isHiveTable) {
					columnsType = criteriaBean
							.getMetaDataType().get(table);
				}

				// All Result Column
				for (ColumnBean rsColumnBean : criteriaBean.getResultColumns()) {

					for (String resultColumnName : rsColumnBean.getColumnName()) {
						// Only columns qualified with a table name are kept, minus that prefix: the
						// Hive table's name, which the criteria no longer hold once mapped to HBase.
						if (resultColumnName.matches(QUALIFIED)) {
							String column = "";
							int idx = resultColumnName.indexOf(".");
							column = resultColumnName.substring(idx + 1);
							Map<String, String> refValues = null;
							if(columnsType == null) {
								refValues = null;
							} else {
								refValues = columnsType.get(column.toLowerCase());
							}
							if (isHiveTable && null != refValues) {
								column = refValues.keySet().iterator().next();
							}
							
							hbaseColumns.add(column);
						}

						// Only a bare "*" counts; "*" inside a multi-name column does not clear
						// the set.
						if (resultColumnName.equals("*")
								&& rsColumnBean.getColumnName().size() == 1) {
							starColumn = true;
							hbaseColumns.clear();
							break;
						}
					}

					if (starColumn)
						break;
				}

				if (!starColumn) {
					// All Group By Column, because it needs all data to calculate
					for (ColumnBean groupColumnBean : criteriaBean.getGroupByColumns()) {
						String groupColumnName = groupColumnBean.getColumnName().get(0);

						if (groupColumnName.matches(QUALIFIED)) {
							String column = "";
							int idx = groupColumnName.indexOf(".");
							column = groupColumnName.substring(idx + 1);
							Map<String, String> value = null;
							if(columnsType == null) {
								value = null;
							} else {
								value = columnsType.get(column.toLowerCase());
							}
							if (isHiveTable && null != value) {
								column = value.keySet().iterator().next();
							}
							
							hbaseColumns.add(column);
						}
					}

					// All where Column
					for (String whereColumnName : criteriaBean
							.getWhereCoditionRequiredColumns()) {

						String column = whereColumnName;
						Map<String, String> value = null;
						if(columnsType == null) {
							value = null;
						} else {
							value = columnsType.get(column.toLowerCase());
						}
						if (isHiveTable && null != value) {
							column = value.keySet().iterator().next();
						}
						
						hbaseColumns.add(column);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOG.error(e.getMessage());
				// Don't care
				hbaseColumns.clear();
			}

			// The row key is not a column, so ":key" must not reach the scan.
			if (hbaseColumns.contains(":key")) {
				hbaseColumns.remove(":key");
			}

			// Store the Scan Rang based on where rowkey
			WhereStartStopRange range = new WhereStartStopRange();

			// split the where conditions into the scan start and stop row keys
			RowKeyStartAndStopBean rowKeyStartAndStopBean = range
					.getStartKeyAndRowKey(sql,
							criteriaBean.getWhereCoditions());

			// Empty byte arrays leave the scan unbounded on that side.
			byte[] start = Bytes.toBytes("");
			byte[] stop = Bytes.toBytes("");

			if (rowKeyStartAndStopBean != null) {

				// startRowKey Value
				start = Bytes.toBytes(rowKeyStartAndStopBean.getStartRowkey());

				// The string "1" is appended to the stop key, e.g. "row5" becomes "row51", making
				// the stop bound sort just after the key itself.
				if (!rowKeyStartAndStopBean.getStopRowkey().equals("")) {
					// stopRowKey Value
					stop = Bytes.toBytes(rowKeyStartAndStopBean.getStopRowkey() + 1);
				}
			}

			scanOptList.add(new ScanOptimizationProp(hbaseColumns, start, stop));
		}

		return scanOptList;
	}

	/**
	 * The Scan Optimization Property Bean.
	 */
	public class ScanOptimizationProp {

		/** The hbase columns. */
		Set<String> hbaseColumns;

		/** The start row key. */
		byte[] startRowKey;

		/** The end row key. */
		byte[] endRowKey;

		/**
		 * Instantiates a new scan optimization prop.
		 * 
		 * @param hbaseColumns
		 *            the hbase columns
		 * @param startRowKey
		 *            the start row key
		 * @param endRowKey
		 *            the end row key
		 */
		public ScanOptimizationProp(Set<String> hbaseColumns,
				byte[] startRowKey, byte[] endRowKey) {
			this.hbaseColumns = hbaseColumns;
			this.startRowKey = startRowKey;
			this.endRowKey = endRowKey;
		}

		/**
		 * Gets the hbase columns.
		 * 
		 * @return the hbase columns
		 */
		public Set<String> getHbaseColumns() {
			return hbaseColumns;
		}

		/**
		 * Gets the start row key.
		 * 
		 * @return the start row key
		 */
		public byte[] getStartRowKey() {
			return startRowKey;
		}

		/**
		 * Gets the end row key.
		 * 
		 * @return the end row key
		 */
		public byte[] getEndRowKey() {
			return endRowKey;
		}
	}

}
