/*
 * Stores what the parser learns about one query block: alias-to-table names, nested subquery
 * blocks keyed by alias, an alias list, the join tree, the AST, and the HBase mapping and type
 * metadata for its tables. The join, subquery, union and HBase flags are set from outside.
 * isHiveCondition reads the join and subquery flags and recurses through nested SubQueryBlocks: a
 * block holding a query delegates to that query, and one without a query checks both of its
 * children. Table names may carry a database prefix, which the name lookups strip.
 */
package com.welderio.hive.ql.plan;

import com.welderio.hive.metastore.bean.MappingBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * QueryBlock Save the information for quering a single subquery.
 * 
 *
 */
public class QueryBlock {

	private String qid; 	// query id
	private boolean join;
	private boolean subquery;
	private boolean hBaseQuery; 
	private boolean union;
	private Map<String, String> aliasToTabs; // alias to table name
	private Map<String, SubQueryBlock> subqAliasToBlock; // subquery to subquery block
	private List<String> aliases; // alias list
	private QueryBlockParseInfo parseInfo;
	private ASTNode ast;
	private QueryBlockJoinTree joinTree;
	private Map<String, String> hBaseTableMapping;		// Initial column mapping bean.
	private Map<String, MappingBean> multiMappingBean;	// Column mapping of multiple tables.
	private Map<String, Map<String, Map<String, String>>> multiTableMeta;		// Datatype of multiple tables.
	
	public QueryBlock(String alias, boolean isSubQ, ASTNode ast) {
		this.aliasToTabs = new HashMap<String, String>();
		this.subqAliasToBlock = new HashMap<String, SubQueryBlock>();
		this.aliases = new ArrayList<String>();
		// Only the parse-info alias is lower-cased here, and the null check lets a block be built
		// without an alias.
		if (alias != null) {
			alias = alias.toLowerCase();
		}
		parseInfo = new QueryBlockParseInfo(alias, isSubQ);
		this.ast = ast;
	}
	
	public boolean isHiveCondition() {
		boolean result = false;
		// A join or subquery flag on this block settles the answer without looking at nested
		// blocks.
		if(join || subquery) {
			return true;
		}
		for(SubQueryBlock qb : subqAliasToBlock.values()) {
			// Short-circuits, so once result is true the remaining subquery blocks are not
			// examined.
			result = result || hasHiveCondition(qb);
		}
		return result;
	}
	
	public Map<String, List<String>> getTable2Alias() {
		Map<String, List<String>> table2Alias = new HashMap<String, List<String>>();
		for(Map.Entry<String, String> entry : aliasToTabs.entrySet()) {
			String value = entry.getValue();
			// Strips a database prefix and lower-cases the name, so that aliases of the same table
			// share one list. For example, {a to "db.T", b to "t"} gives {"t" to [a, b]}, with
			// list order following map iteration.
			if(value != null && value.indexOf(".") != -1) {
				value = value.split("\\.")[1];
			}
			List<String> list = table2Alias.get(value.toLowerCase());
			if(list == null) {
				list = new ArrayList<String>();
			}
			list.add(entry.getKey().toLowerCase());
			table2Alias.put(value.toLowerCase(), list);
		}
		return table2Alias;
	}
	
	private boolean hasHiveCondition(SubQueryBlock qbl) {
		if(qbl.getQb() != null) {
			return qbl.getQb().isHiveCondition();
		}
		return hasHiveCondition(qbl.getSubqb1()) || hasHiveCondition(qbl.getSubqb2());
	}

	public Map<String, String> getAliasToTabs() {
		return aliasToTabs;
	}
	
	public QueryBlockParseInfo getQbp() {
		return parseInfo;
	}
	
	public boolean exists(String alias) {
		alias = alias.toLowerCase();

		// Keys are stored exactly as passed to setTabAlias, so an alias stored with capitals is
		// not found here.
		return aliasToTabs.get(alias) != null;
	}

	public void setTabAlias(String alias, String tabName) {
		aliasToTabs.put(alias, tabName);
	}

	public void addAlias(String alias) {
		// Aliases are stored lower-cased, each appears at most once, and they keep their
		// first-added order.
		if (!aliases.contains(alias.toLowerCase())) {
			aliases.add(alias.toLowerCase());
		}
	}

	public List<String> getAliases() {
		return aliases;
	}
	
	public void setAlias(String alias) {
		parseInfo.setAlias(alias);
	}
	
	public QueryBlockParseInfo getParseInfo() {
		return parseInfo;
	}
	
	public void setSubAlias(String alias,  SubQueryBlock qb) {
		subqAliasToBlock.put(alias.toLowerCase(), qb);
	}

	public boolean isUnion() {
		return union;
	}

	public void setUnion(boolean union) {
		this.union = union;
	}

	public Set<String> getTableAliases() {
		// Returns the live key view, so removing an element from it removes that mapping;
		// getTableValues instead returns a separate set.
		return aliasToTabs.keySet();
	}
	
	public Set<String> getTableValues() {
		return new HashSet<String>(aliasToTabs.values());
	}

	public boolean isHBaseQuery() {
		return hBaseQuery;
	}

	public void setHBaseQuery(boolean hBaseQuery) {
		this.hBaseQuery = hBaseQuery;
	}
	
	public String getTabNameForAlias(String alias) {
		String name = aliasToTabs.get(alias);
		// Keeps the part after the first dot, so "db.t" gives "t". An unknown alias yields null.
		if(name != null && name.indexOf(".") != -1) {
			name = name.split("\\.")[1];
		}
		return name;
	}
	
	public Set<String> getSubqAliases() {
		return subqAliasToBlock.keySet();
	}


	public SubQueryBlock getSubqForAlias(String alias) {
		// setSubAlias lower-cases its keys, so the alias passed here must already be in lower
		// case.
		return subqAliasToBlock.get(alias);
	}
	
	public void setHBaseTableMapping(Map<String, String> mapping) {
		this.hBaseTableMapping = mapping;
	}
	
	public Map<String, String> getHBaseTableMapping() {
		return hBaseTableMapping;
	}

	public void setMultiMappingBean(Map<String, MappingBean> multiMappingBean) {
		this.multiMappingBean = multiMappingBean;
	}
	
	public Map<String, MappingBean> getMultiMappingBean() {
		return multiMappingBean;
	}
	
	public void setMetaDataType(Map<String, Map<String, Map<String, String>>> multiTableMeta) {
		this.multiTableMeta = multiTableMeta;
	}
	
	public Map<String, Map<String, Map<String, String>>> getMultiTableMeta() {
		return multiTableMeta;
	}
	
	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}


	public QueryBlockJoinTree getQbj() {
		return joinTree;
	}

	public void setQbj(QueryBlockJoinTree joinTree) {
		this.joinTree = joinTree;
	}

	public ASTNode getAst() {
		return ast;
	}

	public boolean isSubquery() {
		return subquery;
	}

	public void setSubquery(boolean subquery) {
		this.subquery = subquery;
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}
	
	
}
