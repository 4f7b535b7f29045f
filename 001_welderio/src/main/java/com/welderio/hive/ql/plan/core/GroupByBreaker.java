/*
 * Pulls the grouping-key expressions of one destination clause's GROUP BY and registers each in a
 * row resolver, rejecting a repeated key. getGroupBy4Clause extracts the keys and stores them in
 * the shared groupByNodes field; getRRFromGroupBy uses that stored list when it is already set and
 * only otherwise computes it for dest. The list that getRRFromGroupBy works on is therefore
 * whichever clause was last extracted, not necessarily dest.
 */
package com.welderio.hive.ql.plan.core;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.QueryBlockParseInfo;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.RowResolver;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;

public class GroupByBreaker {
  /**
   * Null until getGroupBy4Clause first runs; after that getRRFromGroupBy reuses it without looking
   * at its dest argument.
   */
  private List<ASTNode> groupByNodes = null;

  public List<ASTNode> getGroupBy4Clause(QueryBlockParseInfo queryBlockParseInfo, String clause) {
    // retrieve the ASTNode in the currect clause
    ASTNode groupByNode = queryBlockParseInfo.getGroupByForClause(clause);

    // Sized to the key count; a clause with no GROUP BY node yields an empty list, which also
    // replaces any previously stored keys.
    List<ASTNode> subtree = new ArrayList<ASTNode>(groupByNode == null ? 0 : groupByNode.getChildCount());
    // extract the subtree, base on clause, from the root - AST.GroupBy
    if (null != groupByNode) {
      for (Node n : groupByNode.getChildren()) {
        // except the AST.GroupByOpr
        ASTNode gbn = (ASTNode) n;
        // Children of token TOK_GROUPING_SETS_EXPRESSION are left out; every other child is a grouping key.
        if (gbn.getType() != HiveParser.TOK_GROUPING_SETS_EXPRESSION)
          subtree.add(gbn);
      }
    }
    // copy the GroupBy subtree
    this.groupByNodes = subtree;
    return subtree;
  }

  public RowResolver getRRFromGroupBy(RowResolver groupByInputRowResolver, RowResolver groupByOutputRowResolver, QueryBlock qb, String dest) throws SemanticException {
    QueryBlockParseInfo info = qb.getParseInfo();
    groupByNodes = (groupByNodes == null) ? getGroupBy4Clause(info, dest) : groupByNodes;
    // Keys are registered in the output resolver when one is given, otherwise straight into the
    // input resolver, and that same resolver is returned.
    RowResolver rr = groupByOutputRowResolver == null ? groupByInputRowResolver : groupByOutputRowResolver;
    Map<String, ASTNode> colImpNameVsAlias = new HashMap<String, ASTNode>();
    for (ASTNode grpbyExpr : groupByNodes) {
      TypeCheckCtx tcCtx = new TypeCheckCtx(groupByInputRowResolver);
      // Each key is type-checked against the input columns before it is registered; nothing the
      // call returns is kept here.
      NodeExprBreaker.genExprNode(grpbyExpr, tcCtx, qb.isHBaseQuery());

      ASTNode importExpr = (ASTNode) (grpbyExpr.getChild(0));

      // get the column importance for HBase
      String importName = grpbyExpr.getChildCount() > 1 ? importExpr.getChild(0).getText() + grpbyExpr.getText()
          + grpbyExpr.getChild(1).getText() : importExpr.getText();

      if (!colImpNameVsAlias.containsKey(importName)) {
        colImpNameVsAlias.put(importName, importExpr);
        // Only the key expression matters to later lookups, so it gets a placeholder column of
        // type void with empty names.
        rr.putExpression(grpbyExpr, new ColumnInfo("", TypeInfoFactory.getPrimitiveTypeInfo("void"), "", false));
      } else {
        // same column importance already exists
        throw new SemanticException(ErrorMsg.DUPLICATE_GROUPBY_KEY.format(importExpr.getText()));
      }
    }
    return rr;
  }
}
