// Stand-in for the host's service invoker: a service "folder:name" is the static method name(IData)
// of the class named folder. The caller's pipeline is passed in and returned.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class Service {
	public static BaseService lookup(NSName name) {
		try {
			Class<?> folder = Class.forName(name.getInterfaceName());
			Method method = folder.getMethod(name.getNodeName(), IData.class);
			return Modifier.isStatic(method.getModifiers()) ? new BaseService(name, method) : null;
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			return null;
		}
	}

	public static IData doInvoke(NSName name, IData pipeline) throws ServiceException {
		BaseService service = lookup(name);
		if (service == null) {
			throw new ServiceException("No such service: " + name);
		}
		return service.invoke(pipeline);
	}

	public static IData doInvoke(String folder, String name, IData pipeline) throws ServiceException {
		return doInvoke(NSName.create(folder, name), pipeline);
	}

	public static IData doThreadInvoke(NSName name, IData pipeline) throws ServiceException {
		return doInvoke(name, pipeline);
	}

	public static User getUser() {
		Session session = InvokeState.getCurrentSession();
		return session == null ? null : session.getUser();
	}
}
