// Stand-in for the host's pipeline helpers: every lookup starts from the first entry.
package com.wm.data;

public class IDataUtil {
	public static void put(IDataCursor c, String key, Object value) {
		if (c.first(key)) {
			c.setValue(value);
			return;
		}
		while (c.hasMoreData()) {
			c.next();
		}
		c.insertAfter(key, value);
	}

	public static Object get(IDataCursor c, String key) {
		return c.first(key) ? c.getValue() : null;
	}

	public static String getString(IDataCursor c, String key) {
		Object value = get(c, key);
		return value instanceof String ? (String) value : null;
	}

	public static boolean getBoolean(IDataCursor c, String key) {
		return getBoolean(c, key, false);
	}

	public static boolean getBoolean(IDataCursor c, String key, boolean defaultValue) {
		Object value = get(c, key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if ("true".equalsIgnoreCase(String.valueOf(value))) {
			return true;
		}
		return "false".equalsIgnoreCase(String.valueOf(value)) ? false : defaultValue;
	}

	public static IData getIData(IDataCursor c, String key) {
		Object value = get(c, key);
		return value instanceof IData ? (IData) value : null;
	}

	public static IData[] getIDataArray(IDataCursor c, String key) {
		Object value = get(c, key);
		return value instanceof IData[] ? (IData[]) value : null;
	}

	public static void remove(IDataCursor c, String key) {
		if (c.first(key)) {
			c.delete();
		}
	}

	/** A copy of the entries; nested records and arrays are copied too. */
	public static IData clone(IData data) {
		// The host's IDataUtil.clone makes a shallow copy, with nested values shared, and
		// deepClone is the deep one; this stub deep-copies records and record arrays even in
		// clone.
		IData copy = IDataFactory.create();
		IDataCursor from = data.getCursor();
		IDataCursor to = copy.getCursor();
		while (from.next()) {
			to.insertAfter(from.getKey(), cloneValue(from.getValue()));
		}
		return copy;
	}

	private static Object cloneValue(Object value) {
		if (value instanceof IData) {
			return clone((IData) value);
		}
		if (value instanceof IData[]) {
			IData[] array = ((IData[]) value).clone();
			for (int i = 0; i < array.length; i++) {
				array[i] = array[i] == null ? null : clone(array[i]);
			}
			return array;
		}
		return value;
	}

	public static IData create(Object[][] entries) {
		IData data = IDataFactory.create();
		IDataCursor c = data.getCursor();
		for (Object[] entry : entries) {
			c.insertAfter((String) entry[0], entry[1]);
		}
		return data;
	}
}
