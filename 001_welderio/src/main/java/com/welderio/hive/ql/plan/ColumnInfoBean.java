package com.welderio.hive.ql.plan;

/**
 * What the rewriters read from one column reference: the column name, its alias, whether it is
 * an HBase column ("cf:q") and whether it is written with a table prefix.
 */
public class ColumnInfoBean {

	private boolean hBaseColumn;
	private boolean hasTableAlias;
	private String column;
	private String alias;

	public ColumnInfoBean() {
	}

	/**
	 * Values are fixed once built; the no-argument constructor leaves the flags false and the
	 * names null.
	 */
	public ColumnInfoBean(boolean hBaseColumn, boolean hasTableAlias, String column, String alias) {
		this.hBaseColumn = hBaseColumn;
		this.hasTableAlias = hasTableAlias;
		this.column = column;
		this.alias = alias;
	}

	public boolean isHBaseColumn() {
		return hBaseColumn;
	}

	public boolean isHasTableAlias() {
		return hasTableAlias;
	}

	public String getColumn() {
		return column;
	}

	public String getAlias() {
		return alias;
	}
}
