/*
 * Fallback for unsupported tokens. It runs the parent chain first, so exceptions raised by earlier
 * clauses surface first, and then always throws with the node's text.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.validation.ErrorMsg;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokUnKnowResolver extends TokResolver{
  private ASTNode unknownNode;

  public TokUnKnowResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.unknownNode = ast;
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {
    super.resolveParent(b, c);

    throw new SemanticException(ErrorMsg.UNKNOW_OR_NOT_SUPPORT_TOK.format(unknownNode.getText()));
  }
}
