/*
 * Runs only the parent chain and returns its outcome; the insert node itself adds nothing to the
 * block.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokInsertResolver extends TokResolver{

  private ASTNode insertNode;

  protected TokInsertResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.insertNode = ast;
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {
    super.resolveParent(b, c);
    return proceed;
  }
}
