// Stand-in for the host's service node: a static method name(IData) of the folder's class.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseService extends NSNode {
	private final Method method;

	BaseService(NSName name, Method method) {
		super(name);
		this.method = method;
	}

	IData invoke(IData pipeline) throws ServiceException {
		try {
			method.invoke(null, pipeline);
			return pipeline;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof ServiceException) {
				throw (ServiceException) cause;
			}
			throw new ServiceException(cause);
		} catch (IllegalAccessException e) {
			throw new ServiceException(e);
		}
	}
}
