// Stand-in for the maker's crypto library ModuleStarter, written from this project's callers (Common):
// it makes BouncyCastle's provider, which holds SEED and ARIA, available.
package com.renmeno.tmaxssl.tcrypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ModuleStarter{

	private static final ModuleStarter instance = new ModuleStarter();

	private ModuleStarter(){
		if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	public static ModuleStarter getInstance(){
		return instance;
	}
}
