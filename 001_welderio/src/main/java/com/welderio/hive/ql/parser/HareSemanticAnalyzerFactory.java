/*
 * Chooses the semantic analyzer for a parsed Hive statement from its root token type and records
 * the matching HiveOperation as the session's command type. Two static maps, filled once when the
 * class loads, link token types to operations: operationsByCode supplies the command type, and
 * alterOperationsByCode pairs each of its codes with two operations. get sets the command type
 * first. It then sends the listed metadata, show, grant and lock statements to Hive's
 * DDLSemanticAnalyzer and all others to one of two HBase analyzers, picked by the configured
 * connection method. The class has only static members and cannot be instantiated.
 */
package com.welderio.hive.ql.parser;

import com.welderio.HareQLConfiguration;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.plan.QueryBlock;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.DDLSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.plan.HiveOperation;
import org.apache.hadoop.hive.ql.session.SessionState;

public final class HareSemanticAnalyzerFactory {
  /**
   * Keys are token types of the Hive parser.
   */
  static HashMap<Integer, HiveOperation> operationsByCode = new HashMap<Integer, HiveOperation>();
  /**
   * Each value holds two operations, the ALTERTABLE form first and the ALTERPARTITION form second.
   * TOK_ALTERTABLE_RENAMEPART has null in the first slot. TOK_COMPACT,
   * TOK_ALTERTBLPART_SKEWED_LOCATION and TOK_ALTERTABLE_CLUSTER_SORT repeat one operation in both
   * slots.
   */
  static HashMap<Integer, HiveOperation[]> alterOperationsByCode = new HashMap<Integer, HiveOperation[]>();

  static {
    // Both maps are filled here, once, when the class loads, so get always sees them complete;
    // nothing in this class changes them later.
    operationsByCode.put(HiveParser.TOK_EXPLAIN, HiveOperation.EXPLAIN);

    operationsByCode.put(HiveParser.TOK_LOAD, HiveOperation.LOAD);

    operationsByCode.put(HiveParser.TOK_EXPORT, HiveOperation.EXPORT);
    operationsByCode.put(HiveParser.TOK_IMPORT, HiveOperation.IMPORT);

    // TOK_CREATETABLE is registered here but is not a DDL case in get, so a CREATE TABLE sets
    // command type CREATETABLE and then reaches an HBase analyzer.
    operationsByCode.put(HiveParser.TOK_CREATEDATABASE, HiveOperation.CREATEDATABASE);
    operationsByCode.put(HiveParser.TOK_DROPDATABASE, HiveOperation.DROPDATABASE);
    operationsByCode.put(HiveParser.TOK_SWITCHDATABASE, HiveOperation.SWITCHDATABASE);
    operationsByCode.put(HiveParser.TOK_CREATETABLE, HiveOperation.CREATETABLE);
    operationsByCode.put(HiveParser.TOK_TRUNCATETABLE, HiveOperation.TRUNCATETABLE);
    operationsByCode.put(HiveParser.TOK_DROPTABLE, HiveOperation.DROPTABLE);
    operationsByCode.put(HiveParser.TOK_DESCTABLE, HiveOperation.DESCTABLE);
    operationsByCode.put(HiveParser.TOK_DESCFUNCTION, HiveOperation.DESCFUNCTION);
    operationsByCode.put(HiveParser.TOK_MSCK, HiveOperation.MSCK);

    operationsByCode.put(HiveParser.TOK_ALTERTABLE_ADDCOLS, HiveOperation.ALTERTABLE_ADDCOLS);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_REPLACECOLS, HiveOperation.ALTERTABLE_REPLACECOLS);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_RENAMECOL, HiveOperation.ALTERTABLE_RENAMECOL);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_RENAME, HiveOperation.ALTERTABLE_RENAME);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_DROPPARTS, HiveOperation.ALTERTABLE_DROPPARTS);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_ADDPARTS, HiveOperation.ALTERTABLE_ADDPARTS);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_TOUCH, HiveOperation.ALTERTABLE_TOUCH);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_ARCHIVE, HiveOperation.ALTERTABLE_ARCHIVE);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_UNARCHIVE, HiveOperation.ALTERTABLE_UNARCHIVE);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_PROPERTIES, HiveOperation.ALTERTABLE_PROPERTIES);
    // Dropping table properties is recorded under the same ALTERTABLE_PROPERTIES operation as
    // setting them, so the command type does not tell the two apart.
    operationsByCode.put(HiveParser.TOK_DROPTABLE_PROPERTIES, HiveOperation.ALTERTABLE_PROPERTIES);

    operationsByCode.put(HiveParser.TOK_SHOWDATABASES, HiveOperation.SHOWDATABASES);
    operationsByCode.put(HiveParser.TOK_SHOWTABLES, HiveOperation.SHOWTABLES);
    operationsByCode.put(HiveParser.TOK_SHOWCOLUMNS, HiveOperation.SHOWCOLUMNS);
    operationsByCode.put(HiveParser.TOK_SHOW_TABLESTATUS, HiveOperation.SHOW_TABLESTATUS);
    operationsByCode.put(HiveParser.TOK_SHOW_TBLPROPERTIES, HiveOperation.SHOW_TBLPROPERTIES);
    operationsByCode.put(HiveParser.TOK_SHOW_CREATETABLE, HiveOperation.SHOW_CREATETABLE);
    operationsByCode.put(HiveParser.TOK_SHOWFUNCTIONS, HiveOperation.SHOWFUNCTIONS);
    operationsByCode.put(HiveParser.TOK_SHOWINDEXES, HiveOperation.SHOWINDEXES);
    operationsByCode.put(HiveParser.TOK_SHOWPARTITIONS, HiveOperation.SHOWPARTITIONS);
    operationsByCode.put(HiveParser.TOK_SHOWLOCKS, HiveOperation.SHOWLOCKS);
    // Listing database locks shares SHOWLOCKS with listing table locks.
    operationsByCode.put(HiveParser.TOK_SHOWDBLOCKS, HiveOperation.SHOWLOCKS);

    // These function and macro codes, like TOK_CREATEVIEW below, set a command type and then go to
    // an HBase analyzer, because get has no DDL case for them.
    operationsByCode.put(HiveParser.TOK_CREATEFUNCTION, HiveOperation.CREATEFUNCTION);
    operationsByCode.put(HiveParser.TOK_DROPFUNCTION, HiveOperation.DROPFUNCTION);

    operationsByCode.put(HiveParser.TOK_CREATEMACRO, HiveOperation.CREATEMACRO);
    operationsByCode.put(HiveParser.TOK_DROPMACRO, HiveOperation.DROPMACRO);

    operationsByCode.put(HiveParser.TOK_CREATEVIEW, HiveOperation.CREATEVIEW);
    operationsByCode.put(HiveParser.TOK_DROPVIEW, HiveOperation.DROPVIEW);

    operationsByCode.put(HiveParser.TOK_CREATEINDEX, HiveOperation.CREATEINDEX);
    operationsByCode.put(HiveParser.TOK_DROPINDEX, HiveOperation.DROPINDEX);
    operationsByCode.put(HiveParser.TOK_ALTERINDEX_REBUILD, HiveOperation.ALTERINDEX_REBUILD);
    operationsByCode.put(HiveParser.TOK_ALTERINDEX_PROPERTIES, HiveOperation.ALTERINDEX_PROPS);
    operationsByCode.put(HiveParser.TOK_ALTERVIEW_PROPERTIES, HiveOperation.ALTERVIEW_PROPERTIES);
    // Dropping view properties reuses ALTERVIEW_PROPERTIES, and adding or dropping view partitions
    // is recorded under the table partition operations.
    operationsByCode.put(HiveParser.TOK_DROPVIEW_PROPERTIES, HiveOperation.ALTERVIEW_PROPERTIES);
    operationsByCode.put(HiveParser.TOK_ALTERVIEW_ADDPARTS, HiveOperation.ALTERTABLE_ADDPARTS);
    operationsByCode.put(HiveParser.TOK_ALTERVIEW_DROPPARTS, HiveOperation.ALTERTABLE_DROPPARTS);

    // An ordinary query sets command type QUERY and is always handled by the default branch of
    // get.
    operationsByCode.put(HiveParser.TOK_QUERY, HiveOperation.QUERY);

    operationsByCode.put(HiveParser.TOK_LOCKTABLE, HiveOperation.LOCKTABLE);
    operationsByCode.put(HiveParser.TOK_UNLOCKTABLE, HiveOperation.UNLOCKTABLE);
    operationsByCode.put(HiveParser.TOK_LOCKDB, HiveOperation.LOCKDB);
    operationsByCode.put(HiveParser.TOK_UNLOCKDB, HiveOperation.UNLOCKDB);

    operationsByCode.put(HiveParser.TOK_CREATEROLE, HiveOperation.CREATEROLE);
    operationsByCode.put(HiveParser.TOK_DROPROLE, HiveOperation.DROPROLE);
    operationsByCode.put(HiveParser.TOK_GRANT, HiveOperation.GRANT_PRIVILEGE);
    operationsByCode.put(HiveParser.TOK_REVOKE, HiveOperation.REVOKE_PRIVILEGE);
    operationsByCode.put(HiveParser.TOK_SHOW_GRANT, HiveOperation.SHOW_GRANT);
    operationsByCode.put(HiveParser.TOK_GRANT_ROLE, HiveOperation.GRANT_ROLE);
    operationsByCode.put(HiveParser.TOK_REVOKE_ROLE, HiveOperation.REVOKE_ROLE);
    operationsByCode.put(HiveParser.TOK_SHOW_ROLES, HiveOperation.SHOW_ROLES);
    // Setting a role is recorded as SHOW_ROLES.
    operationsByCode.put(HiveParser.TOK_SHOW_SET_ROLE, HiveOperation.SHOW_ROLES);
    operationsByCode.put(HiveParser.TOK_SHOW_ROLE_PRINCIPALS, HiveOperation.SHOW_ROLE_PRINCIPALS);
    operationsByCode.put(HiveParser.TOK_SHOW_ROLE_GRANT, HiveOperation.SHOW_ROLE_GRANT);

    // Changing database properties maps to the general ALTERDATABASE operation, while an owner
    // change has its own.
    operationsByCode.put(HiveParser.TOK_ALTERDATABASE_PROPERTIES, HiveOperation.ALTERDATABASE);
    operationsByCode.put(HiveParser.TOK_ALTERDATABASE_OWNER, HiveOperation.ALTERDATABASE_OWNER);
    operationsByCode.put(HiveParser.TOK_DESCDATABASE, HiveOperation.DESCDATABASE);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_SKEWED, HiveOperation.ALTERTABLE_SKEWED);

    // TOK_ANALYZE is registered but is not a DDL case, so ANALYZE statements reach an HBase
    // analyzer.
    operationsByCode.put(HiveParser.TOK_ANALYZE, HiveOperation.ANALYZE_TABLE);
    operationsByCode.put(HiveParser.TOK_ALTERVIEW_RENAME, HiveOperation.ALTERVIEW_RENAME);
    operationsByCode.put(HiveParser.TOK_ALTERTABLE_PARTCOLTYPE, HiveOperation.ALTERTABLE_PARTCOLTYPE);

    operationsByCode.put(HiveParser.TOK_SHOW_COMPACTIONS, HiveOperation.SHOW_COMPACTIONS);
    operationsByCode.put(HiveParser.TOK_SHOW_TRANSACTIONS, HiveOperation.SHOW_TRANSACTIONS);

    // No code in this map is also in operationsByCode, so get sets the command type to null for
    // all of them. Only TOK_ALTERTABLE_SERIALIZER, TOK_ALTERTABLE_SERDEPROPERTIES and
    // TOK_ALTERTABLE_CLUSTER_SORT are DDL cases; the rest, such as TOK_ALTERTABLE_FILEFORMAT, take
    // the default branch.
    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_PROTECTMODE, new HiveOperation[]{HiveOperation.ALTERTABLE_PROTECTMODE,
        HiveOperation.ALTERPARTITION_PROTECTMODE});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_FILEFORMAT, new HiveOperation[]{HiveOperation.ALTERTABLE_FILEFORMAT,
        HiveOperation.ALTERPARTITION_FILEFORMAT});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_LOCATION, new HiveOperation[]{HiveOperation.ALTERTABLE_LOCATION,
        HiveOperation.ALTERPARTITION_LOCATION});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_MERGEFILES, new HiveOperation[]{HiveOperation.ALTERTABLE_MERGEFILES,
        HiveOperation.ALTERPARTITION_MERGEFILES});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_SERIALIZER, new HiveOperation[]{HiveOperation.ALTERTABLE_SERIALIZER,
        HiveOperation.ALTERPARTITION_SERIALIZER});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_SERDEPROPERTIES, new HiveOperation[]{HiveOperation.ALTERTABLE_SERDEPROPERTIES,
        HiveOperation.ALTERPARTITION_SERDEPROPERTIES});

    // This code has only a partition form, so the table slot is null.
    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_RENAMEPART, new HiveOperation[]{null, HiveOperation.ALTERTABLE_RENAMEPART});

    alterOperationsByCode.put(HiveParser.TOK_COMPACT, new HiveOperation[]{HiveOperation.ALTERTABLE_COMPACT,
        HiveOperation.ALTERTABLE_COMPACT});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTBLPART_SKEWED_LOCATION, new HiveOperation[]{HiveOperation.ALTERTBLPART_SKEWED_LOCATION,
        HiveOperation.ALTERTBLPART_SKEWED_LOCATION});

    alterOperationsByCode.put(HiveParser.TOK_TABLEBUCKETS, new HiveOperation[] {HiveOperation.ALTERTABLE_BUCKETNUM,
    		HiveOperation.ALTERPARTITION_BUCKETNUM});

    alterOperationsByCode.put(HiveParser.TOK_ALTERTABLE_CLUSTER_SORT, new HiveOperation[]{HiveOperation.ALTERTABLE_CLUSTER_SORT,
        HiveOperation.ALTERTABLE_CLUSTER_SORT});

  }

  /**
   * Returns a new analyzer on each call. DDL statements get only conf; columnFamilyMapping,
   * queryBlock, metaDataAdapter, hbaseMetaCheck and metaDataMap are passed only to the HBase
   * analyzers. A root without a token fails with an unchecked exception, not a SemanticException.
   */
  public static BaseSemanticAnalyzer get(HiveConf conf, ASTNode tree, ColumnFamilyMappingBean columnFamilyMapping,
		  QueryBlock queryBlock, MetaDataAdapter metaDataAdapter, boolean hbaseMetaCheck,
		  Map<String, Map<String, Map<String, String>>> metaDataMap) throws SemanticException {
    if(tree.getToken() == null) {
      throw new RuntimeException("Empty Syntax Tree");
    } else {
      // Runs for every token before the switch, so a token missing from operationsByCode, such as
      // TOK_ALTERTABLE_FILEFORMAT, sets the session's command type to null.
      setCommandType(operationsByCode.get(Integer.valueOf(tree.getToken().getType())));
      switch(tree.getToken().getType()) {
      case HiveParser.TOK_ALTERDATABASE_OWNER:
      case HiveParser.TOK_ALTERDATABASE_PROPERTIES:
      case HiveParser.TOK_ALTERINDEX_PROPERTIES:
      case HiveParser.TOK_ALTERINDEX_REBUILD:
      case HiveParser.TOK_ALTERTABLE_ADDCOLS:
      case HiveParser.TOK_ALTERTABLE_ADDPARTS:
      case HiveParser.TOK_ALTERTABLE_ARCHIVE:
      case HiveParser.TOK_ALTERTABLE_CLUSTER_SORT:
      case HiveParser.TOK_ALTERTABLE_DROPPARTS:
      case HiveParser.TOK_ALTERTABLE_PARTCOLTYPE:
      case HiveParser.TOK_ALTERTABLE_PROPERTIES:
      case HiveParser.TOK_ALTERTABLE_RENAME:
      case HiveParser.TOK_ALTERTABLE_RENAMECOL:
      case HiveParser.TOK_ALTERTABLE_REPLACECOLS:
      case HiveParser.TOK_ALTERTABLE_SERDEPROPERTIES:
      case HiveParser.TOK_ALTERTABLE_SERIALIZER:
      case HiveParser.TOK_ALTERTABLE_SKEWED:
      case HiveParser.TOK_ALTERTABLE_TOUCH:
      case HiveParser.TOK_ALTERTABLE_UNARCHIVE:
      case HiveParser.TOK_ALTERVIEW_ADDPARTS:
      case HiveParser.TOK_ALTERVIEW_DROPPARTS:
      case HiveParser.TOK_ALTERVIEW_PROPERTIES:
      case HiveParser.TOK_ALTERVIEW_RENAME:
      case HiveParser.TOK_CREATEDATABASE:
      case HiveParser.TOK_CREATEINDEX:
      case HiveParser.TOK_CREATEROLE:
      case HiveParser.TOK_DESCDATABASE:
      case HiveParser.TOK_DESCFUNCTION:
      case HiveParser.TOK_DESCTABLE:
      case HiveParser.TOK_DROPDATABASE:
      case HiveParser.TOK_DROPINDEX:
      case HiveParser.TOK_DROPROLE:
      case HiveParser.TOK_DROPTABLE:
      case HiveParser.TOK_DROPTABLE_PROPERTIES:
      case HiveParser.TOK_DROPVIEW:
      case HiveParser.TOK_DROPVIEW_PROPERTIES:
      // TOK_EXCHANGEPARTITION goes to DDL but has no entry in operationsByCode, so the session command type is set
      // to null for it.
      case HiveParser.TOK_EXCHANGEPARTITION:
      case HiveParser.TOK_EXPLAIN:
      case HiveParser.TOK_EXPORT:
      case HiveParser.TOK_GRANT:
      case HiveParser.TOK_GRANT_ROLE:
      case HiveParser.TOK_IMPORT:
      case HiveParser.TOK_LOAD:
      case HiveParser.TOK_LOCKDB:
      case HiveParser.TOK_LOCKTABLE:
      case HiveParser.TOK_MSCK:
      case HiveParser.TOK_REVOKE:
      case HiveParser.TOK_REVOKE_ROLE:
      case HiveParser.TOK_SHOWCOLUMNS:
      case HiveParser.TOK_SHOWDATABASES:
      case HiveParser.TOK_SHOWDBLOCKS:
      case HiveParser.TOK_SHOWFUNCTIONS:
      case HiveParser.TOK_SHOWINDEXES:
      case HiveParser.TOK_SHOWLOCKS:
      case HiveParser.TOK_SHOWPARTITIONS:
      case HiveParser.TOK_SHOWTABLES:
      case HiveParser.TOK_SHOW_COMPACTIONS:
      case HiveParser.TOK_SHOW_CREATETABLE:
      case HiveParser.TOK_SHOW_GRANT:
      case HiveParser.TOK_SHOW_ROLES:
      case HiveParser.TOK_SHOW_ROLE_GRANT:
      case HiveParser.TOK_SHOW_ROLE_PRINCIPALS:
      case HiveParser.TOK_SHOW_SET_ROLE:
      case HiveParser.TOK_SHOW_TABLESTATUS:
      case HiveParser.TOK_SHOW_TBLPROPERTIES:
      case HiveParser.TOK_SHOW_TRANSACTIONS:
      case HiveParser.TOK_SWITCHDATABASE:
      case HiveParser.TOK_TRUNCATETABLE:
      case HiveParser.TOK_UNLOCKDB:
      case HiveParser.TOK_UNLOCKTABLE:
        return new DDLSemanticAnalyzer(conf);
      // Every other statement, including TOK_QUERY and the create, drop and function codes not
      // listed above, goes to an HBase analyzer.
      default:
          // An unset connection method defaults to the file method and is written back into conf.
          // It then stays set for later calls sharing this HiveConf, and the equals below never
          // sees null.
          if (conf.get(HareQLConfiguration.CONNECTIONMETHOD) == null) {
              conf.set(HareQLConfiguration.CONNECTIONMETHOD, HareQLConfiguration.CONNECTIONMETHOD_FILE);
          }
          // Only the memory method selects V4; the file method or any other value selects V3. For
          // example, an unset value becomes the file method, so V3 is returned.
          if (conf.get(HareQLConfiguration.CONNECTIONMETHOD).equals(HareQLConfiguration.CONNECTIONMETHOD_MEMORY)) {
              return new HareHBaseSemanticAnalyzerV4(conf, columnFamilyMapping, queryBlock, metaDataAdapter, hbaseMetaCheck, metaDataMap);
          } else {
              return new HareHBaseSemanticAnalyzerV3(conf, columnFamilyMapping, queryBlock, metaDataAdapter, hbaseMetaCheck, metaDataMap);
          }
      }
    }
  }

  private static void setCommandType(HiveOperation commandType) {
	    // With no session attached to the current thread, nothing is recorded and get carries on
	    // without error.
	    if(SessionState.get() != null){
	        SessionState.get().setCommandType(commandType);
	    }
  }
  private HareSemanticAnalyzerFactory() {
  }
}
