// A small working replacement for db4o, written for this project (not db4o's code).
// Configuration calls are accepted and do nothing.
package com.db4o.config;

public class EmbeddedConfiguration {
	private final CommonConfiguration common = new CommonConfiguration();

	public CommonConfiguration common() {
		return common;
	}
}
