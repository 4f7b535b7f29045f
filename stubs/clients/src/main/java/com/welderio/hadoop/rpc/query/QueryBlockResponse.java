// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hadoop.rpc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the query service: the result rows, or an error message (empty when the query
 * ran).
 */
public class QueryBlockResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private String errorMsg = "";
	private List<String> rows = new ArrayList<String>();

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public List<String> getRows() {
		return rows;
	}

	public void setRows(List<String> rows) {
		this.rows = rows;
	}
}
