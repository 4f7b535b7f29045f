// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index.handler.data.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of an index query, shaped like Solr's: the matching documents, or an error (null
 * when the query ran).
 */
public class IndexQueryResponse {
	private Error error;
	private Response response = new Response();

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public static class Error {
		private String trace;

		public String getTrace() {
			return trace;
		}

		public void setTrace(String trace) {
			this.trace = trace;
		}
	}

	public static class Response {
		private List<Doc> docs = new ArrayList<Doc>();

		public List<Doc> getDocs() {
			return docs;
		}

		public void setDocs(List<Doc> docs) {
			this.docs = docs;
		}
	}

	/** One matching document; its id is the row key. */
	public static class Doc {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
}
