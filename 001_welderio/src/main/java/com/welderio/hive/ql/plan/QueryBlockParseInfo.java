/*
 * Collects the pieces of one query block as a parser walks it, keyed by clause name, and hands
 * them back to the rewriters and analyzers. Each per-clause map is filled independently by its
 * setter. A clause is only listed once it has a destination. Table aliases are matched without
 * regard to case.
 */
package com.welderio.hive.ql.plan;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Parse information of one query block, kept per clause ("insclause-0", ...) in the manner of
 * Hive's QBParseInfo: destination, select, where, group by, having, order by, sort by and limit
 * of each clause, and the source node of each table alias.
 */
public class QueryBlockParseInfo {

	private boolean isSubQ;
	private String alias;
	/**
	 * setSrcForAlias and getSrcForAlias both lower-case the alias, so "T1" and "t1" name the same
	 * entry; a null alias throws NullPointerException on either call.
	 */
	private Map<String, ASTNode> aliasToSrc;		// table alias to its TOK_TABNAME node
	/**
	 * Kept in insertion order so that getClauseNames returns the clauses in the order their
	 * destinations were first set.
	 */
	private Map<String, ASTNode> nameToDest;		// clause name to its destination
	private Map<ASTNode, String> exprToColumnAlias;
	private Map<String, ASTNode> destToSelExpr;
	private Map<String, ASTNode> destToWhereExpr;
	private Map<String, ASTNode> destToGroupby;
	private Map<String, ASTNode> destToHaving;
	private Map<String, ASTNode> destToSortby;
	private Map<String, ASTNode> destToOrderby;
	private Map<String, Integer> destToLimit;
	/**
	 * Both levels keep insertion order, so aggregations come back in the order they were recorded,
	 * clause by clause.
	 */
	private Map<String, LinkedHashMap<String, ASTNode>> destToAggregationExprs;
	private Map<String, List<ASTNode>> destToDistinctFuncExprs;

	public QueryBlockParseInfo() {
		// A block built this way has a null alias and is not a subquery.
		this(null, false);
	}

	public QueryBlockParseInfo(String alias, boolean isSubQ) {
		aliasToSrc = new HashMap<String, ASTNode>();
		nameToDest = new LinkedHashMap<String, ASTNode>();
		exprToColumnAlias = new HashMap<ASTNode, String>();
		destToSelExpr = new LinkedHashMap<String, ASTNode>();
		destToWhereExpr = new HashMap<String, ASTNode>();
		destToGroupby = new HashMap<String, ASTNode>();
		destToHaving = new HashMap<String, ASTNode>();
		destToSortby = new HashMap<String, ASTNode>();
		destToOrderby = new HashMap<String, ASTNode>();
		destToLimit = new HashMap<String, Integer>();
		destToAggregationExprs = new LinkedHashMap<String, LinkedHashMap<String, ASTNode>>();
		destToDistinctFuncExprs = new HashMap<String, List<ASTNode>>();
		this.alias = alias;
		this.isSubQ = isSubQ;
	}

	/**
	 * Adds to the aggregations already recorded for the clause (HAVING adds to those of SELECT).
	 */
	public void addAggregationExprsForClause(String clause, LinkedHashMap<String, ASTNode> aggregationTrees) {
		// The first map given for a clause is stored itself, not copied, so later adds write into
		// that caller's map. A key already present is replaced but keeps its place: adding {a:x}
		// and then {a:y, b:z} leaves a:y, b:z.
		if (destToAggregationExprs.containsKey(clause)) {
			destToAggregationExprs.get(clause).putAll(aggregationTrees);
		} else {
			destToAggregationExprs.put(clause, aggregationTrees);
		}
	}

	public void setAggregationExprsForClause(String clause, LinkedHashMap<String, ASTNode> aggregationTrees) {
		// Drops whatever add recorded for the clause before.
		destToAggregationExprs.put(clause, aggregationTrees);
	}

	public Map<String, ASTNode> getAggregationExprsForClause(String clause) {
		return destToAggregationExprs.get(clause);
	}

	public void setDistinctFuncExprsForClause(String clause, List<ASTNode> ast) {
		destToDistinctFuncExprs.put(clause, ast);
	}

	public void setSelExprForClause(String clause, ASTNode ast) {
		destToSelExpr.put(clause, ast);
	}

	public void setWhrExprForClause(String clause, ASTNode ast) {
		destToWhereExpr.put(clause, ast);
	}

	public void setGroupByExprForClause(String clause, ASTNode ast) {
		destToGroupby.put(clause, ast);
	}

	public void setHavingExprForClause(String clause, ASTNode ast) {
		destToHaving.put(clause, ast);
	}

	public void setOrderByExprForClause(String clause, ASTNode ast) {
		destToOrderby.put(clause, ast);
	}

	public void setDestForClause(String clause, ASTNode ast) {
		nameToDest.put(clause, ast);
	}

	public void setDestLimit(String clause, Integer limit) {
		destToLimit.put(clause, limit);
	}

	/**
	 * The clause names are those that got a destination.
	 */
	public Set<String> getClauseNames() {
		// This is a live view of the destination keys. A clause that has only a select or a where
		// recorded, with no destination, does not appear.
		return nameToDest.keySet();
	}

	public ASTNode getSelForClause(String clause) {
		return destToSelExpr.get(clause);
	}

	public ASTNode getWhrForClause(String clause) {
		return destToWhereExpr.get(clause);
	}

	public ASTNode getGroupByForClause(String clause) {
		return destToGroupby.get(clause);
	}

	public ASTNode getHavingForClause(String clause) {
		return destToHaving.get(clause);
	}

	public ASTNode getOrderByForClause(String clause) {
		return destToOrderby.get(clause);
	}

	public ASTNode getSortByForClause(String clause) {
		return destToSortby.get(clause);
	}

	public Integer getDestLimit(String clause) {
		// Null when no limit was recorded for the clause.
		return destToLimit.get(clause);
	}

	public void setSrcForAlias(String alias, ASTNode ast) {
		aliasToSrc.put(alias.toLowerCase(), ast);
	}

	public ASTNode getSrcForAlias(String alias) {
		return aliasToSrc.get(alias.toLowerCase());
	}

	public void setExprToColumnAlias(ASTNode expr, String alias) {
		exprToColumnAlias.put(expr, alias);
	}

	public Map<ASTNode, String> getAllExprToColumnAlias() {
		// Returns the stored map itself, so changes made by the caller show up here.
		return exprToColumnAlias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean getIsSubQ() {
		return isSubQ;
	}
}
