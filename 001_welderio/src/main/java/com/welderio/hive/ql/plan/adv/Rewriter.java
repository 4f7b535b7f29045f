/*
 * Base class for rewriters that point an AST's HBase column and table references at temporary
 * external Hive tables. execute seeds a column mapping for each non-Hive table of the block and
 * registers it in the shared context. It then collects column nodes with findHBaseColumns and lets
 * the traversor derive temporary names. Finally it rewrites the column leaves, then the table
 * names and star prefixes. Subclasses decide which TOK_QUERY nodes count as subqueries and how to
 * rewrite a column that has no HBase table. Both per-table maps are keyed by lower-case table
 * name.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.client.HBaseUtil;
import com.welderio.hive.ql.plan.ColumnInfoBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.HiveMetaTraversor;
import com.welderio.hive.ql.plan.core.IHareNodeRewrite;
import com.welderio.hive.ql.validation.ErrorMsg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Rewrite ast tree of using hbase column to hare temp external table column.
 */
public abstract class Rewriter implements IHareNodeRewrite {

  private static final Log log = LogFactory.getLog(Rewriter.class);

  /**
   * Recorded as a select expression of the block when the select list uses a star over HBase
   * tables.
   */
  protected static final String ALL_COLUMNS_TOKEN = "HBASE_ALL_COL";

  /**
   * True while the walk is inside a TOK_SELECT or TOK_SELECTDI subtree. Only then are select
   * aliases used as column names and HBase columns recorded as select expressions.
   */
  private boolean inSelectClause;

  protected QueryBlock block;
  protected RewriteExcutor.RewriterContext context;
  protected HiveMetaTraversor traversor;

  /**
   * Lower-case table to a map from HBase column to output name. Every table starts with ":key" and
   * each known column mapped to itself.
   */
  protected Map<String,Map<String,String>> hbaseColumnMapping;
  /**
   * Column nodes found for each table, which modifyHBaseColumns rewrites.
   */
  protected Map<String,List<ASTNode>> hbaseColumnNodes;
  /**
   * Qualified star nodes such as t.* whose prefix names an HBase table or a known alias.
   */
  protected List<ASTNode> starNodes;

  public Rewriter(QueryBlock block, RewriteExcutor.RewriterContext context,
      HiveMetaTraversor metaTraversor) {
    this.block = block;
    this.context = context;
    this.traversor = metaTraversor;
    this.hbaseColumnMapping = new LinkedHashMap<String,Map<String,String>>();
    this.hbaseColumnNodes = new LinkedHashMap<String,List<ASTNode>>();
    this.starNodes = new ArrayList<ASTNode>();
  }

  public void execute() throws SemanticException {
    Set<String> nonHiveTables = traversor.getNonHiveTable(block);
    for (String table : nonHiveTables) {
      Map<String, String> hbaseColumnsByDataType = new LinkedHashMap<String, String>();
      // When no HBase metadata exists, the table is mapped with only ":key" and an empty type map.
      if (HBaseUtil.checkHBaseMetaExist(context.getConf(), table)) {
        hbaseColumnsByDataType = HBaseUtil.getHBaseMeta4CreateHiveTable(context.getConf(), table);
      }
      
      Map<String,String> hbaseColumnAndAliasPairs = new LinkedHashMap<String,String>();
      hbaseColumnAndAliasPairs.put(":key", ":key");
      for (Map.Entry<String, String> hbaseColumn : hbaseColumnsByDataType.entrySet()) {
        hbaseColumnAndAliasPairs.put(hbaseColumn.getKey(), hbaseColumn.getKey());
      }
      hbaseColumnMapping.put(table.toLowerCase(), hbaseColumnAndAliasPairs);
      hbaseColumnNodes.put(table.toLowerCase(), new ArrayList<ASTNode>());
      context.addTableLowerCaseMapping(table);
      context.getHbaseColumnToDataType().put(table.toLowerCase(), hbaseColumnsByDataType);
    }
    
    // Must run before the traversor call, because it adds the columns the query uses to
    // hbaseColumnMapping.
    findHBaseColumns(block.getAst());
    
    Map<String,Map<String,String>> hbaseColumnMappingWithTemp =
        traversor.getHBase2HiveColumnMapping(hbaseColumnMapping);
    
    context.setTable2columnMapping(hbaseColumnMappingWithTemp);
    // Columns are rewritten before table names, so the lower-case comparison of the table prefix
    // in modifyHBaseColumns still sees the original name.
    modifyHBaseColumns(hbaseColumnMappingWithTemp);
    modifyHBaseTable(hbaseColumnMappingWithTemp.keySet());
    context.addParsedTree(block.getAst());
    log.info(block.getAst().dump());
  }

  protected abstract boolean isSubQueryNode(ASTNode node);
  protected abstract void rewriteColumnNode(ASTNode node);

  @Override
  public boolean findHBaseColumns(ASTNode node) throws SemanticException {
    boolean visitAll = false;

    if (null != node.getToken()) {
      if (node.getToken().getType() == HiveParser.TOK_QUERY) {
        // A TOK_QUERY that the subclass treats as a subquery is not descended, so its columns are
        // left to that subquery's own rewrite.
        visitAll = this.isSubQueryNode(node);
      }

      // For t.* the prefix is read from the first grandchild. A bare * is recorded whenever the
      // block has any HBase table. Star nodes are still descended.
      if (node.getToken().getType() == HiveParser.TOK_ALLCOLREF) {
        if (node.getChildCount() > 0) {
          String qualifiedTable = node.getChild(0).getChild(0).getText();
          if (hbaseColumnMapping.containsKey(qualifiedTable.toLowerCase())
              || block.getTabNameForAlias(qualifiedTable) != null) {
            starNodes.add(node);
            context.addInnerHBaseSelectExprs(block.getQid(), ALL_COLUMNS_TOKEN);
          }
        } else {
          if (hbaseColumnMapping.size() > 0) {
            context.addInnerHBaseSelectExprs(block.getQid(), ALL_COLUMNS_TOKEN);
          }
        }
      }
      // A column containing ':' is an HBase column. Without a prefix it is ambiguous when the
      // block has more than one HBase table. Otherwise it is handled only when prefixed, when
      // there is exactly one HBase table, or when the block has exactly one alias. Its children
      // are never walked.
      if (node.getToken().getType() == HiveParser.TOK_TABLE_OR_COL) {
        ColumnInfoBean columnInfoBean =  getColumnInfo(node);
        if(inSelectClause && columnInfoBean.isHBaseColumn()){
          context.addInnerHBaseSelectExprs(block.getQid(), columnInfoBean.getAlias());
        }
        
        String column = columnInfoBean.getColumn();
        boolean isHBaseColumn = columnInfoBean.isHBaseColumn();
        boolean hasTableAlias = columnInfoBean.isHasTableAlias();

        if (!hasTableAlias && isHBaseColumn && hbaseColumnMapping.size() > 1) {
          throw new SemanticException(ErrorMsg.INVALID_HBASE_COLUMN.getMsg() + column);
        }
        if (hasTableAlias || hbaseColumnMapping.size() == 1 || block.getAliases().size() == 1) {
          List<String> tables =
              (hbaseColumnMapping.size() == 0) ? block.getAliases() : new ArrayList<String>(
                  hbaseColumnMapping.keySet());
          
          String alias = node.getChild(0).getText();
          // Without a prefix, the first HBase table is used, or the first alias when there is
          // none.
          String tableName = (hasTableAlias) ? alias : tables.get(0);
          boolean isHBase = false;
          String aliasTableName = null;
          
          if (block.getTabNameForAlias(alias) != null) {
            aliasTableName = block.getTabNameForAlias(alias).toLowerCase();
          }
          
          if (isHBaseColumn) {
            if (hbaseColumnMapping.get(tableName.toLowerCase()) != null || 
                hbaseColumnMapping.get(aliasTableName) != null) {
              isHBase = true;
            }
          }
          
          // A prefix that is an alias of an HBase table is replaced by that table's lower-case
          // name.
          if (hbaseColumnMapping.get(aliasTableName) != null) {
            tableName = aliasTableName;
          }
          
          if (isHBaseColumn) {
            if (isHBase) {
              // Inside a select whose alias differs from the column, the alias becomes the output
              // name. For example, "cf:q" aliased "x" maps "cf:q" to "x".
              String columnName =
                  (!columnInfoBean.getAlias().equals(columnInfoBean.getColumn()) && inSelectClause) ? columnInfoBean
                      .getAlias() : column;
              hbaseColumnMapping.get(tableName.toLowerCase()).put(column, columnName);
              hbaseColumnNodes.get(tableName.toLowerCase()).add(node);
            } else {
              this.rewriteColumnNode(node);
            }
          } else {
            // A plain column qualified by, or defaulted to, an HBase table is rejected.
            if (isHBase) {
              throw new SemanticException(ErrorMsg.INVALID_HBASE_COLUMN_1.getMsg() + ": " + column);
            }
          }
        }
        visitAll = true;
      }

      if (!visitAll) {
        boolean startSelectClause =
            node.getToken().getType() == HiveParser.TOK_SELECT
                || node.getToken().getType() == HiveParser.TOK_SELECTDI;
        
        if (startSelectClause) {
          inSelectClause = true;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
          ASTNode root = (ASTNode) node.getChild(i);
          if (findHBaseColumns(root)) {
            break;
          }
        }
        if (startSelectClause) {
          inSelectClause = false;
        }
      }
    }
    return false;
  }

  @Override
  public void modifyHBaseColumns(
      Map<String, Map<String,String>> hbaseColumnMappingWithTmp) {
    String column = null;
    for (String table : hbaseColumnMappingWithTmp.keySet()) {
      Map<String,String> hiveColumnMapping= hbaseColumnMappingWithTmp.get(table);
      
      List<ASTNode> nodes = hbaseColumnNodes.get(table);
      for (ASTNode node : nodes) {
        // A DOT parent means the column is written with a table prefix.
        boolean isDOT = node.getParent().getType() == HiveParser.DOT;
        column =
            hiveColumnMapping.get(isDOT ? node.getParent().getChild(1).getText() : node.getChild(0)
                .getText());
        
        if (isDOT) {
          node.getParent().setChild(1, createLeafNode(column));
        } else {
          node.setChild(0, createLeafNode(column));
        }
        if (isDOT && node.getChild(0).getText().toLowerCase().equals(table)) {
          node.setChild(0,
              createLeafNode(traversor.getHareTmpExternalTableName(table, context.getTimestamp())));
        }
      }
    }
  }

  @Override
  public void modifyHBaseTable(Set<String> tables) {

    Map<String, List<String>> table2Alias = block.getTable2Alias();
    for (String table : tables) {
      List<String> aliases = table2Alias.get(table.toLowerCase());

      for (String alias : aliases) {
        ASTNode tableNameNode = block.getQbp().getSrcForAlias(alias);
        int lastChildIndex = tableNameNode.getChildCount() - 1;
        String originTable = tableNameNode.getChild(lastChildIndex).getText();
        String newTable =
            traversor.getHareTmpExternalTableName(originTable, context.getTimestamp());
        tableNameNode.setChild(lastChildIndex, createLeafNode(newTable));
        if (tableNameNode.getParent().getChildCount() > 1) {
          if (originTable.equals(((ASTNode) tableNameNode.getParent().getChild(1)).getText())) {
            tableNameNode.getParent().setChild(1, createLeafNode(newTable));
          }
        }
      }
    }

    for (ASTNode allColNode : starNodes) {
      ASTNode childNode = (ASTNode) allColNode.getChild(0);
      String tab = childNode.getChild(0).getText();
      if (hbaseColumnMapping.containsKey(tab.toLowerCase())) {
        childNode.setChild(0,
            createLeafNode(traversor.getHareTmpExternalTableName(tab, context.getTimestamp())));
      }
    }
  }

  @Override
  public ASTNode createLeafNode(String token) {
    // Every replacement becomes a leaf of token type Identifier carrying the given text.
    CommonToken cToken = new CommonToken(HiveParser.Identifier, token);
    return new ASTNode(cToken);
  }
  
  /**
   * Returns the column text, its alias, whether it has a table prefix, and whether it contains
   * ':'. Without a prefix the column is this node's first child, and the alias is the parent's
   * second child when present, else the column itself. For example, a select expression of column
   * "cf:q" with alias "x" gives column "cf:q", alias "x", and HBase true.
   */
  protected ColumnInfoBean getColumnInfo(ASTNode node){
    ASTNode parentNode = (ASTNode) node.getParent();
    String column = "";
    String alias = "";
    boolean hasTableAlias = false;
    if (parentNode.getType() == HiveParser.DOT) {
      hasTableAlias = true;
      column = parentNode.getChild(1).getText();
      // Under TOK_FUNCTION and TOK_FUNCTIONDI the alias sits in the third child; under other
      // parents with two or more children it is the second, except for TOK_SUBQUERY_EXPR where it
      // is the prefix text.
      boolean inFunction = parentNode.getParent().getType() == HiveParser.TOK_FUNCTION || parentNode
          .getParent().getType() == HiveParser.TOK_FUNCTIONDI;
      boolean inSubQueryExpr = parentNode.getParent().getType() == HiveParser.TOK_SUBQUERY_EXPR;

      if (parentNode.getParent().getChildCount() > 2 && inFunction) {
        alias = parentNode.getParent().getChild(2).getText();
      } else if (parentNode.getParent().getChildCount() > 1 && !inFunction) {
        if (inSubQueryExpr) {
          alias = node.getChild(0).getText();
        } else {
          alias = parentNode.getParent().getChild(1).getText();
        }
      } else {
        alias = column;
      }
    } else {
      column = node.getChild(0).getText();

      if (parentNode.getChildCount() > 1) {
        alias = parentNode.getChild(1).getText();
      } else {
        alias = column;
      }
    }
    boolean isHBaseColumn = column.indexOf(":") != -1;
    return new ColumnInfoBean(isHBaseColumn, hasTableAlias, column, alias);
  }
}
