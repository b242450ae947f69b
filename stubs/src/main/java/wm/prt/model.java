// Stand-in for the process engine's model services: the enabled flag of a model version in the
// audit database (the host's JDBC function ProcessAudit).
package wm.prt;

import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;

import java.util.Properties;

public final class model {
	/** A connection to the audit database of the host's ProcessAudit function. */
	public static ProcessAuditJDBCConnection connect() throws Exception {
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		IJDBCConnPoolConfig pool = admin.getConnPoolConfig(admin.getFunctionConfig("ProcessAudit").getConnPoolAlias());
		Properties props = new Properties();
		props.setProperty("driver", admin.getDriverConfig(pool.getDriverAlias()).getDriverClass());
		props.setProperty("url", pool.getURL());
		props.setProperty("user", pool.getUserid());
		props.setProperty("password", pool.getPassword());
		return new ProcessAuditJDBCConnection(props);
	}

	private static void setEnabled(IData pipeline, boolean enabled) {
		IDataCursor c = pipeline.getCursor();
		String id = IDataUtil.getString(c, "ProcessModelID");
		String version = IDataUtil.getString(c, "ProcessModelVersion");
		try {
			ProcessAuditJDBCConnection conn = connect();
			try {
				if (conn.setProcessEnabled(id, version, enabled) == 0) {
					IDataUtil.put(c, "status", "ERROR");
					IDataUtil.put(c, "message", "No deployed process model " + id + " version " + version);
					return;
				}
				conn.commit();
			} finally {
				conn.close();
			}
			IDataUtil.put(c, "status", "SUCCESS");
			IDataUtil.put(c, "message", "Process model " + id + " version " + version + (enabled ? " enabled" : " disabled"));
		} catch (Exception e) {
			IDataUtil.put(c, "status", "ERROR");
			IDataUtil.put(c, "message", String.valueOf(e.getMessage()));
		}
	}

	public static final void enableProcessForExecution(IData pipeline) {
		setEnabled(pipeline, true);
	}

	public static final void disableProcessForExecution(IData pipeline) {
		setEnabled(pipeline, false);
	}
}
