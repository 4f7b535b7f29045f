package com.welderio.hbase.coprocessor.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query returns besides its rows: the column headers.
 */
public class ResultBean {
	/**
	 * Starts empty; the setter keeps the caller's list itself.
	 */
	private List<ColumnBean> resultHeads = new ArrayList<ColumnBean>();

	public List<ColumnBean> getResultHeads() {
		return resultHeads;
	}

	public void setResultHeads(List<ColumnBean> resultHeads) {
		this.resultHeads = resultHeads;
	}

}
