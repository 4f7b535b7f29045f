/*
 * Converts a WHERE subtree into three CriteriaBean fields: the raw post-order token list, the
 * sorted names of the columns it reads, and a list of conditions. Because the post-order list is
 * postfix, handleWhereCondition collects operands on a stack, and each operator closes a condition
 * with the operator first and the pending operands after it. ISNULL, ISNOTNULL and BETWEEN wait on
 * a separate operator stack until a TOK_FUNCTION token takes them. After resolving, control passes
 * to the next handler.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.ResolveSymbolConstant;
import com.welderio.filter.FilterTokenConvert;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;

public class ResolveTokWhere extends TreeResolveHandler {
	
	/**
	 * Pending function operators. It is a field, so it outlives a single handleWhereCondition call
	 * on the same instance.
	 */
	private Stack<String> operatorStack = new Stack<String>();

	/**
	 * Used without a tree, only for getRequiredColumns and handleWhereCondition.
	 */
	public ResolveTokWhere() {
		
    }
	
	public ResolveTokWhere(CriteriaBean trBean, ASTNode trNode) {
		this.trBean = trBean;
		this.trNode = trNode;
		
		// Resolves at once, so a constructed instance has already written to trBean.
		treeResolveRequest();
	}
	
    @Override
    public void treeResolveRequest() {
    	if (trNode.getType() == HiveParser.TOK_WHERE) {
    		log.info("get TOK_WHERE TREE");
    		
    		List<String> list = new ArrayList<String>();
    		
    		ResolveUtil ru = new ResolveUtil();
    		ru.getWhereConditionPostOrderTree(trNode, list);
    		
    		trBean.setWhereCoditionRequiredColumns(getRequiredColumns(list));
    		trBean.setWhereConditionFilter(handleWhereCondition(list));
    		
    		trBean.setWhereCoditions(list);
    	} else {
    		log.info("there's no TOK_WHERE token");
    	}
    	
		if (next != null)
			next.treeResolveRequest();
    }
    
    /**
     * Scans the postfix list. A TOK_TABLE_OR_COL takes the token before it as a name, and a "."
     * replaces the name just recorded (the table) with the token before it (the column). For
     * example, [t, TOK_TABLE_OR_COL, c, .] yields [c], while [a, TOK_TABLE_OR_COL] yields [a]. The
     * map drops duplicates, and the result is sorted.
     */
    protected List<String> getRequiredColumns(List<String> list){
    	log.debug("ResolveTokWhere getRequiredColumns");

		List<String> columnNameList = new ArrayList<String>();
		Map<String, String> map = new HashMap<String, String>();
		int size = list.size();
		String key = "";
		
		for (int i=0; i<size; i++) {
			String name = list.get(i);
			
			if (name.equals("TOK_TABLE_OR_COL")) {
				key = list.get(i-1);
				map.put(key,key);
			} else if (name.equals(".")) {
				map.remove(key);
				key = list.get(i-1);
				map.put(key,key);
			}
		}
		
		for (Map.Entry<String,String> entry : map.entrySet()) {
			columnNameList.add(entry.getValue());
		}
		
		Collections.sort(columnNameList);
		
		return columnNameList;
    }
    
    public List<List<String>> handleWhereCondition(List<String> tokenList) {
		log.debug("ResolveTokWhere handleWhereCondition");
    	
    	List<List<String>> conditionList = new ArrayList<List<String>>();
    	
		Stack<String> operandStack = new Stack<String>();
		
		List<String> logList = ResolveSymbolConstant.getLogicalToken();
		List<String> relList = ResolveSymbolConstant.getRelationalToken();
		List<String> otherList = ResolveSymbolConstant.getNormalToken();
		
		try {
			for (String token : tokenList) {
				log.debug("handleWhereCondition token : " + token);
				
				// Token classes are matched on the upper-cased token, and relational and logical
				// operators are handled the same way.
				if (otherList.contains(token.toUpperCase())) {
					tokenHandlerOther(token, operandStack, conditionList);
				} else if (relList.contains(token.toUpperCase())) {
					tokenHandler(token, operandStack, conditionList);
				} else if (logList.contains(token.toUpperCase())) {
					tokenHandler(token, operandStack, conditionList);
				} else if (token.toUpperCase().equals("NOT")) {
					// NOT is skipped
				} else {
					// Anything unclassified, such as a column name or a literal, is an operand.
					operandStack.push(token);
				}
			}
			
			// Discards the last leftover token. Exceptions are rethrown unchecked, so no partial
			// conditions are returned.
			operandStack.pop();
		} catch (Exception ex) {
			// An empty stack at the final pop throws EmptyStackException, which is wrapped here.
			throw new RuntimeException(ex);
		}
		
		return conditionList;
    }
    
    /**
     * Every pending operand joins the condition, not just two: a and 1 on the stack with > give
     * [>, a, 1]. Stack iteration runs from bottom to top, so operands keep their order. Because
     * the stack is cleared, a following logical operator such as AND forms a condition holding
     * only itself.
     */
    private void tokenHandler(String token, Stack<String> tmpStack, List<List<String>> conditionList) {
    	log.debug("ResolveTokWhere tokenHandler");
    	
		List<String> clist = new ArrayList<String>();
		
		if (!tmpStack.isEmpty()) {
			clist = new ArrayList<String>(tmpStack);
		}
		
		clist.add(0, token);
		tmpStack.clear();
		conditionList.add(clist);
    }
    
    /**
     * Normal tokens other than those listed here are dropped without effect.
     */
    private void tokenHandlerOther(String token, Stack<String> tmpStack, List<List<String>> conditionList) {
    	log.debug("ResolveTokWhere tokenHandlerOther");
    	
		String node = token.toUpperCase();
		
		if (node.equals("TOK_TABLE_OR_COL"))
			tmpStack.push(node);
		else if (node.equals("."))
			symDotOperator(tmpStack);
		else if (node.equals("TOK_ISNULL"))
			operatorStack.push(node);
		else if (node.equals("TOK_ISNOTNULL"))
			operatorStack.push(node);
		else if (node.equals("BETWEEN"))
			operatorStack.push(node);
		else if (node.equals("LIKE"))
			kwLikeOperator(node, tmpStack, conditionList);
		else if (node.equals("RLIKE"))
			kwLikeOperator(node, tmpStack, conditionList);
		else if (node.equals("REGEXP"))
			kwLikeOperator(node, tmpStack, conditionList);
		else if (node.equals("NOTLIKE"))
			kwLikeOperator(node, tmpStack, conditionList);
		else if (node.equals("NOTRLIKE"))
			kwLikeOperator(node, tmpStack, conditionList);
		else if (node.equals("NOTREGEXP"))
			kwLikeOperator(node, tmpStack, conditionList);
		else if (node.equals("TOK_FUNCTION"))
			functionOperator(node, tmpStack, conditionList);
		else if (node.equals("TOK_WHERE"))
			;
		else if (node.equals("NOT"))
			;
	}
    
    /**
     * Expects the column, then TOK_TABLE_OR_COL, then the table, reading from the top. Pushing the
     * column back first leaves [c, TOK_TABLE_OR_COL], the same shape an unqualified column has, so
     * t.c and c read alike in conditions.
     */
    private void symDotOperator(Stack<String> stack) {
    	log.debug("ResolveTokWhere symDotOperator");
    	
		String colName_1 = stack.pop();
		String colName_x = stack.pop();
		
		if (!colName_x.equals(FilterTokenConvert.NormalToken.TOK_TABLE_OR_COL.toString())) {

		}
		
		// drops the table name below the column
		String table_name = stack.pop();
		stack.push(colName_1);
		stack.push(colName_x);
	}
	
	private void kwLikeOperator (String token, Stack<String> tmpStack , List<List<String>> conditionList) {
		log.debug("ResolveTokWhere kwLikeOperator");
		
		List<String> ctokens = new ArrayList<String>(tmpStack);
		ctokens.add(0, token);
		tmpStack.clear();
		conditionList.add(ctokens);
	}
	
	private void functionOperator (String token, Stack<String> tmpStack , List<List<String>> conditionList) {
		log.debug("ResolveTokWhere kwLikeOperator");
		
		List<String> ctokens = new ArrayList<String>(tmpStack);
		// Takes the operator that the matching ISNULL, ISNOTNULL or BETWEEN token pushed earlier;
		// if there is none, the pop throws.
		ctokens.add(0, operatorStack.pop());
		tmpStack.clear();
		conditionList.add(ctokens);
	}
}
