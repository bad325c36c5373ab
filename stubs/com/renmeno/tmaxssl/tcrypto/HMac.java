// Stand-in for the maker's crypto library HMac, written from this project's callers (Common): HMAC-SHA256 of the JDK.
package com.renmeno.tmaxssl.tcrypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMac{

	private final Mac mac;

	public HMac() throws Exception{
		mac = Mac.getInstance("HmacSHA256");
	}

	public void init(byte[] key) throws Exception{
		mac.init(new SecretKeySpec(key,"HmacSHA256"));
	}

	public void update(byte[] in, int off, int len){
		mac.update(in,off,len);
	}

	public int getMacSize(){
		return mac.getMacLength();
	}

	public int doFinal(byte[] out, int off) throws Exception{
		mac.doFinal(out,off);
		return mac.getMacLength();
	}
}
