// Stand-in for the RBAC engine's DefaultSetObject, written from this project's callers (EAMFilter).
package com.renmeno.tmaxrbac;

public class DefaultSetObject{

	public DefaultSetObject(String type, String value){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
}
