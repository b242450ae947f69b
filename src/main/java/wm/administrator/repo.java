/*
 * Lists keys from a pub.storage store, filtered by prefix. getKeys reads 'storeName' and 'type'
 * from the pipeline and calls pub.storage:keys in a separate pipeline. It returns in 'keys' only
 * the keys that start with 'type'.
 */
package wm.administrator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Vector;

public final class repo
{
    static final repo _instance;
    
    static repo _newInstance() {
        return new repo();
    }
    
    static repo _cast(final Object o) {
        return (repo)o;
    }
    
    /**
     * The filter is a case-sensitive prefix match: type 'proc' keeps 'process1' and drops 'Proc2'
     * and 'task1'. With no matches, or with no 'keys' returned, the output is an empty array
     * rather than null.
     */
    public static final void getKeys(final IData pipeline) throws ServiceException {
        String type = "";
        String storeName = "";
        final IDataCursor pc = pipeline.getCursor();
        if (pc.first("type")) {
            type = (String)pc.getValue();
        }
        if (pc.first("storeName")) {
            storeName = (String)pc.getValue();
        }
        try {
            final IData tmpPipe = IDataFactory.create();
            IDataCursor tmpc = tmpPipe.getCursor();
            tmpc.insertAfter("storeName", storeName);
            // The cursor is closed before the call and a new one is opened after it, because the
            // result is read back from tmpPipe itself and not from the return value of doInvoke.
            tmpc.destroy();
            Service.doInvoke("pub.storage", "keys", tmpPipe);
            final Vector<String> outKeys = new Vector<String>();
            tmpc = tmpPipe.getCursor();
            if (tmpc.first("keys")) {
                final String[] keys = (String[])tmpc.getValue();
                if (keys != null) {
                    for (int i = 0; i < keys.length; ++i) {
                        if (keys[i].startsWith(type)) {
                            outKeys.addElement(keys[i]);
                        }
                    }
                }
            }
            tmpc.destroy();
            final String[] keyArray = new String[outKeys.size()];
            outKeys.copyInto(keyArray);
            pc.insertAfter("keys", keyArray);
            pc.destroy();
        }
        catch (Exception e) {
            // On failure the caller's cursor is released before the cause is wrapped and rethrown.
            pc.destroy();
            throw new ServiceException(e);
        }
    }
    
    static {
        _instance = new repo();
    }
}
