// Stand-in for the host's task client settings: taskclient.url and taskclient.user in server.properties.
package wm.task;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class taskclient {
	public static final void getConfig(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		String url = Server.config().getProperty("taskclient.url");
		String user = Server.config().getProperty("taskclient.user");
		if (url != null) {
			IDataUtil.put(c, "taskclienturl", url);
		}
		if (user != null) {
			IDataUtil.put(c, "taskclientuser", user);
		}
	}
}
