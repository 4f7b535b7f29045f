/*
 * Resolves one CriteriaBean against an AST with two handlers: a ResolveTokFrom, then a
 * ResolveTokInsert linked as its next. The request starts at the ResolveTokFrom handler.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public class TreeSingleTableResolve
{
  public void doResolve(CriteriaBean criteria, ASTNode treeNode)
  {
    TreeResolveHandler trResolver = createResolver(criteria, treeNode);
    trResolver.treeResolveRequest();
  }

  private static TreeResolveHandler createResolver(CriteriaBean criteria, ASTNode treeNode)
  {
    TreeResolveHandler tokFrom = new ResolveTokFrom(criteria, treeNode);
    TreeResolveHandler tokInsert = new ResolveTokInsert(tokFrom.trBean, treeNode);
    tokFrom.SetNext(tokInsert);
    return tokFrom;
  }
}
