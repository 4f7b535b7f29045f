/*
 * Common base for the logical plans. It holds an optional column-family mapping, which is null
 * when the no-argument constructor is used, and by default rejects union planning, so only
 * subclasses overriding genUnionPlan accept it.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public abstract class HareLogicalPlan implements LogicalPlan, UnionLogicalPlan {

  private static final Log log = LogFactory.getLog(HareLogicalPlan.class);

  protected ColumnFamilyMappingBean columnFamilyMapping;

  public HareLogicalPlan() {

  }

  public HareLogicalPlan(ColumnFamilyMappingBean columnFamilyMapping) {
    this.columnFamilyMapping = columnFamilyMapping;
  }

  @Override
  public void genUnionPlan(List<CriteriaBean> list) throws SemanticException {
    throw new SemanticException("Un support genUnion plan.");
  }
}
