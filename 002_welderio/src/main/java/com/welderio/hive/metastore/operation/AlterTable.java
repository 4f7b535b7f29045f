/*
 * Changes one Hive table in one of two ways, chosen by the constructor through alterTableAction.
 * It can rename the table in place with alter_table. It can also replace the columns: it reads the
 * table's hbase table name, creates and drops a throwaway table with the new definition, then
 * drops the original and creates it again under the same name. Each nested operation opens and
 * closes its own metastore connection.
 */
package com.welderio.hive.metastore.operation;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.util.Date;
import java.util.List;

import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlterTable extends AbsTableOperation {

	private static final Logger logger = LoggerFactory.getLogger(AlterTable.class);

	private static final String ALTER_TABLE_NAME = "AlterTableName";
	private static final String ALTER_TABLE = "AlterTable";

	/**
	 * Holds ALTER_TABLE_NAME or ALTER_TABLE. execute dispatches on it, and any other value does
	 * nothing.
	 */
	private String alterTableAction;

	private String tableName;
	private String dbName;
	private String newTableName;
	private List<String> hiveColumnNameList;
	private List<String> hbaseColumnNameList;
	private List<String> dataTypeList;

	public AlterTable(HiveMetaConnectionBean bean, String dbName, String tableName, String newTableName) {
		logger.debug("AlterTable");
		connectionBean = bean;
		this.dbName = dbName;
		this.tableName = tableName;
		this.newTableName = newTableName;
		alterTableAction = ALTER_TABLE_NAME;
	}

	public AlterTable(HiveMetaConnectionBean bean, String dbName, String tableName, List<String> hiveColumnNameList,
			List<String> hbaseColumnNameList, List<String> datatypeList) {
		logger.debug("AlterTable");
		connectionBean = bean;
		this.dbName = dbName;
		this.tableName = tableName;
		this.hiveColumnNameList = hiveColumnNameList;
		this.hbaseColumnNameList = hbaseColumnNameList;
		this.dataTypeList = datatypeList;
		alterTableAction = ALTER_TABLE;
	}

	@Override
	public void execute() throws Exception {
		logger.debug("AlterTable execute");
		try {
			// Only the rename path uses this connection; the rebuild path works through nested
			// operations that connect separately.
			createConnection();
			if (alterTableAction.equals(ALTER_TABLE_NAME)) {
				alterTableName();
			} else if (alterTableAction.equals(ALTER_TABLE)) {
				alterTable();
			}
		} catch (Exception e) {
			// Every failure is rethrown wrapped, with the original exception as its cause.
			throw new Exception(e);
		} finally {
			closeConnection();
		}

	}

	private void alterTableName() throws MetaException, NoSuchObjectException, TException {
		logger.debug("AlterTable alterTableName");
		// Fetches the existing definition so that only the name changes and every other property
		// is kept.
		Table table = client.getTable(dbName, tableName);
		table.setTableName(newTableName);
		client.alter_table(dbName, tableName, table);
	}

	// Rebuilds the table with the new columns: keeps its hbase table, drops it and creates it again
	private void alterTable() throws Exception {
		logger.debug("AlterTable alterTable");
		LoadTableData loadtabledata = new LoadTableData(connectionBean, dbName, tableName);
		loadtabledata.execute();
		// Read after execute, then reused by both CreateTable calls so the rebuilt table points at
		// the same hbase table.
		String hbaseTableName = loadtabledata.getHbaseTableName();

		// The new definition is first tried on a throwaway table, so one that cannot be created
		// fails before the table is dropped.
		String tmpTableName = "HareTmp" + new Date().getTime();
		new CreateTable(connectionBean, dbName, hbaseTableName, tmpTableName, hiveColumnNameList,
				hbaseColumnNameList, dataTypeList).execute();
		new DropTable(connectionBean, dbName, tmpTableName).execute();

		// From this drop until the create below succeeds, the table does not exist in the
		// metastore.
		DropTable droptable = new DropTable(connectionBean, dbName, tableName);
		droptable.execute();

		CreateTable createtable = new CreateTable(connectionBean, dbName, hbaseTableName, tableName, hiveColumnNameList,
				hbaseColumnNameList, dataTypeList);
		createtable.execute();

	}
}
