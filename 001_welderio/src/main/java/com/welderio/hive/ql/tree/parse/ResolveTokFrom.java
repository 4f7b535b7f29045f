/*
 * Records the table named in a FROM clause on the shared CriteriaBean as a TableBean holding a
 * name and an alias, then hands control to the next handler in the chain. Only a plain table
 * reference as the first child is read; subqueries and joins leave the bean untouched.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;

public class ResolveTokFrom extends TreeResolveHandler {
	
	/**
	 * Grows with each table this instance adds, and the whole list is set on the bean every time.
	 */
	private List<TableBean> tables = new ArrayList<>();
	
	public ResolveTokFrom(CriteriaBean trBean, ASTNode trNode) {
		this.trBean = trBean;
		this.trNode = trNode;
	}
	
	@Override
	public void treeResolveRequest() {
		resolveFrom(trNode);
		
		if (next != null)
			next.treeResolveRequest();
	}
	
	private void resolveFrom(ASTNode node) {
		if (node.getType() == HiveParser.TOK_FROM) {
			node = (ASTNode) node.getChild(0);
				
			/* table reference */
			if(node.getType() == HiveParser.TOK_TABREF){
				resolveTableRef(node);
				
			}
			/* other sources are not resolved */
			else if (node.getType() == HiveParser.TOK_SUBQUERY || node.getType() == HiveParser.TOK_JOIN){
								
			}
		}
	}
	
	private void resolveTableRef(ASTNode tree) {
		String tableAlias = "";
		
		ASTNode node = (ASTNode) tree.getChild(0);
		// The alias is the optional second child. Without it the alias falls back to the table
		// name, so lookups by alias also work for tables that have no alias.
		ASTNode aliasNode = (ASTNode) tree.getChild(1);
		
		String tableName = ((ASTNode) node.getChild(0)).getText();
		log.debug("set table name : " + tableName); 
		if (aliasNode != null) {
			tableAlias = aliasNode.getText();
			log.debug("get table alias : " + tableAlias);
		}
		else
			tableAlias=tableName;
		
		addTable(tableName, tableAlias);
	}
	
	private void addTable(String tableName, String tableAlias) {
		TableBean tb = new TableBean();
		tb.setTableName(tableName);
		tb.setTableAlias(tableAlias);
		tables.add(tb);
		trBean.setTableName(tables);
	}
}
