/*
 * Handles a union node once the parent chain returns true. It marks the block as a union and hands
 * the node to SubQueryBreaker, which treats the union as subquery parsing under the same
 * column-family mapping and metadata. The parent's result is returned unchanged.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.SubQueryBreaker;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokUnionResolver extends TokResolver{

  private ASTNode unionNode;
  private SubQueryBreaker subQueryBreaker;
  private MetaDataAdapter ma;
  private ColumnFamilyMappingBean columnFamilyMapping;

  public TokUnionResolver(final TokResolver r, final ASTNode ast, final ColumnFamilyMappingBean cfm, final MetaDataAdapter ma) {
    super(r);
    this.unionNode = ast;
    this.ma = ma;
    this.columnFamilyMapping = cfm;
    subQueryBreaker = new SubQueryBreaker();
  }

  @Override
  protected boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    if(super.resolveParent(b, c)){

      b.setUnion(true);
      // Runs only when the parent returned true; otherwise the block is neither flagged nor
      // parsed.
      subQueryBreaker.tackleUnionProblem2SubQueryProblem(unionNode, columnFamilyMapping, ma, b);
    }
    return proceed;
  }
}
