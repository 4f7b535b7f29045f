package com.welderio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the display header of a result column from its post-order token list, e.g.
 * [count, t.amount, TOK_FUNCTION] gives "count(amount)", [sum, t.a, t.b, +, TOK_FUNCTION] gives
 * "sum(a+b)" and [count, TOK_FUNCTIONSTAR] gives "count(*)".
 */
public class ColumnFunctionsPostOrderStack {

	/**
	 * stack and isName always have the same length: push and pop are their only writers and change
	 * both together.
	 */
	private List<String> stack = new ArrayList<String>();

	// per stack entry: true when it is a plain word that may name the function of a later
	// function token
	private List<Boolean> isName = new ArrayList<Boolean>();

	/**
	 * @param tableName the query's table; its "table." prefix is dropped from column references
	 * @param columnName the column's tokens in post order
	 * @param metaDataType column types by table and column, used to tell columns from function
	 *            names
	 */
	public void processorColumns(String tableName, List<String> columnName,
			Map<String, Map<String, Map<String, String>>> metaDataType) {
		Map<String, Map<String, String>> columns = metaDataType == null ? null : metaDataType.get(tableName);
		for (String token : columnName) {
			String upper = token.toUpperCase();
			if (ResolveSymbolConstant.getFunctionToken().contains(upper)) {
				function(upper);
			} else if (upper.equals("~") && stack.size() >= 1) {
				// "~" is checked before the binary operators because it takes one operand, e.g.
				// [t.a, ~] gives "~a".
				push(token + pop(), false);
			} else if ((ResolveSymbolConstant.getOperatorToken().contains(upper)
					|| ResolveSymbolConstant.getRelationalToken().contains(upper)) && stack.size() >= 2) {
				// The right operand is on top, so it is popped first: [t.a, t.b, -] gives "a-b".
				String right = pop();
				push(pop() + token + right, false);
			} else if (ResolveSymbolConstant.getLogicalToken().contains(upper) && stack.size() >= 2) {
				String right = pop();
				push(pop() + " " + token + " " + right, false);
			} else if (tableName != null && token.startsWith(tableName + ".")) {
				push(token.substring(tableName.length() + 1), false);
			} else {
				// Without metadata for the table, only tokens holding ':' count as columns.
				boolean column = token.contains(":") || (columns != null && columns.containsKey(token));
				boolean literal = token.startsWith("'") || token.startsWith("\"") || token.matches("[-+]?[0-9.]+");
				// Only a word that is neither a column nor a literal can later become a function's
				// name.
				push(token, !column && !literal);
			}
		}
	}

	/**
	 * Joins the arguments above the nearest function name into name(arguments).
	 */
	private void function(String functionToken) {
		List<String> arguments = new ArrayList<String>();
		// Arguments run from the top down to the nearest name; with no name on the stack every
		// entry becomes an argument and the name is "", giving e.g. "(a)".
		while (!stack.isEmpty() && !isName.get(isName.size() - 1)) {
			arguments.add(0, pop());
		}
		String name = stack.isEmpty() ? "" : pop();
		StringBuilder header = new StringBuilder(name).append("(");
		if (functionToken.equals("TOK_FUNCTIONSTAR"))
			header.append("*");
		else if (functionToken.equals("TOK_FUNCTIONDI"))
			header.append("distinct ");
		for (int i = 0; i < arguments.size(); i++) {
			header.append(i > 0 ? "," : "").append(arguments.get(i));
		}
		// The joined call is never a name, so an enclosing function takes it as an argument.
		push(header.append(")").toString(), false);
	}

	private void push(String value, boolean name) {
		stack.add(value);
		isName.add(name);
	}

	private String pop() {
		isName.remove(isName.size() - 1);
		return stack.remove(stack.size() - 1);
	}

	/**
	 * @return the header built by processorColumns; tokens left side by side are joined with a
	 *         space
	 */
	public String getFunctionAndColumnName() {
		StringBuilder header = new StringBuilder();
		for (String value : stack) {
			// Entries that no operator or function joined, e.g. ["a", "b"], give "a b".
			header.append(header.length() > 0 ? " " : "").append(value);
		}
		return header.toString();
	}
}
