/*
 * Represents a subquery either as a single QueryBlock or as left and right blocks combined by an
 * opcode, which gives a binary tree.
 */
package com.welderio.hive.ql.plan;

/**
 * Subquery denotes a subquery expression.
 *
 */
public class SubQueryBlock {

	/**
	 * PlanExecutor acts only on NULLOP, which runs the wrapped query, and on UNION, which runs
	 * both children.
	 */
	public static enum Opcode {
		NULLOP, UNION, INTERSECT, DIFF
	};
	
	private QueryBlock qb;
	private SubQueryBlock leftBlock;
	private SubQueryBlock rightBlock;
	private String alias;
	private Opcode opcode;

	/**
	 * Leaves qb null, which the Hive-condition check treats as a block with two children.
	 */
	public SubQueryBlock(String alias) {
		this.alias = alias;
	}
	
	public SubQueryBlock(QueryBlock qb) {
		this.qb = qb;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public QueryBlock getQb() {
		return qb;
	}

	public void setQb(QueryBlock qb) {
		this.qb = qb;
	}

	public SubQueryBlock getSubqb1() {
		return leftBlock;
	}

	public void setSubqb1(SubQueryBlock leftBlock) {
		this.leftBlock = leftBlock;
	}

	public SubQueryBlock getSubqb2() {
		return rightBlock;
	}

	public void setSubqb2(SubQueryBlock rightBlock) {
		this.rightBlock = rightBlock;
	}

	public Opcode getOpcode() {
		return opcode;
	}

	public void setOpcode(Opcode opcode) {
		this.opcode = opcode;
	}
	
	
}
