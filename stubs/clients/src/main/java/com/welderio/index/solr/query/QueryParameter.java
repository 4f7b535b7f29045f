// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index.solr.query;

import java.util.ArrayList;
import java.util.List;

/**
 * An index query in post order: conditions and the operators that join them, e.g. c1 c2 AND.
 */
public class QueryParameter {
	private List<Object> postOrderQueryElements = new ArrayList<Object>();

	public void pushPostOrderQueryElement(QueryCondition condition) {
		postOrderQueryElements.add(condition);
	}

	public void pushPostOrderQueryElement(QueryOperator operator) {
		postOrderQueryElements.add(operator);
	}

	/** Each element is a QueryCondition or a QueryOperator. */
	public List<Object> getPostOrderQueryElements() {
		return postOrderQueryElements;
	}
}
