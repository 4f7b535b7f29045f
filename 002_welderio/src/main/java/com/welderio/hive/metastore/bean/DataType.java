package com.welderio.hive.metastore.bean;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Java types a mapped column can hold, named by their class names, and their Hive (serde)
 * type names.
 */
public class DataType {
	public static final String STRING = String.class.getName();
	public static final String INT = Integer.class.getName();
	public static final String DOUBLE = Double.class.getName();
	public static final String FLOAT = Float.class.getName();
	public static final String BOOLEAN = Boolean.class.getName();
	public static final String BYTE = Byte.class.getName();
	public static final String LONG = Long.class.getName();
	public static final String BIGDECIMAL = BigDecimal.class.getName();
	public static final String SHORT = Short.class.getName();

	/**
	 * LinkedHashMap keeps both maps in the order the static block registers the types.
	 */
	private static final Map<String, String> JAVA_TO_SERDE = new LinkedHashMap<String, String>();
	private static final Map<String, String> SERDE_TO_JAVA = new LinkedHashMap<String, String>();

	static {
		map(STRING, "string");
		map(INT, "int");
		map(DOUBLE, "double");
		map(FLOAT, "float");
		map(BOOLEAN, "boolean");
		// Byte is written as "binary", and "binary" reads back as Byte, so Byte survives a round
		// trip through the forward map.
		map(BYTE, "binary");
		map(LONG, "bigint");
		map(BIGDECIMAL, "decimal");
		map(SHORT, "smallint");
		// Only the reverse direction is added, so "tinyint" reads as Byte while getSerdeType(BYTE)
		// stays "binary".
		SERDE_TO_JAVA.put("tinyint", BYTE);
	}

	/**
	 * Registers both directions at once. Mapping the same serde name again would replace its
	 * reverse entry.
	 */
	private static void map(String javaType, String serdeType) {
		JAVA_TO_SERDE.put(javaType, serdeType);
		SERDE_TO_JAVA.put(serdeType, javaType);
	}

	/**
	 * Hive type name of a Java type name, e.g. java.lang.Long gives "bigint"; an unknown type gives
	 * an empty string.
	 */
	public static String getSerdeType(String javaType) {
		String serdeType = JAVA_TO_SERDE.get(javaType);
		return serdeType == null ? "" : serdeType;
	}

	/**
	 * Java type name of a Hive type name, case ignored, e.g. "BIGINT" gives java.lang.Long; a type
	 * with no Java counterpart here is read as a string.
	 */
	public static String getJavaType(String serdeType) {
		// serdeType must not be null. A parameterised name such as "decimal(10,2)" or
		// "varchar(20)" is not a key, so it comes back as java.lang.String.
		String javaType = SERDE_TO_JAVA.get(serdeType.toLowerCase());
		return javaType == null ? STRING : javaType;
	}
}
