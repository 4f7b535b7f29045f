// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index.solr.query;

/**
 * One condition of an index query: field, operator, value.
 */
public class QueryCondition {
	public static enum Operator {
		EQ
	}

	private String field;
	private String value;
	private Operator operator;

	public QueryCondition(String field, String value, Operator operator) {
		this.field = field;
		this.value = value;
		this.operator = operator;
	}

	public String getField() {
		return field;
	}

	public String getValue() {
		return value;
	}

	public Operator getOperator() {
		return operator;
	}
}
