import com.welderio.hive.metastore.bean.TableMetaBean;
import com.welderio.hive.metastore.connection.HiveMetaConnectionBean;
import com.welderio.hive.metastore.service.HiveMetaStoreService;

import java.io.File;
import java.util.Arrays;

/**
 * Maps an HBase table into an embedded Hive metastore, reads the mapping back, lists, renames and drops it.
 * Run from the project folder with the command in README.md.
 */
public class MetaStoreExample {
	public static void main(String[] args) throws Exception {
		// DataNucleus 3.2 refuses a Java version that does not read like 1.x
		System.setProperty("java.version", "1.8.0_392");
		File home = new File("target/example").getAbsoluteFile();
		// Created up front so the embedded metastore has a directory to write to.
		home.mkdirs();
		HiveMetaStoreService service = new HiveMetaStoreService(new HiveMetaConnectionBean(home.getPath()));

		service.createTable("person", "hb_person", Arrays.asList("id", "name", "age"),
				Arrays.asList(":key", "info:name", "info:age"), Arrays.asList("string", "string", "int"));
		TableMetaBean meta = service.getTableMeta("person");
		System.out.println("HBase table: " + meta.getHbaseTableName());
		for (String column : meta.getHiveColumnNames()) {
			// getHiveMapping is keyed by Hive column, so each line shows the HBase column and the
			// Hive type, e.g. "age -> info:age (int)".
			System.out.println("  " + column + " -> " + meta.getHiveMapping().get(column).getName() + " ("
					+ meta.getHiveMapping().get(column).getType() + ")");
		}
		System.out.println("Tables: " + service.getAllTableNames());
		// The rename keeps the mapping to hb_person, so only the Hive name changes.
		service.alterTableName("person", "people");
		System.out.println("Renamed, tables: " + service.getAllTableNames());
		service.dropTable("people");
		System.out.println("Dropped, tables: " + service.getAllTableNames());
	}
}
