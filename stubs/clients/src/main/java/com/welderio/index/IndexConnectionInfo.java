// Stand-in for the client API of the separate Solr index service, which this project cannot have.
package com.welderio.index;

/**
 * Where the index service is reached: the ZooKeeper hosts of its SolrCloud.
 */
public class IndexConnectionInfo {
	private String zookeeperHosts;

	public IndexConnectionInfo(String zookeeperHosts) {
		this.zookeeperHosts = zookeeperHosts;
	}

	public String getZookeeperHosts() {
		return zookeeperHosts;
	}
}
