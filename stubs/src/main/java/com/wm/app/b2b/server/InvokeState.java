// Stand-in for the host's per-thread invoke state: the session of the current call.
package com.wm.app.b2b.server;

public class InvokeState {
	private static final InheritableThreadLocal<Session> SESSION = new InheritableThreadLocal<Session>();

	public static Session getCurrentSession() {
		return SESSION.get();
	}

	public static void setCurrentSession(Session session) {
		SESSION.set(session);
	}
}
