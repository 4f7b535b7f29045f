package com.welderio.hive.metastore.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A Hive table as the bridges describe it: the HBase table behind it and, by the same index, each
 * Hive column, the HBase column it maps to and its Hive data type.
 */
public class TableBean {
	/**
	 * Stays null for a table that is not HBase-backed, since describeTable returns such a bean
	 * unfilled.
	 */
	private String hbaseTableName;
	/**
	 * The three lists start empty and the bridges fill them by appending. Index i must describe
	 * the same column in each list. The getters hand out the lists themselves.
	 */
	private List<String> hiveColumnNames = new ArrayList<String>();
	private List<String> hbaseColumnNames = new ArrayList<String>();
	private List<String> dataTypes = new ArrayList<String>();

	public String getHbaseTableName() {
		return hbaseTableName;
	}

	public void setHbaseTableName(String hbaseTableName) {
		this.hbaseTableName = hbaseTableName;
	}

	public List<String> getHiveColumnNames() {
		return hiveColumnNames;
	}

	public void setHiveColumnNames(List<String> hiveColumnNames) {
		this.hiveColumnNames = hiveColumnNames;
	}

	public List<String> getHbaseColumnNames() {
		return hbaseColumnNames;
	}

	public void setHbaseColumnNames(List<String> hbaseColumnNames) {
		this.hbaseColumnNames = hbaseColumnNames;
	}

	public List<String> getDataTypes() {
		return dataTypes;
	}

	public void setDataTypes(List<String> dataTypes) {
		this.dataTypes = dataTypes;
	}
}
