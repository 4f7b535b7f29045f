/*
 * Reads Hive table metadata through HiveMetaStoreService, using connection settings derived from
 * the Configuration, and exposes it as MappingBean objects and column maps. execute loads one
 * table and replaces mappingBean and hbaseMetaType with that table's data. As a result,
 * getHiveColumnName and the single-table getters reflect the last table executed and need execute
 * to have run. The multi-table methods call execute per name and collect the results keyed by
 * HBase table name. hiveToHbaseTableMap and mutiMappingBean keep growing across calls, while
 * mutiTableMeta is replaced at the start of each multi-table call.
 */
package com.welderio.hive.ql.client;

import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.metastore.bean.MappingBean;
import com.welderio.hive.metastore.bean.MappingTypeBean;
import com.welderio.hive.metastore.bean.TableMetaBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.service.HiveMetaStoreService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;

public class MetaDataAdapter {
	private Configuration configuration;
	private HiveMetaConnectionBean hiveMetaConnection;
	private MappingBean mappingBean;
	private Map<String,MappingBean> mutiMappingBean = new LinkedHashMap<String,MappingBean>();
	private Map<String,Map<String,String>> hbaseMetaType = new LinkedHashMap<String,Map<String,String>>();
	/**
	 * Null until one of the multi-table methods runs; maps each HBase table name to that table's
	 * column map.
	 */
	private Map<String,Map<String,Map<String,String>>> mutiTableMeta;
	private Map<String,String> hiveToHbaseTableMap = new LinkedHashMap<String,String>();
	
	public Map<String, MappingBean> getMutiMappingBean() {
		return mutiMappingBean;
	}
	public MappingBean getMappingBean() {
		return mappingBean;
	}
	public Map<String, Map<String, String>> getHBaseMetaType() {
		return hbaseMetaType;
	}
	public Map<String, Map<String, Map<String, String>>> getMutiTableMeta() {
		return mutiTableMeta;
	}
	public Map<String, String> getHiveToHbaseTableMap() {
		return hiveToHbaseTableMap;
	}
	public MetaDataAdapter(Configuration conf){
		this.configuration = conf;
		hiveMetaConnection = HiveMetaConnectionBean.convertFromConfiguration(conf);
	}
	
	public void execute(String tableName) throws Exception {		
		HiveMetaStoreService metaService = new HiveMetaStoreService(hiveMetaConnection);		
		TableMetaBean tableMeta = metaService.getTableMeta(tableName);

		mappingBean = new MappingBean();
		mappingBean.setHiveTableName(tableName); 
		mappingBean.setHTableName(tableMeta.getHbaseTableName());
		mappingBean.setHiveMapping(tableMeta.getHiveMapping());
		mappingBean.setHBaseMapping(tableMeta.gethBaseMapping());
		mappingBean.setHiveColumnNameToHBase(tableMeta.getHiveColumnNameToHBaseJavaDataType());
		// hbaseMetaType now refers to whatever map the mapping returns, replacing any map set
		// before the call.
		hbaseMetaType = mappingBean.getHiveColumnNameToHBase();
	}
	
	public void executeMutiTableMetaByName(Set<String> tableNames) throws Exception {		
		mutiTableMeta = new LinkedHashMap<String,Map<String,Map<String,String>>>();
		for (String tableName : tableNames) {
			hbaseMetaType = new LinkedHashMap<String,Map<String,String>>();
			StringBuffer queryTableName= new StringBuffer();						
			// Only the part after the first dot is queried: "sales.orders" becomes "orders", and
			// "a.b.c" becomes "b".
			if(tableName.indexOf(".") == -1){
				queryTableName.append(tableName);
			}else{
				String[] tableSplit = tableName.split("\\.");		
				queryTableName.append(tableSplit[1]);
			}
			execute(queryTableName.toString());
			// Tables without an HBase table name are left out of every collection, though
			// mappingBean still holds them.
			if(mappingBean.getHTableName()!=null){
				hiveToHbaseTableMap.put(queryTableName.toString(), mappingBean.getHTableName());
				// Keyed by HBase table name, so when two Hive tables map to the same HBase table
				// only the later one is kept.
				mutiMappingBean.put(mappingBean.getHTableName(), mappingBean);
				mutiTableMeta.put(mappingBean.getHTableName(), hbaseMetaType);
			}

		}
	}
	
	public void executeMutiTableMeta(List<TableBean> tableBeanList) throws Exception {
		mutiTableMeta = new LinkedHashMap<String,Map<String,Map<String,String>>>();
		for (TableBean tableBean : tableBeanList) {			
			hbaseMetaType = new LinkedHashMap<String,Map<String,String>>();
			execute(tableBean.getTableName());
			if(mappingBean.getHTableName()!=null){
				hiveToHbaseTableMap.put(tableBean.getTableName(), mappingBean.getHTableName());
				mutiMappingBean.put(mappingBean.getHTableName(), mappingBean);
				mutiTableMeta.put(mappingBean.getHTableName(), hbaseMetaType);
			}

		}
	}
	
	public Map<String,String> getHiveColumnName(){
		Map<String,MappingTypeBean> hiveColumnMapping = mappingBean.getHiveMapping();
		Map<String,String> hiveColumnName = new LinkedHashMap<String,String>();
		for (Map.Entry<String, MappingTypeBean> entry : hiveColumnMapping.entrySet()) {
			// Keys keep the Hive mapping's order; each value is the name held by its
			// MappingTypeBean.
			hiveColumnName.put(entry.getKey(), entry.getValue().getName());
		}
		return hiveColumnName;		
	}
	
	public boolean getHiveTableExists(String tableName) throws Exception {		
		HiveMetaStoreService metaService = new HiveMetaStoreService(hiveMetaConnection);
		return metaService.isTableExists(tableName);
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
}
