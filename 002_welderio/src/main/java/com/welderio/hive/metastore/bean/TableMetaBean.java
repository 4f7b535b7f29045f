/*
 * Holds what is known about one HBase-backed Hive table once it has been read: the HBase table
 * name, the Hive column names in order, and lookups from Hive column to type and to mapped HBase
 * column, and from HBase column back to Hive column. Every field starts null and is stored as
 * given, without copying.
 */
package com.welderio.hive.metastore.bean;

import java.util.List;
import java.util.Map;

/**
 * The metadata of one HBase-backed Hive table, as HiveMetaStoreService.getTableMeta builds it.
 */
public class TableMetaBean {
	private String hbaseTableName;
	private List<String> hiveColumnNames;
	private Map<String, String> hiveColumnNameToDataTypeMap;
	private Map<String, Map<String, String>> hiveColumnNameToHBaseHiveDataType;
	/**
	 * For the column age, typed int and mapped to cf:age, the inner map is
	 * {cf:age=java.lang.Integer}, as the embedded metastore test checks.
	 */
	private Map<String, Map<String, String>> hiveColumnNameToHBaseJavaDataType;
	/**
	 * Keyed by Hive column; the value's name is the HBase column, so age gives cf:age.
	 */
	private Map<String, MappingTypeBean> hiveMapping;
	/**
	 * Keyed by HBase column; the value's name is the Hive column, so cf:name gives name.
	 */
	private Map<String, MappingTypeBean> hBaseMapping;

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

	public Map<String, String> getHiveColumnNameToDataTypeMap() {
		return hiveColumnNameToDataTypeMap;
	}

	public void setHiveColumnNameToDataTypeMap(Map<String, String> hiveColumnNameToDataTypeMap) {
		this.hiveColumnNameToDataTypeMap = hiveColumnNameToDataTypeMap;
	}

	public Map<String, Map<String, String>> getHiveColumnNameToHBaseHiveDataType() {
		return hiveColumnNameToHBaseHiveDataType;
	}

	public void setHiveColumnNameToHBaseHiveDataType(Map<String, Map<String, String>> hiveColumnNameToHBaseHiveDataType) {
		this.hiveColumnNameToHBaseHiveDataType = hiveColumnNameToHBaseHiveDataType;
	}

	public Map<String, Map<String, String>> getHiveColumnNameToHBaseJavaDataType() {
		return hiveColumnNameToHBaseJavaDataType;
	}

	public void setHiveColumnNameToHBaseJavaDataType(Map<String, Map<String, String>> hiveColumnNameToHBaseJavaDataType) {
		this.hiveColumnNameToHBaseJavaDataType = hiveColumnNameToHBaseJavaDataType;
	}

	public Map<String, MappingTypeBean> getHiveMapping() {
		return hiveMapping;
	}

	public void setHiveMapping(Map<String, MappingTypeBean> hiveMapping) {
		this.hiveMapping = hiveMapping;
	}

	public Map<String, MappingTypeBean> gethBaseMapping() {
		return hBaseMapping;
	}

	public void sethBaseMapping(Map<String, MappingTypeBean> hBaseMapping) {
		this.hBaseMapping = hBaseMapping;
	}
}
