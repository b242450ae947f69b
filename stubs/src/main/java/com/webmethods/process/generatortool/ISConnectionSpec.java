// Replacement for the process generator: the connection to the server of a logical server.
package com.webmethods.process.generatortool;

public class ISConnectionSpec {
	private String logicalServerName;
	private String host;
	private String port;
	private String user;
	private String pwd;
	private boolean useSSL;

	public String getLogicalServerName() {
		return logicalServerName;
	}

	public void setLogicalServerName(String logicalServerName) {
		this.logicalServerName = logicalServerName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	/** How the generator connects: host:port as user, SSL or not (the password is never shown). */
	public String toString() {
		return logicalServerName + " at " + host + ":" + port + " as " + user + (pwd == null || pwd.isEmpty() ? " without" : " with")
				+ " password, SSL " + useSSL;
	}
}
