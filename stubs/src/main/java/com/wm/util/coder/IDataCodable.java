// Stand-in for the host's IDataCodable: an object that gives itself as a pipeline.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
	IData getIData();
}
