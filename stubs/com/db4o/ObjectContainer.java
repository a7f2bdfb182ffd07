// A small working replacement for db4o, written for this project (not db4o's code).
package com.db4o;

import com.db4o.ext.ExtObjectContainer;

public interface ObjectContainer {

	/** Keeps o as a top-level object; storing an already stored instance again keeps its place. */
	void store(Object o);

	/**
	 * A Class returns all stored objects of that class; any other example returns the stored
	 * objects of its class whose fields equal the example's non-default fields. Storing order.
	 */
	<T> ObjectSet<T> queryByExample(Object example);

	/** Removes a stored object (by identity); objects that are not stored are ignored. */
	void delete(Object o);

	/** Writes all stored objects to the file. */
	void commit();

	/** Commits and closes. */
	void close();

	ExtObjectContainer ext();
}
