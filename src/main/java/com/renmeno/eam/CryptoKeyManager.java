/*
 * Runs Diffie-Hellman exchanges to derive symmetric keys and caches them by service name. Keys
 * this side obtained as a client go in one map, and keys it derived as a server go in another. As
 * a client, initClient must run before clientHandshake: it makes a key pair from one of the
 * built-in groups, sends its public key in hex to the configured URL, turns the hex reply into the
 * peer's key and stores the derived key. As a server, serverHandshake takes a hex public key,
 * builds a pair in the same group, stores the derived key and returns its own public key in hex.
 * The KeyAgreement and KeyPairGenerator are shared, so the methods that use them are synchronized.
 */
package com.renmeno.eam;

import com.renmeno.util.Hex;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 공개키 교환 관리자 
 */
public class CryptoKeyManager {
	/**
	 * Service name to key derived in serverHandshake; setServerKey limits its growth.
	 */
	private Hashtable serverkeys = new Hashtable();
	/**
	 * Keyed by client_Service and filled by clientHandshake.
	 */
	private Hashtable clientkeys = new Hashtable();
	private KeyFactory kf;
	/**
	 * A single instance reinitialised for every exchange, so it is used only inside synchronized
	 * methods.
	 */
	private KeyAgreement ka;
	private KeyPairGenerator kpg;

	/**
	 * Set by initClient; while client_Url is null, clientHandshake throws at once.
	 */
	private String client_Service;
	private String client_Url;
	private String client_Algorithm;
	/**
	 * Key length in bits; the stored key uses the first client_Keysize/8 bytes of the shared
	 * secret.
	 */
	private int client_Keysize;

	public CryptoKeyManager(){
		// All three engines are created in one try, so if an earlier getInstance fails, the later
		// fields stay null as well; each method checks its engine for null and returns null.
		try{
			ka = KeyAgreement.getInstance("DH");
			kf = KeyFactory.getInstance("DH");
			kpg = KeyPairGenerator.getInstance("DH");
		}
		catch(NoSuchAlgorithmException ex){
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(ex)}));
		}
	}

	public void initClient(String client_Service, String client_Url, String client_Algorithm, int client_Keysize){
		this.client_Service = client_Service;
		this.client_Url = client_Url;
		this.client_Algorithm = client_Algorithm;
		this.client_Keysize = client_Keysize;
	}

	// 키생성용 DH parameter 10개 (p, g)
	static private final String[][] DH_PARAMSPEC = new String[][] { 
			{"f8e69850da10d26de6e7579b06f57d65bb6a5ff2364042e28e67c980d394243e8ab378c8bc924d8e2b2997fd9650bc43b3c34ea18c176f911283449e5ce94966ea4354b13e1214dc0dc9d8f9825c178370ac5ad8d94cb27b5f39c51d4f9743d48e9dd0abba9ee20bd4e03f75bbb9f52080160fb34288617c2aeeb139b37249d5",
				"f0cb497b0c5768eb2b55e27362bf646f90985a642ffb7e7f109954701f1ce6d36fa3df1d564a98f7a729a7eaddfbe12e93047f22bce499c35204550bc3575e2aec2cc64c0f3fb9b765749e08c8b7ec4444a112f46331a3978714a2a1995f3a2163726cbe70bf83dec21186a3510183ba3468faf187804477181f06ca9d1ccda6"},
			{"aa51b504493de8b1601bd48a45828b4af7b61d068c94887d81f6af2eb1e5322f6b791be50038853ed76c22b3a132d282301d1dd1fc062b30ece9b1c51bad52d7f274b1789eccd22896e33ef74d6aabc49f679baef557a466c7032c0e57632af11f98b097aa9e5fcfc422bdde710458477c6a266ea537aa11dbcea439602f0f69",
				"4c425af8a25811de5999d6ade1328b24c4075b054abe24f2b601860bc1d3701bbf6522d2d5e1513c77dfe9f573b43038d12de78f315f0fc06bbd5e72c5d58e25ba8415fa67f592326e7a9c2da23d8c9e8f6bc2810d509dd699398e2166f510f9dee6cfcae8a31f314e4b3ed4196d6ee603f6060f33c7f823074b2fe04e115741"},
			{"abdc314845c65216a35639e3b3912a213f8cb3d2ac6d700b074eae08ec644b43e1a52bf00bf54b5432cf66962420c6d2598661e34dcc3798f7836155e39ecea62b017f84e24808c198f1532cf63418f2e0de591375ccc6a1c4afdcf0ca4779f7970e337d220ec95aa6f84047784e1d24d98df6fcf2952725c4506be483460d03",
				"54d6837ee0749f8e4ed75f2857fd43c039a9629435dc35ab6f63fa236ea46bf7fcbfae15cbdf3814a7bd8766dec47f81aa4e5167b1d75b60299a31927bb22ae3964385b0b33cc05fe9272ff1ae03a9f5974c8a8b18aa17fcaf5e28303e00109063ffb374bfec681e7b8136c3db65c342d06264dcceeac6cdeb8d0c2476241690"},
			{"f9c1ecea9df989839d2e8bb293f40ffedc892b398109998021a32d1ca010c73a2d688e34958d9cc655b2c07bde29b864951573bc777a9f1cc618fb9c4b09e2fb827be1f4e10dc8bab3e7b0b0fc9b46193cfedde1a379376feb044a32e56a1d6336c86e885c680862a1abb2164dbcbfdf4bc6f6d8144654952a9da7ef5f57bb47",
				"4aa1b4959c3765ce09bb0171917a9cbd2cdc9a784194d9c3ff6dc7729d199c082e4d731bc004f94d3b809e42b58966189ec61e7ad872ea055535b1637dcc9762b64632942a973bf90e46c4d6ac7068addb93970ec52d29213553796db3038242d240dbd42e8ac23c717a5b2ec6ce9e178473f124121e1b979fb1087d77a03e5c"},
			{"c9e21c1236ca4845add37031db524f21af8330ee2c5a74d63e70022448e1fd444342ca206a9167540927c938cb37edb1d7c38b240748f12112bccd744a494112e7be2508b2899cc5c2434095f3aae4d7445656449950f64c3f17f60884df14845b4c903b062a9e8c88d56126d96d28a127b7092ade33dce75f23f3c316c4bec5",
				"4e19ab4cd53de6ba9f09b2e4e50cf90a9f17449116e2e8fabf41f8230551412cd1c5ee65ae37d4596ae872136d80c12264877a4b4ab5a4efc5c7335d88c3cc1376dfac16a8242612cf89f5d481050962ab8c6994a30b7af40a6650d87849b9f9faab79b6996e9ecfd2241c6c583d8d0645ad95e874afe599828321434aa7c408"},
			{"deb07e89f1dee01eebba1a8553cdc78101a123e0e23c661388b33f72fc80af2302be9627e310100040561819ec4b7b3bebbe46ff260b4556ffbd8d6043b36e632a18e0be5bde49fef3f56cc7bf587ebffe7487f0a0426fd76afaeb14eb509d1a1dddd1e920f624d5fcb1a3773926ecddd4069b8fc445f41ec62bb88491207949",
				"201fdc5ed45905f6475ea78ff6319d1d4cf4c05a469f0f0465b858d2a6338a45d22265fcfc823fe51d853897becb38689f00478daa53023e955494d60c65e2d9cfebeb764d6319ddfaf520ab2c0c71d5814669783ee7e42fafab77e6b7fa60733893e0ef77fb24aede693de9d215561c21674c30662d5aa62fdec5e32a60dbd2"},
			{"fbe47f3628cd5a44703063289f920dccaac20ab4d895b17d091172bcd87995c66f042c8983d17674182f4d82ad8b51461f52bee86fcdf812e43ac62587b506c8a07327946218f0a10c9fb8b610518e546c97d5e34f5eabb3c218e5c8d0a7fe42afd72a12d65b85de9cd13f40f264f9ac40aecaa8c03082f023dab041077ed1f7",
				"c22e7ac82505bfdd95b2b773220afa7d8ea8965c6c637910f47fa986a7bab5c114fc9d48f59512fc7bbd4016f701d604b2af74111570fcb90f010defaaa9ce7f2cc02dd34d23d2a389e8a23042e9655f0e475c9d3b3cd52d96f73c828114d1c945aceaed1fe5080b442a0fdf157e9d6b3326c8450a9a3861861330752cc12eb7"},
			{"d743a2b9628766704e6e34227fbf9724e0b302e68f435df901a6c9175f85744ad3b485c57e586a6d9750ce9ff23c6165b92f2e7eac0e766fce4e4db7b5668835b3828dc93c7e45b4045ec90fca1d178890daef4c6ced57c549afbcb060902dd8891f6f60858f1688a5bd75a126e25ae3fd87e51c37a2915f40bd819f6cb8bd0b",
				"c56f4c463b376324485e8407befed6802f782512c11d8e19a50eef25eea9cc5794039f4b3e8169b89f726f9842c10cbbb6c518b9f46e5726885ef64721dcdb3ae42d0f9afe761f7dc2b080dbeb931d5c2792d509b3d95547acfd7ef6dec07d109fcd5f2cd073b8d27d4591e48378a0114fb0f84f23cdaf7c3369551458c21a5"},
			{"a2e2883cd61cbcfa36b2eeb9d0257814c9a5f2b28f4a8c90c375be185122b216c1d8fd5c6f6887a67c4180c078764da4773dcfe3650dbee9681ac921805a5ba70756e15749de8097c9053de82f2171c342437ed7d2e30bd262e88f4354fc9fffa3e14b327ba49b4d4fd2b7c70c0415fae14c21cb4da4d3c749fef5e5730610a1",
				"1c4c8aaeec28f8684f7aa84244c6546f9dd5a6fcbc8c7b41bc5409d26ecab821dc341feff89e1c36781e8a1aeaa975272434f08e9daf4db25b8511ff1a6c464d1dfc035600a3bfea6ac4a796cc0b9c515442c729e359edf8735b31f2a1018ccb82ff2dadcc15b6f274f7a0672b60ebba8d924ec1ff72e5584a7023b03a4814a6"},			
			{"806792d8608aade11561c233f361f0c17e585da7cc987ca2c7a51bcfeec6456f1b9a388b9880c3674a014744b52b62c5c594361b6b069c7d3bdcb259d54530660b1e9a0bb57451b11a02c5dedbb8cc0b16d3856467b83c5dbc3f8744f842c5b621457663fcfa85f9f2ace38ec8dff0a85791ed3f1690fc763c834b96a0007bbb",
				"449eb970f5f7fbde47c9470ac8527fb0cbc0455e57aa624166edc8e53551c3a0aeb80a69c43be2904af7e9cb82e2aef03dc8ada28ec72fcabd5f0b1b36eadda5c53c50d28c11877836a235bce172e44a755185f018e7e37687b437f88a78ad70386b5e5b4c766c9fba61595c363d1cb0e0f661ae47f19f0e9c844fe8f6a56715"}
	};

	/**
	 * Returns null when no handshake has stored a key under this name.
	 */
	public synchronized SecretKey getClientKey(String client){
		return (SecretKey)clientkeys.get(client);
	}
	public synchronized SecretKey getServerKey(String service){
		return (SecretKey)serverkeys.get(service);
	}
	private synchronized boolean setClientKey(String client, SecretKey master){
		// The size is checked before put, so a map holding 256 entries still accepts a 257th;
		// after that, every put is refused, even for a name already present.
		if(clientkeys.size()>256)return false;
		clientkeys.put(client,master);
		return true;
	}
	private synchronized boolean setServerKey(String service, SecretKey master){
		if(serverkeys.size()>256)return false;
		serverkeys.put(service,master);
		return true;
	}
	/**
	 * The steps must run in order: init with our private key, doPhase with the peer key as the
	 * last phase, then generateSecret. Another thread's calls in between would mix two exchanges,
	 * hence synchronized. Returns the raw shared secret, or null on any failure.
	 */
	public synchronized byte[] generateSecret(KeyPair kp, PublicKey key){
		if(ka==null){
			(new Exception(Common.format(1200042,null))).printStackTrace();
			return null;
		}
		try{
			ka.init(kp.getPrivate());
		    ka.doPhase(key, true);
		}
		catch(InvalidKeyException ex){
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(ex)}));
			return null;
		}
		catch(Exception e){
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(e)}));
			return null;
		}
	    return ka.generateSecret();
	}
	/**
	 * Keeps the first size/8 bytes of the secret, e.g. size 128 gives 16 bytes. size/8 must not
	 * exceed the secret length, or SecretKeySpec throws IllegalArgumentException.
	 */
	public SecretKey generateSecretKey(KeyPair kp, PublicKey key, String keyAlg, int size){
		byte[] tmp = generateSecret(kp,key);
		if(tmp==null)return null;
	    return new SecretKeySpec(tmp,0,size / 8,keyAlg);
	}
	/**
	 * Expects X.509-encoded DH public key bytes; a bad encoding is logged and yields null.
	 */
	public PublicKey toPublicKey(byte[] b){
		if(kf==null){
			(new Exception(Common.format(1200043,null))).printStackTrace();
			return null;
		}
	    try {
	    	return kf.generatePublic(new X509EncodedKeySpec(b));
	    }
	    catch (InvalidKeySpecException ex) {
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(ex)}));
	      	return null;
		}
	}
	
	public synchronized void clientHandshake(Logger logger)throws Exception{
		if(client_Url==null)throw new Exception();

		logger.log(Logger.DEBUG,logger.getName(),true,Logger.RUNTIME,Common.format(1000073,new Object[]{logger.getName(),client_Url}));

		// The old key is dropped before the exchange, so any failure below leaves no key for this
		// service instead of a stale one.
		clientkeys.remove(client_Service);
		KeyPair kp = generateDHKeyPair();
		if(kp==null)throw new Exception();
		// Sends the service, algorithm and key size with the hex-encoded public key; the reply is
		// read as the peer's public key in hex.
		byte[] pub = Common.getContent(client_Url,false,"service="+client_Service+"&algorithm="+client_Algorithm+"&keysize="+client_Keysize+"&publickey="+Hex.encode(kp.getPublic().getEncoded()));
		if(pub==null || pub.length==0)throw new Exception();
		PublicKey key = toPublicKey(Hex.decode(pub));
		if(key==null)throw new Exception();
		SecretKey sk = generateSecretKey(kp,key,client_Algorithm,client_Keysize);
		if(sk==null)throw new Exception();
		// Returns false only when the map is full; that case is logged as fatal and thrown.
		if(setClientKey(client_Service,sk)){
			logger.log(Logger.DEBUG,logger.getName(),true,Logger.RUNTIME,Common.format(1000075,new Object[]{logger.getName(),client_Url}));
		}
		else{
			logger.log(Logger.FATAL,logger.getName(),true,Logger.RUNTIME,Common.format(1200060,new Object[]{logger.getName(),client_Url}));
			throw new Exception();
		}
	}
	
	/**
	 * kpg is shared and reinitialised on every call, hence synchronized.
	 */
	public synchronized KeyPair generateDHKeyPair(){
	    if(kpg==null){
			(new Exception(Common.format(1200044,null))).printStackTrace();
			return null;
		}
	    // 10개 중에서 무작위로 키생성용 parameter선택
	    int i = (int)(Math.random()*DH_PARAMSPEC.length);
		// Each row holds p then g as hex strings, parsed in base 16.
		DHParameterSpec spec = new DHParameterSpec(new BigInteger(DH_PARAMSPEC[i][0],16),new BigInteger(DH_PARAMSPEC[i][1],16));
	    try{
	    	kpg.initialize(spec);
	    }
	    catch(InvalidAlgorithmParameterException ex){
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(ex)}));
			return null;
	    }
	    return kpg.generateKeyPair();
	}

	/**
	 * Not synchronized itself, but each step it calls is; any failure, including a full key map,
	 * returns null.
	 */
	public String serverHandshake(String server_Service, String server_PublicKey, String server_KeyAlgorithm, int server_Keysize){
		// Dropped first so that a failed handshake leaves no stale key for this service.
		serverkeys.remove(server_Service);
		PublicKey pub = toPublicKey(Hex.decode(server_PublicKey));
		if(pub==null)return null;
		// The pair is built in the group carried by the peer's key, since key agreement needs both
		// sides to use the same p and g.
		KeyPair kp = generateDHKeyPair(pub);
		if(kp==null)return null;
		SecretKey sk = generateSecretKey(kp,pub,server_KeyAlgorithm,server_Keysize);
		if(sk==null)return null;
		if(setServerKey(server_Service,sk)){
			return Hex.encode(kp.getPublic().getEncoded());
		}
		else{ //너무나 많은 호출이 온 경우 
			return null;
		}
	}

	/**
	 * The cast assumes a DH key, which is what toPublicKey's DH KeyFactory produces.
	 */
	public synchronized KeyPair generateDHKeyPair(PublicKey key){
	    if(kpg==null){
			(new Exception(Common.format(1200044,null))).printStackTrace();
			return null;
		}
	    DHParameterSpec spec = ((DHPublicKey)key).getParams();
	    // only the groups of DH_PARAMSPEC, from which the client takes its parameters
	    boolean known = false;
	    // The loop stops at the first row whose p and g both equal the key's parameters.
	    for(int i=0;i<DH_PARAMSPEC.length && !known;i++)
	    	known = spec.getP().equals(new BigInteger(DH_PARAMSPEC[i][0],16)) && spec.getG().equals(new BigInteger(DH_PARAMSPEC[i][1],16));
	    try{
	    	// An unknown group goes to the same catch as an initialize failure, so both are logged
	    	// and return null.
	    	if(!known) throw new InvalidAlgorithmParameterException("DH parameters of an unknown group");
	    	kpg.initialize(spec);
	    }
	    catch(InvalidAlgorithmParameterException ex){
			System.out.println("[TMAXEAM]"+Common.format(1000000,new Object[]{Common.toString(ex)}));
			return null;
	    }
	    return kpg.generateKeyPair();
	}

	/**
	 * Afterwards getClientKey and getServerKey return null until new handshakes store keys.
	 */
	public void destroy(){
		serverkeys.clear();
		clientkeys.clear();		
	}
}
