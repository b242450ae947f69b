// Stand-in for the host's namespace: finds the service of a name among the loaded classes.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class Namespace {
	private static final Namespace CURRENT = new Namespace();

	public static Namespace current() {
		return CURRENT;
	}

	/** The service of that name, or null when there is none. */
	public static BaseService getService(NSName name) {
		return Service.lookup(name);
	}

	public IData invoke(BaseService service, IData pipeline) throws ServiceException {
		return Service.doInvoke(service.getNSName(), pipeline);
	}
}
