/*
 * Resolves a HAVING subtree into the CriteriaBean as soon as the object is built. The subtree is
 * flattened to post-order tokens and its column expressions are extracted. If none of them is an
 * aggregate, the condition is appended to the where condition, and the where filter and required
 * columns are rebuilt. Otherwise the tree is walked again so that column operands become ["C",
 * index] references into the bean's result columns, and missing columns are added there. The
 * tokens are then grouped into the having columns. The bean's result columns and where conditions
 * are read and changed, so they must be set before this runs.
 */
package com.welderio.hive.ql.tree.parse;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.parse.ASTNode;

public class ResolveTokHaving extends BaseTreeResolver {
	
	/**
	 * Post-order tokens of the HAVING subtree, filled by setHavingCondition.
	 */
	List<String> whereTokens = new ArrayList<String>();
	List<List<String>> havingColumns = new ArrayList<List<String>>();
	ResolveUtil util = new ResolveUtil();
	
	/**
	 * Token categories copied from ResolveSymbolConstant. Grouping and tree walking test tokens
	 * against them, mostly after trimming and upper-casing.
	 */
	final List<String> betweenTokens = new ArrayList<String>(ResolveSymbolConstant.getBetweenToken());
	final List<String> nullTokens = new ArrayList<String>(ResolveSymbolConstant.getNullToken());
	final List<String> logicalTokens = new ArrayList<String>(ResolveSymbolConstant.getLogicalToken());
	final List<String> functionTokens = new ArrayList<String>(ResolveSymbolConstant.getFunctionToken());
	final List<String> keywordNullTokens = new ArrayList<String>(ResolveSymbolConstant.getKeyWordNullToken());
	final List<String> relationalTokens = new ArrayList<String>(ResolveSymbolConstant.getRelationalToken());
	final List<String> aggregateTokens = new ArrayList<String>(ResolveSymbolConstant.getAggregateToken());
	
	public ResolveTokHaving(CriteriaBean bean, ASTNode node) {
		this.node = node;
		this.bean = bean;
		
		// Errors are logged and rethrown unchecked, so a failed HAVING fails the query.
		try {
			parse();
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		}
    }
    
    private void parse() throws Exception {
    	if (node.getToken() != null) {
			setHavingCondition();
    	} else {
    		String errmsg = "ResolveTokHaving has no token";
    		log.error(errmsg);
    		throw new Exception(errmsg);
    	}
    }
    
    private void setHavingCondition(){
    	List<String> havingTokens = new ArrayList<String>();
		try {
			log.debug("start setHavingCondition step 1");
			
			util.getWhereConditionPostOrderTree(node, whereTokens);
			log.debug("'not' token transformate:" + whereTokens);
			List<String> havingCol = ResolveUtil.getColumnXpr(whereTokens, bean);
			log.debug("result of step 1:" + havingCol);
			boolean hasAgg = false;
			
			for (String tmp : havingCol) {
				// Each token is trimmed and upper-cased before the lookup, so it can match only
				// upper-case entries of the aggregate list.
				if (aggregateTokens.contains(tmp.trim().toUpperCase())) {
					hasAgg = true;
					break;
				}
			}
			
			// without aggregates the having condition is moved into the where condition
			if(!hasAgg && havingCol.size() > 0){
				setWhereFromHaving(havingCol);
			}
			else {
				// Reached when an aggregate is present, or when there are no column expressions at
				// all. The tree from getReplaceTree is walked so that column operands become
				// result-column indexes.
				TreeNode<String> tree = util.getReplaceTree(node);
				List<String> resultTokens = new ArrayList<String>();
				collectPostOrder(tree, resultTokens);
				
				havingColumns = toTokenGroups(resultTokens);
				bean.setHavingColumns(havingColumns);
				log.debug("havingColumn:" + havingColumns);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw e;
		}
    }
    
    /**
     * Splits the flat token list into condition groups. A "C" token and the index after it form
     * one group. A between or null operator starts a group that runs up to isEndOfGroup. Any other
     * token is a group by itself. For example, [C, 0, 5, >] gives [[C, 0], [5], [>]].
     */
    private List<List<String>> toTokenGroups(List<String> resultTokens) {
		List<List<String>> result = new ArrayList<List<String>>();
		List<String> tokenGroup = new ArrayList<String>();
		String lastToken = "";
		
		for (int i=0; i<resultTokens.size(); i++){
			String currentToken = resultTokens.get(i);
			List<String> newGroup = new ArrayList<String>();
			
			if (currentToken.toUpperCase().equals("C")) {
				newGroup.add(resultTokens.get(i));
				newGroup.add(resultTokens.get(i+1));
				result.add(newGroup);
				// Skips the index that was just put into the group.
				i++;
			}
			else {
				if (betweenTokens.contains(currentToken.trim().toUpperCase()) || nullTokens.contains(currentToken.trim().toUpperCase())) {
					for (int k=i; k<resultTokens.size(); k++) {
						newGroup.add(resultTokens.get(k));
						
						if (isEndOfGroup(resultTokens, k)) {
							result.add(newGroup);
							// The outer loop resumes after the last token of the group.
							i = k;
							break;
						}
					}
				} else {
					newGroup.add(currentToken);
					result.add(newGroup);
				}
			}
		}
		
		return result;
	}
    
    /**
     * A group ends at the last token, or before a logical token (compared upper-cased). It also
     * ends when a function token is followed by a between or null token or by a "C" reference,
     * since those start the next group. Apart from the logical test, these comparisons are
     * case-sensitive.
     */
    private boolean isEndOfGroup(List<String> tokens, int currentIndex) {
		String current_oprt = "", next_oprt = "";
		
		boolean result = false;
		current_oprt = tokens.get(currentIndex);
		
		if (currentIndex == tokens.size()-1) {
			result = true;
		} else if (currentIndex+1 <= tokens.size()-1) {
			next_oprt = tokens.get(currentIndex+1);
			
			if (logicalTokens.contains(next_oprt.toUpperCase()))
				result = true;
			else if (functionTokens.contains(current_oprt) && (betweenTokens.contains(next_oprt) || nullTokens.contains(next_oprt) || next_oprt.equals("C")))
					result = true;
		}
		
		return result;
	}
    
    /**
     * Emits the tree in post-order, but operator subtrees go to collectAndResolve so that their
     * column operands come out as C index pairs. Each of the three operator cases handles all its
     * children at once and breaks out of the child loop. The node's own token is then appended
     * after its operands. NOT, TOK_HAVING, ROOT and "." tokens are never emitted.
     */
    private void collectPostOrder(TreeNode<String> node, List<String> postOrderTokens) {
		if (node != null) {
			for (int j=0; j<node.getChild().size(); j++) {
				List<String> resultTokens = new ArrayList<String>();
				String oprt = "";
				
				if (functionTokens.contains(node.getData().trim())) {
					oprt = node.getChild(0).getData().trim().toUpperCase();
					
					// BETWEEN keeps its first two children as raw tokens. The bounds, from the
					// third child on, are converted only when they contain a column.
					if (oprt.equals("BETWEEN")) {
						postOrderTokens.add(node.getChild(0).getData());
						postOrderTokens.add(node.getChild(1).getData());
						
						for (int m=2; m<node.getChild().size(); m++) {
							List<String> columnXpr = new ArrayList<String>();
							postOrderTokens.addAll(collectAndResolve(node.getChild(m), columnXpr, 0));
						}
					}
					else if (nullTokens.contains(oprt) || keywordNullTokens.contains(oprt)) {
						oprt = node.getChild(0).getData().toUpperCase();
						
						// ISNOTNULL maps to TOK_ISNOTNULL and any other keyword null form maps to
						// TOK_ISNULL, the names ResolveTokWhere handles.
						if (keywordNullTokens.contains(oprt))
							oprt = oprt.equals("ISNOTNULL") ? "TOK_ISNOTNULL" : "TOK_ISNULL";
						
						postOrderTokens.add(oprt);
						// Type 1 always converts the operand to a column index, without the
						// TOK_TABLE_OR_COL check that type 0 makes.
						postOrderTokens.addAll(collectAndResolve(node.getChild(1), resultTokens, 1));
					}
					break;
				} else if (relationalTokens.contains(node.getData().trim())) {
					for (int m=0; m<node.getChild().size(); m++) {
						List<String> columnXpr = new ArrayList<String>();
						postOrderTokens.addAll(collectAndResolve(node.getChild(m), columnXpr, 0));
					}
					break;
				} else if (node.getData().trim().equals(".")) {
					postOrderTokens.addAll(collectAndResolve(node, resultTokens, 0));
					break;
				}
				
				collectPostOrder(node.getChild(j), postOrderTokens);
			}
			
			if(!node.getData().trim().toUpperCase().equals("NOT") && !node.getData().trim().toUpperCase().equals("TOK_HAVING") && !node.getData().trim().toUpperCase().equals("ROOT") && !node.getData().trim().toUpperCase().equals(".")) {
				postOrderTokens.add(node.getData());
			}
			
			log.debug("checkPostTree:" + postOrderTokens);
		}
	}
    
    /**
     * Rewrites the token list in place into ["C", index], where index points at the result column
     * whose name list equals the tokens. An unknown expression is first appended to the result
     * columns. For example, with two result columns and no match, a copy goes in at index 2 and
     * the list becomes [C, 2]. The change is made in place because collectAndResolve returns this
     * same list object.
     */
    private void replaceWithColumnIndex(List<String> tokens) {
    	int foundcolumnIndex = -1;
    	for (int j=0; j<bean.getResultColumns().size(); j++) {
    		ColumnBean column = bean.getResultColumns().get(j);
    		
    		if (tokens.equals(column.getColumnName())) {
    			foundcolumnIndex = j;
    			break;
    		}
    	}
    	
    	// The copy is taken before the list is cleared, so the new ColumnBean keeps the original
    	// tokens.
    	List<String> tmp = new ArrayList<String>(tokens);
    	
    	if (foundcolumnIndex == -1) {
    		ColumnBean addedColumn = new ColumnBean();
    		addedColumn.setColumnName(tmp);
    		bean.getResultColumns().add(addedColumn);
    		log.debug("add havingcolumn to resultcolumn:" + tmp);
    		foundcolumnIndex = bean.getResultColumns().size()-1;
    	}
    	
    	String[] havingColumn = {"C", String.valueOf(foundcolumnIndex)};
    	tokens.removeAll(tokens);
    	tokens.addAll(Arrays.asList(havingColumn));
		
    	log.debug("convert havingcolumn '" + tmp + "' to column index:" + tokens);
    }
    
    /**
     * Post-orders a subtree into the given list, then converts it to a column index depending on
     * type. Type 0 converts only when a TOK_TABLE_OR_COL token is present, so literals stay as
     * they are. Type 1 always converts, and other types never do.
     */
    private List<String> collectAndResolve(TreeNode<String> tn, List<String> postOrderlist, int type) {
		util.getTreeNodePostOrder(tn, postOrderlist);
		
		switch (type) {
		case 0:
			if (postOrderlist.contains("TOK_TABLE_OR_COL")) {
				postOrderlist = ResolveUtil.getColumnXpr(postOrderlist, bean);
				replaceWithColumnIndex(postOrderlist);
			}
			break;
		case 1:
			postOrderlist = ResolveUtil.getColumnXpr(postOrderlist, bean);
			replaceWithColumnIndex(postOrderlist);
			break;
		default:
			break;
		}
		
		return postOrderlist;
	}
    
    /**
     * Appends the having condition to the where postfix list with AND, then rebuilds the where
     * filter and required columns from the result.
     */
    private void setWhereFromHaving(List<String> havingCol) {
    	List<String> tmpWhereCondition = new ArrayList<String>();
    	
    	List<String> tmpHavingCol = new ArrayList<String>();
    	for(String col : havingCol) {
    		// A table.column token is expanded to the postfix form [table, TOK_TABLE_OR_COL,
    		// column, .], the shape ResolveTokWhere reads for qualified columns.
    		if (ResolveUtil.isTableColumn(col)) {
    			String[] tmp = col.split("\\.");
    			tmpHavingCol.add(tmp[0]);
    			tmpHavingCol.add("TOK_TABLE_OR_COL");
    			tmpHavingCol.add(tmp[1]);
    			tmpHavingCol.add(".");
    		} else
    			tmpHavingCol.add(col);
    	}
    	
    	// With no where condition, the constant test 1 = 1 becomes the left operand of the AND, so
    	// the combined list still reads as one binary condition.
    	if (bean.getWhereCoditions().size() == 0){
    		String[] tmpStr = {"1", "1", "="};
    		tmpWhereCondition.addAll(Arrays.asList(tmpStr));
    	} else {
    		tmpWhereCondition = new ArrayList<String>(bean.getWhereCoditions());
    		// Drops the two trailing tokens so that AND, TOK_WHERE and root can be added after the
    		// having condition. This method itself writes TOK_WHERE and root as the last two
    		// tokens.
    		tmpWhereCondition.remove(tmpWhereCondition.size()-1);
    		tmpWhereCondition.remove(tmpWhereCondition.size()-1);
    	}
    	
    	tmpWhereCondition.addAll(tmpHavingCol);
    	tmpWhereCondition.add("AND");
    	tmpWhereCondition.add("TOK_WHERE");
    	tmpWhereCondition.add("root");
    	bean.setWhereCoditions(tmpWhereCondition);
    	
    	// A fresh ResolveTokWhere without a tree is used only for its list helpers, and its
    	// operator stack starts empty.
    	ResolveTokWhere whereObj = new ResolveTokWhere();
    	bean.setWhereCoditionRequiredColumns(whereObj.getRequiredColumns(tmpWhereCondition));
    	bean.setWhereConditionFilter(whereObj.handleWhereCondition(tmpWhereCondition));
    	log.debug("set having to where condition:" + tmpWhereCondition);
    }
}
