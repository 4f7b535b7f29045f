/*
 * Rewrites column-reference nodes of a query block's syntax tree in place. The constructor merges
 * every column list in columnsByQid into one set. isSubQueryNode reports whether a node is one of
 * the context's parsed subquery trees. rewriteColumnNode then replaces the column's name leaf with
 * either a storage-style name or the plain column.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.ColumnInfoBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.HiveMetaTraversor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public class SubQueryRewriter extends Rewriter{

  /**
   * Column lists keyed by an id of the form table-number; rewriteColumnNode builds such a key for
   * the parent query.
   */
  private Map<String, List<String>> columnsByQid;
  /**
   * Union of all lists in columnsByQid in first-seen order, with duplicates dropped.
   */
  private Set<String> allColumns;
  
  public SubQueryRewriter(final QueryBlock b, final RewriteExcutor.RewriterContext c, final HiveMetaTraversor t, 
      final Map<String, List<String>> columnsByQid) {
    super(b, c,t);
    this.columnsByQid = columnsByQid;
    allColumns = new LinkedHashSet<String>();
    for(List<String> columnList : this.columnsByQid.values()){
      allColumns.addAll(columnList);
    }
  }

  @Override
  protected boolean isSubQueryNode(final ASTNode ast){
    boolean isSubNode = false;
    // Matching uses equals, not identity; an empty list gives false.
    List<ASTNode> subQueries = context.getParsedTree();
    if (subQueries.size() > 0) {
      for (ASTNode subQuery : subQueries) {
        if (subQuery.equals(ast)) {
          isSubNode = true;
          break;
        }
      }
    }
    return isSubNode;
  }
  
  @Override
  protected void rewriteColumnNode(final ASTNode ast){
    ColumnInfoBean cib = super.getColumnInfo(ast);
    String table = ast.getChild(0).getText();
    // The block qid must contain '-' followed by an integer, or parseInt throws. Example: table
    // "a" in block "x-2" gives parentQid "a-3".
    String parentQid = table + "-" +  (Integer.parseInt(block.getQid().split("-")[1]) + 1);
    String column = cib.getColumn();
    boolean isTableAlias = cib.isHasTableAlias();
    String hbaseCol = "";
    // Columns taken from the parent's column mapping, or when all columns are selected, use the name without ':'
    if((!block.getAliasToTabs().keySet().contains(table) && columnsByQid.get(parentQid) != null && columnsByQid.get(parentQid).contains(cib.getColumn())) || 
        allColumns.contains(table) || allColumns.contains(ALL_COLUMNS_TOKEN)) {
      // ":key" becomes "rowKey"; any other name loses every colon, so "cf:name" becomes "cfname".
      if(":key".equals(column)){
        hbaseCol = "rowKey";
      }else{
        hbaseCol = column.replaceAll(":", "");
      }
      // With a table alias the name sits in the parent's second child, so that child is replaced;
      // otherwise the node's own first child is.
      if(isTableAlias){
        ast.getParent().setChild(1, super.createLeafNode(hbaseCol));
      } else{
        ast.setChild(0, super.createLeafNode(hbaseCol));
      }
    }else{
      if(isTableAlias){
        ast.getParent().setChild(1, super.createLeafNode(column));
      } else {
        ast.setChild(0, super.createLeafNode(column));
      }
    }
  }
}
