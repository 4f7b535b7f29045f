/*
 * Stores the HAVING node under the current clause alias once the parent chain returns true, and
 * collects the aggregation calls found in the having condition into the clause's aggregations.
 * When the parent returns false, nothing is recorded.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.AggregationBreaker;

import java.util.LinkedHashMap;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokHavingResolver extends TokResolver{
  private ASTNode havingNode;
  private AggregationBreaker aggregationBreaker;

  public TokHavingResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.havingNode = ast;
    aggregationBreaker = new AggregationBreaker();
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    if(super.resolveParent(b, c)){
      b.getQbp().setHavingExprForClause(c.tableAlias, havingNode);

      LinkedHashMap<String, ASTNode> aggregations = new LinkedHashMap<String, ASTNode>();
      // Child 0 is the condition; its aggregations are added through addAggregationExprsForClause
      // rather than set.
      aggregationBreaker.collectAggregations((ASTNode) havingNode.getChild(0), aggregations);
      b.getQbp().addAggregationExprsForClause(c.tableAlias, aggregations);
    }
    return proceed;
  }
}
