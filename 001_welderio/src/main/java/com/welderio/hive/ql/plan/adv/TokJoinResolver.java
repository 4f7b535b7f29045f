/*
 * Builds the block's join tree from a join node, taking the condition from the third child and
 * recursing into the first child while it is itself a join. The parent chain is not run, so
 * proceed stays true.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.QueryBlockJoinTree;
import com.welderio.hive.ql.plan.core.JoinBreaker;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public class TokJoinResolver extends TokResolver{

  private ASTNode joinNode;

  public TokJoinResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.joinNode = ast;
  }

  @Override
  protected boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) {

    b.setQbj(buildJoinTree(joinNode));

    return proceed;
  }

  private QueryBlockJoinTree buildJoinTree(final ASTNode n) {
    QueryBlockJoinTree qbj = new QueryBlockJoinTree();

    ASTNode child1 = (ASTNode)n.getChild(0);
    ASTNode child3 = (ASTNode)n.getChild(2);

    // Example: a JOIN b JOIN c nests as (JOIN (JOIN a b c1) c c2), giving an outer tree with c2
    // whose source holds c1.
    if (JoinBreaker.isJoinToken(child1.getToken().getType()))
      qbj.setJoinSrc(buildJoinTree(child1));

    qbj.setJoinCond(child3);

    return qbj;
  }
}
