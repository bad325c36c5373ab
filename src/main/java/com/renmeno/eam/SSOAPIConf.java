package com.renmeno.eam;

import com.renmeno.util.etc.JConnectionPool;
import com.renmeno.util.etc.JDataSource;
import com.renmeno.util.etc.SimpleEnker2;
import org.apache.xml.security.algorithms.JCEMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;

/**
 * The configuration settings.
 */
public class SSOAPIConf {
	/** property refering log level */
	public static final String LOGLEVEL = "com.renmeno.sso.api.log.level";

	/** property refering a Charset encoding name */
	public static final String ENC = "com.renmeno.sso.api.encoding";

	/** property referring a absolute path of log directory */
	public static final String LOGDIR = "com.renmeno.sso.api.log.dir";

	/** property refering this hostname */
	public static final String THISHOST = "com.renmeno.sso.api.thishost";

	/** property referring the master server of ssoserver */
	public static final String REGISTER = "com.renmeno.sso.api.server.path.master";

	/** property referring the slave server of ssoserver */
	public static final String REGISTER2 = "com.renmeno.sso.api.server.path.slave";

	/** property referring a time interval of alive check. */
	public static final String INTERVAL = "com.renmeno.sso.api.alivecheck.interval";

	/** property referring a key mode. dynamic or fixed */
	public static final String KEYMODE = "com.renmeno.sso.api.security.key.mode";

	/** property referring an encryption algorithm version. like AES128 */
	public static final String ALGORITHM = "com.renmeno.sso.api.security.algorithm";

	/** property referring a retention period for log files. default is 30 */
	public static final String PRESERVE = "com.renmeno.sso.api.preserve.log.period";

	/** property referring a action url for logout. This url is a absolute path like "http://~" */
	public static final String LOGOUT = "com.renmeno.sso.api.logout.action.url"; 

	/** property referring turning on/off of the local log. true or false */
	public static final String LOG = "com.renmeno.sso.api.log"; 

	/** property referring to save each action to log, or group */
	public static final String LOG_TARGET = "com.renmeno.sso.api.log.target"; 

	/** property referring turning on/off of the jdbc log. true or false */
	public static final String LOG_JDBC = "com.renmeno.sso.api.log.jdbc"; 

	/** property referring to save each action to log, or group */
	public static final String LOG_JDBC_TARGET = "com.renmeno.sso.api.log.jdbc.target"; 

	/** property referring the database driver for jdbc log. Oracle, Tibero and so on. */
	public static final String LOG_JDBC_DRIVER = "com.renmeno.sso.api.log.jdbc.driver"; 

	/** property referring the database url. like jdbc:oracle:thin:@host:port:SID. */
	public static final String LOG_JDBC_URL = "com.renmeno.sso.api.log.jdbc.url"; 

	/** property referring a database user id */
	public static final String LOG_JDBC_USERID = "com.renmeno.sso.api.log.jdbc.userid"; 

	/** property referring a database password specified with userid */
	public static final String LOG_JDBC_PASSWD = "com.renmeno.sso.api.log.jdbc.passwd"; 

	/** property referring a pool size for database connection. default is 3 */
	public static final String LOG_JDBC_POOLSIZE = "com.renmeno.sso.api.log.jdbc.poolsize"; 


	public static final String JCE_PROVIDER = "com.renmeno.sso.api.jce.provider";

	public static final String BASE_SPEC = "com.renmeno.sso.api.base.spec";
	public static final String KEYSTORE = "com.renmeno.sso.api.keystore";
	public static final String KEYSTORE_PASS = "com.renmeno.sso.api.keystore.password";
	public static final String TRUSTSTORE = "com.renmeno.sso.api.truststore";
	public static final String TRUSTSTORE_PASS = "com.renmeno.sso.api.truststore.password";
	public static final String SIG_ALGORITHM = "com.renmeno.sso.api.signature.algorithm";
	/**
	 * This is a store type, not a property key. Both the keystore and the truststore must be JCEKS
	 * files.
	 */
	public static final String KEYSTORE_TYPE = "jceks";

	public static final String SESSION_TIMEOUT = "com.renmeno.sso.session.timeout";
	public static final String LOG_LANGUAGE = "com.renmeno.sso.api.log.lang";

	/** a path of ssoserver as the master */
	public static String ssoserverMaster;

	/** a path of ssoserver as the slave */
	public static String ssoserverSlave;

	/** a path of local log directory */
	public static String logpath;

	/** a hostname refering a server including this system */
	public static String thisHost;

	/** a uri for logout operation */
	public static String logout;

	/** a level of local log */
	public static byte level;

	/** a time interval for alive checking in millisecond */
	public static long checkInterval;

	/**
	 * null until init has loaded a configuration.
	 */
	private static Properties props;

	/** true if a fixed key value is used */
	public static boolean fixed;

	/** true if the SAML 2.0 profile of SSO SP is used */
	public static boolean saml2;

	/** a encryption algorithm name like "AES" */
	public static String algorithm;

	/** a charset encoding name */
	public static String encoding;

	/** a keysize of encryption algorithm */
	public static int keysize;

	/** a retention period of log files */
	public static int preserve;

	/** a target for local logging */
	public static LogTarget localTarget;

	/** a target for remote logging */
	public static LogTarget remoteTarget;

	// the configuration file.
	static File confFile;

	// a connection pool for jdbc logging
	static JConnectionPool jConnectionPool;

	// properties for saml 2.0
	public static PrivateKey privateKey;

	/**
	 * Filled only when the SAML profile is enabled.
	 */
	public static X509Certificate[] cert;

	public static String sigAlgorithm;

	public static String logLanguage;

	/**
	 * returns each property.
	 */
	public static Properties getProperties() {
		// Initialization is triggered lazily through SSOTokenManager. If it fails, the error is
		// only printed, and null can be returned.
		if (props == null) {
			try {
				SSOTokenManager.init();
			} catch(Exception ex) {
				System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[] { Common.toString(ex) }));
			}
		}
		return props;
	}

	/**
	 * changes each property with given properties. this method doesn't change members related to encryption.
	 * 
	 * @param _ps properties to be changed
	 * @param update true to merge with the current properties
	 * @return return true if successes. otherwise return false.
	 */
	public static boolean setProperties(Properties _ps, boolean update) {
		Properties ps = null;
		if (update) {
			// Values in _ps override current values that have the same key.
			Properties current = getProperties();
			ps = new Properties();
			if (current != null)
				ps.putAll(current);
			ps.putAll(_ps);
		} else {
			ps = _ps;
		}

		// This only writes the file. props and the static fields keep their present values until
		// init runs again. Without a file from init(String), nothing is written and false is
		// returned.
		if(confFile != null) {
			try {
				FileOutputStream fos = new FileOutputStream(confFile);
				ps.store(fos, "tmaxeamapi.conf");
				fos.close();
				return true;
			} catch(IOException ex) {
				System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[] { Common.toString(ex) }));
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * a initialization method.
	 * 
	 * @param file a file path of the configuration file.
	 * @exception Exception the error occurs when initialization of SSO system.
	 */
	public static void init(String file) throws Exception {
		// confFile is set before loading so that relative keystore and truststore paths can be
		// resolved, and so that setProperties can write back to this file.
		confFile = new File(file);
		InputStream in = new FileInputStream(confFile);
		try {
			init(in);
		} finally {
			in.close();
		}
	}

	/** returns a description of property */
	public static String desc(String key) {
		if (LOGLEVEL.equals(key)) {
			return Common.format(1100033, null, false);
		} else if (ENC.equals(key)) {
			return Common.format(1100048, null, false);
		} else if (LOGDIR.equals(key)) {
			return Common.format(1100035, null, false);
		} else if (THISHOST.equals(key)) {
			return Common.format(1100049, null, false);
		} else if (REGISTER.equals(key)) {
			return Common.format(1100074, null, false);
		} else if (REGISTER2.equals(key)) {
			return Common.format(1100075, null, false);
		} else if (ALGORITHM.equals(key)) {
			return Common.format(1100062, null, false);
		} else if (LOGOUT.equals(key)) {
			return Common.format(1100076, null, false);
		} else if (KEYMODE.equals(key)) {
			return Common.format(1100072, null, false);
		} else if (INTERVAL.equals(key)) {
			return Common.format(1100052, null, false);
		} else if (PRESERVE.equals(key)) {
			return Common.format(1100071, null, false);
		} else if (LOG_JDBC_DRIVER.equals(key)) {
			return Common.format(1100087, null, false);
		} else if (LOG_JDBC_URL.equals(key)) {
			return Common.format(1100088, null, false);
		} else if (LOG_JDBC_USERID.equals(key)) {
			return Common.format(1100089, null, false);
		} else if (LOG_JDBC_PASSWD.equals(key)) {
			return Common.format(1100090, null, false);
		} else if (LOG_JDBC_POOLSIZE.equals(key)) {
			return Common.format(1100091, null, false);
		} else if (LOG.equals(key)) {
			return Common.format(1100093, null, false);
		} else if (LOG_TARGET.equals(key)) {
			return Common.format(1100095, null, false);
		} else if (LOG_JDBC.equals(key)) {
			return Common.format(1100092, null, false);
		} else if (LOG_JDBC_TARGET.equals(key)) {
			return Common.format(1100094, null, false);
		} else if (BASE_SPEC.equals(key)) {
			return Common.format(1100120, null, false);
		} else if (KEYSTORE.equals(key)) {
			return Common.format(1100121, null, false);
		} else if (KEYSTORE_PASS.equals(key)) {
			return Common.format(1100122, null, false);
		} else if (TRUSTSTORE.equals(key)) {
			return Common.format(1100123, null, false);
		} else if (TRUSTSTORE_PASS.equals(key)) {
			return Common.format(1100124, null, false);
		} else if (SIG_ALGORITHM.equals(key)) {
			return Common.format(1100125, null, false);
		} else if (JCE_PROVIDER.equals(key)) {
			return Common.format(1100126, null, false);
		} else if (SESSION_TIMEOUT.equals(key)) {
			return Common.format(1100131, null, false);
		} else if(LOG_LANGUAGE.equals(key)) {
			return Common.format(1100132, null, false);
		}
		// Keys without their own description get this generic text.
		return Common.format(1100047, null, false);
	}

	/**
	 * a initialization method.
	 * 
	 * @param input a InputStream having information to initiate this class. this parameter must not be null.
	 * @exception Exception a exception occurred when initialization
	 */
	public static void init(InputStream input) throws Exception {
		// Empty input is not rejected. It just loads no properties, and the required hostname
		// check below then fails.
		if (input == null) throw new Exception(Common.format(1200029, null));
		props = new Properties();
		try {
			props.load(input);
		} catch (IOException ex) {
			System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[] { Common.toString(ex) }));
			throw new Exception(Common.format(1200029, null));
		}

		// encoding property
		encoding = props.getProperty(ENC);
		if (encoding == null || encoding.length() == 0) {
			encoding = "utf-8";
		}

		// preserve property
		String _preserve = props.getProperty(PRESERVE);
		if (_preserve == null || _preserve.length() == 0) {
			preserve = 30;
		} else {
			try {
				preserve = Integer.parseInt(_preserve);
			} catch (NumberFormatException ex) {
				throw new Exception(Common.format(1200045, new Object[] { PRESERVE }));
			}
		}

		// log level
		String _level = props.getProperty(LOGLEVEL);
		if (_level == null || _level.length() == 0) {
			level = Logger.INFO;
		} else {
			level = Logger.toLevel(_level);
			// A negative value from toLevel marks an unrecognized level name.
			if (level < 0) {
				throw new Exception(Common.format(1200045,
					new Object[] { LOGLEVEL + ":" + level }));
			}
		}

		// local hostname
		thisHost = props.getProperty(THISHOST);
		// The hostname and the master server are required, but the slave server and logout url may
		// be absent and stay null.
		if (thisHost == null || thisHost.length() == 0) {
			throw new Exception(Common.format(1200045, new Object[] { THISHOST }));
		}

		// logout url
		logout = props.getProperty(LOGOUT);

		// ssoserver
		ssoserverMaster = props.getProperty(REGISTER);
		if (ssoserverMaster == null || ssoserverMaster.length() == 0) {
			throw new ServletException(Common.format(1200045, new Object[] { REGISTER }));
		}
		ssoserverSlave = props.getProperty(REGISTER2);

		// algorithm
		String _alg = props.getProperty(ALGORITHM);
		if (_alg == null || _alg.length() <= 0) {
			algorithm = "SEED";
			keysize = 128;
		} else {
			// The name is upper-cased first, so "aes256" is accepted. SEED must match exactly, but
			// the ARIA and AES names only need the prefix, so "AES128-CBC" still selects AES with
			// a 128-bit key.
			_alg = _alg.toUpperCase();
			if (_alg.equals("SEED")) {
				algorithm = "SEED";
				keysize = 128;
			} else if (_alg.startsWith("ARIA128")) {
				algorithm = "ARIA";
				keysize = 128;
			} else if (_alg.startsWith("ARIA256")) {  
				algorithm = "ARIA";
				keysize = 256;
			} else if (_alg.startsWith("AES128")) {
				algorithm = "AES";
				keysize = 128;
			} else if (_alg.startsWith("AES256")) {  
				algorithm = "AES";
				keysize = 256;
			} else {
				throw new ServletException(Common.format(1200045, new Object[] { ALGORITHM }));
			}
		}

		// key mode
		String _fixed = props.getProperty(KEYMODE);
		// Unlike the algorithm name, the key mode is case-sensitive. "Fixed" is rejected, and an
		// absent or empty value means dynamic.
		if ("fixed".equals(_fixed)) {
			fixed = true;
		} else if (_fixed == null || _fixed.length() == 0 || _fixed.equals("dynamic")) {
			fixed = false;
		} else {
			throw new Exception(Common.format(1200045, new Object[] { KEYMODE + ":" + _fixed }));
		}

		// time interval
        String _checkInterval = props.getProperty(INTERVAL);
		if (_checkInterval == null || _checkInterval.length() == 0) {
			checkInterval = 20000;
		} else {
			try {
				// The property is given in seconds and stored in milliseconds, so "30" becomes
				// 30000; an absent or empty value gives 20000, which is 20 seconds.
				checkInterval = Long.parseLong(_checkInterval) * 1000;
			} catch (NumberFormatException ex) {
				 throw new Exception(Common.format(1200045, new Object[] { INTERVAL }));
			}
		}

		// local log
		String _local = props.getProperty(LOG);
		boolean localLog;
		// Only the exact lowercase values "yes" and "true" turn local logging on. Any other value
		// turns it off without an error.
		if (_local == null || (!_local.equals("yes") && !_local.equals("true"))) {
			localLog = false;
		} else {
			localLog = true;
		}
		if (localLog) {
			logpath = props.getProperty(LOGDIR);
			// logpath and localTarget are set only when local logging is on, and are null
			// otherwise.
			localTarget = LogTarget.getInstance(props.getProperty(LOG_TARGET));
		} else {
			logpath = null;
			localTarget = null;
		}

		// jdbc log
		String _remote = props.getProperty(LOG_JDBC);
		boolean remoteLog;
		if (_remote == null || (!_remote.equals("yes") && !_remote.equals("true"))) {
			remoteLog = false;
		} else {
			remoteLog = true;
		}
		if (remoteLog) {
			String driver = props.getProperty(LOG_JDBC_DRIVER);
			String url = props.getProperty(LOG_JDBC_URL);
			String id = props.getProperty(LOG_JDBC_USERID);
			String pass = props.getProperty(LOG_JDBC_PASSWD);
			String pool = props.getProperty(LOG_JDBC_POOLSIZE);

			if (driver == null || driver.length() == 0) {
				throw new Exception(Common.format(1200045, new Object[] { LOG_JDBC_DRIVER }));
			}
			if (url == null || url.length() == 0) {
				throw new Exception(Common.format(1200045, new Object[] { LOG_JDBC_URL }));
			}
			if (id == null || id.length() == 0) {
				throw new Exception(Common.format(1200045, new Object[] { LOG_JDBC_USERID }));
			} else {
				// The user id and password are stored encoded with SimpleEnker2 and decoded before
				// the data source is built.
				id = SimpleEnker2.decrypt(id);
			}
			if (pass == null || pass.length() == 0) {
				throw new Exception(Common.format(1200045, new Object[] { LOG_JDBC_PASSWD }));
			} else {
				pass = SimpleEnker2.decrypt(pass);
			}
			int poolsize = 3;
			if(pool != null && pool.length() > 0) {
				// The default pool size is 3. A non-numeric value throws NumberFormatException
				// instead of the formatted configuration error.
				poolsize = Integer.parseInt(pool);
			}
			jConnectionPool = new JConnectionPool(new JDataSource(driver, url, id, pass), poolsize);
			remoteTarget = LogTarget.getInstance(props.getProperty(LOG_JDBC_TARGET));
		} else {
			jConnectionPool = null;
			remoteTarget = null;
		}

		// log language
		logLanguage = props.getProperty(LOG_LANGUAGE);

		// base spec
		String _saml = props.getProperty(BASE_SPEC);
		// Both "saml" and "saml2" enable the SAML 2.0 profile. Any other value, or no value,
		// disables it.
		if (_saml != null && (_saml.equals("saml") || _saml.equals("saml2"))) {
			saml2 = true;

			// keystore
			String keystore = props.getProperty(KEYSTORE);
			if (keystore == null) {
				throw new Exception(Common.format(1200100, null));
			}

			// keystore password
			String keystorePass = props.getProperty(KEYSTORE_PASS);
			if (keystorePass == null) {
				throw new Exception(Common.format(1200101, null));
			} else {
				// Like the jdbc credentials, the store passwords are kept encoded in the file.
				keystorePass = SimpleEnker2.decrypt(keystorePass);
			}

			KeyStore ks= KeyStore.getInstance(KEYSTORE_TYPE);
			File _ks = new File(keystore);
			if(_ks.isAbsolute()) {
				keystore = _ks.getAbsolutePath();
			} else {
				// A relative keystore path is resolved against the directory of the configuration
				// file. If only init(InputStream) has run, confFile is null and the path is
				// resolved against the working directory. confFile is never cleared here, so it
				// can still point to a file from an earlier init(String).
				keystore = new File(confFile == null ? null : confFile.getParentFile(), keystore).getPath();
			}
			FileInputStream fis = new FileInputStream(keystore);
			ks.load(fis, keystorePass.toCharArray());
			fis.close();

			// key pair
			Enumeration e = ks.aliases();
			String alias = null;
			if(e.hasMoreElements()) {
				alias = (String) e.nextElement();
			} else {
				throw new Exception(Common.format(1200102, null));
			}
			privateKey = (PrivateKey)ks.getKey(alias, keystorePass.toCharArray());

			// certificate
			Certificate[] _cert = ks.getCertificateChain(alias);
			// The copy needs every element of the chain to be an X509Certificate. Index 0 is the
			// certificate of the key entry itself.
			cert = new X509Certificate[_cert.length];
			System.arraycopy(_cert, 0, cert, 0, _cert.length);

			// truststore
			String _truststore = props.getProperty(TRUSTSTORE);

			// truststore password
			String _truststorePass = props.getProperty(TRUSTSTORE_PASS);
			// The truststore and its password are both required once SAML is enabled.
			if(_truststore == null) {
				throw new Exception(Common.format(1200103, null));
			} else if(_truststorePass == null) {
				throw new Exception(Common.format(1200104, null));
			} else {
				_truststorePass = SimpleEnker2.decrypt(_truststorePass);
			}

			// truststore
			KeyStore truststore = KeyStore.getInstance(KEYSTORE_TYPE);
			File _ts = new File(_truststore);
			if(_ts.isAbsolute()) {
				_truststore = _ts.getAbsolutePath();
			} else {
				_truststore = new File(confFile == null ? null : confFile.getParentFile(), _truststore).getPath();
			}
			fis = new FileInputStream(_truststore);
			truststore.load(fis, _truststorePass.toCharArray());
			fis.close();

			// signature algorithm
			sigAlgorithm = props.getProperty(SIG_ALGORITHM);
			if(sigAlgorithm == null) {
				throw new Exception(Common.format(1200105, null));
			}
		} else {
			// privateKey, cert and sigAlgorithm are left as they are, so values from an earlier
			// SAML initialization remain.
			saml2 = false;
		}

		// jce provider given as "name,class"
		String jce = props.getProperty(JCE_PROVIDER);
		// The value is "name,class", and anything other than exactly two comma-separated tokens is
		// rejected. The provider is registered before its name is given to JCEMapper.
		if (jce != null && jce.length() > 0) {
			StringTokenizer st = new StringTokenizer(jce, ",");
			if(st.countTokens() != 2) {
				throw new Exception(Common.format(1200111, null));
			}
			try {
				String jceName = st.nextToken();
				Security.addProvider((Provider) Class.forName(st.nextToken()).newInstance());
				JCEMapper.setProviderId(jceName);
			} catch(Throwable ex) {
				// A provider that fails to load or register does not stop initialization. The
				// mapper provider id is reset to null so the default providers are used.
				JCEMapper.setProviderId(null);
				ex.printStackTrace();
			}
		}
	}
}
