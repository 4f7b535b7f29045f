/*
 * Registers a Hive table backed by an hbase table. execute opens a connection, creates the
 * warehouse folders first when running on Windows, then builds a Table and submits it through the
 * client. The column names come from hiveColumnNameList and the types from dataTypeList, matched
 * by index. The serde parameters carry the comma-joined hbase column mapping and the hbase table
 * name, and the storage_handler table parameter names HBaseStorageHandler.
 */
package com.welderio.hive.metastore.operation;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseStorageHandler;
import org.apache.hadoop.hive.metastore.api.AlreadyExistsException;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.InvalidObjectException;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateTable extends AbsTableOperation {
	private static final Logger logger = LoggerFactory.getLogger(CreateTable.class);
	private String hiveTableName;
	private String hbaseTableName;
	private String dbName;
	private List<String> hiveColumnNameList;
	private List<String> hbaseColumnNameList;
	private List<String> dataTypeList;

	public CreateTable(HiveMetaConnectionBean bean, String dbName, String hbaseTableName, String hiveTableName,
			List<String> hiveColumnNameList, List<String> hbaseColumnNameList, List<String> dataTypeList) {
		logger.debug("CreateTable");
		this.connectionBean = bean;
		this.dbName = dbName;
		this.hiveTableName = hiveTableName;
		this.hbaseTableName = hbaseTableName;
		this.hiveColumnNameList = hiveColumnNameList;
		this.hbaseColumnNameList = hbaseColumnNameList;
		this.dataTypeList = dataTypeList;
	}

	@Override
	public void execute() throws Exception {
		logger.debug("CreateTable execute");
		try {
			createConnection();
			checkOS();
			createHiveTable();
		} catch (Exception e) {
			// Wraps any failure, including the UnsupportedOperationException raised for empty
			// lists, with the original as its cause.
			throw new Exception(e);
		} finally {
			closeConnection();
		}

	}

	// On Windows the warehouse folders are created beforehand
	private void checkOS() {
		logger.debug("CreateTable checkOS : " + System.getProperty("os.name").toUpperCase());
		String osName = System.getProperty("os.name").toUpperCase();
		
		String path="";
		// Prints the table folder path on every OS, not only on Windows.
		System.out.println(connectionBean.getEmbedPath() + "/hive/warehouse/" + hiveTableName);
		// A substring check, so any os.name containing "WINDOW" (after upper-casing) takes this
		// branch.
		if (osName.contains("WINDOW")) {
			path=connectionBean.getEmbedPath() + "/hive";
			// Parents are created before children because createFolder uses mkdir, which makes
			// only one directory level.
			createFolder(path);
			path=connectionBean.getEmbedPath() + "/hive/warehouse/";
			createFolder(path);
			path=connectionBean.getEmbedPath() + "/hive/warehouse/" + hiveTableName;
			createFolder(path);
		}

	}

	private void createFolder(String path) {
		logger.debug("CreateTable checkOS : " + System.getProperty("os.name").toUpperCase());
		File theDir = new File(path);
		if (!theDir.exists()) {
			// mkdir returns false when the parent is missing or creation fails; in that case
			// nothing is printed and no error is raised.
			boolean result = theDir.mkdir();

			if (result) {
				System.out.println("Folder is created");
			}
		}
	}

	private void createHiveTable() throws AlreadyExistsException, InvalidObjectException, MetaException,
			NoSuchObjectException, TException {
		logger.debug("CreateTable createHiveTable");
		Table table = new Table();
		table.setDbName(this.dbName);
		table.setTableName(hiveTableName);
		List<FieldSchema> cols = new ArrayList<FieldSchema>();
		StorageDescriptor sd = new StorageDescriptor();
		SerDeInfo serdeInfo = new SerDeInfo();
		Map<String, String> parameters = new HashMap<String, String>();

		// All three lists must be non-empty. Their lengths are not compared against each other
		// here.
		if (hbaseColumnNameList.size() == 0 || hiveColumnNameList.size() == 0 || dataTypeList.size() == 0) {
			throw new UnsupportedOperationException("Hive or hbase column count must be bigger than 0");
		} else {
			String temp = "";
			FieldSchema schema = null;
			// The loop runs over dataTypeList. hiveColumnNameList must be at least that long or
			// get throws, and any extra names are ignored. A type the converter does not know is
			// stored as "".
			for (int i = 0; i < dataTypeList.size(); i++) {
				schema = new FieldSchema();
				schema.setName(hiveColumnNameList.get(i));
				schema.setType(convertHiveDataTypeToSerDeDataType(dataTypeList.get(i)));
				cols.add(schema);
			}
			sd.setCols(cols);
			// Joins the mapping with commas, so ["cf:a","cf:b"] becomes "cf:a,cf:b"; a single
			// entry is used as is.
			temp = hbaseColumnNameList.get(0);
			for (int i = 1; i < hbaseColumnNameList.size(); i++) {
				temp = temp + "," + hbaseColumnNameList.get(i);
			}

			parameters.put(hbaseSerdeKeyHbaseColumnsMapping, temp);
			parameters.put(hbaseSerdeKeyHbaseTableName, hbaseTableName);
			serdeInfo.setParameters(parameters);
			serdeInfo.setSerializationLib(HBaseSerDe.class.getName());
			sd.setSerdeInfo(serdeInfo);
			// The same parameters map goes to both the serde info and the storage descriptor, so
			// both hold the mapping and the hbase table name.
			sd.setParameters(parameters);
			table.setSd(sd);
			Map<String, String> param = new HashMap<String, String>();
			param.put("storage_handler", HBaseStorageHandler.class.getName());
			table.setParameters(param);
			
			// Fails if the table already exists or the database is missing; execute wraps that
			// exception.
			client.createTable(table);
		}
	}
}
