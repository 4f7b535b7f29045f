/*
 * Stores the ORDER BY node in the block's parse info under the current clause alias, only when the
 * parent chain returned true.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokOrderbyResolver extends TokResolver{
  private ASTNode orderByNode;

  public TokOrderbyResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.orderByNode = ast;
  }

  @Override
  protected boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {
    if(super.resolveParent(b, c)){
      b.getParseInfo().setOrderByExprForClause(c.tableAlias, orderByNode);
    }
    return proceed;
  }
}
