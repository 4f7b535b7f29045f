package com.welderio.hbase.hive.coprocessor.datafilter;

import com.welderio.filter.FilterTokenConvert;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether one row matches a where clause given as condition groups (ResolveTokWhere's
 * handleWhereCondition): each group is an operator followed by its operands in post order, e.g.
 * [=, cf:q, TOK_TABLE_OR_COL, 5], [TOK_ISNULL, cf:q, TOK_TABLE_OR_COL], [BETWEEN, KW_FALSE, cf:q,
 * TOK_TABLE_OR_COL, 1, 9], [LIKE, cf:q, TOK_TABLE_OR_COL, 'a%'], [and]; the groups themselves come
 * in post order, so a logical group combines the two results before it.
 */
public class FilterCoprocessor {

	private static final Logger logger = LoggerFactory.getLogger(FilterCoprocessor.class);

	private FilterTokenConvert convert = new FilterTokenConvert();

	/**
	 * @param cells the cells of the row
	 * @param requiredColumns the columns the where clause reads; one the row lacks reads as null
	 * @param whereConditionFilter the condition groups
	 * @param metaDataType Java type by column ("family:qualifier" or ":key"), as a one-entry map;
	 *            a column with no type is read as a string
	 * @return true when the row matches, or when there are no conditions
	 */
	public boolean getResult(List<Cell> cells, List<String> requiredColumns, List<List<String>> whereConditionFilter,
			Map<String, Map<String, String>> metaDataType, OperatorTokenBean operatorTokenBean) {
		logger.debug("FilterCoprocessor getResult");
		Map<String, Object> row = new HashMap<String, Object>();
		for (Cell cell : cells) {
			// Every cell of the row carries the same row key, so repeated puts store one value. A
			// row with no cells has no ":key" entry and reads it as null.
			row.put(":key", toValue(":key", CellUtil.cloneRow(cell), metaDataType));
			String column = Bytes.toString(CellUtil.cloneFamily(cell)) + ":"
					+ Bytes.toString(CellUtil.cloneQualifier(cell));
			row.put(column, toValue(column, CellUtil.cloneValue(cell), metaDataType));
		}

		// Each non-logical group pushes one result and each logical group pops two, so [=...],
		// [LIKE...], [and] leaves one result.
		Stack<Boolean> results = new Stack<Boolean>();
		for (List<String> condition : whereConditionFilter) {
			String operator = condition.get(0);
			List<String> operands = condition.subList(1, condition.size());
			// The token lists hold upper-case tokens, so upper-casing here lets "and" and "AND"
			// both count.
			if (operatorTokenBean.getLogicalToken().contains(operator.toUpperCase())) {
				// The right operand was pushed last, so it pops first.
				boolean right = results.pop();
				boolean left = results.pop();
				results.push(convert.toLogicalToken(operator) == FilterTokenConvert.LogicalToken.AND ? left && right
						: left || right);
			} else if (operatorTokenBean.getRelationalToken().contains(operator.toUpperCase())) {
				List<Object> values = evaluate(operands, row, operatorTokenBean);
				results.push(compare(convert.toRelationalToken(operator), values.get(0), values.get(1)));
			} else {
				results.push(normalOperator(operator, operands, row, operatorTokenBean));
			}
		}
		// With conditions, the last group's result is the answer; with none, every row matches.
		return results.isEmpty() || results.peek();
	}

	private boolean normalOperator(String operator, List<String> operands, Map<String, Object> row,
			OperatorTokenBean operatorTokenBean) {
		FilterTokenConvert.NormalToken normalToken = convert.toNormalToken(operator);
		if (normalToken == null)
			throw new UnsupportedOperationException(operator);
		switch (normalToken) {
		case IS_NULL:
			// A column the row lacks reads as null here too.
			return evaluate(operands, row, operatorTokenBean).get(0) == null;
		case IS_NOT_NULL:
			return evaluate(operands, row, operatorTokenBean).get(0) != null;
		case BETWEEN: {
			// the flag KW_TRUE marks NOT BETWEEN
			List<Object> values = evaluate(operands.subList(1, operands.size()), row, operatorTokenBean);
			// A null value fails both BETWEEN and NOT BETWEEN.
			if (values.get(0) == null)
				return false;
			boolean between = compare(FilterTokenConvert.RelationalToken.GREATER_OR_EQUAL, values.get(0), values.get(1))
					&& compare(FilterTokenConvert.RelationalToken.LESS_OR_EQUAL, values.get(0), values.get(2));
			return operands.get(0).equals("KW_TRUE") ? !between : between;
		}
		case LIKE:
		case NOTLIKE:
		case RLIKE:
		case NOTRLIKE:
		case REGEXP:
		case NOTREGEXP: {
			List<Object> values = evaluate(operands, row, operatorTokenBean);
			if (values.get(0) == null || values.get(1) == null)
				return false;
			String value = values.get(0).toString();
			String pattern = values.get(1).toString();
			boolean matched;
			if (normalToken == FilterTokenConvert.NormalToken.LIKE || normalToken == FilterTokenConvert.NormalToken.NOTLIKE)
				matched = Pattern.compile(likeToRegex(pattern), Pattern.DOTALL).matcher(value).matches();
			else
				matched = Pattern.compile(pattern).matcher(value).find();
			// The negated forms share the matching above and are told apart by the "NOT" prefix of
			// the token name.
			return normalToken.name().startsWith("NOT") ? !matched : matched;
		}
		default:
			throw new UnsupportedOperationException(operator);
		}
	}

	/**
	 * Evaluates post-order operand tokens: a name followed by TOK_TABLE_OR_COL is the row's value of
	 * that column, an arithmetic operator combines the two values before it, any other token is a
	 * literal.
	 */
	private List<Object> evaluate(List<String> tokens, Map<String, Object> row, OperatorTokenBean operatorTokenBean) {
		List<Object> stack = new ArrayList<Object>();
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			// A name followed by TOK_TABLE_OR_COL is a column; i++ skips the marker.
			if (i + 1 < tokens.size() && tokens.get(i + 1).equals("TOK_TABLE_OR_COL")) {
				stack.add(row.get(token));
				i++;
			} else if (token.equals("~") && stack.size() >= 1) {
				BigDecimal value = toNumber(stack.remove(stack.size() - 1));
				stack.add(value == null ? null : BigDecimal.valueOf(~value.longValue()));
			} else if (operatorTokenBean.getOperatorToken().contains(token) && stack.size() >= 2) {
				BigDecimal right = toNumber(stack.remove(stack.size() - 1));
				BigDecimal left = toNumber(stack.remove(stack.size() - 1));
				// A null operand makes the result null, which then never matches.
				stack.add(left == null || right == null ? null : arithmetic(token, left, right));
			} else {
				stack.add(toLiteral(token));
			}
		}
		return stack;
	}

	private BigDecimal arithmetic(String operator, BigDecimal left, BigDecimal right) {
		switch (convert.toArithmeticToken(operator)) {
		case PLUS:
			return left.add(right);
		case SUBTRACT:
			return left.subtract(right);
		case MULTIPLY:
			return left.multiply(right);
		case DIVISION:
			// Without a MathContext a quotient like 1/3 would throw; DECIMAL128 rounds it to 34
			// digits. Division by zero still throws.
			return left.divide(right, MathContext.DECIMAL128);
		case REMINDE:
			// The remainder takes the sign of the left side: -7 % 3 = -1.
			return left.remainder(right);
		case LO_AND:
			// The bitwise operators work on longValue, so fractions are dropped: 6.9 & 3 = 2.
			return BigDecimal.valueOf(left.longValue() & right.longValue());
		case LO_OR:
			return BigDecimal.valueOf(left.longValue() | right.longValue());
		case LO_XOR:
			return BigDecimal.valueOf(left.longValue() ^ right.longValue());
		default:
			throw new UnsupportedOperationException(operator);
		}
	}

	/** A null side never matches. */
	private boolean compare(FilterTokenConvert.RelationalToken operator, Object left, Object right) {
		if (left == null || right == null)
			return false;
		int result = compare(left, right);
		switch (operator) {
		case EQUAL:
			return result == 0;
		case NOT_EQUAL:
			return result != 0;
		case GREATER:
			return result > 0;
		case GREATER_OR_EQUAL:
			return result >= 0;
		case LESS:
			return result < 0;
		case LESS_OR_EQUAL:
			return result <= 0;
		default:
			throw new UnsupportedOperationException(operator.name());
		}
	}

	/**
	 * Orders two values that are not null: numerically when one side is a number and both read as
	 * numbers, otherwise as strings. The relay station orders its values the same way.
	 */
	public static int compare(Object left, Object right) {
		BigDecimal leftNumber = toNumber(left);
		BigDecimal rightNumber = toNumber(right);
		// One side must be a number. A row value 10 against the literal '9' compares numerically,
		// while the two strings "10" and "9" compare as text, and "10" is then the smaller.
		if ((left instanceof Number || right instanceof Number) && leftNumber != null && rightNumber != null)
			return leftNumber.compareTo(rightNumber);
		return left.toString().compareTo(right.toString());
	}

	/** The value as a number, or null when it does not read as one. */
	public static BigDecimal toNumber(Object value) {
		// A BigDecimal is returned as is, and null stays null.
		if (value == null || value instanceof BigDecimal)
			return (BigDecimal) value;
		try {
			// The value is trimmed first, so " 42 " reads as 42.
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A quoted token is a string without its quotes, an unquoted number a number. */
	private Object toLiteral(String token) {
		// The length check keeps a lone quote character from counting as both the opening and the
		// closing quote.
		if (token.length() >= 2 && (token.startsWith("'") && token.endsWith("'") || token.startsWith("\"") && token.endsWith("\"")))
			return token.substring(1, token.length() - 1);
		BigDecimal number = toNumber(token);
		// An unquoted token that is not a number stays a string.
		return number != null ? number : token;
	}

	/** Decodes a stored value by the column's Java type, the reverse of HareDataType. */
	private Object toValue(String column, byte[] bytes, Map<String, Map<String, String>> metaDataType) {
		String javaType = null;
		// Only the first type in the inner map is used.
		Map<String, String> types = metaDataType == null ? null : metaDataType.get(column);
		if (types != null && !types.isEmpty())
			javaType = types.values().iterator().next();
		// A missing or empty type reads the bytes as a UTF-8 string.
		if (javaType == null || javaType.equals("") || javaType.equals(String.class.getName()))
			return Bytes.toString(bytes);
		else if (javaType.equals(Integer.class.getName()))
			return BigDecimal.valueOf(Bytes.toInt(bytes));
		else if (javaType.equals(Long.class.getName()))
			return BigDecimal.valueOf(Bytes.toLong(bytes));
		else if (javaType.equals(Short.class.getName()))
			return BigDecimal.valueOf(Bytes.toShort(bytes));
		else if (javaType.equals(Byte.class.getName()))
			return BigDecimal.valueOf(bytes[0]);
		else if (javaType.equals(Double.class.getName()))
			return BigDecimal.valueOf(Bytes.toDouble(bytes));
		else if (javaType.equals(Float.class.getName()))
			return new BigDecimal(Float.toString(Bytes.toFloat(bytes)));
		else if (javaType.equals(Boolean.class.getName()))
			return String.valueOf(Bytes.toBoolean(bytes));
		else if (javaType.equals(BigDecimal.class.getName()))
			return Bytes.toBigDecimal(bytes);
		else
			throw new UnsupportedOperationException("Not support data type : " + javaType);
	}

	/** SQL LIKE pattern to a regular expression: % is any run, _ any one character. */
	private String likeToRegex(String like) {
		StringBuilder regex = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return regex.toString();
	}
}
