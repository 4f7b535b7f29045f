package com.welderio.hive.ql.client;

import com.welderio.hbase.coprocessor.bean.RowKeyStartAndStopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 *  This is calculation where start and stop key.
 *
 */
public class WhereStartStopRange {
	private static final String ROWKEY_COLUMN = ":key";
	
	/**
	 * get rowkey range
	 */
	public RowKeyStartAndStopBean getStartKeyAndRowKey(String curToken,List<String> tokenNoOr) {
		List<String> tokens = new ArrayList<String>();
		for (String str : tokenNoOr) {
        	tokens.add(str);
        }
		
		// A NOT BETWEEN (between, KW_TRUE, ...) cannot bound the row key, so the range is left open.
		if(Collections.indexOfSubList(tokens, Arrays.asList("between", "KW_TRUE")) >= 0){
			RowKeyStartAndStopBean rskeyBean = new RowKeyStartAndStopBean();
			rskeyBean.setStartRowkey("");
			rskeyBean.setStopRowkey("");
			return rskeyBean;
		}
		
		for(int index= 0;index< tokens.size();index++ ){
			String curValue = tokens.get(index);
			// Removes all quotes, so 'a' becomes a, and a quote inside a value is dropped too.
			if(curValue.startsWith("'") && curValue.endsWith("'")){
				tokens.set(index,curValue.replace( "'", ""));    				
			} 
		}
		
		for(int index= 0;index< tokens.size();index++ ){
			String curValue = tokens.get(index);
			if(curValue.equals("TOK_TABLE_OR_COL") ||
	    	   curValue.equals("TOK_WHERE") ||
	    	   curValue.equals("root") ||
	    	   curValue.equals("KW_TRUE") ||
	    	   curValue.equals("KW_FALSE") ||
	    	   curValue.equals("TOK_FUNCTION")
	    	  ) 
			{
				tokens.remove(index);
				// The next token has moved into this place, so it is checked next.
				index--;
			}
		}

		Stack<RowKeyStartAndStopBean> stack = new Stack<RowKeyStartAndStopBean>();
		for(int index = 0 ; index < tokens.size();index++ ){   			
			// The "not" marker is skipped and the next token is treated as an ordinary operand.
			if(tokens.get(index).toLowerCase().equals("not")){
				index++;
				if(index >= tokens.size()){
					break;
				}
			}

			if(tokens.get(index).toLowerCase().equals("and")){

				// Needs at least two ranges on the stack; otherwise pop throws
				// EmptyStackException.
				stack.push(
						this.intersectRanges(stack.pop(),stack.pop())
				);
			}else if(tokens.get(index).toLowerCase().equals("or")){
				// A row-key range cannot be limited across OR, so the result is left unbounded.
				stack.pop();
				stack.pop();
				stack.push(
						this.emptyRange()
				);
			}else if(tokens.get(index).toLowerCase().equals("between")){
				RowKeyStartAndStopBean rangeBet = new RowKeyStartAndStopBean();
				index++;
				if(tokens.get(index).equals(ROWKEY_COLUMN)){
					index++;
					String start = tokens.get(index);
					index++;
					String stop = tokens.get(index);
					rangeBet.setIsRowkey(true);
					rangeBet.setStartRowkey(start);
					rangeBet.setStopRowkey(stop);
					rangeBet.setOperator("");
				}else{
					rangeBet.setIsRowkey(false);
					rangeBet.setStartRowkey("");
					rangeBet.setStopRowkey("");
					// Skips the column's two bounds, so index ends on the stop value.
					index = index + 2;
				}

				if(index + 1 < tokens.size() && tokens.get(index + 1).toLowerCase().equals("not")){
					rangeBet.setIsRowkey(false);
					rangeBet.setStartRowkey("");
					rangeBet.setStopRowkey("");
					index++;
				}
				stack.push(
					rangeBet
				);
			}
			else{
				String start = "";
				String stop = "";
				String op = "";
				
				// Reads a triple (left, right, operator), for example ":key", "b", ">" gives start
				// "b" with no stop.
				if(index < tokens.size()){
					start = tokens.get(index);
				}
				
				index++;
				if(index < tokens.size()){
					stop = tokens.get(index);
				}
				
				index++;
				if(index < tokens.size()){
					op = tokens.get(index);
				}

				stack.push(
					this.makeRange(start,stop,op)
				);
			}
		}

		// More than one range left means tokens the walk above does not know (a function such as
		// IS NULL) broke its triples, so the ranges cannot be combined and the range is left open.
		if(stack.size() > 1){
			return this.emptyRange();
		}

		RowKeyStartAndStopBean range = null;
		
		int stackSize = stack.size();
		for(int index = 0 ; index < stackSize ;index++){
			range = stack.pop(); // if there are multiple items remaining, just get the last one.
		}

		return range;		
	}
	
	private RowKeyStartAndStopBean intersectRanges(RowKeyStartAndStopBean r1,
			RowKeyStartAndStopBean r2) {
	

		// single column form where clause, ignored
		if (!r2.getIsRowkey() && !r1.getIsRowkey()) {
			// A condition on a column other than the row key does not narrow the range, so the
			// row-key side wins.
			return r2;
		}
	
		// single column from where clause, AND-ing with rownum conditions
		if (r2.getIsRowkey() && !r1.getIsRowkey()) {
			return r2;
		}
	
		// single column from where clause, AND-ing with rownum conditions
		if (!r2.getIsRowkey() && r1.getIsRowkey()) {
			return r1;
		}
	
		// now both ranges need to be real conditions on rownum
		RowKeyStartAndStopBean r = new RowKeyStartAndStopBean();

		r.setIsRowkey(true);
	
		// Keys are compared as Java strings, not as HBase bytes. An empty bound counts as
		// smallest, so "" wins a min comparison.
		if( r2.getOperator().equals("<") && r1.getOperator().equals("<")) {
			
			if (r1.getStartRowkey().compareTo(r2.getStartRowkey()) > 0) {
		        r.setStartRowkey(r2.getStartRowkey());
			} else {
		        r.setStartRowkey(r1.getStartRowkey());
			}

			if (r1.getStopRowkey().compareTo(r2.getStopRowkey()) >  0) {
		        r.setStopRowkey(r2.getStopRowkey());
			} else {
		        r.setStopRowkey(r1.getStopRowkey());
			}

			r.setOperator("<");
			
		} else {

			// For every other operator pair, the larger start and the smaller stop are kept; an
			// empty stop is no bound.
			if (r1.getStartRowkey().compareTo(r2.getStartRowkey()) > 0) {
		        r.setStartRowkey(r1.getStartRowkey());
			} else {
		        r.setStartRowkey(r2.getStartRowkey());
			}

			if (r2.getStopRowkey().equals("") || (!r1.getStopRowkey().equals("") && r1.getStopRowkey().compareTo(r2.getStopRowkey()) < 0)) {
		        r.setStopRowkey(r1.getStopRowkey());
			} else {
		        r.setStopRowkey(r2.getStopRowkey());
			}

			r.setOperator(">");
		}
	
		return r;
	}


	private RowKeyStartAndStopBean emptyRange() {
		
		RowKeyStartAndStopBean r = new RowKeyStartAndStopBean();
		 r.setIsRowkey(false);
		 r.setStartRowkey("");
		 r.setStopRowkey("");
		return r;
	}


	private RowKeyStartAndStopBean makeRange(String left, String right, String op) {

		RowKeyStartAndStopBean r = new RowKeyStartAndStopBean();
		
		if (ROWKEY_COLUMN.equals(left)) {

			r.setIsRowkey(true);
			r.setOperator(op);
			
			// Both bounds are kept exactly, whether or not the operator includes equality.
			if( op.equals(">") || op.equals(">=")) {
				r.setStartRowkey(right);
				r.setStopRowkey("");
			}else if(op.equals("=")) {
				r.setStartRowkey(right);
				r.setStopRowkey(right);
			}else if(op.equals("<") || op.equals("<=")) {
				r.setStartRowkey("");
				r.setStopRowkey(right);
			}else{
				r.setStartRowkey("");
				r.setStopRowkey("");
			}
			
		}else if (ROWKEY_COLUMN.equals(right)) {

			r.setIsRowkey(true);
			r.setOperator(op);
			// value op :key, so a value below the key is its start and one above it its stop
			if( op.equals("<") || op.equals("<=")) {
				r.setStartRowkey(left);
				r.setStopRowkey("");
			}else if(op.equals("=")) {
				r.setStartRowkey(left);
				r.setStopRowkey(left);
			}else if(op.equals(">") || op.equals(">=")) {
				r.setStartRowkey("");
				r.setStopRowkey(left);
			}else{
				r.setStartRowkey("");
				r.setStopRowkey("");
			}
			
		} else {
			
			r.setIsRowkey(false);
			r.setOperator(op);
			r.setStartRowkey("");
			r.setStopRowkey("");
		}

		return r;				
	}
}
