package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.plan.QueryBlock;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Parse advanced ast node.
 */
public interface AdvanceParser extends IRewriter{

  /**
   * Process ast node then return {@link QueryBlock}
   * 
   * @param astNode
   * @return
   */
  QueryBlock execute(final ASTNode astNode) throws SemanticException;

  /**
   * Process ast node then return {@link QueryBlock}
   * 
   * @param astNode
   * @param alias subquery alias
   * @return
   */
  QueryBlock executeSubQ(ASTNode astNode,String alias) throws SemanticException;
  
  /**
   * Return context of advance parser.
   * 
   * @return
   */
  AdvanceContext getContext();
  
  /**
   * Advance parser context pojo.
   */
  public static class AdvanceContext{
    
    /**
     * Set to an empty string and level to 0 by each new context built in AdvanceParserImpl.
     */
    String tableAlias;
    
    int level;
    
    public MetaDataAdapter metaData;
    
    /**
     * Shared by every context and every parser instance, since it is static; nothing here clears
     * it, so entries persist across parses.
     */
    static List<ASTNode> parsedNodes = new ArrayList<ASTNode>(); 
  }
}
