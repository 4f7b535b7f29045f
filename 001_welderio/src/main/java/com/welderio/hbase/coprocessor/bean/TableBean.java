package com.welderio.hbase.coprocessor.bean;

/**
 * A table named by a query, with its alias.
 */
public class TableBean {
	/**
	 * Both fields stay null until set; the relay looks up metadata by the first table's name.
	 */
	private String tableName;
	private String tableAlias;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

}
