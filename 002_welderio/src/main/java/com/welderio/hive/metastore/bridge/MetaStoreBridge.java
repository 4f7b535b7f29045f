package com.welderio.hive.metastore.bridge;

import com.welderio.hive.metastore.bean.TableBean;

import java.io.IOException;
import java.util.List;

/**
 * One way of reaching the Hive metastore of database dbName; MetaStoreBridgeFactory picks the
 * implementation from the connection type.
 */
public abstract class MetaStoreBridge {

	protected String dbName;

	public MetaStoreBridge() {
		this("default");
	}

	public MetaStoreBridge(String dbName) {
		// A null name becomes "default", the same as the no-argument constructor.
		this.dbName = dbName == null ? "default" : dbName;
	}

	/**
	 * True for a bridge that goes through HiveServer2, where DDL is checked by running it.
	 */
	public boolean isHiveServer2Instance() {
		// Bridges that go through HiveServer2 override this to answer true.
		return false;
	}

	/**
	 * The three lists run in parallel: index i in each list describes the same column.
	 */
	public abstract void createTable(String hiveTableName, String hbaseTableName, List<String> hiveColumnNameList,
			List<String> hbaseColumnNameList, List<String> dataTypeList) throws Exception;

	public abstract void alterTableName(String beforeTableName, String afterTableName) throws Exception;

	public abstract void dropTable(String tableName);

	public abstract TableBean describeTable(String tableName);

	public abstract boolean isTableExists(String tableName);

	public abstract List<String> listHiveTableNames();

	public abstract void close() throws IOException;
}
