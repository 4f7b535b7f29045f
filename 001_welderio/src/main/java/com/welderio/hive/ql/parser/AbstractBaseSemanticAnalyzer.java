/*
 * Turns a parsed query into HBase coprocessor scans and records the column names of their output.
 * Subclasses call the steps in a fixed order. initConfiguration builds hbaseConf, and runPlan
 * executes the query block into a PlanExecutor whose criteria list the later steps share.
 * optimizeScans derives scan properties for the criteria, and collectResults runs one client
 * thread per criteria and fills resultColumns. createClient and readColumnHeads are the subclass
 * hooks, and getResultSchema reports resultColumns with every column typed as string.
 */
package com.welderio.hive.ql.parser;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.metastore.bean.DataType;
import com.welderio.hive.ql.client.AbstractHBaseCoprocessorClient;
import com.welderio.hive.ql.client.HBaseUtil;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.optimizer.IndexOptimizer;
import com.welderio.hive.ql.optimizer.ScanOptimzer;
import com.welderio.hive.ql.optimizer.ScanOptimzer.ScanOptimizationProp;
import com.welderio.hive.ql.plan.PlanExecutor;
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
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.security.UserGroupInformation;

public abstract class AbstractBaseSemanticAnalyzer extends BaseSemanticAnalyzer {

	private final static Log logger = LogFactory
			.getLog(AbstractBaseSemanticAnalyzer.class);

	/**
	 * Built by initConfiguration; runPlan, optimizeScans and collectResults all read it, so
	 * initConfiguration must run first.
	 */
	protected Configuration hbaseConf;

	/**
	 * Null until collectResults sets it, and getResultSchema iterates it.
	 */
	protected List<String> resultColumns;

	/**
	 * Maps column name to serde type and is rebuilt on each collectResults call; when two tables
	 * share a column name, the one read last wins.
	 */
	protected Map<String, String> columnTypes = new HashMap<String, String>();

	protected QueryBlock queryBlock;

	protected MetaDataAdapter metaDataAdapter;

	protected ColumnFamilyMappingBean columnFamilyMapping;

	/**
	 * When true, collectResults loads HBase metadata for the first table of each criteria, if that
	 * metadata exists, and attaches it to the criteria.
	 */
	protected boolean hbaseMetaCheck;

	protected PlanExecutor planExecutor;

	/**
	 * When non-null, the keys of its innermost maps become the result columns instead of the first
	 * client's column heads.
	 */
	protected Map<String, Map<String, Map<String, String>>> metaDataMap;

	/**
	 * Set by optimizeScans; entry i goes to the client for criteria i, so it must hold at least as
	 * many entries as the criteria list.
	 */
	protected List<ScanOptimizationProp> scanOptimizations;

	public AbstractBaseSemanticAnalyzer(HiveConf conf) throws SemanticException {
		super(conf);
	}

	public AbstractBaseSemanticAnalyzer(
			HiveConf conf,
			ColumnFamilyMappingBean columnFamilyMapping,
			QueryBlock queryBlock,
			MetaDataAdapter metaDataAdapter,
			boolean hbaseMetaCheck,
			Map<String, Map<String, Map<String, String>>> metaDataMap) throws SemanticException {
		super(conf);
		this.queryBlock = queryBlock;
		this.columnFamilyMapping = columnFamilyMapping;
		this.metaDataAdapter = metaDataAdapter;
		this.hbaseMetaCheck = hbaseMetaCheck;
		this.metaDataMap = metaDataMap;
	}

	// The main entry point of the semantic analyzer.
	public abstract void analyzeInternal(ASTNode ast) throws SemanticException;

	/**
	 * Builds one FieldSchema per result column, each typed string with the fixed comment text; it
	 * can run only after collectResults has set resultColumns.
	 */
	@Override
	public List<FieldSchema> getResultSchema() {
		List<FieldSchema> lts = new ArrayList<FieldSchema>();
		for (String str : resultColumns) {
			logger.debug("**** getResultSchema : " + str);
			lts.add(new FieldSchema(str, "string", "comment"));
		}
		return lts;
	}

	protected void initConfiguration() {
		hbaseConf = HBaseConfiguration.create();

		// Copies every Hive property over the HBase defaults, so a key set in both takes the Hive
		// value.
		for (Map.Entry<Object, Object> entry : conf.getAllProperties()
				.entrySet()) {
			hbaseConf.set(entry.getKey().toString(), entry.getValue().toString());
		}

		// Also sets the configuration that UserGroupInformation uses for login.
		UserGroupInformation.setConfiguration(hbaseConf);
	}

	/**
	 * Executes the query block into criteria beans kept on planExecutor; any failure is rethrown
	 * unchecked.
	 */
	protected void runPlan() {
		try {
			planExecutor = new PlanExecutor(super.db, hbaseConf,
					columnFamilyMapping);
			planExecutor.execute(queryBlock);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected void optimizeScans() {

		try {
			// The index optimizer runs only when solr.index.zookeeper.hosts is set to a non-empty
			// value, and it works on the same criteria list the scan optimizer reads next.
			if (null != hbaseConf.get("solr.index.zookeeper.hosts")
					&& !"".equals(hbaseConf.get("solr.index.zookeeper.hosts"))) {
				IndexOptimizer optIndex = new IndexOptimizer(
						planExecutor.getCriteriaList(), hbaseConf);
				optIndex.execute();
			}

			// Derives the scan properties from the criteria list and the command text.
			ScanOptimzer optScan = new ScanOptimzer(
					planExecutor.getCriteriaList(), ctx.getCmd());
			this.scanOptimizations = optScan.execute();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hook that builds the client thread for the criteria at position index, with that criteria's
	 * scan properties.
	 */
	protected abstract AbstractHBaseCoprocessorClient createClient(int index,
			CriteriaBean criteria, ScanOptimizationProp prop);

	/**
	 * Hook that reads the column heads from a client that has finished running.
	 */
	protected abstract List<String> readColumnHeads(Thread client);

	protected void collectResults() {

		try {
			AbstractHBaseCoprocessorClient client = null;
			int i = 0;
			// Start to run each CriteriaBean.
			List<CriteriaBean> criteriaList = planExecutor.getCriteriaList();
			columnTypes = new HashMap<String, String>();
			for (CriteriaBean criteria : criteriaList) {

				// Metadata is looked up only for the first table name of the criteria. Its
				// column-to-type maps are attached to the criteria and merged into columnTypes,
				// with each type mapped through DataType.getSerdeType.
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
				// Calling join right after start runs the clients one at a time, in criteria
				// order, and lets the error check below see a finished client; the first failure
				// stops the loop.
				currentClient.start();
				currentClient.join();
				if (null != currentClient.errorReport) {
					throw currentClient.errorReport;
				}
				// The column heads are read from the first client.
				if (i == 0) {
					client = currentClient;
				}
				i++;
			}

			// Example: a metaDataMap of {t1:{cf:{a:int,b:string}}} yields the columns a and b in
			// the map's iteration order, and duplicate names across tables are kept.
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
