/*
 * Checks the select list of each clause and records its items in the CriteriaBean. Clauses run in
 * sorted name order. Each one sets the distinct flag, rejects hint lists, transforms and multiple
 * aliases, and runs every item through genExprNode against the first table's resolver. Items are
 * tackled as SEL expressions only when the bean held no result columns on entry.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.NodeExprBreaker;
import com.welderio.hive.ql.plan.criteria.CriteriaTackler;
import com.welderio.hive.ql.plan.criteria.ExpressionTackler;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.TreeSet;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;

public class SelectPlan extends HareLogicalPlan {
  private CriteriaTackler expressionTackler;

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException {
    TableBean tableBean = criteriaBean.getTableName().get(0);
    RowResolver inputRR = planDesc.getRwsch(tableBean.getTableAlias());

    // Read once before the loop, so a result list that is already filled suppresses SEL tackling
    // for every clause, and items tackled in one clause do not suppress the next.
    boolean isResultColumnEmpty = criteriaBean.getResultColumns().isEmpty();
    TreeSet<String> ks = new TreeSet<String>(qb.getParseInfo().getClauseNames());
    for (String clause : ks) {
      ASTNode selectExprs = qb.getParseInfo().getSelForClause(clause);
      // for transform query : "Select transform (" node under select node
      criteriaBean
          .setIsDistinct(selectExprs.getType() == HiveParser.TOK_SELECTDI);
      // Hint lists and transform are rejected.
      if (selectExprs.getChild(0).getType() == HiveParser.TOK_HINTLIST) {
        throw new SemanticException(ErrorMsg.INVALID_HINT_LIST.getMsg());
      }
      // Child 0 of the first select item is its expression; a transform there is rejected.
      if (selectExprs.getChild(0).getChild(0).getType() == HiveParser.TOK_TRANSFORM) {
        throw new SemanticException(ErrorMsg.INVALID_TRANSFORM.getMsg());
      }
      // Resolve columns of select(resultColumn list). Split table and column
      // names into distinct beans
      for (int i = 0; i < selectExprs.getChildCount(); i++) {
        ASTNode selectExpr = (ASTNode) selectExprs.getChild(i);
        // A select item holds the expression plus at most one alias, so three or more children
        // means several aliases, which is rejected.
        if (selectExpr.getChildCount() < 3) {
          ASTNode column = (ASTNode) selectExpr.getChild(0);
          TypeCheckCtx tcCtx = new TypeCheckCtx(inputRR);
          // Stateful functions are allowed here only; the where, group-by and having steps use a
          // plain context.
          tcCtx.setAllowStatefulFunctions(true);
          // The generated expression is not kept here.
          NodeExprBreaker.genExprNode(column, tcCtx, qb.isHBaseQuery());

          if (isResultColumnEmpty && selectExpr.getType() == HiveParser.TOK_SELEXPR) {
            expressionTackler = new ExpressionTackler(criteriaBean, selectExpr, ExpressionTackler.SEL);
            expressionTackler.tackle();
          }
        } else {
          throw new SemanticException(ErrorMsg.INVALID_MULTIPLE_ALIAS.getMsg());
        }
      }
    }

  }

  private String[] resolveColumnAlias(ASTNode selExpr, RowResolver rr, int i) {
    String tabAlias = null;
    String colAlias = null;
    String[] retVal = new String[] {colAlias, null};

    ASTNode colNameNode = (ASTNode) selExpr.getChild(0);

    if (colNameNode.getType() == HiveParser.TOK_TABLE_OR_COL) {
      colAlias = BaseSemanticAnalyzer.unescapeIdentifier(colNameNode.getChild(0).getText());
    }

    if (colNameNode.getType() == HiveParser.DOT) {
      ASTNode tableNode = (ASTNode) colNameNode.getChild(0);
      if (tableNode.getType() == HiveParser.TOK_TABLE_OR_COL) {
        String tableName = BaseSemanticAnalyzer.unescapeIdentifier(tableNode.getChild(0).getText());

        if (rr.hasTableAlias(tableName)) {
          tabAlias = tableName;
        }
      }

      ASTNode aliasNode = (ASTNode) colNameNode.getChild(1);
      if (aliasNode.getType() == HiveParser.Identifier) {
        colAlias = BaseSemanticAnalyzer.unescapeIdentifier(aliasNode.getText());
      }

    }

    if (colAlias == null) {
      // Fall back to this "_c"+ID convention if we can't construct a good alias.
      String defaultAlias = "_c" + i;
    }

    return retVal;
  }

}
