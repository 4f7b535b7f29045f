/*
 * Abstract base giving package subclasses shared protected state: a Hive parse-tree node and a
 * CriteriaBean.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;

abstract class ResolveBase {

	/**
	 * getClass() names the logger after the concrete subclass.
	 */
	protected final Log logger = LogFactory.getLog(getClass());
	protected ASTNode trNode;
	protected CriteriaBean trBean;

}
