package com.welderio.hbase.hive.coprocessor;

import com.welderio.ResolveSymbolConstant;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.hive.coprocessor.datafilter.FilterCoprocessor;
import com.welderio.xml.coder.AbstractDecoder;
import com.welderio.xml.coder.AbstractEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Default relay station of the second coprocessor pass: merges the first pass's result files into the query's result.
 * Each first-pass file holds, through the XML coder, a List of the region's rows that passed the where conditions,
 * each row a Map from "family:qualifier" and ":key" to the value's text. This class evaluates the select list, group
 * by with its aggregates, having, distinct, order by and limit over all of them. It needs nothing but those files and
 * the query's criteria file, so every region that runs it writes the same result.
 */
public class BaseHiveQLRelayPoint {

	/**
	 * NAME is a plain word that a later function token may claim as its name; one left unclaimed
	 * throws when evaluated.
	 */
	private static final int COLUMN = 0, VALUE = 1, REFERENCE = 2, OPERATOR = 3, FUNCTION = 4, NAME = 5;

	/**
	 * Writes the result rows to tempMRFileName in the text format Hive's FetchTask reads (fields separated by \001,
	 * \N for null, one row per line) and the column headers, a List of ColumnBean, to a file beside the result
	 * directory.
	 *
	 * @param filePathNames the first pass's files, from every region
	 * @param tempMRFileName the result file, queryTempDir/result/name; the criteria are in queryTempDir/criteria.xml
	 * @param bigResultMapDataSize not used: all rows go to the one file the client names, because the FetchTask reads
	 *            the files of a directory in no fixed order and several files would break ORDER BY
	 * @return the path of the header file: the result columns, ending with one entry per ORDER BY column
	 */
	@SuppressWarnings("unchecked")
	public String relay(Configuration conf, List<String> filePathNames, String tempMRFileName, int bigResultMapDataSize)
			throws IOException {
		Path resultFile = new Path(tempMRFileName);
		// tempMRFileName must lie two levels below the query temp dir, e.g. /tmp/q1/result/part
		// gives /tmp/q1.
		Path queryTempDir = resultFile.getParent().getParent();
		CriteriaBean criteria = (CriteriaBean) decode(conf, new Path(queryTempDir, "criteria.xml").toString());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String filePathName : filePathNames) {
			// The rows of every file are held in memory at once.
			rows.addAll((List<Map<String, String>>) decode(conf, filePathName));
		}

		// Several regions may run this at once: each writes its own files and moves the result into place.
		String name = resultFile.getName() + "." + UUID.randomUUID();
		FileSystem fs = resultFile.getFileSystem(conf);
		Path tempFile = new Path(queryTempDir, name + ".tmp");
		OutputStream out = fs.create(tempFile, true);
		try {
			for (List<String> row : evaluate(criteria, rows)) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < row.size(); i++) {
					// Fields are joined with \001; a null field is written as the two characters
					// \N.
					line.append(i > 0 ? "\001" : "").append(row.get(i) == null ? "\\N" : row.get(i));
				}
				out.write(line.append('\n').toString().getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
		// The old result is deleted so the rename can put this one in its place; between the two
		// calls no result file exists.
		fs.delete(resultFile, false);
		fs.rename(tempFile, resultFile);

		// The header is written outside the result directory, whose files are all read as rows.
		String headerFile = new Path(queryTempDir, name + ".header").toString();
		try {
			AbstractEncoder encoder = (AbstractEncoder) Class.forName(AbstractEncoder.useEncodeStrategy()).newInstance();
			encoder.setConfig(conf);
			encoder.setFilePath(headerFile);
			// The header lists every result column, the appended ORDER BY ones included.
			encoder.toXML(criteria.getResultColumns());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		return headerFile;
	}

	private Object decode(Configuration conf, String filePath) throws IOException {
		try {
			AbstractDecoder decoder = (AbstractDecoder) Class.forName(AbstractDecoder.useDecodeStrategy()).newInstance();
			decoder.setConfig(conf);
			decoder.setFilePath(filePath);
			return decoder.fromXML();
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Evaluates a query block over the rows that passed its where conditions: group by (with an aggregate but no
	 * group by, all rows make one group), having, the select list, distinct, order by and limit.
	 *
	 * @param rows one map per HBase row, from "family:qualifier" and ":key" to the value's text
	 * @return the result rows, one text per shown column (null for NULL); the columns the planner appended for
	 *         ORDER BY are left out
	 */
	public List<List<String>> evaluate(CriteriaBean criteria, List<Map<String, String>> rows) {
		final Evaluator evaluator = new Evaluator(criteria);
		List<Node> select = new ArrayList<Node>();
		for (ColumnBean column : criteria.getResultColumns()) {
			select.add(evaluator.parse(column.getColumnName(), false));
		}
		List<String> havingTokens = new ArrayList<String>();
		for (List<String> group : criteria.getHavingColumns()) {
			havingTokens.addAll(group);
		}
		// References true lets "C n" in having read result column n.
		Node having = havingTokens.isEmpty() ? null : evaluator.parse(havingTokens, true);
		List<Node> groupBy = new ArrayList<Node>();
		for (ColumnBean column : criteria.getGroupByColumns()) {
			groupBy.add(evaluator.parse(column.getColumnName(), false));
		}
		// An aggregate anywhere in the select list or having, e.g. count(a)+1, makes the query
		// aggregate.
		boolean aggregate = having != null && hasAggregate(having);
		for (Node node : select) {
			aggregate |= hasAggregate(node);
		}

		// Groups keep first-seen order, which stays the output order when ORDER BY gives no order.
		Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<List<String>, List<Map<String, String>>>();
		if (groupBy.isEmpty() && aggregate) {
			// One group even with no rows, so count(*) over nothing still returns one row with 0.
			groups.put(new ArrayList<String>(), rows);
		} else {
			for (Map<String, String> row : rows) {
				List<Map<String, String>> one = Collections.singletonList(row);
				List<String> key = new ArrayList<String>();
				for (Node node : groupBy) {
					// Keys compare by formatted text; null stays a valid key entry.
					key.add(format(evaluator.eval(node, one, null)));
				}
				// without group by or aggregate, every row is a group of its own
				if (groupBy.isEmpty()) {
					// groups.size() grows with each row, so every row gets a key of its own.
					key.add(String.valueOf(groups.size()));
				}
				if (!groups.containsKey(key)) {
					groups.put(key, new ArrayList<Map<String, String>>());
				}
				groups.get(key).add(row);
			}
		}

		// e.g. 4 result columns with 1 ORDER BY column show the first 3.
		int shown = select.size() - criteria.getOrderByColumns().size();
		List<Object[]> results = new ArrayList<Object[]>();
		Set<List<String>> distinct = new HashSet<List<String>>();
		for (List<Map<String, String>> group : groups.values()) {
			Object[] result = new Object[select.size()];
			for (int i = 0; i < select.size(); i++) {
				// Select columns get no result array, so only having may reference result columns;
				// a plain column reads the group's first row.
				result[i] = evaluator.eval(select.get(i), group, null);
			}
			// Only Boolean.TRUE keeps the group; false or null drops it.
			if (having != null && !Boolean.TRUE.equals(evaluator.eval(having, group, result))) {
				continue;
			}
			// The first group with a given shown row is kept, later equal ones are dropped.
			if (criteria.getIsDistinct() && !distinct.add(formatRow(result, shown))) {
				continue;
			}
			results.add(result);
		}

		// Order-by columns are ["C", index into the result columns]; sequence DESC sorts downwards, nulls come first
		// upwards.
		final List<ColumnBean> orderBy = criteria.getOrderByColumns();
		// Collections.sort is stable, so rows that tie keep group order.
		Collections.sort(results, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				for (ColumnBean column : orderBy) {
					int index = Integer.parseInt(column.getColumnName().get(1));
					Object x = a[index], y = b[index];
					// null sorts lowest, so it comes first upwards and last under DESC.
					int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : FilterCoprocessor.compare(x, y);
					if (c != 0) {
						return "DESC".equalsIgnoreCase(column.getSequence()) ? -c : c;
					}
				}
				return 0;
			}
		});

		List<List<String>> output = new ArrayList<List<String>>();
		for (Object[] result : results) {
			// LIMIT applies after sorting; -1 means none and 0 gives no rows.
			if (criteria.getLimitNumber() >= 0 && output.size() >= criteria.getLimitNumber()) {
				break;
			}
			output.add(formatRow(result, shown));
		}
		return output;
	}

	private List<String> formatRow(Object[] result, int shown) {
		List<String> row = new ArrayList<String>();
		for (int i = 0; i < shown; i++) {
			row.add(format(result[i]));
		}
		return row;
	}

	private static String format(Object value) {
		// toPlainString avoids exponent form, e.g. 1E+3 prints as "1000".
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value == null ? null : value.toString();
	}

	private boolean hasAggregate(Node node) {
		if (node.kind == FUNCTION && ResolveSymbolConstant.getAggregateToken().contains(node.text)) {
			return true;
		}
		for (Node argument : node.arguments) {
			if (hasAggregate(argument)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One node of an expression: a column, a literal, a reference to a result column (["C", index], in having), an
	 * operator or a function call over its arguments.
	 */
	private static class Node {
		final int kind;
		/** the column, the operator, the token itself or, for FUNCTION, the function's name in upper case */
		String text;
		/** literal value or result column index */
		final Object value;
		/** for FUNCTION, TOK_FUNCTION, TOK_FUNCTIONDI or TOK_FUNCTIONSTAR */
		String call;
		final List<Node> arguments = new ArrayList<Node>();

		Node(int kind, String text, Object value) {
			this.kind = kind;
			this.text = text;
			this.value = value;
		}
	}

	/**
	 * Builds expressions from the planner's post-order token lists and evaluates them over a group of rows. Column
	 * tokens read "table.family:qualifier", "family:qualifier", ":key" or a Hive column name, which the criteria's
	 * metadata (Hive column to {HBase column: Java type}) maps to its HBase column; columns of a numeric Java type are
	 * read as numbers.
	 */
	private static class Evaluator {
		private final Map<String, String> hbaseColumns = new HashMap<String, String>();
		private final Map<String, String> types = new HashMap<String, String>();

		Evaluator(CriteriaBean criteria) {
			Map<String, Map<String, Map<String, String>>> metaData = criteria.getMetaDataType();
			// Only the first table's metadata is used; get(0) needs at least one table.
			Map<String, Map<String, String>> columns = metaData == null ? null
					: metaData.get(criteria.getTableName().get(0).getTableName());
			if (columns != null) {
				for (Map.Entry<String, Map<String, String>> column : columns.entrySet()) {
					for (Map.Entry<String, String> hbaseColumn : column.getValue().entrySet()) {
						// Hive names are lower-cased for case-insensitive lookup; a Hive column
						// with several HBase columns keeps the last one iterated.
						hbaseColumns.put(column.getKey().toLowerCase(), hbaseColumn.getKey());
						types.put(hbaseColumn.getKey(), hbaseColumn.getValue());
					}
				}
			}
		}

		Node parse(List<String> tokens, boolean references) {
			List<Node> stack = new ArrayList<Node>();
			for (int i = 0; i < tokens.size(); i++) {
				String token = tokens.get(i);
				String upper = token.toUpperCase();
				Node node;
				if (ResolveSymbolConstant.getFunctionToken().contains(upper)) {
					node = new Node(FUNCTION, "", null);
					node.call = upper;
					// A function claims the nodes down to the nearest NAME; with none its name
					// stays "", which function() rejects as unsupported.
					while (!stack.isEmpty() && stack.get(stack.size() - 1).kind != NAME) {
						node.arguments.add(0, stack.remove(stack.size() - 1));
					}
					if (!stack.isEmpty()) {
						// Upper-casing lets the name match the AGGREGATE, BETWEEN and null lists.
						node.text = stack.remove(stack.size() - 1).text.toUpperCase();
					}
				} else if (upper.equals("~") && operands(stack, 1)) {
					node = new Node(OPERATOR, upper, null);
					node.arguments.add(stack.remove(stack.size() - 1));
				} else if ((ResolveSymbolConstant.getOperatorToken().contains(upper)
						|| ResolveSymbolConstant.getRelationalToken().contains(upper)
						|| ResolveSymbolConstant.getLogicalToken().contains(upper)) && operands(stack, 2)) {
					node = new Node(OPERATOR, upper, null);
					// Both inserts go to index 0, leaving arguments as [left, right].
					node.arguments.add(0, stack.remove(stack.size() - 1));
					node.arguments.add(0, stack.remove(stack.size() - 1));
				} else if (references && upper.equals("C") && i + 1 < tokens.size() && tokens.get(i + 1).matches("\\d+")) {
					node = new Node(REFERENCE, token, Integer.valueOf(tokens.get(++i)));
				} else {
					node = leaf(token);
				}
				stack.add(node);
			}
			// Only the last node is returned, so tokens must not be empty.
			return stack.get(stack.size() - 1);
		}

		private boolean operands(List<Node> stack, int count) {
			for (int i = 1; i <= count; i++) {
				// A NAME is never an operand; the operator token then falls through to leaf.
				if (stack.size() < i || stack.get(stack.size() - i).kind == NAME) {
					return false;
				}
			}
			return true;
		}

		private Node leaf(String token) {
			if (token.length() >= 2 && (token.startsWith("'") && token.endsWith("'")
					|| token.startsWith("\"") && token.endsWith("\""))) {
				// The length check keeps a lone quote from counting as a quoted literal.
				return new Node(VALUE, token, token.substring(1, token.length() - 1));
			} else if (token.equalsIgnoreCase("KW_TRUE") || token.equalsIgnoreCase("KW_FALSE")) {
				return new Node(VALUE, token, token.equalsIgnoreCase("KW_TRUE"));
			} else if (token.equalsIgnoreCase("TOK_NULL")) {
				return new Node(VALUE, token, null);
			}
			int colon = token.indexOf(':');
			// Drops a table prefix: "t.cf:q" gives "cf:q", "t.amount" gives "amount", ":key" stays
			// ":key".
			String name = token.substring(token.lastIndexOf('.', colon < 0 ? token.length() - 1 : colon) + 1);
			if (colon >= 0) {
				// A token holding ':' is always a column, known to the metadata or not.
				return new Node(COLUMN, name, null);
			} else if (hbaseColumns.containsKey(name.toLowerCase())) {
				return new Node(COLUMN, hbaseColumns.get(name.toLowerCase()), null);
			}
			BigDecimal number = FilterCoprocessor.toNumber(token);
			// anything else names a function (or a column the metadata does not know)
			return number != null ? new Node(VALUE, token, number) : new Node(NAME, token, null);
		}

		/**
		 * @param group the rows of the group; a plain column reads the group's first row
		 * @param result the group's result columns, for references; null while they are evaluated
		 */
		Object eval(Node node, List<Map<String, String>> group, Object[] result) {
			switch (node.kind) {
			case VALUE:
				return node.value;
			case REFERENCE:
				return result[(Integer) node.value];
			case COLUMN:
				// An empty group, from an aggregate over no rows, reads null.
				return group.isEmpty() ? null : typed(node.text, group.get(0).get(node.text));
			case OPERATOR:
				return operator(node, group, result);
			case FUNCTION:
				return function(node, group, result);
			default:
				throw new UnsupportedOperationException("Unknown column or function: " + node.text);
			}
		}

		private Object typed(String column, String text) {
			String type = types.get(column);
			// Only numeric Java types become numbers; Boolean and String columns stay text.
			if (text == null || type == null || !(type.equals(Integer.class.getName()) || type.equals(Long.class.getName())
					|| type.equals(Short.class.getName()) || type.equals(Byte.class.getName())
					|| type.equals(Double.class.getName()) || type.equals(Float.class.getName())
					|| type.equals(BigDecimal.class.getName()))) {
				return text;
			}
			return FilterCoprocessor.toNumber(text);
		}

		private Object operator(Node node, List<Map<String, String>> group, Object[] result) {
			String operator = node.text;
			if (ResolveSymbolConstant.getLogicalToken().contains(operator)) {
				// Null counts as false, so NULL AND x is false and NULL OR true is true; both
				// sides are always evaluated.
				boolean left = Boolean.TRUE.equals(eval(node.arguments.get(0), group, result));
				boolean right = Boolean.TRUE.equals(eval(node.arguments.get(1), group, result));
				return operator.equals("AND") || operator.equals("&&") ? left && right : left || right;
			}
			Object left = eval(node.arguments.get(0), group, result);
			if (operator.equals("~")) {
				BigDecimal value = FilterCoprocessor.toNumber(left);
				// The fraction is dropped first: ~5 gives -6, ~2.7 gives -3.
				return value == null ? null : BigDecimal.valueOf(~value.longValue());
			}
			Object right = eval(node.arguments.get(1), group, result);
			if (operator.equals("<=>")) {
				// Both null gives true, one null gives false.
				return left == null || right == null ? left == right : FilterCoprocessor.compare(left, right) == 0;
			}
			// Every other operator gives null when an operand is null.
			if (left == null || right == null) {
				return null;
			}
			if (ResolveSymbolConstant.getRelationalToken().contains(operator)) {
				int c = FilterCoprocessor.compare(left, right);
				return operator.equals("=") ? c == 0 : operator.equals(">") ? c > 0 : operator.equals(">=") ? c >= 0
						: operator.equals("<") ? c < 0 : operator.equals("<=") ? c <= 0 : c != 0;
			}
			// Arithmetic needs both operands to read as numbers, otherwise null.
			BigDecimal x = FilterCoprocessor.toNumber(left), y = FilterCoprocessor.toNumber(right);
			if (x == null || y == null) {
				return null;
			}
			if (operator.equals("+")) {
				return x.add(y);
			} else if (operator.equals("-")) {
				return x.subtract(y);
			} else if (operator.equals("*")) {
				return x.multiply(y);
			} else if (operator.equals("/")) {
				// Hive divides as double
				return x.doubleValue() / y.doubleValue();
			} else if (operator.equals("%")) {
				// A zero divisor makes BigDecimal.remainder throw ArithmeticException; "/" instead
				// gives Infinity or NaN.
				return x.remainder(y);
			} else if (operator.equals("&")) {
				// Bitwise operators work on longValue, dropping fractions.
				return BigDecimal.valueOf(x.longValue() & y.longValue());
			} else if (operator.equals("|")) {
				return BigDecimal.valueOf(x.longValue() | y.longValue());
			} else {
				// Only "^" is left here.
				return BigDecimal.valueOf(x.longValue() ^ y.longValue());
			}
		}

		/**
		 * The aggregates count, sum, avg, min and max over the group (count(*) counts rows, DISTINCT counts each
		 * value once), BETWEEN and IS [NOT] NULL.
		 */
		private Object function(Node node, List<Map<String, String>> group, Object[] result) {
			String name = node.text;
			if (!ResolveSymbolConstant.getAggregateToken().contains(name)) {
				List<Object> values = new ArrayList<Object>();
				for (Node argument : node.arguments) {
					values.add(eval(argument, group, result));
				}
				if (name.equals("BETWEEN")) {
					// Bounds are inclusive: 5 between 1 and 5 is true.
					if (values.get(1) == null || values.get(2) == null || values.get(3) == null) {
						return null;
					}
					boolean between = FilterCoprocessor.compare(values.get(1), values.get(2)) >= 0
							&& FilterCoprocessor.compare(values.get(1), values.get(3)) <= 0;
					return Boolean.TRUE.equals(values.get(0)) ? !between : between;
				} else if (name.equals("TOK_ISNULL") || name.equals("ISNULL")) {
					return values.get(0) == null;
				} else if (name.equals("TOK_ISNOTNULL") || name.equals("ISNOTNULL")) {
					return values.get(0) != null;
				}
				throw new UnsupportedOperationException("Function not supported: " + name.toLowerCase());
			}
			long count = 0;
			Object best = null;
			BigDecimal sum = null;
			boolean text = false;
			Set<String> seen = new HashSet<String>();
			for (Map<String, String> row : group) {
				// count(*) takes a non-null value for each row, so every row counts.
				Object value = node.call.equals("TOK_FUNCTIONSTAR") ? Boolean.TRUE
						: eval(node.arguments.get(0), Collections.singletonList(row), result);
				// Every aggregate skips null; DISTINCT compares values by formatted text.
				if (value == null || node.call.equals("TOK_FUNCTIONDI") && !seen.add(format(value))) {
					continue;
				}
				count++;
				int c = best == null ? 0 : FilterCoprocessor.compare(value, best);
				if (best == null || (name.equals("MIN") ? c < 0 : c > 0)) {
					best = value;
				}
				BigDecimal number = FilterCoprocessor.toNumber(value);
				if (number != null) {
					sum = sum == null ? number : sum.add(number);
					// Any value that came as text makes SUM return a double, e.g. "1" and "2" from
					// a string column give 3.0.
					text |= !(value instanceof BigDecimal);
				}
			}
			// COUNT returns a Long, 0 for an empty group.
			if (name.equals("COUNT")) {
				return count;
			} else if (name.equals("MIN") || name.equals("MAX")) {
				return best;
			} else if (sum == null) {
				return null;
			} else if (name.equals("SUM")) {
				// Hive sums text as double
				return text ? (Object) sum.doubleValue() : sum;
			}
			// AVG divides as double, e.g. 1, 2 and 4 give 7 / 3 = 2.333...
			return sum.doubleValue() / count;
		}
	}
}
