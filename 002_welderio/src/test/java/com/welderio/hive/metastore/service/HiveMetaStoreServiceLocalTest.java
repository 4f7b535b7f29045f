/*
 * Runs createPerson, getTableMeta, dropTable and isTableExists against a metastore stored in a
 * MariaDB server that this class starts before the tests and stops after them. startMariaDB
 * initialises a data directory under target/mariadb, starts the server on a free local port and
 * waits until it accepts connections. It then creates the hive_meta database and writes the JDBC
 * settings into conf, which the test turns into a connection bean.
 */
package com.welderio.hive.metastore.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The LOCAL connection type: the metastore database is MariaDB (Debian's mariadb-server, as the MySQL
 * metastore), started here on 127.0.0.1 with a data directory of this run's own.
 */
public class HiveMetaStoreServiceLocalTest {

	private static Process mariadb;
	/**
	 * Built without default resources, so it holds only the keys that startMariaDB sets.
	 */
	private static Configuration conf = new Configuration(false);

	@BeforeClass
	public static void startMariaDB() throws Exception {
		File dir = new File("target/mariadb").getAbsoluteFile();
		dir.mkdirs();
		run(new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dir + "/data", "--user=root",
				"--auth-root-authentication-method=normal"));
		int port = HiveMetaStoreServiceRemoteTest.freePort();
		// --no-defaults ignores option files on the machine, and --skip-grant-tables lets root
		// connect with the empty password used below.
		mariadb = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + dir + "/data",
				"--socket=" + dir + "/mariadb.sock", "--pid-file=" + dir + "/mariadb.pid", "--bind-address=127.0.0.1",
				"--port=" + port, "--user=root", "--skip-grant-tables")
				.redirectErrorStream(true).redirectOutput(new File(dir, "mariadb.log")).start();
		HiveMetaStoreServiceRemoteTest.waitForPort(port);
		String server = "jdbc:mysql://127.0.0.1:" + port + "/";
		Connection connection = DriverManager.getConnection(server + "?useSSL=false", "root", "");
		// Binary collation makes name comparisons case sensitive; IF NOT EXISTS lets a rerun reuse
		// the database.
		connection.createStatement().execute(
				"CREATE DATABASE IF NOT EXISTS hive_meta CHARACTER SET latin1 COLLATE latin1_bin");
		connection.close();
		conf.set(HiveMetaConnectionBean.CONNECTIONURL, server + "hive_meta?useSSL=false");
		conf.set(HiveMetaConnectionBean.CONNECTIONDRIVERNAME, "com.mysql.jdbc.Driver");
		conf.set(HiveMetaConnectionBean.CONNECTIONUSERNAME, "root");
		conf.set(HiveMetaConnectionBean.CONNECTIONPASSWORD, "");
		conf.set(HiveMetaConnectionBean.HIVEDBNAME, "default");
	}

	private static void run(ProcessBuilder command) throws Exception {
		Process process = command.redirectErrorStream(true).redirectOutput(new File("target/mariadb-install.log")).start();
		// A nonzero exit stops the class before any test runs, with the tool's output left in
		// target/mariadb-install.log.
		if (process.waitFor() != 0) {
			throw new IllegalStateException("failed: " + command.command());
		}
	}

	@AfterClass
	public static void stopMariaDB() throws Exception {
		if (mariadb != null) {
			mariadb.destroy();
			// Waits for the process to end after destroy, so the server is gone when the class
			// finishes.
			mariadb.waitFor();
		}
	}

	@Test
	public void createDescribeAndDropOnMariaDB() throws Exception {
		HiveMetaStoreService service = new HiveMetaStoreService(HiveMetaConnectionBean.convertFromConfiguration(conf));
		HiveMetaStoreServiceEmbedTest.createPerson(service, "local_person", "hb_local");
		assertEquals("hb_local", service.getTableMeta("local_person").getHbaseTableName());
		service.dropTable("local_person");
		assertFalse(service.isTableExists("local_person"));
	}
}
