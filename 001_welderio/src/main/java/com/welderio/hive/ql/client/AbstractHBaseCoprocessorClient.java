/*
 * Base for query clients that run as threads. The constructor prepares the shared CriteriaBean in
 * a fixed order: result columns are resolved, with a lone "*" expanded through
 * StarConvertColumnName; order-by columns are rewritten as positions in that list; and metadata
 * types are filled in for the first table. run calls the subclass's executeQuery and keeps any
 * failure in errorReport before rethrowing it. populateColumnHeads turns result heads into the
 * heading strings returned by getColumnHeads.
 */
package com.welderio.hive.ql.client;

import com.welderio.ColumnFunctionsPostOrderStack;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public abstract class AbstractHBaseCoprocessorClient extends Thread{
  private static final Log LOG = LogFactory.getLog(AbstractHBaseCoprocessorClient.class);

  protected CriteriaBean criteria;
  protected Configuration conf;
  protected String sql;
  protected List<String> columnHeads = new ArrayList<String>();
  protected boolean forceMetaData;
  protected Map<String, Map<String, Map<String, String>>> metaDataTypes;
  
  /**
   * Holds the failure from run, wrapped in a RuntimeException; it stays null when executeQuery
   * finishes normally.
   */
  public Exception errorReport = null;

  public AbstractHBaseCoprocessorClient(
  Configuration conf,
  MetaDataAdapter adapter,
  CriteriaBean criteria,
  String sql,
  boolean forceMetaData,
  Map<String, Map<String, Map<String, String>>> metaDataTypes) {
    this.conf = conf;
    this.criteria = criteria;
    this.sql = sql;
    this.forceMetaData = forceMetaData;
    this.metaDataTypes = metaDataTypes;

    // Order matters here: order-by rewriting indexes into the resolved result columns, and
    // metadata defaults are built from them, so both run after setResultColumns.
    List<ColumnBean> resultColumns = resolveResultColumns(conf, adapter);
    criteria.setResultColumns(resultColumns);
    resolveOrderByColumns(criteria);

    initMetaDataTypes();
  }
  
  public abstract void executeQuery();
  
  /**
   * Any Throwable, errors included, is stored before being rethrown, because an exception escaping
   * a thread's run otherwise reaches only its uncaught-exception handler.
   */
  public void run() {
    try {
      executeQuery();
    } catch(Throwable t) {
      errorReport = new RuntimeException(t);
      throw new RuntimeException(t);
    }
    LOG.debug("End " + this.getName());
  }

  public List<String> getColumnHeads() {
    return columnHeads;
  }
  
  /**
   * Caller-supplied types win outright. Otherwise, when criteria has no types or forceMetaData is
   * set, the first table's existing entries are kept, and each result column reference that is
   * ":key" or has a colon after its first character gets java.lang.String if it is not yet listed.
   * Example: "cf:a" adds {"cf:a": {"cf:a": "java.lang.String"}}, while "a" and ":x" add nothing.
   * Types for other tables are lost because the whole map is replaced.
   */
  private void initMetaDataTypes() {
    String tableName = criteria.getTableName().get(0).getTableName();

    if(metaDataTypes != null) {
      criteria.setMetaDataType(metaDataTypes);
    } else if(criteria.getMetaDataType().size() == 0 || forceMetaData) {
      Map<String, Map<String, Map<String , String>>> retMetaData =
              new LinkedHashMap<String, Map<String,Map<String,String>>>();

      Map<String, Map<String , String>> cfMetaDataTypes = criteria.getMetaDataType().get(tableName);
      if(cfMetaDataTypes == null)
        cfMetaDataTypes = new LinkedHashMap<String, Map<String,String>>();

      Map<String , String> cqMetaDataTypes = new LinkedHashMap<String, String>();

      for(ColumnBean columnBean : criteria.getResultColumns()) {
        for(String columnRef : columnBean.getColumnName()) {
          if((columnRef.indexOf(":") > 0 || columnRef.equals(":key")) && !cfMetaDataTypes.containsKey(columnRef)) {
            cqMetaDataTypes = new LinkedHashMap<String, String>();
            cqMetaDataTypes.put(columnRef, String.class.getName());
            cfMetaDataTypes.put(columnRef, cqMetaDataTypes);
          }
        }
      }
      retMetaData.put(tableName, cfMetaDataTypes);
      criteria.setMetaDataType(retMetaData);
    }
  }

  private List<ColumnBean> resolveResultColumns(Configuration conf, MetaDataAdapter adapter) {
    List<ColumnBean> columnBeans = criteria.getResultColumns();
    boolean needTranslate = false;

    // Star expansion is only considered without GROUP BY. The test matches the name list's
    // toString, so ["*"], which prints "[*]", triggers it, while ["t", "*"], which prints "[t,
    // *]", does not.
    if(criteria.getGroupByColumns().size() == 0) {
        for(ColumnBean columnBean : columnBeans)
          if(columnBean.getColumnName().toString().contains("[*]"))
            needTranslate = true;
    }
    
    if(needTranslate) {
      StarConvertColumnName resolver = new StarConvertColumnName(adapter, criteria);
      return resolver.getResultColumnNameBean(conf);
    } else {
      return criteria.getResultColumns();
    }
  }

  /**
   * Each order-by column becomes the name ["C", position] of the first result column with an
   * identical name, and keeps its sequence. Example: results a, b, c with ORDER BY c give ["C",
   * "2"]. An order-by column that matches no result column is dropped.
   */
  private void resolveOrderByColumns(CriteriaBean criteria) {
    List<ColumnBean> resultColumns = criteria.getResultColumns();
    List<ColumnBean> orderByColumns = criteria.getOrderByColumns();
    List<ColumnBean> newOrderByColumns = new ArrayList<ColumnBean>();
    for(ColumnBean orderByColumn : orderByColumns) {
      int index = 0;
      for(ColumnBean resultColumn : resultColumns) {
        if(sameColumnName(orderByColumn , resultColumn)) {
          List<String> columnName = new ArrayList<String>();
          columnName.add("C");
          columnName.add(String.valueOf(index));
          ColumnBean newOrderByColumn = new ColumnBean();
          newOrderByColumn.setColumnName(columnName);
          newOrderByColumn.setSequence(orderByColumn.getSequence());
          newOrderByColumns.add(newOrderByColumn);
          break;
        }
        index++;
      }
    }

    criteria.setOrderByColumns(newOrderByColumns);
  }

  /**
   * Compares name lists element by element, and lists of different length do not match; when
   * column1's list is empty the loop never runs, so any column matches.
   */
  private boolean sameColumnName(ColumnBean column1, ColumnBean column2) {
    for(int j = 0; j < column1.getColumnName().size(); j++) {
      if(column1.getColumnName().size() != column2.getColumnName().size())
        return false;
      if(!column1.getColumnName().get(j).equals(column2.getColumnName().get(j)))
        return false;
    }
    return true;
  }

  /**
   * An alias wins; a column without one gets a heading built by ColumnFunctionsPostOrderStack from
   * its name list and the metadata types. Headings are appended to columnHeads, which is not
   * cleared here.
   */
  protected void populateColumnHeads(ResultBean resultBean) {
    String tableName = criteria.getTableName().get(0).getTableName();
    if(resultBean.getResultHeads() != null) {
      for(ColumnBean column : resultBean.getResultHeads()) {
        if(column.getAliasName() != null && !column.getAliasName().equals("")) {
          columnHeads.add(column.getAliasName());
        } else {
          ColumnFunctionsPostOrderStack postOrder = new ColumnFunctionsPostOrderStack();
          postOrder.processorColumns(tableName , column.getColumnName()  , criteria.getMetaDataType());
          columnHeads.add(postOrder.getFunctionAndColumnName());
        }
      }
    }
  }
}
