// A small working replacement for db4o, written for this project (not db4o's code).
package com.db4o;

import java.util.Iterator;

/** Query result: iterate with hasNext()/next(), or index with size()/get(i). */
public interface ObjectSet<T> extends Iterator<T> {

	int size();

	T get(int index);
}
