package com.welderio.hive.ql.plan.core;

import com.welderio.hive.ql.plan.QueryBlock;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.HiveParser;

/**
 * Collects the aggregate-function calls of a select clause, keyed by their printed tree so the
 * same call written twice is kept once.
 */
public class AggregationBreaker {

  /**
   * 
   * @param parseTree
   * @param qb
   * @param dest
   * @return
   * @brief Get all the UDAF functions
   */
  public LinkedHashMap<String, ASTNode> getAggregationsFromSelect(ASTNode parseTree, QueryBlock qb, String dest) {

    // Insertion order follows the order in which the select expressions are walked.
    LinkedHashMap<String, ASTNode> aggregationTrees = new LinkedHashMap<String, ASTNode>();

    // iterate over all select clauses
    for (int i = 0; i < parseTree.getChildCount(); i++){
      // get subtree root
      ASTNode root = (ASTNode) parseTree.getChild(i).getChild(0);

      // get all aggregations
      collectAggregations(root, aggregationTrees);
    }

    return aggregationTrees;
  }

  /**
   * 
   * @param root
   * @param aggregationTrees
   * @brief Traverse a select functional tree and find all UDAF function nodes
   */
  public void collectAggregations(ASTNode root, HashMap<String, ASTNode> aggregationTrees){

    // TOK_FUNCTION, TOK_FUNCTIONDI and TOK_FUNCTIONSTAR are the function-call node kinds; any other node is only descended
    // into.
    switch (root.getToken().getType()){
      // function nodes
      case HiveParser.TOK_FUNCTION:
      case HiveParser.TOK_FUNCTIONDI:
      case HiveParser.TOK_FUNCTIONSTAR:

        boolean aggregation = false;
        // Only a call whose first child is an Identifier has a plain name that can be looked up as a
        // function.
        if (root.getChild(0).getType() == HiveParser.Identifier){
          String functionName = BaseSemanticAnalyzer.unescapeIdentifier(root.getChild(0).getText());
          // A non-null resolver from the registry marks the name as an aggregate function.
          if (FunctionRegistry.getGenericUDAFResolver(functionName) != null){
            aggregation = true;
          }
        }

        if (aggregation) {
          // An aggregate's arguments are not searched, so an aggregate nested inside another is
          // not collected on its own.
          aggregationTrees.put(root.toStringTree(), root);
          return;
        }
        break;
    }

    for (int i = 0; i < root.getChildCount(); i++){
      ASTNode child = (ASTNode) root.getChild(i);

      collectAggregations(child, aggregationTrees);
    }
  }

}
