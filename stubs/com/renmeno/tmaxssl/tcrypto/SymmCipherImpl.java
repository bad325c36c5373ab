// Stand-in for the maker's crypto library SymmCipherImpl, written from this project's callers (Common.compute):
// algorithm ids 24 SEED, 51/53 ARIA 128/256 (BouncyCastle), 26/28 AES 128/256 (JDK); ECB when no iv is given, else CBC.
package com.renmeno.tmaxssl.tcrypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SymmCipherImpl{

	private final String algorithm;
	private final int keySize;

	private SymmCipherImpl(String algorithm, int keySize){
		this.algorithm = algorithm;
		this.keySize = keySize;
	}

	public static SymmCipherImpl getInstance(ModuleStarter ms, int alg, boolean unused){
		switch(alg){
			case 24: return new SymmCipherImpl("SEED",16);
			case 51: return new SymmCipherImpl("ARIA",16);
			case 53: return new SymmCipherImpl("ARIA",32);
			case 26: return new SymmCipherImpl("AES",16);
			case 28: return new SymmCipherImpl("AES",32);
		}
		throw new IllegalArgumentException("unknown algorithm "+alg);
	}

	// key size in bytes
	public int getKeySize(){
		return keySize;
	}

	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws Exception{
		return cipher(Cipher.ENCRYPT_MODE,key,iv).doFinal(data);
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws Exception{
		return cipher(Cipher.DECRYPT_MODE,key,iv).doFinal(data);
	}

	private Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception{
		String provider = algorithm.equals("AES") ? null : "BC";
		String transformation = algorithm+(iv == null ? "/ECB/PKCS5Padding" : "/CBC/PKCS5Padding");
		Cipher c = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation,provider);
		SecretKeySpec k = new SecretKeySpec(key,algorithm);
		if(iv == null) c.init(mode,k);
		else c.init(mode,k,new IvParameterSpec(iv));
		return c;
	}
}
