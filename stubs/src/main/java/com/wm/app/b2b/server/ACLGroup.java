// Stand-in for the host's access control list: the groups it allows.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

public class ACLGroup {
	private final String name;
	private final List<String> allowed = new ArrayList<String>();

	ACLGroup(String name, Group[] allowed) {
		this.name = name;
		for (Group group : allowed) {
			this.allowed.add(group == null ? null : group.getName());
		}
	}

	public String getName() {
		return name;
	}

	public List<String> getAllowed() {
		return allowed;
	}
}
