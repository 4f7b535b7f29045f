/*
 * Adds nothing to the base adapter; constructing it loads the table's metadata immediately.
 */
package com.welderio.hive.ql.dml.meta;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.hadoop.conf.Configuration;

public class DeleteDMLMetaAdapter extends AbstractDMLMetaAdapter {

	public DeleteDMLMetaAdapter(Configuration configuration, CriteriaBean criteriaBean) {
		super(configuration, criteriaBean);
	}
}
