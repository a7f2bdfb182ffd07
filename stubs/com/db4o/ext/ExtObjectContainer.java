// A small working replacement for db4o, written for this project (not db4o's code).
package com.db4o.ext;

import com.db4o.ObjectContainer;

public interface ExtObjectContainer extends ObjectContainer {

	boolean isClosed();

	/** Commits, then writes a copy of the database file at path. */
	void backup(String path);

	/** Loads the stored state of obj again, dropping its changes since it was last stored. */
	void refresh(Object obj, int depth);
}
