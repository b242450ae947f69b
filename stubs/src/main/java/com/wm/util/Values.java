// Stand-in for the host's Values: a pipeline with map-style access by key.
package com.wm.util;

import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ISMemDataImpl;

public class Values extends ISMemDataImpl {
	public Object get(String key) {
		return IDataUtil.get(getCursor(), key);
	}

	public void put(String key, Object value) {
		IDataUtil.put(getCursor(), key, value);
	}

	public boolean isEmpty() {
		IDataCursor c = getCursor();
		return !c.first();
	}
}
