/*
 * Contract for a plan step that reads a query block and a plan description and fills the given
 * CriteriaBean.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public interface LogicalPlan {
	public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException;
}
