/*
 * Base of the tacklers: keeps the criteria bean they fill and the parse node they read; tackle
 * does the work.
 */
package com.welderio.hive.ql.plan.criteria;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public abstract class CriteriaTackler {
    
    protected CriteriaBean bean;
    protected ASTNode node;
    
    public CriteriaTackler(CriteriaBean bean,ASTNode node){
        this.bean = bean;
        this.node = node;
    }

    public abstract void tackle();
    
}
