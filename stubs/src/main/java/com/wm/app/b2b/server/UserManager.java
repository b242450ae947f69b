// Stand-in for the host's user store, in memory for the run. The host starts with the user
// Administrator in the group Administrators.
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserManager {
	private static final Map<String, User> USERS = new LinkedHashMap<String, User>();
	private static final Map<String, Group> GROUPS = new LinkedHashMap<String, Group>();

	static {
		User admin = new User("Administrator");
		USERS.put(admin.getName(), admin);
		Group admins = new Group("Administrators");
		GROUPS.put(admins.getName(), admins);
		admins.add(admin);
	}

	public static synchronized User getUser(String name) {
		return USERS.get(name);
	}

	public static synchronized User addUser(String name) {
		if (USERS.containsKey(name)) {
			throw new IllegalArgumentException("User already exists: " + name);
		}
		User user = new User(name);
		USERS.put(name, user);
		Server.log("user " + name + " added");
		return user;
	}

	public static synchronized Group getGroup(String name) {
		return GROUPS.get(name);
	}

	public static synchronized Group addGroup(String name) {
		if (GROUPS.containsKey(name)) {
			throw new IllegalArgumentException("Group already exists: " + name);
		}
		Group group = new Group(name);
		GROUPS.put(name, group);
		Server.log("group " + name + " added");
		return group;
	}
}
