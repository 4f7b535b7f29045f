/*
 * Loads a table's HBase metadata rows once and answers questions about its columns from that list.
 * The constructor reads the first table named in the CriteriaBean and fetches its rows. The lookup
 * and check methods then only scan the stored list, matching names in family:qualifier form.
 */
package com.welderio.hive.ql.dml.meta;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hbase.metastore.bean.RowDataBean;
import com.welderio.hbase.metastore.service.WeldeRioMetaService;
import com.welderio.hbaseclient.core.Connection;

import java.util.List;

import org.apache.hadoop.conf.Configuration;

public abstract class AbstractDMLMetaAdapter {

	private CriteriaBean criteriaBean;
	private Configuration configuration;
	private List<RowDataBean> metaRowDataBeans;

	public AbstractDMLMetaAdapter(Configuration configuration, CriteriaBean criteriaBean) {
		this.configuration = configuration;
		this.criteriaBean = criteriaBean;

		try {
			String tableName = this.criteriaBean.getTableName().get(0).getTableName();
			// Any load failure is rethrown unchecked, so construction fails instead of leaving the
			// list unset.
			metaRowDataBeans = new WeldeRioMetaService().LoadData(new Connection(this.configuration), tableName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public List<RowDataBean> getMetaRowDataBeans() {

		try {
			return this.metaRowDataBeans;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	// 取得欄位類型
	public String getColumnDataType(String columnName) {

		for (RowDataBean rowDataBean : this.metaRowDataBeans) {

			String familyName = rowDataBean.getColumnFamily();
			String qualifierName = rowDataBean.getQualifier();

			// Example: family cf and qualifier age match the name cf:age; the first matching row's
			// type is returned, and null means no match.
			if (columnName.equals(familyName + ":" + qualifierName)) {
				return rowDataBean.getDatatype();
			}
		}

		return null;
	}

	// 確認是否為HBaseMetaData的欄位名稱
	public boolean isColumnName(String columnName) {
		// Also false when a matching row carries a null type.
		return getColumnDataType(columnName) != null;
	}

	// 檢查Where條件中的欄位是否為HBaseMetaData的欄位名稱
	public void checkWhereColumnIsMeta() {

		boolean whereColumnInMetaData = false;

		for (String whereColumnName : criteriaBean.getWhereColumns()) {

			whereColumnInMetaData = false;

			for (RowDataBean rowDataBean : this.metaRowDataBeans) {

				String familyName = rowDataBean.getColumnFamily();
				String qualifierName = rowDataBean.getQualifier();

				// the row key's metadata row has no family and the qualifier ":key"
				if ((familyName + ":" + qualifierName).equals(whereColumnName) || (familyName.isEmpty() && qualifierName.equals(whereColumnName))) {
					whereColumnInMetaData = true;
				}

			}

			// The first WHERE column with no matching row stops the check with an exception.
			if (!whereColumnInMetaData)
				throw new RuntimeException("Where " + whereColumnName + " column not HBase MetaData");

		}

	}

	// 是否為HBase MetaData
	public boolean isHBaseMetaData() {

		try {
			List<RowDataBean> rowDataBeans = getMetaRowDataBeans();
			// An empty list means the table has no metadata, and the delete operation then skips
			// the column check.
			return rowDataBeans.size() > 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
