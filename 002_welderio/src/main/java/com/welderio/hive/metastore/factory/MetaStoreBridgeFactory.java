/*
 * Chooses and builds the MetaStoreBridge for a connection bean. SERVER2 connections get a
 * HiveServer2Bridge over JDBC, and every other type gets a HiveMetaStoreClientBridge driven by a
 * HiveConf. createHiveConf fills that configuration according to the connection type, then lets
 * the bean add its authentication settings as the last step.
 */
package com.welderio.hive.metastore.factory;

import com.welderio.hive.metastore.bridge.MetaStoreBridge;
import com.welderio.hive.metastore.bridge.impl.HiveMetaStoreClientBridge;
import com.welderio.hive.metastore.bridge.impl.HiveServer2Bridge;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.repository.AbsHiveMetaStoreRepository;
import com.welderio.hive.metastore.repository.mysqlRepository;

import org.apache.hadoop.hive.conf.HiveConf;

public class MetaStoreBridgeFactory {
    /**
     * Configuration key read in the LOCAL branch to find the default filesystem address.
     */
    public static final String NAMENODE = "welderio.fs.default.name";

    public static MetaStoreBridge getMetaStoreBridger(HiveMetaConnectionBean connectionBean) throws Exception {
        MetaStoreBridge bridge = null;
        // A null connection type fails here with a NullPointerException, because equals is called
        // on it.
        if(connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.SERVER2))
            bridge = new HiveServer2Bridge(connectionBean.getDbName(),connectionBean.getHiveServer2Url());
        else {
        	HiveConf hiveConf = createHiveConf(connectionBean);
        	bridge = new HiveMetaStoreClientBridge(hiveConf, connectionBean.getDbName());
        }
        return bridge;
    }

    private static HiveConf createHiveConf(HiveMetaConnectionBean connectionBean) throws Exception{
    	HiveConf config = new HiveConf();
    	if (connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.EMBED))
		{
			config.setBoolean(HiveConf.ConfVars.HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS.varname, true);
			config.set("hive.metastore.authorization.storage.checks", "false");
			config.set("hive.metastore.local","true");
			config.set("hive.metastore.warehouse.dir","file://"+connectionBean.getEmbedPath()+"/hive/warehouse/");
			config.set("hive.exec.local.scratchdir","file://"+connectionBean.getEmbedPath()+"/hive/tmp/hive");
			config.set("hive.querylog.location","file://"+connectionBean.getEmbedPath()+"/hive/tmp/user/");
			config.set("hive.log.dir","file://"+connectionBean.getEmbedPath()+"/hive/tmp/user/");
		} 
        else if(connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.REMOTE)){
			config.setVar(HiveConf.ConfVars.METASTOREURIS, connectionBean.getMetaUris());
			// With Kerberos, the client turns on SASL for the remote metastore; further
			// authentication settings are added by buildAuthenticationConfig at the end.
			config.setBoolVar(HiveConf.ConfVars.METASTORE_EXECUTE_SET_UGI, false);
			if (connectionBean.isKerberosEnabled()) {
				config.setBoolean("hive.metastore.local", false);
				config.setBoolean("hive.metastore.sasl.enabled", true);
			}
		} 
        else if(connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.LOCAL)){
			// Only MySQL-backed local metastores are accepted. The repository's configuration then
			// replaces the HiveConf created above.
			if(!connectionBean.getDbBrand().equals(HiveMetaConnectionBean.EnumSQLType.MYSQL)) {
				throw new Exception("not supported DB");
			}
			AbsHiveMetaStoreRepository repository = new mysqlRepository(connectionBean); 
			
			config = repository.getConfig();
			if(connectionBean.getHdfsMetaStoreDir()!=null){
				config.set("hive.metastore.warehouse.dir", connectionBean.getHdfsMetaStoreDir());
			}
			// The default filesystem is set here, whatever the bean holds; welderio.fs.default.name in
			// the Hive configuration points it elsewhere.
			config.set("fs.default.name", config.get(NAMENODE, "hdfs://namenode.example:8020"));
		}
		else if(connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.SERVER2)){
			config.set("hive.server2.url", connectionBean.getHiveServer2Url());
		}
        else{
			throw new Exception("not supported connection type ");
		}

        // Every branch that does not throw reaches this point, so the bean's authentication
        // settings are applied on top of the type-specific ones.
        connectionBean.buildAuthenticationConfig(config);
    	
    	return config;
    }
}
