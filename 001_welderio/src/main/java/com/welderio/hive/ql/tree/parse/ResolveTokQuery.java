/*
 * Starts a new CriteriaBean for each TOK_QUERY node and lets one TreeSingleTableResolve visit
 * every descendant that has children. The bean is then added to the shared list before control
 * passes to the next handler.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;

public class ResolveTokQuery extends TreeResolveHandler {
	
	public ResolveTokQuery(List<CriteriaBean> trBeanList, ASTNode trNode) {
		this.trBeanList = trBeanList;
		this.trNode = trNode;
	}

	@Override
	public void treeResolveRequest() {
		ASTNode node = trNode;
		
		if (node.getType() == HiveParser.TOK_QUERY) {
			trBean = new CriteriaBean();
			
			resolveChildren(new TreeSingleTableResolve(), trBean, node);
			
			trBeanList.add(trBean);
		}
		
		if (next != null)
			next.treeResolveRequest();
	}
	
	/**
	 * Depth-first pre-order walk: a node is resolved before its children, and leaf nodes are never
	 * passed on.
	 */
	private void resolveChildren(TreeSingleTableResolve singleTableResolve, CriteriaBean trBean, ASTNode node) {
		for(int n=0; n<node.getChildCount(); n++) {
			ASTNode child = (ASTNode) node.getChild(n);
			if (child.getChildCount() > 0) {
				singleTableResolve.doResolve(trBean, child);
				
				resolveChildren(singleTableResolve, trBean, child);
			}
		}
	}
}
