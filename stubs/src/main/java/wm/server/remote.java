// Stand-in for the host's remote server aliases, from server.properties: remote.aliases lists them,
// remote.<alias>.{host,port,user,ssl,timeout} give their settings.
package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.Properties;

public final class remote {
	/** The settings of a configured alias, or null. */
	public static Values aliasValues(String alias) {
		Properties config = Server.config();
		if (alias == null || config.getProperty("remote." + alias + ".host") == null) {
			return null;
		}
		Values values = new Values();
		values.put("host", config.getProperty("remote." + alias + ".host"));
		values.put("port", Integer.valueOf(config.getProperty("remote." + alias + ".port", "5555")));
		values.put("user", config.getProperty("remote." + alias + ".user", ""));
		values.put("ssl", config.getProperty("remote." + alias + ".ssl", "false"));
		values.put("timeout", Double.valueOf(config.getProperty("remote." + alias + ".timeout", "0")));
		return values;
	}

	public static final void serverList(IData pipeline) {
		Values servers = new Values();
		for (String alias : Server.config().getProperty("remote.aliases", "").split(",")) {
			Values values = aliasValues(alias.trim());
			if (values != null) {
				servers.put(alias.trim(), values);
			}
		}
		IDataUtil.put(pipeline.getCursor(), "servers", servers);
	}

	public static final void getAliasValues(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String alias = IDataUtil.getString(c, "alias");
		Values values = aliasValues(alias);
		if (values == null) {
			throw new ServiceException("Unknown remote server alias: " + alias);
		}
		IDataUtil.put(c, "aliasValues", values);
	}
}
