// Stand-in for the host's ValuesEmulator helper.
package com.wm.data;

public class ValuesEmulator {
	public static void put(IData data, String key, Object value) {
		IDataUtil.put(data.getCursor(), key, value);
	}
}
