// Stand-in for the host's client session: a user and a locale.
package com.wm.app.b2b.server;

import java.util.Locale;

public class Session {
	private final User user;
	private final Locale locale;

	public Session(User user, Locale locale) {
		this.user = user;
		this.locale = locale;
	}

	public User getUser() {
		return user;
	}

	public Locale getLocale() {
		return locale;
	}
}
