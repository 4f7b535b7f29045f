/*
 * Loads table metadata and column information for every table alias of a query block into
 * planDesc. It also tackles each source table into the CriteriaBean through a TableTackler.
 */
package com.welderio.hive.ql.plan.logical;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.plan.PlanDesc;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.core.HBaseMetaTraversor;
import com.welderio.hive.ql.plan.core.HiveMetaTraversor;
import com.welderio.hive.ql.plan.core.TableTraversor;
import com.welderio.hive.ql.plan.criteria.CriteriaTackler;
import com.welderio.hive.ql.plan.criteria.TableTackler;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class TablePlan extends HareLogicalPlan {
  private Hive hive;
  private Configuration configuration;
  private TableTraversor traversor;
  private CriteriaTackler tableTackler;

  public TablePlan(Hive hive, Configuration configuration) {
    this.hive = hive;
    this.configuration = configuration;
  }

  @Override
  public void genPlan(PlanDesc planDesc, QueryBlock qb, CriteriaBean criteriaBean) throws SemanticException {
    for (String alias : qb.getTableAliases()) {
      ASTNode from = qb.getParseInfo().getSrcForAlias(alias);

      // table, partition meta & column info traversal.
      if (!qb.isHBaseQuery()) {
        traversor = new HiveMetaTraversor(hive.getConf());
      } else {
        traversor = new HBaseMetaTraversor(this.configuration);
      }
      // The full metadata traversal runs again for every alias before that alias's columns are
      // fetched.
      traversor.doMetaTraversal(qb, planDesc);
      traversor.retriveColumnInfo(qb, alias, planDesc);

      // The tackler receives the source AST for this alias.
      tableTackler = new TableTackler(criteriaBean, from, qb);
      tableTackler.tackle();
    }
  }

}
