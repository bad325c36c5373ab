// Stand-in for the RBAC engine's AccessLog, written from this project's callers (EAMFilter).
package com.renmeno.ansirbac;

public class AccessLog{

	public void save(String user, String resource, String operation, int result){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
}
