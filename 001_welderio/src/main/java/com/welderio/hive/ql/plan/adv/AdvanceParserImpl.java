/*
 * Turns a Hive AST into a QueryBlock and then checks whether that block must be served through
 * HBase tables. execute and executeSubQ store the root node, create an empty block, and hand it to
 * finishBlock. finishBlock walks the tree with visitNode, turning each recognised clause token
 * into a resolver that wraps the previous one. It then asks the last resolver to fill the block
 * and, for non-join blocks, records HBase table metadata. executeASTNodeReWrite and
 * dropTempExternalTable then run the rewrite through a RewriteExcutor and remove the temporary
 * tables it made.
 */
package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.HiveMetaTraversor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.CommandNeedRetryException;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Parse advanced ast node.
 */
public class AdvanceParserImpl implements AdvanceParser {

  private static final Log log = LogFactory.getLog(AdvanceParserImpl.class);
  private ColumnFamilyMappingBean columnFamilyMapping;
  private ASTNode astNode;
  private MetaDataAdapter metaDataAdapter;
  /**
   * Head of a chain of resolvers. Each new resolver built in visitNode receives the current head,
   * so the last clause visited ends up outermost.
   */
  private TokResolver resolver;
  /**
   * Filled by checkHBaseQuery and then copied onto the block, so it is only set after a non-join
   * block has been finished.
   */
  private Map<String, String> hiveToHbaseTableMap; 
  /**
   * Assigned only for non-join blocks; a join block leaves the value from any earlier call in
   * place, or null.
   */
  private AdvanceContext context;
  
  /**
   * Builds its own metadata adapter from the Hadoop configuration. The other constructor shares an
   * adapter supplied by the caller.
   */
  public AdvanceParserImpl(ColumnFamilyMappingBean columnFamilyMapping,Configuration conf){
    this.columnFamilyMapping = columnFamilyMapping;
    this.metaDataAdapter = new MetaDataAdapter(conf);
  }

  public AdvanceParserImpl(ColumnFamilyMappingBean columnFamilyMapping,MetaDataAdapter metaDataAdapter){
    this.columnFamilyMapping = columnFamilyMapping;
    this.metaDataAdapter = metaDataAdapter;
  }
  
  @Override
  public QueryBlock executeSubQ(ASTNode astNode,String alias) throws SemanticException {
    this.astNode = astNode;
    // The true flag marks the block as a subquery; the alias is attached only after the block has
    // been filled.
    QueryBlock queryBlock = newQueryBlock(true);
    finishBlock(queryBlock);
    queryBlock.setAlias(alias);
    return queryBlock;
  }
  
  @Override
  public QueryBlock execute(ASTNode astNode) throws SemanticException {
    this.astNode = astNode;
    QueryBlock queryBlock = newQueryBlock(false);
    finishBlock(queryBlock);
    return queryBlock;
  }

  /**
   * The walk must come first, because the resolver chain that genTokInfo runs on is built while
   * visiting. If no clause token was met, resolver stays null and no token info is generated.
   */
  private void finishBlock(QueryBlock queryBlock) throws SemanticException {
    AdvanceContext context = createContext();
    visitNode(astNode, queryBlock, context);
    if(null != resolver){
      resolver.genTokInfo(queryBlock, context);
    }
    
    // Join blocks skip the HBase check, so their HBase flag, table mapping and metadata are never
    // set here.
    if (!queryBlock.isJoin()) {
      queryBlock.setHBaseQuery(checkHBaseQuery(queryBlock));
      queryBlock.setHBaseTableMapping(hiveToHbaseTableMap);
      queryBlock.setMultiMappingBean(metaDataAdapter.getMutiMappingBean());
      queryBlock.setMetaDataType(metaDataAdapter.getMutiTableMeta());
      context.metaData = metaDataAdapter;
      this.context = context;
    }
    
    log.debug("Advance parsing finish.");
  }
  
  /**
   * visitChildFlag 0 means descend into the children, and 1 means the clause's resolver covers the
   * subtree so it is not walked. A node with a null token keeps flag 0 and is only descended. For
   * example, TOK_QUERY falls to default and descends into TOK_FROM and TOK_INSERT. TOK_INSERT then
   * descends into TOK_DESTINATION, TOK_SELECT and TOK_WHERE, and each of those stops there.
   */
  private boolean visitNode(ASTNode root,QueryBlock queryBlock,AdvanceContext context){
    int visitChildFlag = 0;
    boolean keepVisit = true;

    if(null != root.getToken()){
      visitChildFlag = 1;
      int tokenType = root.getToken().getType();
      // token types of the Hive grammar
      switch(tokenType){
      case HiveParser.TOK_ANALYZE:
      case HiveParser.TOK_CLUSTERBY:
      case HiveParser.TOK_CUBE_GROUPBY:
      case HiveParser.TOK_DISTRIBUTEBY:
      case HiveParser.TOK_GROUPING_SETS:
      case HiveParser.TOK_INSERT_INTO:
      case HiveParser.TOK_LATERAL_VIEW:
      case HiveParser.TOK_ROLLUP_GROUPBY:
      case HiveParser.TOK_SORTBY:
        resolver = new TokUnKnowResolver(resolver,root);
        break;
      case HiveParser.TOK_DESTINATION:
        resolver = new TokDestationResolver(resolver,root);
        break;
      case HiveParser.TOK_FROM:
        resolver = new TokFromResolver(resolver,root,columnFamilyMapping,metaDataAdapter);
        visitChildFlag = 0;
        break;
      case HiveParser.TOK_GROUPBY:
        resolver = new TokGroupbyResolver(resolver,root);
        visitChildFlag = 1;
        break;
      case HiveParser.TOK_HAVING:
        resolver = new TokHavingResolver(resolver,root);
        break;
      case HiveParser.TOK_INSERT:
        resolver = new TokInsertResolver(resolver,root);
        visitChildFlag = 0;
        break;
      case HiveParser.TOK_LIMIT:
        resolver = new TokLimitResolver(resolver,root);
        break;
      case HiveParser.TOK_ORDERBY:
        resolver = new TokOrderbyResolver(resolver,root);
        break;
      case HiveParser.TOK_SELECT:
      case HiveParser.TOK_SELECTDI:
        resolver = new TokSelectResolver(resolver,root);
        break;
      case HiveParser.TOK_SUBQUERY:
        visitChildFlag = 0;
        break;
      case HiveParser.TOK_SWITCHDATABASE:
        break;
      // Returning false stops this node's children and, through the loop condition, every
      // remaining sibling and ancestor, so the whole walk ends at the first union.
      case HiveParser.TOK_UNION:
        resolver = new TokUnionResolver(resolver,root,columnFamilyMapping,metaDataAdapter);
        keepVisit = false;
        break;
      case HiveParser.TOK_WHERE:
        resolver = new TokWhereResolver(resolver,root,columnFamilyMapping,metaDataAdapter);
        break;
      default:
        visitChildFlag = 0;
        break;
      }

    }
    
    if(visitChildFlag == 0){
      for(int i = 0;i < root.getChildCount() && keepVisit; i++){
        ASTNode childNode = (ASTNode)root.getChild(i);
        keepVisit = keepVisit && visitNode(childNode,queryBlock,context);
      }
    }
    return keepVisit;
  }

  @Override
  public RewriteExcutor.RewriterContext executeASTNodeReWrite(QueryBlock queryBlock, HiveConf conf) throws CommandNeedRetryException, SemanticException {
    // A new executor is made per call, so each rewrite gets its own timestamp and therefore its
    // own temporary table names.
    RewriteExcutor rewrite = new RewriteExcutor(conf);
    rewrite.rewrite(queryBlock);
    try {
      rewrite.doFinalStuff();
    } catch (Exception e) {
      // The caller gets no context when this fails, so the tables made before the failure are dropped here.
      dropTempExternalTable(rewrite.getContext(), conf);
      throw e;
    }
    return rewrite.getContext();
  }

  @Override
  public void dropTempExternalTable(RewriteExcutor.RewriterContext context, HiveConf conf) {
    // Every failure is logged and swallowed, so cleanup never throws to the caller. Tables are
    // chosen by the context's mapping keys together with its timestamp.
    try{
      log.info("Drop temp table for hare ");
      HiveMetaTraversor metaTraversor = new HiveMetaTraversor(conf);
      metaTraversor.dropTmpExternalTable(context.getTable2columnMapping().keySet(),context.getTimestamp());
    }catch(Exception e){
      log.error("FAILED: Drop temp table for hare " + e.getMessage());
    }
  }
  
  /**
   * Loads metadata for the block's tables first. The result is true when the column mapping
   * reports an HBase column. Otherwise it is true when any table, after any database prefix is
   * stripped (for example "db.t" becomes "t"), has no entry in the Hive-to-HBase map. Any
   * exception is rethrown as a SemanticException that carries only its message.
   */
  private boolean checkHBaseQuery(QueryBlock queryBlock) throws SemanticException {
    boolean hbaseQuery = false;
    try {
      metaDataAdapter.executeMutiTableMetaByName(queryBlock.getTableValues());
      hiveToHbaseTableMap = metaDataAdapter.getHiveToHbaseTableMap();

      if (columnFamilyMapping.isHbaseColumn()) {
        hbaseQuery = true;
      } else {
        List<Boolean> existHiveTables = new ArrayList<Boolean>();
        for (String table : queryBlock.getTableValues()) {
          if (table.indexOf(".") != -1) {
            table = table.split("\\.")[1];
          }
          String hbaseTable = hiveToHbaseTableMap.get(table);
          existHiveTables.add(hbaseTable == null);
        }
        if (existHiveTables.contains(true)) {
          hbaseQuery = true;
        }
      }
    } catch (Exception e) {
      throw new SemanticException(e.getMessage());
    }
    return hbaseQuery;
  }
  
  /**
   * A fresh context per finished block, starting with an empty alias and level 0.
   */
  private AdvanceContext createContext(){
    AdvanceContext context = new AdvanceContext();
    context.tableAlias = "";
    context.level = 0;
    return context;
  }
  
  private QueryBlock newQueryBlock(boolean isSubQ) {
    return new QueryBlock(null,isSubQ,astNode);
  }
  
  @Override
  public AdvanceContext getContext() {
    return context;
  }

}
