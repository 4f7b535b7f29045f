/*
 * Turns one select or group-by expression node into a ColumnBean, doing all the work in the
 * constructor. The column name comes from the node's post-order tokens via
 * ResolveUtil.getColumnXpr. An alias is set only for TOK_SELEXPR nodes.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public class ResolveTokSelexpr extends BaseTreeResolver {

	private static List<String> cachedTokens = new ArrayList<String>();
	
	private List<String> postOrderTokens;
	private ColumnBean columnBean = new ColumnBean();
	
	public ResolveTokSelexpr(ASTNode node, CriteriaBean bean) {
		this.node = node;
		this.bean = bean;
		
		parseSelexpr(this.node);
	}
    
    private void parseSelexpr(ASTNode node) {
    	if(node.getToken() != null) {
    		
    		if (node.getText().equals("TOK_SELEXPR")) {
    			String type = node.getChild(0).getText();
    			
    			// An explicit alias is the second child. Otherwise a table.column or plain column
    			// uses the column name as its alias, and any other expression gets none.
    			if (node.getChildCount() == 2)
    				columnBean.setAliasName(node.getChild(1).getText());
    			else if (type.equals(".")) {
    				columnBean.setAliasName(node.getChild(0).getChild(1).getText());
    			} else if (type.equals("TOK_TABLE_OR_COL")) {
    				columnBean.setAliasName(node.getChild(0).getChild(0).getText());
    			}
    		}
    		
    		postOrderTokens = new ArrayList<String>();
    		
    		ResolveUtil.getPostOrderTree(node, postOrderTokens);
        	resolveColumn();
    	} else {
    		// Without a token, the column bean stays empty.
    		log.info("ResolveTokSelexpr has no token");
    	}
    }
    
    public ColumnBean getColumnBean(){
    	return this.columnBean;
    }
    
    private void resolveColumn(){
    	List<String> list = ResolveUtil.getColumnXpr(postOrderTokens, bean);
    	columnBean.setColumnName(list);
    }
}
