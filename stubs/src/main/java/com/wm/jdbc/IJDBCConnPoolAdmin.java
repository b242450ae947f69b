// Stand-in for the host's JDBC pool administration.
package com.wm.jdbc;

public interface IJDBCConnPoolAdmin {
	IJDBCFunctionConfig getFunctionConfig(String functionName);
	IJDBCConnPoolConfig getConnPoolConfig(String poolAlias);
	IJDBCDriverConfig getDriverConfig(String driverAlias);
}
