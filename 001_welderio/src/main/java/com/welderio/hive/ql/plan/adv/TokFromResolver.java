/*
 * Resolves a FROM clause into the query block after the parent chain has run, and accepts exactly
 * one source child. A table reference registers its alias and source tree. A subquery that is not
 * a union is handed to SubQueryBreaker and returns false. A join registers each of its sources,
 * marks the block as a join and builds the join tree through TokJoinResolver. Returning false
 * makes resolvers that guard on resolveParent skip their work for this block.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.JoinBreaker;
import com.welderio.hive.ql.plan.core.SubQueryBreaker;
import com.welderio.hive.ql.validation.ErrorMsg;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TokFromResolver extends TokResolver{

  private ASTNode fromNode;
  /**
   * Built per resolver; parses subquery sources separately against the same column-family mapping
   * and metadata.
   */
  private SubQueryBreaker subQueryBreaker;
  /**
   * Set only for join sources.
   */
  private TokResolver nestedResolver;
  private ColumnFamilyMappingBean columnFamilyMapping;
  private MetaDataAdapter ma;

  public TokFromResolver(final TokResolver r, final ASTNode ast, final ColumnFamilyMappingBean cfm, final MetaDataAdapter ma) {
    super(r);
    this.fromNode = ast;
    this.columnFamilyMapping = cfm;
    this.ma = ma;
    subQueryBreaker = new SubQueryBreaker();
  }

  @Override
  public boolean genTokInfo(final QueryBlock b, final AdvanceParser.AdvanceContext c) throws SemanticException {

    if(super.resolveParent(b, c)){

      int numChild = fromNode.getChildCount();
      // Two comma-separated sources give two children and are rejected, with the count in the
      // message.
      if (numChild > 1){
        throw new SemanticException(ErrorMsg.MULTIPLE_TABLE.format(numChild + ""));
      }

      ASTNode p = (ASTNode)fromNode.getChild(0);
      int childType = p.getToken().getType();
      if (childType == HiveParser.TOK_TABREF){ // table reference
        addTableSource(b, p);

      } else if(childType == HiveParser.TOK_SUBQUERY){ // subquery
        // A subquery whose first child has token TOK_UNION is not reparsed, and proceed stays true.
        if(((ASTNode)p.getChild(0)).getToken().getType() != HiveParser.TOK_UNION){ // Union下不用重新parse
          addSubQuerySource(b, p);
          
          // The subquery was parsed on its own, so guarded resolvers later in the chain record
          // nothing for this block.
          proceed = false;
        }
        
      } else {
        // Any token that is neither a table, a subquery nor a join fails here.
        if (!JoinBreaker.isJoinToken(childType)){
          throw new SemanticException(ErrorMsg.UNKNOW_TOKEN.format(p.getToken().getText()));
        }
        addJoinSource(b, p);

        b.setJoin(true);
        proceed = false;
        // TokJoinResolver does not call its parent, so a null parent only builds the join tree
        // into b.
        nestedResolver = new TokJoinResolver(null, p);
        nestedResolver.genTokInfo(b, c);
      }

    }

    return proceed;
  }

  private void addSubQuerySource(final QueryBlock b, final ASTNode ast) throws SemanticException {
    // Child 0 is the query and child 1 the alias; a subquery without an alias has one child.
    if (ast.getChildCount() != 2){
      throw new SemanticException(ErrorMsg.NO_SUBQUERY_ALIAS.getMsg());
    }

    String alias = super.unescapeIdentifier(ast.getChild(1).getText());

    // An alias already used in this block, by a table or subquery, is rejected.
    if (b.exists(alias)){
      throw new SemanticException(ErrorMsg.AMBIGUOUS_TABLE_ALIAS.format(alias));
    }

    // Parse subquery and create a stack
    subQueryBreaker.tackleSubQueryProblem((ASTNode) ast.getChild(0),
        alias, columnFamilyMapping, ma, b);

    b.setSubquery(true);
  }

  private void addJoinSource(final QueryBlock b, final ASTNode ast) throws SemanticException {
    int numChild = ast.getChildCount();
    // Two children for a join without a condition, three when child 2 holds the ON condition.
    if (numChild != 2 && numChild != 3){
      throw new SemanticException(ErrorMsg.MULTIPLE_JOIN_CHILDREN.getMsg());
    }
    for (int i = 0; i < numChild; i++){
      ASTNode p = (ASTNode)ast.getChild(i);
      // Source tokens not listed here are skipped without error.
      if (p.getToken().getType() == HiveParser.TOK_TABREF)
        addTableSource(b, p);
      else if (p.getToken().getType() == HiveParser.TOK_SUBQUERY) {
        addSubQuerySource(b, p);
      } else if (JoinBreaker.isJoinToken(p.getToken().getType())){
        // Nested Join
        addJoinSource(b, p);
      } else if(p.getToken().getType() == HiveParser.TOK_PTBLFUNCTION ||
          p.getToken().getType() == HiveParser.TOK_LATERAL_VIEW){
        // unsupported source type
        throw new SemanticException(ErrorMsg.UNKNOW_TOKEN.format(p.getToken().getText()));
      }
    }
  }

  /**
   * Registers one table source under its alias and returns that alias.
   */
  private String addTableSource(final QueryBlock b, final ASTNode ast) throws SemanticException {

    // index of the alias child, "0" when there is no alias
    String aliasIndex;
    // Example: (TOK_TABREF (TOK_TABNAME orders) o) has two children, so the alias is "o"; with one
    // child the alias is the unqualified name "orders".
    if (ast.getChildCount() == 2){
      int type = ((ASTNode)ast.getChild(1)).getType();
      // An alias child of token TOK_TABLEBUCKETSAMPLE or TOK_TABLESPLITSAMPLE is rejected as an invalid alias.
      if(type == HiveParser.TOK_TABLEBUCKETSAMPLE ||
         type == HiveParser.TOK_TABLESPLITSAMPLE){
        throw new SemanticException(ErrorMsg.INVALID_TABLE_ALIAS.getMsg());
      } else {
        aliasIndex = 1 + "";
      }
    } else {
      // Three or more children are rejected as multiple aliases.
      if (ast.getChildCount() > 2){
        throw new SemanticException(ErrorMsg.MULTIPLE_TABLE_ALIAS.getMsg());
      } else {
        aliasIndex = 0 + "";
      }
    }

    ASTNode tableTree = (ASTNode)ast.getChild(0);
    String tableName = super.getUnescapedName(tableTree);

    String aliasName;
    if(!aliasIndex.equals( "0")){
      aliasName = super.unescapeIdentifier(ast.getChild(Integer.parseInt(aliasIndex)).getText());
    } else{ // No Alias case
      aliasName = super.getUnescapedUnqualifiedTableName(tableTree);
    }

    if (b.exists(aliasName)){
      throw new SemanticException(ErrorMsg.AMBIGUOUS_TABLE_ALIAS.format(aliasName));
    }

    // Records alias to table name, the alias itself and its source tree, all under the same key.
    b.setTabAlias(aliasName, tableName);
    b.addAlias(aliasName);
    b.getQbp().setSrcForAlias(aliasName, tableTree);

    return aliasName;
  }
}
