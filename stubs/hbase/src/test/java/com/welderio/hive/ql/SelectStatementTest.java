package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;

import com.welderio.stubs.hbase.QueryEndpoint;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries typed into the start program (HareCliDriver.run) against the stand-in HBase: the two coprocessor passes over
 * tables of several regions, the second through the relay station. Each test checks the headers and rows printed.
 */
public class SelectStatementTest extends StartProgramTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startHBase("select");

		// three regions: r1-r3, r4-r6, r7-r9
		createTable("people_hb", "cf", "r4", "r7");
		String[] people = { "r1,ann,25,paris", "r2,bob,35,rome", "r3,cid,40,paris", "r4,dan,30,oslo", "r5,eve,45,rome",
				"r6,fay,28,paris", "r7,gus,35,oslo", "r8,hal,50,rome", "r9,ivy,22,paris" };
		for (String person : people) {
			String[] values = person.split(",");
			put("people_hb", "cf", values[0], "name", values[1], "age", values[2], "city", values[3]);
		}
		assertEquals("OK", run("CREATE EXTERNAL TABLE people (id string, name string, age int, city string) STORED BY "
				+ "'org.apache.hadoop.hive.hbase.HBaseStorageHandler' WITH SERDEPROPERTIES "
				+ "(\"hbase.columns.mapping\"=\":key,cf:name,cf:age,cf:city\") "
				+ "TBLPROPERTIES (\"hbase.table.name\"=\"people_hb\")"));

		// no Hive mapping; rows k1, k2 in the second region, x1, x2 in the third
		createTable("raw", "cf", "k", "x");
		put("raw", "cf", "k1", "a", "p", "b", "1");
		put("raw", "cf", "k2", "a", "q", "b", "2");
		put("raw", "cf", "x1", "a", "p", "b", "3");
		put("raw", "cf", "x2", "a", "r", "b", "4");

		// rows in the last of three regions only
		createTable("sparse", "cf", "a", "b");
		put("sparse", "cf", "s1", "a", "p", "b", "1");
		put("sparse", "cf", "s2", "a", "q", "b", "2");
		put("sparse", "cf", "s3", "a", "p", "b", "3");
	}

	/** What the start program printed for one statement, lines joined by " | ". */
	private static String lines(String sql) {
		return run(sql).replace(System.getProperty("line.separator"), " | ");
	}

	@Test
	public void whereOnValue() {
		assertEquals("name\tage | bob\t35 | cid\t40 | eve\t45 | gus\t35 | hal\t50",
				lines("SELECT name, age FROM people WHERE age > 30"));
		// columns come qualified with the Hive table's name, here neither the alias nor the HBase table's
		assertEquals("name\tage | bob\t35 | cid\t40 | eve\t45 | gus\t35 | hal\t50",
				lines("SELECT p.name, age FROM people p WHERE age > 30 GROUP BY p.name, age"));
		assertEquals("id\tname | r1\tann | r6\tfay | r9\tivy",
				lines("SELECT id, name FROM people WHERE city = 'paris' AND age < 40"));
	}

	@Test
	public void whereOnKey() {
		assertEquals("id\tname | r3\tcid | r4\tdan | r5\teve",
				lines("SELECT id, name FROM people WHERE id >= 'r3' AND id < 'r6'"));
		assertEquals("id | r1 | r2 | r3 | r4", lines("SELECT id FROM people WHERE 'r5' > id"));
		assertEquals("id | r7 | r8 | r9", lines("SELECT id FROM people WHERE 'r7' <= id"));
		assertEquals("id | r5", lines("SELECT id FROM people WHERE 'r5' = id"));
		assertEquals("id | r2 | r3 | r4", lines("SELECT id FROM people WHERE id BETWEEN 'r2' AND 'r4'"));
		assertEquals("id | r1 | r9", lines("SELECT id FROM people WHERE id NOT BETWEEN 'r2' AND 'r8'"));
		assertEquals("id | r1 | r9", lines("select id from people where id not between 'r2' and 'r8'"));
		assertEquals("id | r2 | r3", lines("select id from people where id between 'r2' and 'r3' and name <> 'not'"));
		assertEquals("id | r3 | r4", lines("SELECT id FROM people WHERE 'r2' < id AND 'r5' > id"));
		assertEquals("id | r2 | r8", lines("SELECT id FROM people WHERE id = 'r2' OR id = 'r8'"));
		assertEquals("id | r2 | r5", lines("SELECT id FROM people WHERE id = 'r2' OR name = 'eve'"));
		assertEquals("id | r1 | r8 | r9", lines("SELECT id FROM people WHERE id > 'r7' OR name = 'ann'"));
		// IS NULL breaks the key range's token triples: the range is left open
		assertEquals("id | r1 | r8 | r9",
				lines("SELECT id FROM people WHERE id > 'r7' OR name IS NULL OR age < 26 AND age > 24"));
	}

	/** Two upper bounds on the key: the scan stops after the smaller (QueryEndpoint.rowsRead counts the rows read). */
	@Test
	public void keyRangeOfTwoUpperBounds() {
		long before = QueryEndpoint.rowsRead.get();
		assertEquals("id | r1 | r2 | r3", lines("SELECT id FROM people WHERE id <= 'r5' AND id <= 'r3'"));
		assertEquals(3, QueryEndpoint.rowsRead.get() - before);
	}

	@Test
	public void groupBy() {
		assertEquals("city\t_c1\t_c2\t_c3\t_c4\t_c5 | paris\t4\t115\t22\t40\t28.75"
				+ " | rome\t3\t130\t35\t50\t43.333333333333336 | oslo\t2\t65\t30\t35\t32.5",
				lines("SELECT city, count(*), sum(age), min(age), max(age), avg(age) FROM people GROUP BY city"));
	}

	@Test
	public void having() {
		assertEquals("city\tn | paris\t4 | rome\t3",
				lines("SELECT city, count(name) AS n FROM people GROUP BY city HAVING count(name) > 2"));
		assertEquals("city\t_c1 | rome\t130",
				lines("SELECT city, sum(age) FROM people GROUP BY city HAVING sum(age) > 120"));
	}

	/** count(*) in HAVING: HavingPlan registers count(*) of the select list only once it knows TOK_FUNCTIONSTAR. */
	@Test
	public void havingCountStar() {
		assertEquals("city\tn | paris\t4 | rome\t3",
				lines("SELECT city, count(*) AS n FROM people GROUP BY city HAVING count(*) > 2"));
	}

	/** String literals holding dots and colons stay literals, in WHERE and in a HAVING merged into the where condition. */
	@Test
	public void literalsWithDotsAndColons() {
		assertEquals("id | r1", lines("SELECT id FROM people WHERE city = 'a.b:c' OR age = 25"));
		assertEquals("city | paris | rome | oslo", lines("SELECT city FROM people GROUP BY city HAVING city <> 'a.b'"));
	}

	/** A function the filter cannot take fails the query instead of being dropped with the conditions after it. */
	@Test
	public void functionsInConditions() {
		assertEquals("FAILED: java.util.EmptyStackException", lines("SELECT id FROM people WHERE city IN ('rome')"));
		assertEquals("FAILED: java.util.EmptyStackException",
				lines("SELECT id FROM people WHERE age > 30 AND upper(name) = 'EVE'"));
		// NOT over isnull(x) is applied, not dropped
		assertEquals("city | paris | rome | oslo", lines("SELECT city FROM people GROUP BY city HAVING NOT isnull(city)"));
	}

	@Test
	public void orderByDesc() {
		assertEquals("name\tage | hal\t50 | eve\t45 | cid\t40 | bob\t35 | gus\t35 | dan\t30 | fay\t28 | ann\t25 | ivy\t22",
				lines("SELECT name, age FROM people ORDER BY age DESC"));
	}

	@Test
	public void limit() {
		assertEquals("name | ann | bob | cid", lines("SELECT name FROM people ORDER BY name LIMIT 3"));
		assertEquals("name | ivy | hal", lines("SELECT name FROM people ORDER BY name DESC LIMIT 2"));
	}

	@Test
	public void distinct() {
		assertEquals("city | oslo | paris | rome", lines("SELECT DISTINCT city FROM people ORDER BY city"));
	}

	@Test
	public void union() {
		// Hive 0.13 takes UNION ALL only inside a subquery
		assertEquals("name | ivy | hal", lines("SELECT u.name FROM (SELECT name FROM people WHERE age < 25 "
				+ "UNION ALL SELECT name FROM people WHERE age > 45) u"));
	}

	@Test
	public void rawTable() {
		assertEquals("cf:a\tcf:b | q\t2 | p\t3",
				lines("SELECT `cf:a`, `cf:b` FROM raw WHERE `cf:b` > 1 AND `cf:b` < 4"));
		assertEquals("cf:a\t_c1 | p\t2 | q\t1 | r\t1", lines("SELECT `cf:a`, count(*) FROM raw GROUP BY `cf:a`"));
	}

	/**
	 * RandomRowKeyRange picks any region; an empty one (here the first two) leaves the second pass's keys null: the
	 * relay station then runs on every region at once, each writing the same result.
	 */
	@Test
	public void emptyRegions() {
		// the sum of a column with no type (text) is a double, as Hive sums strings
		for (int i = 0; i < 5; i++) {
			assertEquals("cf:a\t_c1\t_c2 | q\t1\t2.0 | p\t2\t4.0",
					lines("SELECT `cf:a`, count(*), sum(`cf:b`) FROM sparse GROUP BY `cf:a` ORDER BY `cf:a` DESC"));
		}
	}

	@Test
	public void unknownColumn() {
		assertEquals("FAILED: org.apache.hadoop.hive.ql.parse.SemanticException: Line 1:7 Invalid table alias or column "
				+ "reference 'nosuch': (possible column names are: id, name, age, city)", lines("SELECT nosuch FROM people"));
	}
}
