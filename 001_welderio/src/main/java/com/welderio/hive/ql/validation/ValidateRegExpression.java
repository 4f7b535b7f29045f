package com.welderio.hive.ql.validation;

/**
* to store regular Expressions that uses validate.
*/
public class ValidateRegExpression{
	 /** true:13.14 false:13. */
	public final static String regExpressionDouble = "^[-+]?\\d+(\\.\\d+)?$";
	 /** true:-13 false:(empty string). */
	public final static String regExpressionInteger = "\\-?[0-9]+";
	 /** true:13a false:(empty string). */
	public final static String regExpressionNormalString = "^[A-Za-z0-9]+$";

	public static boolean isNumber(String data){
		// Both patterns are tested with String.matches, which requires the whole string to match.
		return data.matches(regExpressionDouble) || data.matches(regExpressionInteger);
}
	}
