/*
 * Turns a tree of query blocks into CriteriaBean objects by walking it depth first, handling each
 * subquery before its parent. Each non-union block is filled first by the table plan and then by
 * the body plan. Every bean produced is appended to one shared list. A single PlanDesc is shared
 * across blocks until a union branch swaps in a fresh one.
 */
package com.welderio.hive.ql.plan;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.logical.BodyPlan;
import com.welderio.hive.ql.plan.logical.LogicalPlan;
import com.welderio.hive.ql.plan.logical.TablePlan;
import com.welderio.hive.ql.plan.logical.UnionLogicalPlan;
import com.welderio.hive.ql.plan.logical.UnionPlan;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Generate multiple plan and use functionality of different implement class.
 * qb represent query and subQ represent subquery.
 *
 */
public class PlanExecutor {

	private LogicalPlan tablePlan;
	private LogicalPlan bodyPlan;
	private UnionLogicalPlan unionPlan;
	private PlanDesc planDesc;
	private List<CriteriaBean> criteriaList;
	
	public PlanExecutor(Hive db, Configuration conf, ColumnFamilyMappingBean mappingBean) {
		this.tablePlan = new TablePlan(db, conf);
		this.planDesc = new PlanDesc();
		this.bodyPlan = new BodyPlan(mappingBean);
		criteriaList = new ArrayList<CriteriaBean>();
	}

	public CriteriaBean execute(QueryBlock qb) throws SemanticException {
		// handle subqueries if any
		for (String alias : qb.getSubqAliases()) {
			SubQueryBlock subq = qb.getSubqForAlias(alias);
			// The alias is recorded on the subquery block only after that block has been
			// processed.
			executeSubQ(subq);
			subq.setAlias(alias);
		}

		if(qb.isUnion()) {
			return null;
		} else {
			CriteriaBean criteriaBean = new CriteriaBean();
			// The table plan runs first, so whatever it records in planDesc and the bean is
			// already in place when the body plan runs.
			tablePlan.genPlan(planDesc, qb, criteriaBean);
			bodyPlan.genPlan(planDesc, qb, criteriaBean);
			criteriaList.add(criteriaBean);
			return criteriaBean;
		}
		
	}
	
	public CriteriaBean executeSubQ(SubQueryBlock subq) throws SemanticException {
		
		if(subq.getOpcode() == SubQueryBlock.Opcode.NULLOP)  {
			return execute(subq.getQb());
		} else if(subq.getOpcode() == SubQueryBlock.Opcode.UNION) {
			executeSubQ(subq.getSubqb1());
			// The right branch starts with an empty PlanDesc, so aliases registered while
			// processing the left branch are not visible to it.
			planDesc = new PlanDesc();
			executeSubQ(subq.getSubqb2());
			unionPlan = new UnionPlan();
			// Receives the whole accumulated list, including beans from blocks processed before
			// this union.
			unionPlan.genUnionPlan(criteriaList);
		}
		// UNION always ends here with null, and so do INTERSECT and DIFF, which this method does
		// not act on.
		return null;
	}
	
	public List<CriteriaBean> getCriteriaList() {
		return criteriaList;
	}
}
