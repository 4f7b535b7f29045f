package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.validation.ErrorMsg;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Records the insert destination of a clause and names the clause after the current nesting level.
 */
public class TokDestationResolver extends TokResolver{

  private ASTNode destNode;

  public TokDestationResolver(final TokResolver r, final ASTNode ast) {
    super(r);
    this.destNode = ast;
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    if(super.resolveParent(b, c)){

      // Each destination takes the next level number, so clause aliases run "insclause-0",
      // "insclause-1", and so on, and later resolvers key their expressions by this alias.
      c.tableAlias = "insclause-" + c.level; c.level++;

      // no INSERT destination is allowed inside a subquery
      if(b.getQbp().getIsSubQ()){
        // Inside a subquery only a destination whose first child has token TOK_DIR and grandchild
        // token TOK_TMP_FILE is accepted.
        ASTNode p = (ASTNode)destNode.getChild(0);
        if(p.getToken().getType() != HiveParser.TOK_DIR || 
            ((ASTNode)p.getChild(0)).getToken().getType() != HiveParser.TOK_TMP_FILE){
          throw new SemanticException(ErrorMsg.NO_INSERT_INSUBQUERY.getMsg());
        }
      }
      // insClause-0  (TOK_TAB (TOK_TABNAME orders))
      b.getQbp().setDestForClause(c.tableAlias, (ASTNode)destNode.getChild(0));
    }

    return proceed;
  }
}
