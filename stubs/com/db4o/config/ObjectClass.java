// A small working replacement for db4o, written for this project (not db4o's code).
// Configuration calls are accepted and do nothing.
package com.db4o.config;

public class ObjectClass {

	public void cascadeOnUpdate(boolean flag) {
	}

	public void cascadeOnActivate(boolean flag) {
	}
}
