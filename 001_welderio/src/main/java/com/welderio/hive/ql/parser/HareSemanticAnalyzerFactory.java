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
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.plan.HiveOperation;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 * Chooses the analyzer for a parsed statement from its root token type and records the matching
 * HiveOperation in the session.
 */
public final class HareSemanticAnalyzerFactory {
  /**
   * Keys are token type numbers of the Hive parser in use; they must match that parser's token
   * constants or commands will be misrouted.
   */
  static HashMap<Integer, HiveOperation> operationsByCode = new HashMap<Integer, HiveOperation>();
  /**
   * Each entry pairs the table-level and partition-level operation; this map is filled but not
   * read in this class.
   */
  static HashMap<Integer, HiveOperation[]> alterOperationsByCode = new HashMap<Integer, HiveOperation[]>();

  static {
    operationsByCode.put(665, HiveOperation.EXPLAIN);

    operationsByCode.put(712, HiveOperation.LOAD);

    operationsByCode.put(667, HiveOperation.EXPORT);
    operationsByCode.put(693, HiveOperation.IMPORT);

    operationsByCode.put(625, HiveOperation.CREATEDATABASE);
    operationsByCode.put(654, HiveOperation.DROPDATABASE);
    operationsByCode.put(821, HiveOperation.SWITCHDATABASE);
    operationsByCode.put(631, HiveOperation.CREATETABLE);
    operationsByCode.put(868, HiveOperation.TRUNCATETABLE);
    operationsByCode.put(659, HiveOperation.DROPTABLE);
    operationsByCode.put(648, HiveOperation.DESCTABLE);
    operationsByCode.put(647, HiveOperation.DESCFUNCTION);
    operationsByCode.put(718, HiveOperation.MSCK);

    operationsByCode.put(586, HiveOperation.ALTERTABLE_ADDCOLS);
    operationsByCode.put(602, HiveOperation.ALTERTABLE_REPLACECOLS);
    operationsByCode.put(600, HiveOperation.ALTERTABLE_RENAMECOL);
    operationsByCode.put(599, HiveOperation.ALTERTABLE_RENAME);
    operationsByCode.put(591, HiveOperation.ALTERTABLE_DROPPARTS);
    operationsByCode.put(587, HiveOperation.ALTERTABLE_ADDPARTS);
    operationsByCode.put(606, HiveOperation.ALTERTABLE_TOUCH);
    operationsByCode.put(588, HiveOperation.ALTERTABLE_ARCHIVE);
    operationsByCode.put(607, HiveOperation.ALTERTABLE_UNARCHIVE);
    operationsByCode.put(597, HiveOperation.ALTERTABLE_PROPERTIES);
    operationsByCode.put(660, HiveOperation.ALTERTABLE_PROPERTIES);

    operationsByCode.put(788, HiveOperation.SHOWDATABASES);
    operationsByCode.put(794, HiveOperation.SHOWTABLES);
    operationsByCode.put(787, HiveOperation.SHOWCOLUMNS);
    operationsByCode.put(802, HiveOperation.SHOW_TABLESTATUS);
    operationsByCode.put(803, HiveOperation.SHOW_TBLPROPERTIES);
    operationsByCode.put(796, HiveOperation.SHOW_CREATETABLE);
    operationsByCode.put(790, HiveOperation.SHOWFUNCTIONS);
    operationsByCode.put(791, HiveOperation.SHOWINDEXES);
    operationsByCode.put(793, HiveOperation.SHOWPARTITIONS);
    operationsByCode.put(792, HiveOperation.SHOWLOCKS);
    operationsByCode.put(789, HiveOperation.SHOWLOCKS);

    operationsByCode.put(626, HiveOperation.CREATEFUNCTION);
    operationsByCode.put(655, HiveOperation.DROPFUNCTION);

    operationsByCode.put(629, HiveOperation.CREATEMACRO);
    operationsByCode.put(657, HiveOperation.DROPMACRO);

    operationsByCode.put(632, HiveOperation.CREATEVIEW);
    operationsByCode.put(661, HiveOperation.DROPVIEW);

    operationsByCode.put(627, HiveOperation.CREATEINDEX);
    operationsByCode.put(656, HiveOperation.DROPINDEX);
    operationsByCode.put(585, HiveOperation.ALTERINDEX_REBUILD);
    operationsByCode.put(584, HiveOperation.ALTERINDEX_PROPS);
    operationsByCode.put(612, HiveOperation.ALTERVIEW_PROPERTIES);
    operationsByCode.put(662, HiveOperation.ALTERVIEW_PROPERTIES);
    operationsByCode.put(609, HiveOperation.ALTERTABLE_ADDPARTS);
    operationsByCode.put(611, HiveOperation.ALTERTABLE_DROPPARTS);

    operationsByCode.put(767, HiveOperation.QUERY);

    operationsByCode.put(715, HiveOperation.LOCKTABLE);
    operationsByCode.put(873, HiveOperation.UNLOCKTABLE);
    operationsByCode.put(714, HiveOperation.LOCKDB);
    operationsByCode.put(872, HiveOperation.UNLOCKDB);

    operationsByCode.put(630, HiveOperation.CREATEROLE);
    operationsByCode.put(658, HiveOperation.DROPROLE);
    operationsByCode.put(677, HiveOperation.GRANT_PRIVILEGE);
    operationsByCode.put(775, HiveOperation.REVOKE_PRIVILEGE);
    operationsByCode.put(797, HiveOperation.SHOW_GRANT);
    operationsByCode.put(678, HiveOperation.GRANT_ROLE);
    operationsByCode.put(776, HiveOperation.REVOKE_ROLE);
    operationsByCode.put(798, HiveOperation.SHOW_ROLES);
    operationsByCode.put(801, HiveOperation.SHOW_ROLES);
    operationsByCode.put(800, HiveOperation.SHOW_ROLE_PRINCIPALS);
    operationsByCode.put(799, HiveOperation.SHOW_ROLE_GRANT);

    operationsByCode.put(583, HiveOperation.ALTERDATABASE);
    operationsByCode.put(582, HiveOperation.ALTERDATABASE_OWNER);
    operationsByCode.put(646, HiveOperation.DESCDATABASE);
    operationsByCode.put(605, HiveOperation.ALTERTABLE_SKEWED);

    operationsByCode.put(614, HiveOperation.ANALYZE_TABLE);
    operationsByCode.put(613, HiveOperation.ALTERVIEW_RENAME);
    operationsByCode.put(595, HiveOperation.ALTERTABLE_PARTCOLTYPE);

    operationsByCode.put(795, HiveOperation.SHOW_COMPACTIONS);
    operationsByCode.put(804, HiveOperation.SHOW_TRANSACTIONS);

    alterOperationsByCode.put(598, new HiveOperation[]{HiveOperation.ALTERTABLE_PROTECTMODE,
        HiveOperation.ALTERPARTITION_PROTECTMODE});

    alterOperationsByCode.put(592, new HiveOperation[]{HiveOperation.ALTERTABLE_FILEFORMAT,
        HiveOperation.ALTERPARTITION_FILEFORMAT});

    alterOperationsByCode.put(593, new HiveOperation[]{HiveOperation.ALTERTABLE_LOCATION,
        HiveOperation.ALTERPARTITION_LOCATION});

    alterOperationsByCode.put(594, new HiveOperation[]{HiveOperation.ALTERTABLE_MERGEFILES,
        HiveOperation.ALTERPARTITION_MERGEFILES});

    alterOperationsByCode.put(604, new HiveOperation[]{HiveOperation.ALTERTABLE_SERIALIZER,
        HiveOperation.ALTERPARTITION_SERIALIZER});

    alterOperationsByCode.put(603, new HiveOperation[]{HiveOperation.ALTERTABLE_SERDEPROPERTIES,
        HiveOperation.ALTERPARTITION_SERDEPROPERTIES});

    // No table-level operation exists for this code, so index 0 is null.
    alterOperationsByCode.put(601, new HiveOperation[]{null, HiveOperation.ALTERTABLE_RENAMEPART});

    alterOperationsByCode.put(624, new HiveOperation[]{HiveOperation.ALTERTABLE_COMPACT,
        HiveOperation.ALTERTABLE_COMPACT});

    alterOperationsByCode.put(608, new HiveOperation[]{HiveOperation.ALTERTBLPART_SKEWED_LOCATION,
        HiveOperation.ALTERTBLPART_SKEWED_LOCATION});

    alterOperationsByCode.put(830, new HiveOperation[] {HiveOperation.ALTERTABLE_BUCKETNUM,
    		HiveOperation.ALTERPARTITION_BUCKETNUM});

    alterOperationsByCode.put(590, new HiveOperation[]{HiveOperation.ALTERTABLE_CLUSTER_SORT,
        HiveOperation.ALTERTABLE_CLUSTER_SORT});

  }

  public static BaseSemanticAnalyzer get(HiveConf conf, ASTNode tree, ColumnFamilyMappingBean columnFamilyMapping,
		  QueryBlock queryBlock, MetaDataAdapter metaDataAdapter, boolean hive_bucket_pruning_flag,
		  Map<String, Map<String, Map<String, String>>> planCommonGetColNames) throws SemanticException {
    if(tree.getToken() == null) {
      throw new RuntimeException("Empty Syntax Tree");
    } else {
      // Codes not in the map record a null command type.
      setCommandType2(operationsByCode.get(Integer.valueOf(tree.getToken().getType())));
      switch(tree.getToken().getType()) {
      case 582:
      case 583:
      case 584:
      case 585:
      case 586:
      case 587:
      case 588:
      case 590:
      case 591:
      case 595:
      case 597:
      case 599:
      case 600:
      case 602:
      case 603:
      case 604:
      case 605:
      case 606:
      case 607:
      case 609:
      case 611:
      case 612:
      case 613:
      case 625:
      case 627:
      case 630:
      case 646:
      case 647:
      case 648:
      case 654:
      case 656:
      case 658:
      case 659:
      case 660:
      case 661:
      case 662:
      // 664 goes to DDL but has no entry in operationsByCode, so the session command type is set
      // to null for it.
      case 664:
      case 665:
      case 667:
      case 677:
      case 678:
      case 693:
      case 712:
      case 714:
      case 715:
      case 718:
      case 775:
      case 776:
      case 787:
      case 788:
      case 789:
      case 790:
      case 791:
      case 792:
      case 793:
      case 794:
      case 795:
      case 796:
      case 797:
      case 798:
      case 799:
      case 800:
      case 801:
      case 802:
      case 803:
      case 804:
      case 821:
      case 868:
      case 872:
      case 873:
        return new DDLSemanticAnalyzer(conf);
      // Every other statement, including 767 (QUERY) and the create, drop and function codes not
      // listed above, goes to an HBase analyzer.
      default:
          // Defaults the connection method to file in the shared conf, so the value persists for
          // later calls.
          if (conf.get(HareQLConfiguration.CONNECTIONMETHOD) == null) {
              conf.set(HareQLConfiguration.CONNECTIONMETHOD, HareQLConfiguration.CONNECTIONMETHOD_FILE);
          }
          // Only the memory method selects V4; any other value, including the default, gets V3.
          if (conf.get(HareQLConfiguration.CONNECTIONMETHOD).equals(HareQLConfiguration.CONNECTIONMETHOD_MEMORY)) {
              return new HareHBaseSemanticAnalyzerV4(conf, columnFamilyMapping, queryBlock, metaDataAdapter, hive_bucket_pruning_flag, planCommonGetColNames);
          } else {
              return new HareHBaseSemanticAnalyzerV3(conf, columnFamilyMapping, queryBlock, metaDataAdapter, hive_bucket_pruning_flag, planCommonGetColNames);
          }
      }
    }
  }

  private static void setCommandType2(HiveOperation commandType) {
	    // Command type is stored only when a session exists on this thread.
	    if(SessionState.get() != null){
	        SessionState.get().setCommandType(commandType);
	    }
  }
  private HareSemanticAnalyzerFactory() {
  }
}
