package com.welderio.hbase.coprocessor.bean;

/**
 * The row key range that a where condition on :key gives, with the operator it came from.
 */
public class RowKeyStartAndStopBean {
	/**
	 * No field has a default: isRowkey is false and the row keys and operator are null until set.
	 */
	private boolean isRowkey;
	private String operator;
	private String startRowkey;
	private String stopRowkey;

	public boolean getIsRowkey() {
		return isRowkey;
	}

	public void setIsRowkey(boolean isRowkey) {
		this.isRowkey = isRowkey;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getStartRowkey() {
		return startRowkey;
	}

	public void setStartRowkey(String startRowkey) {
		this.startRowkey = startRowkey;
	}

	public String getStopRowkey() {
		return stopRowkey;
	}

	public void setStopRowkey(String stopRowkey) {
		this.stopRowkey = stopRowkey;
	}

}
