package com.welderio.hive.ql;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * INSERT, UPDATE and DELETE typed into the start program (HareCliDriver.run) against the stand-in HBase; each test
 * checks the rows a statement leaves with a plain scan.
 */
public class DMLStatementTest extends StartProgramTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startHBase("dml");
	}

	/** A table holding rows r1 (a=x, b=1), r2 (a=x, b=2), r3 (a=z, b=3). */
	private static void createRows(String name) throws Exception {
		createTable(name, "cf");
		assertEquals("OK", run("INSERT INTO " + name + "(:key, cf:a, cf:b) VALUES ('r1','x','1')"));
		assertEquals("OK", run("INSERT INTO " + name + "(:key, cf:a, cf:b) VALUES ('r2','x','2')"));
		assertEquals("OK", run("INSERT INTO " + name + "(:key, cf:a, cf:b) VALUES ('r3','z','3')"));
	}

	/** The table's rows as a plain scan gives them: "row{family:qualifier=value,...} ...". */
	private static String rows(String name) throws Exception {
		StringBuilder rows = new StringBuilder();
		HTable table = new HTable(conf, name);
		ResultScanner scanner = table.getScanner(new Scan());
		for (Result result : scanner) {
			rows.append(rows.length() == 0 ? "" : " ").append(Bytes.toString(result.getRow())).append('{');
			String separator = "";
			for (Map.Entry<byte[], NavigableMap<byte[], byte[]>> family : result.getNoVersionMap().entrySet()) {
				for (Map.Entry<byte[], byte[]> cell : family.getValue().entrySet()) {
					rows.append(separator).append(Bytes.toString(family.getKey())).append(':')
							.append(Bytes.toString(cell.getKey())).append('=').append(Bytes.toString(cell.getValue()));
					separator = ",";
				}
			}
			rows.append('}');
		}
		scanner.close();
		table.close();
		return rows.toString();
	}

	@Test
	public void insert() throws Exception {
		createRows("ti");
		assertEquals("OK", run("INSERT INTO ti(:key, cf:a, cf:b) VALUES ('r4','12:30','4')"));
		assertEquals("r1{cf:a=x,cf:b=1} r2{cf:a=x,cf:b=2} r3{cf:a=z,cf:b=3} r4{cf:a=12:30,cf:b=4}", rows("ti"));
		assertEquals("FAILED: java.lang.RuntimeException: Please input rowkey",
				run("INSERT INTO ti(cf:a, cf:b) VALUES ('x','5')"));
		assertEquals(4, rows("ti").split(" ").length);
	}

	@Test
	public void insertSeveralRows() throws Exception {
		createTable("tv", "cf");
		assertEquals("OK", run("INSERT INTO tv(:key, cf:a) VALUES ('v1','x'), ('v2','y')"));
		assertEquals("v1{cf:a=x} v2{cf:a=y}", rows("tv"));
	}

	@Test
	public void update() throws Exception {
		createRows("tu");
		assertEquals("OK", run("UPDATE tu SET cf:a='y' WHERE cf:b > '1'"));
		assertEquals("r1{cf:a=x,cf:b=1} r2{cf:a=y,cf:b=2} r3{cf:a=y,cf:b=3}", rows("tu"));
		assertEquals("OK", run("UPDATE tu SET cf:a='12:30' WHERE cf:b = '3'"));
		assertEquals("r1{cf:a=x,cf:b=1} r2{cf:a=y,cf:b=2} r3{cf:a=12:30,cf:b=3}", rows("tu"));
		// without metadata only cells the row holds are updated; a row holding none of them is left alone
		assertEquals("OK", run("UPDATE tu SET cf:c='w' WHERE cf:b = '1'"));
		assertEquals("r1{cf:a=x,cf:b=1} r2{cf:a=y,cf:b=2} r3{cf:a=12:30,cf:b=3}", rows("tu"));
	}

	@Test
	public void delete() throws Exception {
		createRows("td");
		assertEquals("OK", run("DELETE FROM td WHERE cf:a = 'z'"));
		assertEquals("r1{cf:a=x,cf:b=1} r2{cf:a=x,cf:b=2}", rows("td"));
	}

	@Test
	public void updateAndDeleteWithAndOrLikeIsNull() throws Exception {
		createRows("tw");
		assertEquals("OK", run("INSERT INTO tw(:key, cf:b) VALUES ('r4','4')"));
		assertEquals("OK", run("INSERT INTO tw(:key, cf:a, cf:b) VALUES ('r5','xx','5')"));
		// (a and b) or (c and d): r1 by the first pair, r4 by the second; r2 and r5 meet one condition of each
		assertEquals("OK", run("UPDATE tw SET cf:b='0' WHERE (cf:a LIKE 'x%' AND cf:b < '2') OR (cf:a IS NULL AND cf:b = '4')"));
		assertEquals("r1{cf:a=x,cf:b=0} r2{cf:a=x,cf:b=2} r3{cf:a=z,cf:b=3} r4{cf:b=0} r5{cf:a=xx,cf:b=5}", rows("tw"));
		assertEquals("OK", run("DELETE FROM tw WHERE cf:a LIKE 'x%' AND cf:b = '2' OR cf:a IS NULL"));
		assertEquals("r1{cf:a=x,cf:b=0} r3{cf:a=z,cf:b=3} r5{cf:a=xx,cf:b=5}", rows("tw"));
		assertEquals("OK", run("INSERT INTO tw(:key, cf:b) VALUES ('r6','6')"));
		assertEquals("OK", run("DELETE FROM tw WHERE cf:a IS NULL"));
		assertEquals("r1{cf:a=x,cf:b=0} r3{cf:a=z,cf:b=3} r5{cf:a=xx,cf:b=5}", rows("tw"));
		assertEquals("OK", run("DELETE FROM tw WHERE cf:a LIKE 'x%'"));
		assertEquals("r3{cf:a=z,cf:b=3}", rows("tw"));
	}

	@Test
	public void metadata() throws Exception {
		createTable("tm", "cf");
		createTable("welderio_meta", "f");
		put("welderio_meta", "f", "tm", ":key", "java.lang.String", "cf:a", "java.lang.String", "cf:b",
				"java.lang.Integer", "cf:d", "java.util.Date");
		assertEquals("OK", run("INSERT INTO tm(:key, cf:a, cf:b) VALUES ('m1','x','5')"));
		assertEquals("OK", run("UPDATE tm SET cf:b='7' WHERE cf:a = 'x'"));
		assertEquals("m1{cf:a=x,cf:b=7}", rows("tm"));
		// values go through putValue, which knows no java.util.Date; a column missing from the metadata is refused
		assertEquals("FAILED: java.lang.RuntimeException: Not Support DataType!",
				run("INSERT INTO tm(:key, cf:d) VALUES ('m2','2020-01-01')"));
		assertEquals("FAILED: java.lang.RuntimeException: Meta is not datatype",
				run("INSERT INTO tm(:key, cf:z) VALUES ('m2','q')"));
		assertEquals("FAILED: java.lang.RuntimeException: Meta is not datatype",
				run("UPDATE tm SET cf:z='q' WHERE cf:a = 'x'"));
		assertEquals("FAILED: java.lang.RuntimeException: Where cf:z column not HBase MetaData",
				run("DELETE FROM tm WHERE cf:z = 'q'"));
		assertEquals("m1{cf:a=x,cf:b=7}", rows("tm"));
		// the where compares the value as written; the row key is a metadata column too
		assertEquals("OK", run("INSERT INTO tm(:key, cf:a, cf:b) VALUES ('m2','x','8')"));
		assertEquals("OK", run("DELETE FROM tm WHERE cf:b = '7'"));
		assertEquals("m2{cf:a=x,cf:b=8}", rows("tm"));
		assertEquals("OK", run("DELETE FROM tm WHERE :key = 'm2'"));
		assertEquals("", rows("tm"));
	}
}
