/*
 * Maps operator token strings onto enum constants, with one method and one enum per group:
 * logical, relational, normal (keyword and parser-structure tokens) and arithmetic. Each method
 * upper-cases its argument before comparing, so keywords match in any case. Each returns null for
 * a token outside its group, which callers must check before switching on the result. A null
 * argument throws NullPointerException.
 */
package com.welderio.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classifies operator tokens as logical (and, or), relational (>, >=, =, <=, <, ...),
 * normal (is null, is not null, between, like, ...) or arithmetic operators.
 * 
 * The class transform operator to enum
 */
public class FilterTokenConvert {

	private static final Logger logger = LoggerFactory.getLogger(FilterTokenConvert.class);

	/**
	 * 
	 * @param string the operator token
	 * @return AND or OR, or null for any other token
	 */
	public LogicalToken toLogicalToken(String string) {
		logger.debug("FilterTokenConvert enumLogicalTokenConvert");
		// Word and symbol forms are both accepted: and, AND and && all give AND.
		if (string.toUpperCase().equals("AND") || string.toUpperCase().equals("&&"))
			return LogicalToken.AND;
		else if (string.toUpperCase().equals("OR") || string.toUpperCase().equals("||"))
			return LogicalToken.OR;
		else
			return null;
	}

	/**
	 * 
	 * @param string the operator token
	 * @return =, !=, >, >=, <, <= as enum, or null for any other token
	 */
	public RelationalToken toRelationalToken(String string) {
		logger.debug("FilterTokenConvert enumRelationalTokenConvert");
		// The null-safe <=> is folded into EQUAL, and <> and != both give NOT_EQUAL.
		if (string.toUpperCase().equals("=") || string.toUpperCase().equals("<=>"))
			return RelationalToken.EQUAL;
		else if (string.toUpperCase().equals("<>") || string.toUpperCase().equals("!="))
			return RelationalToken.NOT_EQUAL;
		else if (string.toUpperCase().equals(">"))
			return RelationalToken.GREATER;
		else if (string.toUpperCase().equals(">="))
			return RelationalToken.GREATER_OR_EQUAL;
		else if (string.toUpperCase().equals("<"))
			return RelationalToken.LESS;
		else if (string.toUpperCase().equals("<="))
			return RelationalToken.LESS_OR_EQUAL;
		else
			return null;
	}

	/**
	 * 
	 * @param string the operator token
	 * @return is null, is not null, between, the like family and structural tokens as enum,
	 *         or null for any other token
	 */
	public NormalToken toNormalToken(String string) {
		logger.debug("FilterTokenConvert enumNormalTokenConvert");
		// TOK_WHERE and NOT both give DONOTHING, so the receiving operator ignores them;
		// TOK_FUNCTION gives FUNCTION, on which OtherOperatorFilter builds the pending is null, is
		// not null or between filter.
		if (string.toUpperCase().equals("TOK_TABLE_OR_COL"))
			return NormalToken.TOK_TABLE_OR_COL;
		else if (string.toUpperCase().equals("TOK_WHERE"))
			return NormalToken.DONOTHING;
		else if (string.toUpperCase().equals("NOT"))
			return NormalToken.DONOTHING;
		else if (string.toUpperCase().equals("."))
			return NormalToken.SYM_DOT;
		else if (string.toUpperCase().equals("TOK_FUNCTION"))
			return NormalToken.FUNCTION;
		else if (string.toUpperCase().equals("TOK_ISNULL"))
			return NormalToken.IS_NULL;
		else if (string.toUpperCase().equals("TOK_ISNOTNULL"))
			return NormalToken.IS_NOT_NULL;
		else if (string.toUpperCase().equals("BETWEEN"))
			return NormalToken.BETWEEN;
		else if (string.toUpperCase().equals("LIKE"))
			return NormalToken.LIKE;
		else if (string.toUpperCase().equals("RLIKE"))
			return NormalToken.RLIKE;
		else if (string.toUpperCase().equals("REGEXP"))
			return NormalToken.REGEXP;
		else if (string.toUpperCase().equals("NOTLIKE"))
			return NormalToken.NOTLIKE;
		else if (string.toUpperCase().equals("NOTRLIKE"))
			return NormalToken.NOTRLIKE;
		else if (string.toUpperCase().equals("NOTREGEXP"))
			return NormalToken.NOTREGEXP;
		else
			return null;
	}

	/**
	 * toArithmeticToken maps % to REMINDE and &, |, ^ and ~ to the LO_ constants.
	 */
	public enum ArithmeticToken {

		PLUS, SUBTRACT , MULTIPLY , DIVISION , REMINDE , LO_AND ,LO_OR ,LO_XOR ,LO_NOT
	}
	
	/**
	 * Keyword constants plus structural ones: TOK_TABLE_OR_COL marks a column reference on the
	 * string stack, and SYM_DOT a table.column reference.
	 */
	public enum NormalToken {
		DONOTHING, TOK_TABLE_OR_COL, SYM_DOT, FUNCTION, IS_NULL, IS_NOT_NULL, BETWEEN, LIKE, RLIKE, REGEXP, NOTLIKE,
		NOTRLIKE, NOTREGEXP
	}
	
	/**
	 * Each of + - * / % & | ^ ~ maps to one constant; any other string, including multi-character
	 * forms, gives null.
	 */
	public ArithmeticToken toArithmeticToken(String string) {
		logger.debug("FilterTokenConvert enumArithmeticTokenConvert");
		if (string.toUpperCase().equals("+"))
			return ArithmeticToken.PLUS;
		else if (string.toUpperCase().equals("-"))
			return ArithmeticToken.SUBTRACT;
		else if (string.toUpperCase().equals("*"))
			return ArithmeticToken.MULTIPLY;
		else if (string.toUpperCase().equals("/"))
			return ArithmeticToken.DIVISION;
		else if (string.toUpperCase().equals("%"))
			return ArithmeticToken.REMINDE;
		else if (string.toUpperCase().equals("&"))
			return ArithmeticToken.LO_AND;
		else if (string.toUpperCase().equals("|"))
			return ArithmeticToken.LO_OR;
		else if (string.toUpperCase().equals("^"))
			return ArithmeticToken.LO_XOR;
		else if (string.toUpperCase().equals("~"))
			return ArithmeticToken.LO_NOT;
		else
			return null;
	}
	


	/**
	 * Produced by toLogicalToken; LogicalOperatorFilter turns AND into MUST_PASS_ALL and OR into
	 * MUST_PASS_ONE.
	 */
	public enum LogicalToken {
		AND, OR
	}

	/**
	 * Produced by toRelationalToken from =, <=>, <>, !=, >, >=, < and <=.
	 */
	public enum RelationalToken {
		EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL
	}
}
