/*
 * Runs SQL through the whole planner against a real metastore. metastore() starts a Thrift
 * metastore on a free local port, creates the HBase-mapped tables person and book, and points conf
 * at it. parse turns SQL into a QueryBlock, and plan passes that block to PlanExecutor to collect
 * one CriteriaBean per queried block. treePlan runs the separate HareHBaseTreePlan path, with
 * mapping read back from the metastore. Every helper relies on metastore() having run, because
 * they all use the static conf.
 */
package com.welderio.hive.ql.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.service.HiveMetaStoreService;
import com.welderio.hive.ql.parser.ColumnFamilyAdapter;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.parser.HareHBaseTreePlan;
import com.welderio.hive.ql.parser.ReplaceSQLCommandColon;
import com.welderio.hive.ql.plan.adv.AdvanceParserImpl;
import com.welderio.hive.ql.validation.ValidateColumnFamilyAdapter;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The planner on SQL text: Hive's parse, AdvanceParserImpl and PlanExecutor as the analyzers join
 * them, over Hive tables mapped onto HBase tables in an embedded Derby metastore (served in
 * process, since the planner reaches the metastore through the configuration).
 */
public class PlannerTest {

	private static HiveConf conf;

	@BeforeClass
	public static void metastore() throws Exception {
		// HBase 0.98 and DataNucleus read the Java version before their classes load
		System.setProperty("java.version", "1.8.0_392");
		// A fresh temporary directory holds the Derby database and the warehouse, so every run
		// starts with no tables.
		File dir = Files.createTempDirectory("planner").toFile();
		System.setProperty("javax.jdo.option.ConnectionURL",
				"jdbc:derby:;databaseName=" + dir + "/metastore_db;create=true");
		System.setProperty("hive.metastore.warehouse.dir", "file://" + dir + "/warehouse");
		// Port 0 makes the OS pick a free port. The socket is closed again so the metastore can
		// bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		final int port = socket.getLocalPort();
		socket.close();
		// startMetaStore keeps serving on this thread, so the thread is a daemon and does not hold
		// the JVM open after the tests. A startup failure is only printed and shows up as the
		// connect timeout below.
		Thread server = new Thread() {
			public void run() {
				try {
					HiveMetaStore.startMetaStore(port, ShimLoader.getHadoopThriftAuthBridge(), new HiveConf());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		// Polls every 100 ms until the port accepts a connection. On the 301st failed try (i ==
		// 300, about 30 s) the last connection error is rethrown.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
		String uris = "thrift://127.0.0.1:" + port;
		HiveMetaConnectionBean bean = new HiveMetaConnectionBean(uris, "default");
		// The first column of each table maps to ":key", the HBase row key, and the other columns
		// map to qualifiers of family cf.
		new HiveMetaStoreService(bean).createTable("person", "hb_person", Arrays.asList("id", "name", "age", "city"),
				Arrays.asList(":key", "cf:name", "cf:age", "cf:city"), Arrays.asList("string", "string", "int", "string"));
		new HiveMetaStoreService(bean).createTable("book", "hb_book", Arrays.asList("isbn", "title", "price"),
				Arrays.asList(":key", "cf:title", "cf:price"), Arrays.asList("string", "string", "double"));
		// conf is the configuration every helper hands to the planner, and it reaches the
		// metastore through its uri.
		conf = new HiveConf();
		conf.set("hive.metastore.uris", uris);
		conf.set("hive.dbname", "default");
		// Registers a session for the test thread, which Hive's planning classes look up.
		SessionState.start(new SessionState(conf));
	}

	static QueryBlock parse(String sql) throws Exception {
		Context ctx = new Context(conf);
		ctx.setCmd(sql);
		// findRootNonNullToken steps past the parser's nil root to the query node that
		// AdvanceParserImpl expects.
		ASTNode ast = ParseUtils.findRootNonNullToken(new ParseDriver().parse(sql, ctx));
		return new AdvanceParserImpl(ColumnFamilyAdapter.refineColumnFamily(sql), conf).execute(ast);
	}

	/** The criteria of a query, one per queried block. */
	static List<CriteriaBean> plan(String sql) throws Exception {
		// Each call builds a new column-family mapping and executor from the SQL text, so no state
		// carries over between plans.
		ColumnFamilyMappingBean mapping = ColumnFamilyAdapter.refineColumnFamily(sql);
		PlanExecutor executor = new PlanExecutor(Hive.get(conf), conf, mapping);
		executor.execute(parse(sql));
		return executor.getCriteriaList();
	}

	static CriteriaBean planOne(String sql) throws Exception {
		List<CriteriaBean> criteria = plan(sql);
		// Fails unless the query produced exactly one criteria block.
		assertEquals(1, criteria.size());
		return criteria.get(0);
	}

	/**
	 * Returns one list per column: a plain column gives [person.cf:city], and an aggregate gives
	 * [count, person.cf:age, TOK_FUNCTION].
	 */
	static List<List<String>> names(List<ColumnBean> columns) {
		List<List<String>> names = new ArrayList<List<String>>();
		for (ColumnBean column : columns)
			names.add(column.getColumnName());
		return names;
	}

	static void assertRejected(String sql, String message) throws Exception {
		try {
			plan(sql);
			// fail throws an AssertionError, which the catch below does not take, so SQL that
			// plans fine fails the test. Any exception other than SemanticException also
			// propagates.
			fail(sql);
		} catch (SemanticException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@SafeVarargs
	static <T> List<T> list(T... items) {
		// Returns a fixed-size list that equals any List holding the same elements, which is what
		// the assertEquals calls compare against.
		return Arrays.asList(items);
	}

	@Test
	public void selectListIsMappedToHBaseColumnsAndTypeChecked() throws Exception {
		CriteriaBean c = planOne("SELECT name, age AS years FROM person");
		// The Hive table person is planned on HBase table hb_person, and the table name serves as
		// the alias when none is given.
		assertEquals("hb_person", c.getTableName().get(0).getTableName());
		assertEquals("person", c.getTableName().get(0).getTableAlias());
		assertEquals(list(list("person.cf:name"), list("person.cf:age")), names(c.getResultColumns()));
		assertEquals("years", c.getResultColumns().get(1).getAliasName());
		assertFalse(c.getIsDistinct());
		// A query without LIMIT gives -1.
		assertEquals(-1, c.getLimitNumber());

		assertRejected("SELECT nosuch FROM person", "Invalid table alias or column reference 'nosuch'");
		// The WHERE column is type-checked too, and its error names the column.
		assertRejected("SELECT name FROM person WHERE nosuch = 1", "'nosuch'");
	}

	@Test
	public void whereGivesTokensAndFilterGroups() throws Exception {
		CriteriaBean c = planOne("SELECT name FROM person WHERE age > 30 AND city = 'Rome'");
		// Only the columns that WHERE uses are listed, in their order in the condition.
		assertEquals(list("cf:age", "cf:city"), c.getWhereCoditionRequiredColumns());
		// Each comparison is operator, column, TOK_TABLE_OR_COL, value. AND and OR follow their
		// operands, as in post order.
		assertEquals(list(list(">", "cf:age", "TOK_TABLE_OR_COL", "30"), list("=", "cf:city", "TOK_TABLE_OR_COL", "'Rome'"),
				list("AND")), c.getWhereConditionFilter());

		c = planOne("SELECT name FROM person WHERE age > 1 OR (city = 'a' AND name = 'b')");
		// The parenthesised AND comes out before the OR that takes it as its right operand.
		assertEquals(list(list(">", "cf:age", "TOK_TABLE_OR_COL", "1"), list("=", "cf:city", "TOK_TABLE_OR_COL", "'a'"),
				list("=", "cf:name", "TOK_TABLE_OR_COL", "'b'"), list("AND"), list("OR")), c.getWhereConditionFilter());
	}

	@Test
	public void groupByAndHaving() throws Exception {
		CriteriaBean c = planOne("SELECT city, count(age) FROM person GROUP BY city HAVING count(age) > 1");
		assertEquals(list(list("person.cf:city")), names(c.getGroupByColumns()));
		assertEquals(list(list("person.cf:city"), list("count", "person.cf:age", "TOK_FUNCTION")),
				names(c.getResultColumns()));
		// The HAVING condition is listed in post order as well, with the comparison last.
		assertEquals(list(list("C", "1"), list("1"), list(">")), c.getHavingColumns());

		assertRejected("SELECT city, name FROM person GROUP BY city", "Expression not in GROUP BY key 'name'");
		// a column after a constant in a select expression is known to HAVING
		planOne("SELECT 10 - age FROM person HAVING age > 1");
		// the aggregations of HAVING are those of its whole condition
		QueryBlock qb = parse("SELECT city, count(age) FROM person GROUP BY city HAVING count(age) > 1 AND max(age) < 9");
		// "insclause-0" is Hive's key for the first destination clause. Both count(age) and
		// max(age) are counted.
		assertEquals(2, qb.getParseInfo().getAggregationExprsForClause("insclause-0").size());
	}

	@Test
	public void orderByAndLimit() throws Exception {
		CriteriaBean c = planOne("SELECT name FROM person ORDER BY age DESC, name LIMIT 5");
		assertEquals(list(list("person.cf:age"), list("person.cf:name")), names(c.getOrderByColumns()));
		assertEquals("DESC", c.getOrderByColumns().get(0).getSequence());
		// A sort key without a direction gets "ASC".
		assertEquals("ASC", c.getOrderByColumns().get(1).getSequence());
		// sort keys are projected too, without their sort marker
		assertEquals(list(list("person.cf:name"), list("person.cf:age"), list("person.cf:name")),
				names(c.getResultColumns()));
		assertEquals(5, c.getLimitNumber());
	}

	@Test
	public void distinct() throws Exception {
		CriteriaBean c = planOne("SELECT DISTINCT city FROM person");
		assertTrue(c.getIsDistinct());
		assertEquals(list(list("person.cf:city")), names(c.getResultColumns()));
	}

	@Test
	public void unionPlansEachBranchOnItsOwnTable() throws Exception {
		List<CriteriaBean> criteria =
				plan("SELECT u.name FROM (SELECT name FROM person UNION ALL SELECT title AS name FROM book) u");
		// Each UNION ALL branch gives its own criteria, in the order the branches appear.
		assertEquals(2, criteria.size());
		assertEquals("hb_person", criteria.get(0).getTableName().get(0).getTableName());
		assertEquals(list(list("person.cf:name")), names(criteria.get(0).getResultColumns()));
		assertEquals("hb_book", criteria.get(1).getTableName().get(0).getTableName());
		// The alias "name" on the book branch does not change the HBase column, which is still
		// cf:title.
		assertEquals(list(list("book.cf:title")), names(criteria.get(1).getResultColumns()));

		// A branch with a different column count is rejected.
		assertRejected("SELECT u.name FROM (SELECT name FROM person UNION ALL SELECT title, price FROM book) u",
				"Schema of both sides of union should match");
	}

	/** The criteria of the tree planner (HareHBaseTreePlan), with the mapping read from the metastore. */
	static List<CriteriaBean> treePlan(String sql) throws Exception {
		Context ctx = new Context(conf);
		ctx.setCmd(sql);
		ASTNode ast = ParseUtils.findRootNonNullToken(new ParseDriver().parse(sql, ctx));
		MetaDataAdapter meta = new MetaDataAdapter(conf);
		// Only the metastore mapping of person is loaded, so treePlan handles queries on person
		// alone.
		meta.executeMutiTableMetaByName(Collections.singleton("person"));
		HareHBaseTreePlan treePlan = new HareHBaseTreePlan();
		treePlan.execForTesting(ast, ColumnFamilyAdapter.refineColumnFamily(sql), meta.getMutiMappingBean(),
				meta.getHiveToHbaseTableMap());
		return treePlan.getCriteriaBean();
	}

	@Test
	public void treePlanner() throws Exception {
		CriteriaBean c = treePlan("SELECT name, age FROM person WHERE city = 'a.b' AND age > 1.5").get(0);
		assertEquals(list(list("person.cf:name"), list("person.cf:age")), names(c.getResultColumns()));
		// Literals containing dots, 'a.b' and 1.5, come through as whole values.
		assertTrue(c.getWhereCoditions().containsAll(list("'a.b'", "1.5")));
		// a condition the filter cannot take fails the plan, in WHERE and in HAVING
		for (String sql : list("SELECT name FROM person WHERE upper(name) = 'A' AND age > 30",
				"SELECT city FROM person GROUP BY city HAVING upper(city) = 'A'")) {
			try {
				treePlan(sql);
				fail(sql);
			} catch (RuntimeException e) {
				// Walks the cause chain to its innermost exception, which the assertion expects to
				// be an EmptyStackException.
				Throwable cause = e;
				while (cause.getCause() != null)
					cause = cause.getCause();
				assertTrue(sql, cause instanceof EmptyStackException);
			}
		}
	}

	@Test
	public void colonsAndColumnKinds() throws Exception {
		// Only colons outside quoted strings are replaced: x:y becomes x#y, while 'c:d' stays as
		// it is.
		assertEquals("'a' 'b' x#y 'c:d'", new ReplaceSQLCommandColon().replaceResult("'a' 'b' x:y 'c:d'", "#"));
		try {
			// Mixing the Hive column name with the HBase column cf:age is rejected.
			new ValidateColumnFamilyAdapter("SELECT name, cf:age FROM person").validate();
			fail();
		} catch (SemanticException e) {
			assertEquals("column of select command must be all Hive column or all HBase column", e.getMessage());
		}
		// A select list made only of HBase columns passes without an exception.
		new ValidateColumnFamilyAdapter("SELECT cf:name, cf:age FROM person").validate();
	}
}
