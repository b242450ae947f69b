// Replacement for the process metadata deployer: writes a diagram's rows (process, steps,
// transitions, images) and its generation receipt to the audit database as the next deployment
// version of the process. The receipt is a plain XML:
// <generationReceipt processKey version package><logicalServer name physicalServer type/>...</generationReceipt>
// with each step's logical server as the host's wm.administrator.user:getLogicalServer knows it.
package com.webmethods.process.metadatadeployer;

import com.webmethods.process.model.IBusinessProcessDiagram;
import com.webmethods.process.model.impl.BusinessProcessDiagram;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MetadataDeployer {
	private static final int PRT_PROCESS_TYPE = 1;
	private static final int IPE_PROCESS_TYPE = 2;
	private static final int JPG_IMAGE = 1;
	private static final int SVG_IMAGE = 2;

	private final BusinessProcessDiagram bpd;
	private final String processFile;
	private final byte[] imageJPG;
	private final byte[] imageSVG;
	private final ProcessAuditJDBCConnection conn;
	private byte[] modelFile;
	private boolean deployerCall;
	private int processType;
	private String abeBuildVersion;

	public MetadataDeployer(IBusinessProcessDiagram bpd, String processFile, byte[] imageJPG, byte[] imageSVG,
			ProcessAuditJDBCConnection conn, Object context) {
		this.bpd = (BusinessProcessDiagram) bpd;
		this.processFile = processFile;
		this.imageJPG = imageJPG;
		this.imageSVG = imageSVG;
		this.conn = conn;
	}

	public MetadataDeployer(IBusinessProcessDiagram bpd, String processFile, ProcessAuditJDBCConnection conn, Object context) {
		this(bpd, processFile, null, null, conn, context);
	}

	public void setDeployerCall(boolean deployerCall) {
		this.deployerCall = deployerCall;
	}

	public void setPRTProcessType() {
		processType = PRT_PROCESS_TYPE;
	}

	public void setIPEProcessType() {
		processType = IPE_PROCESS_TYPE;
	}

	public void setAbeBuildVersion(String abeBuildVersion) {
		this.abeBuildVersion = abeBuildVersion;
	}

	/** Reads the model file; without one, the diagram's own file form is stored. */
	public void loadModelFile() throws IOException {
		if (processFile != null && new File(processFile).isFile()) {
			modelFile = Files.readAllBytes(new File(processFile).toPath());
		} else {
			modelFile = bpd.toXml().getBytes(StandardCharsets.UTF_8);
		}
	}

	public String getEventLoggingLevel() {
		return String.valueOf(bpd.getBusinessProcessConfig().getMinimumLoggingLevel());
	}

	public void testJDBCConnection() throws SQLException {
		conn.testDBConn();
	}

	/** Writes the deployment and commits it. */
	public void localJDBCDeploy() throws Exception {
		try {
			writeDeployment();
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		}
	}

	/** Writes the deployment and rolls it back: whether it would have worked. */
	public boolean localJDBCSimulate() throws SQLException {
		try {
			writeDeployment();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			conn.rollback();
		}
	}

	private void writeDeployment() throws Exception {
		if (modelFile == null) {
			loadModelFile();
		}
		String key = bpd.getProcessId();
		String version = bpd.getProcessVersion();
		int deploymentVersion = conn.getLastDeploymentVersion(key) + 1;
		int stops = 0;
		for (Map<String, String> step : bpd.getSteps()) {
			Map<String, Object> row = row(key, version, deploymentVersion);
			row.put("nodeID", step.get("id"));
			row.put("nodeLabel", step.get("label"));
			row.put("nodeDesc", step.get("description"));
			row.put("type", step.get("type") == null ? 0 : Integer.parseInt(step.get("type")));
			row.put("startNodes", "true".equals(step.get("start")));
			row.put("stopNodes", "true".equals(step.get("stop")));
			row.put("serverDesc", step.get("logicalServer"));
			row.put("component", step.get("component"));
			conn.insertToStepDefTable(row);
			stops += "true".equals(step.get("stop")) ? 1 : 0;
		}
		for (Map<String, String> transition : bpd.getTransitions()) {
			Map<String, Object> row = row(key, version, deploymentVersion);
			row.put("nodeID", transition.get("from"));
			row.put("tarNodeID", transition.get("to"));
			row.put("connLabel", transition.get("label"));
			row.put("condString", transition.get("condition"));
			row.put("isDataConn", false);
			conn.insertToTransDefTable(row);
		}
		writeImage(key, version, deploymentVersion, imageJPG, JPG_IMAGE);
		writeImage(key, version, deploymentVersion, imageSVG, SVG_IMAGE);
		Map<String, Object> row = row(key, version, deploymentVersion);
		row.put("label", bpd.getAttribute("label"));
		row.put("path", key);
		row.put("description", bpd.getAttribute("description"));
		row.put("creator", deployerCall ? "deployer" : System.getProperty("user.name"));
		row.put("singleStop", stops == 1);
		row.put("stopNodeSize", stops);
		row.put("processType", processType);
		row.put("trackingenabled", 1);
		row.put("minLogLevel", bpd.getBusinessProcessConfig().getMinimumLoggingLevel());
		row.put("volTracking", false);
		row.put("volTransitions", false);
		row.put("optimizeLocally", false);
		row.put("processFile", modelFile);
		row.put("abeBuildVersion", abeBuildVersion);
		row.put("deployTime", new Timestamp(System.currentTimeMillis()));
		row.put("enabled", 0);
		conn.insertToProcessDefTable(row);
		Map<String, Object> receipt = new HashMap<String, Object>();
		receipt.put("procID", key);
		receipt.put("modelVersion", version);
		receipt.put("receipt", receipt(key, version).getBytes(StandardCharsets.UTF_8));
		conn.addGenerationReceipt(receipt);
	}

	private static Map<String, Object> row(String key, String version, int deploymentVersion) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("procID", key);
		row.put("modelversion", version);
		row.put("deploymentversion", deploymentVersion);
		return row;
	}

	private void writeImage(String key, String version, int deploymentVersion, byte[] image, int type) throws SQLException {
		if (image != null) {
			Map<String, Object> row = row(key, version, deploymentVersion);
			row.put("stepID", "");
			row.put("image", image);
			row.put("imageType", type);
			row.put("imageWidth", 0);
			row.put("imageHeight", 0);
			conn.insertToProcessImageTable(row);
		}
	}

	private String receipt(String key, String version) throws Exception {
		StringBuilder sb = new StringBuilder("<generationReceipt processKey=\"").append(escape(key)).append("\" version=\"")
				.append(escape(version)).append("\" package=\"").append(escape(bpd.getPackageName())).append("\">\n");
		Set<String> logicalServers = new LinkedHashSet<String>();
		for (Map<String, String> step : bpd.getSteps()) {
			if (step.get("logicalServer") != null && !step.get("logicalServer").isEmpty()) {
				logicalServers.add(step.get("logicalServer"));
			}
		}
		for (String name : logicalServers) {
			IData input = IDataFactory.create();
			IDataUtil.put(input.getCursor(), "serverName", name);
			IDataCursor c = Service.doInvoke("wm.administrator.user", "getLogicalServer", input).getCursor();
			IData logicalServer = IDataUtil.getIData(c, "logicalServer");
			if (logicalServer != null) {
				IDataCursor lc = logicalServer.getCursor();
				sb.append("  <logicalServer name=\"").append(escape(name)).append("\" physicalServer=\"")
						.append(escape(IDataUtil.getString(lc, "physicalServer"))).append("\" type=\"")
						.append(escape(IDataUtil.getString(lc, "type"))).append("\"/>\n");
			}
		}
		return sb.append("</generationReceipt>\n").toString();
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
