/*
 * Builds a HiveConf whose metastore connection URL, driver, user name and password are copied from
 * the connection bean given to the constructor.
 */
package com.welderio.hive.metastore.repository;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;

public class mysqlRepository extends AbsHiveMetaStoreRepository {

	private static Log logger = LogFactory.getLog(mysqlRepository.class);

	public mysqlRepository(HiveMetaConnectionBean connectionBean) {
		logger.debug("mysqlRepository");
		this.connectionBean = connectionBean;
	}

	public HiveConf getConfig() {
		logger.debug("mysqlRepository getConfig");

		// A new configuration is built on every call, so later changes to the bean show up in the
		// next result; only the four metastore connection keys are set here, and everything else
		// keeps what a new HiveConf loads.
		HiveConf config = new HiveConf();

		config.set(HiveConf.ConfVars.METASTORECONNECTURLKEY.varname,
				connectionBean.getMetaStoreConnectURL());
		config.set(HiveConf.ConfVars.METASTORE_CONNECTION_DRIVER.varname,
				connectionBean.getMetaStoreConnectDriver());
		config.set(HiveConf.ConfVars.METASTORE_CONNECTION_USER_NAME.varname,
				connectionBean.getMetaStoreConnectUserName());
		config.set(HiveConf.ConfVars.METASTOREPWD.varname,
				connectionBean.getMetaStoreConnectPassword());
	

		return config;
	}

}
