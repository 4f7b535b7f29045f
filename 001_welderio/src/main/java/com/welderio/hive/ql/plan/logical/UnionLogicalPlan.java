package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.List;

/**
 * Union planning on a list of already built criteria beans.
 */
public interface UnionLogicalPlan {
  void genUnionPlan(List<CriteriaBean> criteriaBeans);
}
