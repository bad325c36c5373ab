/*
 * Static helpers shared by the SSO components. They sign and check server-to-server messages with
 * a keyed MAC, hex-encode request parameters so they survive a redirect, and write auto-submitting
 * HTML forms that carry those parameters. They also serialize numbers and strings big-endian over
 * streams, hash with a shared SHA-1 digest, and run the logout steps that dispose of a session's
 * token. Static initialization loads the message bundle, fills the reserved-parameter set and
 * creates the digest. initialize() repeats those steps, and format() calls it lazily while the
 * bundle is missing. The digest is read only inside synchronized methods because a MessageDigest
 * keeps state between calls.
 */
package com.renmeno.eam;

import com.renmeno.eam.saml.WebBrowserSSO;
import com.renmeno.eam.sso.server.ServerCommon;
import com.renmeno.tmaxssl.tcrypto.HMac;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SymmCipherImpl;
import com.renmeno.util.Hex;
import org.apache.xml.security.Init;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Common{

	public  final static byte COMMON = 1;	
	public  final static byte USERIDPW = 2;

	/**
	 * Request parameter names. Those added to reservedParams are dropped by extractParams when it
	 * decodes, so a new SSO parameter that must not reach the application also has to be added in
	 * both places that fill the set.
	 */
	public final static String PARAM_IDTYPE = "tmaxsso_idtype";
	public final static String PARAM_IDENTITY = "tmaxsso_identity";
	public final static String PARAM_HASLOGIN = "tmaxsso_haslogin";
	public final static String PARAM_SESSIONINFO = "tmaxsso_sessinfo";

	public final static String ENCODING = "utf-8";

	public final static String PARAM_RETURNURL = "tmaxsso_rtrn";
	public final static String PARAM_TOKEN = "tmaxsso_tokn";
	public final static String PARAM_SERVICE = "tmaxsso_serv";
    public final static String PARAM_CHARSET = "tmaxsso_enco";
	public final static String PARAM_NEXTURL = "tmaxsso_next";
    public final static String PARAM_FORMMETHOD = "tmaxsso_method";
    public final static String PARAM_TOKENTYPE = "tmaxsso_ttype";
    public final static String PARAM_SERVERACTION = "tmaxsso_action";
    public final static String PARAM_LOGOUTURL = "tmaxsso_logout";
	public final static String PARAM_SESSIONID = "tmaxsso_sessionid";
	public final static String PARAM_INVALIDATE = "tmaxsso_invalidate";
	public final static String PARAM_ALLLOGOUT = "tmaxsso_allout";
	public final static String PARAM_KEYTYPE = "tmaxsso_keytype";
    public final static String PARAM_ALGORITHM = "tmaxsso_algorithm";
    public final static String PARAM_KEYSIZE = "tmaxsso_keysize";
    public final static String PARAM_ANSWER = "tmaxsso_yesnoanswer";
    public final static String PARAM_KEEPSINGLE = "tmaxsso_checksingle";
    public final static String PARAM_SESSIONIDX = "tmaxsso_sessionindex";
    /**
     * Not added to reservedParams, so extractParams with decode passes it through like any user
     * parameter.
     */
    public final static String PARAM_DIRECTWRITE = "tmaxsso_directwrite";

	/**
	 * Session attribute keys: TOKEN is read by getTmaxSSOToken, and SESSION_INDEX by the
	 * token-disposal methods.
	 */
	public final static String TOKEN="__tmax_eam_token__";
	final static String AUTH_TYPE="__tmax_eam_auth_type__";
	public final static String SESSION_INDEX="__tmax_eam_session_index__";
	public final static String FILE_BASE = "__tmax_eam_server__";
	/**
	 * Refers to the form name 'tmaxeamfm' that sendRedirect writes, so renaming either one
	 * requires renaming the other.
	 */
	public final static String SUBMIT_SCRIPT="document.tmaxeamfm.submit();\n";
    /**
     * Response header names that response() sets only when a MAC or server id is passed.
     */
    public final static String HEADER_MAC="TmaxSysKeeperHMac";
    public final static String HEADER_SERVERID="TmaxSysKeeperSID";

	/**
	 * Hex-encoded HMAC keys. generateHmac picks one by index and stores that index in the first
	 * MAC byte, and verifyHmac looks the key up by that byte, so both ends must hold the same keys
	 * in the same order. verifyHmac rejects negative index bytes, so no more than 128 entries can
	 * be addressed.
	 */
	static final String[] KEYS = {
		"6b206322154b5cd24c70e845721b2b5fd0dec4ec4a6414c43d1499ed583388ed"
		,"53f699f3b5539ad3cd24e0862e463daf78e8232ff7473cbaca60c4caa2a81e62"
		,"4829bd99bfbc77dbeac332bceabc89a7c46c51647a05649067de5f49450a6f48"
		,"244ce90c4d5f83af499e0b9cf67c228a1d67b5df3e2f11f81404d40275297eac"
		,"56ff814985010937341b0d72d8cc005b485437dc5199a451c366a6742123230c"
		,"94ae99dd7f9b152ee7717c39fbb10fa5ffb78b1c55430a3043b763f7ab26803e"
		,"9b64ce81f0a20831b1f7b7935aec9b06cfabf28e2c41d799d6c59f26d9f9e5f9"
		,"a4d1d470415072e4f15ec5160a84bbf2c7a8f92bd173c6d2e2e21977f0cdbec7"
		,"b70391242099613d17a1e8a6f81527d6db8e17841f796d52e202bbb3ece86ea0"
		,"68eb067140df02994a2a354be1cdd1db82776d6788db948ea06cad55de217ea1"
	};


	/**
	 * SimpleDateFormat is not thread-safe, which is why formatDate is synchronized around this
	 * shared instance.
	 */
	static final SimpleDateFormat sdf =
		new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
	
	static {
		// Initializes the Apache XML Security library once at class load, before any XML signing
		// code in the SAML path runs.
		Init.init();
	}

    /**
     * encodeParams puts this prefix in front of every carried parameter name, and extractParams
     * strips it again when decoding.
     */
    static final String paramPrefix="tmaxsso_param_prefix_";
    
	private static MessageDigest digest;
	/**
	 * Offset in milliseconds that getTime adds to the local clock; it is set through initTime.
	 */
	private static long timeDiff=0;
	/**
	 * A set, so the repeated adds in initialize() leave it unchanged.
	 */
	private static final Set reservedParams = new TreeSet();
	/**
	 * Deny page text, loaded on first use by deny() and then reused.
	 */
	private static String deny_content;

	private static ResourceBundle properties;
    /**
     * Selects the bundle: null loads "tmax-sso-message" in the default locale, "ko" and "en" load
     * "tmax-sso-msg" in that locale, and anything else loads "tmax-sso-msg" in the default locale.
     * The static block reads this at class load, so a value set later takes effect only when
     * initialize() runs again.
     */
    public static String language = null;

	static {
		// If loading fails, properties stays null. format() then calls initialize() on every call
		// and falls back to returning the bare code.
		try{
            if(language == null) 
                properties = ResourceBundle.getBundle("tmax-sso-message", Locale.getDefault());
     		
            else if (language.equals("ko"))
                properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.KOREAN);
                
            else if (language.equals("en"))
                properties = ResourceBundle.getBundle("tmax-sso-msg",Locale.ENGLISH);
            else
                properties = ResourceBundle.getBundle("tmax-sso-msg", Locale.getDefault());
                
        }
		catch(Exception ex){
  		    System.out.print("[TMAXEAM]");
            ex.printStackTrace();
        }
		reservedParams.add(PARAM_IDTYPE);
		reservedParams.add(PARAM_IDENTITY);
		reservedParams.add(PARAM_HASLOGIN);
		reservedParams.add(PARAM_SESSIONINFO);
	    reservedParams.add(PARAM_FORMMETHOD);
	    reservedParams.add(PARAM_RETURNURL);
	    reservedParams.add(PARAM_TOKEN);
	    reservedParams.add(PARAM_SERVICE);
	    reservedParams.add(PARAM_NEXTURL);
	    reservedParams.add(PARAM_TOKENTYPE);
	    reservedParams.add(PARAM_LOGOUTURL);
	    reservedParams.add(PARAM_SERVERACTION);
        reservedParams.add(PARAM_CHARSET);
        reservedParams.add(PARAM_INVALIDATE);
        reservedParams.add(PARAM_ALLLOGOUT);
        reservedParams.add(PARAM_SESSIONID);
        reservedParams.add(PARAM_KEYTYPE);
        reservedParams.add(PARAM_ALGORITHM);
        reservedParams.add(PARAM_KEYSIZE);
        reservedParams.add(PARAM_ANSWER);
        reservedParams.add(PARAM_KEEPSINGLE);
        reservedParams.add(PARAM_SESSIONIDX);
        try{
            // If SHA-1 is unavailable, digest stays null. hash() and generateMac() check for this
            // and return null.
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch(NoSuchAlgorithmException ex){
            System.out.println("[TMAXEAM]" +format(1000000,new Object[]{toString(ex)}));
        }
	}
	
    /**
     * Package-private constructor; every member is static.
     */
    Common(){}

    // initialize call effect to Common static block 
    public static void initialize(){
        Init.init();

        try{
            if(language == null) 
                properties = ResourceBundle.getBundle("tmax-sso-message",Locale.getDefault());
            
            else if (language.equals("ko"))
                properties = ResourceBundle.getBundle("tmax-sso-msg"
                ,Locale.KOREAN);
                
            else if (language.equals("en"))
                properties = ResourceBundle.getBundle("tmax-sso-msg"
                ,Locale.ENGLISH);
                
            else
                properties = ResourceBundle.getBundle("tmax-sso-msg",Locale.getDefault());
        
        }
        catch(Exception ex){
            System.out.print("[TMAXEAM] ");
            ex.printStackTrace(); 
        }

        reservedParams.add(PARAM_IDTYPE);
        reservedParams.add(PARAM_IDENTITY);
        reservedParams.add(PARAM_HASLOGIN);
        reservedParams.add(PARAM_SESSIONINFO);
    
        reservedParams.add(PARAM_FORMMETHOD);
        reservedParams.add(PARAM_RETURNURL);
        reservedParams.add(PARAM_TOKEN);
        reservedParams.add(PARAM_SERVICE);
        reservedParams.add(PARAM_NEXTURL);
        reservedParams.add(PARAM_TOKENTYPE);
        reservedParams.add(PARAM_LOGOUTURL);
        reservedParams.add(PARAM_SERVERACTION);
        reservedParams.add(PARAM_CHARSET);
        reservedParams.add(PARAM_INVALIDATE);
        reservedParams.add(PARAM_ALLLOGOUT);
        reservedParams.add(PARAM_SESSIONID);
        reservedParams.add(PARAM_KEYTYPE);
        reservedParams.add(PARAM_ALGORITHM);
        reservedParams.add(PARAM_KEYSIZE);
        reservedParams.add(PARAM_ANSWER);
        reservedParams.add(PARAM_KEEPSINGLE);
        reservedParams.add(PARAM_SESSIONIDX);

        try{
            digest = MessageDigest.getInstance("SHA-1");
        }
        catch(NoSuchAlgorithmException ex){
            System.out.println("[TMAXEAM]" +format(1000000,new Object[]{toString(ex)}));
        }

    }// end initialize()

	/**
	 * Writes the message with neither the MAC header nor the server-id header.
	 */
	public static void response(HttpServletResponse resp,String msg) throws IOException{

        response(resp,msg,null,null);
    }

	/**
	 * The content length is the size of the UTF-8 bytes, not the character count; for example,
	 * three Hangul characters give 9 bytes. Headers are set before the stream is opened and
	 * written, because a servlet response ignores header changes once it is committed.
	 */
	public static void response(HttpServletResponse resp,String msg
    ,String mac,String uid) throws IOException{

		byte[] b = msg.getBytes(ENCODING);

        if(mac!=null) resp.setHeader(HEADER_MAC,mac);
        if(uid!=null) resp.setHeader(HEADER_SERVERID,uid);
		
   		resp.setContentLength(b.length);
		resp.setContentType("text/html; charset="+ENCODING);
	    ServletOutputStream out = resp.getOutputStream();
		out.write(b);
		out.flush();
	}//end response(HttpServletResponse resp,String msg)

    // The first byte of the result holds the index of the key used
    public static String generateHmac(byte[] src) throws Exception{

        // Math.random() is in [0,1), so after the cast the index runs from 0 to KEYS.length-1 and
        // never reaches the length.
        int keyid = (int)(Math.random()*KEYS.length);
        byte[] master = Hex.decode(KEYS[keyid]);
        HMac hmac = new HMac();        
        hmac.init(master);
        hmac.update(src,0,src.length);
        byte[] out = new byte[hmac.getMacSize()+1];
        out[0] = (byte)keyid;
        hmac.doFinal(out,1);

        return Hex.encode(out);
    }

   /**
    * Recomputes the MAC with the key named by the first byte and compares the whole buffer, index
    * byte included. Each mismatch prints a stack trace and returns false instead of throwing.
    */
   public static boolean verifyHmac(byte[] src,String mac) throws Exception{

        HMac hmac = new HMac();
        byte[] _mac = Hex.decode(mac);
        // The length is checked before the first byte is read as an index, so a short or oversized
        // value is rejected without touching KEYS.
        if(_mac.length != hmac.getMacSize()+1) {
            new Exception("[TMAXEAM]"+format(1200112,null)).printStackTrace();
            return false;
        }
        // Widening a byte to int keeps its sign, so index bytes from 0x80 upward become negative
        // and fail the range check below.
        int keyid = _mac[0];
        if(keyid < 0 || keyid >= KEYS.length) {
            new Exception("[TMAXEAM]"+format(1200112,null)).printStackTrace();
            return false;
        }

        byte[] master = Hex.decode(KEYS[keyid]);
        hmac.init(master);
        hmac.update(src,0,src.length);
        byte[] out = new byte[hmac.getMacSize()+1];
        out[0] = (byte)keyid;
        hmac.doFinal(out,1);

        if(!MessageDigest.isEqual(_mac,out)){
            new Exception("[TMAXEAM]"+format(1200112,null)).printStackTrace();
            return false;

        }
        return true;
    }
    
    // end verifyHmac

	public static TmaxSSOToken getTmaxSSOToken(HttpSession sess){
		// Returns null when the attribute is missing or holds another type; sess itself must be
		// non-null.
		Object o = sess.getAttribute(TOKEN);
		if(o==null || !(o instanceof TmaxSSOToken))
			return	null;
		else return (TmaxSSOToken)o;

	}//end getTmaxSSOToken
	
	public static String format(int code,Object[] os){
		return format(code,os,true);
	}

	/**
	 * Looks up the pattern under the decimal code and fills it with MessageFormat. With withCode
	 * the text is prefixed by the code in brackets, for example "[1200112]" followed by the
	 * message. When no bundle can be loaded, only the code string is returned.
	 */
	public static String format(int code,Object[] os,boolean withCode){
		String _code = String.valueOf(code);
		if(properties == null) initialize();
		String pattern = properties == null ? null : properties.getString(_code);
		if(properties != null && pattern != null){
			if(withCode) return "["+_code+"]"+MessageFormat.format(pattern,os);
			else return MessageFormat.format(pattern,os);
		}
		else return _code;
	
	}//end format(int code,Object[] os)

	public static synchronized String formatDate(long time){
		return sdf.format(new Date(time));
	}//end formatDate

	public static byte[] toBytes(Hashtable props) throws IOException{
		return toBytes(props,ENCODING);
	}//end toBytes(Hashtable props)

	/**
	 * Writes one "key=value\n" line per entry, in the table's enumeration order, as the inverse of
	 * toHashtable. Keys must be Strings. For the data to read back, keys must not contain '=' and
	 * neither keys nor values may contain a newline.
	 */
	public static byte[] toBytes(Hashtable props,String encoding) throws IOException{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		Enumeration e = props.keys();
		while(e.hasMoreElements()){
			String k = (String)e.nextElement();
			bao.write((k+"="+props.get(k)+"\n").getBytes(encoding));
		}
		return bao.toByteArray();
	}//end toBytes

	/**
	 * The same line format as toBytes, kept as a String with no character encoding applied.
	 */
	public static String toString(Hashtable props) throws IOException{
		StringBuffer sb = new StringBuffer();
		Enumeration e = props.keys();
		while(e.hasMoreElements()){
			String k = (String)e.nextElement();
			sb.append(k);
			sb.append('=');
			sb.append(props.get(k));
			sb.append('\n');
		}
		return sb.toString();
	}//end toString(Hashtable)

	public static Hashtable toHashtable(byte[] in) throws IOException{
		return toHashtable(in, ENCODING);
	}//end toHashtable

	/**
	 * Splits on newlines and cuts each line at its first '='; for example, "a=b=c" gives key "a"
	 * and value "b=c". Lines without '=' or starting with '=' are dropped, empty lines never
	 * appear as tokens, and a repeated key keeps its last value.
	 */
	public static Hashtable toHashtable(byte[] in, String encoding) throws IOException{
		StringTokenizer st = new StringTokenizer(new String(in,encoding),"\n");
		Hashtable table = new Hashtable();
		while(st.hasMoreTokens()){
			String t = st.nextToken();
			int idx = t.indexOf('=');
			if(idx>0)
				table.put(t.substring(0,idx), t.substring(idx+1));
		}
		return table;
	}//end toHashtable

	/**
	 * Inserts the path parameter before the query. For example, "/app/x?y=1" with id "ABC" gives
	 * "/app/x;jsessionid=ABC?y=1". A '?' at position 0 fails idx>0, so the id is then appended at
	 * the end.
	 */
	public static String encodeURL(String url, String jsessionid){
		int idx = url.indexOf('?');
		if(idx>0){
		    url = url.substring(0,idx) + ";jsessionid=" + jsessionid
		        + url.substring(idx);
		}
		else{
            url += ";jsessionid=" + jsessionid;
		}
		return url;
	}// end encodeURL

	/**
	 * Like encodeURL, but the caller supplies the whole text after ';', name included.
	 */
	public static String encodeURL2(String url, String sessionid){
	    System.out.println("url : " + url );
		int idx = url.indexOf('?');
	if(idx>0){
		    url = url.substring(0,idx) + ";" + sessionid
		        + url.substring(idx);
		}
		else{
            url += ";" + sessionid;
		}

		return url;
	}// end encodeURL2

	/**
	 * Uses '&' when the URL already has a '?' after position 0 and '?' otherwise; for example,
	 * "/a?x=1" plus "y=2" gives "/a?x=1&y=2". The parameter is appended as given, without URL
	 * encoding.
	 */
	public static String appendParam(String url,String param)
		                          throws IOException{
		int idx = url.lastIndexOf('?');
		if(idx>0){
			return url+'&'+param;
		}
		else{
			return url+'?'+param;
		}
	}// end appendParam

	/**
	 * Maps an algorithm name and key size to the numeric id that compute() passes to
	 * SymmCipherImpl. SEED ignores the key size, and any combination not listed, such as AES with
	 * 192, returns -1.
	 */
	static int algorithm(String alg, int keysize){
		if(alg.equalsIgnoreCase("SEED")){
			return 24;
		}
		else if(alg.equalsIgnoreCase("ARIA")){
			if(keysize==128)
				return 51;
			if(keysize==256)
				return 53;
		}
		else if(alg.equalsIgnoreCase("AES")){
			if(keysize==128)
				return 26;
			if(keysize==256)
				return 28;
		}
		return -1;
	}//end algorithm

	/**
	 * A master key longer than the cipher key size is cut to its leading bytes; for example, a
	 * 32-byte master with a 16-byte cipher uses the first 16 bytes. A shorter key is passed
	 * unchanged. The IV argument is null in both directions.
	 */
	static byte[] compute(boolean encrypt, byte[] data, byte[] master, int alg)
		throws Exception{
		ModuleStarter ms = ModuleStarter.getInstance();
		SymmCipherImpl sc = SymmCipherImpl.getInstance(ms,alg,false);
		byte[] key = null;
		if(master.length>sc.getKeySize()){
            key = new byte[sc.getKeySize()];
         	System.arraycopy(master,0,key,0,key.length);
        }
		else key = master;
		if(encrypt)
			return sc.encrypt(key,null,data);
		else
			return sc.decrypt(key,null,data);
	}//end compute
	
	/**
	 * Big-endian: 0x01020304 is stored as 01 02 03 04 at buf[off..off+3].
	 */
	public static void toBytes(int i, byte[] buf, int off){
		buf[off] = (byte)(i>>24);
		buf[off+1] = (byte)(i>>16);
		buf[off+2] = (byte)(i>>8);
		buf[off+3] = (byte)(i & 0xff);
	}//end toBytes(int i)

	public static void toBytes(int i, OutputStream output) throws IOException{
		byte[] buf = new byte[4];
		toBytes(i, buf, 0);
		output.write(buf, 0, 4);
	}//end toBytes(int i)

	/**
	 * Masking with 0xff stops sign extension; without it, a byte 0xFF would widen to -1 and set
	 * every higher bit of the result.
	 */
	public static int toInt(byte[] buf, int off){
		return ((buf[off] & 0xff) << 24) | ((buf[off+1] & 0xff)<< 16) |
			((buf[off+2] & 0xff)<< 8) | (buf[off+3] & 0xff);
	}//end toInt(byte b)

	/**
	 * If the stream ends early, the unread bytes of the buffer stay zero and the value is built
	 * from them instead of failing.
	 */
	public static int getInt(InputStream input) throws IOException{
		byte[] buf = new byte[4];
		read(input, buf);
		return toInt(buf, 0);
	}//end getInt(InputStream input) 

	// reads until buf is full or the stream ends
	private static void read(InputStream input, byte[] buf) throws IOException{
		int i = 0;
		for(int j=0;j<buf.length;){
			if((i=input.read(buf,j,buf.length-j))<=0) break;
			j+=i;
		}
	}//end read

	/**
	 * Big-endian, eight bytes, most significant first; toLong reverses it.
	 */
	public static void toBytes(long l, byte[] out, int off){
		out[off] = (byte)(l>>56);
		out[off+1] = (byte)(l>>48);
		out[off+2] = (byte)(l>>40);
		out[off+3] = (byte)(l>>32);
		out[off+4] = (byte)(l>>24);
		out[off+5] = (byte)(l>>16);
		out[off+6] = (byte)(l>>8);
		out[off+7] = (byte)(l);
	}//end toBytes(long l)

	public static void toBytes(long l, OutputStream output) throws IOException{
		byte[] buf = new byte[8];
		toBytes(l, buf, 0);
		output.write(buf, 0, 8);
	}//end toBytes

	/**
	 * The 0xffL masks make each shift use long arithmetic; an int shifted by 56 would really shift
	 * by 24, because int shift counts are taken mod 32.
	 */
	public static long toLong(byte[] in, int off){
		return ((in[off] & 0xffL) << 56) | 
			((in[off+1] & 0xffL) << 48) | 
			((in[off+2] & 0xffL) << 40) |
			((in[off+3] & 0xffL) << 32) |
			((in[off+4] & 0xffL) << 24) |
			((in[off+5] & 0xffL)<< 16) |
			((in[off+6] & 0xffL)<< 8) | 
			(in[off+7] & 0xffL);
	}//end toLong(byte b)

	public static long getLong(InputStream input) throws IOException{
		byte[] buf = new byte[8];
		read(input, buf);
		return toLong(buf, 0);
	}//end getLong(InputStream input)

	/**
	 * Writes a two-byte big-endian length and then the UTF-8 bytes, which getString reads back.
	 * For example, "hé" becomes 00 03 68 C3 A9.
	 */
	public static void toBytes(String s,OutputStream output) throws IOException{
		byte[] _s = s.getBytes(ENCODING);
		int len = _s.length;
		if(len>65536) len = 65536;
		output.write((byte)(len>>8));
		output.write((byte)(len));
		output.write(_s,0,len);
	}//end toBytes(String s)

	public static String getString(InputStream input) throws IOException{
		// read() returns -1 at end of stream, and either -1 makes the combined length negative, so
		// a stream that ends inside the length prefix raises IOException.
		int len = (input.read()<<8) | (input.read());
		if(len<0) throw new IOException();
		byte[] buf = new byte[len];
		read(input, buf);
		return new String(buf,ENCODING);
	}//end getString(InputStream input)

	/**
	 * Captures the full stack trace as text so it can fill message code 1000000 in the log lines.
	 */
	public static String toString(Throwable t){
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}//end toString

	/**
	 * Uses the thread's context class loader; getResourceAsStream returns null when the resource
	 * is not found.
	 */
	public static InputStream load(String resource) throws Exception{
		return Thread.currentThread().getContextClassLoader()
			.getResourceAsStream(resource);
	}//end load

	/**
	 * Returns the file part of the resource URL, or null if the resource is missing. URL.getFile()
	 * does not decode percent escapes.
	 */
	public static String toAbsolute(String resource){
		URL url = Thread.currentThread().getContextClassLoader()
			.getResource(resource);
		if(url==null) return null;
		return url.getFile();
	}//end toAbsolute

	/**
	 * Any failure, including a missing resource, yields false.
	 */
	public static boolean license(String pname, String version, String resource){
		boolean rs = false;
		try{
			InputStream input = load(resource);
			if(input==null) return false;
			rs = license(pname, version, input);
			input.close();
		}
		catch(Exception ex){}
		return rs;
	}//end license

	/**
	 * FileInputStream throws for a missing file; that exception is caught, so the result is false.
	 */
	public static boolean license(String pname, String version, File resource){
		boolean rs = false;
		try{
			InputStream	input = new FileInputStream(resource);
			if(input==null) return false;
			rs = license(pname, version, input);
			input.close();
		}
		catch(Exception ex){}
		return rs;
	}//end license

	/**
	 * Hashes the UTF-8 bytes of the string with the shared SHA-1 digest. It returns null when the
	 * digest is missing or hashing fails. digest() resets the instance, so the next caller starts
	 * clean.
	 */
	public static synchronized byte[] hash(String data){
		try{
			if(digest==null){
				new Exception("[TMAXEAM]" +format(1200037,null)).printStackTrace();
				return null;
			}
			byte[] b = data.getBytes(ENCODING);
			return digest.digest(b);
		}catch(Exception ex){
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(ex)}));
            ServerCommon.debug("filename : Common.java");
			return null;
		}

	}//end hash

	/**
	 * Same as the String version, for raw bytes.
	 */
	public static synchronized byte[] hash(byte[] data){
		try{
			if(digest==null){
				new Exception("[TMAXEAM]" +format(1200037,null)).printStackTrace();
				return null;
			}
			return digest.digest(data);
		}catch(Exception ex){
			System.out.println("[TMAXEAM]" +format(1000000,new Object[]{toString(ex)}));
			return null;
		}
	}//end hash

	/**
	 * getTime adds this offset to the local clock; for example, an offset of 1500 with a local
	 * clock of 1,000,000 gives 1,001,500.
	 */
	public static synchronized void initTime(long _diff){
		timeDiff = _diff;
	}
	public static long getTime(){
		return timeDiff + System.currentTimeMillis();
	}

	/**
	 * Each getContent overload forwards to HttpConnection.getContent and returns the body of its
	 * result. The shorter ones pass null for the session id, message and logger, and false for
	 * keepalive.
	 */
	public static byte[] getContent(URL url, boolean followRedirect){
		return HttpConnection.getContent(url.toString(), null,
			followRedirect, null, false, null).getBody();
	}//end getContent (for redirect)

	public static byte[] getContent(URL url, boolean followRedirect, String msg){
		return HttpConnection.getContent(url.toString(), null,
			followRedirect, msg, false, null).getBody();
	}//end getContent

	public static byte[] getContent(String url, boolean followRedirect){
		return HttpConnection.getContent(url, null, 
			followRedirect, null, false, null).getBody();
	}// end getContent (for redirect)

	public static byte[] getContent(String url, boolean followRedirect, String msg){
		return HttpConnection.getContent(url, null, followRedirect, msg, false, null).getBody();
	}//end getContent

	public static byte[] getContent(String url, String _sessionid, boolean followRedirect, String msg){
		return HttpConnection.getContent(url, _sessionid, 
			followRedirect, msg, false, null).getBody();
	}// end getContent

	public static byte[] getContent(String url, String _sessionid, 
		boolean followRedirect, String msg, boolean keepalive, Logger logger){
		return HttpConnection.getContent(url, _sessionid, 
			followRedirect, msg, keepalive, logger).getBody();
	}// end getContent

	/**
	 * Redirects are not followed, so a 3xx status is returned as it is. IOException gives -1, and
	 * the finally block disconnects on every path.
	 */
	public static int getResponseCode(URL url){
		HttpURLConnection con = null;
		try{
			con = (HttpURLConnection) url.openConnection();
			con.setInstanceFollowRedirects(false);
			con.setDoInput(true);
			con.setDoOutput(false);
			int code = con.getResponseCode();
			con.disconnect();
			return code;
		}catch(IOException e){
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(e)}));
			return -1;
		}
		finally{
			if(con!=null) con.disconnect();
		}
	}//end getResponseCode

	public static void sendRedirectWithConfirm(HttpServletResponse resp, String actionURL,
		String answerName, String msg, Hashtable list, String encoding) throws IOException{
		// The content type is set before getWriter() so the charset applies to the writer, as the
		// servlet API requires.
		resp.setContentType("text/html; charset="+encoding);
		sendRedirectWithConfirm(new BufferedWriter(resp.getWriter()),actionURL, answerName, msg, list);
	}// end sendRedirectWithConfirm

	/**
	 * Posts the hidden fields together with an empty answer field. A browser confirm box shows
	 * msg, the answer is set to 'yes' only when the user accepts, and the form is submitted either
	 * way. Only the action and the list names and values go through escapeQuote; answerName and
	 * msg are written as given, so they must fit inside HTML and a double-quoted script string.
	 */
	public static void sendRedirectWithConfirm(Writer w, String actionURL,
		String answerName, String msg, Hashtable list) throws IOException{
		w.write("<html>\n");
		w.write("<body>\n<form name='fm' method='post' action='");
		w.write(escapeQuote(actionURL));
		w.write("'>\n");
		if(list!=null && list.size()>0){
			Enumeration e = list.keys();
			while(e.hasMoreElements()){
				String name = (String)e.nextElement();
				String value = (String)list.get(name);
				if(name!=null && name.length()>0){
					w.write("<input type=hidden name='");
					w.write(escapeQuote(name));
					w.write("' value='");
					w.write(escapeQuote(value));
					w.write("'>\n");
				}
			}// end while
		}
		w.write("<input type=hidden name='");
		w.write(answerName);
		w.write("' value=''>\n");
		w.write("</form>\n<script>\nif(confirm(\"");
		w.write(msg);
		w.write("\")){\ndocument.fm.");
		w.write(answerName);
		w.write(".value='yes';\n}\ndocument.fm.submit();\n</script>\n</body>\n</html>\n");
		w.flush();
	}//end sendRedirectWithConfirm

	/**
	 * Hex-encodes the UTF-8 bytes; for example, "A" becomes "41". Null or empty input is returned
	 * unchanged.
	 */
	public static String encode(String text) throws IOException{
		if(text==null || text.length()==0){
			return text;
		}
		byte[] bytes = text.getBytes("utf-8");
		return Hex.encode(bytes);
	}//end encode

	/**
	 * Inverse of encode: decodes the hex, then reads the bytes as UTF-8.
	 */
	public static String decode(String text) throws IOException{
		if(text==null || text.length()==0){
			return text;
		}
		byte[] bytes = Hex.decode(text);
		return new String(bytes,"utf-8");
	}//end decode

	/**
	 * Characters above 0xff become decimal character references; for example, U+AC00 becomes
	 * "&#44032;". Characters up to 0xff are copied unchanged.
	 */
	public static String native2AsciiInHtml(String unicode){
		StringBuffer sb = new StringBuffer();
		char[] ca = unicode.toCharArray();
		for(int x=0; x<ca.length;x++){
			char ch = ca[x];
			if (ch>0xff){
				sb.append("&#");
				sb.append((int)ch);
				sb.append(';');
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}// end native2AsciiInHtml

	public static String native2AsciiInJava(String unicode){
		StringBuffer sb = new StringBuffer();
		char[] ca = unicode.toCharArray();
		for(int x=0; x<ca.length;x++){
			char ch = ca[x];
			if (ch>0xff){
				sb.append("\\u");
				sb.append(Integer.toHexString(ch));
			}
			else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}// end native2AsciiInJava

	/**
	 * Carries each request parameter not named in excludes as prefix+name with a hex-encoded first
	 * value; for example, q=ab becomes tmaxsso_param_prefix_q=6162. Only the first value of a
	 * repeated parameter is kept. The request method is stored so getServiceMethod can recover it
	 * after the redirect.
	 */
	public static Hashtable encodeParams(HttpServletRequest req, Hashtable excludes)
		throws IOException{
		Enumeration e = req.getParameterNames();
		Hashtable table = new Hashtable();
		while(e.hasMoreElements()){
			String k = (String)e.nextElement();
			String v = req.getParameter(k);
			if(excludes!=null && excludes.containsKey(k)) continue;
			v = encode(v);
			table.put(paramPrefix+k, v);
		}// end while
		table.put(PARAM_FORMMETHOD,req.getMethod());
		return table;
	}//end encodeParams

    /**
     * extracts user request parameters from HttpServletRequest.
     * When decode is set, parameters carrying the param prefix are
     * stripped of it and hex-decoded, and reserved SSO parameters are skipped.
     */
    
	public static Hashtable extractParams(HttpServletRequest req, boolean decode)
		throws IOException{
		Enumeration e = req.getParameterNames();
		Hashtable table = new Hashtable();
		while(e.hasMoreElements()){
			String k = (String)e.nextElement();
			if(decode){
				// For example, tmaxsso_param_prefix_q=6162 comes back as q=ab. When a plain
				// parameter has the same name, the one enumerated last wins.
				if(k.startsWith(paramPrefix)){
					String _k = k.substring(paramPrefix.length());
					table.put(_k,decode(req.getParameter(k)));
				}
				else if(!reservedParams.contains(k)){

					table.put(k,req.getParameter(k));
				}
			}
			else {
				table.put(k,req.getParameter(k));
			}
		}// end while
		return table;
	}//end extractParams

	/**
	 * Returns the method recorded by encodeParams, or null when the request did not carry it.
	 */
	public static String getServiceMethod(HttpServletRequest req){
		return req.getParameter(Common.PARAM_FORMMETHOD);
	}//end getServiceMethod

	/**
	 * The shorter sendRedirect overloads default to method "post", no extra fields and UTF-8.
	 */
	public static void sendRedirect(HttpServletResponse resp, String actionURL)
		throws IOException{
		sendRedirect(resp, actionURL,"post",null,"utf-8");
	}//end sendRedirect

	public static void sendRedirect(HttpServletResponse resp, String actionURL,
		Hashtable list) throws IOException{
		sendRedirect(resp, actionURL,"post",list,"utf-8");
	}//end sendRedirect

	public static void sendRedirect(HttpServletResponse resp, String actionURL,
		String method, Hashtable list, String encoding) throws IOException{
		resp.setContentType("text/html; charset="+encoding);
		sendRedirect(new BufferedWriter(resp.getWriter()),actionURL,method,list);
	}//end sendRedirect

	public static void sendRedirect(Writer w, String actionURL) throws IOException{
		sendRedirect(w, actionURL,"post",null);
	}//end sendRedirect

	public static void sendRedirect(Writer w, String actionURL, Hashtable list)
		throws IOException{
		sendRedirect(w, actionURL,"post",list);
	}//end sendRedirect

	public static void sendRedirect(Writer w, String actionURL, String method,
		Hashtable list) throws IOException{
		sendRedirect(w,actionURL,method,list,true);		
	}//end sendRedirect

	/**
	 * With submit false, only the bare form is written, without html, body or the auto-submit
	 * script, so it can be placed inside another page.
	 */
	static void sendRedirect(Writer w, String actionURL, String method,
		Hashtable list, boolean submit) throws IOException{
		if(submit){
			w.write("<html>\n");
			w.write("<body>\n");
		}
		w.write("<form name='tmaxeamfm' method='");
		String _method = method;
		// A null or empty method falls back to "post".
		if(_method==null || _method.length()==0) _method = "post";
		w.write(_method);
		// Copies the query pairs of actionURL into list before the hidden fields are written, so
		// they are posted as fields as well. The list passed in is changed, and nothing is copied
		// when list is null.
		parseUrl(actionURL,list);
		w.write("' action='");
		w.write(escapeQuote(actionURL));
		w.write("'>\n");

		if(list!=null && list.size()>0){
			Enumeration e = list.keys();
			while(e.hasMoreElements()){
				String name = (String)e.nextElement();
				String value = (String)list.get(name);
				if(name!=null && name.length()>0){
					w.write("<input type=hidden name='");
					w.write(escapeQuote(name));
					w.write("' value='");
					w.write(escapeQuote(value));
					w.write("'>\n");
				}
			}// end while
		}
		w.write("</form>\n");
		if(submit){
			w.write("<script>\n");
	        w.write(SUBMIT_SCRIPT);
			w.write("</script>\n</body>\n</html>\n");
		}
		w.flush();
	}//end sendRedirect

	// keeps a value from breaking out of a single-quoted HTML attribute
	private static String escapeQuote(String s){
		if(s==null) return null;
		return s.replace("'", "&#39;");
	}// end escapeQuote

	/**
	 * Splits the text after the first '?' on '&' and cuts each pair at its first '='. Pairs
	 * without '=' are skipped, values stay URL-encoded as given, and an existing key in list is
	 * overwritten.
	 */
	private static void parseUrl(String url, Hashtable list){
		int index = url.indexOf('?');
		if(index<0 || list==null) return;
		String parameter = url.substring(index+1);
		url = url.substring(0,index);

		StringTokenizer token = new StringTokenizer(parameter,"&");
		while(token.hasMoreTokens()){
			String param = token.nextToken();
			int idx=param.indexOf("=");
			if(idx<0) continue;
			String key = param.substring(0,idx);
			String value = param.substring(idx + 1);

			list.put(key,value);
		}
	}// end parseUrl

	/**
	 * The license is accepted only when verification returns a product whose "hostname"
	 * restriction equals the local host name exactly, case included, so a fully qualified name
	 * does not match a short one. Any verification exception, null product or host lookup failure
	 * gives false.
	 */
	public static boolean license(String pname, String version, InputStream license){
		License3.Product p = null;
		try{
			p = License3.verify(pname, version, license);
		}
		catch(Exception ex){		
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(ex)}));
	        System.out.println("file name : Common.java ");
	        System.out.println("function name : license()");	
			return false;
		}
		if(p==null){
			return false;
		}
		String hostname = (String)p.restrictions.get("hostname");
		try{
			String _hostname = InetAddress.getLocalHost().getHostName();
			if(_hostname==null) {
				new Exception("[TMAXEAM]"+format(1200039,null)).printStackTrace();
				return false;
			}
			if(_hostname.equals(hostname)) return true;
			new Exception("[TMAXEAM]"+format(1200040,new Object[]{_hostname,hostname})).printStackTrace();
			return false;
		}
		catch(UnknownHostException ex){
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(ex)}));
	        System.out.println("file name : Common.java ");
	        System.out.println("function name : license()");
		    return false; 
		}
	}//end license

	/**
	 * The whole query is hex-encoded UTF-8 text split on '&' and cut at the first '='; for
	 * example, "613d31" decodes to "a=1" and gives {a=1}. A null or empty query gives an empty
	 * table.
	 */
	static Hashtable divideQuery(String query) throws IOException{
		Hashtable table = new Hashtable();
		if(query!=null && query.length()>0){
			StringTokenizer st = new StringTokenizer(
				new String(Hex.decode(query),"utf-8"),"&");
			while(st.hasMoreTokens()){
				String t = st.nextToken();
				int idx = t.indexOf('=');
				if(idx>0)
					table.put(t.substring(0,idx), t.substring(idx+1));
			}
		}
		return table;
	}//end divideQuery

	/**
	 * Appends '?' and the query to the given buffer, changing it, only when the query is
	 * non-empty.
	 */
	static String toURLString(StringBuffer url, String query){
		if(query!=null && query.length()!=0){
			url.append('?');
			url.append(query);
			return url.toString();
		}
		return url.toString();
	}//end toURLString
	
	/**
	 * With a URL, the browser is redirected to it. Otherwise the page from deny.dat is loaded once
	 * and cached, the reason replaces the "(notspecified)" marker (14 characters, hence idx+14),
	 * and the page goes to the writer if one is given or to the response stream as UTF-8.
	 */
	static void deny(HttpServletResponse resp, Writer writer,
		EAMURL url, String reason) throws IOException{
		if(url!=null){
			resp.sendRedirect(url.wholeURL);
		}
		else{
			if(deny_content==null){
				InputStream input
					= Common.class.getResourceAsStream("deny.dat");
				if(input!=null){
					byte[] buf = new byte[input.available()];
					input.read(buf);
					deny_content = new String(buf);
					input.close();
				}
			}
			if(deny_content!=null){
				StringBuffer w = new StringBuffer();
				if(reason!=null){
					int idx = deny_content.indexOf("(notspecified)");
					w.append(deny_content.substring(0,idx));
					w.append(reason);
					w.append(deny_content.substring(idx+14));
				}
				else
					w.append(deny_content);
				if(writer==null){
					resp.setContentType("text/html;charset=utf-8");
					ServletOutputStream out = resp.getOutputStream();
					out.write(w.toString().getBytes("utf-8"));
					out.flush();
				}
				else{
					writer.write(w.toString());
					writer.flush();
				}
			}
		}
	}//end deny

	/**
	 * An invalidate=yes parameter ends the session and returns false without any logout call.
	 * Otherwise the session index and token identity, both null when there is no session, are
	 * passed to a direct SAML logout, which returns true on success. The session is not
	 * invalidated here in either case.
	 */
	static boolean disposeTokenInSaml(HttpServletRequest req, String url,
		String service,	PrivateKey key,	X509Certificate cert,
		KeyStore certs,	String sigAlg){
		HttpSession sess = req.getSession(false);

		//invalidate session if invalidate parameter is seted
		String gone = req.getParameter(Common.PARAM_INVALIDATE);
		if(gone!=null && gone.equals("yes")) {
			if(sess!=null) sess.invalidate();
			return false;
		}

		WebBrowserSSO webBrowserSSO = new WebBrowserSSO();

		/**
		 * Don't invalidate user session if logout operation failed for some causes.
		 */ 
		String sessionIndex = null;
		String identity = null;
		if(sess!=null){
			sessionIndex = (String)sess.getAttribute(SESSION_INDEX);
			TmaxSSOToken token = getTmaxSSOToken(sess);
			if(token!=null) identity = token.getIdentity();
		}
		try{
			webBrowserSSO.doLogoutDirect(service,identity,sessionIndex,url,key,cert,certs,sigAlg);
			return true;	//logout successful. 
		}catch(Exception ex){
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(ex)}));
	        System.out.println("file name : Common.java ");
 		    System.out.println("function name : disposeTokenInSaml");
		}
		return false;	//logout failed.	
	}// end disposeTokenInSaml


	/**
	 * Same flow as the overload above, taking the response as well.
	 */
	static boolean disposeTokenInSaml(HttpServletRequest req, HttpServletResponse resp, String url,
		String service,	PrivateKey key,	X509Certificate cert,
		KeyStore certs,	String sigAlg){
		HttpSession sess = req.getSession(false);

		//invalidate session if invalidate parameter is seted
		String gone = req.getParameter(Common.PARAM_INVALIDATE);

		if(gone!=null && gone.equals("yes")) {
			if(sess!=null) sess.invalidate();
			return false;
		}

		WebBrowserSSO webBrowserSSO = new WebBrowserSSO();

		/**
		 * Don't invalidate user session if logout operation failed for some causes.
		 */ 
		String sessionIndex = null;
		String identity = null;
		if(sess!=null){
			sessionIndex = (String)sess.getAttribute(SESSION_INDEX);
			TmaxSSOToken token = getTmaxSSOToken(sess);
			if(token!=null) identity = token.getIdentity();
		}
		try{
			webBrowserSSO.doLogoutDirect(service,identity,sessionIndex,url,key,cert,certs,sigAlg);
			return true;	//logout successful. 
		}catch(Exception ex){
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(ex)}));
	        System.out.println("file name : Common.java ");
 		    System.out.println("function name : disposeTokenInSaml");
		}
		return false;	//logout failed.	
	}// end disposeTokenInSaml

	/**
	 * An invalidate=yes parameter, or an existing session with allLogout false, only invalidates
	 * the local session and returns false. Otherwise, when direct is false, the request's
	 * parameters and the logout fields are posted to url through an auto-submitting form. When
	 * direct is true, the session index is sent with a message such as
	 * "tmaxsso_directwrite=yes&tmaxsso_serv=S&tmaxsso_allout=yes", and the result is true when a
	 * body comes back.
	 */
	static boolean disposeToken(HttpServletRequest req, HttpServletResponse res,
		Writer w, String url, boolean allLogout, String returnURL,
		String service, boolean direct){
		HttpSession sess = req.getSession(false);

		//invalidate session if invalidate parameter is seted
		String gone = req.getParameter(Common.PARAM_INVALIDATE);
		if(gone!=null && gone.equals("yes")) {
			if(sess!=null) sess.invalidate();
			return false;
		}

		String sessionIndex = null;
		if(sess!=null){
			sessionIndex = (String)sess.getAttribute(SESSION_INDEX);
			if(!allLogout){		//invalidate user session
				sess.invalidate();
				return false;
			}
		}
		try{
			if(!direct) {	//redirect S->S

				// Without decoding, every request parameter is copied, reserved ones included, and
				// the puts below override any that share a name.
				Hashtable list = extractParams(req, false);

				if(sessionIndex!=null)
					list.put(PARAM_SESSIONIDX,sessionIndex);
				if(allLogout)
					list.put(PARAM_ALLLOGOUT, "yes");
				if(returnURL!=null)
					list.put(PARAM_RETURNURL, Common.encode(returnURL));
				if(service!=null){
					list.put(PARAM_SERVICE, service);
				}
				if(w!=null){
					sendRedirect(w,url, "post", list);
				}
				else{
					sendRedirect(res,url, "post", list, Common.ENCODING);
				}
				return true;
			}
			else{	//direct S->S
				// The direct path needs the session index to name the session to the server, so
				// without one it stops and returns false.
				if(sessionIndex==null) {
					System.out.println("[TMAXEAM]"+format(1200116,null));
					return false;
				}
				StringBuffer sb = new StringBuffer();
				sb.append(Common.PARAM_DIRECTWRITE);
				sb.append('=');
				sb.append("yes");
				sb.append('&');
				sb.append(Common.PARAM_SERVICE);
				sb.append('=');
				sb.append(service);
				sb.append('&');
				sb.append(Common.PARAM_ALLLOGOUT);
				sb.append('=');
				sb.append("yes");
				return (Common.getContent(url,PARAM_SESSIONIDX+"="+sessionIndex,
					true,sb.toString())!=null);
			}// end if else
		}catch(Exception ex){
			System.out.println("[TMAXEAM]"+format(1000000,new Object[]{toString(ex)}));
  		    System.out.println("file name : Common.java ");
 		    System.out.println("function name : disposeToken()");
		}
		return false;
	}// end disposeToken

   /**
    * The HMAC-SHA1 key is the hex text of the SHA-1 of passwd, and the MAC is computed over seed
    * and returned as hex. Both getBytes() calls use the platform default charset, so both ends
    * must share it. The method returns null when the digest is missing or any step fails, and is
    * synchronized because of the shared digest.
    */
   public static synchronized String generateMac(String passwd,String seed){

        if(digest==null){
            new Exception("[TMAXEAM]" +format(1200037,null)).printStackTrace();
            return null;
        }
        try{
            Mac mac = Mac.getInstance("HmacSHA1");
            String tmp = Hex.encode(digest.digest(passwd.getBytes()));
            mac.init(new SecretKeySpec(tmp.getBytes(),"HmacSHA1"));
            return Hex.encode(mac.doFinal(seed.getBytes()));

        }catch(Exception e){
            System.out.println("[TMAXEAM]" +format(1000000,new Object[]{toString(e)}));
        }
        return null;
   }// end generateMac

   /**
    * Only stores the value; the bundle changes on the next initialize() call.
    */
   public static void setLanguage(String lang){
        language = lang;
   }

}
