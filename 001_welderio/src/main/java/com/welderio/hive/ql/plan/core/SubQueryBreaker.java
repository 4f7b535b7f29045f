/*
 * Finds sub-query expressions in a parse tree and turns a query or union subtree into a
 * SubQueryBlock tree registered as an alias of the enclosing query block. fillSubQueryBlock
 * recurses: a TOK_QUERY is parsed into its own nested query block, and a TOK_UNION becomes a UNION
 * block whose two branches are filled the same way. Any other root leaves the block without a
 * query or branches.
 */
package com.welderio.hive.ql.plan.core;

import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.SubQueryBlock;
import com.welderio.hive.ql.plan.adv.AdvanceParserImpl;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class SubQueryBreaker {

  /**
   * Collects all sub-query nodes of the tree.
   * 
   * @param root
   * @return
   */
  public List<ASTNode> findSubQueries(ASTNode root) {
    List<ASTNode> subQueries = new ArrayList<ASTNode>();
    collectSubQueryNodes(root, subQueries);
    return subQueries;
  }

  public boolean isSubQueryTypeIN(ASTNode node) {
    // the operator token is the first grandchild
    ASTNode child = (ASTNode) ((ASTNode) node.getChild(0)).getChild(0);
    return child.getType() == HiveParser.KW_IN;
  }

  /**
   * Counts TOK_SELEXPR nodes under a node, not descending into TOK_FROM nodes.
   */
  public int countSelectExprInSubQuery(ASTNode node) {
    switch (node.getType()) {
      // Returning 0 at TOK_FROM keeps select expressions of queries nested in a FROM out of the
      // count.
      case HiveParser.TOK_FROM:
        return 0;
      case HiveParser.TOK_SELEXPR:
        // A select expression counts once and its own subtree is not searched, so a select of two
        // expressions gives 2.
        return 1;
      default:
        int count = 0;
        int sz = node.getChildCount();
        for (int i = 0; i < sz; i++) {
          count = count + countSelectExprInSubQuery((ASTNode) node.getChild(i));
        }
        return count;
    }
  }

  private void collectSubQueryNodes(ASTNode root, List<ASTNode> subQueries) {
    switch (root.getType()) {
      case HiveParser.TOK_SUBQUERY_EXPR:
        // A matched node is still descended, so sub-queries nested inside it are collected too,
        // outer before inner.
        subQueries.add(root);
        break;
      default:
        break;
    }

    int sz = root.getChildCount();
    for (int i = 0; i < sz; i++) {
      collectSubQueryNodes((ASTNode) root.getChild(i), subQueries);
    }
  }

  /**
   * @param subQueryAST
   * @param userDefinedCfAttr
   * @param metaDataAdapter
   * @param qb
   * @brief Tackle queries with union problem.
   */
  public void tackleUnionProblem2SubQueryProblem(ASTNode subQueryAST, ColumnFamilyMappingBean userDefinedCfAttr,
      MetaDataAdapter metaDataAdapter, QueryBlock qb) throws SemanticException {
    // The alias is fixed, so a second union on the same query block fails the existence check
    // below.
    SubQueryBlock subQ = new SubQueryBlock("hareunionalias");
    fillSubQueryBlock(subQueryAST, userDefinedCfAttr, metaDataAdapter, subQ);
    if (qb.exists(subQ.getAlias())) {
      throw new SemanticException(ErrorMsg.AMBIGUOUS_TABLE_ALIAS.format(subQ.getAlias()));
    } else {
      qb.setSubAlias(subQ.getAlias(), subQ);
      qb.addAlias(subQ.getAlias());
    }
  }

  public void tackleSubQueryProblem(ASTNode root, String subQueryID, ColumnFamilyMappingBean userDefinedCfAttr,
      MetaDataAdapter metaDataAdapter, QueryBlock qb) throws SemanticException {
    SubQueryBlock subQ = new SubQueryBlock(subQueryID);

    fillSubQueryBlock(root, userDefinedCfAttr, metaDataAdapter, subQ);

    // Unlike the union path, no existing-alias check is made before registering.
    qb.setSubAlias(subQ.getAlias(), subQ);
    qb.addAlias(subQueryID);
  }

  private void fillSubQueryBlock(ASTNode root, ColumnFamilyMappingBean userDefinedCfAttr,
      MetaDataAdapter metaDataAdapter, SubQueryBlock subQ) throws SemanticException {
    switch (root.getToken().getType()) {
      // A TOK_QUERY is a full query, parsed into its own block.
      case HiveParser.TOK_QUERY:
        QueryBlock nqb = new AdvanceParserImpl(userDefinedCfAttr, metaDataAdapter).executeSubQ(root, subQ.getAlias());
        subQ.setOpcode(SubQueryBlock.Opcode.NULLOP);
        subQ.setQb(nqb);

        break;
      case HiveParser.TOK_UNION:
        subQ.setOpcode(SubQueryBlock.Opcode.UNION);

        // Branch aliases extend the parent's, so a union nested as the first branch yields
        // "hareunionalias-subquery1-subquery1" and "hareunionalias-subquery1-subquery2".
        SubQueryBlock subqb1 = new SubQueryBlock(subQ.getAlias() + "-subquery1");
        fillSubQueryBlock((ASTNode) root.getChild(0), userDefinedCfAttr, metaDataAdapter, subqb1);
        subQ.setSubqb1(subqb1);

        SubQueryBlock subqb2 = new SubQueryBlock(subQ.getAlias() + "-subquery2");
        fillSubQueryBlock((ASTNode) root.getChild(1), userDefinedCfAttr, metaDataAdapter, subqb2);
        subQ.setSubqb2(subqb2);

        break;
      default:
        // Any other token leaves the opcode, nested query and branches unset.
        break;
    }
  }
}
