// Stand-in for the host's JDBC settings, read from server.properties:
// jdbc.function.<name>.pool, jdbc.pool.<alias>.{url,driver,user,password}, jdbc.driver.<alias>.class.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

public class JDBCConnectionManager {
	private static final IJDBCConnPoolAdmin ADMIN = new IJDBCConnPoolAdmin() {
		public IJDBCFunctionConfig getFunctionConfig(String functionName) {
			final String pool = setting("jdbc.function." + functionName + ".pool");
			return pool == null ? null : () -> pool;
		}

		public IJDBCConnPoolConfig getConnPoolConfig(final String poolAlias) {
			if (setting("jdbc.pool." + poolAlias + ".url") == null) {
				return null;
			}
			return new IJDBCConnPoolConfig() {
				public String getURL() {
					return setting("jdbc.pool." + poolAlias + ".url");
				}

				public String getDriverAlias() {
					return setting("jdbc.pool." + poolAlias + ".driver");
				}

				public String getUserid() {
					return setting("jdbc.pool." + poolAlias + ".user");
				}

				public String getPassword() {
					return setting("jdbc.pool." + poolAlias + ".password");
				}
			};
		}

		public IJDBCDriverConfig getDriverConfig(String driverAlias) {
			final String driverClass = setting("jdbc.driver." + driverAlias + ".class");
			return driverClass == null ? null : () -> driverClass;
		}
	};

	private static String setting(String key) {
		return Server.config().getProperty(key);
	}

	public static IJDBCConnPoolAdmin getConnPoolAdmin() {
		return ADMIN;
	}
}
