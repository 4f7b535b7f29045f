package com.welderio.hive.ql.plan.core;

import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.SubQueryBlock;

import java.util.List;

import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Base for loading per-alias table metadata into a plan descriptor from one metadata source.
 */
public abstract class TableTraversor {
  /**
   * 
   * @param bQb
   * @param desc
   * @brief extract meta data for each table of the query block
   */
  public abstract void doMetaTraversal(QueryBlock bQb, PlanDesc desc) throws SemanticException;

  /**
   * @param bQb
   * @param alias
   * @param desc
   * @brief Retrieve all columns of a given table.
   */
  public abstract void retriveColumnInfo(QueryBlock bQb, String alias, PlanDesc desc);


  /**
   * 
   * @param columns
   * @param alias
   * @return
   * @brief convert columns of ColumnInfo type to a RowResolver
   */
  protected RowResolver toRowResolver(List<ColumnInfo> columns, String alias) {
    RowResolver rowResolver = new RowResolver();
    for (ColumnInfo column : columns) {
      // Columns are keyed by their internal name, so a later column with the same name replaces an
      // earlier one.
      rowResolver.put(alias, column.getInternalName(), column);
    }
    return rowResolver;
  }

  public void doSubQMetaTraversal(SubQueryBlock subQb, PlanDesc desc) throws SemanticException {
    // A block holding a query is a leaf; otherwise it is a union with both branches set, or a null
    // branch fails.
    if (subQb.getQb() != null)
      doMetaTraversal(subQb.getQb(), desc);
    else {
      doSubQMetaTraversal(subQb.getSubqb1(), desc);
      doSubQMetaTraversal(subQb.getSubqb2(), desc);
    }
  }
}
