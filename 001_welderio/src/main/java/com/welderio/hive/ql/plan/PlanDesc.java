/*
 * Holds per-alias planning data for one query: column rows, row resolvers, metastore table sources
 * and HBase table handles, each in its own map keyed by alias. The row and source maps lower-case
 * the alias on both write and read, so their lookups ignore case. The resolver map uses the alias
 * exactly as given.
 */
package com.welderio.hive.ql.plan;

import com.welderio.hive.metastore.bean.TableBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hive.ql.parse.RowResolver;

/**
 *
 * Save literal data in logical plan.
 *
 */
public class PlanDesc {

	private Map<String, RowResolver> rowResolvers;
	private Map<String, List<RowDesc>> rows;
	private Map<String, TableBean> tableSources;
	private Map<String, HTable> hTableSources;
	
	public PlanDesc() {
		rows = new HashMap<String, List<RowDesc>>();
		rowResolvers = new HashMap<String, RowResolver>();
		tableSources = new HashMap<String, TableBean>();
		hTableSources = new HashMap<String, HTable>();
	}
	
	public List<RowDesc> getRowByAlias(String alias) {
		return rows.get(alias.toLowerCase());
	}
	
	/**
	 * Appends to the alias's list and creates the list on first use. Duplicates are kept, so
	 * adding the same RowDesc twice lists it twice.
	 */
	public void putToRows(String alias, RowDesc rowDesc) {
		List<RowDesc> list = null;
		if(rows.containsKey(alias.toLowerCase())) {
			list = rows.get(alias.toLowerCase());
		} else {
			list = new ArrayList<RowDesc>();
			rows.put(alias.toLowerCase(), list);
		}
		
		list.add(rowDesc);
	}

	/**
	 * This lookup is case-sensitive, unlike the others, so the alias must be passed in the same
	 * case that was used with addRwsch.
	 */
	public RowResolver getRwsch(String alias) {
		return rowResolvers.get(alias);
	}

	public void addRwsch(String alias, RowResolver rowResolver) {
		rowResolvers.put(alias, rowResolver);
	}

	public void setSrcForAlias(String alias, TableBean tableBean) {
		tableSources.put(alias.toLowerCase(), tableBean);
	}
	
	public void setSrcForHAlias(String alias, HTable table) {
		hTableSources.put(alias.toLowerCase(), table);
	}
	
	public TableBean getSrcForAlias(String alias) {
		return tableSources.get(alias.toLowerCase());
	}
	
	public HTable getHSrcForAlias(String alias) {
		return hTableSources.get(alias.toLowerCase());
	}
	
}
