/*
 * Base for AST resolution handlers: subclasses implement treeResolveRequest over the shared
 * trNode, trBeanList and trBean fields, and SetNext links a following handler through next.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

public abstract class TreeResolveHandler
{
  protected Log log = LogFactory.getLog(getClass());
  protected TreeResolveHandler next;
  public ASTNode trNode;
  public List<CriteriaBean> trBeanList;
  public CriteriaBean trBean;

  public void SetNext(TreeResolveHandler next)
  {
    this.next = next;
  }

  public abstract void treeResolveRequest();
}
