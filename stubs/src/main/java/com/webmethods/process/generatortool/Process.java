// Replacement for the process generator: a process to generate, its file and logical servers.
package com.webmethods.process.generatortool;

import java.util.Properties;

public class Process {
	private String processName;
	private String processProj;
	private String processFilePath;
	private Properties logicalServers = new Properties();

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setProcessProj(String processProj) {
		this.processProj = processProj;
	}

	public void setProcessFilePath(String processFilePath) {
		this.processFilePath = processFilePath;
	}

	public void setLogicalServers(Properties logicalServers) {
		this.logicalServers = logicalServers;
	}

	String getProcessName() {
		return processName;
	}

	String getProcessProj() {
		return processProj;
	}

	String getProcessFilePath() {
		return processFilePath;
	}

	Properties getLogicalServers() {
		return logicalServers;
	}
}
