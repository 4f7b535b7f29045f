/*
 * Adds no behavior; it only hands the SQL text to Druid's parser.
 */
package com.welderio.hive.ql.delete;

import com.alibaba.druid.sql.parser.SQLStatementParser;

public class DeleteSQLStatementParser extends SQLStatementParser {

	public DeleteSQLStatementParser(String sql) {
		super(sql);
	}

}
