/*
 * Turns a where-clause token list, in which operands come before their operator, into one HBase
 * Filter by handing each token to operator objects that share stacks. Operand strings collect on a
 * string stack, keyword tokens go to OtherOperatorFilter, and relational and logical tokens become
 * operators on the operator stack, where a logical operator replaces the two it combines. The
 * filter of the operator left on top is the result.
 */
package com.welderio.filter;

import com.welderio.ResolveSymbolConstant;
import com.welderio.filter.FilterTokenConvert.NormalToken;
import com.welderio.filter2.AbsOperator;
import com.welderio.filter2.LogicalOperatorFilter;
import com.welderio.filter2.OtherOperatorFilter;
import com.welderio.filter2.RelationalOperatorFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterClient {

	private static final Logger logger = LoggerFactory.getLogger(FilterClient.class);

	/**
	 * Builds an HBase filter from the where-clause tokens.
	 * 
	 * @param list the where-clause tokens
	 * @param colTypeMap column types keyed by column
	 * @return the filter of the last operator on the stack
	 */
	public Filter getFilter(List<String> list,Map<String, String> colTypeMap) {
		logger.info("FilterClient getFilter");
		List<String> stringStack = new ArrayList<String>();
		List<AbsOperator> operatorStack = new ArrayList<AbsOperator>();
		List<String> logicalToken = ResolveSymbolConstant.getLogicalToken();
		List<String> relationalToken = ResolveSymbolConstant.getRelationalToken();
		List<String> normalToken = ResolveSymbolConstant.getNormalToken();
		List<NormalToken> tokenStack = new ArrayList<NormalToken>();
		String token = "";
		for (int i = 0; i < list.size(); i++) {
			token = list.get(i);
			logger.debug(token);
			// The lists are checked in this order, so a token found in more than one list is
			// handled as a normal token.
			if (normalToken.contains(token.toUpperCase())) {
				// the operator registers itself on the stacks
				new OtherOperatorFilter(token, stringStack, operatorStack, tokenStack,colTypeMap);
			}
			else if (relationalToken.contains(token.toUpperCase())) {
				operatorStack.add(new RelationalOperatorFilter(token, stringStack, operatorStack,colTypeMap));
			}
			else if (logicalToken.contains(token.toUpperCase())) {
				// With the operators for a > 1 and b < 2 on top, the constructor takes both off,
				// so after this push the stack holds only the combined operator.
				operatorStack.add(new LogicalOperatorFilter(token, stringStack, operatorStack));
			}
			else if(token.toUpperCase().equals("+")){
				// A sign token follows its number, so it is prefixed to the operand just pushed: 5
				// then - leaves -5; with an empty string stack this throws
				// IndexOutOfBoundsException.
				String temp = stringStack.get(stringStack.size()-1);
				stringStack.remove(stringStack.size()-1);
				temp = token + temp;
				stringStack.add(temp);
			}
			else if(token.toUpperCase().equals("-")){
				String temp = stringStack.get(stringStack.size()-1);
				stringStack.remove(stringStack.size()-1);
				temp = token + temp;
				stringStack.add(temp);
			}
			else {
				stringStack.add(token);
			}
		}
		// An empty operator stack, as for a token list with no operator in it, throws
		// IndexOutOfBoundsException.
		return operatorStack.get(operatorStack.size() - 1).getFilter();
	}

}
