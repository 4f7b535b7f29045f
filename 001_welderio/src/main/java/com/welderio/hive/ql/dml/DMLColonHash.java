package com.welderio.hive.ql.dml;

/**
 * Hides ":" in column names so that family:qualifier survives SQL parsing.
 */
public class DMLColonHash {
	public static String colon = "colontag";

	public String parser(final String sql) {
		String parserSql = sql.replace(":", colon);
		// Backticks are removed and are not restored by deParser.
		parserSql = parserSql.replace("`", "");
		return parserSql;
	}
	
	public String deParser(String columnName) {
		// Any real "colontag" text in a name also becomes ":".
		return columnName.replace(colon, ":");
	}

	/**
	 * Strips the single quotes around a quoted literal, e.g. 'x' gives x; other text is returned
	 * as it is.
	 */
	public String removeApostrophe(String value) {
		if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
