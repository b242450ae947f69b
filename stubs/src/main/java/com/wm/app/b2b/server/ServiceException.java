// Stand-in for the host's service failure.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}
}
