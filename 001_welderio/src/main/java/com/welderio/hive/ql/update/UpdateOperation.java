package com.welderio.hive.ql.update;

import com.welderio.filter.FilterClient;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.dml.AbstractDMLOperation;
import com.welderio.hive.ql.dml.meta.AbstractDMLMetaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Runs an UPDATE against an HBase table.
 */
public class UpdateOperation extends AbstractDMLOperation {
    private Configuration configuration;
    private AbstractDMLMetaAdapter metaAdapter;

    public UpdateOperation(Configuration configuration, AbstractDMLMetaAdapter metaAdapter) {
        this.configuration = configuration;
        this.metaAdapter = metaAdapter;
    }

    /**
     * Scans the rows matching the WHERE conditions and writes the new values.
     * With HBase metadata every updated column must be known to the metadata and
     * its value is written with that column's data type; without metadata a value
     * is only written where the row already has that column.
     *
     * @param criteriaBean table, updated columns, values and WHERE conditions
     */
    @Override
    public void operation(CriteriaBean criteriaBean) {
        HTable table = null;
        ResultScanner rs = null;
        try {
            //Get table bean
            String tableName = "";
            // When several table beans are given, the last one wins; with none, the name stays
            // empty.
            for (TableBean tableBean : criteriaBean.getTableName()) {
                tableName = tableBean.getTableName();
            }
            table = new HTable(configuration, tableName);

            //Reject updates of the row key
            checkRowKeyNotUpdated(criteriaBean);
            Scan scan = new Scan();

            //Parser Where Info
            if (criteriaBean.getWhereCoditions() != null && criteriaBean.getWhereCoditions().size() > 0) {
                HashMap<String, String> conditions = new HashMap<String, String>();
                // The conditions map is created fresh and not read afterwards.
                Filter filter = new FilterClient().getFilter(criteriaBean.getWhereCoditions(), conditions);
                scan.setFilter(filter);
            }

            //Scan matching rows
            rs = table.getScanner(scan);

            //Parser Data Info
            List<Put> puts = new ArrayList<Put>();
            // Every matching row is buffered as a Put and written in one batch after the scan; a
            // failure mid-scan writes nothing.
            for (Result r : rs) {
                List<ColumnBean> columnBeans = criteriaBean.getResultColumns();
                List<String> data = criteriaBean.getValues();

                //Put use RowKey
                Put put = new Put(r.getRow());
                if (metaAdapter.isHBaseMetaData()) {
                    // Called once per scanned row, not once per statement.
                    metaAdapter.checkWhereColumnIsMeta();

                    //Updated with meta
                    int count = 0;
                    for (ColumnBean columnBean : columnBeans) {
                        String columnName = columnBean.getColumnName().get(0);
                        if (metaAdapter.isColumnName(columnName)) {
                            putValue(put,
                                    metaAdapter.getColumnDataType(columnName),
                                    columnName.split(":")[0],
                                    columnName.split(":")[1],
                                    data.get(count));
                            count++;
                        } else {
                            // An unknown column aborts the whole batch, since puts are only sent
                            // after the loop.
                            throw new RuntimeException("Meta is not datatype");
                        }
                    }
                } else {
                    //Updated not meta
                    for (int i = 0; i < columnBeans.size(); i++) {
                        String columnName = columnBeans.get(i).getColumnName().get(0);
                        String familyName = columnName.split(":")[0];
                        String qualifierName = columnName.split(":")[1];
                        // Columns the row does not already hold are skipped, so this path never
                        // adds new cells.
                        if (r.getValue(Bytes.toBytes(familyName), Bytes.toBytes(qualifierName)) != null) {
                            String value = data.get(i);
                            put.add(Bytes.toBytes(familyName), Bytes.toBytes(qualifierName), Bytes.toBytes(value));
                        }
                    }
                }
                // A row holding none of the updated columns gets no Put (HBase refuses one without cells).
                if (!put.isEmpty()) {
                    puts.add(put);
                }
            }
            table.put(puts);

        } catch (Exception e) {
            // Wraps every checked failure, including HBase IO errors, as unchecked.
            throw new RuntimeException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (table != null) {
                    table.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * If rowKey updated throw
     */
    private void checkRowKeyNotUpdated(CriteriaBean criteriaBean) {
        //Updated field check rowkey not exist
        List<ColumnBean> columnBeans = criteriaBean.getResultColumns();
        // Always 0, so only the first name of each column bean is compared with ":key".
        int nameIndex = 0;
        for (ColumnBean columnBean : columnBeans) {
            if (columnBean.getColumnName().get(nameIndex).equals(":key")) {
                throw new RuntimeException("Update not set the rowkey");
            }
        }
    }
}
