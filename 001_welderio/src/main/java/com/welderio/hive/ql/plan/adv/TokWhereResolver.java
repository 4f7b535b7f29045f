/*
 * Stores the WHERE node for the current clause alias and handles one subquery nested in it by
 * parsing it separately under a fixed alias. Like the select resolver, it records the clause even
 * when the parent chain returned false, and passes that result on.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.SubQueryBreaker;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokWhereResolver extends TokResolver {

  private ASTNode whereNode;
  private SubQueryBreaker subQueryBreaker;
  private ColumnFamilyMappingBean columnFamilyMapping;
  private MetaDataAdapter ma;

  public TokWhereResolver(final TokResolver r, final ASTNode ast,
      final ColumnFamilyMappingBean cfm, final MetaDataAdapter ma) {
    super(r);
    this.whereNode = ast;
    this.columnFamilyMapping = cfm;
    this.ma = ma;
    subQueryBreaker = new SubQueryBreaker();
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    proceed = super.resolveParent(b, c);
    
    b.getQbp().setWhrExprForClause(c.tableAlias, whereNode);

    // No subqueries leaves only the stored WHERE node.
    List<ASTNode> subQueries = subQueryBreaker.findSubQueries(whereNode);
    if (subQueries.size() > 0)
    {
      // Currently only one SubQuery was handled
      ASTNode subQuery = subQueries.get(0);

      // Two or more subqueries in one condition are rejected.
      if(subQueries.size() > 1){
        throw new SemanticException(ErrorMsg.UNSUPPORTED_SUBQUERY_EXPRESSION_1.getMsg());
      }

      // An IN subquery must select exactly one expression; child 1 of the subquery node is its
      // query.
      if(subQueryBreaker.isSubQueryTypeIN(subQuery) && 
          1 < subQueryBreaker.countSelectExprInSubQuery((ASTNode)subQuery.getChild(1))){
        throw new SemanticException(ErrorMsg.UNSUPPORTED_SUBQUERY_EXPRESSION_2.getMsg());
      }

      // Alias string is a dummy,  whereSubQueries.size() is no more than 1.
      String sqAlias = "haresubqueryalias";

      // Fails if the fixed alias is already registered in this block.
      if (b.exists(sqAlias)){
        throw new SemanticException(ErrorMsg.AMBIGUOUS_TABLE_ALIAS.format(sqAlias));
      }

      // Get subQuery sub tree and start reparsing.
      if(!AdvanceParser.AdvanceContext.parsedNodes.contains(subQuery)){
        subQueryBreaker.tackleSubQueryProblem((ASTNode)subQuery.getChild(1), 
            sqAlias, columnFamilyMapping, this.ma, b);
        b.setSubquery(true);
        AdvanceParser.AdvanceContext.parsedNodes.add(subQuery);
      }
    }

    return proceed;
  }
}
