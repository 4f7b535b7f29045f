package com.welderio.hive.ql.parser;

/**
 *
 * The class finds colons in an argument String for example, if colon exist, it
 * will replace to another String.
 *
 */
public class ReplaceSQLCommandColon {

	/**
	 * Replaces colons outside single quotes, that is after an even number of quotes: inside 'a:b'
	 * the colon is kept, while in 'x' a:b it is replaced. The counter resets at a replaced colon.
	 */
	public String replaceResult(String sql, String replacement) {

		int quotation = 0;
		String result = "";
		for (int i = 0; i < sql.length(); i++) {

			if (String.valueOf(sql.charAt(i)).equals("'")) {
				quotation++;
			}
			if (String.valueOf(sql.charAt(i)).equals(":")
					&& quotation % 2 == 0) {
				quotation = 0;
				result += replacement;
			} else {
				result = result + String.valueOf(sql.charAt(i));
			}
		}
		return result;
	}

}
