package com.welderio.hbase.metastore.bean;

/**
 * One metadata row of an HBase table: a column's family, qualifier and Java type name. The row
 * key has an empty family and the qualifier ":key"; an empty qualifier describes a family.
 */
public class RowDataBean {
	/**
	 * Empty for the row key.
	 */
	private String columnFamily;
	private String qualifier;
	/**
	 * A Java class name such as java.lang.Integer, as stored in the metadata table.
	 */
	private String datatype;

	public String getColumnFamily() {
		return columnFamily;
	}

	public void setColumnFamily(String columnFamily) {
		this.columnFamily = columnFamily;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
}
