// Stand-in for the client API of the separate query service, which this project cannot have.
package com.welderio.hadoop.rpc.query.impl;

import com.welderio.hadoop.rpc.query.QueryBlockRequest;

/**
 * The request the client sends. In the query service it is backed by a protobuf message; here it
 * keeps the fields of QueryBlockRequest as they are.
 */
public class QueryBlockRequestPBImpl extends QueryBlockRequest {
	private static final long serialVersionUID = 1L;
}
