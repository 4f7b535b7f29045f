/*
 * Carries the result of ColumnFamilyAdapter.refineColumnFamily: whether the query names an HBase
 * column, false until set.
 */
package com.welderio.hive.ql.parser;

import java.util.List;
import java.util.Map;

public class ColumnFamilyMappingBean {
	private boolean hbaseColumn = false;
	private String tableName;
	private Map<String,String> properties;
	private List<String> columnNames;
	public boolean isHbaseColumn() {
		return hbaseColumn;
	}
	public void setIsHbaseColumn(boolean isHbaseColumn) {
		this.hbaseColumn = isHbaseColumn;
	}
	

}
