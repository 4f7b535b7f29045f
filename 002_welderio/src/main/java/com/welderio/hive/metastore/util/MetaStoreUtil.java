/*
 * Static helpers: one makes a single directory if it is absent, the other maps a Hive type name to
 * its lower-case SerDe form.
 */
package com.welderio.hive.metastore.util;

import java.io.File;

public class MetaStoreUtil {

	/**
	 * mkdir creates only the last path element, so the parent must already exist; its boolean
	 * result is not checked.
	 */
	public static synchronized void createFolder(String path) {
		File theDir = new File(path);
		if (!theDir.exists()) {
			theDir.mkdir();
		}
	}
	
	
	
	/**
	 * Matching ignores case, so Int and INT both give int; any other name, including a
	 * parameterised form such as decimal(10,2), gives an empty string, and a null argument throws
	 * at toUpperCase.
	 */
	public static synchronized String convertHiveDataTypeToSerDeDataType(String datatype) {
		String returnValue = "";
		
		if (datatype.toUpperCase().equals("STRING")) {
			returnValue = "string";
		}else if (datatype.toUpperCase().equals("BOOLEAN")) {
			returnValue = "boolean";			
		}else if (datatype.toUpperCase().equals("TINYINT")) {
			returnValue = "tinyint";				
		}else if (datatype.toUpperCase().equals("SMALLINT")) {
			returnValue = "smallint";				
		}else if (datatype.toUpperCase().equals("INT")) {
			returnValue = "int";				
		}else if (datatype.toUpperCase().equals("BIGINT")) {
			returnValue = "bigint";				
		}else if (datatype.toUpperCase().equals("FLOAT")) {
			returnValue = "float";				
		}else if (datatype.toUpperCase().equals("DOUBLE")) {
			returnValue = "double";				
		}else if (datatype.toUpperCase().equals("DECIMAL")) {
			returnValue = "decimal";				
		}else if (datatype.toUpperCase().equals("BINARY")) {
			returnValue = "binary";				
		}
		
		return returnValue;
	}	
}
