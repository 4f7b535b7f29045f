package com.welderio.hive.metastore.bean;

/**
 * One side of a column mapping: the column it maps to and the Hive data type.
 */
public class MappingTypeBean {
	private String name;
	/**
	 * Holds a Hive type name such as "int"; DataType.getJavaType turns it into a Java class name.
	 */
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
