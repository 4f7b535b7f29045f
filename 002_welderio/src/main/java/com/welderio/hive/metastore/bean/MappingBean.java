/*
 * Plain holder for one table mapping: the Hive and HBase table names plus three column lookups.
 * Each field is null until its setter runs, and no setter checks or copies its argument.
 */
package com.welderio.hive.metastore.bean;

import java.util.Map;

/**
 * How one Hive table maps onto its HBase table, column by column.
 */
public class MappingBean {
	private String hiveTableName;
	private String hTableName;
	/**
	 * Both mapping maps are kept by reference, so changing a map after setting it, or one returned
	 * by a getter, changes what this bean holds.
	 */
	private Map<String, MappingTypeBean> hiveMapping;
	private Map<String, MappingTypeBean> hBaseMapping;
	private Map<String, Map<String, String>> hiveColumnNameToHBase;

	public String getHiveTableName() {
		return hiveTableName;
	}

	public void setHiveTableName(String hiveTableName) {
		this.hiveTableName = hiveTableName;
	}

	public String getHTableName() {
		return hTableName;
	}

	public void setHTableName(String hTableName) {
		this.hTableName = hTableName;
	}

	public Map<String, MappingTypeBean> getHiveMapping() {
		return hiveMapping;
	}

	public void setHiveMapping(Map<String, MappingTypeBean> hiveMapping) {
		this.hiveMapping = hiveMapping;
	}

	public Map<String, MappingTypeBean> getHBaseMapping() {
		return hBaseMapping;
	}

	public void setHBaseMapping(Map<String, MappingTypeBean> hBaseMapping) {
		this.hBaseMapping = hBaseMapping;
	}

	public Map<String, Map<String, String>> getHiveColumnNameToHBase() {
		return hiveColumnNameToHBase;
	}

	public void setHiveColumnNameToHBase(Map<String, Map<String, String>> hiveColumnNameToHBase) {
		this.hiveColumnNameToHBase = hiveColumnNameToHBase;
	}
}
