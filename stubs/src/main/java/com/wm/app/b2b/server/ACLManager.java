// Stand-in for the host's ACL store, in memory for the run.
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ACLManager {
	private static final Map<String, ACLGroup> ACLS = new LinkedHashMap<String, ACLGroup>();

	public static synchronized ACLGroup getGroup(String name) {
		return ACLS.get(name);
	}

	public static synchronized ACLGroup addGroup(String name, Group[] allowed, Group[] denied) {
		if (ACLS.containsKey(name)) {
			throw new IllegalArgumentException("ACL already exists: " + name);
		}
		// The denied groups are ignored in this stub, so the ACL keeps only the allowed ones,
		// unlike the host's ACL, which also keeps a denied list.
		ACLGroup acl = new ACLGroup(name, allowed);
		ACLS.put(name, acl);
		Server.log("ACL " + name + " added, allowing " + acl.getAllowed());
		return acl;
	}
}
