package com.welderio.xml.coder;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * Writes an object as XML to a file of a Hadoop file system.
 */
public abstract class AbstractEncoder {
	/**
	 * Both fields must be set before toXML; the configuration picks the file system of the path.
	 */
	protected Configuration config;
	protected String filePath;

	/** Name of the encoder class to use. */
	public static String useEncodeStrategy() {
		// Always the name of JavaBeansEncoder.
		return JavaBeansEncoder.class.getName();
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/** Writes the object to the file path, replacing any file there. */
	public abstract void toXML(Object o) throws IOException;
}
