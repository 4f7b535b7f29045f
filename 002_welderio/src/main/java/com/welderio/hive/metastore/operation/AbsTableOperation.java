/*
 * Base for Hive metastore table operations. A subclass sets connectionBean, and its execute calls
 * createConnection to open a HiveMetaStoreClient, works through the shared client field, then
 * calls closeConnection. createHiveConf chooses settings by connection type: EMBED puts the
 * warehouse, scratch and log directories under the embed path as file URLs, REMOTE sets the
 * metastore URIs, and LOCAL takes its config from a mysql repository. Two converters map type
 * names to lowercase serde type names and return an empty string for any name they do not match.
 */
package com.welderio.hive.metastore.operation;

import com.welderio.hive.metastore.bean.DataType;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.repository.AbsHiveMetaStoreRepository;
import com.welderio.hive.metastore.repository.mysqlRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;

public abstract class AbsTableOperation {
	private static Log logger = LogFactory.getLog(AbsTableOperation.class.getName());
	/**
	 * Assigned only by createConnection; subclasses use it between createConnection and
	 * closeConnection.
	 */
	protected HiveMetaStoreClient client;
	protected HiveMetaConnectionBean connectionBean;
	/**
	 * Parameter key under which CreateTable writes, and LoadTable reads, the hbase table name; the
	 * next key holds the comma-joined column mapping.
	 */
	protected String hbaseSerdeKeyHbaseTableName = "hbase.table.name";
	protected String hbaseSerdeKeyHbaseColumnsMapping = "hbase.columns.mapping";

	protected void createConnection() throws Exception {
		logger.debug("AbsTableOperation createConnection");
		HiveConf config = new HiveConf();
		// The returned object must be kept, because in the LOCAL case createHiveConf returns the
		// repository's config instead of the one passed in.
		config = createHiveConf(config);
		client = new HiveMetaStoreClient(config, null);
	}

	protected void closeConnection() {
		client.close();
	}

	/**
	 * Needs connectionBean to be set. A connection type other than EMBED, REMOTE or LOCAL throws,
	 * and so does LOCAL with any database brand other than MYSQL.
	 */
	private HiveConf createHiveConf(HiveConf config) throws Exception {

		if (connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.EMBED)) {
			config.setBoolean(HiveConf.ConfVars.HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS.varname, true);
			config.set("hive.metastore.authorization.storage.checks", "false");
			config.set("hive.metastore.local", "true");
			config.set("hive.metastore.warehouse.dir",
					"file://" + connectionBean.getEmbedPath() + "/hive/warehouse/");
			config.set("hive.exec.local.scratchdir", "file://" + connectionBean.getEmbedPath() + "/hive/tmp/hive");
			config.set("hive.querylog.location", "file://" + connectionBean.getEmbedPath() + "/hive/tmp/user/");
			config.set("hive.log.dir", "file://" + connectionBean.getEmbedPath() + "/hive/tmp/user/");

		} else if (connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.REMOTE)) {
			config.setVar(HiveConf.ConfVars.METASTOREURIS, connectionBean.getMetaUris());
			config.setBoolVar(HiveConf.ConfVars.METASTORE_EXECUTE_SET_UGI, false);
		} else if (connectionBean.getHiveConnType().equals(HiveMetaConnectionBean.EnumHiveMetaStoreConnectType.LOCAL)) {
			if (!connectionBean.getDbBrand().equals(HiveMetaConnectionBean.EnumSQLType.MYSQL)) {
				throw new Exception("not supported DB");
			} else {
				AbsHiveMetaStoreRepository repository = new mysqlRepository(connectionBean);
				// Replaces the passed-in config entirely, so none of the caller's defaults carry
				// over.
				config = repository.getConfig();
				// The warehouse dir is overridden only when an HDFS metastore dir is given;
				// otherwise the repository's value stands.
				if (connectionBean.getHdfsMetaStoreDir() != null) {
					config.set("hive.metastore.warehouse.dir", connectionBean.getHdfsMetaStoreDir());
				}
			}
		} else {
			throw new Exception("not supported connection type ");
		}
		// Authentication settings are added for every supported type, after the type-specific
		// settings.
		connectionBean.buildAuthenticationConfig(config);

		return config;
	}

	/**
	 * Compares the name against the DataType constants in order. For example, DataType.LONG gives
	 * "bigint" and DataType.BYTE gives "binary". An unmatched name gives "", and a null name
	 * throws NullPointerException.
	 */
	protected String convertJavaDataTypeToSerDeDataType(String datatype) {
		logger.debug("AbsTableOperation convertJavaDataTypeToSerDeDataType");
		String returnValue = "";
		if (datatype.equals(DataType.STRING)) {
			returnValue = "string";
		} else if (datatype.equals(DataType.INT)) {
			returnValue = "int";
		} else if (datatype.equals(DataType.DOUBLE)) {
			returnValue = "double";
		} else if (datatype.equals(DataType.FLOAT)) {
			returnValue = "float";
		} else if (datatype.equals(DataType.BOOLEAN)) {
			returnValue = "boolean";
		} else if (datatype.equals(DataType.BYTE)) {
			returnValue = "binary";
		} else if (datatype.equals(DataType.LONG)) {
			returnValue = "bigint";
		} else if (datatype.equals(DataType.BIGDECIMAL)) {
			returnValue = "decimal";
		} else if (datatype.equals(DataType.SHORT)) {
			returnValue = "smallint";
		}
		return returnValue;
	}

	/**
	 * Matching ignores case because the input is upper-cased first. For example, "Int" gives "int"
	 * and "decimal" gives "decimal", while an unlisted name such as "varchar" gives "".
	 * CreateTable uses this for every column type.
	 */
	protected String convertHiveDataTypeToSerDeDataType(String datatype) {
		logger.debug("AbsTableOperation convertHiveDataTypeToSerDeDataType");
		String returnValue = "";
		if (datatype.toUpperCase().equals("STRING")) {
			returnValue = "string";
		} else if (datatype.toUpperCase().equals("BOOLEAN")) {
			returnValue = "boolean";
		} else if (datatype.toUpperCase().equals("TINYINT")) {
			returnValue = "tinyint";
		} else if (datatype.toUpperCase().equals("SMALLINT")) {
			returnValue = "smallint";
		} else if (datatype.toUpperCase().equals("INT")) {
			returnValue = "int";
		} else if (datatype.toUpperCase().equals("BIGINT")) {
			returnValue = "bigint";
		} else if (datatype.toUpperCase().equals("FLOAT")) {
			returnValue = "float";
		} else if (datatype.toUpperCase().equals("DOUBLE")) {
			returnValue = "double";
		} else if (datatype.toUpperCase().equals("DECIMAL")) {
			returnValue = "decimal";
		} else if (datatype.toUpperCase().equals("BINARY")) {
			returnValue = "binary";
		}
		return returnValue;
	}

	/**
	 * Each subclass opens and closes its own connection here.
	 */
	public abstract void execute() throws Exception;

}
