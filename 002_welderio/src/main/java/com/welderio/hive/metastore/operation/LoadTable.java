/*
 * Finds the tables of one database that are backed by hbase. execute fills two index-aligned lists
 * with the Hive names and their hbase table names, read from serde parameters or table parameters;
 * tables that have neither are left out. The two getters return null until execute has run. Two
 * helpers turn aligned lists into maps, and hiveTables lists every table name in connectionBean's
 * database over its own connection.
 */
package com.welderio.hive.metastore.operation;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadTable extends AbsTableOperation {
	private static final Logger logger = LoggerFactory.getLogger(LoadTable.class);

	private String dbName;
	private List<String> hiveTableNameList;
	private List<String> hbaseTableNameList;

	public LoadTable(HiveMetaConnectionBean bean, String dbName) {
		logger.debug("LoadTable");
		connectionBean = bean;
		this.dbName = dbName;
	}

	@Override
	public void execute() throws Exception {
		logger.debug("LoadTable execute");
		try {
			createConnection();
			loadAllHiveTable();
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			closeConnection();
		}

	}

	private void loadAllHiveTable() throws NoSuchObjectException, TException {
		logger.debug("LoadTable loadAllHiveTable");
		// Both lists are created fresh on each run, so repeated execute calls do not add to
		// earlier results.
		hbaseTableNameList = new ArrayList<String>();
		hiveTableNameList = new ArrayList<String>();
		// The ".*" pattern matches every table name in dbName.
		List<String> hiveAllTables = client.getTables(dbName, ".*");
		String hiveTableName = "";
		String hbaseTableName = "";
		String temp = "";
		for (int i = 0; i < hiveAllTables.size(); i++) {
			hiveTableName = hiveAllTables.get(i);
			// Reset for each table, so one table's hbase name cannot carry over to the next.
			hbaseTableName = "";
			Table table = client.getTable(dbName, hiveTableName);
			StorageDescriptor storageDescriptor = table.getSd();
			SerDeInfo serdeInfo = storageDescriptor.getSerdeInfo();
			Map<String, String> serdMaps = serdeInfo.getParameters();
			for (Map.Entry<String, String> set : serdMaps.entrySet()) {
				temp = set.getKey();
				if (temp.equals(this.hbaseSerdeKeyHbaseTableName)) {
					hbaseTableName = set.getValue();
					break;
				}
			}
			// A hbase table name in the table parameters takes precedence over the serde one
			Map<String, String> tableParameters = table.getParameters();
			if (tableParameters.containsKey(this.hbaseSerdeKeyHbaseTableName)) {
				hbaseTableName = tableParameters.get(this.hbaseSerdeKeyHbaseTableName).toString();
			}

			// Both lists are appended together, which keeps index i in one list matching index i
			// in the other.
			if (!hbaseTableName.equals("")) {
				hbaseTableNameList.add(hbaseTableName);
				hiveTableNameList.add(hiveTableName);
			}
		}
	}

	/**
	 * Groups Hive tables by hbase table. For example, hbase ["h1","h1","h2"] with hive
	 * ["a","b","c"] gives {h1:[a,b], h2:[c]}. Lists of different sizes throw.
	 */
	public Map<String, List<String>> getHbaseToHiveTblMap(List<String> hbaseTableNameList,
			List<String> hiveTableNameList) throws Exception {
		logger.debug("LoadTable getHbaseToHiveTblMap");
		Map<String, List<String>> hbaseToHiveTableNameListMap = new HashMap<String, List<String>>();
		String hbaseTbl = "";
		String hiveTbl = "";
		List<String> list = null;
		if (hbaseTableNameList.size() != hiveTableNameList.size()) {
			throw new Exception("hbaseTableNameList and hiveTableNameList count should be equal");
		} else {
			for (int i = 0; i < hbaseTableNameList.size(); i++) {
				hbaseTbl = hbaseTableNameList.get(i);
				hiveTbl = hiveTableNameList.get(i);
				if (hbaseToHiveTableNameListMap.containsKey(hbaseTbl)) {
					list = hbaseToHiveTableNameListMap.get(hbaseTbl);
					list.add(hiveTbl);
					// The list has already been changed in place, so this put stores the same
					// reference again.
					hbaseToHiveTableNameListMap.put(hbaseTbl, list);
				} else {
					list = new ArrayList<String>();
					list.add(hiveTbl);
					hbaseToHiveTableNameListMap.put(hbaseTbl, list);
				}

			}
		}

		return hbaseToHiveTableNameListMap;
	}

	/**
	 * Maps each Hive name to its hbase name. A repeated Hive name keeps the last pair: hive
	 * ["a","a"] with hbase ["h1","h2"] gives {a:h2}. Lists of different sizes throw.
	 */
	public Map<String, String> getHiveToHbaseTblMap(List<String> hbaseTableNameList, List<String> hiveTableNameList)
			throws Exception {
		logger.debug("LoadTable getHiveToHbaseTblMap");
		Map<String, String> hiveToHbaseTableNameListMap = new HashMap<String, String>();
		String hbaseTbl = "";
		String hiveTbl = "";

		if (hbaseTableNameList.size() != hiveTableNameList.size()) {
			throw new Exception("The two list size should be equal");
		} else {
			for (int i = 0; i < hiveTableNameList.size(); i++) {
				hbaseTbl = hbaseTableNameList.get(i);
				hiveTbl = hiveTableNameList.get(i);
				hiveToHbaseTableNameListMap.put(hiveTbl, hbaseTbl);
			}
		}

		return hiveToHbaseTableNameListMap;
	}

	/**
	 * Uses the database from connectionBean, not dbName.
	 */
	public List<String> hiveTables() {
		// Opens and closes its own connection, independently of execute, and rethrows any failure
		// as a RuntimeException.
		try {
			createConnection();
			return client.getAllTables(connectionBean.getDbName());
		} catch (Exception e) {
			throw new RuntimeException("Exception:", e);
		} finally {
			closeConnection();
		}
	}

	/**
	 * Null until execute has run; after that it is index-aligned with getHbaseTableNameList.
	 */
	public List<String> getHiveTableNameList() {
		return hiveTableNameList;
	}

	public List<String> getHbaseTableNameList() {
		return hbaseTableNameList;
	}

}
