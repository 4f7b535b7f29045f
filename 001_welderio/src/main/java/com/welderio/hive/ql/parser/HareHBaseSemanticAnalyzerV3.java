/*
 * Runs the shared analysis steps and writes query results to files for a Hive FetchTask to read.
 * setupTempDir runs before collectResults because createClient hands each client the output path
 * and temp directory that setupTempDir sets. Client i writes under queryTempDir +
 * "/result/mr10000" + i, inside the directory the FetchTask reads. configureFetchTask then
 * declares every result column as string, and any failure is reported as a SemanticException.
 */
package com.welderio.hive.ql.parser;

import com.welderio.HareQLConfiguration;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.client.AbstractHBaseCoprocessorClient;
import com.welderio.hive.ql.client.HBaseCoprocessorClientV1;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.optimizer.ScanOptimzer.ScanOptimizationProp;
import com.welderio.hive.ql.plan.QueryBlock;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.exec.FetchTask;
import org.apache.hadoop.hive.ql.exec.TaskFactory;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.QB;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.plan.FetchWork;
import org.apache.hadoop.hive.ql.plan.LoadFileDesc;
import org.apache.hadoop.hive.ql.plan.PlanUtils;
import org.apache.hadoop.hive.ql.plan.TableDesc;

public class HareHBaseSemanticAnalyzerV3 extends AbstractBaseSemanticAnalyzer {

	private final static Log logger = LogFactory
			.getLog(HareHBaseSemanticAnalyzerV3.class);
	private final static String resultSuffix = "/result";

	protected List<LoadFileDesc> loadFileDescs;

	/**
	 * Empty until setupTempDir runs; getTargetTempDir and the fetch task both build on it.
	 */
	private String queryTempDir = "";

	private String mrOutputPath = "";

	public HareHBaseSemanticAnalyzerV3(HiveConf conf,
			ColumnFamilyMappingBean columnFamilyMapping, QueryBlock queryBlock,
			MetaDataAdapter metaDataAdapter, boolean hbaseMetaCheck,
			Map<String, Map<String, Map<String, String>>> metaDataMap) throws SemanticException {
		super(conf, columnFamilyMapping, queryBlock, metaDataAdapter,
				hbaseMetaCheck, metaDataMap);
		loadFileDescs = new ArrayList<LoadFileDesc>();
	}

	@Override
	public void analyzeInternal(ASTNode tree) throws SemanticException {
		try {
			initConfiguration();
			runPlan();
			optimizeScans();
			setupTempDir();
			collectResults();
			configureFetchTask();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SemanticException("Exception:", e);
		}
	}

	@Override
	protected AbstractHBaseCoprocessorClient createClient(int i,
			CriteriaBean criteria, ScanOptimizationProp scanOpt) {
		// Example: with mrOutputPath /q/result/mr10000, client 0 writes /q/result/mr100000 and
		// client 1 writes /q/result/mr100001.
		return new HBaseCoprocessorClientV1(this.mrOutputPath+i,this.queryTempDir,
				hbaseConf, metaDataAdapter, criteria, ctx.getCmd(),
				hbaseMetaCheck, this.metaDataMap, scanOpt);
	}

	private void setupTempDir() {
		try {
			String loginName = System.getProperty("user.name");
			String timeMillis = System.currentTimeMillis() + "";
			String result = "";
			String tempPath = "";
			String hadoopNameServer = conf.get("fs.default.name");

			// A configured temp path is used as is; otherwise the directory is a per-user one
			// under fs.default.name, named after the current time in milliseconds.
			if (conf.get(HareQLConfiguration.QUERYTEMPFILEPATH) != null) {
				tempPath = conf.get(HareQLConfiguration.QUERYTEMPFILEPATH);
				result = tempPath + resultSuffix;
				this.queryTempDir = tempPath;
			} else {
				result = hadoopNameServer + "/tmp/hive-" + loginName + "/hive_"
						+ timeMillis + resultSuffix;
				this.queryTempDir = hadoopNameServer + "/tmp/hive-" + loginName
						+ "/hive_" + timeMillis;
			}
			// The result directory is created up front so the FetchTask target exists; the files an
			// earlier query left in a configured one are removed first, as the FetchTask reads them all.
			FileSystem fs = FileSystem.get(URI.create(result), hbaseConf);
			fs.delete(new Path(result), true);
			fs.mkdirs(new Path(result));

			// Set after the directory exists, so every client output lands inside the fetch
			// directory.
			this.mrOutputPath = this.queryTempDir+resultSuffix+"/mr10000";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void configureFetchTask() {

		LoadFileDesc loadFileDesc = new LoadFileDesc();
		String str_col = "";
		String str_colType = "";

		// Seeds a lone comma so that substring(1) below yields an empty list instead of throwing
		// on an empty string.
		if (resultColumns.size() == 0) {
			str_col = ",";
			str_colType = ",";
		}

		// Each entry is prefixed with a comma and the first comma is stripped later: columns [a,
		// b] give "a,b" and types "string,string".
		for (int index = 0; index < resultColumns.size(); index++) {
			if (index < resultColumns.size()) {
				str_col += "," + resultColumns.get(index);
			} else {
				str_col += "," + " ";
			}
			str_colType += "," + "string";
		}

		loadFileDesc.setColumns(str_col.substring(1, str_col.length()));
		loadFileDesc.setColumnTypes(str_colType.substring(1, str_colType.length()).toLowerCase());
		loadFileDesc.setTargetDir(new Path(queryTempDir + resultSuffix));
		loadFileDescs.add(loadFileDesc);

		TableDesc resultTab = PlanUtils.getDefaultQueryOutputTableDesc(
				loadFileDescs.get(0).getColumns(), loadFileDescs.get(0)
						.getColumnTypes(),
				HiveConf.getVar(conf, HiveConf.ConfVars.HIVEQUERYRESULTFILEFORMAT));
		// The fetch limit is taken from a newly built QB, not from the parsed query.
		QB qb = new QB(null, null, false);

		FetchTask fetchTask = (FetchTask) TaskFactory.get(new FetchWork(
				loadFileDescs.get(0).getTargetDir(), resultTab, qb
						.getParseInfo().getOuterQueryLimit()), this.conf);

		setFetchTask(fetchTask);
	}

	/**
	 * Returns the directory the fetch task reads; before setupTempDir runs this is just "/result".
	 */
	public String getTargetTempDir() {
		return this.queryTempDir + resultSuffix;
	}

	@Override
	protected List<String> readColumnHeads(Thread client) {
		return ((HBaseCoprocessorClientV1) client).getColumnHeads();
	}
	
}
