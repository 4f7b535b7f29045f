/*
 * Deletes every row of one HBase table that matches the criteria's WHERE conditions. operation
 * opens the first table named in the criteria and scans it with a filter built from those
 * conditions. When the table has metadata, it checks the WHERE columns against it. It then gathers
 * each matched row key, removes them all in one batch call, and closes the scanner and then the
 * table.
 */
package com.welderio.hive.ql.delete;

import com.welderio.filter.FilterClient;
import com.welderio.hbase.coprocessor.bean.CriteriaBean;
import com.welderio.hive.ql.dml.AbstractDMLOperation;
import com.welderio.hive.ql.dml.meta.AbstractDMLMetaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;

public class DeleteOperation extends AbstractDMLOperation {

	private Configuration configuration;
	private AbstractDMLMetaAdapter metaAdapter;

	public DeleteOperation(Configuration configuration, AbstractDMLMetaAdapter metaAdapter) {
		this.configuration = configuration;
		this.metaAdapter = metaAdapter;
	}

	@Override
	public void operation(CriteriaBean criteriaBean) {

		HTable table = null;
		ResultScanner scanner = null;

		try {
			String tableName = criteriaBean.getTableName().get(0).getTableName();
			table = new HTable(this.configuration, tableName);

			// 建立掃描要處理的資料
			Scan scan = new Scan();
			// With no conditions the scan has no filter, so every row in the table is deleted.
			if (criteriaBean.getWhereCoditions() != null && criteriaBean.getWhereCoditions().size() > 0) {
				scan.setFilter(new FilterClient().getFilter(criteriaBean.getWhereCoditions(),new HashMap<String,String>()));
			}

			List<Delete> deleteList = new ArrayList<Delete>();
			scanner = table.getScanner(scan);

			// The check runs before the loop, so a rejected column throws before any row is
			// collected or deleted.
			if (metaAdapter.isHBaseMetaData()) {
				this.metaAdapter.checkWhereColumnIsMeta();
			}

			for (Result r : scanner) {
				// A Delete built from the row key alone removes the whole row.
				Delete delete = new Delete(r.getRow());
				deleteList.add(delete);
			}

			table.delete(deleteList);

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (scanner != null) {
					scanner.close();
				}
				if (table != null) {
					table.close();
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}

		}

	}
}
