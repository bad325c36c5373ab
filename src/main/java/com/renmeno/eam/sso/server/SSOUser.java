/*
 * Pairs an identity with its id type as a key. equals and hashCode both compare the two fields
 * through String.valueOf, so null fields compare and hash without throwing, and equal pairs hash
 * alike.
 */
package com.renmeno.eam.sso.server;

import java.io.Serializable;

class SSOUser implements Serializable{

	final String identity;
	final String idType;

	SSOUser(String identity, String idType){
		this.identity = identity;
		this.idType = idType;
	}

	public boolean equals(Object o){
		if(!(o instanceof SSOUser)) return false;
		SSOUser u = (SSOUser)o;
		return String.valueOf(identity).equals(String.valueOf(u.identity))
			&& String.valueOf(idType).equals(String.valueOf(u.idType));
	}

	public int hashCode(){
		return String.valueOf(identity).hashCode()*31 + String.valueOf(idType).hashCode();
	}
}
