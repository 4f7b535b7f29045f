/*
 * Stores the GROUP BY node under the current clause alias, but only when the parent chain returned
 * true; otherwise nothing is stored and the false result is passed on.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokGroupbyResolver extends TokResolver{

  private ASTNode groupByNode;

  public TokGroupbyResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.groupByNode = ast;
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    if(super.resolveParent(b, c)){

      b.getQbp().setGroupByExprForClause(c.tableAlias, groupByNode);
    }
    return proceed;
  }
}
