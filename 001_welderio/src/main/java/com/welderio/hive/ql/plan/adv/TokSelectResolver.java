/*
 * Records a SELECT clause under the current clause alias. It rejects hint lists, collects the
 * clause's aggregation calls, maps each aliased expression to its column alias and keeps the
 * distinct aggregations. Unlike the guarded resolvers, it does all of this even when the parent
 * chain returned false, and passes that result on.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.AggregationBreaker;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokSelectResolver extends TokResolver{

  private ASTNode selectNode;
  private AggregationBreaker aggregationBreaker;

  public TokSelectResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.selectNode = ast;
    aggregationBreaker = new AggregationBreaker();
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {
    // The parent's result is kept only for the return value; the steps below run either way.
    proceed = super.resolveParent(b, c);

    // Stored before the hint check, so a rejected hint list has already been recorded when the
    // exception is thrown.
    b.getQbp().setSelExprForClause(c.tableAlias, selectNode);

    // hint lists are not supported
    if(((ASTNode)selectNode.getChild(0)).getToken().getType() == HiveParser.TOK_HINTLIST){
      throw new SemanticException(ErrorMsg.INVALID_TOKEN_HINTLIST.getMsg());
    }

    // 在select的location找Function
    LinkedHashMap<String, ASTNode> aggregations = 
        aggregationBreaker.getAggregationsFromSelect(selectNode, b, c.tableAlias);
    // Runs after aggregations are collected, so those aggregations are not affected by the aliases
    // recorded here.
    setExprColumnAliases(b, selectNode);
    b.getQbp().setAggregationExprsForClause(c.tableAlias, aggregations);

    // Check for distinct
    b.getQbp().setDistinctFuncExprsForClause(c.tableAlias, collectDistinctFuncExprs(aggregations));

    return proceed;
  }

  private void setExprColumnAliases(final QueryBlock b, final ASTNode selExpr) {
    // Example: (TOK_SELEXPR (TOK_FUNCTION count x) cnt) maps the count node to "cnt"; a select
    // expression with one child has no alias and is skipped.
    for(int i = 0; i < selExpr.getChildCount(); ++i) {
      ASTNode selectChild = (ASTNode) selExpr.getChild(i);
      // select expression carrying an alias
      if ((selectChild.getToken().getType() == HiveParser.TOK_SELEXPR) && 
          (selectChild.getChildCount() == 2)) {
        String column = super.unescapeIdentifier(selectChild.getChild(1).getText());
        ASTNode expr = (ASTNode) selectChild.getChild(0);
        b.getQbp().setExprToColumnAlias(expr, column);
      }
    }
  }

  /**
   * Keeps aggregation nodes of token TOK_FUNCTIONDI, in the map's insertion order.
   */
  private List<ASTNode> collectDistinctFuncExprs(HashMap<String, ASTNode> map) {
    List<ASTNode> res = new ArrayList<ASTNode>();
    Iterator iter = map.entrySet().iterator();
    ASTNode node;
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      node = (ASTNode) entry.getValue();
      // TOK_FUNCTIONDI marks a call with DISTINCT, such as count(DISTINCT x).
      if (node.getToken().getType() == HiveParser.TOK_FUNCTIONDI) {
        res.add(node);
      }
    }
    return res;
  }
}
