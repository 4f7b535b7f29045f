/*
 * Removes one table from the metastore. execute opens a connection, calls dropTable, rethrows any
 * failure wrapped with the original as its cause, and closes the connection in every case.
 */
package com.welderio.hive.metastore.operation;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropTable extends AbsTableOperation {
	private static final Logger logger = LoggerFactory.getLogger(DropTable.class);
	private String tableName;
	private String dbName;

	public DropTable(HiveMetaConnectionBean bean, String dbName, String tableName) {
		logger.debug("DropTable");
		connectionBean = bean;
		this.dbName = dbName;
		this.tableName = tableName;
	}

	@Override
	public void execute() throws Exception {
		logger.debug("DropTable execute");
		try {
			createConnection();
			dropHiveTable();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			closeConnection();
		}

	}

	private void dropHiveTable() throws NoSuchObjectException, MetaException, TException {
		logger.debug("DropTable dropHiveTable");
		// Fails if the table does not exist; execute wraps that error.
		client.dropTable(dbName, tableName);
	}
}
