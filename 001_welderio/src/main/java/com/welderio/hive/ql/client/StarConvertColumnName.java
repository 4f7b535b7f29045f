/*
 * Replaces each * entry in the criteria's result columns with concrete column beans for the first
 * table named in the criteria. When the criteria marks a Hive table, the columns come from the
 * Hive column mapping. Otherwise they come from stored HBase metadata when checkHBaseMetaExist
 * finds it, or else from the cells of one sampled row. Both HBase paths also store a
 * column-to-type map for the table on the criteria through setMetaDataType. The list returned is
 * the one obtained from getResultColumns, edited in place.
 */
package com.welderio.hive.ql.client;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hbase.hive.coprocessor.datafilter.FilterCoprocessor;
import com.welderio.hbase.hive.coprocessor.datafilter.OperatorTokenBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Add the wildcard * is mapping column name
 *
 */
public class StarConvertColumnName {
	private static final Logger LOG = LoggerFactory.getLogger(StarConvertColumnName.class);
	private MetaDataAdapter metaDataAdapter;
	private CriteriaBean criteria;

	public StarConvertColumnName(MetaDataAdapter metaDataAdapter , CriteriaBean criteria) {
		this.metaDataAdapter = metaDataAdapter;
		this.criteria = criteria;
	}
	
	/**
	 * Get result column name
	 * @param configuration
	 * @return List<ColumnBean>
	 */
	public List<ColumnBean> getResultColumnNameBean(Configuration configuration){
		// Only the first table in the criteria is used; any others are ignored.
		String tableName = criteria.getTableName().get(0).getTableName();
		LOG.info("Select Star table name "+tableName);

		HTable ht = null;
		ResultScanner rs = null;
		try{
		    boolean isHiveTable = criteria.getIsHiveTable();
	        List<ColumnBean> resultColumnBeanList = criteria.getResultColumns();
	        List<ColumnBean> destColumnBeanList = new ArrayList<ColumnBean>();

			// getHiveColumnName is only reached for a Hive table, since it reads the adapter's
			// mappingBean; it builds a new map on each call.
			if(isHiveTable && metaDataAdapter.getHiveColumnName() != null &&  metaDataAdapter.getHiveColumnName().size() > 0 )
			{
				for (Map.Entry<String, String> entry : metaDataAdapter.getHiveColumnName().entrySet()) {
					ColumnBean columnBean = new ColumnBean();
					List<String> columnNameList  = new ArrayList<String>();
					columnNameList.add(entry.getKey());
					columnBean.setColumnName(columnNameList);
					// Hive columns get their own name as alias; the HBase paths below set no
					// alias.
					columnBean.setAliasName(entry.getKey());
					destColumnBeanList.add(columnBean);
				}				
			}else{
	
				/**
				 * Check HBase Metadata exist. If is true read HBase metadata as destination ColumnBeanList, 
				 * otherwise will read HBase meta by scan a row.
				 */
			    if(HBaseUtil.checkHBaseMetaExist(configuration, tableName)){
			    	
			    	Map<String,Map<String,String>> columnNameMap ;
			    	Map<String,Map<String,Map<String,String>>> metaDataType;
			    	
			    	// Metadata already attached to the criteria is reused instead of being loaded
			    	// again through HBaseUtil.
			    	if(null != criteria.getMetaDataType() && !criteria.getMetaDataType().isEmpty()){
						metaDataType = criteria.getMetaDataType();
						columnNameMap = metaDataType.get(tableName);
					}else{
						columnNameMap= HBaseUtil.getHBaseMeta(configuration, tableName);
						metaDataType = new LinkedHashMap<String,Map<String,Map<String,String>>>();
						metaDataType.put(criteria.getTableName().get(0).getTableName(), columnNameMap);
					}
	
			        // Each inner map from getHBaseMeta holds one entry, so this adds one bean per
			        // column, with ":key" first.
			        for(Iterator<Map.Entry<String, Map<String,String>>> iterator = columnNameMap.entrySet().iterator(); iterator.hasNext(); ) {
			        	Map.Entry<String, Map<String,String>> columnEntry = iterator.next();
			        	for (Map.Entry<String, String> entry : columnEntry.getValue().entrySet()) {
							ColumnBean columnBean = new ColumnBean();
							List<String> columnNameList  = new ArrayList<String>();
							columnNameList.add(entry.getKey());
							columnBean.setColumnName(columnNameList);
							destColumnBeanList.add(columnBean);
						}
			        }
	
					// The table's entry is written again before the map is set, so the criteria
					// ends up holding this table's columns.
					metaDataType.put(tableName, columnNameMap);
					criteria.setMetaDataType(metaDataType);
			    }else{ 
			    	// Without stored metadata, the columns are inferred from the data, and every
			    	// column is typed as the String class name.
			    	ht = new HTable(configuration,tableName);
					Scan scan = new Scan();
					List<?> whereCoditionList = criteria.getWhereCoditions();	
					rs = ht.getScanner(scan);
					Result r = null;
					Map<String,Map<String,String>> hbaseMetaType = new LinkedHashMap<String,Map<String,String>>();
					// Built fresh here, so metadata already on the criteria is replaced by a map
					// holding only this table.
					Map<String,Map<String,Map<String,String>>> metaDataType = new LinkedHashMap<String,Map<String,Map<String,String>>>();
					Map<String, String> columnQualifier = new LinkedHashMap<String, String>();
					ColumnBean columnBean = new ColumnBean();
					List<String> columnNameList  = new ArrayList<String>();
					columnNameList.add(":key");
					columnBean.setColumnName(columnNameList);
					columnQualifier.put(":key", String.class.getName());
					hbaseMetaType.put(":key",columnQualifier);
					// The row key column is always listed first, even when no row is found.
					destColumnBeanList.add(columnBean);
					// With no where conditions only the first row's cells count. Columns absent
					// from that row are not listed, and an empty table yields only ":key".
					if(whereCoditionList.size() == 0){
						if((r = rs.next()) != null){
		
							for(KeyValue cellValue : r.raw()){
								Map<String, String> columnQualifierCellValue = new LinkedHashMap<String, String>();
								ColumnBean columnBeanCellValue = new ColumnBean();
								List<String> columnNameListCellValue  = new ArrayList<String>();
								// Column names are decoded from the cell's family and qualifier
								// bytes with Bytes.toString and joined by a colon.
								columnNameListCellValue.add(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()));
								columnBeanCellValue.setColumnName(columnNameListCellValue);
								columnQualifierCellValue.put(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()), String.class.getName());
								hbaseMetaType.put(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()), columnQualifierCellValue);
								destColumnBeanList.add(columnBeanCellValue);
							}
						}
					}else{
						// scan until the first row that matches the where condition
						boolean notFound = true;
						while(((r = rs.next()) != null) && notFound){
				   			// listCells gives the row's cells, which serve both as the filter
				   			// input and as the source of column names.
				   			List<Cell> cells = r.listCells();
				   			FilterCoprocessor filterCoprocessor = new FilterCoprocessor();
							List<String> whereCoditionRequiredColumns = criteria.getWhereCoditionRequiredColumns();
							List<List<String>> whereConditionFilter = criteria.getWhereConditionFilter();
							// The filter receives a type map for this row alone: ":key" plus each
							// cell's "family:qualifier", all typed as String.
							Map<String,String> columnQualifierCellValue = new HashMap<String, String>();
							Map<String,Map<String,String>> metaDataTypeCellValue = new HashMap<String,Map<String,String>>();
							columnQualifierCellValue.put(":key", String.class.getName());
							metaDataTypeCellValue.put(":key", columnQualifierCellValue);
							for(Cell cellValue : cells){
								Map<String,String> columnQualifierCellValueLoop = new HashMap<String, String>();
								columnQualifierCellValueLoop.put(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()), String.class.getName());
								metaDataTypeCellValue.put(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()), columnQualifierCellValueLoop);
					   		}
							// Rows the filter rejects add nothing; if no row passes, the columns
							// stay at ":key" alone.
							if(filterCoprocessor.getResult(cells, whereCoditionRequiredColumns,
									whereConditionFilter, metaDataTypeCellValue, new OperatorTokenBean(ResolveSymbolConstant.getRelationalToken(),ResolveSymbolConstant.getLogicalToken(),ResolveSymbolConstant.getOperatorToken()))){
								for(Cell cellValue : cells){
									Map<String, String> columnQualifierCellValueNew = new LinkedHashMap<String, String>();
									ColumnBean columnBeanCellValue = new ColumnBean();
									List<String> columnNameListCellValue  = new ArrayList<String>();
									columnNameListCellValue.add(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()));
									columnBeanCellValue.setColumnName(columnNameListCellValue);
									columnQualifierCellValueNew.put(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()), String.class.getName());
									hbaseMetaType.put(Bytes.toString(cellValue.getFamily())+":"+Bytes.toString(cellValue.getQualifier()), columnQualifierCellValueNew);
									destColumnBeanList.add(columnBeanCellValue);
								}
								// Stops the loop after the first matching row, so one row decides
								// the column list.
								notFound = false;
							}
						}
					}
		
					metaDataType.put(tableName, hbaseMetaType);
					criteria.setMetaDataType(metaDataType);
			    }
			}
	
			/**
			 * replace "Select *" to real column name in resultColumnBeanList by 
			 * destColumnBeanList
			 */	    
			for (int i = 0; i < resultColumnBeanList.size(); i++) {
				// A result column whose name list prints as [*], a single * entry, is replaced in
				// place by all the resolved column beans.
				if(resultColumnBeanList.get(i).getColumnName().toString().equals("[*]")){
					resultColumnBeanList.remove(i);
					resultColumnBeanList.addAll(i,destColumnBeanList);
					i=0;
				}
			}
	        return resultColumnBeanList;

		}catch(Exception e){
			// Every failure becomes a RuntimeException. The finally block closes the scanner and
			// table, which are opened only on the row-sampling path.
			throw new RuntimeException(e);
		}finally{
			try {
				 if(rs != null){
					 rs.close();
				 }
				 if(ht != null){
		        	 ht.close();
		         }
		     } catch (Exception e) {
		    	 throw new RuntimeException(e);
		     }
		
		}
	}
}
