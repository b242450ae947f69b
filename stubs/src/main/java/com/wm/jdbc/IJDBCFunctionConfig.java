// Stand-in for the host's JDBC function: the pool it uses.
package com.wm.jdbc;

public interface IJDBCFunctionConfig {
	String getConnPoolAlias();
}
