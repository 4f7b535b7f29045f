/*
 * Wraps one metastore bridge, obtained from a factory in the constructor, with operations on Hive
 * tables that map to HBase tables: describe, rename, create, alter, drop, existence check, listing
 * and column mapping. Every public method sends its calls through that same bridge, logs and
 * rethrows any exception, and closes the bridge in a finally block. Later calls reuse the same
 * bridge object after it has been closed. alterTable calls the public createTable, so on that path
 * the bridge is closed twice.
 */
package com.welderio.hive.metastore.service;

import com.welderio.hive.metastore.bean.DataType;
import com.welderio.hive.metastore.bean.MappingTypeBean;
import com.welderio.hive.metastore.bean.TableBean;
import com.welderio.hive.metastore.bean.TableMetaBean;
import com.welderio.hive.metastore.bridge.MetaStoreBridge;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.factory.MetaStoreBridgeFactory;
import com.welderio.hive.metastore.util.MetaStoreUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HiveMetaStoreService {

	private static Log LOG = LogFactory.getLog(HiveMetaStoreService.class.getName());
	
	/**
	 * Created once per service and shared by every method; each method closes it when done but
	 * never replaces it.
	 */
	private MetaStoreBridge metaStoreBridge;
	/**
	 * Kept for createTable, which reads the embed path from it on Windows.
	 */
	private HiveMetaConnectionBean connectionBean;

	public HiveMetaStoreService(HiveMetaConnectionBean connectionBean) throws Exception {
		this.connectionBean = connectionBean;

			// A factory failure is logged and rethrown, so no service object exists without a
			// bridge.
			try {
				metaStoreBridge = MetaStoreBridgeFactory.getMetaStoreBridger(this.connectionBean);
			} catch (Exception e) {
				LOG.error("Create Hive Meta Store Client failed: " + e.getMessage());
				throw e;
			}
		}
	

	/**
	 * Describe specific Hive table
	 * 
	 * @param hiveTableName
	 * @return TableBean
	 * @throws Exception
	 */
	public TableBean describeTable(String hiveTableName) throws Exception {

		try {
			return metaStoreBridge.describeTable(hiveTableName);
		} catch (Exception e) {
			LOG.error("Describe Table[" + hiveTableName + "] failed: "
					+ e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}
	}

	/**
	 * Alter specific Hive table name
	 * 
	 * @param beforeHiveTableName
	 * @param afterHiveTableName
	 * @throws Exception
	 */
	public void alterTableName(String beforeHiveTableName,
			String afterHiveTableName) throws Exception {
		try {
			metaStoreBridge.alterTableName(beforeHiveTableName,
					afterHiveTableName);
		} catch (Exception e) {
			LOG.error("Alter Hive Table Name[" + beforeHiveTableName
					+ "] failed: " + e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}
	}

	/**
	 * Alter Column name and data type of specific Hive table
	 * 
	 * @param hiveTableName
	 * @param hiveColumnNameList
	 * @param hbaseColumnNameList
	 * @param dataTypeList
	 * @throws Exception
	 */
	public void alterTable(String hiveTableName,
			List<String> hiveColumnNameList, List<String> hbaseColumnNameList,
			List<String> dataTypeList) throws Exception {
		// The current table is read first only to keep its HBase table name; the new column lists
		// replace the old ones entirely.
		try {
			TableBean tableBean = metaStoreBridge.describeTable(hiveTableName);
			
			
			// The new definition is first tried on a throwaway table. If that create fails, the
			// exception leaves before the real table is dropped, so the original survives.
			// The temporary name is made unique only by the current time in milliseconds.
			String hiveTmpTableName = "HareTmp" + new Date().getTime();
			metaStoreBridge.createTable(hiveTmpTableName,
					tableBean.getHbaseTableName(), hiveColumnNameList,
					hbaseColumnNameList, dataTypeList);
			// Only after the trial create succeeds is the real table dropped; from here the old
			// definition is gone and the createTable call below rebuilds the table under the same
			// name.
			metaStoreBridge.dropTable(hiveTmpTableName);
			metaStoreBridge.dropTable(hiveTableName);
			// Goes through the public createTable rather than the bridge, so the Windows warehouse
			// folders are made as well; that call closes the bridge before this method's own
			// finally closes it again.
			createTable(hiveTableName, tableBean.getHbaseTableName(),
					hiveColumnNameList, hbaseColumnNameList, dataTypeList);
		} catch (Exception e) {
			LOG.error("Alter Table[" + hiveTableName + "] failed: "
					+ e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}

	}

	/**
	 * Create Hive table
	 * 
	 * @param hiveTableName
	 * @param hbaseTableName
	 * @param hiveColumnNameList
	 * @param hbaseColumnNameList
	 * @param dataTypeList
	 * @throws Exception
	 */
	public void createTable(String hiveTableName, String hbaseTableName,
			List<String> hiveColumnNameList, List<String> hbaseColumnNameList,
			List<String> dataTypeList) throws Exception {
		try {
			// An os.name such as Windows 10 upper-cases to WINDOWS 10, which contains WINDOW; on
			// any other system no folders are made here.
			String osName = System.getProperty("os.name").toUpperCase();
			String path = "";
			// Folders are made one level at a time because createFolder makes only a single
			// directory: for embed path C:/emb and table t this makes C:/emb/hive, then
			// C:/emb/hive/warehouse/, then C:/emb/hive/warehouse/t.
			if (osName.contains("WINDOW")) {
				path = connectionBean.getEmbedPath() + "/hive";
				MetaStoreUtil.createFolder(path);
				path = connectionBean.getEmbedPath() + "/hive/warehouse/";
				MetaStoreUtil.createFolder(path);
				path = connectionBean.getEmbedPath() + "/hive/warehouse/" + hiveTableName;
				MetaStoreUtil.createFolder(path);
			}
			metaStoreBridge.createTable(hiveTableName, hbaseTableName,
					hiveColumnNameList, hbaseColumnNameList, dataTypeList);

		} catch (Exception e) {
			LOG.error("Alter Table[" + hiveTableName + "] failed: "
					+ e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}

	}

	/**
	 * Drop specific Hive table
	 * 
	 * @param hiveTableName
	 * @throws Exception
	 */
	public void dropTable(String hiveTableName) throws Exception {
		try {
			metaStoreBridge.dropTable(hiveTableName);

		} catch (Exception e) {
			LOG.error("Drop Table[" + hiveTableName + "] failed: "
					+ e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}
	}

	/**
	 * Is specific Hive table exists
	 * 
	 * @param hiveTableName
	 * @return true if the table exists, else return false.
	 * @throws Exception
	 */
	public boolean isTableExists(String hiveTableName) throws Exception {
		// Stays false only if the bridge call throws, in which case the exception is rethrown and
		// this value is never returned.
		boolean isTableExists = false;

		try {
			isTableExists = metaStoreBridge.isTableExists(hiveTableName);

		} catch (Exception e) {
			LOG.error("Check Table[" + hiveTableName + "] Exists failed: "
					+ e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}

		return isTableExists;
	}

	/**
	 * Get All table names of Hive
	 * 
	 * @return A list of Hive table 
	 * @throws Exception
	 */
	public List<String> getAllTableNames() throws Exception {
		try {
			return metaStoreBridge.listHiveTableNames();
		} catch (Exception e) {
			LOG.error("Find all Hive Tables failed: " + e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}

	}
	
	/**
	 * Get All HBase table with their related Hive table maping
	 * 
	 * @return All HBase with their related Hive table maping,<br>
	 * 		 Map<HbaseTable,List<HiveTables>>
	 * @throws Exception
	 */
	public Map<String, List<String>> getHBase2HiveMap() throws Exception {
		Map<String, List<String> > hbaseToHiveTableNameListMap = new HashMap<String, List<String> >();
		String hbaseTbl = "";
		String hiveTbl = "";
		List<String> list = null;

		try {
			List<String> hbaseTableNames = new ArrayList<String>();
			// Each Hive table is described in turn, one bridge call per table, so position i of
			// both lists refers to the same Hive table.
			List<String> hiveTableNames = metaStoreBridge.listHiveTableNames();
			for (int i = 0; i < hiveTableNames.size(); i++) {
				TableBean table = metaStoreBridge
						.describeTable(hiveTableNames.get(i));
				hbaseTableNames.add(i, table.getHbaseTableName());
			}

			if (hbaseTableNames.size() != hiveTableNames.size()) {
				throw new Exception(
						"The size of hbaseTableNameList and hiveTableNameList should be same.");
			}
			// Groups Hive names under their HBase table, keeping listing order inside each group:
			// Hive tables a and b both on HBase table h give h -> [a, b]; no Hive tables give an
			// empty map.
			for (int i = 0; i < hbaseTableNames.size(); i++) {
				hbaseTbl = hbaseTableNames.get(i);
				hiveTbl = hiveTableNames.get(i);
				if (hbaseToHiveTableNameListMap.containsKey(hbaseTbl)) {
					list = hbaseToHiveTableNameListMap.get(hbaseTbl);
					list.add(hiveTbl);
					hbaseToHiveTableNameListMap.put(hbaseTbl, list);
				} else {
					list = new ArrayList<String>();
					list.add(hiveTbl);
					hbaseToHiveTableNameListMap.put(hbaseTbl, list);
				}
			}
		} catch (Exception e) {
			LOG.error("Retrieve HBase to Hive mapping failed: " + e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}

		return hbaseToHiveTableNameListMap;
	}

	/**
	 * Get specific Hive table meta identity
	 * 
	 * @param hiveTableName
	 * @return TableMetaBean
	 * @throws Exception
	 */
	public TableMetaBean getTableMeta(String hiveTableName) throws Exception {
		// All five maps are attached to the result before the lookup, so a missing table still
		// returns a result with empty maps rather than nulls; the loop below fills these same map
		// objects.
		TableMetaBean result = new TableMetaBean();
		Map<String, String> hiveColumnNameToDataTypeMap = new LinkedHashMap<>();
		Map<String, Map<String, String>> hiveColumnNameToHBaseHiveDataType = new LinkedHashMap<>();
		Map<String, Map<String, String>> hiveColumnNameToHBaseJavaDataType = new LinkedHashMap<>();
		
		Map<String, MappingTypeBean> hiveMapping = new LinkedHashMap<>();
		Map<String, MappingTypeBean> hBaseMapping = new LinkedHashMap<>();
		
		result.setHiveMapping(hiveMapping);
		result.sethBaseMapping(hBaseMapping);
		result.setHiveColumnNameToDataTypeMap(hiveColumnNameToDataTypeMap);
		result.setHiveColumnNameToHBaseHiveDataType(hiveColumnNameToHBaseHiveDataType);
		result.setHiveColumnNameToHBaseJavaDataType(hiveColumnNameToHBaseJavaDataType);
		try {
			// A missing table is not an error: the early return skips the describe, and the
			// finally block still closes the bridge.
			if (!metaStoreBridge.isTableExists(hiveTableName)) {
				return result;
			}

			TableBean tableBean = metaStoreBridge.describeTable(hiveTableName);
			result.setHbaseTableName(tableBean.getHbaseTableName());
			result.setHiveColumnNames(tableBean.getHiveColumnNames());
	
			// The three per-column lists must be the same length, because index i pairs a Hive
			// column, its HBase column and its type.
			if (tableBean.getHiveColumnNames().size() != tableBean
					.getHbaseColumnNames().size()
					|| tableBean.getHiveColumnNames().size() != tableBean
							.getDataTypes().size()
					|| tableBean.getDataTypes().size() != tableBean
							.getHbaseColumnNames().size()) {

				throw new Exception("Hive column and hbase column map error");
			}

			// For Hive column id on HBase column cf:id with type int, one pass gives id -> int, id
			// -> {cf:id -> int}, id -> {cf:id -> DataType.getJavaType("int")}, Hive mapping id ->
			// (cf:id, int) and HBase mapping cf:id -> (id, int). If two columns shared a Hive
			// name, the later index would overwrite the earlier value while keeping its first
			// position in the LinkedHashMap.
			for (int i = 0; i < tableBean.getDataTypes().size(); i++) {
				hiveColumnNameToDataTypeMap.put(tableBean.getHiveColumnNames().get(i), tableBean.getDataTypes().get(i));

				// Each inner map holds exactly one entry, the HBase column paired with this Hive
				// column.
				Map<String, String> tempHbaseInfoHiveDatatype = new HashMap<String, String>();
				tempHbaseInfoHiveDatatype.put(tableBean.getHbaseColumnNames().get(i), tableBean.getDataTypes().get(i));				
				hiveColumnNameToHBaseHiveDataType.put(tableBean.getHiveColumnNames().get(i), tempHbaseInfoHiveDatatype);

				Map<String, String> tempHbaseInfoJavaDataType = new HashMap<String, String>();
				tempHbaseInfoJavaDataType.put(tableBean.getHbaseColumnNames().get(i), DataType.getJavaType(tableBean.getDataTypes().get(i)));								
				hiveColumnNameToHBaseJavaDataType.put(tableBean.getHiveColumnNames().get(i), tempHbaseInfoJavaDataType);								


				MappingTypeBean tempTypeBean = new MappingTypeBean();
				tempTypeBean.setName(tableBean.getHbaseColumnNames().get(i));
				tempTypeBean.setType(tableBean.getDataTypes().get(i));
				hiveMapping.put(tableBean.getHiveColumnNames().get(i),tempTypeBean);

				// A new bean is needed here, otherwise the HBase-side entry would be the same
				// object as the Hive-side one and setting its name would change both.
				tempTypeBean = new MappingTypeBean();
				tempTypeBean.setName(tableBean.getHiveColumnNames().get(i));
				tempTypeBean.setType(tableBean.getDataTypes().get(i));
				hBaseMapping.put(tableBean.getHbaseColumnNames().get(i),tempTypeBean);
			}
		} catch (Exception e) {
			LOG.error("Get Table Meta failed: " + e.getMessage());
			throw e;
		} finally {
			metaStoreBridge.close();
		}

		return result;
	}

}
