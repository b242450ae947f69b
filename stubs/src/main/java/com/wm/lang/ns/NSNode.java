// Stand-in for the host's namespace node: a name and its properties as a pipeline.
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class NSNode {
	private final NSName name;

	public NSNode(NSName name) {
		this.name = name;
	}

	public NSName getNSName() {
		return name;
	}

	public IData getAsData() {
		IData data = IDataFactory.create();
		IDataUtil.put(data.getCursor(), "node_nsName", name.toString());
		return data;
	}
}
