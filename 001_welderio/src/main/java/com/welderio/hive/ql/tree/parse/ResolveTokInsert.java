/*
 * Fills the CriteriaBean from the children of a TOK_INSERT node, then passes control to the next
 * handler. Select expressions become result columns, group by expressions become group-by columns,
 * order by and sort by items become index references into the result columns, and limit becomes a
 * number. Where and having subtrees are resolved by ResolveTokWhere and ResolveTokHaving, whose
 * constructors write to the bean themselves. Children are handled in tree order, and the having
 * and ordering steps read the result columns set by the select branch, so the select child must
 * come before them.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;

public class ResolveTokInsert extends TreeResolveHandler {
	/**
	 * Holds the where resolver, which has already done its work by the time it is constructed.
	 */
	TreeResolveHandler whereResolver;

	public ResolveTokInsert(CriteriaBean trBean, ASTNode trNode) {
		this.trBean = trBean;
		this.trNode = trNode;
	}
	
	@Override
	public void treeResolveRequest() {
		ASTNode node = trNode;
		
		if (node.getType() == HiveParser.TOK_INSERT && node.getChildCount() > 0) {
			List<ColumnBean> resultColumns = new ArrayList<ColumnBean>();
			List<ColumnBean> groupByColumns = new ArrayList<ColumnBean>();
			
			for(int n=0; n<node.getChildCount(); n++) {
				ASTNode child = (ASTNode) node.getChild(n);
				
				/* select / select distinct */
				if (child.getType() == HiveParser.TOK_SELECT || child.getType() == HiveParser.TOK_SELECTDI) {
					
					// Only TOK_SELECTDI sets the distinct flag; a plain select leaves it
					// untouched.
					if(child.getType() == HiveParser.TOK_SELECTDI) {
						trBean.setIsDistinct(true);
					}
					
					for (int j=0; j<child.getChildCount(); j++) {
						ASTNode selectExpr = (ASTNode) child.getChild(j);
						// Only TOK_SELEXPR children become result columns; other children are
						// skipped.
						if (selectExpr.getType() == HiveParser.TOK_SELEXPR){
							
							ResolveTokSelexpr rts = new ResolveTokSelexpr(selectExpr, trBean);
							resultColumns.add(rts.getColumnBean());
							
						}
					}
					
					trBean.setResultColumns(resultColumns);
					
				}
				/* where */
				else if (child.getType() == HiveParser.TOK_WHERE) {
					whereResolver = new ResolveTokWhere(trBean, child);
				}
				/* group by */
				else if (child.getType() == HiveParser.TOK_GROUPBY) {
					for (int k=0; k<child.getChildCount(); k++) {
						ASTNode groupByExpr = (ASTNode) child.getChild(k);
						
						// Group-by children are not TOK_SELEXPR nodes, so ResolveTokSelexpr
						// resolves the column expression but sets no alias.
						ResolveTokSelexpr rts = new ResolveTokSelexpr(groupByExpr, trBean);
						groupByColumns.add(rts.getColumnBean());
						log.debug("add GroupBy column: " + rts.getColumnBean().getColumnName());
					}
					
					trBean.setGroupByColumns(groupByColumns);
				}
				/* having */
				else if (child.getType() == HiveParser.TOK_HAVING) {
					// Created only for its side effects on trBean.
					new ResolveTokHaving(trBean, child);
				}
				/* limit */
				else if (child.getType() == HiveParser.TOK_LIMIT) {
					if (child.getText() != null){
						// The first child holds the row count. Non-numeric text makes parseInt
						// throw NumberFormatException.
						trBean.setLimitNumber(Integer.parseInt(child.getChild(0).getText()));
						log.debug("add limit number: " + trBean.getLimitNumber());
					}
				}
				/* order by / sort by */
				else if (child.getType() == HiveParser.TOK_ORDERBY || child.getType() == HiveParser.TOK_SORTBY) {
					List<ColumnBean> orderColumns = new ArrayList<ColumnBean>();
					
					for (int j=0; j<child.getChildCount(); j++) {
						ASTNode orderItem = (ASTNode) child.getChild(j);
						ColumnBean cb = toOrderColumn(orderItem);
						orderColumns.add(cb);
						log.debug("add order by column: " + cb.getColumnName() + " ; sequence : " + cb.getSequence());
					}
					
					// An empty list leaves the bean's order or sort columns unset.
					if (orderColumns.size() > 0) {
						if (child.getType() == HiveParser.TOK_ORDERBY)
							trBean.setOrderByColumns(orderColumns);
						else
							trBean.setSortByColumns(orderColumns);
					}
				}
			}
		}
		
		if (next != null)
			next.treeResolveRequest();
	}

	/**
	 * Matches the first token of the item's column expression against the first token of each
	 * result column's name, and returns a ColumnBean named ["C", index]. An unmatched column is
	 * appended to the result columns with only that first token. For example, with result columns
	 * a and b, order by b desc gives [C, 1] with sequence DESC.
	 */
	private ColumnBean toOrderColumn(ASTNode orderItem) {
	
		ColumnBean cb = new ColumnBean();
		
		List<String> columnRef = new ArrayList<String>();
		List<String> treeNodePostOrders = new ArrayList<String>();
		
		ResolveUtil.getPostOrderTree(orderItem, treeNodePostOrders);
		columnRef = ResolveUtil.getColumnXpr(treeNodePostOrders, trBean);
		
		/**
		 * replace orderby with column index
		 */
		int foundcolumnIndex = -1;
		
		for (int j=0; j<trBean.getResultColumns().size(); j++) {
			ColumnBean column = trBean.getResultColumns().get(j);
			
			if (columnRef.get(0).equals(column.getColumnName().get(0))) {
				foundcolumnIndex = j;
				break;
			}
		}
		
		List<String> tmp = new ArrayList<String>(Arrays.asList(columnRef.get(0)));
		
		if (foundcolumnIndex == -1) {
			ColumnBean addedColumn = new ColumnBean();
			addedColumn.setColumnName(tmp);
			trBean.getResultColumns().add(addedColumn);
			log.debug("add havingcolumn to resultcolumn:" + tmp);
    		foundcolumnIndex = trBean.getResultColumns().size()-1;
    	}
    	
    	String[] orderColumn = {"C", String.valueOf(foundcolumnIndex)};
		cb.setColumnName(new ArrayList<String>(Arrays.asList(orderColumn)));
		/**
		 * replace orderby with column index end
		 */
		
		/**get sequence*/
		if (treeNodePostOrders.contains("TOK_TABSORTCOLNAMEASC")) {
			// The direction is read from the post-order tokens. If neither sort token is present,
			// no sequence is set.
			cb.setSequence("ASC");
		} else if (treeNodePostOrders.contains("TOK_TABSORTCOLNAMEDESC")) {
			cb.setSequence("DESC");
		}
		/**get sequence end*/
	
		return cb;
	}
}
