// Stand-in for the host's remote invoke: the alias must be a configured remote server; the service
// named in $service then runs here, on the same pipeline.
package pub;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public final class remote {
	public static final void invoke(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String alias = IDataUtil.getString(c, "$alias");
		String service = IDataUtil.getString(c, "$service");
		if (wm.server.remote.aliasValues(alias) == null) {
			throw new ServiceException("Unknown remote server alias: " + alias);
		}
		if (service == null || service.indexOf(':') < 0) {
			throw new ServiceException("$service must name a service folder:name");
		}
		IDataUtil.remove(c, "$alias");
		IDataUtil.remove(c, "$service");
		IDataUtil.remove(c, "$scope");
		Server.log("remote invoke of " + service + " on " + alias);
		Service.doInvoke(NSName.create(service), pipeline);
	}
}
