// Replacement for the process metadata deployer's audit-database access, on JDBC (schema:
// stubs/db/processaudit.sql). Not auto-committing; the insert methods take spiImpl's map keys.
package com.webmethods.process.metadatadeployer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class ProcessAuditJDBCConnection {
	private static final String COMMON = "PROCESSKEY=procID MODELVERSION=modelversion DEPLOYMENTVERSION=deploymentversion ";
	private static final String[] PROCESS_DEF = pairs(COMMON + "PROCESSLABEL=label PROCESSPATH=path DESCRIPTION=description"
			+ " CREATEDBY=creator SINGLESTOP=singleStop STOPCOUNT=stopNodeSize TYPE=processType TRACKINGENABLED=trackingenabled"
			+ " LOGGINGLEVEL=minLogLevel VOLATILETRACKING=volTracking VOLATILETRANSITIONS=volTransitions"
			+ " OPTIMIZELOCALLY=optimizeLocally PROCESSFILE=processFile ABEBUILDVERSION=abeBuildVersion"
			+ " DEPLOYMENTTIME=deployTime ENABLED=enabled");
	private static final String[] STEP_DEF = pairs(COMMON + "STEPID=nodeID STEPLABEL=nodeLabel DESCRIPTION=nodeDesc TYPE=type"
			+ " IS_START=startNodes IS_STOP=stopNodes ICON=stepIcon ICON_X=stepDimX ICON_Y=stepDimY ICON_WIDTH=stepDimW"
			+ " ICON_HEIGHT=stepDimH SERVER=serverDesc COMPONENT=component SUBPROCESSKEY=key INLINESTEPID=parentNodeId"
			+ " REFSTEPID=refStepId");
	private static final String[] TRANS_DEF = pairs(COMMON + "SOURCESTEPID=nodeID TARGETSTEPID=tarNodeID SOURCEX=srcX"
			+ " SOURCEY=srcY TARGETX=tarX TARGETY=tarY VISUALTYPE=lineStyle TYPE=isDataConn LABEL=connLabel"
			+ " CONDITION_=condString LEVELCHANGE=levelChange");
	private static final String[] PROCESS_IMAGE = pairs(COMMON + "STEPID=stepID PROCESSIMAGE=image TYPE=imageType"
			+ " WIDTH=imageWidth HEIGHT=imageHeight");
	private static final String[] CUSTOM_DEF = pairs(COMMON + "STEPID=nodeID DOCUMENTTYPE=docType DOCUMENTNAME=docName"
			+ " FIELDNAME=fieldName FIELDALIAS=fieldAlias FIELDTYPE=fieldType TYPE=dataItemType INPUTFIELD=isInput");

	public static final String[] PROCESS_DEF_COL = columns(PROCESS_DEF);
	public static final String[] STEP_DEF_COL = columns(STEP_DEF);
	public static final String[] TRANS_DEF_COL = columns(TRANS_DEF);
	public static final String[] PROCESS_IMAGE_COL = columns(PROCESS_IMAGE);
	public static final String[] CUSTOM_DEF_COL = columns(CUSTOM_DEF);

	private final Connection connection;

	/** Properties driver, url, user and password. */
	public ProcessAuditJDBCConnection(Properties props) throws SQLException {
		String driver = props.getProperty("driver");
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException | NullPointerException e) {
			throw new SQLException("No JDBC driver " + driver, e);
		}
		connection = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
		connection.setAutoCommit(false);
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
	}

	private static String[] pairs(String text) {
		return text.trim().split(" +");
	}

	private static String[] columns(String[] pairs) {
		String[] columns = new String[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			columns[i] = pairs[i].substring(0, pairs[i].indexOf('='));
		}
		return columns;
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// as text, so that the driver keeps the milliseconds of a time
			statement.setObject(i + 1, params[i] instanceof Timestamp ? params[i].toString() : params[i]);
		}
		return statement;
	}

	private void insert(String table, String[] pairs, Map<?, ?> row) throws SQLException {
		String[] columns = columns(pairs);
		Object[] values = new Object[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			values[i] = row.get(pairs[i].substring(pairs[i].indexOf('=') + 1));
		}
		String marks = String.join(",", java.util.Collections.nCopies(columns.length, "?"));
		try (PreparedStatement statement = prepare("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + marks + ")", values)) {
			statement.executeUpdate();
		}
	}

	public void insertToProcessDefTable(Map<?, ?> row) throws SQLException {
		insert("WMPROCESSDEFINITION", PROCESS_DEF, row);
	}

	public void insertToStepDefTable(Map<?, ?> row) throws SQLException {
		insert("WMSTEPDEFINITION", STEP_DEF, row);
	}

	public void insertToTransDefTable(Map<?, ?> row) throws SQLException {
		insert("WMSTEPTRANSITIONDEFINITION", TRANS_DEF, row);
	}

	public void insertToProcessImageTable(Map<?, ?> row) throws SQLException {
		insert("WMPROCESSIMAGE", PROCESS_IMAGE, row);
	}

	@SuppressWarnings("rawtypes")
	public void insertToCustomDefTable(List<? extends Map> rows) throws SQLException {
		for (Map<?, ?> row : rows) {
			insert("WMCUSTOMFIELDDEFINITION", CUSTOM_DEF, row);
		}
	}

	private ResultSet query(String table, String processKey, String modelVersion, int deploymentVersion) throws SQLException {
		return prepare("SELECT * FROM " + table + " WHERE PROCESSKEY=? AND MODELVERSION=? AND DEPLOYMENTVERSION=?",
				processKey, modelVersion, deploymentVersion).executeQuery();
	}

	public ResultSet getProcessDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
		return query("WMPROCESSDEFINITION", processKey, modelVersion, deploymentVersion);
	}

	public ResultSet getProcessStepDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
		return query("WMSTEPDEFINITION", processKey, modelVersion, deploymentVersion);
	}

	public ResultSet getProcessTransDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
		return query("WMSTEPTRANSITIONDEFINITION", processKey, modelVersion, deploymentVersion);
	}

	public ResultSet getProcessImageData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
		return query("WMPROCESSIMAGE", processKey, modelVersion, deploymentVersion);
	}

	public ResultSet getCustomDefData(String processKey, String modelVersion, int deploymentVersion) throws SQLException {
		return query("WMCUSTOMFIELDDEFINITION", processKey, modelVersion, deploymentVersion);
	}

	/** The highest deployment version of a process, 0 when it was never deployed. */
	public int getLastDeploymentVersion(String processKey) throws SQLException {
		try (PreparedStatement statement = prepare("SELECT MAX(DEPLOYMENTVERSION) FROM WMPROCESSDEFINITION WHERE PROCESSKEY=?", processKey);
				ResultSet rs = statement.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/** The row of the latest deployment of a process (of a model version when one is given), or null. */
	private Map<String, Object> latestDeployment(String processKey, String modelVersion) throws SQLException {
		String sql = "SELECT PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, PROCESSLABEL, PROCESSPATH, ABEBUILDVERSION,"
				+ " ENABLED, TRACKINGENABLED FROM WMPROCESSDEFINITION WHERE PROCESSKEY=?" + (modelVersion == null ? "" : " AND MODELVERSION=?")
				+ " ORDER BY DEPLOYMENTVERSION DESC LIMIT 1";
		try (PreparedStatement statement = modelVersion == null ? prepare(sql, processKey) : prepare(sql, processKey, modelVersion);
				ResultSet rs = statement.executeQuery()) {
			return rs.next() ? row(rs) : null;
		}
	}

	private static Map<String, Object> row(ResultSet rs) throws SQLException {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
			row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
		}
		return row;
	}

	/** The enabled flag (0 or 1) of the latest deployment of a model version. */
	public int isProcessEnabled(String processKey, String modelVersion) throws SQLException {
		Map<String, Object> row = latestDeployment(processKey, modelVersion);
		if (row == null) {
			throw new SQLException("Process " + processKey + " version " + modelVersion + " is not deployed");
		}
		return ((Number) row.get("ENABLED")).intValue();
	}

	/** The model version of the latest deployment of a process, or null. */
	public String getLatestModelVersion(String processKey) throws SQLException {
		Map<String, Object> row = latestDeployment(processKey, null);
		return row == null ? null : (String) row.get("MODELVERSION");
	}

	/** When the model version was last deployed, in milliseconds. */
	public Optional<Long> getProcessDeployTime(String processKey, String modelVersion) throws SQLException {
		try (PreparedStatement statement = prepare("SELECT DEPLOYMENTTIME FROM WMPROCESSDEFINITION WHERE PROCESSKEY=? AND MODELVERSION=?"
				+ " ORDER BY DEPLOYMENTVERSION DESC LIMIT 1", processKey, modelVersion); ResultSet rs = statement.executeQuery()) {
			Timestamp time = rs.next() ? rs.getTimestamp(1) : null;
			return time == null ? Optional.empty() : Optional.of(time.getTime());
		}
	}

	/** The latest deployment of every process. */
	public List<Map<String, Object>> getLastDeployedProcesses() throws SQLException {
		List<String> keys = new ArrayList<String>();
		try (PreparedStatement statement = prepare("SELECT DISTINCT PROCESSKEY FROM WMPROCESSDEFINITION ORDER BY PROCESSKEY");
				ResultSet rs = statement.executeQuery()) {
			while (rs.next()) {
				keys.add(rs.getString(1));
			}
		}
		List<Map<String, Object>> processes = new ArrayList<Map<String, Object>>();
		for (String key : keys) {
			processes.add(latestDeployment(key, null));
		}
		return processes;
	}

	private int setFlag(String column, String processKey, String modelVersion, boolean on) throws SQLException {
		try (PreparedStatement statement = prepare("UPDATE WMPROCESSDEFINITION SET " + column + "=? WHERE PROCESSKEY=? AND MODELVERSION=?",
				on ? 1 : 0, processKey, modelVersion)) {
			return statement.executeUpdate();
		}
	}

	/** Sets the enabled flag of every deployment of a model version; the count of rows changed. */
	public int setProcessEnabled(String processKey, String modelVersion, boolean enabled) throws SQLException {
		return setFlag("ENABLED", processKey, modelVersion, enabled);
	}

	/** Sets the tracking flag of every deployment of a model version; the count of rows changed. */
	public int setTrackingEnabled(String processKey, String modelVersion, boolean enabled) throws SQLException {
		return setFlag("TRACKINGENABLED", processKey, modelVersion, enabled);
	}

	/** Keys procID, modelVersion and receipt (bytes). */
	public void addGenerationReceipt(Map<?, ?> receipt) throws SQLException {
		try (PreparedStatement statement = prepare("INSERT INTO WMGENERATIONRECEIPT (PROCESSKEY, MODELVERSION, RECEIPT) VALUES (?,?,?)",
				receipt.get("procID"), receipt.get("modelVersion"), receipt.get("receipt"))) {
			statement.executeUpdate();
		}
	}

	/** The latest generation receipt of a model version, or null. */
	public byte[] getGenerationReceipt(String processKey, String modelVersion) throws SQLException {
		try (PreparedStatement statement = prepare("SELECT RECEIPT FROM WMGENERATIONRECEIPT WHERE PROCESSKEY=? AND MODELVERSION=? ORDER BY SEQ DESC LIMIT 1",
				processKey, modelVersion); ResultSet rs = statement.executeQuery()) {
			return rs.next() ? rs.getBytes(1) : null;
		}
	}

	/**
	 * Whether the database keeps the deploy data of checkpoints, in a table WMPROCESSDEPLOY
	 * (CHECKPOINTID, PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION). This stand-in's schema has none:
	 * its checkpoints live in the deployer's artifact store alone.
	 */
	public boolean checkACDLCheckpointSupport() throws SQLException {
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "WMPROCESSDEPLOY", null)) {
			return rs.next();
		}
	}

	/** The deploy data of a checkpoint; empty when the database keeps none. */
	public Map<String, Object> getProcessDeployData(String checkpointId) throws SQLException {
		if (!checkACDLCheckpointSupport()) {
			return new LinkedHashMap<String, Object>();
		}
		try (PreparedStatement statement = prepare("SELECT * FROM WMPROCESSDEPLOY WHERE CHECKPOINTID=?", checkpointId);
				ResultSet rs = statement.executeQuery()) {
			return rs.next() ? row(rs) : new LinkedHashMap<String, Object>();
		}
	}

	/** Deletes and commits the deploy data of a checkpoint, where the database keeps it. */
	public void deleteFromProcessDeployTable(String checkpointId) throws SQLException {
		if (checkACDLCheckpointSupport()) {
			try (PreparedStatement statement = prepare("DELETE FROM WMPROCESSDEPLOY WHERE CHECKPOINTID=?", checkpointId)) {
				statement.executeUpdate();
			}
			connection.commit();
		}
	}

	public void testDBConn() throws SQLException {
		if (!connection.isValid(5)) {
			throw new SQLException("The audit database does not answer");
		}
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void close() throws SQLException {
		connection.close();
	}
}
