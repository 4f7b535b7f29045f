/*
 * Binds each query alias to a live HBase table and derives that table's columns. doMetaTraversal
 * checks that every alias's table exists and stores an HTable for it in the PlanDesc;
 * retriveColumnInfo later reads that stored HTable, so it needs doMetaTraversal to have run for
 * the alias first. Columns come from the table's column families plus a row-key column, all typed
 * string.
 */
package com.welderio.hive.ql.plan.core;

import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.RowDesc;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class HBaseMetaTraversor extends TableTraversor {

  private Configuration conf;

  public HBaseMetaTraversor(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public void doMetaTraversal(QueryBlock bQb, PlanDesc desc) throws SemanticException {
    // populate meta data cache
    for (String alias : new ArrayList<String>(bQb.getTableAliases())) {
      HBaseAdmin admin = null;
      try {
        admin = new HBaseAdmin(conf);
        if (!admin.tableExists(bQb.getTabNameForAlias(alias))) {
          // A missing table is raised as an IOException so the catch below reports it the same way
          // as a connection failure, as HTABLE_ERROR naming the alias.
          throw new IOException();
        }
        desc.setSrcForHAlias(alias, new HTable(conf, bQb.getTabNameForAlias(alias)));
      } catch (IOException e) {
        throw new SemanticException(ErrorMsg.HTABLE_ERROR.format(alias));
      } finally {
        // A new admin connection is opened per alias and closed here; a failure while closing is
        // dropped so it cannot mask the outcome of the lookup.
        if (admin != null) {
          try {
            admin.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  @Override
  public void retriveColumnInfo(QueryBlock bQb, String alias, PlanDesc desc) {
    List<ColumnInfo> columnList = new ArrayList<ColumnInfo>();
    HTable table = desc.getHSrcForAlias(alias);
    HTableDescriptor tableDescriptor = null;
    try {
      tableDescriptor = table.getTableDescriptor();
    } catch (IOException e) {
      // The method declares no checked exception, so a descriptor read failure is rethrown
      // unchecked, keeping only its message.
      throw new RuntimeException(e.getMessage());
    }

    // One string column per column family, named after the family; qualifiers inside a family are
    // not listed.
    for (HColumnDescriptor f : tableDescriptor.getColumnFamilies()) {
      RowDesc rowDesc = new RowDesc(f.getNameAsString(), "string");

      desc.putToRows(alias, rowDesc);

      ColumnInfo col = new ColumnInfo(rowDesc.getName(), TypeInfoFactory.getPrimitiveTypeInfo("string"), alias, false);
      col.setSkewedCol(false);
      columnList.add(col);
    }

    RowResolver r = super.toRowResolver(columnList, alias);
    // the row key column
    r.put(alias, ":key",
        new ColumnInfo(":key",
            TypeInfoFactory.getPrimitiveTypeInfo("string"), alias, false));

    desc.addRwsch(alias, r);
  }
}
