package com.welderio.hive.ql.plan;

/**
 *
 * A simple name and type pair describing a row column.
 *
 */
public class RowDesc {

	/**
	 * Both fields are free-form strings, and the constructor does not check them for null.
	 */
	private String name;
	private String type;
	
	public RowDesc(String name, String type) {
		this.name = name;
		this.type = type;
	}
	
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
