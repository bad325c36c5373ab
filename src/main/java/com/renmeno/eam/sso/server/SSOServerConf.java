/*
 * Loads the SSO server's settings from a properties file into static fields and turns them into
 * ready objects: parsed numbers, flags, JDBC connection pools, log targets, the SAML2 signing key,
 * its certificate chain and a trust store. init(String) remembers the file and passes its stream
 * to init(InputStream), which replaces the held Properties and then reads the settings in a fixed
 * order, throwing when a checked value is missing or malformed. getProperties calls
 * ServerCommon.init when nothing is loaded yet, setProperties writes a new set back to the
 * remembered file and can ask SSOServer to reload, and desc maps each key to a message text. All
 * state is static and shared, so a later init overwrites what an earlier one set.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;
import com.renmeno.eam.LogTarget;
import com.renmeno.eam.Logger;
import com.renmeno.util.etc.JConnectionPool;
import com.renmeno.util.etc.JDataSource;
import com.renmeno.util.etc.SimpleEnker2;
import org.apache.xml.security.algorithms.JCEMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static-only holder: the String constants are the property keys read from the configuration file,
 * and the package-private fields below hold the values derived from them by init.
 */
public class SSOServerConf {
	public static final String LOGLEVEL="com.renmeno.sso.server.log.level";
	public static final String THISHOST = "com.renmeno.sso.server.thishost";
	public static final String LOGDIR = "com.renmeno.sso.server.log.dir";
	public static final String SETROLE="com.renmeno.sso.server.need.eim";
	public static final String SETROLE_DRIVER="com.renmeno.sso.server.need.eim.jdbc.driver";
	public static final String SETROLE_URL="com.renmeno.sso.server.need.eim.jdbc.url";
	public static final String SETROLE_USER="com.renmeno.sso.server.need.eim.jdbc.userid";
	public static final String SETROLE_PASSWD="com.renmeno.sso.server.need.eim.jdbc.passwd";
	public static final String SETROLE_POOL="com.renmeno.sso.server.need.eim.jdbc.poolsize";
	public static final String PRESERVE="com.renmeno.sso.server.preserve.log.period";
	public static final String BUFFER="com.renmeno.sso.server.need.eim.cache.size";
	public static final String TIMEDIFF="com.renmeno.sso.server.time.skew";
	public static final String TIMEDIFF_CHECK="com.renmeno.sso.server.check.ntp.interval";
	public static final String CLUSTERING="com.renmeno.sso.server.share";
	public static final String CLUSTERING_PARTNER="com.renmeno.sso.server.share.partner";

	public static final String LOG = "com.renmeno.sso.server.log";
	public static final String LOG_TARGET = "com.renmeno.sso.server.log.target";

    public static final String LOG_JDBC = "com.renmeno.sso.server.log.jdbc";
    static final String LOG_JDBC_TARGET = "com.renmeno.sso.server.log.jdbc.target";
    public static final String LOG_JDBC_DRIVER = "com.renmeno.sso.server.log.jdbc.driver";
    public static final String LOG_JDBC_URL = "com.renmeno.sso.server.log.jdbc.url";
    public static final String LOG_JDBC_USERID = "com.renmeno.sso.server.log.jdbc.userid";
    public static final String LOG_JDBC_PASSWD = "com.renmeno.sso.server.log.jdbc.passwd";
    public static final String LOG_JDBC_POOLSIZE = "com.renmeno.sso.server.log.jdbc.poolsize";

	public static final String SUPPORT_SAML2="com.renmeno.sso.server.support.saml2";
	public static final String KEYSTORE="com.renmeno.sso.server.keystore";
	public static final String KEYSTORE_PASS="com.renmeno.sso.server.keystore.password";
	public static final String TRUSTSTORE="com.renmeno.sso.server.truststore";
	public static final String TRUSTSTORE_PASS="com.renmeno.sso.server.truststore.password";
	public static final String SIG_ALGORITHM="com.renmeno.sso.server.signature.algorithm";
	/**
	 * Not a property key: the fixed keystore type used to open both the SAML2 keystore and the
	 * trust store.
	 */
	public static final String KEYSTORE_TYPE="jceks";
	public static final String JCE_PROVIDER="com.renmeno.sso.server.jce.provider";
	public static final String EXPIREDBYSESSION="com.renmeno.sso.server.expire.token.byhttpsession";

	public static final String SSOADMIN_AUTHN = "com.renmeno.sso.server.admin.authn.url";

	public static final String LOG_LANGUAGE = "com.renmeno.sso.server.log.lang";
	public static final String SESSIONINDEX_LENGTH = "com.renmeno.sso.server.sessionindex.length";

	public static final String COOKIE_PATH = "com.renmeno.sso.server.cookie.path";
	public static final String COOKIE_DOMAIN = "com.renmeno.sso.server.cookie.domain";

	/**
	 * Package-private so code in the same package reads these values directly; each is assigned by
	 * init(InputStream), and some only when their feature is switched on, so they keep earlier
	 * values otherwise.
	 */
	static String logpath;
	static String thisHost;
	static String clusterPartnerHost;
	static URL clusterPartnerBase;
	static int tokenBufSize;
	static int preserve;
	static int clusterPartnerPort;
	static int clusterPort;
	static int autoNTPSync;
	static byte level;
	private static Properties props;
	static boolean needRole;
	static boolean clustering;
	static boolean saml2;
	/**
	 * True when the first field of the cluster partner setting is exactly "1".
	 */
	static boolean odd;
	static JConnectionPool jConnectionPool;//remote
	static JConnectionPool eimJConnectionPool;
	
	/**
	 * Set by init(String); setProperties writes to it, and relative keystore and trust store paths
	 * are resolved against its parent directory.
	 */
	static File confFile;
	
	static LogTarget remoteTarget, localTarget;
	
	static PrivateKey privateKey;
	static X509Certificate[] cert;
	static KeyStore trustedCerts;
	static String sigAlgorithm;
	static boolean expiredByHttpSession;
    static boolean bUsedJDBC;
	static String logLanguage;

	static String cookiePath;
	static String cookieDomain;
	static int sessionIndexLength; //SAML2 로긴 응답 메시지 SessionIndex attribute의 길이 default 19
	
	/**
	 * Lazy entry point: when no properties are loaded yet, the license is checked first, and only
	 * if it passes is ServerCommon.init called; a failed check or an exception from that call
	 * returns null.
	 */
	public static Properties getProperties() {
		if(props==null) {
			if (Common.license("tmaxeamserver", "3.0", "tmaxeamserver.lic"))
		    {
				try {
					ServerCommon.debug("(SSOServerConf) ServerCommon.init()호출");
					ServerCommon.init(); 
				} catch (Exception e) {
					System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(e)}));
					return null;
				}
		    } else {
		    	return null;
		    }
		}
		// Returns the field as it stands after the calls above, so the result is non-null only if
		// something has loaded it.
		return props;		
	}
	
	/**
	 * Returns true only when the file was written; with no remembered file nothing is stored and
	 * false is returned, and reload runs only after a successful write.
	 */
	public static boolean setProperties(Properties _ps, boolean update, boolean reload) {
		
		Properties ps = null;
		if(update) {
			// With update set, the given entries are laid over a copy of the current properties, so
			// keys not passed in keep their old values (and are written to the file).
			ps = new Properties();
			if(props!=null)
				ps.putAll(props);
			ps.putAll(_ps);
		} else
			ps = _ps;
		if(confFile!=null) {
			try {
				FileOutputStream fos = new FileOutputStream(confFile);
				ps.store(fos, "tmaxeamserver.conf");
				fos.close();
			} catch (IOException e) {
				System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(e)}));
				return false;
			}
			if(reload)
				SSOServer.reload();
			return true;
		} else
			return false;
	}
	/**
	 * Maps a known key to its message text through Common.format; keys are compared with equals,
	 * so a null or unknown key falls through to the generic message at the end.
	 */
	public static String desc(String key) {
		if(LOGLEVEL.equals(key))
			return Common.format(1100033, null, false);

		if(THISHOST.equals(key))
			return Common.format(1100034, null, false);
		if(LOGDIR.equals(key))
			return Common.format(1100035, null, false);
		
		if (BUFFER.equals(key))
			return Common.format(1100036, null, false);
		if (TIMEDIFF.equals(key))
			return Common.format(1100037, null, false);
		if (SETROLE_DRIVER.equals(key))
			return Common.format(1100038, null, false);
		if (SETROLE_URL.equals(key))
			return Common.format(1100039, null, false);
		if (SETROLE_USER.equals(key))
			return Common.format(1100040, null, false);
		if (SETROLE_PASSWD.equals(key))
			return Common.format(1100041, null, false);
		if (SETROLE.equals(key))
			return Common.format(1100042, null, false);
		if (PRESERVE.equals(key))
			return Common.format(1100043, null, false);
		if (SETROLE_POOL.equals(key))
			return Common.format(1100044, null, false);
		if (CLUSTERING.equals(key))
			return Common.format(1100045, null, false);
		if (CLUSTERING_PARTNER.equals(key))
			return Common.format(1100046, null, false);
		
		if(LOG_JDBC_DRIVER.equals(key))
			return Common.format(1100087, null, false);
		if(LOG_JDBC_URL.equals(key))
			return Common.format(1100088, null, false);
		if(LOG_JDBC_USERID.equals(key))
			return Common.format(1100089, null, false);
		if(LOG_JDBC_PASSWD.equals(key))
			return Common.format(1100090, null, false);
		if(LOG_JDBC_POOLSIZE.equals(key))
			return Common.format(1100091, null, false);

		if (LOG.equals(key))
			return Common.format(1100093, null, false);
		if (LOG_TARGET.equals(key))
			return Common.format(1100095, null, false);

		if (LOG_JDBC.equals(key))
			return Common.format(1100092, null, false);
		if (LOG_JDBC_TARGET.equals(key))
			return Common.format(1100094, null, false);

		if (TIMEDIFF_CHECK.equals(key))
			return Common.format(1100107, null, false);
		
		if(KEYSTORE.equals(key))
			return Common.format(1100121, null, false);
		if(KEYSTORE_PASS.equals(key))
			return Common.format(1100122, null, false);
		if(TRUSTSTORE.equals(key))
			return Common.format(1100123, null, false);
		if(TRUSTSTORE_PASS.equals(key))
			return Common.format(1100124, null, false);
		if(SIG_ALGORITHM.equals(key))
			return Common.format(1100125, null, false);

		if(JCE_PROVIDER.equals(key))
			return Common.format(1100126, null, false);
		
		if(EXPIREDBYSESSION.equals(key))
			return Common.format(1100129, null, false);


		if(SUPPORT_SAML2.equals(key))
			return Common.format(1100130, null, false);
		
		if (SSOADMIN_AUTHN.equals(key))
			return Common.format(1100132,null,false);

		if(LOG_LANGUAGE.equals(key))
			return Common.format(1100133,null,false);

		if(SESSIONINDEX_LENGTH.equals(key))
            return Common.format(1100134,null,false);
		if(COOKIE_PATH.equals(key))
            return Common.format(1100135,null,false);
        if(COOKIE_DOMAIN.equals(key))
            return Common.format(1100136,null,false);
		return Common.format(1100047, null, false);
	}
	
	/**
	 * Remembers the file before reading it, so setProperties and relative store paths work even if
	 * init fails part way; the stream is closed whether or not loading succeeds.
	 */
	public static void init(String file) throws Exception {
		confFile = new File(file);
		InputStream in = new FileInputStream(confFile);
		try {
			init(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * A null stream is rejected before the old properties are replaced; once load starts, props
	 * holds the new set even if a later check throws.
	 */
	public static void init(InputStream in) throws Exception {
		if( in == null ) {
			throw new Exception(Common.format(1200029,null));
		}
		
		props = new Properties();
		try {
			props.load(in);
		} catch (IOException e) {
			System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(e)}));
			throw new Exception(Common.format(1200029,null));
		}
		
		// The clock offset is handed to Common.initTime first, before any other setting is
		// checked; a non-numeric value aborts init.
		String _timeDiff = props.getProperty(TIMEDIFF);
		if(_timeDiff!=null && _timeDiff.length()>0) {
			try {
				long diff = Long.parseLong(_timeDiff);
				Common.initTime(diff);
			} catch(NumberFormatException _e) {
				throw new Exception(Common.format(1200045, new Object[]{TIMEDIFF+":"+_timeDiff}));
			}			
		}
		
		// Empty or missing means 0; only a non-numeric value is rejected.
		String _autoNTPSync = props.getProperty(TIMEDIFF_CHECK);
		if(_autoNTPSync!=null && _autoNTPSync.length()>0) {
			try{
				autoNTPSync = Integer.parseInt(_autoNTPSync);
			} catch(NumberFormatException _e) {
				throw new Exception(Common.format(1200045, new Object[]{_autoNTPSync}));
			}
		} else
			autoNTPSync = 0;

		// Defaults to Logger.INFO; Logger.toLevel returning a negative value marks an unknown
		// level name.
		String _level = props.getProperty(LOGLEVEL);
		if(_level == null || _level.length() == 0)
			level = Logger.INFO;
		else {
			level = Logger.toLevel(_level);
			if(level<0)
				throw new Exception(Common.format(1200045, new Object[]{LOGLEVEL+":"+_level}));
		}
		
		// Defaults to 30 when unset; only a non-numeric value is rejected.
		String _preserve = props.getProperty(PRESERVE);
		if(_preserve == null || _preserve.length() == 0)
			preserve = 30;
		else {
			try{
				preserve = Integer.parseInt(_preserve);
			} catch(NumberFormatException _e) {
				throw new Exception(Common.format(1200045, new Object[]{PRESERVE}));
			}
		}
	
		// Flags here and below accept only the exact lowercase words "yes" or "true"; any other
		// text, including "Yes", means off.
		String needrole = props.getProperty(SETROLE);
		if(needrole!=null && (needrole.equals("yes") || needrole.equals("true")) )
			needRole = true;
		else
			needRole = false;

		String _clustering = props.getProperty(CLUSTERING);
		// The partner setting must have exactly five comma-separated fields: odd flag, local
		// cluster port, partner host, partner port, partner base URL. For example flag 1, ports
		// 9000 and 9001 gives odd=true, clusterPort=9000, clusterPartnerPort=9001. StringTokenizer
		// skips empty fields, so a doubled comma yields four tokens and is rejected.
		if(_clustering!=null && (_clustering.equals("yes") || _clustering.equals("true")) ) {
			clustering = true;
			String clusteringPartner = props.getProperty(CLUSTERING_PARTNER);
			if(clusteringPartner == null || clusteringPartner.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{CLUSTERING_PARTNER + ":" + clusteringPartner}));
			StringTokenizer st = new StringTokenizer(clusteringPartner, ",");
			if(st.countTokens()!=5)
				throw new Exception(Common.format(1200045, new Object[]{CLUSTERING_PARTNER + ":" + clusteringPartner}));
			try{
				odd = "1".equals(st.nextToken().trim());
				clusterPort = Integer.parseInt(st.nextToken().trim());
				clusterPartnerHost = st.nextToken().trim();
				clusterPartnerPort = Integer.parseInt(st.nextToken().trim());
			} catch (NumberFormatException _e) {
				throw new Exception(Common.format(1200045, new Object[]{CLUSTERING_PARTNER + ":" + clusteringPartner}));
			}
			// A trailing slash is added when missing, so the fixed path segment is appended as a
			// child of the base; a malformed base makes the URL constructor throw out of init.
			String _clusterPartnerBase = st.nextToken().trim();
			if(!_clusterPartnerBase.endsWith("/"))
				_clusterPartnerBase += "/";
			clusterPartnerBase = new URL(_clusterPartnerBase + "__tmax_eam_server__");
		} else {
			clustering = false;
			clusterPort = 0;
			clusterPartnerPort = 0;
			clusterPartnerHost = null;
		}

		// A host name is mandatory when clustering; otherwise a default is used, and either way it
		// must begin with the fixed prefix checked below.
		thisHost = props.getProperty(THISHOST);
		if(thisHost==null || thisHost.length()==0) {
			if(clustering)
				throw new Exception(Common.format(1200045, new Object[]{THISHOST}));
			else
				thisHost = "tmaxeamserver";
		}
		if(!thisHost.startsWith("tmaxeamserver"))
			throw new Exception(	Common.format(1200045, new Object[]{THISHOST}) 
									+ " : "
									+ Common.format(1200046, new Object[]{THISHOST, "tmaxeamserver"}));
		
		// Driver, URL, user and password are all required when roles are on; user and password are
		// passed through SimpleEnker2.decrypt after the emptiness check, so the file holds them in
		// that method's input form.
		if(needRole) {
			String driver = props.getProperty(SETROLE_DRIVER);
			String url = props.getProperty(SETROLE_URL);
			String id = props.getProperty(SETROLE_USER);
			String pass = props.getProperty(SETROLE_PASSWD);
			String pool = props.getProperty(SETROLE_POOL);

			if(driver==null || driver.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{SETROLE_DRIVER}));
			if(url==null || url.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{SETROLE_URL}));
			if(id==null || id.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{SETROLE_USER}));
			id = SimpleEnker2.decrypt(id);
			if(pass==null || pass.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{SETROLE_PASSWD}));
			pass = SimpleEnker2.decrypt(pass);
			// Pool size defaults to 3; a non-numeric size throws NumberFormatException out of init
			// uncaught.
			int _pool = 3;
			if(pool!=null && pool.length()>0)
				_pool = Integer.parseInt(pool);
			try{
				// Any pool from an earlier init is destroyed before the new one is built, so a
				// reload does not keep the old EIM connections open; if the new one cannot be built,
				// none is kept.
				if(eimJConnectionPool!=null)
					eimJConnectionPool.destroy();
				eimJConnectionPool = null;
				JDataSource jds = new JDataSource(driver, url, id, pass);
				if (jds != null) {
				    eimJConnectionPool = new JConnectionPool(jds, _pool);
				} else
				    eimJConnectionPool = null;
			} catch (SQLException _e){
				System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(_e)}));
			}

			// Read only when roles are on; defaults to 1000, and a negative size is rejected by
			// the throw inside the try, which the NumberFormatException handler does not catch, so
			// it leaves init as is.
			String _tokenCacheSize = props.getProperty(BUFFER);
			if(_tokenCacheSize==null || _tokenCacheSize.length()==0)
				tokenBufSize = 1000;
			else {
				try{
					tokenBufSize = Integer.parseInt(_tokenCacheSize);
					if(tokenBufSize<0)
						throw new Exception(Common.format(1200045, new Object[]{BUFFER+":"+_tokenCacheSize}));
				} catch(NumberFormatException _e) {
					throw new Exception(Common.format(1200045, new Object[]{BUFFER+":"+_tokenCacheSize}));
				}
			}
		}
		
		//LOG
		boolean localLog;
		String _local = props.getProperty(LOG);
		if(_local!=null && (_local.equals("yes") || _local.equals("true")) )
			localLog = true;
		else
			localLog = false;

		// The log directory and target are taken only when local logging is on;
		// LogTarget.getInstance receives the raw value, which may be null.
		if(localLog) {
			logpath = props.getProperty(LOGDIR);
			localTarget = LogTarget.getInstance(props.getProperty(LOG_TARGET));
        } else {
			logpath = null;
			localTarget = null;
        }

		//LOG_JDBC
		String _remote = props.getProperty(LOG_JDBC);
		if(_remote!=null && (_remote.equals("yes") || _remote.equals("true")) )
		    bUsedJDBC = true;
		else
		    bUsedJDBC = false;

		// Same checks and SimpleEnker2.decrypt handling as the role database; unlike there, a
		// SQLException from building this pool is not caught and aborts init.
		if(bUsedJDBC) {
			String driver, url, id, pass, pool;

			driver = props.getProperty(LOG_JDBC_DRIVER);
			url = props.getProperty(LOG_JDBC_URL);
			id = props.getProperty(LOG_JDBC_USERID);
			pass = props.getProperty(LOG_JDBC_PASSWD);
			pool = props.getProperty(LOG_JDBC_POOLSIZE);
			
			if(driver==null || driver.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_DRIVER}));
			if(url==null || url.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_URL}));
			if(id==null || id.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_USERID}));
			id = SimpleEnker2.decrypt(id);
			if(pass==null || pass.length()==0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_PASSWD}));
			pass = SimpleEnker2.decrypt(pass);
			// Pool size defaults to 3; a non-numeric value throws NumberFormatException out of
			// init.
			int poolsize = 3;
			if(pool!=null && pool.length()>0)
			    poolsize = Integer.parseInt(pool);
		    jConnectionPool = new JConnectionPool(new JDataSource(driver, url, id, pass), poolsize);

			remoteTarget = LogTarget.getInstance(props.getProperty(LOG_JDBC_TARGET));
        } else {
		    jConnectionPool = null;
			remoteTarget = null;
        }

		// MULTILANG
		logLanguage = props.getProperty(LOG_LANGUAGE);

		// GET LEN OF SESSION INDEX
		String _sessionIndexLength = null;
		
		// Length of the SAML2 SessionIndex; a non-numeric value throws NumberFormatException out
		// of init.
		_sessionIndexLength = props.getProperty(SESSIONINDEX_LENGTH);
		if(_sessionIndexLength != null && !_sessionIndexLength.equals(""))
			sessionIndexLength = Integer.parseInt(_sessionIndexLength);
		else
			sessionIndexLength = 19;

		//SAML2
		String _saml = props.getProperty(SUPPORT_SAML2);
		if(_saml!=null && (_saml.equals("yes") || _saml.equals("true")) )
		    saml2 = true;
		else
		    saml2 = false;
		// Keystore, keystore password, trust store, trust store password and signature algorithm
		// are all required; only null is checked, and both passwords go through
		// SimpleEnker2.decrypt.
		if(saml2) {
			String keystore = props.getProperty(KEYSTORE);
			if(keystore==null)
				throw new Exception(Common.format(1200100, null));
			String keystorePass = props.getProperty(KEYSTORE_PASS);
			if(keystorePass==null)
				throw new Exception(Common.format(1200101, null));
			keystorePass = SimpleEnker2.decrypt(keystorePass);

			KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
			File _ks = new File(keystore);
			if(!_ks.isAbsolute())
				_ks = new File(confFile.getParentFile(), keystore);
			FileInputStream fis = new FileInputStream(_ks);
			// The same password opens the keystore and, below, unlocks the private key entry.
			ks.load(fis, keystorePass.toCharArray());
			fis.close();
			
			Enumeration e = ks.aliases();
			if(!e.hasMoreElements())
				throw new Exception(Common.format(1200102, null));
			// Only the first alias returned by the keystore is used; with several entries, which
			// one comes first depends on the keystore implementation.
			String alias = (String)e.nextElement();
			privateKey = (PrivateKey) ks.getKey(alias, keystorePass.toCharArray());
			Certificate[] _cert = ks.getCertificateChain(alias);
			// The chain is copied into an X509Certificate array; a certificate of another type
			// would raise ArrayStoreException from arraycopy.
			cert = new X509Certificate[_cert.length];
			System.arraycopy(_cert, 0, cert, 0, _cert.length);
			String _truststore = props.getProperty(TRUSTSTORE);
			String _truststorePass = props.getProperty(TRUSTSTORE_PASS);
			if(_truststore==null)
				throw new Exception(Common.format(1200103, null));
			if(_truststorePass==null)
				throw new Exception(Common.format(1200104, null));
			_truststorePass = SimpleEnker2.decrypt(_truststorePass);
			trustedCerts = KeyStore.getInstance(KEYSTORE_TYPE);
			File _ts = new File(_truststore);
			if(!_ts.isAbsolute())
				_ts = new File(confFile.getParentFile(), _truststore);
			fis = new FileInputStream(_ts);
			trustedCerts.load(fis, _truststorePass.toCharArray());
			fis.close();
			
			sigAlgorithm = props.getProperty(SIG_ALGORITHM);
			if(sigAlgorithm==null)
				throw new Exception(Common.format(1200105, null));
		}
		
		// Optional setting in the form "name,providerClass": the class is instantiated by
		// reflection and appended to the JCA provider list, and its name is given to JCEMapper.
		String jce = props.getProperty(JCE_PROVIDER);
		if(jce!=null && jce.length()>0) {
			StringTokenizer st = new StringTokenizer(jce, ",");
			// Anything but exactly two fields aborts init.
			if(st.countTokens()!=2)
				throw new Exception(Common.format(1200111, null));
			try {
				String jceName = st.nextToken();
				Security.addProvider((Provider) Class.forName(st.nextToken()).newInstance());
				JCEMapper.setProviderId(jceName);
			} catch(Throwable _t) {
				JCEMapper.setProviderId(null);
				_t.printStackTrace();
			}
		}
		
		String _expiredByHttpSession = props.getProperty(EXPIREDBYSESSION);
		// Comparing from the literal side keeps a missing value as false.
		expiredByHttpSession = "yes".equals(_expiredByHttpSession) || "true".equals(_expiredByHttpSession);


           	// Cookie path defaults to "/" when missing or empty.
           	String path_ = props.getProperty(COOKIE_PATH);
		if(path_ != null && !path_.equals(""))
			cookiePath = path_;
		else
			cookiePath = "/";

		// A missing or empty domain leaves cookieDomain null.
		String domain_ = props.getProperty(COOKIE_DOMAIN);
		if(domain_ != null && !domain_.equals(""))
			cookieDomain = domain_;
		else
			cookieDomain = null;
	}
}
