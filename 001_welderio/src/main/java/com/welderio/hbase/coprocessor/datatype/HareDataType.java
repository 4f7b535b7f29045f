package com.welderio.hbase.coprocessor.datatype;

import java.math.BigDecimal;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Encodes a literal the way HBase stores a value of the column's Java type, so that filters
 * compare bytes of the same form. The type is a Java class name such as java.lang.Integer (the
 * names of com.welderio.hive.metastore.bean.DataType); no type, an empty one or String gives the
 * string's bytes.
 */
public class HareDataType {

	/**
	 * A value that does not parse as the type throws NumberFormatException, e.g. Integer "12"
	 * gives the 4 bytes 00 00 00 0C; Boolean gives false for anything but "true" in any case.
	 */
	public byte[] toByteArray(String javaType, String value) {
		// The null and empty checks come first so equals is never called on a null type.
		if (javaType == null || javaType.equals("") || javaType.equals(String.class.getName()))
			return Bytes.toBytes(value);
		else if (javaType.equals(Integer.class.getName()))
			return Bytes.toBytes(Integer.parseInt(value));
		else if (javaType.equals(Long.class.getName()))
			return Bytes.toBytes(Long.parseLong(value));
		else if (javaType.equals(Short.class.getName()))
			return Bytes.toBytes(Short.parseShort(value));
		else if (javaType.equals(Byte.class.getName()))
			return new byte[] { Byte.parseByte(value) };
		else if (javaType.equals(Double.class.getName()))
			return Bytes.toBytes(Double.parseDouble(value));
		else if (javaType.equals(Float.class.getName()))
			return Bytes.toBytes(Float.parseFloat(value));
		else if (javaType.equals(Boolean.class.getName()))
			return Bytes.toBytes(Boolean.parseBoolean(value));
		else if (javaType.equals(BigDecimal.class.getName()))
			return Bytes.toBytes(new BigDecimal(value));
		else
			throw new UnsupportedOperationException("Not support data type : " + javaType);
	}
}
