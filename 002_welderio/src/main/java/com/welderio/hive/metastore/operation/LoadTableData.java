/*
 * Reads Hive metastore metadata for HBase-backed tables in one of two modes, chosen by which
 * constructor built the instance. The single-table mode pairs each Hive column, by position, with
 * an entry of the table's HBase column mapping and builds several lookup maps from that pairing.
 * The list mode groups the given Hive tables by the HBase table their serde names. execute() opens
 * the inherited metastore connection, runs the chosen mode and always closes the connection, so
 * the getters only hold results after execute() has returned.
 */
package com.welderio.hive.metastore.operation;

import com.welderio.hive.metastore.bean.DataType;
import com.welderio.hive.metastore.bean.MappingTypeBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

public class LoadTableData extends AbsTableOperation {
	private static Log logger = LogFactory.getLog(LoadTableData.class);
	private String hiveTableName;
	private String dbName;
	private List<String> hiveTableList;
	/**
	 * Mode flag set only by the constructors and read by execute(): 1 for one table's columns, 2
	 * for grouping a table list.
	 */
	private int action;

	private String hbaseTableName;
	private List<String> hiveColumnNameList;
	private List<String> hbaseColumnNameList;
	private List<String> dataTypeList;
	private Map<String, String> hiveColumnNameToDataTypeMap;
	private Map<String, Map<String, String>> hiveColumnNameToHBaseHiveDataType;
	private Map<String, Map<String, String>> hiveColumnNameToHBaseJavaDataType;

	/**
	 * Created once per instance, unlike the collections that getAllData recreates on each call.
	 */
	private Map<String, MappingTypeBean> hiveMapping = new LinkedHashMap<String, MappingTypeBean>();
	private Map<String, MappingTypeBean> hBaseMapping = new LinkedHashMap<String, MappingTypeBean>();
	/**
	 * HBase table name mapped to the Hive tables that use it; filled only in mode 2.
	 */
	private Map<String, List<String>> hbaseTblToHiveTblListMap;

	public LoadTableData(HiveMetaConnectionBean bean, String dbName,
			String tableName) {
		logger.debug("LoadTableData");
		this.connectionBean = bean;
		this.hiveTableName = tableName;
		this.dbName = dbName;
		this.action = 1;
	}

	public LoadTableData(HiveMetaConnectionBean bean, String dbName,
			List<String> tableNameList) {
		logger.debug("LoadTableData");
		this.connectionBean = bean;
		this.dbName = dbName;
		this.hiveTableList = tableNameList;
		this.action = 2;
	}

	@Override
	public void execute() throws Exception {
		try {
			createConnection();
			// 1: load a single table's columns, 2: group tables by their HBase table
			switch (action) {
			case 1:
				this.getAllData();
				break;
			case 2:
				this.getMappedHbaseList();
				break;
			default:
				throw new UnsupportedOperationException("not supported");
			}
		} catch (Exception e) {
			// Any failure, including a missing table, reaches the caller wrapped in a plain
			// Exception.
			throw new Exception(e);
		} finally {
			// Runs on success and on failure.
			closeConnection();
		}
	}

	@SuppressWarnings("unchecked")
	private void getAllData() throws Exception {
		logger.debug("LoadTableData getAllData");
		String hiveColumnName = "";
		String datatype = "";

		String hiveHbaseColumnsMapping = "";
		String temp = "";

		hiveColumnNameList = new ArrayList<String>();
		hbaseColumnNameList = new ArrayList<String>();
		dataTypeList = new ArrayList<String>();
		hiveColumnNameToDataTypeMap = new LinkedHashMap<String, String>();

		hiveColumnNameToHBaseHiveDataType = new LinkedHashMap<String, Map<String, String>>();
		hiveColumnNameToHBaseJavaDataType = new LinkedHashMap<String, Map<String, String>>();

		List<String> tableNames = client.getAllTables(dbName);
		if (tableNames.contains(hiveTableName)) {
			Table table = client.getTable(dbName, hiveTableName);
			StorageDescriptor storageDescriptor = table.getSd();
			SerDeInfo serdeInfo = storageDescriptor.getSerdeInfo();
			Map<String, String> serdMaps = serdeInfo.getParameters();
			for (Map.Entry<String, String> set : serdMaps.entrySet()) {
				temp = set.getKey();
				// The serde-parameter keys come from the inherited operation class.
				if (temp.equals(hbaseSerdeKeyHbaseTableName)) {
					this.hbaseTableName = set.getValue();
				} else if (temp
						.equals(hbaseSerdeKeyHbaseColumnsMapping)) {
					hiveHbaseColumnsMapping = set.getValue();
				}
			}
			// A table-level HBase table name, when present, replaces the one read from the serde
			// parameters.
			Map<String, String> tableParameters = table.getParameters();
			if (tableParameters
					.containsKey(hbaseSerdeKeyHbaseTableName)) {
				hbaseTableName = tableParameters.get(
						hbaseSerdeKeyHbaseTableName)
						.toString();
			}
			// Entries are kept as written, without trimming, and pair with Hive columns by
			// position: mapping ":key,cf:a" with columns id and a pairs id with ":key" and a with
			// "cf:a".
			String[] columnsMapping = hiveHbaseColumnsMapping.split(",");
			for (int i = 0; i < columnsMapping.length; i++) {
				this.hbaseColumnNameList.add(columnsMapping[i]);
			}
			List<FieldSchema> fieldSchemas = storageDescriptor.getCols();
			FieldSchema fieldSchema;
			for (int i = 0; i < fieldSchemas.size(); i++) {
				fieldSchema = fieldSchemas.get(i);
				hiveColumnName = fieldSchema.getName();
				datatype = fieldSchema.getType();
				this.hiveColumnNameList.add(hiveColumnName);
				this.dataTypeList.add(datatype);
			}
			this.compositeMeta(hiveColumnNameList, hbaseColumnNameList,
					dataTypeList);
		}

	}

	/**
	 * Needs the three lists to have equal size, since item i of each describes the same column.
	 * Each column gets one single-entry map from HBase column to Hive type, one from HBase column
	 * to Java type, and a bean in each direction. A repeated Hive or HBase column name replaces
	 * the earlier entry in the map keyed by that name.
	 */
	private void compositeMeta(List<String> hiveColumnNameList,
			List<String> hbaseColumnNameList, List<String> dataTypeList)
			throws Exception {
		logger.debug("LoadTableData compositeMeta");
		if (hiveColumnNameList.size() != hbaseColumnNameList.size()
				|| hiveColumnNameList.size() != dataTypeList.size()
				|| dataTypeList.size() != hbaseColumnNameList.size()) {
			throw new Exception("Hive column and hbase column map error");
		}
		// Example: Hive columns id, a with types int, string and mapping :key, cf:a give
		// hiveMapping id to (":key", int) and hBaseMapping "cf:a" to (a, string).
		for (int i = 0; i < dataTypeList.size(); i++) {
			hiveColumnNameToDataTypeMap.put(hiveColumnNameList.get(i),
					dataTypeList.get(i));

			Map<String, String> tempHbaseInfoHiveDatatype = new HashMap<String, String>();
			tempHbaseInfoHiveDatatype.put(hbaseColumnNameList.get(i),
					dataTypeList.get(i));
			hiveColumnNameToHBaseHiveDataType.put(hiveColumnNameList.get(i),
					tempHbaseInfoHiveDatatype);

			Map<String, String> tempHbaseInfoJavaDataType = new HashMap<String, String>();
			tempHbaseInfoJavaDataType.put(hbaseColumnNameList.get(i),
					DataType.getJavaType(dataTypeList.get(i)));
			hiveColumnNameToHBaseJavaDataType.put(hiveColumnNameList.get(i),
					tempHbaseInfoJavaDataType);

			MappingTypeBean tempTypeBean = new MappingTypeBean();
			tempTypeBean.setName(hbaseColumnNameList.get(i));
			tempTypeBean.setType(dataTypeList.get(i));
			this.hiveMapping.put(hiveColumnNameList.get(i), tempTypeBean);
			tempTypeBean = new MappingTypeBean();
			tempTypeBean.setName(hiveColumnNameList.get(i));
			tempTypeBean.setType(dataTypeList.get(i));
			this.hBaseMapping.put(hbaseColumnNameList.get(i), tempTypeBean);

		}
	}

	/**
	 * Only serde parameters are read here, not table parameters. Example: t1 and t2 on hb1 and t3
	 * on hb2 give hb1 to [t1, t2] and hb2 to [t3]. A name in the list that is not a table makes
	 * getTable throw.
	 */
	private void getMappedHbaseList() throws MetaException,
			NoSuchObjectException, TException {
		logger.debug("LoadTableData getMappedHbaseList");
		String hbaseTableName = "";
		String hiveTableName = "";
		String temp = "";
		// A HashMap, so the HBase keys come back in no set order; each list keeps the input order
		// of its Hive tables.
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<String> list = null;
		for (int i = 0; i < hiveTableList.size(); i++) {
			hiveTableName = hiveTableList.get(i);
			Table table = client.getTable(dbName, hiveTableName);
			StorageDescriptor storageDescriptor = table.getSd();
			SerDeInfo serdeInfo = storageDescriptor.getSerdeInfo();
			Map<String, String> serdMaps = serdeInfo.getParameters();
			for (Map.Entry<String, String> set : serdMaps.entrySet()) {
				temp = set.getKey();
				if (temp.equals(hbaseSerdeKeyHbaseTableName)) {
					hbaseTableName = set.getValue();
				}
			}
			if (!map.containsKey(hbaseTableName)) {
				list = new ArrayList<String>();
				list.add(hiveTableName);
				map.put(hbaseTableName, list);
			} else {
				list = map.get(hbaseTableName);
				list.add(hiveTableName);
				map.put(hbaseTableName, list);
			}
			hiveTableName = "";
			// Reset so a table without the serde key is not grouped under the previous table's
			// HBase name.
			hbaseTableName = "";
		}
		this.hbaseTblToHiveTblListMap = map;
	}

	/**
	 * Stays null when the list constructor was used.
	 */
	public String getHiveTableName() {
		return hiveTableName;
	}

	public String getDbName() {
		return dbName;
	}

	public List<String> getHiveColumnNameList() {
		return hiveColumnNameList;
	}

	public List<String> getHbaseColumnNameList() {
		return hbaseColumnNameList;
	}

	public List<String> getDataTypeList() {
		return dataTypeList;
	}

	public Map<String, String> getHiveColumnNameToDataTypeMap() {
		return hiveColumnNameToDataTypeMap;
	}

	public String getHbaseTableName() {
		return hbaseTableName;
	}

	public Map<String, Map<String, String>> getHiveColumnNameToHBaseHiveDataType() {
		return hiveColumnNameToHBaseHiveDataType;
	}

	public Map<String, Map<String, String>> getHiveColumnNameToHBaseJavaDataType() {
		return hiveColumnNameToHBaseJavaDataType;
	}

	public Map<String, MappingTypeBean> getHiveMapping() {
		return hiveMapping;
	}

	public Map<String, MappingTypeBean> getHBaseMapping() {
		return hBaseMapping;
	}

	public Map<String, List<String>> getHbaseTblToHiveTblListMap() {
		return hbaseTblToHiveTblListMap;
	}

}
