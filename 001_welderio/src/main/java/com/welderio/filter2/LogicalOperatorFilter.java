package com.welderio.filter2;

import com.welderio.filter.FilterTokenConvert;
import com.welderio.filter.FilterTokenConvert.LogicalToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This logical operator will implements AbsOperator, must receive logical token
 * such as "and" and "or"
 * 
 *
 */
public class LogicalOperatorFilter extends AbsOperator {

	private static final Logger logger = LoggerFactory.getLogger(LogicalOperatorFilter.class);
	private String token;
	private List<String> stringStack;
	private List<AbsOperator> operatorStack;

	/**
	 * The filter is built during construction, so both operands must already be on operatorStack;
	 * they are removed from it.
	 */
	public LogicalOperatorFilter(String token, List<String> stringStack, List<AbsOperator> operatorStack) {
		this.token = token;
		this.stringStack = stringStack;
		this.operatorStack = operatorStack;
		execute();
	}

	@Override
	public void execute() {
		logger.debug("LogicalOperatorFilter execute");
		FilterTokenConvert convert = new FilterTokenConvert();
		LogicalToken logicalToken = convert.toLogicalToken(token);
		List<Filter> filterList = null;

		FilterList.Operator andORor = null;
		// If the token is neither AND nor OR, toLogicalToken returns null, which cannot be switched on.
		if (logicalToken == null) {
			throw new UnsupportedOperationException(token);
		}
		switch (logicalToken) {

		case AND:

			logger.debug("LogicalOperatorFilter execute and");
			andORor = FilterList.Operator.MUST_PASS_ALL;
			break;

		case OR:
			logger.debug("LogicalOperatorFilter execute or");
			andORor = FilterList.Operator.MUST_PASS_ONE;
			break;

		default:
			throw new UnsupportedOperationException(token);
		}
		// combine the filters of the last two operators
		filterList = new ArrayList<Filter>();
		// This needs at least two operators on the stack. They are taken off it, so the caller
		// pushes this operator in their place.
		filterList.add(operatorStack.remove(operatorStack.size() - 2).getFilter());
		filterList.add(operatorStack.remove(operatorStack.size() - 1).getFilter());
		// A null filter (such as that of 1 = 1) restricts nothing: AND keeps the other one, OR
		// restricts nothing either.
		if (filterList.remove(null)) {
			setFilter(andORor == FilterList.Operator.MUST_PASS_ALL ? filterList.get(0) : null);
			return;
		}
		setFilter(new FilterList(andORor, filterList));
	}

}
