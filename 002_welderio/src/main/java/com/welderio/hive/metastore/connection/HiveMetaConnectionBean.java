/*
 * Holds the settings for reaching a Hive metastore in one of four modes, with the chosen mode kept
 * in hiveConnType. Each argument-taking constructor sets one mode and only the fields that mode
 * uses. convertFromConfiguration picks a constructor based on which keys a Hadoop Configuration
 * holds. It then passes that same Configuration to initAuthentication, inherited from
 * AbstractConnection, before returning the bean.
 */
package com.welderio.hive.metastore.connection;

import com.welderio.hbaseclient.core.AbstractConnection;

import org.apache.hadoop.conf.Configuration;

public class  HiveMetaConnectionBean extends AbstractConnection {

		/**
		 * Keys looked up in a Hadoop Configuration by convertFromConfiguration; the four javax.jdo
		 * keys supply the JDBC settings for a LOCAL metastore.
		 */
		public static final String CONNECTIONURL="javax.jdo.option.ConnectionURL";
	 	public static final String CONNECTIONDRIVERNAME="javax.jdo.option.ConnectionDriverName";
		public static final String CONNECTIONUSERNAME="javax.jdo.option.ConnectionUserName";
		public static final String CONNECTIONPASSWORD="javax.jdo.option.ConnectionPassword";		
		/**
		 * Key for the REMOTE mode's metastore URIs; when present it outranks every other key in
		 * convertFromConfiguration.
		 */
		public static final String CONNECTIONREMOTE="hive.metastore.uris";
		/**
		 * Read as dbName in all three branches of convertFromConfiguration; if the key is absent,
		 * dbName is null.
		 */
		public static final String HIVEDBNAME="hive.dbname";		
		public static final String HIVESERVER2URL="hive.server2.url";		
		
 
	private String embedPath;
	
	/**
	 * Decides which fields below matter: embedPath for EMBED, metaUris for REMOTE, hiveServer2Url
	 * for SERVER2, and dbBrand plus the metaStoreConnect URL, driver, user and password for LOCAL.
	 */
	private EnumHiveMetaStoreConnectType hiveConnType;
	
    private EnumSQLType dbBrand;
    
    /**
     * No constructor sets this field, metaStoreConnectJdbcPath or hdfsMetaStoreDir; they are
     * filled only through their setters.
     */
    private String connectionName;
    
    private String dbName;
     
    private String metaStoreConnectJdbcPath;
	
	private String metaStoreConnectURL;
	
	private String metaStoreConnectDriver;
	
	private String metaStoreConnectUserName;
	
	private String metaStoreConnectPassword;
	
	private String metaUris;
	
	private String hdfsMetaStoreDir;
	
	private String hiveServer2Url;	
	
	/**
	 * Tests the keys in a fixed order: metastore URIs, then HiveServer2 URL, then JDBC URL. For
	 * example, a Configuration holding both hive.metastore.uris and hive.server2.url yields a
	 * REMOTE bean, and the HiveServer2 URL is not read.
	 */
	public static HiveMetaConnectionBean convertFromConfiguration(
			Configuration conf) {
		HiveMetaConnectionBean ret = null;
		if (conf.get(HiveMetaConnectionBean.CONNECTIONREMOTE) != null) {
		  ret = new HiveMetaConnectionBean(
				  conf.get(HiveMetaConnectionBean.CONNECTIONREMOTE),
				conf.get(HiveMetaConnectionBean.HIVEDBNAME));

		} else if (conf.get(HiveMetaConnectionBean.HIVESERVER2URL) != null) {
			ret = new HiveMetaConnectionBean(
					  conf.get(HiveMetaConnectionBean.HIVESERVER2URL),conf.get(HiveMetaConnectionBean.HIVEDBNAME),null);
		} else if (conf.get(HiveMetaConnectionBean.CONNECTIONURL) != null) {
	// The LOCAL branch always tags the store as MYSQL, the only EnumSQLType constant, whatever
	// driver name the Configuration gives.
	ret = new HiveMetaConnectionBean(EnumSQLType.MYSQL,
				conf.get(HiveMetaConnectionBean.HIVEDBNAME),
				conf.get(HiveMetaConnectionBean.CONNECTIONURL),
				conf.get(HiveMetaConnectionBean.CONNECTIONDRIVERNAME),
				conf.get(HiveMetaConnectionBean.CONNECTIONUSERNAME),
				conf.get(HiveMetaConnectionBean.CONNECTIONPASSWORD));
		}
		// Runs for whichever constructor was chosen and hands the whole Configuration to the
		// inherited method.
		ret.initAuthentication(conf);
		return ret;
	}
	
	/**
	 * Leaves every field null, hiveConnType included, so the mode and its fields must come from
	 * the setters.
	 */
	public HiveMetaConnectionBean() {
	}

	/**
	 * EMBED mode always uses the database named "default" rather than taking one from the caller.
	 */
	public HiveMetaConnectionBean(String embedPath) {
		this.hiveConnType=EnumHiveMetaStoreConnectType.EMBED;
		this.embedPath=embedPath;	
		this.dbName="default";
	}
	
	public HiveMetaConnectionBean(String metaUris,String dbName ) {
		this.hiveConnType=EnumHiveMetaStoreConnectType.REMOTE;
		this.metaUris=metaUris;
		this.dbName=dbName;
	}
	

	
	/**
	 * The third String is never read; it only gives this constructor a signature distinct from the
	 * two-String REMOTE constructor.
	 */
	public HiveMetaConnectionBean(String hive2ServerUri,String dbName,String unused ) {
		this.hiveConnType=EnumHiveMetaStoreConnectType.SERVER2;
		this.hiveServer2Url=hive2ServerUri;
		this.dbName=dbName;
	}
	
	public HiveMetaConnectionBean(EnumSQLType dbBrand,String dbName, String metaStoreConnectURL,String metaStoreConnectDriver,
			String metaStoreConnectUserName,String metaStoreConnectPassword) {
		this.hiveConnType=EnumHiveMetaStoreConnectType.LOCAL;
		this.dbBrand=dbBrand;
		this.dbName=dbName;
		this.metaStoreConnectURL=metaStoreConnectURL;
		this.metaStoreConnectDriver=metaStoreConnectDriver;
		this.metaStoreConnectUserName=metaStoreConnectUserName;
		this.metaStoreConnectPassword=metaStoreConnectPassword;
	}



	public String getEmbedPath() {
		return embedPath;
	}

	public void setEmbedPath(String embedPath) {
		this.embedPath = embedPath;
	}

	public EnumHiveMetaStoreConnectType getHiveConnType() {
		return hiveConnType;
	}

	/**
	 * Changing the mode here neither clears the old mode's fields nor fills the new mode's.
	 */
	public void setHiveConnType(EnumHiveMetaStoreConnectType hiveConnType) {
		this.hiveConnType = hiveConnType;
	}

	public EnumSQLType getDbBrand() {
		return dbBrand;
	}

	public void setDbBrand(EnumSQLType dbBrand) {
		this.dbBrand = dbBrand;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getMetaStoreConnectURL() {
		return metaStoreConnectURL;
	}

	public void setMetaStoreConnectURL(String metaStoreConnectURL) {
		this.metaStoreConnectURL = metaStoreConnectURL;
	}

	public String getMetaStoreConnectDriver() {
		return metaStoreConnectDriver;
	}

	public void setMetaStoreConnectDriver(String metaStoreConnectDriver) {
		this.metaStoreConnectDriver = metaStoreConnectDriver;
	}

	public String getMetaStoreConnectUserName() {
		return metaStoreConnectUserName;
	}

	public void setMetaStoreConnectUserName(String metaStoreConnectUserName) {
		this.metaStoreConnectUserName = metaStoreConnectUserName;
	}

	public String getMetaStoreConnectPassword() {
		return metaStoreConnectPassword;
	}

	public void setMetaStoreConnectPassword(String metaStoreConnectPassword) {
		this.metaStoreConnectPassword = metaStoreConnectPassword;
	}

	public String getMetaUris() {
		return metaUris;
	}

	public void setMetaUris(String metaUris) {
		this.metaUris = metaUris;
	}

	public String getMetaStoreConnectJdbcPath() {
		return metaStoreConnectJdbcPath;
	}

	public void setMetaStoreConnectJdbcPath(String metaStoreConnectJdbcPath) {
		this.metaStoreConnectJdbcPath = metaStoreConnectJdbcPath;
	}

	public String getHdfsMetaStoreDir() {
		return hdfsMetaStoreDir;
	}

	public void setHdfsMetaStoreDir(String hdfsMetaStoreDir) {
		this.hdfsMetaStoreDir = hdfsMetaStoreDir;
	}

	public String getHiveServer2Url() {
		return hiveServer2Url;
	}

	public void setHiveServer2Url(String hiveServer2Url) {
		this.hiveServer2Url = hiveServer2Url;
	}








	/**
	 * Connection modes; each argument-taking constructor sets exactly one of them.
	 */
	public enum EnumHiveMetaStoreConnectType {
		EMBED,LOCAL,REMOTE,SERVER2
	}
	
	/**
	 * Kinds of database behind a LOCAL metastore; MYSQL is the only constant.
	 */
	public enum EnumSQLType{
		MYSQL
	}
	
	

}
