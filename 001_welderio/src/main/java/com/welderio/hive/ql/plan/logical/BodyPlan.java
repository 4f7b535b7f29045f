/*
 * Builds the body of one query block into a shared CriteriaBean. The where, having, group by and
 * select sub-plans run in that fixed order, then each clause's limit and order by or sort by are
 * applied, and an HBase tackler finishes the bean. Where and having run before group by, which
 * drops the table alias from the resolver it fetches once grouping or aggregation is present.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.QueryBlockParseInfo;
import com.welderio.hive.ql.plan.criteria.CollationTackler;
import com.welderio.hive.ql.plan.criteria.CriteriaTackler;
import com.welderio.hive.ql.plan.criteria.HBaseTackler;

import org.apache.hadoop.hive.ql.parse.SemanticException;

public class BodyPlan extends HareLogicalPlan {
  private LogicalPlan groupByPlan = new GroupByPlan();
  private LogicalPlan wherePlan = new WherePlan();
  private LogicalPlan havingPlan;
  private LogicalPlan selectPlan = new SelectPlan();
  private CriteriaTackler sortTackler; // Order by or sort by
  private CriteriaTackler hbaseTackler;

  /**
   * The mapping is kept only for the final HBase tackler; the sub-plans are built without it.
   */
  public BodyPlan(ColumnFamilyMappingBean columnFamilyMapping) {
    super(columnFamilyMapping);
    havingPlan = new HavingPlan();
  }

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException {
    wherePlan.genPlan(planDesc, qb, criteriaBean);
    havingPlan.genPlan(planDesc, qb, criteriaBean);
    groupByPlan.genPlan(planDesc, qb, criteriaBean);
    selectPlan.genPlan(planDesc, qb, criteriaBean);

    QueryBlockParseInfo queryBlockParseInfo = qb.getQbp();
    for (String clause : queryBlockParseInfo.getClauseNames()) {
      Integer limit = null;
      // With limits on several clauses, the last clause visited overwrites the bean's limit
      // number.
      if ((limit = queryBlockParseInfo.getDestLimit(clause)) != null) {
        criteriaBean.setLimitNumber(limit);
      }

      // Set order by or sort by
      if (queryBlockParseInfo.getOrderByForClause(clause) != null) {
        sortTackler =
            new CollationTackler(criteriaBean, queryBlockParseInfo.getOrderByForClause(clause),
                CollationTackler.ORDER_BY);
        sortTackler.tackle();
      }

      // When both order by and sort by exist, both tackle the bean, with sort by going second.
      if (queryBlockParseInfo.getSortByForClause(clause) != null) {
        sortTackler =
            new CollationTackler(criteriaBean, queryBlockParseInfo.getSortByForClause(clause),
                CollationTackler.SORT_BY);
        sortTackler.tackle();
      }
    }

    hbaseTackler = new HBaseTackler(criteriaBean, null, qb, columnFamilyMapping);
    hbaseTackler.tackle();
  }
}
