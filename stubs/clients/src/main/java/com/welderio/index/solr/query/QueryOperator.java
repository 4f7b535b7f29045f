// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index.solr.query;

/**
 * A logical operator joining the two conditions before it in an index query's post order.
 */
public class QueryOperator {
	public static enum Operator {
		AND
	}

	private Operator operator;

	public QueryOperator(Operator operator) {
		this.operator = operator;
	}

	public Operator getOperator() {
		return operator;
	}
}
