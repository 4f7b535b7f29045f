/*
 * Opens filePath on the file system that config resolves it to and reads the first object with
 * java.beans.XMLDecoder, so config and filePath must be set first.
 */
package com.welderio.xml.coder;

import java.beans.XMLDecoder;
import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * Decoder for files written by JavaBeansEncoder, read with java.beans.XMLDecoder.
 */
public class JavaBeansDecoder extends AbstractDecoder {

	@Override
	public Object fromXML() throws IOException {
		Path path = new Path(filePath);
		XMLDecoder decoder = new XMLDecoder(path.getFileSystem(config).open(path));
		try {
			return decoder.readObject();
		} finally {
			decoder.close();
		}
	}
}
