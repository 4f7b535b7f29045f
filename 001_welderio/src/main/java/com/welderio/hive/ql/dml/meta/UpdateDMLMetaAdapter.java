/*
 * Only forwards its arguments to the base constructor, which loads the table's metadata at once.
 */
package com.welderio.hive.ql.dml.meta;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.hadoop.conf.Configuration;

public class UpdateDMLMetaAdapter extends AbstractDMLMetaAdapter {

	public UpdateDMLMetaAdapter(Configuration configuration, CriteriaBean criteriaBean) {
		super(configuration, criteriaBean);
	}
}
