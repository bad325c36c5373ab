/*
 * Default access control that refuses every request: isAccessible always returns false.
 */
package com.renmeno.eam;

/**
 * 금지 Default구현
 */

public class DefaultHttpUrlAccessControl implements HttpUrlAccessControl{

	public boolean isAccessible(String userid, String httpMethod, String url, long time, String clientIp){
		return false;
	}
}
