/*
 * Runs a query through HBase coprocessors in two passes. The constructor writes the prepared
 * criteria to criteria.xml under tempDir. executeQuery has every region scan its part of the
 * optimizer's row range with ScanQueryCall and collects the strings they return. It hands those
 * strings, with queryId, to a ColumnHeaderCall over the row key range chosen by RandomRowKeyRange,
 * and each region of that pass returns the path of an XML file of column heads. The decoded heads,
 * minus the order-by tail and with alias tags restored, become columnHeads.
 */
package com.welderio.hive.ql.client;

import com.welderio.HareQLConfiguration;
import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.ResultBean;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLProtocol;
import com.welderio.hbase.hive.coprocessor.BaseHiveQLRelayPoint;
import com.welderio.hive.ql.optimizer.ScanOptimzer;
import com.welderio.xml.coder.AbstractDecoder;
import com.welderio.xml.coder.AbstractEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;

public class HBaseCoprocessorClientV1 extends AbstractHBaseCoprocessorClient{
  private static final Log LOG = LogFactory.getLog(HBaseCoprocessorClientV1.class);

  private String queryId;
  private String tempDir;
  private String criteriaFileName;
  private ScanOptimzer.ScanOptimizationProp scanOptimization;

  public HBaseCoprocessorClientV1(String queryId,
      String tempDir, Configuration conf,
      MetaDataAdapter adapter,
      CriteriaBean criteria,
      String sql,
      boolean forceMetaData,
      Map<String, Map<String, Map<String, String>>> metaDataTypes,
      ScanOptimzer.ScanOptimizationProp scanOptimization) {
    // super has already resolved result columns, order-by positions and metadata types, so
    // uploadCriteria writes the resolved criteria.
    super(conf, adapter, criteria, sql, forceMetaData, metaDataTypes);
    this.queryId = queryId;
    this.tempDir = tempDir;
    this.criteriaFileName = "criteria.xml";
    this.scanOptimization = scanOptimization;
    uploadCriteria();
  }

  @Override
  public void executeQuery() {
    HTable htable = null;
    try {
      criteria.setExecuteSql(sql);
      String tableName = criteria.getTableName().get(0).getTableName();
      htable = new HTable(conf, tableName);

      Scan scan = new Scan();
      scan.setStartRow(scanOptimization.getStartRowKey());
      scan.setStopRow(scanOptimization.getEndRowKey());
      // The defaults of 50000 here and 100000 below apply only when the configuration key is
      // absent; a value that is not an integer throws NumberFormatException out of executeQuery.
      int pageSize = 50000;
      String pageSizeStr = conf.get(HareQLConfiguration.FIRSTRESULTBEANSPLITSIZE);
      if(pageSizeStr != null) {
        pageSize = Integer.parseInt(pageSizeStr);
      }
      ScanQueryCall call = new ScanQueryCall(scan, tempDir, criteriaFileName, pageSize, scanOptimization.getHbaseColumns());
      LOG.debug("Start execute coprocessor for query" + this.getName());
      // Null start and end keys send the call to every region of the table, and the result map
      // holds one entry per region, keyed by region name.
      Map<byte[], List<String>> resultMap = htable.coprocessorService(BaseHiveQLProtocol.HareCoprocessorService.class, null, null, call);
      LOG.debug("map size of result data: " + resultMap.size());
      LOG.debug("End execute coprocessor for query" + this.getName());

      // collect the values returned by every region into one list
      List<String> resultFileNames = new ArrayList<String>();
      for(Map.Entry<byte[], List<String>> entry  : resultMap.entrySet()) {
        for(String value : entry.getValue()) {
          resultFileNames.add(value);
        }
      }

      // The second pass covers only the regions spanning rowkeyRange's start and end keys, and
      // each of them gets the full list of first-pass strings.
      RandomRowKeyRange rowkeyRange = new RandomRowKeyRange(conf, tableName);
      rowkeyRange.executeRowKeyRange();

      LOG.debug("Start execute coprocessor for adapter" + this.getName());
      String relayStationClassName = BaseHiveQLRelayPoint.class.getName();
      String className = conf.get(HareQLConfiguration.RELAYSTATIONVERSION);
      if(className != null) {
        relayStationClassName = className;
      }
      int inheritPageSize = 100000;
      String inheritPageSizeStr = conf.get(HareQLConfiguration.SECONDRESULTBEANSPLITSIZE);
      if(inheritPageSizeStr != null) {
        inheritPageSize = Integer.parseInt(inheritPageSizeStr);
      }
      Map<byte[], String> relayStationMap = htable.coprocessorService(BaseHiveQLProtocol.HareCoprocessorService.class,
                                                                                 rowkeyRange.getStartKey(),
                                                                                 rowkeyRange.getEndKey(),
                                                                                 new ColumnHeaderCall(inheritPageSize,
                                                                                                      relayStationClassName,
                                                                                                      queryId,
                                                                                                      resultFileNames));
      LOG.debug("End execute coprocessor for adapter" + this.getName());

      List<ColumnBean> replaceColumnHeads = null;
      // Each region's file is decoded by a decoder class chosen by name at runtime, but every
      // decode overwrites replaceColumnHeads, so only the heads from the last entry iterated are
      // kept.
      for(Map.Entry<byte[], String> relayStationResult : relayStationMap.entrySet()) {
        AbstractDecoder decoder = (AbstractDecoder) Class.forName(AbstractDecoder.useDecodeStrategy()).newInstance();
        decoder.setConfig(conf);
        decoder.setFilePath(relayStationResult.getValue());
        replaceColumnHeads = (List<ColumnBean>) decoder.fromXML();
      }

      //set alias name
      ResultBean resultBean = new ResultBean();
      List<ColumnBean> finalColumnHeads = new ArrayList<ColumnBean>();
      // The last entries, as many as there are order-by columns, are cut: with 5 heads and 2
      // order-by columns, only indexes 0 to 2 are kept. Alias tags are undone, e.g.
      // "HARECFSTARTTAGcfHARECFENDTAGq" becomes "cf:q".
      for(int i = 0 ; i < replaceColumnHeads.size() - criteria.getOrderByColumns().size(); i++) {
        ColumnBean columnBean = replaceColumnHeads.get(i);
        if(columnBean != null && columnBean.getAliasName() != null) {
          String aliasName = columnBean.getAliasName().replace("HARECFSTARTTAG", "").replace("HARECFENDTAG", ":");
          columnBean.setAliasName(aliasName);
        }
        finalColumnHeads.add(columnBean);
      }
      resultBean.setResultHeads(finalColumnHeads);

      populateColumnHeads(resultBean);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } finally {
      // The table is closed on success and on failure; an exception from close is thrown in place
      // of any exception already propagating.
      try {
        if (htable != null) {
          htable.close();
        }
      } catch (Throwable e) {
        throw sneakyThrow(e);
      }
    }

  }

  @Override
  public List<String> getColumnHeads() {

    return columnHeads;
  }

  /**
   * The encoder class is named by AbstractEncoder.useEncodeStrategy() and created by reflection;
   * any failure is logged and rethrown as RuntimeException, so the constructor fails.
   */
  private void uploadCriteria() {
    try{
      String fileName = tempDir + "/" + criteriaFileName;
      LOG.info("Upload File into " + fileName);

      AbstractEncoder encoder = (AbstractEncoder) Class.forName(AbstractEncoder.useEncodeStrategy()).newInstance();
      encoder.setConfig(conf);
      encoder.setFilePath(fileName);
      encoder.toXML(criteria);
    } catch(Exception e) {
      LOG.error("" , e);
      throw new RuntimeException(e);
    }
  }

  // rethrows the throwable unchanged, also when it is a checked exception
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
