// Stand-in for the host's user account.
package com.wm.app.b2b.server;

public class User {
	private final String name;
	private String password;

	User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPassword(String password) {
		this.password = password;
		Server.log("password of user " + name + " set");
	}
}
