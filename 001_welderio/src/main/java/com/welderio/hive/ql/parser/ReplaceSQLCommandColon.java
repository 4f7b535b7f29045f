package com.welderio.hive.ql.parser;

/**
 *
 * The class finds colons in an argument String for example, if colon exist, it
 * will replace to another String.
 *
 */
public class ReplaceSQLCommandColon {

	/**
	 * Replaces colons outside single quotes. The quote counter resets at a colon after a closed
	 * pair, so inside 'a:b' the colon is kept, while in 'x' a:b it is replaced. The counter is not
	 * reset by a closing quote alone.
	 */
	public String replaceResult(String replaceStr, String replaceStr2) {

		int quotation = 0;
		String result = "";
		for (int i = 0; i < replaceStr.length(); i++) {

			if (String.valueOf(replaceStr.charAt(i)).equals("'")) {
				quotation++;
			}
			if (String.valueOf(replaceStr.charAt(i)).equals(":")
					&& (quotation == 0 || quotation == 2)) {
				quotation = 0;
				result += replaceStr2;
			} else {
				result = result + String.valueOf(replaceStr.charAt(i));
			}
		}
		return result;
	}

}
