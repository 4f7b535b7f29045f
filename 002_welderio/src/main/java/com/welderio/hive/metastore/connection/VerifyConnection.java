/*
 * Checks that a Hive metastore can be reached by building a HiveMetaStoreService from the stored
 * connection bean and asking it for every table name.
 */
package com.welderio.hive.metastore.connection;

import com.welderio.hive.metastore.service.HiveMetaStoreService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyConnection {
    private static Log logger = LogFactory.getLog(VerifyConnection.class.getName());

    private HiveMetaConnectionBean connectionBean;
    private String nameNodeHostPort;
    private String jobTrackerHostPort;
    private String zookeeperHost;
    private String zookeeperPort;
    
    public VerifyConnection(HiveMetaConnectionBean bean, String nameNodeHostPort, String jobTrackerHostPort,String zookeeperHost, String zookeeperPort){
    	connectionBean = bean;
    	this.nameNodeHostPort = nameNodeHostPort;
    	this.jobTrackerHostPort = jobTrackerHostPort;
    	this.zookeeperHost = zookeeperHost;
        this.zookeeperPort = zookeeperPort ;
    }


    /**
     * A new service is built on each call. A failure to connect propagates as an exception rather
     * than returning false, so false comes only from a null table list.
     */
    public boolean isConnected() throws Exception{
        HiveMetaStoreService metaStoreService = new HiveMetaStoreService(connectionBean);
        List<String> allTableNames = metaStoreService.getAllTableNames();
        if(allTableNames != null ){
            return true;
        }
        return false;
    }
}
