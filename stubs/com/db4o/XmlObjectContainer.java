// A small working replacement for db4o, written for this project (not db4o's code).
// Keeps the stored objects in memory, in storing order, as the live instances that were stored;
// commit() writes them all to the file as XML with XStream. refresh() sets an object back to the
// state it had when it was last stored.
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

class XmlObjectContainer implements ExtObjectContainer {
	private final File file;
	private final XStream xstream = new XStream();
	private final List<Object> objects = new ArrayList<Object>();
	/** Each stored object's state (XML) as of its last store(). */
	private final Map<Object, String> states = new IdentityHashMap<Object, String>();
	private boolean closed;

	XmlObjectContainer(String path) {
		file = new File(path);
		// XStream's default permissions already allow the java.util collections, maps and UUID.
		xstream.allowTypesByWildcard(new String[] { "zalbevik.main.**" });
		if (file.length() > 0) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				for (Object o : (List<?>) xstream.fromXML(in)) {
					store(o);
				}
			} catch (IOException e) {
				throw new RuntimeException("cannot read " + path, e);
			}
		} else {
			commit();
		}
	}

	public synchronized void store(Object o) {
		checkOpen();
		if (o != null && states.put(o, xstream.toXML(o)) == null) {
			objects.add(o);
		}
	}

	public synchronized <T> ObjectSet<T> queryByExample(Object example) {
		checkOpen();
		List<Object> result = new ArrayList<Object>();
		for (Object o : objects) {
			if (example instanceof Class ? ((Class<?>) example).isInstance(o) : matches(example, o)) {
				result.add(o);
			}
		}
		return new Result<T>(result);
	}

	public synchronized void delete(Object o) {
		checkOpen();
		if (states.remove(o) != null) {
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i) == o) {
					objects.remove(i);
					break;
				}
			}
		}
	}

	public synchronized void commit() {
		checkOpen();
		File tmp = new File(file.getPath() + ".tmp");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			xstream.toXML(new ArrayList<Object>(objects), out);
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + tmp, e);
		}
		if (!tmp.renameTo(file)) {
			file.delete();
			if (!tmp.renameTo(file)) {
				throw new RuntimeException("cannot rename " + tmp + " to " + file);
			}
		}
	}

	public synchronized void close() {
		if (!closed) {
			commit();
			closed = true;
		}
	}

	/** Sets the stored fields of o (an object of the app's classes) back to their state as last stored; depth is not used. */
	public synchronized void refresh(Object o, int depth) {
		checkOpen();
		String state = states.get(o);
		if (state == null) {
			return;
		}
		Object old = xstream.fromXML(state);
		try {
			for (Field f : stateFields(o.getClass())) {
				f.set(o, f.get(old));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public ExtObjectContainer ext() {
		return this;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void backup(String path) {
		commit();
		try {
			Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("cannot back up to " + path, e);
		}
	}

	private void checkOpen() {
		if (closed) {
			throw new IllegalStateException("database is closed: " + file);
		}
	}

	/**
	 * True if candidate is of the example's class and equals it in every field that is set in the
	 * example (not null; for primitives not 0/false). Static and transient fields are skipped.
	 */
	private static boolean matches(Object example, Object candidate) {
		Class<?> type = example.getClass();
		if (!type.isInstance(candidate)) {
			return false;
		}
		if (type.getName().startsWith("java.")) {
			// JDK classes cannot be read by reflection on Java 17: an empty collection or map
			// matches every stored one of its class, anything else must be equal.
			if (example instanceof Collection && ((Collection<?>) example).isEmpty()
					|| example instanceof Map && ((Map<?, ?>) example).isEmpty()) {
				return true;
			}
			return example.equals(candidate);
		}
		try {
			for (Field f : stateFields(type)) {
				Object want = f.get(example);
				if (want == null || f.getType().isPrimitive() && isZero(want)) {
					continue;
				}
				if (!want.equals(f.get(candidate))) {
					return false;
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/** The fields of an app class and its app superclasses, made accessible: not static, transient or synthetic. */
	private static List<Field> stateFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static boolean isZero(Object v) {
		return v.equals(Boolean.FALSE) || v.equals(Character.valueOf((char) 0))
				|| v instanceof Number && ((Number) v).doubleValue() == 0;
	}

	/** A fixed list of results with a cursor for hasNext()/next(). */
	private static class Result<T> implements ObjectSet<T> {
		private final List<Object> items;
		private int next;

		Result(List<Object> items) {
			this.items = items;
		}

		public boolean hasNext() {
			return next < items.size();
		}

		@SuppressWarnings("unchecked")
		public T next() {
			if (!hasNext()) {
				throw new java.util.NoSuchElementException();
			}
			return (T) items.get(next++);
		}

		public int size() {
			return items.size();
		}

		@SuppressWarnings("unchecked")
		public T get(int index) {
			return (T) items.get(index);
		}
	}
}
