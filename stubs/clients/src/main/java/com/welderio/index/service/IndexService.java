// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index.service;

import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.solr.query.QueryParameter;

/**
 * Queries the index of a table. This project has no index service, so every query answers an
 * error saying so.
 */
public class IndexService {
	private IndexConnectionInfo connectionInfo;

	public IndexService(IndexConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public IndexQueryResponse queryIndex(String tableName, QueryParameter parameter) {
		IndexQueryResponse response = new IndexQueryResponse();
		IndexQueryResponse.Error error = new IndexQueryResponse.Error();
		error.setTrace("No index service for table " + tableName + " at " + connectionInfo.getZookeeperHosts());
		response.setError(error);
		return response;
	}
}
