/*
 * Turns the bridge operations into HiveMetaStoreClient calls against database dbName. createTable
 * builds an external Table whose SerDe parameters carry the HBase column mapping and whose table
 * parameters carry the HBase table name and storage handler, and describeTable reads those same
 * keys back into a TableBean. All calls share the one client that client() builds lazily. Where an
 * abstract signature declares no checked exception, metastore failures are rethrown as
 * RuntimeException.
 */
package com.welderio.hive.metastore.bridge.impl;

import com.welderio.hive.metastore.bean.TableBean;
import com.welderio.hive.metastore.bridge.MetaStoreBridge;
import com.welderio.hive.metastore.util.MetaStoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.hbase.HBaseSerDe;
import org.apache.hadoop.hive.hbase.HBaseStorageHandler;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.hive_metastoreConstants;

/**
 * This bridge reaches the metastore (embedded, through its database, or over thrift) with a
 * HiveMetaStoreClient. The client is opened on first use and again after close.
 */
public class HiveMetaStoreClientBridge extends MetaStoreBridge {

	/**
	 * Written as a table parameter by createTable; describeTable also accepts it from the SerDe
	 * parameters.
	 */
	private static final String HBASE_TABLE_NAME = "hbase.table.name";
	/**
	 * SerDe parameter holding the HBase columns joined by commas, in the same order as the Hive
	 * columns; that order is what pairs them by position.
	 */
	private static final String HBASE_COLUMNS_MAPPING = "hbase.columns.mapping";

	private HiveConf hiveConf;
	private HiveMetaStoreClient client;

	public HiveMetaStoreClientBridge() {
		this(new HiveConf(), "default");
	}

	public HiveMetaStoreClientBridge(HiveConf hiveConf, String dbName) {
		super(dbName);
		this.hiveConf = hiveConf;
	}

	private HiveMetaStoreClient client() throws Exception {
		if (client == null) {
			client = new HiveMetaStoreClient(hiveConf, null);
		}
		return client;
	}

	@Override
	public void createTable(String hiveTableName, String hbaseTableName, List<String> hiveColumnNameList,
			List<String> hbaseColumnNameList, List<String> dataTypeList) throws Exception {
		// The lists are only checked for being empty. A type list shorter than the Hive column
		// list fails with IndexOutOfBoundsException in the loop below, before the metastore is
		// called.
		if (hbaseColumnNameList.isEmpty() || hiveColumnNameList.isEmpty() || dataTypeList.isEmpty()) {
			throw new UnsupportedOperationException("Hive or hbase column count must be bigger than 0");
		}
		List<FieldSchema> cols = new ArrayList<FieldSchema>();
		for (int i = 0; i < hiveColumnNameList.size(); i++) {
			cols.add(new FieldSchema(hiveColumnNameList.get(i),
					MetaStoreUtil.convertHiveDataTypeToSerDeDataType(dataTypeList.get(i)), null));
		}
		StringBuilder mapping = new StringBuilder();
		for (String hbaseColumnName : hbaseColumnNameList) {
			// Joins with no leading comma, so [:key, cf:name, cf:age] becomes
			// ":key,cf:name,cf:age".
			mapping.append(mapping.length() == 0 ? "" : ",").append(hbaseColumnName);
		}
		Map<String, String> serdeParameters = new HashMap<String, String>();
		serdeParameters.put(HBASE_COLUMNS_MAPPING, mapping.toString());
		serdeParameters.put("serialization.format", "1");
		SerDeInfo serdeInfo = new SerDeInfo(null, HBaseSerDe.class.getName(), serdeParameters);

		StorageDescriptor sd = new StorageDescriptor();
		sd.setCols(cols);
		sd.setSerdeInfo(serdeInfo);
		sd.setParameters(new HashMap<String, String>());

		Table table = new Table();
		table.setDbName(dbName);
		table.setTableName(hiveTableName);
		// The table is external both by its type and by the EXTERNAL parameter, so dropping it in
		// Hive removes only the metastore records and leaves the HBase table.
		table.setTableType(TableType.EXTERNAL_TABLE.toString());
		table.setSd(sd);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("EXTERNAL", "TRUE");
		parameters.put(HBASE_TABLE_NAME, hbaseTableName);
		// Naming the storage handler is what makes Hive read and write this table through HBase
		// instead of files.
		parameters.put(hive_metastoreConstants.META_TABLE_STORAGE, HBaseStorageHandler.class.getName());
		table.setParameters(parameters);
		client().createTable(table);
	}

	@Override
	public void alterTableName(String beforeTableName, String afterTableName) throws Exception {
		// The fetched Table keeps all its parameters, so only the name changes and the HBase table
		// name and column mapping carry over; the old name tells alter_table which record to
		// replace.
		Table table = client().getTable(dbName, beforeTableName);
		table.setTableName(afterTableName);
		client().alter_table(dbName, beforeTableName, table);
	}

	@Override
	public void dropTable(String tableName) {
		try {
			client().dropTable(dbName, tableName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public TableBean describeTable(String tableName) {
		try {
			Table table = client().getTable(dbName, tableName);
			TableBean tableBean = new TableBean();
			Map<String, String> serdeParameters = table.getSd().getSerdeInfo().getParameters();
			String mapping = serdeParameters.get(HBASE_COLUMNS_MAPPING);
			// As with HiveServer2Bridge, a table that is not HBase-backed comes back empty.
			if (mapping == null) {
				return tableBean;
			}
			// A table-level HBase table name overrides the one from the SerDe parameters, and
			// without either Hive uses the Hive table name.
			String hbaseTableName = table.getParameters().get(HBASE_TABLE_NAME);
			if (hbaseTableName == null) {
				hbaseTableName = serdeParameters.get(HBASE_TABLE_NAME);
			}
			tableBean.setHbaseTableName(hbaseTableName == null ? table.getTableName() : hbaseTableName);
			// Split on commas and trimmed, so ":key, cf:name" gives ":key" and "cf:name". The Hive
			// columns are read in their stored order, so for a table made by createTable, index i
			// in both lists names the same column.
			for (String hbaseColumnName : mapping.split(",")) {
				tableBean.getHbaseColumnNames().add(hbaseColumnName.trim());
			}
			for (FieldSchema fieldSchema : table.getSd().getCols()) {
				tableBean.getHiveColumnNames().add(fieldSchema.getName());
				tableBean.getDataTypes().add(fieldSchema.getType());
			}
			return tableBean;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isTableExists(String tableName) {
		try {
			return client().tableExists(dbName, tableName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<String> listHiveTableNames() {
		try {
			return client().getAllTables(dbName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// A second close does nothing because of the null check.
		if (client != null) {
			client.close();
			client = null;
		}
	}
}
