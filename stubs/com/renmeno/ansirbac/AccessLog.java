// Stand-in for the RBAC engine's AccessLog, written from this project's callers (EAMFilter):
// one access decision, written as a row by GroupAdminCommand.saveAccessLog.
package com.renmeno.ansirbac;

public class AccessLog{

	public String user, resource, operation;
	public int result;

	public void save(String user, String resource, String operation, int result){
		this.user = user;
		this.resource = resource;
		this.operation = operation;
		this.result = result;
	}
}
