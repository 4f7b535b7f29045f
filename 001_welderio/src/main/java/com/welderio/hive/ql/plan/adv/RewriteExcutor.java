/*
 * Rewrites a QueryBlock tree so that HBase column references point at temporary external Hive
 * tables. rewriteBlock handles a block's subqueries depth first, gives each block a qid, and runs
 * NonSubQueryRewriter or SubQueryRewriter on it; all rewriters share one RewriterContext. After
 * rewrite, doFinalStuff must be called to create the temporary tables named with the context's
 * timestamp.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.SubQueryBlock;
import com.welderio.hive.ql.plan.core.HiveMetaTraversor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.CommandNeedRetryException;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class RewriteExcutor {

  private int blockCounter = 0;
  private HiveMetaTraversor metaTraversor;
  private RewriterContext context;
  
  /**
   * The constructor appends the context timestamp, so a timestamp of 123 gives the prefix
   * "tp_alias_123" for the top-level block.
   */
  private String tmpAliasPrefix = "tp_alias_";

  public RewriteExcutor(HiveConf conf) {
    this.metaTraversor = new HiveMetaTraversor(conf);
    this.context = new RewriterContext(conf);
    tmpAliasPrefix += context.getTimestamp();
  }
  
  /**
   * During rewriting, mapping keys are lower-case table names. This loop rebuilds the map under
   * the original spelling taken from tableLowerCaseMapping before the tables are created, and a
   * key with no entry there becomes a null key. The rebuilt map is then merged back rather than
   * substituted, so for "MyTab" both "mytab" and "MyTab" remain as keys.
   */
  public void doFinalStuff() throws CommandNeedRetryException {
    Map<String,Map<String,String>> table2columnMapping = context.getTable2columnMapping();
    Map<String,Map<String,String>> table2columnMappingTmp = new LinkedHashMap<String,Map<String,String>>(table2columnMapping.size());
    Map<String,String> tableLowerCaseMapping = context.getTableLowerCaseMapping();
    
    for(String key:table2columnMapping.keySet()){
      table2columnMappingTmp.put(tableLowerCaseMapping.get(key), table2columnMapping.get(key));
    }
    metaTraversor.createTmpExternalTable(table2columnMappingTmp, context.getHbaseColumnToDataType(),
      context.getTimestamp());
    context.setTable2columnMapping(table2columnMappingTmp);
  }

  public void rewrite(QueryBlock queryBlock) throws SemanticException {
    rewriteBlock(queryBlock, tmpAliasPrefix);
  }

  /**
   * The counter goes up before the subqueries are processed, and recurse lowers it after each one,
   * so the number tracks nesting depth and the alias tells siblings apart. For example, with
   * subqueries a and b under the top block, a gets "a-2", the counter drops back to 1, b gets
   * "b-2", and the top block gets prefix + "-1".
   */
  private String rewriteBlock(QueryBlock queryBlock, String alias) throws SemanticException {

    blockCounter++;
    Map<String,List<String>> subQueryToHBaseExpr = new LinkedHashMap<String,List<String>>();
    for (String subQAlias : queryBlock.getSubqAliases()) {
      SubQueryBlock subQ = queryBlock.getSubqForAlias(subQAlias);
      String subQid = recurse(subQ, subQAlias);
      // A union block returns "" as its id, so its entry here is keyed "" with a null list.
      List<String> hbaseColumnInSelList = context.getInnerHBaseSelectExprsById(subQid);
      subQueryToHBaseExpr.put(subQid, hbaseColumnInSelList);
    }

    queryBlock.setQid(alias + "-" + blockCounter);
    // The empty list must be registered before a rewriter runs, because addInnerHBaseSelectExprs
    // appends to the existing list for the qid.
    context.getInnerHBaseSelectExprs().put(queryBlock.getQid(),new ArrayList<String>());

    // A union that is not a subquery still gets a qid and an empty expression list, but no
    // rewriter runs on it.
    if (!queryBlock.isUnion() && !queryBlock.isSubquery()) {
      new NonSubQueryRewriter(queryBlock,context,metaTraversor).execute();
    } else if (queryBlock.isSubquery()) {
      new SubQueryRewriter(queryBlock,context,metaTraversor,subQueryToHBaseExpr).execute();
    }else{
      return "";
    }
    
    return queryBlock.getQid();
  }
  
  /**
   * NULLOP rewrites the wrapped block. UNION handles both sides under the same alias and returns
   * only the left side's id. Any other opcode yields "".
   */
  public String recurse(SubQueryBlock subq, String alias) throws SemanticException {
    String qid = "";
    if (subq.getOpcode() == SubQueryBlock.Opcode.NULLOP) {
      qid = rewriteBlock(subq.getQb(), alias);
      blockCounter--;
    } else if (subq.getOpcode() == SubQueryBlock.Opcode.UNION) {
      qid = recurse(subq.getSubqb1(), alias);
      recurse(subq.getSubqb2(), alias);
      blockCounter--;
    }
    return qid;
  }

  /**
   * State shared by every rewriter of one executor. The creation time in milliseconds names the
   * temporary tables and the drop call.
   */
  public class RewriterContext {

    private long timestamp;
    /**
     * Table name to a map from HBase column to the name used for it, as returned by the traversor.
     */
    private Map<String, Map<String,String>> table2columnMapping;
    private List<ASTNode> parsedTree = new ArrayList<ASTNode>();
    /**
     * qid to the select expressions of that block that use HBase columns, including the
     * all-columns marker for star selects.
     */
    private Map<String,List<String>> innerHBaseSelectExprs;
    private Map<String,String> tableLowerCaseMapping;
    private Map<String,Map<String,String>> hbaseColumnToDataType = new LinkedHashMap<String,Map<String,String>>();
    private HiveConf conf;
    
    public RewriterContext() {
      this.timestamp = new Date().getTime();
      this.table2columnMapping = new LinkedHashMap<String, Map<String,String>>();
      this.tableLowerCaseMapping = new LinkedHashMap<String, String>();
      this.innerHBaseSelectExprs = new LinkedHashMap<String,List<String>>();
    }
    
    public RewriterContext(HiveConf conf) {
      this.timestamp = new Date().getTime();
      this.table2columnMapping = new LinkedHashMap<String, Map<String,String>>();
      this.tableLowerCaseMapping = new LinkedHashMap<String, String>();
      this.innerHBaseSelectExprs = new LinkedHashMap<String,List<String>>();
      this.conf = conf;
    }

    /**
     * Merges rather than replaces. For a table already present, the columns are added and a
     * repeated column takes the new value. A new table stores the given inner map object itself,
     * so later changes made through that map show up here too.
     */
    public void setTable2columnMapping(Map<String, Map<String,String>> table2columnMapping) {
      for(Map.Entry<String,Map<String,String>> en: table2columnMapping.entrySet()){
        if(this.table2columnMapping.containsKey(en.getKey())){
          this.table2columnMapping.get(en.getKey()).putAll(en.getValue());
        }else{
          this.table2columnMapping.put(en.getKey(), en.getValue());
        }
      }
    }
    
    /**
     * The qid must have been registered first; otherwise get returns null and add throws a
     * NullPointerException.
     */
    public void addInnerHBaseSelectExprs(String qid, String expr) {
      this.innerHBaseSelectExprs.get(qid).add(expr);
    }
    
    public List<String> getInnerHBaseSelectExprsById(String qid) {
      return this.innerHBaseSelectExprs.get(qid);
    }

    public Map<String, List<String>> getInnerHBaseSelectExprs() {
      return innerHBaseSelectExprs;
    }
    
    public long getTimestamp() {
      return timestamp;
    }
    
    public Map<String, Map<String,String>> getTable2columnMapping() {
      return table2columnMapping;
    }

    public List<ASTNode> getParsedTree() {
      return parsedTree;
    }
    
    public void clearParsedTree() {
      this.parsedTree.clear();
    }
    
    public void addParsedTree(ASTNode node) {
      parsedTree.add(node);
    }
    
    /**
     * Two tables whose names differ only in case share one key, and the last one added wins.
     */
    public void addTableLowerCaseMapping(String table){
      this.tableLowerCaseMapping.put(table.toLowerCase(), table);
    }
    
    public Map<String,String> getTableLowerCaseMapping() {
      return tableLowerCaseMapping;
    }

    /** Column types per HBase table, keyed by the lower case table name. */
    public Map<String, Map<String,String>> getHbaseColumnToDataType() {
      return hbaseColumnToDataType;
    }

    public HiveConf getConf() {
      return conf;
    }

    public void setConf(HiveConf conf) {
      this.conf = conf;
    }
  }

  public RewriterContext getContext() {
    return context;
  }
  
  public HiveMetaTraversor getHiveMeta(){
    return this.metaTraversor;
  }
  
  /**
   * Changes only the context's timestamp; tmpAliasPrefix was built in the constructor and keeps
   * the old value.
   */
  public void setTimeStamp(int time){
    this.context.timestamp = time;
  }
}
