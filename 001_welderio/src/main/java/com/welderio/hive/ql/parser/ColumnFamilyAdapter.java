/*
 * Decides whether a SQL string refers to an HBase column by looking for a colon in its tokens. It
 * first blanks every symbol, relational and operator token from ResolveSymbolConstant, then
 * empties string literals and splits on dots and whitespace. It sets the flag on the returned bean
 * when any token other than a quoted literal holds a colon.
 */
package com.welderio.hive.ql.parser;

import com.welderio.ResolveSymbolConstant;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColumnFamilyAdapter {

	private static final Log logger = LogFactory.getLog(ColumnFamilyAdapter.class);

	private static final List<String> symbolTokens = ResolveSymbolConstant
			.getSymbolToken();

	private static final List<String> relationalTokens = ResolveSymbolConstant
			.getRelationalToken();

	private static final List<String> operatorTokens = ResolveSymbolConstant
			.getOperatorToken();

	public static ColumnFamilyMappingBean refineColumnFamily(String sql) {

		logger.debug("input sql: "+sql);
		
		ColumnFamilyMappingBean columnFamilyMappingBean = new ColumnFamilyMappingBean();

		List<List<String>> tokenLists = new ArrayList<List<String>>();
		tokenLists.add(symbolTokens);
		tokenLists.add(relationalTokens);
		tokenLists.add(operatorTokens);

		for (List<String> tokenList : tokenLists) {

			for (String token : tokenList) {
				if (sql.contains(token)) {
					sql = sql.replace(token, " ");
				}
			}
		}

		// A back-quoted or unquoted token containing ':' marks an HBase column. String literals are
		// emptied first, so a literal holding spaces, dots and colons stays one quoted token.
		sql = sql.replaceAll("'[^']*'", "''");
		// Example: if ':' is not among the blanked tokens, a remaining "t.cf:name" splits into "t"
		// and "cf:name", and the second token sets the flag.
		String[] tokens = sql.split("[\\.\\s]");
		for (String str : tokens) {

			if (str.indexOf("`", 0) == 0) {

				int pos = str.indexOf("`", str.length() - 1);
				if ((pos == str.length() - 1) && str.indexOf(":") > 0 && str.indexOf(":") < str.length() -1) {
					columnFamilyMappingBean.setIsHbaseColumn(true);
				}
			}
			// Emptied literals become '' and are skipped; the flag is only ever set to true, never
			// cleared.
			if (str.startsWith("'") && str.endsWith("'")) {
				continue;
			} else {
				if (str.indexOf(":") >= 0) {
					columnFamilyMappingBean.setIsHbaseColumn(true);
				}
			}
		}

		return columnFamilyMappingBean;

	}

}
