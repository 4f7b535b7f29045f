/*
 * Plans the HAVING clause of each clause that has one. It builds a fresh resolver describing the
 * select output, runs the having condition through genExprNode against it and hands the having
 * node to a HavingTackler. Select items are registered by kind (plain column, all-columns, other
 * expression, function), and select expressions are tackled into the CriteriaBean. Column aliases
 * are added as extra names, and group-by output is merged in before the condition is checked.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.QueryBlockParseInfo;
import com.welderio.hive.ql.plan.core.GroupByBreaker;
import com.welderio.hive.ql.plan.core.NodeExprBreaker;
import com.welderio.hive.ql.plan.criteria.CriteriaTackler;
import com.welderio.hive.ql.plan.criteria.ExpressionTackler;
import com.welderio.hive.ql.plan.criteria.HavingTackler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class HavingPlan extends HareLogicalPlan {
  private CriteriaTackler havingTackler;
  private CriteriaTackler expressionTackler;
  private GroupByBreaker groupByBreaker = new GroupByBreaker();

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException {
    // Only the first table of the bean is consulted; its alias picks the input resolver and, for
    // star selects, the column map.
    String fromTableAlias = criteriaBean.getTableName().get(0).getTableAlias();

    TreeSet<String> ks = new TreeSet<String>(qb.getParseInfo().getClauseNames());

    RowResolver inputRR = planDesc.getRwsch(fromTableAlias);

    QueryBlockParseInfo parseInfo = qb.getParseInfo();
    for (String clause : ks) {
      ASTNode havingExpr = null;
      if ((havingExpr = parseInfo.getHavingForClause(clause)) != null) {
        ASTNode selectExprs = parseInfo.getSelForClause(clause);
        // A new resolver is made for each clause, so names registered for one having are not seen
        // by another.
        RowResolver havingInputRR = new RowResolver();
        havingInputRR.setExprResolver(true);
        // Register the select items in the having resolver
        TypeCheckCtx tcCtx = new TypeCheckCtx(inputRR);
        for (Node selectExpr : selectExprs.getChildren()) {
          ASTNode node = (ASTNode) selectExpr;
          // Token types of the Hive parser
          int tokType = ((ASTNode) node.getChild(0)).getType();
          // TOK_TABLE_OR_COL and DOT take the column-reference branch, TOK_ALLCOLREF the
          // all-columns branch, the function tokens the bigint branch.
          if (tokType != HiveParser.TOK_TABLE_OR_COL && tokType != HiveParser.DOT) {
            if (tokType == HiveParser.TOK_ALLCOLREF) {
              // For a star select, the having resolver takes the input resolver's map, and each
              // column of the from alias is put again under that alias.
              havingInputRR.setRslvMap(inputRR.getRslvMap());
              LinkedHashMap<String, ColumnInfo> columns =
                  havingInputRR.getRslvMap().get(
                      fromTableAlias.toLowerCase());
              for (ColumnInfo column : columns.values()) {
                havingInputRR.put(fromTableAlias, column.getInternalName(), column);
              }
            } else if (tokType != HiveParser.TOK_FUNCTION && tokType != HiveParser.TOK_FUNCTIONDI && tokType != HiveParser.TOK_FUNCTIONSTAR) {
              // Other Expression: resolve the columns inside it
              resolveColumns((ASTNode) node.getChild(0), havingInputRR, tcCtx, qb);
              if (node.getChildCount() > 1) {
                ASTNode aliasNode = (ASTNode) node.getChild(1);
                havingInputRR.put("", aliasNode.getText(),
                    new ColumnInfo(aliasNode.getText(),
                        TypeInfoFactory.getPrimitiveTypeInfo("string"), "", false));
              }
            } else {
              // Function calls such as count(*) are typed bigint whatever the function is, and are
              // keyed by their AST.
              ColumnInfo column =
                  new ColumnInfo("", TypeInfoFactory.getPrimitiveTypeInfo("bigint"), "", false);
              havingInputRR.putExpression((ASTNode) node.getChild(0), column);
            }
          } else {
            // Column Reference
            ASTNode expr = (ASTNode) node.getChild(0);
            // The cast requires the column reference to yield an ExprNodeColumnDesc; any other
            // descriptor type throws ClassCastException.
            ExprNodeDesc columnDesc =
                (ExprNodeDesc) NodeExprBreaker.genExprNode(expr, tcCtx, qb.isHBaseQuery()).get(expr);
            ColumnInfo column =
                new ColumnInfo(((ExprNodeColumnDesc) columnDesc).getColumn(),
                    columnDesc.getTypeInfo(), "", false);
            havingInputRR.putExpression(expr, column);
          }

          // TOK_SELEXPR selects which select items are also tackled as criteria.
          if (node.getType() == HiveParser.TOK_SELEXPR) {
            expressionTackler = new ExpressionTackler(criteriaBean, node, ExpressionTackler.SEL);
            expressionTackler.tackle();
          }
        }

        Map<ASTNode, String> colAliases = qb.getParseInfo().getAllExprToColumnAlias();
        // This lets the condition use select aliases: for count(*) AS c, the entry registered for
        // count(*) is also stored under c with an empty table alias.
        for (ASTNode expr : colAliases.keySet()) {
          if (havingInputRR.getExpression(expr) != null) {
            havingInputRR.put("", colAliases.get(expr), havingInputRR.getExpression(expr));
          }
        }

        // Merges the group-by keys into the having resolver, using the table resolver as input.
        groupByBreaker.getRRFromGroupBy(inputRR, havingInputRR, qb, clause);

        // change the exprResolver to false
        havingInputRR.setExprResolver(false);
        // The condition is checked only after every select item, alias and group-by key is
        // registered, so names that only the select list provides are already known.
        tcCtx = new TypeCheckCtx(havingInputRR);
        // Child 0 of the having node is the condition; the tackler receives the whole node.
        ASTNode havingCondition = (ASTNode) havingExpr.getChild(0);
        NodeExprBreaker.genExprNode(havingCondition, tcCtx, qb.isHBaseQuery());

        havingTackler = new HavingTackler(criteriaBean, havingExpr);
        havingTackler.tackle();
      }
    }

  }

  /**
   * Walks an expression depth first and registers every column reference it finds. Constants and
   * other leaves are skipped, and a reference's own children are not walked.
   */
  private void resolveColumns(ASTNode node, RowResolver havingInputRR, TypeCheckCtx tcCtx,
      QueryBlock qb) throws SemanticException {
    for (Node expr : node.getChildren()) {
      ASTNode child = (ASTNode) expr;
      int tokType = child.getType();

      if (tokType == HiveParser.TOK_TABLE_OR_COL || tokType == HiveParser.DOT) {
        // Column Reference
        ExprNodeDesc columnDesc =
            (ExprNodeDesc) NodeExprBreaker.genExprNode(child, tcCtx, qb.isHBaseQuery())
                .get(child);
        ColumnInfo column =
            new ColumnInfo(((ExprNodeColumnDesc) columnDesc).getColumn(),
                columnDesc.getTypeInfo(), "", false);
        havingInputRR.putExpression(child, column);
      } else if (child.getChildCount() > 0) {
        resolveColumns(child, havingInputRR, tcCtx, qb);
      }
    }
  }
}
