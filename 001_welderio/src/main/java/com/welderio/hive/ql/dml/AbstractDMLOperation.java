/*
 * Base for operations that apply a parsed statement's CriteriaBean to HBase. Subclasses implement
 * operation, and putValue lets them add a cell to a Put after checking the declared type name.
 */
package com.welderio.hive.ql.dml;

import com.welderio.hbase.coprocessor.bean.CriteriaBean;

import java.math.BigDecimal;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class AbstractDMLOperation {

	public abstract void operation(CriteriaBean criteriaBean);

	/**
	 * type must be the full class name of one of the nine listed types, such as java.lang.Integer;
	 * any other name throws. Each accepted type writes the value through Bytes.toBytes(String), so
	 * the cell holds the text's bytes, e.g. "42" as two bytes.
	 */
	protected void putValue(Put put, String type, String familyColumn, String qualifier,
			String value) {
		if (type.equals(String.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Double.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Boolean.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Float.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Integer.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Long.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Short.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(Byte.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else if (type.equals(BigDecimal.class.getName())) {
			put.add(Bytes.toBytes(familyColumn), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		} else {
			throw new RuntimeException("Not Support DataType!");
		}
	}
}
