// Stand-in for the host's outbound password store: "outbound.password.<handle>" in server.properties.
package com.wm.app.b2b.server;

import com.wm.util.security.WmSecureString;

public class OutboundPasswordManager {
	public static WmSecureString retrievePassword(String handle) {
		String password = Server.config().getProperty("outbound.password." + handle);
		return password == null ? null : new WmSecureString(password);
	}
}
