/*
 * Checks how com.welderio.filter.FilterClient turns where clauses into HBase filters. Each test
 * follows the same path: whereTokens parses SQL into post-order tokens, filter builds the filter,
 * and scan pushes a one-family row through it the way a region scan does. The checks look at the
 * filter's structure with assertColumnFilter and at its behaviour with passes and scan. The
 * hbasefilter test reruns every case by overriding only filter(String, Map).
 */
package com.welderio.filter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welderio.filter.FilterClient;
import com.welderio.hive.ql.tree.parse.ResolveUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * com.welderio.filter.FilterClient (the filter2 operators, used by DELETE and UPDATE) on where
 * tokens made as DeleteStatementVisitor makes them: Hive's parse of the clause, in post order.
 */
public class FilterClientTest {

	@BeforeClass
	public static void javaVersion() {
		// HBase 0.98 reads the Java version before its classes load
		System.setProperty("java.version", "1.8.0_392");
	}

	/** The post-order where tokens of a clause; ":" is hidden from the parser as DML does. */
	protected static List<String> whereTokens(String where) throws Exception {
		// The colon becomes "colontag", so "cf:a" parses as the single identifier "cfcolontaga". A
		// colon inside a string literal is replaced as well and restored along with the rest.
		ASTNode tree = new ParseDriver().parse("SELECT * FROM t WHERE " + where.replace(":", "colontag"));
		List<String> tokens = new ArrayList<String>();
		// Child 0 of the parse is the query, its child 1 is the insert clause, and that clause's
		// child 2 is the WHERE node. This path holds because the statement has only a select and a
		// where clause.
		new ResolveUtil().getWhereConditionPostOrderTree((ASTNode) tree.getChild(0).getChild(1).getChild(2), tokens);
		// Gives each token its colon back; a token without "colontag" stays as it is.
		for (int i = 0; i < tokens.size(); i++)
			tokens.set(i, tokens.get(i).replace("colontag", ":"));
		return tokens;
	}

	/** The filter of a where clause, with Java types by column; the hbasefilter family's test overrides it. */
	protected Filter filter(String where, Map<String, String> types) throws Exception {
		// Keys in types are column names such as "cf:a", and values are Java class names, as in
		// relationalEncodesTheValueByColumnType.
		return new FilterClient().getFilter(whereTokens(where), types);
	}

	Filter filter(String where) throws Exception {
		// No column gets a type, so every value is handled the default way.
		return filter(where, new HashMap<String, String>());
	}

	/** A row of family cf; cells as qualifier, value pairs in qualifier order. */
	static Result row(String... qualifierValues) {
		// Pairs are read two at a time: row("a", "1", "b", "1") gives cf:a=1 at timestamp 0 and
		// cf:b=1 at timestamp 2. An odd argument count fails on the missing value.
		List<Cell> cells = new ArrayList<Cell>();
		for (int i = 0; i < qualifierValues.length; i += 2)
			cells.add(new KeyValue(Bytes.toBytes("r1"), Bytes.toBytes("cf"), Bytes.toBytes(qualifierValues[i]), i,
					Bytes.toBytes(qualifierValues[i + 1])));
		return Result.create(cells);
	}

	/** Runs the filter over the row as a region scan does; the cells it returns, or null. */
	static List<Cell> scan(Filter filter, Result row) throws IOException {
		// Clears the per-row state left by an earlier row, so several tests can scan rows through
		// the same filter.
		filter.reset();
		// A rejected row key drops the row before any cell is looked at.
		if (filter.filterRowKey(row.getRow(), 0, row.getRow().length))
			return null;
		// SKIP and NEXT_COL drop only the current cell, NEXT_ROW stops the walk, and the two
		// INCLUDE codes keep the cell.
		List<Cell> kept = new ArrayList<Cell>();
		for (Cell cell : row.rawCells()) {
			Filter.ReturnCode code = filter.filterKeyValue(cell);
			if (code == Filter.ReturnCode.INCLUDE || code == Filter.ReturnCode.INCLUDE_AND_NEXT_COL)
				kept.add(cell);
			else if (code == Filter.ReturnCode.NEXT_ROW)
				break;
		}
		// The filter may change the kept list in place before it makes its final decision in
		// filterRow.
		filter.filterRowCells(kept);
		// A row with no kept cells counts as filtered out, even when filterRow would keep it.
		return kept.isEmpty() || filter.filterRow() ? null : kept;
	}

	static boolean passes(Filter filter, Result row) throws IOException {
		return scan(filter, row) != null;
	}

	static void assertColumnFilter(Filter filter, String qualifier, CompareOp op) {
		// A filter that is not a single-column filter fails the test here with a
		// ClassCastException.
		SingleColumnValueFilter column = (SingleColumnValueFilter) filter;
		assertArrayEquals(Bytes.toBytes("cf"), column.getFamily());
		assertArrayEquals(Bytes.toBytes(qualifier), column.getQualifier());
		assertEquals(op, column.getOperator());
	}

	@Test
	public void relationalGivesColumnFilterMirroredWhenValueComesFirst() throws Exception {
		Filter greater = filter("cf:a > 5");
		assertColumnFilter(greater, "a", CompareOp.GREATER);
		assertTrue(passes(greater, row("a", "7")));
		assertNull(scan(greater, row("a", "3")));
		// Only cell b is present, so the assertion expects rows lacking cf:a to be dropped.
		assertNull(scan(greater, row("b", "7")));

		// With the value first the operator is mirrored: 5 > cf:a means cf:a < 5, so LESS. EQUAL
		// and NOT_EQUAL read the same either way round.
		assertColumnFilter(filter("5 > cf:a"), "a", CompareOp.LESS);
		assertColumnFilter(filter("5 = cf:a"), "a", CompareOp.EQUAL);
		assertColumnFilter(filter("5 != cf:a"), "a", CompareOp.NOT_EQUAL);
	}

	@Test
	public void relationalEncodesTheValueByColumnType() throws Exception {
		Map<String, String> types = Collections.singletonMap("cf:a", Integer.class.getName());
		SingleColumnValueFilter filter = (SingleColumnValueFilter) filter("cf:a = 5", types);
		// The Integer type makes 5 the four-byte int encoding rather than the text "5".
		assertArrayEquals(Bytes.toBytes(5), filter.getComparator().getValue());
	}

	@Test
	public void tableQualifiedColumnResolves() throws Exception {
		// The table prefix "t." is dropped, leaving family cf and qualifier a.
		Filter filter = filter("t.cf:a = 1");
		assertColumnFilter(filter, "a", CompareOp.EQUAL);
		assertTrue(passes(filter, row("a", "1")));
	}

	@Test
	public void andGroupsJoinedByOrKeepBothGroups() throws Exception {
		FilterList or = (FilterList) filter("(cf:a = 1 and cf:b = 2) or (cf:c = 3 and cf:d = 4)");
		assertEquals(FilterList.Operator.MUST_PASS_ONE, or.getOperator());
		assertEquals(2, or.getFilters().size());
		FilterList left = (FilterList) or.getFilters().get(0);
		FilterList right = (FilterList) or.getFilters().get(1);
		assertEquals(FilterList.Operator.MUST_PASS_ALL, left.getOperator());
		assertColumnFilter(left.getFilters().get(0), "a", CompareOp.EQUAL);
		assertColumnFilter(left.getFilters().get(1), "b", CompareOp.EQUAL);
		assertColumnFilter(right.getFilters().get(0), "c", CompareOp.EQUAL);
		assertColumnFilter(right.getFilters().get(1), "d", CompareOp.EQUAL);

		assertTrue(passes(or, row("a", "1", "b", "2")));
		assertTrue(passes(or, row("c", "3", "d", "4")));
		// Here a=1 has no b=2 and d=4 has no c=3, so neither AND group passes and the OR rejects
		// the row.
		assertNull(scan(or, row("a", "1", "d", "4")));
	}

	@Test
	public void alwaysTrueComparisonRestrictsNothing() throws Exception {
		// the planner writes 1 = 1 for a missing where clause or an indexed condition
		assertColumnFilter(filter("1 = 1 and cf:a > 5"), "a", CompareOp.GREATER);
		// Under AND the true comparison is simply dropped, but under OR it makes the whole clause
		// true, so no filter (null) is built.
		assertNull(filter("1 = 1 or cf:a > 5"));
	}

	@Test
	public void likeMatchesTheWholeValue() throws Exception {
		Filter like = filter("cf:a like 'x%'");
		assertColumnFilter(like, "a", CompareOp.EQUAL);
		assertTrue(passes(like, row("a", "xyz")));
		// "axy" contains x but does not start with it, so the pattern has to cover the whole
		// value.
		assertNull(scan(like, row("a", "axy")));

		Filter notLike = filter("cf:a not like 'x_'");
		assertColumnFilter(notLike, "a", CompareOp.NOT_EQUAL);
		assertTrue(passes(notLike, row("a", "xyz")));
		// "xy" matches 'x_' and is rejected, while "xyz" has one character too many for 'x_' and
		// passes.
		assertNull(scan(notLike, row("a", "xy")));
	}

	@Test
	public void isNullKeepsRowsWithoutTheColumn() throws Exception {
		Filter isNull = filter("cf:a is null");
		assertNotNull(isNull);
		assertTrue(passes(isNull, row("b", "1")));
		// The row that has cf:a is dropped, whatever its other cells hold.
		assertNull(scan(isNull, row("a", "1", "b", "1")));
	}

	@Test
	public void isNotNullKeepsRowsWithTheColumnAndAllTheirCells() throws Exception {
		Filter isNotNull = filter("cf:a is not null");
		assertNull(scan(isNotNull, row("b", "1")));
		// the cells carry different timestamps
		assertEquals(2, scan(isNotNull, row("a", "1", "b", "1")).size());
	}

	@Test
	public void betweenAndNotBetween() throws Exception {
		// The bounds come out in order: 2 becomes GREATER_OR_EQUAL and 5 becomes LESS_OR_EQUAL,
		// both inside one MUST_PASS_ALL list.
		FilterList between = (FilterList) filter("cf:a between 2 and 5");
		assertEquals(FilterList.Operator.MUST_PASS_ALL, between.getOperator());
		assertColumnFilter(between.getFilters().get(0), "a", CompareOp.GREATER_OR_EQUAL);
		assertColumnFilter(between.getFilters().get(1), "a", CompareOp.LESS_OR_EQUAL);
		// The row values are single-digit strings, so their byte order matches their numeric order
		// against 2 and 5.
		assertTrue(passes(between, row("a", "3")));
		assertNull(scan(between, row("a", "7")));

		Filter notBetween = filter("cf:a not between 2 and 5");
		assertTrue(passes(notBetween, row("a", "7")));
		assertNull(scan(notBetween, row("a", "3")));
	}
}
