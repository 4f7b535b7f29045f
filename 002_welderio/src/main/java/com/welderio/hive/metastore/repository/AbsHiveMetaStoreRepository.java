/*
 * Base for repositories that turn a shared connection bean into a Hive configuration.
 */
package com.welderio.hive.metastore.repository;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import org.apache.hadoop.hive.conf.HiveConf;

abstract public class AbsHiveMetaStoreRepository {

	protected HiveMetaConnectionBean connectionBean;
	
	abstract public HiveConf getConfig();
		
}
