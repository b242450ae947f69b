// Stand-in for the host's in-memory pipeline: entries in insertion order, keys may repeat.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class ISMemDataImpl implements IData {
	final List<String> keys = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public IDataCursor getCursor() {
		return new Cursor();
	}

	/** A shallow copy of the entries. */
	public IData copy() {
		ISMemDataImpl copy = new ISMemDataImpl();
		copy.keys.addAll(keys);
		copy.values.addAll(values);
		return copy;
	}

	int indexOf(String key) {
		return keys.indexOf(key);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=').append(values.get(i));
		}
		return sb.append('}').toString();
	}

	private final class Cursor implements IDataCursor {
		private int index = -1;

		public boolean first() {
			index = 0;
			return !keys.isEmpty();
		}

		public boolean first(String key) {
			int i = indexOf(key);
			if (i < 0) {
				return false;
			}
			index = i;
			return true;
		}

		public boolean next() {
			if (index < keys.size()) {
				index++;
			}
			return index < keys.size();
		}

		public boolean hasMoreData() {
			return index + 1 < keys.size();
		}

		private boolean onEntry() {
			return index >= 0 && index < keys.size();
		}

		public String getKey() {
			return onEntry() ? keys.get(index) : null;
		}

		public Object getValue() {
			return onEntry() ? values.get(index) : null;
		}

		public void setKey(String key) {
			if (onEntry()) {
				keys.set(index, key);
			}
		}

		public void setValue(Object value) {
			if (onEntry()) {
				values.set(index, value);
			}
		}

		public void insertAfter(String key, Object value) {
			index = Math.min(index + 1, keys.size());
			keys.add(index, key);
			values.add(index, value);
		}

		public boolean delete() {
			if (!onEntry()) {
				return false;
			}
			keys.remove(index);
			values.remove(index);
			return true;
		}

		/**
		 * Does nothing here, so a cursor still works after destroy; on the host a cursor is
		 * released by destroy and must not be used afterwards.
		 */
		public void destroy() {
		}
	}
}
