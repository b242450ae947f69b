// Replacement for the process generator: checks and loads each process file and writes what it
// generates for each logical server to the generation log. A config file (-configFile) holds the
// ProcessConfig record of wm.designer.ProcessGenerator:generateProcess in the host's XML form.
package com.webmethods.process.generatortool;

import com.webmethods.process.generatortool.console.GenerationConsoleUtil;
import com.webmethods.process.model.impl.BusinessProcessDiagram;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ProcessGenerationManager {
	public void generateProcess(Process process) throws Exception {
		BusinessProcessDiagram bpd = new BusinessProcessDiagram();
		if (process.getProcessFilePath() == null) {
			throw new IllegalArgumentException("Process " + process.getProcessName() + " has no process file");
		}
		bpd.loadFromFilePath(process.getProcessFilePath(), null);
		GenerationConsoleUtil.log("process " + process.getProcessProj() + "/" + process.getProcessName() + " (" + bpd.getProcessId()
				+ " version " + bpd.getProcessVersion() + ", " + bpd.getSteps().size() + " steps) from " + process.getProcessFilePath());
		Properties servers = process.getLogicalServers();
		for (Object name : new java.util.TreeSet<Object>(servers.keySet())) {
			int steps = 0;
			for (java.util.Map<String, String> step : bpd.getSteps()) {
				steps += name.equals(step.get("logicalServer")) ? 1 : 0;
			}
			GenerationConsoleUtil.log("  generated " + steps + " steps for logical server " + servers.get(name));
		}
	}

	public void generateProcessFromFile(String[] args) throws Exception {
		String configFile = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-configFile".equals(args[i])) {
				configFile = args[i + 1];
			}
		}
		if (configFile == null) {
			throw new IllegalArgumentException("-configFile is required");
		}
		IData config;
		try (InputStream in = new FileInputStream(configFile)) {
			config = IDataUtil.getIData(new IDataXMLCoder().decode(in).getCursor(), "ProcessConfig");
		}
		if (config == null) {
			throw new IllegalArgumentException(configFile + " holds no ProcessConfig record");
		}
		IDataCursor configCursor = config.getCursor();
		GenerationConsoleUtil.setLogDir(IDataUtil.getString(configCursor, "logDir"));
		IData[] entries = IDataUtil.getIDataArray(IDataUtil.getIData(configCursor, "Processes").getCursor(), "Process");
		List<Process> processes = new ArrayList<Process>();
		for (IData entry : entries) {
			IDataCursor c = entry.getCursor();
			Process process = new Process();
			process.setProcessName(IDataUtil.getString(c, "ProcessName"));
			process.setProcessProj(IDataUtil.getString(c, "ProcessProject"));
			process.setProcessFilePath(IDataUtil.getString(c, "ProcessFile"));
			Properties servers = new Properties();
			for (IData server : IDataUtil.getIDataArray(c, "IntegrationServer")) {
				IDataCursor sc = server.getCursor();
				ISConnectionSpec spec = new ISConnectionSpec();
				spec.setLogicalServerName(IDataUtil.getString(sc, "Name"));
				spec.setHost(IDataUtil.getString(sc, "Host"));
				spec.setPort(IDataUtil.getString(sc, "Port"));
				spec.setUser(IDataUtil.getString(sc, "UserID"));
				spec.setPwd(IDataUtil.getString(sc, "Pwd"));
				spec.setUseSSL(Boolean.valueOf(IDataUtil.getString(sc, "UseSSL")));
				servers.put(spec.getLogicalServerName(), spec);
			}
			process.setLogicalServers(servers);
			processes.add(process);
		}
		GenerationConsoleUtil.initializeLogs();
		for (Process process : processes) {
			generateProcess(process);
		}
	}
}
