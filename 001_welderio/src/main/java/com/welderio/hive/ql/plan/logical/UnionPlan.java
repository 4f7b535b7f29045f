/*
 * Supports only union checking: genPlan always throws, and genUnionPlan compares each branch with
 * the first by result-column count alone.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.List;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public class UnionPlan extends HareLogicalPlan {

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean outputCriteriaBean) throws SemanticException {
    throw new SemanticException("Method: genPlan is un supported in union plan.");
  }

  @Override
  public void genUnionPlan(List<CriteriaBean> criteriaBeans) throws SemanticException {
    // An empty list throws IndexOutOfBoundsException here; null branches after the first are
    // skipped.
    CriteriaBean first = criteriaBeans.get(0);
    for (int i = 1; i < criteriaBeans.size(); i++) {
      if (criteriaBeans.get(i) == null) {
        continue;
      }
      // For example, a first branch with 3 columns and another with 2 fails, while 2 and 2 pass
      // even if the column types differ.
      if (first.getResultColumns().size() != criteriaBeans.get(i).getResultColumns().size()) {
        throw new SemanticException(ErrorMsg.UNION_SCHEMA_BOTH_NOT_MATCH.getMsg());
      }
    }
  }

}
