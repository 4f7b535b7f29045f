/*
 * Runs each clause's WHERE condition through genExprNode against the first table's row resolver.
 * It then passes the where node to a WhereTackler, which tackles it into the CriteriaBean.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.NodeExprBreaker;
import com.welderio.hive.ql.plan.criteria.CriteriaTackler;
import com.welderio.hive.ql.plan.criteria.WhereTackler;

import java.util.TreeSet;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;

public class WherePlan extends HareLogicalPlan {
  private CriteriaTackler whereTackler;

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException {
    RowResolver inputRR = null;
    TableBean tableBean = criteriaBean.getTableName().get(0);
    inputRR = planDesc.getRwsch(tableBean.getTableAlias());

    // Clause names are visited in sorted order, and clauses without a where are skipped.
    TreeSet<String> ks = new TreeSet<String>(qb.getParseInfo().getClauseNames());
    for (String dest : ks) {
      ASTNode whereExpr = null;
      if ((whereExpr = qb.getParseInfo().getWhrForClause(dest)) != null) {
        TypeCheckCtx tcCtx = new TypeCheckCtx(inputRR);
        // Child 0 of the where node is the condition; it is processed before tackling, and the
        // generated expression is not kept.
        NodeExprBreaker.genExprNode((ASTNode) whereExpr.getChild(0), tcCtx, qb.isHBaseQuery());
        whereTackler = new WhereTackler(criteriaBean, whereExpr);
        whereTackler.tackle();
      }
    }
  }

}
