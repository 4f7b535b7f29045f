package com.welderio.hbase.hive.coprocessor.datafilter;

import java.util.List;

/**
 * The token lists FilterCoprocessor classifies where tokens with: relational (=, >, ...),
 * logical (and, or) and arithmetic operators (+, -, ...), in upper case.
 */
public class OperatorTokenBean {

	private List<String> relationalToken;
	private List<String> logicalToken;
	private List<String> operatorToken;

	/**
	 * The lists are kept as passed. Relational and logical operators are looked up upper-cased but
	 * arithmetic ones as written, so each list must use the spelling its lookup expects.
	 */
	public OperatorTokenBean(List<String> relationalToken, List<String> logicalToken, List<String> operatorToken) {
		this.relationalToken = relationalToken;
		this.logicalToken = logicalToken;
		this.operatorToken = operatorToken;
	}

	public List<String> getRelationalToken() {
		return relationalToken;
	}

	public List<String> getLogicalToken() {
		return logicalToken;
	}

	public List<String> getOperatorToken() {
		return operatorToken;
	}
}
