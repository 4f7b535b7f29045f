package com.welderio;

import java.util.Arrays;
import java.util.List;

/**
 * The token texts the parser, the tacklers and the filter builders compare against, in upper case
 * (callers upper-case a token before looking it up). The logical, relational, normal and operator
 * lists hold exactly the texts FilterTokenConvert maps to its enums.
 */
public class ResolveSymbolConstant {

	/**
	 * BaseHiveQLRelayPoint evaluates "AND" and "&&" as conjunction and every other entry here as
	 * OR.
	 */
	private static final List<String> LOGICAL = Arrays.asList("AND", "&&", "OR", "||");

	/**
	 * The relay handles "<=>" as null-safe equality and treats every entry it does not name ("<>",
	 * "!=") as not equal.
	 */
	private static final List<String> RELATIONAL = Arrays.asList("=", "<=>", "<>", "!=",
			">", ">=", "<", "<=");

	private static final List<String> NORMAL = Arrays.asList("TOK_TABLE_OR_COL",
			"TOK_WHERE", "NOT", ".", "TOK_FUNCTION", "TOK_ISNULL", "TOK_ISNOTNULL", "BETWEEN", "LIKE", "RLIKE",
			"REGEXP", "NOTLIKE", "NOTRLIKE", "NOTREGEXP");

	// arithmetic and bitwise operators
	private static final List<String> OPERATOR = Arrays.asList("+", "-", "*", "/", "%",
			"&", "|", "^", "~");

	// punctuation of the SQL text, without the quotes and ':' that mark literals and HBase columns
	private static final List<String> SYMBOL = Arrays.asList("(", ")", ",", ";");

	// Hive's function nodes: f(x), f(DISTINCT x) and f(*)
	private static final List<String> FUNCTION = Arrays.asList("TOK_FUNCTION",
			"TOK_FUNCTIONDI", "TOK_FUNCTIONSTAR");

	/**
	 * The relay folds these over a group; an entry with no branch of its own there is computed
	 * like AVG.
	 */
	private static final List<String> AGGREGATE = Arrays.asList("COUNT", "SUM", "AVG",
			"MAX", "MIN");

	/**
	 * In the relay a BETWEEN call's arguments are [negation flag, value, low, high].
	 */
	private static final List<String> BETWEEN = Arrays.asList("BETWEEN");

	// "x IS NULL" gives TOK_FUNCTION(TOK_ISNULL, x)
	private static final List<String> NULL = Arrays.asList("TOK_ISNULL",
			"TOK_ISNOTNULL");

	// the function forms isnull(x) and isnotnull(x)
	private static final List<String> KEYWORD_NULL = Arrays.asList("ISNULL",
			"ISNOTNULL");

	/**
	 * The getters return the shared lists: Arrays.asList lists are fixed size, so add or remove
	 * throws, but set would change the constant for every caller.
	 */
	public static List<String> getLogicalToken() {
		return LOGICAL;
	}

	public static List<String> getRelationalToken() {
		return RELATIONAL;
	}

	public static List<String> getNormalToken() {
		return NORMAL;
	}

	/**
	 * "~" is listed here but both post-order readers take it as unary before trying the binary
	 * operators.
	 */
	public static List<String> getOperatorToken() {
		return OPERATOR;
	}

	public static List<String> getSymbolToken() {
		return SYMBOL;
	}

	public static List<String> getFunctionToken() {
		return FUNCTION;
	}

	public static List<String> getAggregateToken() {
		return AGGREGATE;
	}

	public static List<String> getBetweenToken() {
		return BETWEEN;
	}

	public static List<String> getNullToken() {
		return NULL;
	}

	public static List<String> getKeyWordNullToken() {
		return KEYWORD_NULL;
	}
}
