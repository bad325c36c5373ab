// Stand-in for the RBAC engine's DefaultSetObject, written from this project's callers (EAMFilter):
// the object of a permission, a type ("url") and a value (the page).
package com.renmeno.tmaxrbac;

public class DefaultSetObject{

	public final String type, value;

	public DefaultSetObject(String type, String value){
		this.type = type;
		this.value = value;
	}
}
