package com.welderio.hive.ql;

import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.delete.DeleteOperation;
import com.welderio.hive.ql.delete.DeleteSQLStatementParser;
import com.welderio.hive.ql.delete.DeleteStatementVisitor;
import com.welderio.hive.ql.dml.DMLColonHash;
import com.welderio.hive.ql.dml.meta.DeleteDMLMetaAdapter;
import com.welderio.hive.ql.dml.meta.InsertDMLMetaAdapater;
import com.welderio.hive.ql.dml.meta.UpdateDMLMetaAdapter;
import com.welderio.hive.ql.insert.InsertOperation;
import com.welderio.hive.ql.insert.InsertStatementVisitor;
import com.welderio.hive.ql.parser.ColumnFamilyAdapter;
import com.welderio.hive.ql.parser.ColumnFamilyMappingBean;
import com.welderio.hive.ql.parser.HareHBaseSemanticAnalyzerV4;
import com.welderio.hive.ql.parser.HareSemanticAnalyzerFactory;
import com.welderio.hive.ql.plan.QueryBlock;
import com.welderio.hive.ql.plan.adv.AdvanceParserImpl;
import com.welderio.hive.ql.plan.adv.RewriteExcutor;
import com.welderio.hive.ql.update.UpdateOperation;
import com.welderio.hive.ql.update.UpdateStatementVisitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hive.cli.CliSessionState;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.exec.FetchTask;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.AbstractSemanticAnalyzerHook;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.HiveSemanticAnalyzerHookContext;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseUtils;
import org.apache.hadoop.hive.ql.processors.CommandProcessorResponse;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 * The start: runs SQL statements ended by ';', read from standard input or given with -e, and prints
 * each statement's column headers and rows, OK, or the error. Settings come from hive-site.xml and
 * hbase-site.xml on the class path and from --hiveconf key=value.
 */
public class HareCliDriver {

	private final HiveConf conf;
	private final PrintStream out;

	public HareCliDriver(HiveConf conf, PrintStream out) {
		this.conf = conf;
		this.out = out;
		// Hive's Context and Driver expect a started session, so it is started before any
		// statement runs.
		SessionState.start(new CliSessionState(conf));
	}

	public static void main(String[] args) throws Exception {
		// HBase 0.98 and DataNucleus 3.2 refuse a Java version that does not read like 1.x
		System.setProperty("java.version", "1.8.0_392");
		HiveConf conf = new HiveConf(SessionState.class);
		// hbase-site.xml joins the same configuration, which runDML later hands to
		// HBaseConfiguration.create.
		conf.addResource("hbase-site.xml");
		String sql = null;
		for (int i = 0; i < args.length; i++) {
			if ("-e".equals(args[i])) {
				// The statement is the next argument, which ++i skips.
				sql = args[++i];
			} else if ("--hiveconf".equals(args[i])) {
				// Limit 2 keeps an '=' inside the value, so a=b=c sets a to b=c.
				String[] setting = args[++i].split("=", 2);
				conf.set(setting[0], setting[1]);
			}
		}
		if (sql == null) {
			StringBuilder text = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				text.append(line).append('\n');
			}
			sql = text.toString();
		}
		boolean failed = false;
		HareCliDriver driver = new HareCliDriver(conf, System.out);
		for (String statement : sql.split(";")) {
			// Every statement runs even after one fails; the exit status is 1 when any of them
			// failed.
			failed |= !driver.run(statement);
		}
		System.exit(failed ? 1 : 0);
	}

	/**
	 * Runs one statement and prints its result; returns false and prints the error when it fails.
	 */
	public boolean run(String statement) {
		// An empty piece, such as the one after the last ';', succeeds and prints nothing.
		String cmd = statement.trim();
		if (cmd.isEmpty()) {
			return true;
		}
		try {
			// The first word alone picks the route, in any case.
			String kind = cmd.split("\\s+", 2)[0].toUpperCase();
			if (kind.equals("INSERT") || kind.equals("UPDATE") || kind.equals("DELETE")) {
				runDML(kind, cmd);
				out.println("OK");
				return true;
			}
			Context ctx = new Context(conf);
			ctx.setCmd(cmd);
			ASTNode tree = ParseUtils.findRootNonNullToken(new ParseDriver().parse(cmd, ctx));
			// Non-queries go to Hive's driver, which also prints their rows and OK.
			if (tree.getToken().getType() != HiveParser.TOK_QUERY) {
				runHive(cmd, false);
				return true;
			}
			ColumnFamilyMappingBean columnFamilyMapping = ColumnFamilyAdapter.refineColumnFamily(cmd);
			MetaDataAdapter metaDataAdapter = new MetaDataAdapter(conf);
			AdvanceParserImpl advanceParser = new AdvanceParserImpl(columnFamilyMapping, metaDataAdapter);
			QueryBlock queryBlock = advanceParser.execute(tree);
			// Joins and subqueries take the rewriting route and skip the analyzer below.
			if (queryBlock.isHiveCondition()) {
				runRewritten(advanceParser, queryBlock, tree, cmd);
				return true;
			}
			BaseSemanticAnalyzer analyzer = HareSemanticAnalyzerFactory.get(conf, tree, columnFamilyMapping,
					queryBlock, metaDataAdapter, false, null);
			analyzer.analyze(tree, ctx);
			printHeads(analyzer.getResultSchema());
			List<Object> rows = new ArrayList<Object>();
			// This analyzer hands back all rows at once; the others fetch them in batches.
			if (analyzer instanceof HareHBaseSemanticAnalyzerV4) {
				((HareHBaseSemanticAnalyzerV4) analyzer).getResultData(rows);
				printRows(rows);
			} else {
				FetchTask fetchTask = analyzer.getFetchTask();
				fetchTask.initialize(conf, null, null);
				while (fetchTask.fetch(rows)) {
					printRows(rows);
					// The list is cleared so each batch prints only its own rows.
					rows.clear();
				}
			}
			ctx.clear();
			return true;
		} catch (Throwable e) {
			// The analyzers wrap the cause; its own message is the one to show
			while (e.getCause() != null) {
				e = e.getCause();
			}
			out.println("FAILED: " + e);
			return false;
		}
	}

	/**
	 * INSERT, UPDATE and DELETE, which Hive 0.13 cannot parse: the colons of family:qualifier names are
	 * hidden, Druid parses the statement, its visitor fills a CriteriaBean and the operation applies it.
	 */
	private void runDML(String kind, String cmd) {
		// Starts from the Hive settings, which include hbase-site.xml.
		Configuration hbaseConf = HBaseConfiguration.create(conf);
		DMLColonHash colonHash = new DMLColonHash();
		// The visitors get the same colonHash so they can restore the hidden colons.
		String sql = colonHash.parser(cmd);
		if (kind.equals("INSERT")) {
			InsertStatementVisitor visitor = new InsertStatementVisitor(colonHash);
			new SQLStatementParser(sql).parseStatement().accept(visitor);
			CriteriaBean criteria = visitor.getCriteriaBean();
			new InsertOperation(hbaseConf, new InsertDMLMetaAdapater(hbaseConf, criteria)).operation(criteria);
		} else if (kind.equals("UPDATE")) {
			UpdateStatementVisitor visitor = new UpdateStatementVisitor(colonHash);
			new SQLStatementParser(sql).parseStatement().accept(visitor);
			CriteriaBean criteria = visitor.getCriteriaBean();
			new UpdateOperation(hbaseConf, new UpdateDMLMetaAdapter(hbaseConf, criteria)).operation(criteria);
		} else {
			DeleteStatementVisitor visitor = new DeleteStatementVisitor(colonHash);
			new DeleteSQLStatementParser(sql).parseStatement().accept(visitor);
			CriteriaBean criteria = visitor.getCriteriaBean();
			new DeleteOperation(hbaseConf, new DeleteDMLMetaAdapter(hbaseConf, criteria)).operation(criteria);
		}
	}

	/**
	 * A join or subquery: its HBase tables are mapped to temporary external Hive tables, the tree is
	 * rewritten to use them and Hive runs the rewritten tree, handed to its driver by RewrittenTreeHook.
	 * The temporary tables are dropped afterwards, also when the query fails.
	 */
	private void runRewritten(AdvanceParserImpl advanceParser, QueryBlock queryBlock, ASTNode tree, String cmd)
			throws Exception {
		RewriteExcutor.RewriterContext context = advanceParser.executeASTNodeReWrite(queryBlock, conf);
		// The setting is saved so the user's hooks are back for later statements, also when the
		// query fails.
		String hooks = conf.getVar(HiveConf.ConfVars.SEMANTIC_ANALYZER_HOOK);
		try {
			// Set before the driver runs, since the hook reads it on this thread during that run.
			RewrittenTreeHook.tree.set(tree);
			conf.setVar(HiveConf.ConfVars.SEMANTIC_ANALYZER_HOOK, RewrittenTreeHook.class.getName());
			runHive(cmd, true);
		} finally {
			conf.setVar(HiveConf.ConfVars.SEMANTIC_ANALYZER_HOOK, hooks);
			// Removed so a later statement on this thread keeps its own parsed tree.
			RewrittenTreeHook.tree.remove();
			// This runs last, after the configuration is restored, and on failure too.
			advanceParser.dropTempExternalTable(context, conf);
		}
	}

	/**
	 * Hands Hive's driver the rewritten tree in place of the one it parsed from the text.
	 */
	public static class RewrittenTreeHook extends AbstractSemanticAnalyzerHook {
		static final ThreadLocal<ASTNode> tree = new ThreadLocal<ASTNode>();

		@Override
		public ASTNode preAnalyze(HiveSemanticAnalyzerHookContext context, ASTNode ast) {
			// With no tree set, Hive's own tree passes through unchanged.
			return tree.get() == null ? ast : tree.get();
		}
	}

	/**
	 * Statements other than queries (CREATE, DROP, DESCRIBE, SHOW ...) run through Hive's own driver.
	 */
	private void runHive(String cmd, boolean heads) throws Exception {
		// A new driver for each statement, closed in finally.
		Driver driver = new Driver(conf);
		try {
			CommandProcessorResponse response = driver.run(cmd);
			// Thrown with Hive's message so run prints it as FAILED.
			if (response.getResponseCode() != 0) {
				throw new Exception(response.getErrorMessage());
			}
			// Only rewritten queries print a header here; other Hive statements print none.
			if (heads) {
				printHeads(driver.getSchema().getFieldSchemas());
			}
			List<Object> rows = new ArrayList<Object>();
			while (driver.getResults(rows)) {
				printRows(rows);
				rows.clear();
			}
			out.println("OK");
		} finally {
			driver.close();
		}
	}

	private void printHeads(List<FieldSchema> schema) {
		StringBuilder heads = new StringBuilder();
		for (FieldSchema field : schema) {
			// Tab-separated, with no leading tab.
			heads.append(heads.length() == 0 ? "" : "\t").append(field.getName());
		}
		out.println(heads);
	}

	private void printRows(List<Object> rows) {
		for (Object row : rows) {
			// '\001' is Hive's default field separator; tabs line the fields up with the header.
			out.println(row.toString().replace('\001', '\t'));
		}
	}
}
