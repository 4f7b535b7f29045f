package com.welderio.xml.coder;

import java.beans.XMLEncoder;
import java.io.IOException;

import org.apache.hadoop.fs.Path;

/**
 * Encoder that writes the object with java.beans.XMLEncoder (public beans, lists and maps).
 */
public class JavaBeansEncoder extends AbstractEncoder {

	@Override
	public void toXML(Object o) throws IOException {
		Path path = new Path(filePath);
		// create with overwrite true replaces an existing file at the path.
		XMLEncoder encoder = new XMLEncoder(path.getFileSystem(config).create(path, true));
		try {
			encoder.writeObject(o);
		} finally {
			// Closing writes the end of the XML document and closes the stream; without it the
			// file is left incomplete.
			encoder.close();
		}
	}
}
