// Stand-in for the host's JDBC driver alias.
package com.wm.jdbc;

public interface IJDBCDriverConfig {
	String getDriverClass();
}
