/*
 * Resolves a query AST against a list of CriteriaBean objects by building a ResolveTokQuery
 * handler and running its treeResolveRequest once; each doResolve call makes a fresh handler.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public class TreeResolve
{
  public void doResolve(List<CriteriaBean> criteriaBeanList, ASTNode treeNode)
  {
    TreeResolveHandler trResolver = createResolver(criteriaBeanList, treeNode);
    trResolver.treeResolveRequest();
  }

  private static TreeResolveHandler createResolver(List<CriteriaBean> criteriaBeanList, ASTNode treeNode)
  {
    return new ResolveTokQuery(criteriaBeanList, treeNode);
  }
}
