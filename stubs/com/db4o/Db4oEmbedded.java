// A small working replacement for db4o, written for this project (not db4o's code).
// Opens an XML file (written by XStream) holding the stored objects.
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration();
	}

	/** Opens the file at path, creating it if missing, and loads the objects committed before. */
	public static ObjectContainer openFile(EmbeddedConfiguration config, String path) {
		return new XmlObjectContainer(path);
	}
}
