package com.renmeno.util.etc;

import com.renmeno.eam.sso.server.ServerCommon;

/**
 * Reads the stored form of a user id or password in the configuration files:
 * the form that ServerCommon.encrypt(byte[]) writes.
 */
public class SimpleEnker2{

	public static String decrypt(String data) throws Exception{
		// The decrypted bytes are read as UTF-8; any failure of decrypt reaches the caller.
		return new String(ServerCommon.decrypt(data),"utf-8");
	}
}
