/*
 * Stores the LIMIT count for the current clause alias when the parent chain returned true.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokLimitResolver extends TokResolver{

  private ASTNode limitNode;

  public TokLimitResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.limitNode = ast;
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    if(super.resolveParent(b, c)){

      // The child's text must be a decimal integer; new Integer throws NumberFormatException
      // otherwise.
      b.getQbp().setDestLimit(c.tableAlias, new Integer(this.limitNode.getChild(0).getText())); // sal desc limit 5
    }
    return proceed;
  }
}
