// Stand-in for the host's key/value storage, in memory for the run: stores by storeName and key.
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class storage {
	/**
	 * Entries live only in this static map and are lost when the JVM stops, unlike the host's
	 * pub.storage, which keeps its entries in persistent storage across restarts.
	 */
	private static final Map<String, Map<String, Object>> STORES = new HashMap<String, Map<String, Object>>();

	private static synchronized Map<String, Object> store(IDataCursor c) {
		String storeName = IDataUtil.getString(c, "storeName");
		return STORES.computeIfAbsent(storeName == null ? "" : storeName, x -> new TreeMap<String, Object>());
	}

	private static String key(IDataCursor c) throws ServiceException {
		String key = IDataUtil.getString(c, "key");
		if (key == null || key.isEmpty()) {
			throw new ServiceException("pub.storage: key is required");
		}
		return key;
	}

	public static final void put(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		Map<String, Object> store = store(c);
		synchronized (storage.class) {
			store.put(key(c), IDataUtil.get(c, "value"));
		}
	}

	public static final void get(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		Map<String, Object> store = store(c);
		synchronized (storage.class) {
			IDataUtil.put(c, "value", store.get(key(c)));
		}
	}

	public static final void keys(IData pipeline) {
		IDataCursor c = pipeline.getCursor();
		Map<String, Object> store = store(c);
		synchronized (storage.class) {
			IDataUtil.put(c, "keys", store.keySet().toArray(new String[0]));
		}
	}
}
