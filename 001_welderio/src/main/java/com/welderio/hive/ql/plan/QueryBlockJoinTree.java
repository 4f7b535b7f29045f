/*
 * Pairs a join condition AST with a nested join tree, forming a chain through joinSrc that ends at
 * a null source.
 */
package com.welderio.hive.ql.plan;

import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Join source and join condition of a query block.
 *
 */
public class QueryBlockJoinTree {
	
	private QueryBlockJoinTree joinSrc;
	private ASTNode joinCond;
	
	public QueryBlockJoinTree getJoinSrc() {
		return joinSrc;
	}
	public void setJoinSrc(QueryBlockJoinTree joinSrc) {
		this.joinSrc = joinSrc;
	}
	public ASTNode getJoinCond() {
		return joinCond;
	}
	public void setJoinCond(ASTNode joinCond) {
		this.joinCond = joinCond;
	}
	
}
