package com.welderio.filter2;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Base class of the filter operators. Each operator builds its HBase filter in
 * execute() and may store itself on the operator stack.
 *
 */
public abstract class AbsOperator {

	private static final Logger logger = LoggerFactory.getLogger(AbsOperator.class);

	/**
	 * The filter stays null until a subclass sets it in execute().
	 */
	protected Filter filter;

	public Filter getFilter() {
		return filter;
	}

	protected void setFilter(Filter filter) {
		this.filter = filter;
	}

	public abstract void execute();

	/**
	 * This method will seperate a string specify by one string which is 'xxx:xxx'
	 * to two string like 'xxx' and 'xxx' 
	 */
	protected List<String> getColumnInformation(String oldStr) {
		logger.debug("AbsOperator getColumnInformation");
		List<String> list = new ArrayList<String>();
		String[] temp = oldStr.split(":");
		list.add(temp[0]);
		list.add(temp[1]);
		return list;
	}

}
