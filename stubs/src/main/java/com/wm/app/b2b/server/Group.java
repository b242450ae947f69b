// Stand-in for the host's user group.
package com.wm.app.b2b.server;

import java.util.LinkedHashSet;
import java.util.Set;

public class Group {
	private final String name;
	private final Set<String> members = new LinkedHashSet<String>();

	Group(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void add(User user) {
		members.add(user.getName());
		Server.log("user " + user.getName() + " added to group " + name);
	}

	public Set<String> getMembers() {
		return members;
	}
}
