// Stand-in for the RBAC engine's TmaxRBACInstanceFactory, written from this project's callers (EAMFilter).
// A plain RBAC over the tables of rbac.sql beside it, read and written through the registered ConnectionPool:
// a user may do an operation on an object when a row of rbac_permission grants it (the environment is not
// consulted), and each saved AccessLog is a row of rbac_access_log. The one object serves all three functions.
package com.renmeno.tmaxrbac;

import com.renmeno.ansirbac.AccessLog;
import com.renmeno.tmaxrbac.interfaces.ConnectionPool;
import com.renmeno.tmaxrbac.interfaces.GroupAdminCommand;
import com.renmeno.tmaxrbac.interfaces.GroupAdvReviewFunction;
import com.renmeno.tmaxrbac.interfaces.GroupSupportFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class TmaxRBACInstanceFactory implements GroupSupportFunction, GroupAdvReviewFunction, GroupAdminCommand{

	private static final String PERMISSIONS = "select object_type, object_value, operation from rbac_permission where user_id = ?";
	private final Log log;
	private ConnectionPool pool;

	private TmaxRBACInstanceFactory(Log log){
		this.log = log;
	}

	public static TmaxRBACInstanceFactory getFactory(Log log){ return new TmaxRBACInstanceFactory(log); }
	public void registConnectionPool(ConnectionPool pool){ this.pool = pool; }
	public GroupSupportFunction getGroupSupportFunction(){ return this; }
	public GroupAdvReviewFunction getGroupAdvReviewFunction(){ return this; }
	public GroupAdminCommand getGroupAdminCommand(){ return this; }

	public boolean checkAcces(String user, long time, Map environment, DefaultSetObject object, String operation){
		boolean granted = run(PERMISSIONS + " and object_type = ? and object_value = ? and operation = ?",
				new Object[]{user, object.type, object.value, operation}).size() > 0;
		log.debug("RBAC " + user + " " + operation + " " + object.type + ":" + object.value + " -> " + granted);
		return granted;
	}

	public Object userPermissions(String user){
		return run(PERMISSIONS, new Object[]{user});
	}

	public void saveAccessLog(String host, long time, AccessLog log){
		run("insert into rbac_access_log (host, log_time, user_id, object_value, operation, result) values (?, ?, ?, ?, ?, ?)",
				new Object[]{host, Long.valueOf(time), log.user, log.resource, log.operation, Integer.valueOf(log.result)});
	}

	/** runs one statement; the rows of a query as "type:value:operation" */
	private List run(String sql, Object[] params){
		Connection con = pool.acquire();
		try{
			PreparedStatement ps = con.prepareStatement(sql);
			for(int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
			List rows = new ArrayList();
			if(ps.execute()){
				ResultSet rs = ps.getResultSet();
				while(rs.next()) rows.add(rs.getString(1) + ":" + rs.getString(2) + ":" + rs.getString(3));
			}
			ps.close();
			return rows;
		}catch(SQLException ex){
			throw new RuntimeException(ex);
		}finally{
			pool.release(con);
		}
	}
}
