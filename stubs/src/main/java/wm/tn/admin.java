// Stand-in for the export of document types: they are "tn.doctype.<id>=<TypeName>"
// in server.properties; data/types holds each, keyed by its id, as an IDataCodable.
package wm.tn;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Properties;
import java.util.TreeSet;

public final class admin {
	private static final String PREFIX = "tn.doctype.";

	public static final void exportData(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		IData types = IDataFactory.create();
		if (IDataUtil.getBoolean(c, "types")) {
			Properties config = Server.config();
			IDataCursor tc = types.getCursor();
			for (String key : new TreeSet<String>(config.stringPropertyNames())) {
				if (key.startsWith(PREFIX)) {
					final IData type = IDataFactory.create();
					IDataUtil.put(type.getCursor(), "TypeName", config.getProperty(key));
					IDataCodable codable = () -> type;
					tc.insertAfter(key.substring(PREFIX.length()), codable);
				}
			}
		}
		IData data = IDataFactory.create();
		IDataUtil.put(data.getCursor(), "types", types);
		IDataUtil.put(c, "data", data);
	}
}
