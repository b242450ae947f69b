/*
 * Stores and reads logical-server records through the pub.storage service. addLogicalServer checks
 * the name, builds a record of name, description, type and physical server, and puts it under
 * LOGICAL_SERVER_PREFIX plus the name, so adding the same name again replaces the record.
 * getLogicalServer builds the same key from serverName, gets the stored record and puts a clone of
 * it into the caller's pipeline as logicalServer.
 */
package wm.administrator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Logical servers, kept in pub.storage under LOGICAL_SERVER_PREFIX + name so that
 * wm.administrator.repo:getKeys lists them by that prefix.
 */
public final class user
{
    /**
     * Both methods must join this prefix to the name in the same way, or a stored server can no
     * longer be found by its name.
     */
    static final String LOGICAL_SERVER_PREFIX = "LogicalServer.";
    static final user _instance;
    
    static user _newInstance() {
        return new user();
    }
    
    static user _cast(final Object o) {
        return (user)o;
    }

    public static final void addLogicalServer(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        final String name = IDataUtil.getString(pc, "name");
        // Blank and whitespace-only names are rejected before anything is stored. The cursor is
        // destroyed first because the throw skips the later destroy.
        if (name == null || name.trim().length() == 0) {
            pc.destroy();
            throw new ServiceException("A logical server needs a name");
        }
        final IData logicalServer = IDataFactory.create();
        final IDataCursor lc = logicalServer.getCursor();
        lc.insertAfter("name", name);
        // Optional fields are copied as they come, so a missing description, type or
        // physicalServer is stored as a null value.
        lc.insertAfter("description", IDataUtil.getString(pc, "description"));
        lc.insertAfter("type", IDataUtil.getString(pc, "type"));
        lc.insertAfter("physicalServer", IDataUtil.getString(pc, "physicalServer"));
        lc.destroy();
        pc.destroy();
        final IData tmpPipe = IDataFactory.create();
        final IDataCursor tmpc = tmpPipe.getCursor();
        // For example, the name "Orders" gives the key "LogicalServer.Orders".
        tmpc.insertAfter("key", LOGICAL_SERVER_PREFIX + name);
        tmpc.insertAfter("value", logicalServer);
        tmpc.destroy();
        Service.doInvoke("pub.storage", "put", tmpPipe);
    }

    public static final void getLogicalServer(final IData pipeline) throws ServiceException {
        final IDataCursor pc = pipeline.getCursor();
        final String serverName = IDataUtil.getString(pc, "serverName");
        // A null serverName leaves the pipeline without a logicalServer key, which is the same
        // result an unknown name gives.
        if (serverName != null) {
            final IData tmpPipe = IDataFactory.create();
            final IDataCursor tmpc = tmpPipe.getCursor();
            tmpc.insertAfter("key", LOGICAL_SERVER_PREFIX + serverName);
            Service.doInvoke("pub.storage", "get", tmpPipe);
            // The result is read through the cursor on tmpPipe, not from the value doInvoke
            // returns, so this depends on get writing "value" into the pipeline it was passed.
            final IData logicalServer = IDataUtil.getIData(tmpc, "value");
            tmpc.destroy();
            if (logicalServer != null) {
                IDataUtil.put(pc, "logicalServer", IDataUtil.clone(logicalServer));
            }
        }
        pc.destroy();
    }
    
    static {
        _instance = new user();
    }
}
