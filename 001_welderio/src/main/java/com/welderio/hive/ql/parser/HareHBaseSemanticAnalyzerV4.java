/*
 * Runs the shared analysis steps and keeps the rows in memory instead of writing files. It
 * overrides collectResults so that it also gathers each client's RPC results into one list, in
 * criteria order. That list is stored on the last client built, and getResultData copies from that
 * client, so getResultData works only after analyzeInternal has run. The coprocessorClient field
 * links these steps, because createClient overwrites it with every new client.
 */
package com.welderio.hive.ql.parser;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.metastore.bean.DataType;
import com.welderio.hive.ql.client.AbstractHBaseCoprocessorClient;
import com.welderio.hive.ql.client.HBaseCoprocessorClientV2;
import com.welderio.hive.ql.client.HBaseUtil;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.optimizer.ScanOptimzer.ScanOptimizationProp;
import com.welderio.hive.ql.plan.QueryBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class HareHBaseSemanticAnalyzerV4 extends AbstractBaseSemanticAnalyzer {

	private final static Log logger = LogFactory
			.getLog(HareHBaseSemanticAnalyzerV4.class);

	/**
	 * Always the most recently created client; after collectResults it is the one holding the
	 * merged results.
	 */
	private HBaseCoprocessorClientV2 coprocessorClient = null;

	/**
	 * This constructor leaves queryBlock, the column family mapping, the adapter and metaDataMap
	 * unset.
	 */
	public HareHBaseSemanticAnalyzerV4(HiveConf conf) throws SemanticException {
		super(conf);
	}

	public HareHBaseSemanticAnalyzerV4(HiveConf conf,
			ColumnFamilyMappingBean columnFamilyMapping, QueryBlock queryBlock,
			MetaDataAdapter metaDataAdapter, boolean hbaseMetaCheck,
			Map<String, Map<String, Map<String, String>>> metaDataMap) throws SemanticException {
		super(conf, columnFamilyMapping, queryBlock, metaDataAdapter,
				hbaseMetaCheck, metaDataMap);
	}

	@Override
	public void analyzeInternal(ASTNode tree) {
		initConfiguration();
		runPlan();
		optimizeScans();
		collectResults();
	}

	/**
	 * Fills objList from the last client's results, which collectResults replaced with the merged
	 * list from all clients.
	 */
	public void getResultData(List objList) {
		this.coprocessorClient.getResultData(objList);
	}

	@Override
	protected AbstractHBaseCoprocessorClient createClient(int i,
			CriteriaBean criteria, ScanOptimizationProp scanOpt) {

		// The index is not used, and unlike V3 the client gets the Hive conf rather than
		// hbaseConf.
		coprocessorClient = new HBaseCoprocessorClientV2(conf, metaDataAdapter, criteria,
				ctx.getCmd(), hbaseMetaCheck, this.metaDataMap, scanOpt);
		return coprocessorClient;
	}

	@Override
	protected List<String> readColumnHeads(Thread client) {
		// The cast holds because createClient only ever builds HBaseCoprocessorClientV2.
		return ((HBaseCoprocessorClientV2) client).getColumnHeads();
	}

	@Override
	protected void collectResults() {

		try {
			// Accumulates the RPC results of every client across the loop.
			List list = new ArrayList();
			AbstractHBaseCoprocessorClient client = null;
			int i = 0;
			// Start to run each CriteriaBean.
			List<CriteriaBean> criteriaList = planExecutor.getCriteriaList();
			columnTypes = new HashMap<String, String>();
			for (CriteriaBean criteria : criteriaList) {

				// This repeats the base class metadata merge because the whole method is
				// overridden here.
				if (hbaseMetaCheck
						&& HBaseUtil.checkHBaseMetaExist(conf, criteria
								.getTableName().get(0).getTableName())) {
					Map<String, Map<String, String>> hbaseMetaData = HBaseUtil
							.getHBaseMeta(hbaseConf, criteria.getTableName()
									.get(0).getTableName());
					Map<String, Map<String, Map<String, String>>> metaDataType = new HashMap<String, Map<String, Map<String, String>>>();
					metaDataType.put(criteria.getTableName().get(0)
							.getTableName(), hbaseMetaData);
					criteria.setMetaDataType(metaDataType);

					Iterator<Entry<String, Map<String, String>>> entryMetaDataType = hbaseMetaData
							.entrySet().iterator();

					while (entryMetaDataType.hasNext()) {
						Entry<String, Map<String, String>> tmpEntry = entryMetaDataType
								.next();
						Map<String, String> columnMap = tmpEntry.getValue();
						Set<Entry<String, String>> columnEntries = columnMap
								.entrySet();
						for (Entry<String, String> entry : columnEntries) {
							String key = entry.getKey();
							String value = entry.getValue();
							value = DataType.getSerdeType(value);
							columnTypes.put(key, value);
						}
					}
				}

				logger.debug(criteria.toString());
				ScanOptimizationProp scanOpt = scanOptimizations.get(i);
				AbstractHBaseCoprocessorClient currentClient = createClient(i, criteria, scanOpt);
				currentClient.start();
				currentClient.join();
				if (null != currentClient.errorReport) {
					throw currentClient.errorReport;
				}
				// Reads coprocessorClient, which createClient just set to currentClient.
				list.addAll(coprocessorClient.getRpcResults());
				// The column heads are read from the first client.
				if (i == 0) {
					client = currentClient;
				}
				i++;
			}

			// Example: clients for two criteria returning [r1, r2] and [r3] leave [r1, r2, r3] on
			// the second client, which coprocessorClient still references.
			coprocessorClient.setRpcResults(list);

			if (null == metaDataMap) {
				resultColumns = this.readColumnHeads(client);
			} else {
				resultColumns = new ArrayList<String>();
				for (Entry<String, Map<String, Map<String, String>>> entry : metaDataMap
						.entrySet()) {
					Iterator<Entry<String, Map<String, String>>> tmpEntry = entry
							.getValue().entrySet().iterator();
					while (tmpEntry.hasNext()) {
						Entry<String, Map<String, String>> meta = tmpEntry
								.next();
						Set<Entry<String, String>> entrySet = meta.getValue()
								.entrySet();
						for (Entry<String, String> columnNames : entrySet) {
							resultColumns.add(columnNames.getKey());
						}
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
