/*
 * Handles the keyword tokens of the where clause, working on stacks shared with FilterClient.
 * Keywords that open a call (is null, is not null, between) are only recorded, as their token on
 * the string stack and as a constant on the token stack. When the closing FUNCTION token arrives,
 * the constant recorded last picks the builder, which reads the column and values from the top of
 * the string stack. Like-family tokens build their filter at once, and a dot token reshapes a
 * qualified column reference. Only the builders push this object onto the operator stack, and the
 * constructor runs execute immediately.
 */
package com.welderio.filter2;

import com.welderio.filter.FilterTokenConvert;
import com.welderio.filter.FilterTokenConvert.NormalToken;
import com.welderio.hbase.coprocessor.datatype.HareDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.NullComparator;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the other operators: "is null / is not null",
 * "between..and.." and the like family (like, rlike, regexp and their negations).
 * 
 *
 */
public class OtherOperatorFilter extends AbsOperator {

	private static final Logger logger = LoggerFactory.getLogger(OtherOperatorFilter.class);
	private String token;
	private List<String> stringStack;
	/**
	 * Keyword constants recorded for is null, is not null and between; entries are only added,
	 * never removed, so FUNCTION always reads the latest one.
	 */
	private List<NormalToken> tokenStack;
	private List<AbsOperator> operatorStack;
	/**
	 * Column name to type name, used to encode between bounds; when null, every bound is encoded
	 * as a String.
	 */
	private Map<String, String> columnTypes;

	public OtherOperatorFilter(String token, List<String> stringStack, List<AbsOperator> operatorStack,
			List<NormalToken> tokenStack, Map<String, String> colTypeMap) {
		this.token = token;
		this.stringStack = stringStack;
		this.operatorStack = operatorStack;
		this.tokenStack = tokenStack;
		this.columnTypes = colTypeMap;
		// The filter is built during construction, so the operands must already be on the stacks
		// when this object is created.
		execute();
	}

	@Override
	public void execute() {
		logger.debug("OtherOperator execute");
		// A token with no mapping leaves normalToken null, and the switch on it then throws
		// NullPointerException.
		NormalToken normalToken = new FilterTokenConvert().toNormalToken(token);

		switch (normalToken) {

		case IS_NULL:
			// This only records the keyword; the filter is built when the matching FUNCTION token
			// arrives, so nothing goes onto the operator stack here.
			stringStack.add(token);
			tokenStack.add(NormalToken.IS_NULL);
			break;

		case IS_NOT_NULL:
			stringStack.add(token);
			tokenStack.add(NormalToken.IS_NOT_NULL);
			break;

		case BETWEEN:
			stringStack.add(token);
			tokenStack.add(NormalToken.BETWEEN);
			break;

		// TOK_WHERE and NOT are dropped without touching any stack.
		case DONOTHING:
			break;

		case SYM_DOT:
			symDotOperator();
			break;

		case FUNCTION:
			logger.info("OtherOperator execute FUNCTION");
			// An empty token stack, as for a FUNCTION with no recorded keyword, throws
			// IndexOutOfBoundsException.
			NormalToken tempToken = tokenStack.get(tokenStack.size() - 1);
			switch (tempToken) {
			case IS_NULL:
				logger.info("OtherOperator execute IS_NULL");
				isNullOperator(true);
				break;
			case IS_NOT_NULL:
				logger.info("OtherOperator execute IS_NOT_NULL");
				isNullOperator(false);
				break;
			case BETWEEN:
				logger.info("OtherOperator execute BETWEEN");
				betweenOperator();
				break;
			default:
				throw new UnsupportedOperationException(token);
			}
			break;
		case TOK_TABLE_OR_COL:
			// The column name came just before this token, so the pair reads name then marker;
			// later steps find a column by looking for the marker above it.
			stringStack.add(token);
			break;
		case LIKE:
			logger.info("OtherOperator execute LIKE");
			likeOperator(NormalToken.LIKE);
			break;

		case RLIKE:
			logger.info("OtherOperator execute RLIKE");
			likeOperator(NormalToken.RLIKE);
			break;
		case REGEXP:
			logger.info("OtherOperator execute REGEXP");
			likeOperator(NormalToken.REGEXP);
			break;
		case NOTLIKE:
			logger.info("OtherOperator execute NOTLIKE");
			likeOperator(NormalToken.NOTLIKE);
			break;
		case NOTRLIKE:
			logger.info("OtherOperator execute NOTRLIKE");
			likeOperator(NormalToken.NOTRLIKE);
			break;
		case NOTREGEXP:
			logger.info("OtherOperator execute NOTREGEXP");
			likeOperator(NormalToken.NOTREGEXP);
			break;
		default:
			throw new UnsupportedOperationException(token);

		}

	}

	/**
	 * Handles a dotted table.column reference: replaces the last three entries
	 * of the string stack by the last two.
	 */
	private void symDotOperator() {
		logger.debug("OtherOperator execute symDotOperator ");
		int stackSize = stringStack.size();

		// For t.col the stack ends with t, TOK_TABLE_OR_COL, col; any other shape is rejected.
		if (stringStack.get(stackSize - 2).equals(NormalToken.TOK_TABLE_OR_COL.name())) {
			String columnName = stringStack.get(stackSize - 1);
			String marker = stringStack.get(stackSize - 2);
			String tableAlias = stringStack.get(stackSize - 3);

			// Removing from the highest index down keeps the lower indices valid: [t,
			// TOK_TABLE_OR_COL, cf:c] becomes [cf:c, TOK_TABLE_OR_COL], the same shape as an
			// unqualified column, with the alias dropped.
			stringStack.remove(stackSize - 1);
			stringStack.remove(stackSize - 2);
			stringStack.remove(stackSize - 3);
			stringStack.add(columnName);
			stringStack.add(marker);
		} else
			throw new UnsupportedOperationException("Error alias : " + stringStack.get(stackSize - 1) + " "
					+ stringStack.get(stackSize - 2) + " " + stringStack.get(stackSize - 3) + " ");
	}

	/**
	 * Builds the filter of "is null" / "is not null" on a column: a row passes "is null" when it
	 * lacks the column and "is not null" when it has it (NullComparator finds every stored value
	 * non-null).
	 */
	private void isNullOperator(boolean isNull) {
		logger.debug("OtherOperator execute isNullOperator ");
		SingleColumnValueFilter filter = null;
		String family = "";
		String qualifier = "";
		boolean hasTOK_TABLE_OR_COL = false;

		// The stack should end with the column name and then its marker; if the top entry is not
		// the marker, the operand is a plain value, and that is rejected below.
		String column = stringStack.get(stringStack.size() - 1);
		if (column.equals("TOK_TABLE_OR_COL")) {
			hasTOK_TABLE_OR_COL = true;
			column = stringStack.get(stringStack.size() - 2);
		}
		if (!column.equals(":key") && hasTOK_TABLE_OR_COL) {
			// The column is expected as family:qualifier, so cf:age gives family cf and qualifier
			// age; a name without a colon makes getColumnInformation throw
			// ArrayIndexOutOfBoundsException.
			List<String> colInfo = getColumnInformation(column);
			family = colInfo.get(0);
			qualifier = colInfo.get(1);
			filter = new SingleColumnValueFilter(Bytes.toBytes(family), Bytes.toBytes(qualifier),
					isNull ? CompareFilter.CompareOp.EQUAL : CompareFilter.CompareOp.NOT_EQUAL, new NullComparator());
			filter.setFilterIfMissing(!isNull);
			setFilter(filter);
			operatorStack.add(this);
		} else {
			if (column.equals(":key"))
				throw new UnsupportedOperationException("HBase rowkey always have value.");
			else
				throw new UnsupportedOperationException("Not support 'value' is null clause");
		}

	}

	/**
	 * Handles the like family on a column with a regular expression comparator; "matcher" asks
	 * for the whole value to match, "find" for a match anywhere in it.
	 * 
	 * @param token the kind of like operator
	 */
	private void likeOperator(NormalToken token) {
		logger.debug("OtherOperator execute likeOperator ");
		CompareFilter.CompareOp compareOperator = null;
		Filter filter = null;
		SingleColumnValueFilter singleColumnValueFilter = null;
		String logicalMethod = "matcher";
		String tempColumn = "";
		String likeRegular = "";

		// A marker on top means the pattern side is itself a column, which is rejected.
		String firstOrKey = stringStack.get(stringStack.size() - 1);
		if (firstOrKey.equals("TOK_TABLE_OR_COL")) {
			String tableOrKey = stringStack.get(stringStack.size() - 2);
			throw new UnsupportedOperationException();
		}
		String regular = stringStack.get(stringStack.size() - 1);
		// For col LIKE 'a%' the stack ends with cf:c, TOK_TABLE_OR_COL, 'a%': the pattern is on
		// top and the column two below it.
		if (stringStack.get(stringStack.size() - 2).equals("TOK_TABLE_OR_COL")) {
			tempColumn = stringStack.get(stringStack.size() - 3);
			List<String> colInfo = getColumnInformation(tempColumn);
			String family = colInfo.get(0);
			String columnQualifier = colInfo.get(1);

			// delete '
			if (regular.substring(0, 1).equals("'")) {
				// This drops the first and last characters when the pattern starts with a quote,
				// so 'a%' becomes a%.
				regular = regular.substring(1, regular.length() - 1);
			}
			// %_[^ RE
			switch (token) {

			case LIKE:
				compareOperator = CompareFilter.CompareOp.EQUAL;
				// SQL wildcards become regex: % becomes a lazy .* and _ becomes one character, so
				// a%b_ becomes a.*?b.; replacing [, ] and ^ by themselves leaves them unchanged,
				// so they keep their regex meaning.
				regular = regular.replace("%", ".*?").replace("_", ".").replace("[", "[").replace("]", "]")
						.replace("^", "^");

				break;

			// right like a%
			case RLIKE:
				// The pattern is left unanchored, so a match anywhere in the value passes; ab
				// becomes ab.*?.
				logicalMethod = "find";
				compareOperator = CompareFilter.CompareOp.EQUAL;
				regular = regular + ".*?";
				break;

			// The pattern is used as written, without anchors.
			case REGEXP:
				logicalMethod = "find";
				compareOperator = CompareFilter.CompareOp.EQUAL;
				break;

			// NOT_EQUAL keeps values the pattern does not match; the pattern is converted as for
			// LIKE.
			case NOTLIKE:
				compareOperator = CompareFilter.CompareOp.NOT_EQUAL;

				regular = regular.replace("%", ".*?").replace("_", ".").replace("[", "[").replace("]", "]")
						.replace("^", "^");
				break;

			// right like a%
			case NOTRLIKE:
				logicalMethod = "find";
				compareOperator = CompareFilter.CompareOp.NOT_EQUAL;
				regular = regular + ".*?";
				break;

			case NOTREGEXP:
				logicalMethod = "find";
				compareOperator = CompareFilter.CompareOp.NOT_EQUAL;
				break;

			default:
				break;
			}
			// RegexStringComparator finds the pattern anywhere in the value, so "matcher" (the whole
			// value must match) anchors it.
			if (logicalMethod.equals("matcher"))
				regular = "^(?:" + regular + ")$";
			// The column name :key selects the row key, compared with a RowFilter; any other name
			// is a family:qualifier cell.
			if (tempColumn.equals(":key")) {
				filter = new RowFilter(compareOperator, new RegexStringComparator(regular));
			} else {
				singleColumnValueFilter = new SingleColumnValueFilter(Bytes.toBytes(family),
						Bytes.toBytes(columnQualifier), compareOperator, new RegexStringComparator(regular));
				// Rows lacking the column are dropped, for the negated forms as well.
				singleColumnValueFilter.setFilterIfMissing(true);
				filter = singleColumnValueFilter;
			}
			setFilter(filter);
			operatorStack.add(this);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	private void betweenOperator() {
		logger.debug("OtherOperator execute betweenOperator ");
		byte[] lowerBound = null;
		byte[] upperBound = null;
		FilterList filterList = null;
		Filter filter = null;
		String columnFamily = "";
		String columnQualifier = "";
		List<Filter> filters = null;
		List<String> colInfo;

		// For between, the stack ends with the flag token, the column, its marker, the lower bound
		// and the upper bound, e.g. KW_FALSE, cf:age, TOK_TABLE_OR_COL, 10, 20.
		String upper = stringStack.get(stringStack.size() - 1);
		String lower = stringStack.get(stringStack.size() - 2);
		if (stringStack.get(stringStack.size() - 3).equals("TOK_TABLE_OR_COL")) {
			String column = stringStack.get(stringStack.size() - 4);
			String booleanTok = stringStack.get(stringStack.size() - 5);
			colInfo = getColumnInformation(column);
			columnFamily = colInfo.get(0);
			columnQualifier = colInfo.get(1);
			HareDataType dataType = new HareDataType();
			// Bounds are encoded by column type, and BinaryComparator then orders them byte by
			// byte, so the range follows value order only as far as that encoding does.
			if (columnTypes != null) {
				lowerBound = dataType.toByteArray(columnTypes.get(column), lower);
				upperBound = dataType.toByteArray(columnTypes.get(column), upper);
			} else {
				lowerBound = dataType.toByteArray(String.class.getName(), lower);
				upperBound = dataType.toByteArray(String.class.getName(), upper);
			}
			filters = new ArrayList<Filter>();
			// AND
			if (booleanTok.equals("KW_FALSE")) {
				// For KW_FALSE the range is inclusive: between 10 and 20 keeps 10 <= value <= 20,
				// and both bounds must pass.
				if (column.equals(":key")) {
					filter = new RowFilter(CompareFilter.CompareOp.GREATER_OR_EQUAL,
							new BinaryComparator(lowerBound));
					filters.add(filter);
					filter = new RowFilter(CompareFilter.CompareOp.LESS_OR_EQUAL, new BinaryComparator(upperBound));
					filters.add(filter);
				} else {
					filter = new SingleColumnValueFilter(Bytes.toBytes(columnFamily),
							Bytes.toBytes(columnQualifier), CompareFilter.CompareOp.GREATER_OR_EQUAL, lowerBound);
					// skip rows that lack the column
					((SingleColumnValueFilter) filter).setFilterIfMissing(true);
					filters.add(filter);
					filter = new SingleColumnValueFilter(Bytes.toBytes(columnFamily),
							Bytes.toBytes(columnQualifier), CompareFilter.CompareOp.LESS_OR_EQUAL, upperBound);
					((SingleColumnValueFilter) filter).setFilterIfMissing(true);
					filters.add(filter);
				}
				filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL, filters);
			} // OR
			else if (booleanTok.equals("KW_TRUE")) {
				// For KW_TRUE the range is negated: a value passes when it is below 10 or above
				// 20, hence MUST_PASS_ONE.
				if (column.equals(":key")) {
					filter = new RowFilter(CompareFilter.CompareOp.LESS, new BinaryComparator(lowerBound));
					filters.add(filter);
					filter = new RowFilter(CompareFilter.CompareOp.GREATER, new BinaryComparator(upperBound));
					filters.add(filter);
				} else {
					filters = new ArrayList<Filter>();
					filter = new SingleColumnValueFilter(Bytes.toBytes(columnFamily),
							Bytes.toBytes(columnQualifier), CompareFilter.CompareOp.LESS, lowerBound);
					// skip rows that lack the column
					((SingleColumnValueFilter) filter).setFilterIfMissing(true);
					filters.add(filter);
					filter = new SingleColumnValueFilter(Bytes.toBytes(columnFamily),
							Bytes.toBytes(columnQualifier), CompareFilter.CompareOp.GREATER, upperBound);
					((SingleColumnValueFilter) filter).setFilterIfMissing(true);
					filters.add(filter);
				}
				filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE, filters);
			}
		} else {
			throw new UnsupportedOperationException();
		}
		// If the flag is neither KW_FALSE nor KW_TRUE, filterList is still null here, and this
		// operator is pushed with a null filter, which LogicalOperatorFilter treats as no
		// restriction.
		setFilter(filterList);
		operatorStack.add(this);
	}

}
