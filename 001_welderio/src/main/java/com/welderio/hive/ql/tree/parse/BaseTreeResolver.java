/*
 * Abstract base giving each resolver subclass its own logger, plus the AST node and criteria bean
 * it works on.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

abstract class BaseTreeResolver 
{
  protected final Log log = LogFactory.getLog(getClass());
  protected ASTNode node;
  protected CriteriaBean bean;
}
