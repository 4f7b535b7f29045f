/*
 * Rewriter for blocks that are not subqueries. It treats no TOK_QUERY node as a subquery, and it
 * rebuilds column references that do not belong to a known HBase table as fresh leaves with the
 * same text.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.ColumnInfoBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.HiveMetaTraversor;

import org.apache.hadoop.hive.ql.parse.ASTNode;

/**
 * Rewriter for query blocks that are no subqueries.
 */
public class NonSubQueryRewriter extends Rewriter{

  public NonSubQueryRewriter(QueryBlock queryBlock, RewriteExcutor.RewriterContext context, HiveMetaTraversor metaTraversor){
    super(queryBlock,context,metaTraversor);
  }

  @Override
  protected boolean isSubQueryNode(ASTNode node) {
    return false;
  }

  @Override
  protected void rewriteColumnNode(ASTNode node) {
    ColumnInfoBean columnInfoBean = super.getColumnInfo(node);
    String oldhiveColumn = columnInfoBean.getColumn();
    
    // With a table prefix the column name is the DOT node's second child; otherwise it is this
    // node's first child.
    if (columnInfoBean.isHasTableAlias()) {
      node.getParent().setChild(1, super.createLeafNode(oldhiveColumn));
    } else {
      node.setChild(0, super.createLeafNode(oldhiveColumn));
    }
  }
}
