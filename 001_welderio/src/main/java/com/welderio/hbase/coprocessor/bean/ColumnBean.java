package com.welderio.hbase.coprocessor.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a query: its token list (a plain column gives one entry, an expression or
 * aggregate gives its tokens), its alias and, for ORDER BY, its sort order (ASC or DESC).
 */
public class ColumnBean {
	/**
	 * For ORDER BY columns the relay reads this as ["C", index into the result columns], not as
	 * column tokens.
	 */
	private List<String> columnName = new ArrayList<String>();
	private String aliasName;
	/**
	 * "DESC" in any case sorts downwards; anything else, null included, sorts upwards.
	 */
	private String sequence;

	public List<String> getColumnName() {
		return columnName;
	}

	public void setColumnName(List<String> columnName) {
		this.columnName = columnName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

}
