package com.welderio;

/**
 * Names of the configuration settings the query side reads.
 */
public class HareQLConfiguration {
	/** How query results reach the client: CONNECTIONMETHOD_FILE (the default) or CONNECTIONMETHOD_MEMORY. */
	public static final String CONNECTIONMETHOD = "hare.query.connection.method";
	/** Results are written to files under the temp directory and read back by a FetchTask. */
	public static final String CONNECTIONMETHOD_FILE = "file";
	/** Results come back in memory from the query service. */
	public static final String CONNECTIONMETHOD_MEMORY = "memory";
	/** Temp directory of a query; without it one is made under fs.default.name. */
	public static final String QUERYTEMPFILEPATH = "hare.query.temp.file.path";
	/** Rows per result file of the first coprocessor pass (default 50000). */
	public static final String FIRSTRESULTBEANSPLITSIZE = "hare.query.first.result.split.size";
	/** Rows per result file of the second coprocessor pass (default 100000). */
	public static final String SECONDRESULTBEANSPLITSIZE = "hare.query.second.result.split.size";
	/** Class name of the relay station of the second pass (default BaseHiveQLRelayPoint). */
	public static final String RELAYSTATIONVERSION = "hare.query.relay.station.version";
	/** Host of the query service (memory method). */
	public static final String QUERYSERVICEADDRESS = "hare.query.service.address";
	/** Port of the query service (memory method). */
	public static final String QUERYSERVICEPORT = "hare.query.service.port";
	/** Host of the data deliver service (default: the query service host). */
	public static final String DATADELIVERSERVICEADDRESS = "hare.query.data.deliver.service.address";
	/** Port of the data deliver service (default 9100). */
	public static final String DATADELIVERSERVICEPORT = "hare.query.data.deliver.service.port";
}
