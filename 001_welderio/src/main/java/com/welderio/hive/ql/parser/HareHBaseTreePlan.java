/*
 * Turns a parsed Hive query tree into CriteriaBean objects and rewrites them for HBase, mapping
 * Hive column references and table names to their HBase forms. exec walks the tree with one
 * TreeResolve that fills criteriaBeans, then loads table metadata once through a MetaDataAdapter.
 * It then takes each criteria in turn: it validates it, attaches metadata, names unaliased result
 * columns and rewrites column and table names. mappingBeans and hiveToHbaseTableMap are shared by
 * every criteria. execForTesting runs the same per-criteria steps with caller-supplied maps and no
 * metadata load.
 */
package com.welderio.hive.ql.parser;

import com.welderio.hbase.coprocessor.bean.ColumnBean;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.coprocessor.bean.TableBean;
import com.welderio.hive.metastore.bean.MappingBean;
import com.welderio.hive.metastore.bean.MappingTypeBean;
import com.welderio.hive.ql.client.MetaDataAdapter;
import com.welderio.hive.ql.tree.parse.ResolveUtil;
import com.welderio.hive.ql.tree.parse.TreeResolve;
import com.welderio.hive.ql.validation.ValidateCriteriaBean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.SemanticException;

public class HareHBaseTreePlan {

	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Keyed by HBase table name; each entry's Hive mapping turns a Hive column name into an HBase
	 * column. Empty until applyMetaData or execForTesting replaces it.
	 */
	private Map<String, MappingBean> mappingBeans = new LinkedHashMap<String, MappingBean>();
	private ColumnFamilyMappingBean columnFamilyMapping;
	/**
	 * Hive table name to HBase table name; stays null when no configuration is given.
	 */
	private Map<String, String> hiveToHbaseTableMap;
	private Configuration configuration;
	private ASTNode tree;
	/**
	 * Set only by loadTableMetadata and never reset to false.
	 */
	private boolean hbaseColumn = false;
	private List<CriteriaBean> criteriaBeans = new ArrayList<CriteriaBean>();
	/**
	 * Null until loadTableMetadata runs with a non-null configuration; applyMetaData does nothing
	 * while it is null.
	 */
	private MetaDataAdapter metaDataAdapter = null;

	public HareHBaseTreePlan() {

	}

	public HareHBaseTreePlan(ASTNode tree,
			ColumnFamilyMappingBean columnFamilyMapping,
			Configuration configuration) {
		this.columnFamilyMapping = columnFamilyMapping;
		this.configuration = configuration;
		this.tree = tree;
	}

	public boolean isHbaseColumn() {
		return hbaseColumn;
	}

	public List<CriteriaBean> getCriteriaBean() {
		return criteriaBeans;
	}
	
	public MetaDataAdapter getMetaDataAdapter(){
		return metaDataAdapter;
	}

	/**
	 * Replaces the tree and both maps, then resolves and rewrites as exec does, but skips
	 * loadTableMetadata and applyMetaData, so metaDataAdapter and hbaseColumn are left as they
	 * were.
	 */
	public void execForTesting(ASTNode tree,
			ColumnFamilyMappingBean columnFamilyMapping,
			Map<String, MappingBean> mappingBeans,
			Map<String, String> hiveToHbaseTableMap) throws SemanticException {

		this.columnFamilyMapping = columnFamilyMapping;
		this.tree = tree;
		this.mappingBeans = mappingBeans;
		this.hiveToHbaseTableMap = hiveToHbaseTableMap;
		TreeResolve resolver = new TreeResolve();
		// The root is resolved here because resolveTree only visits its descendants.
		resolver.doResolve(criteriaBeans, this.tree);
		resolveTree(resolver, criteriaBeans, this.tree);
		for (CriteriaBean criteriaBean : criteriaBeans) {
			ValidateCriteriaBean validateCriteriaBean = new ValidateCriteriaBean(
					criteriaBean);
			validateCriteriaBean.validate();
			aliasUnnamedColumns(criteriaBean);
			collectColumnReferences(criteriaBean);
			mapHiveTableNames(criteriaBean);
		}
	}

	public void exec() throws SemanticException {
		TreeResolve resolver = new TreeResolve();
		resolver.doResolve(criteriaBeans, tree);
		resolveTree(resolver, criteriaBeans, tree);
		// Needs the table names that tree resolution has put into criteriaBeans.
		loadTableMetadata();
		for (CriteriaBean criteriaBean : criteriaBeans) {
			ValidateCriteriaBean validateCriteriaBean = new ValidateCriteriaBean(
					criteriaBean);
			validateCriteriaBean.validate();
			applyMetaData(criteriaBean);
			aliasUnnamedColumns(criteriaBean);
			// Column rewriting looks tables up by their Hive names, so it has to run before
			// mapHiveTableNames replaces them with HBase names.
			collectColumnReferences(criteriaBean);
			mapHiveTableNames(criteriaBean);
		}
	}

	/**
	 * Loads metadata once for the distinct, trimmed table names across all criteria. Errors are
	 * rethrown unchecked, as in applyMetaData.
	 */
	private void loadTableMetadata() {
		List<TableBean> tableNames = new ArrayList<TableBean>();
		Map<String, String> distinctTableNames = new HashMap<String, String>();

		for (CriteriaBean criteriaBean : criteriaBeans) {
			for (TableBean table : criteriaBean.getTableName()) {
				// The trimmed name is both key and value, so "emp" and "emp " become one entry;
				// HashMap gives the tables sent to the adapter no fixed order.
				distinctTableNames.put(table.getTableName().trim(), table
						.getTableName().trim());
			}
		}

		for (String k : distinctTableNames.keySet()) {
			TableBean tableBean = new TableBean();
			tableBean.setTableName(k);
			tableNames.add(tableBean);
		}

		try {
			// Without a configuration the whole step is skipped: no adapter, no table map, and
			// hbaseColumn stays false.
			if (this.configuration != null) {
				metaDataAdapter = new MetaDataAdapter(this.configuration);
				metaDataAdapter.executeMutiTableMeta(tableNames);
				hiveToHbaseTableMap = metaDataAdapter.getHiveToHbaseTableMap();
				if(columnFamilyMapping.isHbaseColumn()){
					hbaseColumn = true;
				}else{
					// Sets hbaseColumn when at least one requested table is missing from the map.
					// Example: tables a and b with only a mapped give [false, true], so the flag
					// is set.
					List<Boolean> chk = new ArrayList<Boolean>();
					for(TableBean key : tableNames){
						if(hiveToHbaseTableMap.get(key.getTableName()) == null){
							//make sure if there are not hive tables exist return true.
							chk.add(true);
						}else{
							chk.add(false);
						}
					}
					
					if(chk.contains(true)){
						hbaseColumn = true;
					}
				}
				
				// A criteria counts as a Hive table once any one of its tables is in the map; the
				// loop stops at the first match.
				for (CriteriaBean criteriaBean : criteriaBeans) {
					for (TableBean key : criteriaBean.getTableName()) {
						//For many tables condition.
						if (hiveToHbaseTableMap.get(key.getTableName()) != null) {
							criteriaBean.setIsHiveTable(true);
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Runs for each criteria but replaces mappingBeans from the shared adapter each time. As in
	 * loadTableMetadata, failures here are rethrown.
	 */
	private void applyMetaData(CriteriaBean criteriaBean) {
		try {
			if (metaDataAdapter != null) {
				mappingBeans = metaDataAdapter.getMutiMappingBean();

				criteriaBean.setMetaDataType(metaDataAdapter.getMutiTableMeta());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void resolveTree(TreeResolve resolver,
			List<CriteriaBean> criteriaBeans, ASTNode tree) {
		// Depth-first preorder: each child that has children is resolved before its own subtree,
		// and leaf nodes are never passed to doResolve.
		for (int i = 0; i < tree.getChildCount(); i++) {
			ASTNode node = (ASTNode) tree.getChild(i);
			if (node.getChildCount() > 0) {
				resolver.doResolve(criteriaBeans, node);
				resolveTree(resolver, criteriaBeans, node);
			}
		}
	}

	private void aliasUnnamedColumns(CriteriaBean criteriaBean) {
		// If there is no alias name of result column, name it to _c#, where # is the column index in the select list
		List<ColumnBean> results = criteriaBean.getResultColumns();
		// The index counts every result column, aliased or not: in "select a AS x, b+1" the second
		// column becomes _c1.
		for (int i = 0; i < results.size(); i++) {
			if (results.get(i).getAliasName() == null) {
				results.get(i).setAliasName("_c" + i);
			}
		}
	}

	private void mapHiveTableNames(CriteriaBean criteriaBean) {
		if (hiveToHbaseTableMap != null) {
			for (int i = 0; i < criteriaBean.getTableName().size(); i++) {
				TableBean table = criteriaBean.getTableName().get(i);
				String hiveTableName = table.getTableName();
				String hbaseTableName = hiveToHbaseTableMap.get(hiveTableName);
				if (hbaseTableName != null) {
					table.setTableName(hbaseTableName);
					log.debug("Meta table name: '" + hiveTableName
							+ "'to HBase Table name: '" + hbaseTableName + "'");
				}
			}
		}
	}

	/**
	 * Returns null for a name that already holds a colon, for a table absent from
	 * hiveToHbaseTableMap, or for a column without a mapping. For a mapped table, mappingBeans
	 * must hold that HBase table, since the lookup result is dereferenced directly.
	 */
	private String findHbaseColumnName(String hiveTableName,
			String hiveColumnName) {
		String hbaseColumnName = null;
		String hbaseTablename = hiveToHbaseTableMap.get(hiveTableName);

		if (!hiveColumnName.contains(":") && hbaseTablename != null) {
			MappingTypeBean mappingTypeBean = mappingBeans
					.get(hbaseTablename).getHiveMapping().get(hiveColumnName);
			if (mappingTypeBean != null) {
				hbaseColumnName = mappingTypeBean.getName();
			}
		}
		return hbaseColumnName;
	}

	/**
	 * Example: with table t mapped and column name mapped to cf:name, "name" gives cf:name, using
	 * the criteria's first table, which must exist, and "t.name" gives t.cf:name. "*" and unmapped
	 * references give null; "a.b.c" is looked up as table a, column b and returned without a
	 * prefix.
	 */
	private String resolveColumnRef(CriteriaBean criteriaBean, String colRef) {
		boolean isStar = false;
		String hbaseColumnName = null;
		String[] tableCol = colRef.split("\\.");
		String hiveTableName = null;
		String hiveColumnName = null;

		if (colRef.equals("*")) {
			isStar = true;
		} else if (tableCol.length > 0) {
			if (tableCol.length == 1) {
				hiveColumnName = tableCol[0];
				hiveTableName = criteriaBean.getTableName().get(0)
						.getTableName();
			} else {
				hiveTableName = tableCol[0];
				hiveColumnName = tableCol[1];
			}
		}

		if (!isStar && hiveTableName != null && hiveColumnName != null) {
			hbaseColumnName = findHbaseColumnName(hiveTableName, hiveColumnName);
			if (hbaseColumnName != null) {
				if (tableCol.length == 2) {
					hbaseColumnName = tableCol[0] + "." + hbaseColumnName;
				}
			}
		}
		return hbaseColumnName;
	}

	/**
	 * Rewrites the list in place, keeping only the part after the first dot: "t.c" becomes "c";
	 * names without a dot, numbers such as 1.5 and string literals such as 'a.b' are left as is.
	 */
	private void stripTablePrefixes(CriteriaBean criteriaBean, List<String> cols) {
		for (int i = 0; i < cols.size(); i++) {
			// For "a.b.c" the split has three parts and only "b" is kept.
			String[] tableCol = cols.get(i).split("\\.");
			String colName;
			if (tableCol.length > 1 && ResolveUtil.isTableColumn(cols.get(i))) {
				colName = tableCol[1];
			} else {
				colName = cols.get(i);
			}
			cols.set(i, colName);
		}
	}

	private void collectColumnReferences(CriteriaBean criteriaBean) {

		try {
			// Every non-void declared method is looked up again by name with no parameters, so
			// each must have a public no-argument form, or getMethod throws and the call fails as
			// a RuntimeException. Their order from getDeclaredMethods is not fixed.
			Method[] methods = criteriaBean.getClass().getDeclaredMethods();
			for (Method method : methods) {
				String returnTypeName = method.getReturnType().getName();
				String methodName = method.getName();

				if (!returnTypeName.equals("void")) {
					Method getMethod = criteriaBean.getClass().getMethod(
							methodName);

					if (getMethod.invoke(criteriaBean) != null) {
						// Only a declared return type of exactly java.util.List is handled. The
						// element type comes from the first element's runtime class, and empty
						// lists are skipped.
						if (returnTypeName.equals(List.class.getName())) {
							List<?> retList = (List<?>) getMethod
									.invoke(criteriaBean);

							if (retList.size() > 0) {
								String listType = retList.get(0).getClass()
										.getName();
								if (listType.equals(ColumnBean.class.getName())) {
									List<ColumnBean> cols = (List<ColumnBean>) getMethod
											.invoke(criteriaBean);
									// Edits go into the lists the getters return; references that
									// do not resolve keep their text.
									for (int i = 0; i < cols.size(); i++) {
										List<String> colRefs = cols.get(i).getColumnName();
										for (int j = 0; j < colRefs.size(); j++) {
										// A column with an HBase mapping takes its HBase name.
										String hbaseColumnName = resolveColumnRef(criteriaBean, colRefs.get(j));
										if (hbaseColumnName != null) {
											colRefs.set(j, hbaseColumnName);
										}
										}
									}
								} else if (listType.equals(String.class
										.getName())) {
									List<String> cols = (List<String>) getMethod
											.invoke(criteriaBean);
									stripTablePrefixes(criteriaBean, cols);
								} else if (listType.equals(ArrayList.class
										.getName())) {
									List<?> listList = (List<?>) getMethod
											.invoke(criteriaBean);
									for (int i = 0; i < listList.size(); i++) {
										List<String> cols = (List<String>) listList
												.get(i);
										stripTablePrefixes(criteriaBean, cols);
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
