/*
 * Same as the base adapter: its constructor only passes the configuration and criteria on, loading
 * metadata.
 */
package com.welderio.hive.ql.dml.meta;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import org.apache.hadoop.conf.Configuration;

public class InsertDMLMetaAdapater extends AbstractDMLMetaAdapter {

	public InsertDMLMetaAdapater(Configuration configuration, CriteriaBean criteriaBean) {
		super(configuration, criteriaBean);
	}
}
