/*
 * Manages Hive tables over a HiveServer2 JDBC connection by sending HiveQL text and parsing the
 * text that comes back. Statements are built by the SQL-string helpers, which backtick-quote
 * identifiers and escape string literals. Each public method runs its statement on a fresh
 * Statement and closes it in its own finally block. Table metadata comes from DESCRIBE EXTENDED:
 * getTableDescribeInformation picks out the detailed-information text, and the parse helpers cut
 * column names, types, the HBase column mapping and the HBase table name out of it by searching
 * for fixed markers. All calls share one connection, which is reopened on demand after close().
 */
package com.welderio.hive.metastore.bridge.impl;

import com.welderio.hive.metastore.bean.TableBean;
import com.welderio.hive.metastore.bridge.MetaStoreBridge;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class HiveServer2Bridge extends MetaStoreBridge {

    /**
     * Opened in the constructor and replaced by connection() whenever it is found closed, so it is
     * never null once construction succeeds.
     */
    private Connection connection;
    private final String hiveServer2Url;

    public HiveServer2Bridge(final String dbName, final String hiveServer2Url){
        super(dbName);
        this.hiveServer2Url = hiveServer2Url;

        try {
            // Loading the driver class registers it with DriverManager. A missing driver or a
            // failed connect surfaces as a RuntimeException, so construction fails rather than
            // leaving a bridge without a connection.
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            this.connection = DriverManager.getConnection(hiveServer2Url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The connection, opened again when an earlier close() closed it.
     */
    private Connection connection() throws Exception {
        if (this.connection.isClosed()) {
            this.connection = DriverManager.getConnection(hiveServer2Url);
        }
        return this.connection;
    }

    @Override
    public boolean isHiveServer2Instance() {
        return true;
    }

    /**
     * Renaming is done as create-then-drop. The old table's HBase mapping is read back and used to
     * define a new external table under the new name, and then the old definition is dropped. If
     * the create throws, the drop is never reached and the old table remains.
     */
    @Override
    public void alterTableName(String beforeTableName, String afterTableName) throws Exception {
        TableBean tableBean = describeTable(beforeTableName);

        String hbaseTableName = tableBean.getHbaseTableName();
        List<String> hiveColumnNameList= tableBean.getHiveColumnNames();
        List<String> hbaseColumnNameList = tableBean.getHbaseColumnNames();
        List<String> dataTypeList = tableBean.getDataTypes();

        //first, create table.
        createTable(afterTableName, hbaseTableName, hiveColumnNameList, hbaseColumnNameList,dataTypeList);

        //next, drop table;
        dropTable(beforeTableName);
    }

    /**
     * Failures from connecting or executing propagate unchanged as the declared Exception; only a
     * failure while closing the statement is wrapped.
     */
    @Override
    public void createTable(String hiveTableName, String hbaseTableName, List<String> hiveColumnNameList, List<String> hbaseColumnNameList, List<String> dataTypeList) throws Exception{
        Statement statement = null;
        try {
            statement = connection().createStatement();
            String externalTableSQL = createExternalTableSQL(hiveTableName, hbaseTableName, hiveColumnNameList, hbaseColumnNameList, dataTypeList);
            statement.execute(externalTableSQL);
        }finally {
            try {
                // If createStatement failed, statement is null here and the original error stands.
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                throw  new RuntimeException(e);
            }
        }
    }

    /**
     * Unlike createTable, every failure here, including connection and SQL errors, is rethrown as
     * a RuntimeException.
     */
    @Override
    public void dropTable(String tableName){
        Statement statement = null;
        try {
            statement = connection().createStatement();
            statement.execute(dropTableSQLStr(tableName));
        } catch (Exception e) {
            throw  new RuntimeException(e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                throw  new RuntimeException(e);
            }
        }
    }

    /**
     * Closes the shared connection directly. Later calls go through connection(), which reopens
     * it, so the bridge stays usable after close().
     */
    @Override
    public void close() throws IOException {
        try {
            this.connection.close();
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }
    }

    /**
     * When the detailed information lacks either HBase key, the returned TableBean has none of its
     * fields set here. The parse helpers run only after isHBaseTable has found both markers, which
     * they rely on because they locate those keys with indexOf.
     */
    @Override
    public TableBean describeTable(String tableName){
        Statement statement = null;
        try {
            TableBean tableBean = new TableBean();
            statement = connection().createStatement();
            // Closing the statement in the finally block also closes this result set, as JDBC
            // specifies.
            ResultSet resultSet = statement.executeQuery(describeTableSQLStr(tableName));
            String tableInformation = getTableDescribeInformation(resultSet);
            if(isHBaseTable(tableInformation)){
                tableBean.setHiveColumnNames(parseHiveColumnName(tableInformation));
                tableBean.setDataTypes(parseHiveDataType(tableInformation));
                tableBean.setHbaseColumnNames(parseHBaseFamilyAndQualifier(tableInformation));
                tableBean.setHbaseTableName(parseHBaseTableName(tableInformation));
            }
            return  tableBean;
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                throw  new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean isTableExists(String tableName){
        // Runs a full SHOW TABLES on every call and matches the name exactly, character for
        // character.
        return this.listHiveTableNames().contains(tableName);
    }

    @Override
    public List<String> listHiveTableNames(){
        Statement statement = null;
        try {
            List<String> showTables = new ArrayList<>();
            statement = connection().createStatement();

            ResultSet result = statement.executeQuery(showTablesSQLStr());
            while (result.next()){
               showTables.add(result.getString(1));
            }
            return showTables;
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                throw  new RuntimeException(e);
            }
        }
    }

    /*
        * Create external table sql.
        * */
    protected String createExternalTableSQL(String hiveTableName, String hbaseTableName, List<String> hiveColumnNameList, List<String> hbaseColumnNameList, List<String> dataTypeList){
        // For columns id int and v string, mapping [:key, cf:v] and HBase table ht, this builds
        // CREATE EXTERNAL TABLE `t`(`id` int,`v` string) STORED BY '...HBaseStorageHandler' WITH
        // serdeproperties("hbase.columns.mapping"=":key,cf:v")tblproperties("hbase.table.name"="ht").
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append("CREATE EXTERNAL TABLE ");
        sqlStr.append(quoteIdentifier(hiveTableName));
        sqlStr.append("(");

        StringBuilder columnAndType = new StringBuilder();

        // Column names and data types are paired by position, so dataTypeList needs at least as
        // many entries as hiveColumnNameList. Types are inserted as given, without quoting.
        for (int i = 0; i < hiveColumnNameList.size(); i++) {
            columnAndType.append(quoteIdentifier(hiveColumnNameList.get(i)));
            columnAndType.append(" ");
            columnAndType.append(dataTypeList.get(i));
            columnAndType.append(",");
        }

        // Dropping the last character removes the trailing comma. With an empty column list there
        // is nothing to drop, and substring throws.
        sqlStr.append(columnAndType.substring(0, columnAndType.length() - 1));
        sqlStr.append(") ");
        sqlStr.append("STORED BY 'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH serdeproperties");
        sqlStr.append("(");
        sqlStr.append("\"hbase.columns.mapping\"=\"");

        StringBuilder hbaseQualifierStr = new StringBuilder();
        for (String hbaseColumnName : hbaseColumnNameList) {
            hbaseQualifierStr.append(escapeStringLiteral(hbaseColumnName));
            hbaseQualifierStr.append(",");
        }

        // Mapping entries are written in list order and match the Hive columns by position only;
        // the same trailing-comma trim applies.
        sqlStr.append(hbaseQualifierStr.substring(0, hbaseQualifierStr.length() - 1));
        sqlStr.append("\")");
        sqlStr.append("tblproperties");
        sqlStr.append("(");
        sqlStr.append("\"hbase.table.name\"=\"");
        sqlStr.append(escapeStringLiteral(hbaseTableName));
        sqlStr.append("\")");

        return sqlStr.toString();
    }

    protected String dropTableSQLStr(String tableName){
        return "DROP TABLE " + quoteIdentifier(tableName);
    }

    protected String describeTableSQLStr(String tableName){
        return "DESCRIBE EXTENDED " + quoteIdentifier(tableName);
    }

    private static String quoteIdentifier(String name){
        // Backticks inside the name are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    private static String escapeStringLiteral(String value){
        // Backslashes are escaped first so that the backslashes added before quotes are not
        // doubled again; a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    protected String showTablesSQLStr(){
        return  "SHOW TABLES";
    }

    protected String getTableDescribeInformation(ResultSet resultSet){
        try {
            List<String> columnNameList = new ArrayList<>();
            List<String> dataTypeList = new ArrayList<>();

            // Each DESCRIBE EXTENDED row is read as a col_name/data_type pair. The detailed
            // information is the data_type cell of the row whose col_name is the marker.
            while (resultSet.next()){
                columnNameList.add(resultSet.getString("col_name"));
                dataTypeList.add(resultSet.getString("data_type"));
            }

            int index = 0;
            for (String columnName : columnNameList) {
                if(columnName.equals("Detailed Table Information")){
                    break;
                }
                index ++;
            }

            // If no row carries the marker, index ends equal to the row count, and get throws; the
            // error comes back wrapped as a RuntimeException.
            String tableInformationDetail = dataTypeList.get(index);

            return  tableInformationDetail;
        } catch (Exception e) {
            throw  new RuntimeException(e);
        }
    }

    protected boolean isHBaseTable(String tableInformationDetail){
        boolean hbaseColumn = tableInformationDetail.contains("hbase.columns.mapping");
        boolean hbaseTableName = tableInformationDetail.contains("hbase.table.name");
        return  hbaseColumn && hbaseTableName;
    }

    protected List<String> parseHiveColumnName(String tableInformationDetail){
        return hiveColumnNameORDataType(tableInformationDetail, 0);
    }

    protected List<String> parseHiveDataType(String tableInformationDetail){
        return hiveColumnNameORDataType(tableInformationDetail, 1);
    }

    protected List<String> parseHBaseFamilyAndQualifier(String tableInformationDetail){
        List<String> hbaseColumnList = new ArrayList<>();
        // The scan starts at the key itself, and slide advances in step with i until a stop
        // character is found or the text ends.
        int hbaseQualifierIndexStart = tableInformationDetail.indexOf("hbase.columns.mapping");
        int slide = hbaseQualifierIndexStart;
        for (int i = hbaseQualifierIndexStart; i < tableInformationDetail.length(); i++) {
            String s = String.valueOf(tableInformationDetail.charAt(i));
            // The mapping ends with its map entry: at "}" or at the ", " before the next entry.
            if(s.equals("}") || tableInformationDetail.startsWith(", ", i)){
                break;
            }
            slide++;
        }

        // The mapping runs from its key to the end of its entry and is split on commas, so
        // "hbase.columns.mapping=:key,cf:a" gives [":key", "cf:a"] in column order.
        String[] hbaseQualifierList = tableInformationDetail.substring(hbaseQualifierIndexStart, slide).replace("hbase.columns.mapping=", "").split(",");
        for (String hbaseQualifier : hbaseQualifierList) {
            hbaseColumnList.add(hbaseQualifier);
        }
        return hbaseColumnList;
    }

    protected String parseHBaseTableName(String tableInformationDetail){
        // For text ending "hbase.table.name=ns:t}", the scan stops at the brace and the method
        // returns ns:t.
        int hbaseTableNameIndexStart = tableInformationDetail.indexOf("hbase.table.name");
        int slide = hbaseTableNameIndexStart;
        for (int i = hbaseTableNameIndexStart; i < tableInformationDetail.length(); i++) {
            String s = String.valueOf(tableInformationDetail.charAt(i));
            if(s.equals(",") || s.equals("}")){
                break;
            }
            slide++;
        }
        // The table name is read up to the next comma or the end of the parameter map after its
        // key, so it must not contain a comma itself.
        return tableInformationDetail.substring(hbaseTableNameIndexStart, slide).replace("hbase.table.name=", "");
    }

    private List<String> hiveColumnNameORDataType(String tableInformationDetail, int index){
        List<String> lists = new ArrayList<>();
        // Columns are taken from the first "cols:[" up to the first "]" anywhere in the text.
        int hiveTableColumnStartIndex = tableInformationDetail.indexOf("cols:[");
        int hiveTableColumnStopIndex = tableInformationDetail.indexOf("]");

        String colStr = tableInformationDetail.substring(hiveTableColumnStartIndex, hiveTableColumnStopIndex).replace("cols:[", "");

        // "FieldSchema(name:id, type:int, comment:null), FieldSchema(name:v, ...)" splits into an
        // empty piece and one piece per column. Splitting a piece on ", " gives "(name:id",
        // "type:int", ..., so index 0 yields id and index 1 yields int.
        String[] fieldSchemas = colStr.split("FieldSchema");

        for (String fieldSchema : fieldSchemas) {
            String[] columnArr = fieldSchema.split(", ");
            // The piece before the first FieldSchema is empty and is skipped.
            if(columnArr[0].equals("")) continue;
            // The limit of 2 keeps any later colon in the value, so type:struct<a:int> yields
            // struct<a:int>.
            lists.add(columnArr[index].split(":", 2)[1]);
        }

        return lists;
    }
}
