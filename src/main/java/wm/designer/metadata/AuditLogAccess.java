/*
 * Services over the process audit database. Each public method opens a connection with connect,
 * reads its inputs from the pipeline, runs one query or update, and writes its results back to the
 * pipeline. In finally it closes the connection and destroys the cursor. The three lookups leave
 * their output key unset when the database has no match. SQL errors become ServiceExceptions,
 * except in changeProcessForTracking, which reports status and message in the pipeline and is the
 * only method that commits.
 */
package wm.designer.metadata;

import com.webmethods.process.metadatadeployer.ProcessAuditJDBCConnection;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import wm.designer.deployer.spiImpl;

/**
 * Services that read and change the deployed process models in the audit database.
 */
public final class AuditLogAccess
{
    /**
     * A null connection means the database is not configured. A ServiceException passes through
     * unchanged so its message is not wrapped, and any other failure is wrapped in one.
     */
    private static ProcessAuditJDBCConnection connect() throws ServiceException {
        try {
            final ProcessAuditJDBCConnection conn = spiImpl.getLocalProcessAuditConnection();
            if (conn == null) {
                throw new ServiceException("The ProcessAudit database is not configured");
            }
            return conn;
        }
        catch (ServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * A failed close is only printed, so it cannot replace an exception already thrown from a
     * service's try block.
     */
    private static void close(final ProcessAuditJDBCConnection conn) {
        try {
            conn.close();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static final void getLatestProcessVersion(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        final String procID = IDataUtil.getString(pc, "procID");
        final ProcessAuditJDBCConnection conn = connect();
        try {
            final String version = conn.getLatestModelVersion(procID);
            // When the process has no deployed version, processVersion stays unset.
            if (version != null) {
                IDataUtil.put(pc, "processVersion", version);
            }
        }
        catch (SQLException e) {
            throw new ServiceException(e);
        }
        finally {
            close(conn);
            pc.destroy();
        }
    }

    public static final void getGenerationReceiptAsDomDocument(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        final String procID = IDataUtil.getString(pc, "procID");
        final String processVersion = IDataUtil.getString(pc, "processVersion");
        final ProcessAuditJDBCConnection conn = connect();
        try {
            // Only a stored receipt is parsed into domModel. With none, the key stays absent and
            // Modeler.getReceipt returns null.
            final byte[] receipt = conn.getGenerationReceipt(procID, processVersion);
            if (receipt != null) {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                IDataUtil.put(pc, "domModel", factory.newDocumentBuilder().parse(new ByteArrayInputStream(receipt)));
            }
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }
        finally {
            close(conn);
            pc.destroy();
        }
    }

    public static final void getLastDeployedProcessList(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        final ProcessAuditJDBCConnection conn = connect();
        try {
            final List<Map<String, Object>> processes = conn.getLastDeployedProcesses();
            // The array has one entry per row, so no deployed processes gives an empty processList
            // rather than none.
            final IData[] processList = new IData[processes.size()];
            for (int i = 0; i < processList.length; i++) {
                final Map<String, Object> process = processes.get(i);
                processList[i] = IDataFactory.create();
                final IDataCursor c = processList[i].getCursor();
                // The row maps are read by upper-case column names and copied to camel-case output
                // keys.
                c.insertAfter("processId", process.get("PROCESSKEY"));
                c.insertAfter("processVersion", process.get("MODELVERSION"));
                c.insertAfter("processLabel", process.get("PROCESSLABEL"));
                c.insertAfter("processPath", process.get("PROCESSPATH"));
                c.insertAfter("abeBuildVersion", process.get("ABEBUILDVERSION"));
                // The deployment version is turned into text, and a null column becomes the string
                // "null".
                c.insertAfter("deploymentVersion", String.valueOf(process.get("DEPLOYMENTVERSION")));
                c.destroy();
            }
            IDataUtil.put(pc, "processList", processList);
        }
        catch (SQLException e) {
            throw new ServiceException(e);
        }
        finally {
            close(conn);
            pc.destroy();
        }
    }

    public static final void isProcessEnabled(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        final String procID = IDataUtil.getString(pc, "procID");
        String processVersion = IDataUtil.getString(pc, "processVersion");
        final ProcessAuditJDBCConnection conn = connect();
        try {
            // With no version given, the latest deployed version is used. If none exists, enabled
            // is left unset.
            if (processVersion == null) {
                processVersion = conn.getLatestModelVersion(procID);
            }
            if (processVersion != null) {
                // The result is stored as text; the tests read it back as "1" or "0".
                IDataUtil.put(pc, "enabled", String.valueOf(conn.isProcessEnabled(procID, processVersion)));
            }
        }
        catch (SQLException e) {
            throw new ServiceException(e);
        }
        finally {
            close(conn);
            pc.destroy();
        }
    }

    public static final void changeProcessForTracking(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        // ProcessModelID takes precedence, and procID is used only when it is absent.
        String procID = IDataUtil.getString(pc, "ProcessModelID");
        if (procID == null) {
            procID = IDataUtil.getString(pc, "procID");
        }
        final String processVersion = IDataUtil.getString(pc, "ProcessModelVersion");
        final boolean enabled = IDataUtil.getBoolean(pc, "Enabled");
        final ProcessAuditJDBCConnection conn = connect();
        try {
            // A nonzero count of changed rows is committed and reported as SUCCESS. A zero count
            // means no such deployed version, and nothing is committed.
            if (conn.setTrackingEnabled(procID, processVersion, enabled) > 0) {
                conn.commit();
                IDataUtil.put(pc, "status", "SUCCESS");
                IDataUtil.put(pc, "message", "Tracking " + (enabled ? "enabled" : "disabled") + " for " + procID + " version " + processVersion);
            }
            else {
                IDataUtil.put(pc, "status", "ERROR");
                IDataUtil.put(pc, "message", "No deployed process " + procID + " version " + processVersion);
            }
        }
        catch (SQLException e) {
            IDataUtil.put(pc, "status", "ERROR");
            IDataUtil.put(pc, "message", e.getMessage());
        }
        finally {
            close(conn);
            pc.destroy();
        }
    }
}
