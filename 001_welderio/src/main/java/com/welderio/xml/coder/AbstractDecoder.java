package com.welderio.xml.coder;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads an object back from an XML file of a Hadoop file system.
 */
public abstract class AbstractDecoder {
	/**
	 * Both fields must be set before fromXML; the configuration picks the file system of the path.
	 */
	protected Configuration config;
	protected String filePath;

	/** Name of the decoder class to use. */
	public static String useDecodeStrategy() {
		// Always the name of JavaBeansDecoder.
		return JavaBeansDecoder.class.getName();
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/** Reads the object written to the file path. */
	public abstract Object fromXML() throws IOException;
}
