/*
 * Base of a chain of clause resolvers, in which each resolver holds its parent. Subclasses call
 * resolveParent first, so the chain runs from its root down to the resolver that was invoked. The
 * proceed flag carries the parent's result down, and a resolver may set it to false so that
 * guarded resolvers after it skip their work.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public abstract class TokResolver {

  protected TokResolver parent;
  /**
   * Starts true and is overwritten by the parent's result in resolveParent.
   */
  protected boolean proceed = true;


  protected TokResolver(final TokResolver r){
    this.parent = r;
  }

  protected abstract boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException;

  protected boolean resolveParent(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    // With no parent, proceed keeps its current value.
    if(null != parent)
      proceed = parent.genTokInfo(b, c);

    return proceed;
  }

  public String getUnescapedName(final ASTNode tableOrColumnNode) {
    return BaseSemanticAnalyzer.getUnescapedName(tableOrColumnNode);
  }

  public String unescapeIdentifier(final String val) {
    return BaseSemanticAnalyzer.unescapeIdentifier(val);
  }

  public String getUnescapedUnqualifiedTableName(ASTNode tableNameNode) {
    return BaseSemanticAnalyzer.getUnescapedUnqualifiedTableName(tableNameNode);
  }
}
