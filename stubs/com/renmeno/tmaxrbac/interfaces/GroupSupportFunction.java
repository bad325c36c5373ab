// Stand-in for the RBAC engine's GroupSupportFunction, written from this project's callers (EAMFilter).
package com.renmeno.tmaxrbac.interfaces;

import com.renmeno.tmaxrbac.DefaultSetObject;

import java.util.Map;

public interface GroupSupportFunction{

	boolean checkAcces(String user, long time, Map environment, DefaultSetObject object, String operation);
}
