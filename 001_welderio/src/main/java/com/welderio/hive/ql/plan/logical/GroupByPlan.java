/*
 * Records the group-by keys and aggregation calls of each clause into the CriteriaBean. It then
 * rewrites the row resolver of the first table so that later steps resolve grouped output by
 * expression. Clauses are visited in sorted name order, and aggregation nodes are registered in
 * the resolver with a placeholder void column.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.QueryBlockParseInfo;
import com.welderio.hive.ql.plan.core.GroupByBreaker;
import com.welderio.hive.ql.plan.core.NodeExprBreaker;
import com.welderio.hive.ql.plan.criteria.CriteriaTackler;
import com.welderio.hive.ql.plan.criteria.ExpressionTackler;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class GroupByPlan extends HareLogicalPlan {
  private CriteriaTackler tackler;
  private GroupByBreaker groupByBreaker = new GroupByBreaker();

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException {
    RowResolver inputRR = null;
    // Only the first table of the bean is used; its alias selects the resolver from planDesc.
    TableBean fromTableBean = criteriaBean.getTableName().get(0);
    inputRR = planDesc.getRwsch(fromTableBean.getTableAlias());

    // The TreeSet sorts the clause names, giving a fixed visiting order.
    TreeSet<String> ks = new TreeSet<String>(qb.getParseInfo().getClauseNames());
    QueryBlockParseInfo parseInfo = qb.getParseInfo();
    for (String dest : ks) {
      // Analyze groupby clause
      List<ASTNode> groupByExprs = groupByBreaker.getGroupBy4Clause(parseInfo, dest);
      if (groupByExprs.size() > 0) {
        // The group-by resolver is built with no output resolver passed, and then each key is
        // tackled as a GBY expression.
        groupByBreaker.getRRFromGroupBy(inputRR, null, qb, dest);
        for (ASTNode groupByExpr : groupByExprs) {
          tackler = new ExpressionTackler(criteriaBean, groupByExpr, ExpressionTackler.GBY);
          tackler.tackle();
        }
      }

      // Analyze the aggregation functions
      Map<String, ASTNode> aggregationTrees = parseInfo.getAggregationExprsForClause(dest);
      for (Map.Entry<String, ASTNode> entry : aggregationTrees.entrySet()) {
        ASTNode value = entry.getValue();
        // Get the parameters
        for (Node exprNode : value.getChildren()) {
          TypeCheckCtx tcCtx = new TypeCheckCtx(inputRR);
          NodeExprBreaker.genExprNode((ASTNode) exprNode, tcCtx, qb.isHBaseQuery());
        }

        // Add the aggregation function to a RowResolver for future
        inputRR.putExpression(value, new ColumnInfo("",
            TypeInfoFactory.getPrimitiveTypeInfo("void"), "", false));
      }

      // With grouping or aggregation, drop the table alias and resolve by expression
      if (aggregationTrees.size() > 0 || (groupByExprs != null && groupByExprs.size() > 0)) {
        inputRR.getRslvMap().remove(
            criteriaBean.getTableName().get(0).getTableAlias().toLowerCase());
        inputRR.setIsExprResolver(true);
      }
    }
  }

}
