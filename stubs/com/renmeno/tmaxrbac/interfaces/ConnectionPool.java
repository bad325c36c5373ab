// Stand-in for the RBAC engine's ConnectionPool, written from this project's callers (TmaxSsoConnectionPool).
package com.renmeno.tmaxrbac.interfaces;

import java.sql.Connection;

public interface ConnectionPool{

	Connection acquire();
	void release(Connection con);
}
