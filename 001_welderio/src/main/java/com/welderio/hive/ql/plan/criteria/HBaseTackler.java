/*
 * Rewrites the Hive table and column names held in a criteria bean into HBase names, using the
 * mappings carried by the query block. tackle finds, by reflection, each bean getter that returns
 * a non-empty List. It renames the column names inside that list in place through visitColumns,
 * resolveColumnName and lookupHBaseColumn. Only after that are the bean's table names replaced.
 * Names with no mapping are left as they are.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.metastore.bean.MappingBean;
import com.welderio.hive.metastore.bean.MappingTypeBean;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.QueryBlock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public class HBaseTackler extends CriteriaTackler {

    private final static Log LOG = LogFactory.getLog(HBaseTackler.class);
    private QueryBlock queryBlock;
    private ColumnFamilyMappingBean mappingBean;

    public HBaseTackler(CriteriaBean bean, ASTNode node, QueryBlock queryBlock, ColumnFamilyMappingBean mappingBean) {
        super(bean, node);
        this.queryBlock = queryBlock;
        this.mappingBean = mappingBean;
    }

    @Override
    public void tackle() {
        try {
            // getDeclaredMethods returns methods in no particular order and sees only methods
            // declared on the bean's own class, not inherited ones.
            for (Method method : bean.getClass().getDeclaredMethods()) {
                String returnType = method.getReturnType().getName();
                String methodName = method.getName();
                // if method is setXX, returnType is void , is not need
                if (returnType.equals("void")) {
                    continue;
                } else { // getType
                    // Looks the method up again as a public no-argument method. A non-void
                    // declared method that takes arguments or is not public makes getMethod throw,
                    // and that is rethrown below as a RuntimeException.
                    Method getMethod = bean.getClass().getMethod(methodName);
                    // if method object is null, not execute
                    if (getMethod.invoke(bean) == null) {
                        continue;
                    } else {
                        // Column Type is List, and List elementType is CloumnBean
                        if (returnType.equals(List.class.getName())) {
                            List<?> methodReturnList = (List<?>) getMethod.invoke(bean);
                            if (methodReturnList.size() > 0) {
                                // The element kind is judged from the runtime class of the first
                                // element alone. For ColumnBean lists, each bean's name list is
                                // renamed. String lists are renamed directly. Lists whose first
                                // element is an ArrayList are treated as lists of name lists.
                                String elementType = methodReturnList.get(0).getClass().getName();
                                // elementType is ColumnBean to do.
                                if (elementType.equals(ColumnBean.class.getName())) {
                                    List<ColumnBean> columnBeans = (List<ColumnBean>) getMethod.invoke(bean);
                                    for (int i = 0; i < columnBeans.size(); i++) {
                                        List<String> columnNames = columnBeans.get(i).getColumnName();
                                        visitColumns(bean, columnNames);
                                    }
                                } else if (elementType.equals(String.class.getName())) {
                                    List<String> columnNames = (List<String>) getMethod.invoke(bean);
                                    visitColumns(bean, columnNames);
                                } else if (elementType.equals(ArrayList.class.getName())) {
                                    List<List<String>> havingColumns = (List<List<String>>) getMethod.invoke(bean);
                                    for (int i = 0; i < havingColumns.size(); i++) {
                                        List<String> havingColumnNames = havingColumns.get(i);
                                        visitColumns(bean, havingColumnNames);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Tables are renamed after the columns because column lookup reads the Hive table names
        // still held by the bean. Renaming first would make those lookups use the HBase names
        // instead.
        mapTableNames(bean, queryBlock);
    }

    // From table name of hive to hbase table name.
    private void mapTableNames(CriteriaBean bean, QueryBlock queryBlock) {
        // With no table mapping at all, every table name stays unchanged.
        if (queryBlock.getHBaseTableMapping() != null) {
            for (int i = 0; i < bean.getTableName().size(); i++) {
                TableBean tableBean = bean.getTableName().get(i);
                String tableName = tableBean.getTableName();
                String hbaseTableName = queryBlock.getHBaseTableMapping().get(tableName);
                // Tables without a mapping keep their name
                if (hbaseTableName != null) {
                    tableBean.setTableName(hbaseTableName);
                    LOG.debug("Meta table name: '" + tableName + "'" + "to HBase Table name: '" + hbaseTableName + "'");
                }
            }
        }
    }

    /**
     * Replaces, in place, each Hive column name that has an HBase mapping by its HBase column.
     */
    private void visitColumns(CriteriaBean bean, List<String> columns) {
        // The list must support set, since names are replaced in place; a null lookup result keeps
        // the original entry.
        for (int i = 0; i < columns.size(); i++) {
            String hbaseColumn = resolveColumnName(bean, columns.get(i));
            if (hbaseColumn != null) {
                columns.set(i, hbaseColumn);
            }
        }
    }

    /**
     * Splits the name on dots. A bare name is looked up against the bean's first table, which must
     * exist, and t.c is looked up against t, keeping the t. prefix in the result. For example, if
     * column c of t maps to cf:c, then t.c becomes t.cf:c and a bare c becomes cf:c. Only the
     * first two parts are used. A star, a name made only of dots, or an unmapped name yields null.
     */
    private String resolveColumnName(CriteriaBean bean, String column) {
        String columnName = null;
        String[] columns = column.split("\\.");
        String tableName = null;
        String columnstr = null;
        if (column.equals("*")) {
                return columnName;
        }
        if (columns.length > 0) {
            if (columns.length == 1) {
                columnstr = columns[0];
                tableName = bean.getTableName().get(0).getTableName();
            } else {
                tableName = columns[0];
                columnstr = columns[1];
            }
        }
        if (tableName != null && columnstr != null){

            String lookupColumn = lookupHBaseColumn(tableName, columnstr);
            if (lookupColumn != null) {
                if (columns.length == 2) {
                    columnName = columns[0] + "." + lookupColumn;
                } else {
                    columnName = lookupColumn;
                }
            }
        }

        return columnName;
    }

    private String lookupHBaseColumn(String tableName, String column) {
    	String hbaseTableName = queryBlock.getHBaseTableMapping().get(tableName);
        String hbaseColumn = null;
        // A name that already contains a colon is not looked up, and a table with no HBase mapping
        // yields null. The mapped HBase table needs an entry in the multi mapping bean, or the
        // next lookup throws NullPointerException.
        if ((!column.contains(":")) && (hbaseTableName != null)) {
            MappingBean tableBeanMapping = queryBlock.getMultiMappingBean().get(hbaseTableName);
            MappingTypeBean typeBean = tableBeanMapping.getHiveMapping().get(column);
            if (typeBean != null) {
                hbaseColumn = typeBean.getName();
            }
        }
        return hbaseColumn;
    }

}
