/*
 * Turns the per-table column metadata rows loaded by WeldeRioMetaService into maps keyed by ":key"
 * or "family:qualifier", and checks whether such metadata exists. getHBaseMeta maps each column to
 * its own one-entry map of column to stored type. getHBaseMeta4CreateHiveTable builds one flat map
 * of column to the type given by DataType.getSerdeType. Both put the row key ":key" first as a
 * String and skip rows with an empty qualifier, and a load failure is only printed, leaving just
 * the ":key" entry.
 */
package com.welderio.hive.ql.client;

import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbase.metastore.service.WeldeRioMetaService;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hive.metastore.bean.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class HBaseUtil {

	public static Map<String,Map<String,String>> getHBaseMeta(Configuration configuration,String tableName){
		List<RowDataBean> rowDataBeanList = new ArrayList<RowDataBean>();
		// Insertion order is kept, so ":key" comes first and the other columns follow the order of
		// the loaded rows.
		Map<String,Map<String,String>> hbaseMetaType = new LinkedHashMap<String,Map<String,String>>();
		WeldeRioMetaService welderioMs = new WeldeRioMetaService();

		try {
			rowDataBeanList = welderioMs.LoadData(new Connection(configuration),tableName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> columnQualifier = new HashMap<String, String>();
		columnQualifier.put(":key", String.class.getName());
		hbaseMetaType.put(":key", columnQualifier);
		for (RowDataBean rowDataBean : rowDataBeanList) {
			if(!rowDataBean.getQualifier().equals("")){
				Map<String, String> cf = new HashMap<String, String>();			
				// A ":key" row is stored without a family prefix, so it overwrites the default
				// String type while keeping the first position.
				if(":key".equals(rowDataBean.getQualifier())){
					cf.put(rowDataBean.getQualifier(), rowDataBean.getDatatype());
					hbaseMetaType.put(rowDataBean.getQualifier(), cf);
				}else{			
					cf.put(rowDataBean.getColumnFamily() + ":" + rowDataBean.getQualifier(), rowDataBean.getDatatype());
					// For family cf and qualifier name the key is "cf:name", and the inner map
					// holds that same key with the row's type.
					hbaseMetaType.put(rowDataBean.getColumnFamily() + ":" + rowDataBean.getQualifier(), cf);
				}		
			}
		}
		
		return hbaseMetaType;
	}
	
	public static Map<String,String> getHBaseMeta4CreateHiveTable(Configuration configuration,String tableName){
		return getHBaseMeta4CreateHiveTable(configuration, tableName, new WeldeRioMetaService());
	}
	
	public static Map<String,String> getHBaseMeta4CreateHiveTable(Configuration configuration,String tableName,WeldeRioMetaService welderioMs){
		List<RowDataBean> rowDataBeanList = new ArrayList<RowDataBean>();
		try {
			rowDataBeanList = welderioMs.LoadData(new Connection(configuration),tableName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> columnQualifier = new LinkedHashMap<String, String>();
		columnQualifier.put(":key", DataType.getSerdeType(String.class.getName()));
		for (RowDataBean rowDataBean : rowDataBeanList) {
			if(!rowDataBean.getQualifier().equals("")){
				if(":key".equals(rowDataBean.getQualifier())){
					columnQualifier.put(rowDataBean.getQualifier(), DataType.getSerdeType(rowDataBean.getDatatype()));
				}else{			
					columnQualifier.put(rowDataBean.getColumnFamily() + ":" + rowDataBean.getQualifier(), DataType.getSerdeType(rowDataBean.getDatatype()));
				}		
			}
		}
		return columnQualifier;
	}
	
	/**
	 * Returns true only when the metadata table exists and holds data for tableName; an exception
	 * in either lookup counts as false.
	 */
	public static boolean checkHBaseMetaExist(Configuration configuration,String tableName){
	    boolean hBaseMetaTableExist = false;
		WeldeRioMetaService welderioMs = new WeldeRioMetaService();		
		try {
			hBaseMetaTableExist =  welderioMs.IsHBaseMetaTableExist(new Connection(configuration));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!hBaseMetaTableExist){
			return false;
		}
		
		// Stays false when the check below fails.
		boolean hTableDataExist = false;
		if(hBaseMetaTableExist){
			try {
				hTableDataExist = welderioMs.IsDataExist(new Connection(configuration),tableName);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	
		return hTableDataExist;
	}
	
}
