/*
 * Contract for checking a union across the criteria beans of its branches.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.List;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public interface UnionLogicalPlan {
  void genUnionPlan(List<CriteriaBean> criteriaBeans) throws SemanticException;
}
