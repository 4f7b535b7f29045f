/*
 * Drives HiveMetaStoreService end to end against an embedded metastore kept under target/embed.
 * Each test builds a fresh service on the shared connection bean, creates tables with
 * createPerson, and checks what getTableMeta, the listing, rename, alter and drop return. All
 * tests share that one metastore, so each uses its own table names, and tables that are not
 * dropped stay there for the tests that follow.
 */
package com.welderio.hive.metastore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.hive.metastore.bean.TableMetaBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.connection.VerifyConnection;
import com.welderio.hive.metastore.operation.AlterTable;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every job of HiveMetaStoreService on an embedded (EMBED) Derby metastore, one service per test as 001 keeps it. */
public class HiveMetaStoreServiceEmbedTest {

	private static HiveMetaConnectionBean bean;

	@BeforeClass
	public static void setUp() {
		bean = new HiveMetaConnectionBean(new File("target/embed").getAbsolutePath());
	}

	/**
	 * Three-column fixture shared with the other metastore tests: id is the HBase row key (:key),
	 * name and age sit in family cf, and age is typed int.
	 */
	static void createPerson(HiveMetaStoreService service, String table, String hbaseTable) throws Exception {
		service.createTable(table, hbaseTable, Arrays.asList("id", "name", "age"),
				Arrays.asList(":key", "cf:name", "cf:age"), Arrays.asList("string", "string", "int"));
	}

	@Test
	public void createTableThenGetTableMetaReadsTheMapping() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(bean);
		createPerson(service, "meta_person", "hb_person");
		TableMetaBean meta = service.getTableMeta("meta_person");
		assertEquals("hb_person", meta.getHbaseTableName());
		assertEquals(Arrays.asList("id", "name", "age"), meta.getHiveColumnNames());
		assertEquals("cf:age", meta.getHiveMapping().get("age").getName());
		assertEquals("name", meta.gethBaseMapping().get("cf:name").getName());
		assertEquals(Collections.singletonMap("cf:age", Integer.class.getName()),
				meta.getHiveColumnNameToHBaseJavaDataType().get("age"));
		// A table that does not exist yields metadata with an empty Hive mapping rather than an
		// exception.
		assertTrue(service.getTableMeta("no_such_table").getHiveMapping().isEmpty());
	}

	@Test
	public void existsListAndDrop() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(bean);
		createPerson(service, "drop_me", "hb_drop");
		assertTrue(service.isTableExists("drop_me"));
		assertTrue(service.getAllTableNames().contains("drop_me"));
		service.dropTable("drop_me");
		assertFalse(service.isTableExists("drop_me"));
		assertFalse(service.getAllTableNames().contains("drop_me"));
	}

	@Test
	public void hbaseToHiveMapGroupsHiveTablesByHBaseTable() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(bean);
		createPerson(service, "shared_a", "hb_shared");
		createPerson(service, "shared_b", "hb_shared");
		Map<String, List<String>> map = service.getHBase2HiveMap();
		// The exact list also checks the order, and that no other test maps a Hive table onto
		// hb_shared.
		assertEquals(Arrays.asList("shared_a", "shared_b"), map.get("hb_shared"));
	}

	@Test
	public void alterTableNameKeepsTheMapping() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(bean);
		createPerson(service, "old_name", "hb_rename");
		service.alterTableName("old_name", "new_name");
		assertFalse(service.isTableExists("old_name"));
		// The renamed table still reports hb_rename, so the HBase mapping moves with the name.
		assertEquals("hb_rename", service.getTableMeta("new_name").getHbaseTableName());
	}

	@Test
	public void alterTableReplacesColumnsOnTheSameHBaseTable() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(bean);
		createPerson(service, "altered", "hb_alter");
		service.alterTable("altered", Arrays.asList("id", "city"), Arrays.asList(":key", "cf:city"),
				Arrays.asList("string", "string"));
		TableMetaBean meta = service.getTableMeta("altered");
		// Altering keeps the HBase table and swaps the columns for the new pair.
		assertEquals("hb_alter", meta.getHbaseTableName());
		assertEquals(Arrays.asList("id", "city"), meta.getHiveColumnNames());
		assertEquals("cf:city", meta.getHiveMapping().get("city").getName());
	}

	@Test
	public void alterTableThatCannotBeCreatedKeepsTheTable() throws Exception {
		List<String> none = Collections.emptyList();
		createPerson(new HiveMetaStoreService(bean), "kept", "hb_kept");
		try {
			// Two columns with only one type must fail; a new service on the same bean is built
			// for each attempt.
			new HiveMetaStoreService(bean).alterTable("kept", Arrays.asList("id", "city"), Arrays.asList(":key", "cf:city"),
					Arrays.asList("string"));
			fail("altered with a missing type");
		} catch (Exception expected) {
		}
		try {
			// AlterTable is run directly, on database default, with empty lists.
			new AlterTable(bean, "default", "kept", none, none, none).execute();
			fail("altered with no columns");
		} catch (Exception expected) {
		}
		// After both failures the original three columns are still there.
		assertEquals(Arrays.asList("id", "name", "age"), new HiveMetaStoreService(bean).getTableMeta("kept").getHiveColumnNames());
	}

	@Test
	public void verifyConnectionReachesTheMetastore() throws Exception {
		// Passes null for the four remaining arguments and checks only that isConnected returns
		// true.
		assertTrue(new VerifyConnection(bean, null, null, null, null).isConnected());
	}
}
