package com.welderio.hive.ql.plan.core;

import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Rewrites a parse tree so that HBase column and table references point at their mapped Hive
 * names.
 */
public interface IHareNodeRewrite {

  /**
   * Find HBase columns in a node.
   * 
   * @param node
   * @return true if HBase columns were found, otherwise false.
   */
  boolean findHBaseColumns(ASTNode node) throws SemanticException;

  /**
   * Modify HBase columns by column-mapping table
   * 
   * @param columnMapping - column-mapping table
   */
  void modifyHBaseColumns(Map<String, Map<String, String>> columnMapping);

  /**
   * Modify HBase table names
   * 
   * @param tableName
   */
  void modifyHBaseTable(Set<String> tableName);

  /**
   * Create ASTNode by column name or table name
   * 
   * @param columnOrTable - could be table name or column name
   * @return ASTNode
   */
  ASTNode createLeafNode(String columnOrTable);
}
