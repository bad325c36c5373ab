// Stand-in for the RBAC engine's TmaxRBACInstanceFactory, written from this project's callers (EAMFilter).
package com.renmeno.tmaxrbac;

import com.renmeno.tmaxrbac.interfaces.ConnectionPool;
import com.renmeno.tmaxrbac.interfaces.GroupAdminCommand;
import com.renmeno.tmaxrbac.interfaces.GroupAdvReviewFunction;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;

import org.apache.commons.logging.Log;

public class TmaxRBACInstanceFactory{

	public static TmaxRBACInstanceFactory getFactory(Log log){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
	public void registConnectionPool(ConnectionPool pool){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
	public GroupSupportFunction getGroupSupportFunction(){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
	public GroupAdvReviewFunction getGroupAdvReviewFunction(){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
	public GroupAdminCommand getGroupAdminCommand(){ throw new UnsupportedOperationException("RBAC permission check: a stand-in for the RBAC library, over the JNDI data source"); }
}
