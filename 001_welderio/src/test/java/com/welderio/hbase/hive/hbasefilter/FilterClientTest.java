package com.welderio.hbase.hive.hbasefilter;

import java.util.Map;

import org.apache.hadoop.hbase.filter.Filter;

/**
 * com.welderio.hbase.hive.hbasefilter.FilterClient (the Filter operators) on the same where tokens
 * and cases as the filter2 family's test, which builds its filters through filter(...).
 */
public class FilterClientTest extends com.welderio.filter2.FilterClientTest {

	@Override
	protected Filter filter(String where, Map<String, String> types) throws Exception {
		// Only how the filter is built changes; every inherited test runs against GetFilters.
		return new FilterClient().GetFilters(whereTokens(where), types);
	}
}
