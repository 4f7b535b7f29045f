/*
 * Resolves query aliases against the Hive metastore and manages temporary Hive external tables
 * backed by HBase. doMetaTraversal records the metastore description of each alias's table;
 * retriveColumnInfo builds that alias's columns from the query block's mapping beans. The
 * temporary-table path runs getNonHiveTable, getHBase2HiveColumnMapping, then
 * createTmpExternalTable and dropTmpExternalTable, each table named origin name plus a fixed
 * suffix plus an operation id, so create and drop must receive the same id. Every HiveQL statement
 * starts a fresh CLI session and runs through a new Driver.
 */
package com.welderio.hive.ql.plan.core;

import com.welderio.hive.metastore.bean.MappingBean;
import com.welderio.hive.metastore.bean.MappingTypeBean;
import com.welderio.hive.metastore.bean.TableBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.service.HiveMetaStoreService;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.RowDesc;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.cli.CliSessionState;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.CommandNeedRetryException;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

public class HiveMetaTraversor extends TableTraversor {

  private static final Log log = LogFactory.getLog(HiveMetaTraversor.class);

  /**
   * Placed between the source table name and the operation id: table "t" with opId 7 gives
   * "tharetempexternaltable7".
   */
  public static final String HARE_EXTERNAL_TABLE_NAME = "haretempexternaltable";

  private HiveMetaStoreService metaStoreService;
  private HiveConf conf;

  public HiveMetaTraversor(HiveConf conf) {
    this.conf = conf;
    HiveMetaConnectionBean connectionBean = HiveMetaConnectionBean.convertFromConfiguration(conf);
    try {
      // Any failure building the metastore service aborts construction as an unchecked exception.
      metaStoreService = new HiveMetaStoreService(connectionBean);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void doMetaTraversal(QueryBlock bQb, PlanDesc desc) throws SemanticException {
    // populate meta data cache
    for (String alias : new ArrayList<String>(bQb.getTableAliases())) {
      String tableName = bQb.getTabNameForAlias(alias);
      TableBean tb = null;
      try {
        // A lookup that throws is rethrown unchecked with only its message; a lookup that returns
        // null is reported separately below as an offline table.
        tb = getTableInstance(tableName);
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage());
      }
      if (tb == null) {
        // table does not exist in hive metastore
        throw new SemanticException(ErrorMsg.OFFLINE_TABLE_OR_PARTITION.format("Table: " +
            bQb.getParseInfo().getSrcForAlias(alias).getText()));
      }
      desc.setSrcForAlias(alias, tb);
    }
  }

  @Override
  public void retriveColumnInfo(QueryBlock bQb, String alias, PlanDesc desc) {
    Map<String, MappingBean> mappingBeanMap = bQb.getMultiMappingBean();
    // Follows alias to table name, table name to mapping key, mapping key to mapping bean, then to
    // its Hive column map; each lookup must find an entry.
    Map<String, MappingTypeBean> columnMapping = mappingBeanMap.get(
        bQb.getHBaseTableMapping().get(bQb.getTabNameForAlias(alias))).getHiveMapping();
    List<ColumnInfo> columnList = new ArrayList<ColumnInfo>();
    TypeInfo typeInfo;
    for (Map.Entry<String, MappingTypeBean> entry : columnMapping.entrySet()) {
      String columnName = entry.getKey();
      String columnType = entry.getValue().getType();
      // Parsing the declared type string lets the row description store its normalised type name.
      typeInfo = TypeInfoUtils.getTypeInfoFromTypeString(columnType);
      RowDesc rowDesc = new RowDesc(columnName, typeInfo.getTypeName());
      ColumnInfo col = new ColumnInfo(columnName, typeInfo, alias, false);
      col.setSkewedCol(false);
      columnList.add(col);
      desc.putToRows(alias, rowDesc);
    }
    desc.addRwsch(alias, super.toRowResolver(columnList, alias));
  }

  public TableBean getTableInstance(String tableName) throws Exception {
    return metaStoreService.describeTable(tableName);
  }

  /**
   * Returns the names of the tables that cannot be described by the Hive
   * metastore.
   * 
   * @param bQb
   * @return
   */
  public Set<String> getNonHiveTable(QueryBlock bQb) {
    // Insertion order is kept, and names repeated across aliases are added once.
    Set<String> result = new LinkedHashSet<String>(bQb.getAliasToTabs().size());

    for (Entry<String, String> entry : bQb.getAliasToTabs().entrySet()) {
      String tableName = entry.getValue();
      try {
        if (entry.getValue().indexOf(".") != -1) {
          // A qualified name is cut to the part after the first dot before lookup: "sales.orders"
          // becomes "orders", "a.b.c" becomes "b", and the cut name is what gets reported.
          tableName = tableName.split("\\.")[1];
        }
        getTableInstance(tableName);
      } catch (Exception e) {
        // Only a lookup that throws marks a table as non-Hive; a lookup that returns null leaves
        // it out of the result.
        result.add(tableName);
      }
    }

    return result;
  }

  /**
   * Maps each HBase column of each table to a Hive column name; the row key
   * becomes "rowkey".
   */
  public Map<String, Map<String, String>> getHBase2HiveColumnMapping(Map<String, Map<String, String>> conversion) {
    Set<Entry<String, String>> rowSet;
    Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>(conversion.size());

    for (Entry<String, Map<String, String>> ent : conversion.entrySet()) {
      Map<String, String> inner = new LinkedHashMap<String, String>();
      result.put(ent.getKey(), inner);
      rowSet = ent.getValue().entrySet();

      for (Entry<String, String> row : rowSet) {
        String hbaseColumn = row.getKey();
        String hiveColumn = row.getValue();
        if (hbaseColumn.equals(":key")) {
          inner.put(hbaseColumn, "rowkey");
        } else {
          // A column mapped to itself loses its colons, so "cf:col" becomes "cfcol"; an explicit
          // different Hive name is kept as given.
          String value = hiveColumn.equals(hbaseColumn) ? hbaseColumn.replaceAll(":", "") : hiveColumn;
          inner.put(hbaseColumn, value);
        }
      }
    }

    return result;
  }

  private void executeHql(String hql) throws CommandNeedRetryException {
    SessionState.start(new CliSessionState(conf));
    new Driver(conf).run(hql);
  }

  public String getHareTmpExternalTableName(String originTableName, long opId) {
    return originTableName + HARE_EXTERNAL_TABLE_NAME + opId;
  }

  public void dropTmpExternalTable(Set<String> tables, long opId) throws CommandNeedRetryException {
    for (String s : tables) {
      // Each name is rebuilt with the same suffix and opId used at creation.
      executeHql("drop table " + quoteIdentifier(getHareTmpExternalTableName(s, opId)));
    }
  }

  /**
   * Builds and runs one CREATE EXTERNAL TABLE per HBase table, declaring one Hive column per
   * mapped HBase column, in the mapping's order, with the column types given for that table.
   */
  public void createTmpExternalTable(Map<String, Map<String, String>> columnMapping,
      Map<String, Map<String, String>> columnType, long opId) throws CommandNeedRetryException {
    String hql = "";
    Map<String, String> fields;
    String columns = "";
    for (String table : columnMapping.keySet()) {
      fields = columnMapping.get(table);
      // Types are looked up by the lowercased table name, while the table name itself is used
      // unchanged for the temporary name and the HBase table property.
      Map<String, String> types = columnType.get(table.toLowerCase());
      String tmpTableName = getHareTmpExternalTableName(table, opId);
      // Two strings grow in step over the same entries: hql holds the Hive column definitions and
      // columns the hbase.columns.mapping value, so the i-th Hive column maps to the i-th HBase
      // column. Entries ":key" and "cf:a"->"a" give "(rowkey string,`a` string) " and ":key,cf:a".
      hql = "create external table " + quoteIdentifier(tmpTableName) + " (";
      columns = "";
      int count = 0;
      for (Entry<String, String> column : fields.entrySet()) {
        if (column.getKey().equals(":key")) {
          columns += ":key";
          hql += "rowkey " + getColumnType(types, column.getKey());
        } else {
          columns += escapeLiteral(column.getKey());
          hql += quoteIdentifier(column.getValue()) + " " + getColumnType(types, column.getKey());
        }
        count++;
        // A comma goes between entries only, none after the last.
        if (count < fields.size()) {
          hql += ",";
          columns += ",";
        }
      }
      hql += ") ";
      columns += "\")";

      hql += "stored by 'org.apache.hadoop.hive.hbase.HBaseStorageHandler' with serdeproperties(\"hbase.columns.mapping\"=\"";
      // The mapping list is appended after the serde prefix, closed with a quote and parenthesis,
      // then followed by the table property naming the HBase table.
      columns = hql + columns;
      columns += "tblproperties(\"hbase.table.name\"=\"" + escapeLiteral(table) + "\")";
      hql = columns;
      log.info("create external table: " + hql);
      executeHql(hql);
    }
  }

  private String getColumnType(Map<String, String> columnType, String fieldName) {
    // A field absent from the type map defaults to string; any type string is normalised through
    // TypeInfoUtils, so an unparsable one throws.
    String result = "string";
    if (columnType.containsKey(fieldName)) {
      result = columnType.get(fieldName);
    }
    return TypeInfoUtils.getTypeInfoFromTypeString(result).getTypeName();
  }

  private static String quoteIdentifier(String name) {
    // Doubling each backtick keeps it literal inside the backtick-quoted name.
    return "`" + name.replace("`", "``") + "`";
  }

  private static String escapeLiteral(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
