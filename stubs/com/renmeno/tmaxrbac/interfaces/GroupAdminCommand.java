// Stand-in for the RBAC engine's GroupAdminCommand, written from this project's callers (EAMFilter).
package com.renmeno.tmaxrbac.interfaces;

import com.renmeno.ansirbac.AccessLog;

public interface GroupAdminCommand{

	void saveAccessLog(String host, long time, AccessLog log);
}
