// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index;

/**
 * Builds the connection settings of the index service.
 */
public class IndexConnectionFactory {

	public static IndexConnectionInfo createCloudSolrConnection(String zookeeperHosts) {
		return new IndexConnectionInfo(zookeeperHosts);
	}
}
