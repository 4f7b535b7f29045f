/*
 * Holds one query block's plan as mutable state that the planner fills and the relay later reads
 * back. Every list field starts as an empty ArrayList, so the add methods work before any setter
 * runs. The two map fields start null, and the limit starts at -1. Each setter stores the caller's
 * list or map itself rather than a copy. After a set call, later adds therefore change that
 * caller's object too.
 */
package com.welderio.hbase.coprocessor.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One planned query block: everything the HBase endpoint needs to run it. The planner walks its
 * getters by reflection (HBaseTackler, HareHBaseTreePlan), so every non-void method is a
 * zero-argument getter, and lists are ArrayLists that start empty.
 */
public class CriteriaBean {
	/**
	 * Evaluator in BaseHiveQLRelayPoint reads the first table's name to pick its metadata. When
	 * metaDataType is set, this list must therefore hold at least one entry, or get(0) throws.
	 */
	private List<TableBean> tableName = new ArrayList<TableBean>();
	/**
	 * The relay parses each entry as a post-order token list. It drops the last
	 * orderByColumns.size() entries from its output, so with five entries and two ORDER BY
	 * columns, three are shown.
	 */
	private List<ColumnBean> resultColumns = new ArrayList<ColumnBean>();
	private List<ColumnBean> groupByColumns = new ArrayList<ColumnBean>();
	/**
	 * Each entry's token list is ["C", index], where index points into resultColumns. The relay
	 * parses that second token as an int. A sequence of DESC, in any case, reverses that key's
	 * order.
	 */
	private List<ColumnBean> orderByColumns = new ArrayList<ColumnBean>();
	private List<ColumnBean> sortByColumns = new ArrayList<ColumnBean>();
	/**
	 * The relay joins the inner lists, in order, into one post-order token list. It then parses
	 * that list with ["C", n] read as a reference to result column n.
	 */
	private List<List<String>> havingColumns = new ArrayList<List<String>>();
	private List<String> whereColumns = new ArrayList<String>();
	private List<String> whereCoditions = new ArrayList<String>();
	private List<String> whereCoditionRequiredColumns = new ArrayList<String>();
	private List<List<String>> whereConditionFilter = new ArrayList<List<String>>();
	private List<String> values = new ArrayList<String>();
	/**
	 * Maps each table to its Hive columns, and each of those to {HBase column: Java type}. Null
	 * means no metadata, and both the Evaluator and ColumnFunctionsPostOrderStack accept that.
	 */
	private Map<String, Map<String, Map<String, String>>> metaDataType;
	private Map<String, List<String>> indexResultMap;
	/**
	 * When true, the relay keeps only the first row among those whose shown columns format to
	 * equal text.
	 */
	private boolean isDistinct;
	private boolean isHiveTable;
	private boolean isIndexTable;
	/** -1 when the query has no LIMIT. */
	private int limitNumber = -1;
	private String executeSql;

	public List<TableBean> getTableName() {
		return tableName;
	}

	public void setTableName(List<TableBean> tableName) {
		this.tableName = tableName;
	}

	public List<ColumnBean> getResultColumns() {
		return resultColumns;
	}

	public void setResultColumns(List<ColumnBean> resultColumns) {
		this.resultColumns = resultColumns;
	}

	/**
	 * Adds one column to the select list.
	 */
	public void setSelectColumn(ColumnBean selectColumn) {
		// Appends to whichever list is current, including one handed in earlier through
		// setResultColumns.
		this.resultColumns.add(selectColumn);
	}

	public List<ColumnBean> getGroupByColumns() {
		return groupByColumns;
	}

	public void setGroupByColumns(List<ColumnBean> groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	public void addGroupByColumn(ColumnBean groupByColumn) {
		this.groupByColumns.add(groupByColumn);
	}

	public List<ColumnBean> getOrderByColumns() {
		return orderByColumns;
	}

	public void setOrderByColumns(List<ColumnBean> orderByColumns) {
		this.orderByColumns = orderByColumns;
	}

	public List<ColumnBean> getSortByColumns() {
		return sortByColumns;
	}

	public void setSortByColumns(List<ColumnBean> sortByColumns) {
		this.sortByColumns = sortByColumns;
	}

	public List<List<String>> getHavingColumns() {
		return havingColumns;
	}

	public void setHavingColumns(List<List<String>> havingColumns) {
		this.havingColumns = havingColumns;
	}

	public List<String> getWhereColumns() {
		return whereColumns;
	}

	public void setWhereColumns(List<String> whereColumns) {
		this.whereColumns = whereColumns;
	}

	public List<String> getWhereCoditions() {
		return whereCoditions;
	}

	public void setWhereCoditions(List<String> whereCoditions) {
		this.whereCoditions = whereCoditions;
	}

	public List<String> getWhereCoditionRequiredColumns() {
		return whereCoditionRequiredColumns;
	}

	public void setWhereCoditionRequiredColumns(List<String> whereCoditionRequiredColumns) {
		this.whereCoditionRequiredColumns = whereCoditionRequiredColumns;
	}

	public List<List<String>> getWhereConditionFilter() {
		return whereConditionFilter;
	}

	public void setWhereConditionFilter(List<List<String>> whereConditionFilter) {
		this.whereConditionFilter = whereConditionFilter;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public Map<String, Map<String, Map<String, String>>> getMetaDataType() {
		return metaDataType;
	}

	public void setMetaDataType(Map<String, Map<String, Map<String, String>>> metaDataType) {
		this.metaDataType = metaDataType;
	}

	public Map<String, List<String>> getIndexResultMap() {
		return indexResultMap;
	}

	public void setIndexResultMap(Map<String, List<String>> indexResultMap) {
		this.indexResultMap = indexResultMap;
	}

	public boolean getIsDistinct() {
		return isDistinct;
	}

	public void setIsDistinct(boolean isDistinct) {
		this.isDistinct = isDistinct;
	}

	public boolean getIsHiveTable() {
		return isHiveTable;
	}

	public void setIsHiveTable(boolean isHiveTable) {
		this.isHiveTable = isHiveTable;
	}

	public boolean getIsIndexTable() {
		return isIndexTable;
	}

	public void setIsIndexTable(boolean isIndexTable) {
		this.isIndexTable = isIndexTable;
	}

	/**
	 * The relay stops adding rows once its output reaches this count. A value of 0 gives no rows,
	 * and any negative value means no limit.
	 */
	public int getLimitNumber() {
		return limitNumber;
	}

	public void setLimitNumber(int limitNumber) {
		this.limitNumber = limitNumber;
	}

	public String getExecuteSql() {
		return executeSql;
	}

	public void setExecuteSql(String executeSql) {
		this.executeSql = executeSql;
	}
}
