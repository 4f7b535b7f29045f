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
	 * The filter is built during construction, so both operands must already be on operatorStack.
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
		FilterTokenConvert logicalToken = new FilterTokenConvert();
		LogicalToken logicalTokens = logicalToken.toLogicalToken(token);
		List<Filter> filterList = null;

		FilterList.Operator andORor = null;
		// If the token is neither AND nor OR, toLogicalToken returns null and switching on it
		// throws NullPointerException before the default case is reached.
		switch (logicalTokens) {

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
		// This needs at least two operators on the stack. They are read but not removed, so the
		// operands stay below this operator.
		filterList.add(operatorStack.get(operatorStack.size() - 2).getFilter());
		filterList.add(operatorStack.get(operatorStack.size() - 1).getFilter());
		setFilter(new FilterList(andORor, filterList));
	}

}
