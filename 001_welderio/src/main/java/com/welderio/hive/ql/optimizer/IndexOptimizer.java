/*
 * Decides for each query's criteria whether the table's Solr index can narrow the HBase read, and
 * if so asks the index for matching document ids grouped by HBase region. execute reads the
 * indexed columns from the task queue metadata and skips tables whose filters hold OR or that have
 * no where conditions. It then rewrites equality tests on indexed columns into 1 = 1, first in the
 * where token list and then in the filter lists. The filter rewrite keeps the original tests in a
 * shared field, which mapDocIdsToRegions turns into an AND-ed Solr query once execute has opened
 * the Solr connection.
 */
package com.welderio.hive.ql.optimizer;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hbase.metastore.service.WeldeRioTaskQueueService;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.service.IndexService;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryOperator;
import com.welderio.index.solr.query.QueryParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;

public class IndexOptimizer {
	private static final Log LOG = LogFactory.getLog(IndexOptimizer.class);

	private List<CriteriaBean> criteriaBeans;
	private Configuration configuration;
	/**
	 * Set in execute just before mapDocIdsToRegions reads it, so that call needs this assignment
	 * first.
	 */
	private IndexConnectionInfo conInfo;
	/**
	 * Filled by rewriteWhereConditionFilter and read by mapDocIdsToRegions; execute resets it per
	 * criteria bean, so both calls must run for the same bean before the next reset.
	 */
	private List<List<String>> indexConditions;

	
	public IndexOptimizer(List<CriteriaBean> criteriaBeans, Configuration configuration) {
		this.criteriaBeans = criteriaBeans;
		this.configuration = configuration;
	}

	public void execute() {		
		LOG.debug("IndexOptimizer execute");
		String tableName = "";
		
		String solrQuorum = configuration.get("solr.index.zookeeper.hosts");
		
		Connection connection = new Connection(configuration);
		List<String> indexColumns = null;
		
		for (CriteriaBean criteriaBean : criteriaBeans) {
			// Each table's Solr query carries only its own conditions.
			indexConditions = new ArrayList<List<String>>();
			// Defaults come first, so a bean that never uses the index still ends with an empty
			// map and false.
			criteriaBean.setIndexResultMap(new HashMap<String, List<String>>());
			criteriaBean.setIsIndexTable(false);
			tableName = criteriaBean.getTableName().get(0).getTableName();
			
			WeldeRioTaskQueueService taskQSrv = new WeldeRioTaskQueueService();
			boolean isIndexed = taskQSrv.IsDataExist(connection, tableName);
			
			if (isIndexed){
				indexColumns = taskQSrv.getTaskIndexColumns(connection, tableName);
			} 
			
			if (indexColumns == null || indexColumns.size() == 0){
				isIndexed = false;
			}
			
			if (isIndexed) {
				// Don't work when where condition contain "or"
				for (List<String> whereConditionFilter : criteriaBean.getWhereConditionFilter()) {
					// Only each filter's first token is checked, upper-cased, so "or" matches too.
					if (whereConditionFilter.get(0).toUpperCase().equals("OR")) {
						isIndexed = false;
						break;
					}
				}

				if (criteriaBean.getWhereCoditions().size() == 0) {
					isIndexed = false;
				}

				if (isIndexed) {
					
					List<String> whereConditions = rewriteWhereCondition(criteriaBean.getWhereCoditions(), indexColumns);	
					criteriaBean.setWhereCoditions(whereConditions);
					
					// Always zero here, since the list was just reset; only the filter rewrite
					// below can grow it.
					int indexConditionCount = indexConditions.size();
					List<List<String>> whereConditionFilters = rewriteWhereConditionFilter(criteriaBean.getWhereConditionFilter(), indexColumns);	
					criteriaBean.setWhereConditionFilter(whereConditionFilters);
					
					// Without an equality condition on an indexed column the rows are read as without the index.
					if (indexConditions.size() > indexConditionCount) {
						conInfo = IndexConnectionFactory.createCloudSolrConnection(solrQuorum);
						Map<String, List<String>> indexResultMap = mapDocIdsToRegions(tableName);
						criteriaBean.setIndexResultMap(indexResultMap);
						criteriaBean.setIsIndexTable(true);
					}
				}	
			}
		}
	}
	
	/**
	 * Walks the where tokens, where operands come before their relational operator, collecting
	 * each comparison in tempList and flushing it when the operator arrives. An = is rewritten
	 * only when its side holds one column reference, no operator token and an indexed column:
	 * salary TOK_TABLE_OR_COL '5' = becomes 1 1 = if salary is indexed. Logical tokens pass
	 * through and start a new comparison; TOK_FUNCTION flushes its tokens unchanged.
	 */
	private List<String> rewriteWhereCondition(	List<String> conditions, List<String> indexColumns) {
		LOG.debug("IndexOptimizer rewriteWhereCondition");		
		
		int isOperator = 0;
		List<String> logicalToken = ResolveSymbolConstant.getLogicalToken();
		List<String> relationalToken = ResolveSymbolConstant.getRelationalToken();
		List<String> operatorToken = ResolveSymbolConstant.getOperatorToken();
		List<String> normalToken = ResolveSymbolConstant.getNormalToken();		
		
		List<String> newConditions = new ArrayList<String>();
		List<String> tempList = new ArrayList<String>();
		
		int counter = 0;
		String tempColumnName = "";
		
		for (String condition : conditions) {		
			String uCondition = condition.toUpperCase();
			if (logicalToken.contains(uCondition)) {
				newConditions.add(condition);
				tempList = new ArrayList<String>();
			} else if (relationalToken.contains(condition)) {
				if (condition.equals("=")) {

					if (isOperator == 0 && counter == 1 && indexColumns.contains(tempColumnName)) {					
						tempList.clear();
						tempList.add("1");
						tempList.add("1");						
					}
					tempList.add("=");					
					newConditions.addAll(tempList);
					tempColumnName = "";					
					counter = 0;
					isOperator = 0;
					tempList = new ArrayList<String>();
				} else {
					tempList.add(condition);
					newConditions.addAll(tempList);
					tempColumnName = "";					
					counter = 0;
					isOperator = 0;
					tempList = new ArrayList<String>();
				}
			} else if (operatorToken.contains(condition)) {
				tempList.add(condition);
				isOperator = 1;
			} else {
		
				// The token before TOK_TABLE_OR_COL is taken as the column name; a later dot
				// replaces it with the token before the dot.
				if (condition.equals("TOK_TABLE_OR_COL")){
					counter++;
					tempColumnName = tempList.get(tempList.size()-1);
				} else if (condition.equals(".")){
					tempColumnName = tempList.get(tempList.size()-1);
				} 
				
				tempList.add(condition);
				
				if (condition.equals("TOK_FUNCTION")) {
					newConditions.addAll(tempList);
					tempColumnName = "";					
					counter = 0;
					isOperator = 0;
					tempList = new ArrayList<String>();
				}
				
			}
		}
		return newConditions;
	}
	
	
	/**
	 * Handles filters in prefix form, whose first token is =. With exactly one column reference,
	 * named by the token before TOK_TABLE_OR_COL, on an indexed column, the filter is kept for
	 * Solr and replaced by = 1 1; other filters pass unchanged.
	 */
	private List<List<String>> rewriteWhereConditionFilter(List<List<String>> filters, List<String> indexColumns) {
		LOG.debug("IndexOptimizer rewriteWhereConditionFilter");			
		List<List<String>> tempNewFilters = new ArrayList<List<String>>();
		String tempColumnName = "";
		List<String> oneFilter;
		
		int counter = 0;
		for (List<String> filter : filters) {
			counter = 0;
			
			oneFilter = new ArrayList<String>();

			if (filter.get(0).equals("=")) {
				for (String condition : filter) {
					if (condition.equals("TOK_TABLE_OR_COL")){
						tempColumnName = oneFilter.get(oneFilter.size()-1);
						counter++;
					}

					oneFilter.add(condition);
				}
				
				if (counter == 1){
					if (tempColumnName.equals(":key")){
						// :key is matched as id, the Solr document key.
						tempColumnName = "id";
					}
					
					if (indexColumns.contains(tempColumnName)){
						// Solr gets the original test, while the scan now sees a test that always
						// holds.
						indexConditions.add(oneFilter);
						List<String> tempString = new ArrayList<String>();
						tempString.add("=");
						tempString.add("1");
						tempString.add("1");
						tempNewFilters.add(tempString);						
					} else {
						tempNewFilters.add(oneFilter);
					}
				} else {
					tempNewFilters.add(filter);
				}
				
			} else {
				tempNewFilters.add(filter);
			}
		}
		
		return tempNewFilters;
	}

	
	/**
	 * Queries Solr for ids matching every index condition and returns a map from HBase region
	 * start key to the ids that fall in that region.
	 */
	private Map<String, List<String>> mapDocIdsToRegions(String table) {
		
		Map<String, List<String>> indexResultMap = new HashMap<String, List<String>>();
		
		try {
			QueryParameter qParameter = new QueryParameter();
			
			QueryOperator qOperatorAnd = new QueryOperator(QueryOperator.Operator.AND);
			
			if (indexConditions.size() == 0) {
				// shouldn't happen
				return indexResultMap;
			}
			
			if (indexConditions.size() == 1) {
				
				qParameter.pushPostOrderQueryElement(toQueryCondition(indexConditions.get(0)));
				
			} else {
				
				// Conditions are pushed in post order: for three, c0 c1 AND c2 AND, meaning (c0
				// AND c1) AND c2.
				qParameter.pushPostOrderQueryElement(toQueryCondition(indexConditions.get(0)));
				
				for (int i = 1; i < indexConditions.size(); i ++) {
					qParameter.pushPostOrderQueryElement(toQueryCondition(indexConditions.get(i)));
					qParameter.pushPostOrderQueryElement(qOperatorAnd);
				}
			}
 		
			IndexService indexService = new IndexService(conInfo);
			
			IndexQueryResponse response = indexService.queryIndex(table, qParameter);
			
			HBaseAdmin admin = new HBaseAdmin(this.configuration);
			List<HRegionInfo> regionInfo = admin.getTableRegions(Bytes.toBytes(table));
			
			List<String> rLocations = new ArrayList<String>();			
			for (HRegionInfo rInfo : regionInfo){
				// Start keys are compared as strings, in the order the admin returns the regions.
				rLocations.add(Bytes.toString(rInfo.getStartKey()));				
			}
			admin.close();
					
			String cKey = "";
			String prevKey = "";
			String key = "";
			int indexedIdCount = 0;
			List<String> keys = new ArrayList<String>();
			int count = 0;
		
			if (response.getError() != null) {
			
				// The trace becomes a checked exception, which the catch below rethrows unchanged
				// through sneakyThrow.
				throw new Exception(response.getError().getTrace());	
			
			} else {
				
				if (response.getResponse().getDocs().size() == 0 ) {
					
					// No hits give an empty map, yet execute still marks the table as indexed.
					return indexResultMap;
				} else {
										
					// Each document id is placed in the region whose start key is the greatest one
					// not above it. The first region starts at the empty key, which sorts below any
					// non-empty id.
					for (int i = 0; i < response.getResponse().getDocs().size(); i++){
						key = response.getResponse().getDocs().get(i).getId();
						LOG.info(key);
						count = 0;
						// With start keys "" and "m", id k passes "" and stops at m, so it is
						// filed under ""; id q passes both and, at the last key, is filed under m.
						while (count < rLocations.size() ) {							
							prevKey = rLocations.get(count);
							if (prevKey.compareTo(key) <= 0 ) {
								// An id not below the last start key belongs to the last region.
								if (count == rLocations.size()-1){
									keys = indexResultMap.get(prevKey);
									if (keys == null){
										keys = new ArrayList<String>();										
									}
									keys.add(key);
									indexResultMap.put(prevKey, keys);
									indexedIdCount++;
								}
								count++;
							} else {
								// If even the first start key is above the id, the id is filed
								// under that first key.
								if (count == 0){
									cKey = rLocations.get(0);
								} else {
									cKey = rLocations.get(count-1);
								}
								keys = indexResultMap.get(cKey);								
								if (keys == null){
									keys = new ArrayList<String>();									
								}
								keys.add(key);
								indexResultMap.put(cKey, keys);
								indexedIdCount++;
								break;
							}
						}						
					}
					LOG.info("index counter = " + indexedIdCount);					
				}
			}
		} catch (Throwable er) {
			throw sneakyThrow(er);
		}
		
		return indexResultMap;
	}
	
	
	private QueryCondition toQueryCondition(List<String> conditions) {
		
		String columnName = "";
		String operator = "";
		String value = "";
		
		Stack<String> stack = new Stack<String>();
		
		// Index 0 holds the = token. Example: = t TOK_TABLE_OR_COL name . 'bob' pops t, then name
		// as the column, and leaves 'bob' on the stack as the value.
		for (int i = 1; i < conditions.size(); i++){
			String condition =  conditions.get(i);
			if (condition.equals("TOK_TABLE_OR_COL")){
				
				columnName = stack.pop();
			} else if (condition.equals(".")){
				columnName = stack.pop();
			} else {
				stack.push(condition);				
			}
		}
		
		value = stack.pop();
		
		if (columnName.equals(":key")){
			columnName = "id";
		}
		
		// A leading quote marks a quoted value, so the first and last characters are dropped.
		if (value.substring(0, 1).equals("'")){
			value = value.substring(1, value.length()-1);
		}
		
		return new QueryCondition(columnName, value, QueryCondition.Operator.EQ);
	}

	/**
	 * Rethrows the given throwable unchanged, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is erased, so no check runs and the throwable leaves as it
		// is; the return type only lets callers write throw.
		throw (T) thrown;
	}
	
}
