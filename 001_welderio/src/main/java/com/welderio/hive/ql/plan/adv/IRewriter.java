package com.welderio.hive.ql.plan.adv;

import com.welderio.hive.ql.plan.QueryBlock;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.CommandNeedRetryException;
import org.apache.hadoop.hive.ql.parse.SemanticException;

/**
 * Interface for rewrite ast node tree.
 */
public interface IRewriter {

  /**
   * Rewrite ast node tree.
   * 
   * @param queryBlock
   * @param conf
   * @return
   */
  RewriteExcutor.RewriterContext executeASTNodeReWrite(QueryBlock queryBlock, HiveConf conf) throws CommandNeedRetryException, SemanticException;

  /**
   * Drop temp hive table after executing.
   * 
   * @param context 
   * @param conf
   */
  void dropTempExternalTable(RewriteExcutor.RewriterContext context, HiveConf conf);
  
}
