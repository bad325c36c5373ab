/*
 * Holds the filter's configuration as static fields, filled by parsing a java.util.Properties
 * source and checking and converting each key. init(String) opens a file, remembers it in confFile
 * and hands the stream to init(InputStream), which sets the log level, flags, URLs, timings,
 * cipher choice, an optional JDBC logging pool, SAML key material and an optional JCE provider.
 * Because every value lives in shared static fields, init must run before any code reads them, and
 * a later call replaces most of them. desc maps a key to a message from Common.format, and
 * setLocalConfig writes keys back to the file init was given.
 */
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

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

public class EAMAgentConf 
{
	/**
	 * These constants are the property keys that init reads and desc matches; KEYSTORE_TYPE is the
	 * exception, being the KeyStore type name passed to KeyStore.getInstance for both the keystore
	 * and the truststore.
	 */
	public static final String LOG_LEVEL = "com.renmeno.eam.filter.log.level";
	public static final String ENCODING = "com.renmeno.eam.filter.encoding";		
	public static final String LOG_DIR = "com.renmeno.eam.filter.log.dir";
	public static final String THIS_HOST = "com.renmeno.eam.filter.thishost";
	public static final String SSO_SERVER_MASTER = "com.renmeno.eam.filter.server.path.master";
	public static final String SSO_SERVER_SLAVE = "com.renmeno.eam.filter.server.path.slave";
	public static final String ALIVE_INTERVAL = "com.renmeno.eam.filter.alivecheck.interval";
	public static final String TOKEN_TYPE = "com.renmeno.eam.filter.token.type";
	public static final String KEY_MODE = "com.renmeno.eam.filter.security.key.mode";
	public static final String SINGLE_SESSION = "com.renmeno.eam.filter.keep.single";
	public static final String LOGIN_FORM_URL = "com.renmeno.eam.filter.login.input.url";
	public static final String LOGOUT_URL = "com.renmeno.eam.filter.logout.action.url";
	public static final String TOKEN_LOGIN_URL = "com.renmeno.eam.filter.login.token.url";
	public static final String ALGORITHM = "com.renmeno.eam.filter.security.algorithm";
	public static final String SSO_TARGET = "com.renmeno.eam.filter.target";
	public static final String RESTRICTION_IP = "com.renmeno.eam.filter.restriction.ip";
	public static final String RESTRICTION_ID = "com.renmeno.eam.filter.restriction.id";
	public static final String DENIAL_URL = "com.renmeno.eam.filter.deny.url";
	public static final String PERIOD_PRESERVE_LOG = "com.renmeno.eam.filter.preserve.log.period";
	public static final String TOKEN_TIMEOUT = "com.renmeno.eam.filter.token.validity.time";
	public static final String FAILURE_NOTIFY = "com.renmeno.eam.filter.access.failure.notify";
	public static final String MAIL_SERVER_HOST = "com.renmeno.eam.filter.mail.smtp.server";
	public static final String MAIL_SERVER_USER = "com.renmeno.eam.filter.mail.userid";
	public static final String MAIL_SERVER_PASS = "com.renmeno.eam.filter.mail.userpass";
	public static final String ADMIN_MAIL_ADDR = "com.renmeno.eam.filter.admin.mail";
	public static final String LOG = "com.renmeno.eam.filter.log";
	public static final String LOG_TARGET = "com.renmeno.eam.filter.log.target";
	public static final String LOG_JDBC = "com.renmeno.eam.filter.log.jdbc";
	public static final String LOG_JDBC_TARGET = "com.renmeno.eam.filter.log.jdbc.target";
	public static final String LOG_JDBC_DRIVER = "com.renmeno.eam.filter.log.jdbc.driver";
	public static final String LOG_JDBC_URL = "com.renmeno.eam.filter.log.jdbc.url";
	public static final String LOG_JDBC_USERID = "com.renmeno.eam.filter.log.jdbc.userid";
	public static final String LOG_JDBC_PASSWD = "com.renmeno.eam.filter.log.jdbc.passwd";
	public static final String LOG_JDBC_POOLSIZE = "com.renmeno.eam.filter.log.jdbc.poolsize";
	public static final String ACCESSCONTROL = "com.renmeno.eam.filter.check.permission";
	public static final String ACCESSCONTROL_IMPL = "com.renmeno.eam.filter.check.permission.impl";
	public static final String ACCESSCONTROL_METHOD = "com.renmeno.eam.filter.check.permission.method.rbac";
	public static final String ACCESSCONTROL_RBAC_LOG = "com.renmeno.eam.filter.check.permission.rbac.log";
	public static final String ACCESSCONTROL_RBAC_DATASOURCE = "com.renmeno.eam.filter.check.permission.rbac.datasource";
	public static final String BASE_SPEC = "com.renmeno.eam.filter.base.spec";
	public static final String KEYSTORE = "com.renmeno.eam.filter.keystore";
	public static final String KEYSTORE_PASS = "com.renmeno.eam.filter.keystore.password";
	public static final String TRUSTSTORE = "com.renmeno.eam.filter.truststore";
	public static final String TRUSTSTORE_PASS = "com.renmeno.eam.filter.truststore.password";
	public static final String SIG_ALGORITHM = "com.renmeno.eam.filter.signature.algorithm";
	public static final String KEYSTORE_TYPE = "jceks";
	public static final String JCE_PROVIDER = "com.renmeno.eam.filter.jce.provider";
	public static final String SESSION_TIMEOUT = "com.renmeno.eam.session.timeout";
    public static final String LOG_LANGUAGE = "com.renmeno.eam.filter.log.lang";

	/**
	 * The URL fields are null whenever their property is missing or empty, so readers must test
	 * for null before use.
	 */
	static EAMURL tokenLogin;
	static EAMURL deny;
	static EAMURL loginInput;
	static EAMURL logout;
	static String ssoserverMaster;
	static String ssoserverSlave;
	static String restric_ips;
	static String restric_ids;
	static String thisHost;
	static FilterConfig config;
	static String encoding;
	static String logpath;
	static boolean notifyAccessFailure;
	static LogTarget localTarget;
	static LogTarget remoteTarget;
	static boolean bUsedJDBC;
	static String targets;
	/**
	 * Both values are in milliseconds: init multiplies the configured number of seconds by 1000.
	 */
	static long interval;
	static long timeout;
	static int ac_port;
	static int preserve;
	static Properties props;
	/**
	 * level comes from Logger.toLevel and init rejects a negative result; tokenType is 1 for
	 * "common" or an unset value and 2 for "userid".
	 */
	static byte level;
	static byte tokenType;
	
	static boolean accesscontrol;	//use or do not use accesscontrol
	static boolean fixed;	//dynamic or fixed
	static boolean keepsingle;

	//set access control implement
	static boolean accessControlRbac;	//use or do not use rbac access control

	//rbac
	static boolean accessControlRbacLog;	//use or do not use rbac access control log
	static String accessControlRbacDatasource;	//rbac database connection info

	static String algorithm;
	static int keysize;	//128, 256 
	static String mailserver;
	static String mailid;
	static String mailpass;
	static String adminmail;

	/**
	 * Set only by init(String); setLocalConfig writes to it and the SAML branch of init resolves
	 * relative keystore and truststore paths against its parent directory.
	 */
	static File confFile;

	static JConnectionPool jConnectionPool;
    static HttpUrlAccessControl httpUrlAccessControl;

	static boolean saml2;
    static String sigAlgorithm;
    static KeyStore trustedCerts;
    static PrivateKey privateKey;
    /**
     * Filled from the certificate chain of the first alias in the keystore, together with
     * privateKey.
     */
    static X509Certificate[] cert;
    static String logLanguage;

	static void init(String file) throws Exception 
	{
		// confFile is assigned before the file is opened, so it holds the path even if opening or
		// parsing then fails.
		confFile = new File(file);
		InputStream in = new FileInputStream(confFile);
		try
		{
			init(in);
		}
		finally
		{
			// Closing in finally releases the file whether init(InputStream) returns or throws.
			in.close();
		}
	}

	/**
	 * Compares the key against each constant with equals in turn and returns the first matching
	 * message; a null or unknown key, and keys with no branch here such as ACCESSCONTROL_METHOD,
	 * ACCESSCONTROL_RBAC_LOG and ACCESSCONTROL_RBAC_DATASOURCE, reach the default message at the
	 * end.
	 */
	public static String desc (String key) 
	{
		if (LOG_LEVEL.equals(key))
			return Common.format(1100033, null, false);
		if (ENCODING.equals(key))
			return Common.format(1100048, null, false);		
		if (LOG_DIR.equals(key))
			return Common.format(1100035, null, false);
		if (THIS_HOST.equals(key))
			return Common.format(1100049, null, false);
		if (SSO_SERVER_MASTER.equals(key))
			return Common.format(1100050, null, false);
		if (SSO_SERVER_SLAVE.equals(key))
			return Common.format(1100051, null, false);
		if (ALIVE_INTERVAL.equals(key))
			return Common.format(1100052, null, false);
		if (TOKEN_TYPE.equals(key))
			return Common.format(1100056, null, false);
		if (FAILURE_NOTIFY.equals(key))
			return Common.format(1100057, null, false);
		if (MAIL_SERVER_HOST.equals(key))
			return Common.format(1100058, null, false);	
		if (MAIL_SERVER_USER.equals(key))
			return Common.format(1100059, null, false);
		if (MAIL_SERVER_PASS.equals(key))
			return Common.format(1100060, null, false);
		if (ADMIN_MAIL_ADDR.equals(key))
			return Common.format(1100061, null, false);
		if (ALGORITHM.equals(key))
			return Common.format(1100062, null, false);
		if (TOKEN_LOGIN_URL.equals(key))
			return Common.format(1100063, null, false);
		if (SSO_TARGET.equals(key))
			return Common.format(1100064, null, false);
		if (RESTRICTION_IP.equals(key))
			return Common.format(1100065, null, false);
		if (RESTRICTION_ID.equals(key))
			return Common.format(1100066, null, false);	
		if (DENIAL_URL.equals(key))
			return Common.format(1100067, null, false);
		if (LOGOUT_URL.equals(key))
			return Common.format(1100068, null, false);
		if (LOGIN_FORM_URL.equals(key))
			return Common.format(1100069, null, false);	
		if (TOKEN_TIMEOUT.equals(key))
			return Common.format(1100070, null, false);
		if (PERIOD_PRESERVE_LOG.equals(key))
			return Common.format(1100071, null, false);
		if (KEY_MODE.equals(key))
			return Common.format(1100072, null, false);
		if (SINGLE_SESSION.equals(key))
			return Common.format(1100073, null, false);
		if (LOG_JDBC_DRIVER.equals(key))
			return Common.format(1100087, null, false);
		if (LOG_JDBC_URL.equals(key))
			return Common.format(1100088, null, false);
		if (LOG_JDBC_USERID.equals(key))
			return Common.format(1100089, null, false);
		if (LOG_JDBC_PASSWD.equals(key))
			return Common.format(1100090, null, false);
		if (LOG_JDBC_POOLSIZE.equals(key))
			return Common.format(1100091, null, false);
		if (LOG.equals(key))
			return Common.format(1100093, null, false);
		if (LOG_TARGET.equals(key))
			return Common.format(1100095, null, false);
		if (LOG_JDBC.equals(key))
			return Common.format(1100092, null, false);
		if (LOG_JDBC_TARGET.equals(key))
			return Common.format(1100094, null, false);
		//accesscontrol
		if (ACCESSCONTROL.equals(key))
			return Common.format(1100118, null, false);	
		if (ACCESSCONTROL_IMPL.equals(key))
			return Common.format(1100119, null, false);
		//saml
		if (BASE_SPEC.equals(key))
			return Common.format(1100120, null, false);	
		if (KEYSTORE.equals(key))
			return Common.format(1100121, null, false);
		if (KEYSTORE_PASS.equals(key))
			return Common.format(1100122, null, false);
		if (TRUSTSTORE.equals(key))
			return Common.format(1100123, null, false);	
		if (TRUSTSTORE_PASS.equals(key))
			return Common.format(1100124, null, false);	
		if (SIG_ALGORITHM.equals(key))
			return Common.format(1100125, null, false);		
		if (JCE_PROVIDER.equals(key))
			return Common.format(1100126, null, false);
		if (SESSION_TIMEOUT.equals(key))
			return Common.format(1100131, null, false);//auto log out timeout
        if (LOG_LANGUAGE.equals(key))
            return Common.format(1100133, null, false);
		
		return Common.format(1100047, null, false);
	}

	/**
	 * Each step reads one key from props, applies a default or throws an Exception whose message
	 * names the key, and stores the result in a static field; a throw partway leaves the fields
	 * set so far holding the new values and the rest holding the old ones.
	 */
	static void init(InputStream in) throws Exception
	{
		if (in == null)
			throw new Exception(Common.format(1200029, null));
		props = new Properties();
		try 
		{
			// An IOException while reading is printed and turned into the same Exception used for
			// a null stream, so callers see one error for both cases.
			props.load(in);
		} 
		catch (IOException ex)
		{
			System.out.println ("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
			throw new Exception(Common.format(1200029, null));
		}

		String _level = props.getProperty(LOG_LEVEL);

		// A missing or empty level falls back to Logger.INFO; a value Logger.toLevel cannot map
		// gives a negative byte and is rejected with key and value in the message.
		if (_level == null || _level.length() == 0)
			level = Logger.INFO;
		else
		{
			level = Logger.toLevel(_level);
			if (level < 0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_LEVEL+":"+_level}));
		}
		String _notifyAccessFailure = props.getProperty(FAILURE_NOTIFY);
		// Only the exact lower-case "yes" or "true" turn notification on, so "YES" or "True" leave
		// it off.
		if (_notifyAccessFailure == null ||
			(!_notifyAccessFailure.equals("yes") && !_notifyAccessFailure.equals("true")))
			notifyAccessFailure = false;
		else
			notifyAccessFailure = true;

		mailserver = props.getProperty(MAIL_SERVER_HOST);
		mailid = props.getProperty(MAIL_SERVER_USER);
		mailpass = props.getProperty(MAIL_SERVER_PASS);
		adminmail = props.getProperty(ADMIN_MAIL_ADDR);

		// Notifying needs an SMTP host and an admin address; the mail user and password are read
		// but may stay null.
		if (notifyAccessFailure == true)
		{
			if (mailserver == null || mailserver.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{MAIL_SERVER_HOST}));
			if (adminmail == null || adminmail.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{ADMIN_MAIL_ADDR}));
		}

		String _keepsingle = props.getProperty(SINGLE_SESSION);
		if (_keepsingle == null || 
			(!_keepsingle.equals("yes") && !_keepsingle.equals("true")))
			keepsingle = false;
		else
			keepsingle = true;
		// Unlike FAILURE_NOTIFY this check ignores case, and any value besides yes, true, no or
		// false throws rather than falling back to false.
		String _accesscontrol = props.getProperty(ACCESSCONTROL);
		if(_accesscontrol != null)
		{
			if(_accesscontrol.equalsIgnoreCase("yes") || _accesscontrol.equalsIgnoreCase("true"))
				accesscontrol = true;
			else if(_accesscontrol.equalsIgnoreCase("no") || _accesscontrol.equalsIgnoreCase("false"))
				accesscontrol = false;
			else
				throw new Exception(Common.format(1200045, new Object[]{ACCESSCONTROL+":"+_accesscontrol}));
		}
		else
			accesscontrol = false;

		//set for implement of accesscontrol
		String _accessControlMethod = props.getProperty(ACCESSCONTROL_METHOD);
		// The RBAC log flag and datasource are read only when RBAC is on; if the log property is
		// absent, accessControlRbacLog is not assigned and keeps whatever value it already had.
		if(_accessControlMethod != null)	//rbac set
		{
			if(_accessControlMethod.equalsIgnoreCase("yes") || _accessControlMethod.equalsIgnoreCase("true"))
			{
				accessControlRbac = true;

				String _accessControlRbacLog = props.getProperty(ACCESSCONTROL_RBAC_LOG);
				if(_accessControlRbacLog != null)
				{
					if(_accessControlRbacLog.equalsIgnoreCase("yes") || _accessControlRbacLog.equalsIgnoreCase("true"))
						accessControlRbacLog = true;
					else if(_accessControlRbacLog.equalsIgnoreCase("no") || _accessControlRbacLog.equalsIgnoreCase("false"))
						accessControlRbacLog = false;
					else
						throw new Exception(Common.format(1200045, new Object[]{ACCESSCONTROL_RBAC_LOG+":"+_accessControlRbacLog}));
				}

				accessControlRbacDatasource = props.getProperty(ACCESSCONTROL_RBAC_DATASOURCE);
			}
			else if(_accessControlMethod.equalsIgnoreCase("no") || _accessControlMethod.equalsIgnoreCase("false"))
			{
				accessControlRbac = false;
			}
			else
				throw new Exception(Common.format(1200045, new Object[]{ACCESSCONTROL_METHOD+":"+_accessControlMethod}));
		}
		else
			accessControlRbac = false;


		// Case-sensitive: "userid" gives 2, a missing, empty or "common" value gives 1, and
		// anything else, such as "UserId", throws.
		String _tokenType = props.getProperty(TOKEN_TYPE);
		tokenType = 1;
		if ("userid".equals(_tokenType))
		{
			tokenType = 2;
		}
		else if (_tokenType == null || _tokenType.length() == 0 ||
					_tokenType.equals("common"))
		{
			tokenType = 1;
		}
		else
			throw new Exception(Common.format(1200045, new Object[]{TOKEN_TYPE+":"+_tokenType}));
	
		// "fixed" selects the fixed key mode; a missing, empty or "dynamic" value selects dynamic,
		// and any other value throws.
		String _fixed = props.getProperty(KEY_MODE);
		if ("fixed".equals(_fixed))
			fixed = true;
		else if (_fixed == null || _fixed.length() == 0 ||
				_fixed.equals("dynamic"))
			fixed = false;
		else
			throw new Exception(Common.format(1200045, new Object[]{KEY_MODE+":"+_fixed}));

		ssoserverMaster = props.getProperty(SSO_SERVER_MASTER);

		// Defaults to 30; a non-numeric value throws, while a negative number is accepted as
		// written.
		String _preserve = props.getProperty(PERIOD_PRESERVE_LOG);
		if(_preserve == null || _preserve.length() == 0)
			preserve = 30;
		else 
		{
			try 
			{
				preserve = Integer.parseInt(_preserve);
			} 
			catch (NumberFormatException ex) 
			{
				throw new Exception(Common.format(1200045, new Object[]{PERIOD_PRESERVE_LOG}));
			}
		}

		// The master server path is required, but the check comes after the preserve-period parse,
		// so a bad period is reported first.
		if (ssoserverMaster == null || ssoserverMaster.length() == 0)
			throw new Exception(Common.format(1200045, new Object[]{SSO_SERVER_MASTER}));
		ssoserverSlave = props.getProperty(SSO_SERVER_SLAVE);
		String _interval = props.getProperty(ALIVE_INTERVAL);
		// The interval is given in seconds: a missing value gives 20000 ms, and "5" gives 5 * 1000
		// = 5000 ms.
		if (_interval == null || _interval.length() == 0)
			interval = 20000L;
		else 
		{
			try
			{
				interval = Long.parseLong(_interval) * 1000;
			}
			catch (NumberFormatException ex)
			{
				throw new Exception(Common.format(1200045, new Object[]{ALIVE_INTERVAL}));
			}
		}

		// A thisHost value already set before this call is kept; the property is consulted only
		// when the field is null or empty, and one of the two must supply a value.
		if (thisHost == null || thisHost.length() == 0)
		{
			thisHost = props.getProperty(THIS_HOST);
		}
		if (thisHost == null || thisHost.length() == 0)
			throw new Exception(Common.format(1200045, new Object[]{THIS_HOST}));

		// algorithm check
		String _alg = props.getProperty(ALGORITHM);
		// A missing or empty value selects SEED with a 128-bit key.
		if (_alg == null ||
				_alg.length() <= 0)
		{
			algorithm = "SEED";
			keysize = 128;
		}
		else 
		{
			// Upper-casing makes the match case-insensitive, so "aes256" selects AES with 256
			// bits; SEED needs an exact match, while the others only need the prefix, so
			// "ARIA128X" selects ARIA with 128 bits.
			_alg = _alg.toUpperCase();
			if (_alg.equals("SEED"))
			{
				algorithm = "SEED";
				keysize = 128;
			}
			else if (_alg.startsWith("ARIA128"))
			{
				algorithm = "ARIA";
				keysize = 128;
			}
			else if (_alg.startsWith("ARIA256"))
			{
				algorithm = "ARIA";
				keysize = 256;
			}
			else if (_alg.startsWith("AES128"))
			{
				algorithm = "AES";
				keysize = 128;
			}
			else if (_alg.startsWith("AES256"))
			{
				algorithm = "AES";
				keysize = 256;
			}
			else
			{
				// An unknown algorithm is reported as a ServletException rather than the plain
				// Exception used by the other checks.
				throw new ServletException(Common.format(1200045, new Object[]{ALGORITHM}));
			}
		}		

		// Each URL property becomes an EAMURL only when non-empty, and any error from the EAMURL
		// constructor propagates out of init.
		String _loginInput = props.getProperty(LOGIN_FORM_URL);
		if (_loginInput != null && _loginInput.length() > 0)
		{
			loginInput = new EAMURL(_loginInput);
		}
		else
		{
			loginInput = null;
		}

		String _logout = props.getProperty(LOGOUT_URL);
		if (_logout != null && _logout.length() > 0)
		{
			logout = new EAMURL(_logout);
		}
		else
		{
			logout = null;
		}

		String _tokenLogin = props.getProperty(TOKEN_LOGIN_URL);
		if (_tokenLogin != null && _tokenLogin.length() > 0)
		{
			tokenLogin = new EAMURL(_tokenLogin);
		}
		else
		{
			tokenLogin = null;
		}

		encoding = props.getProperty(ENCODING);
		// An empty or missing encoding falls back to "utf-8".
		if (encoding == null || encoding.length() == 0)
			encoding = "utf-8";
		// These three values are stored as raw strings and stay null when their properties are
		// absent.
		targets = props.getProperty(SSO_TARGET);
		restric_ips = props.getProperty(RESTRICTION_IP);
		restric_ids = props.getProperty(RESTRICTION_ID);

		String _deny = props.getProperty(DENIAL_URL);
		if (_deny != null && _deny.length() > 0)
		{
			deny = new EAMURL(_deny);
		}
		else
		{
			deny = null;
		}

		String _timeout = props.getProperty(TOKEN_TIMEOUT);
		if (_timeout == null || _timeout.length() <= 0)
		{
			// A missing token timeout gives 10000 ms; otherwise seconds are converted, so "30"
			// becomes 30000 ms, and any parse failure throws naming the key.
			timeout = 10000;
		}
		else
		{
			try
			{
				timeout = Long.parseLong(_timeout) * 1000;
			}
			catch (Exception ex)
			{
				throw new Exception(Common.format(1200045, new Object[]{TOKEN_TIMEOUT}));
			}
		}

		String _local = props.getProperty(LOG);
		boolean localLog;
		// Local logging is on only for the exact "yes" or "true"; when off, logpath and
		// localTarget are both cleared so no stale target survives a re-init.
		if (_local != null && (_local.equals("yes") || _local.equals("true")))
			localLog = true;
		else
			localLog = false;
		if (localLog == true)
		{
			logpath = props.getProperty(LOG_DIR);
			// The LOG_TARGET value is passed to LogTarget.getInstance as read, which may be null
			// when the key is absent.
			localTarget = LogTarget.getInstance(props.getProperty(LOG_TARGET));
		}
		else
		{
			logpath = null;
			localTarget = null;
		}

		String _remote = props.getProperty(LOG_JDBC);
		if (_remote != null && (_remote.equals("yes") || _remote.equals("true")))
			bUsedJDBC = true;
		else
			bUsedJDBC = false;
		// JDBC logging requires driver, URL, user id and password; the id and password are passed
		// through SimpleEnker2.decrypt before use.
		if (bUsedJDBC == true)
		{
			String driver = props.getProperty(LOG_JDBC_DRIVER);
			String url = props.getProperty(LOG_JDBC_URL);
			String id = props.getProperty(LOG_JDBC_USERID);
			String pass = props.getProperty(LOG_JDBC_PASSWD);
			String pool = props.getProperty(LOG_JDBC_POOLSIZE);
			if (driver == null || driver.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_DRIVER}));
			if (url == null || url.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_URL}));
			if (id == null || id.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_USERID}));
			else
			{
				id = SimpleEnker2.decrypt(id);
			}
			if (pass == null || pass.length() == 0)
				throw new Exception(Common.format(1200045, new Object[]{LOG_JDBC_PASSWD}));
			else
			{
				pass = SimpleEnker2.decrypt(pass);
			}
			// The pool holds 3 connections unless POOLSIZE is set; a non-numeric size throws
			// NumberFormatException directly instead of the keyed message used elsewhere.
			int poolsize = 3;
			if (pool != null && pool.length() > 0)
				poolsize = Integer.parseInt(pool);
			jConnectionPool = new JConnectionPool(
				new JDataSource(driver, url, id, pass), poolsize);
			remoteTarget = LogTarget.getInstance(props.getProperty(LOG_JDBC_TARGET));
		}
		else
		{
			jConnectionPool = null;
			remoteTarget = null;
			
		}
		logLanguage = props.getProperty(LOG_LANGUAGE);

		String _saml = props.getProperty(BASE_SPEC);
		// Either "saml" or "saml2" turns on the SAML branch; any other value or none turns it off
		// and leaves the key fields untouched.
		if (_saml == null ||
			(!_saml.equals("saml") && !_saml.equals("saml2")))
			saml2 = false;
		else
			saml2 = true;

		if (saml2 == true)
		{
			String keystore = props.getProperty(KEYSTORE);
			// Only a missing keystore key is checked here; the password is passed through
			// SimpleEnker2.decrypt and used both to open the store and to read the key.
			if (keystore == null)
				throw new Exception(Common.format(1200100, null));
			String keystorePass = props.getProperty(KEYSTORE_PASS);
			if (keystorePass == null)
				throw new Exception(Common.format(1200101, null));
			keystorePass = SimpleEnker2.decrypt(keystorePass);
			KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
			File _ks = new File(keystore);
			//if not absolute path
			if (!_ks.isAbsolute())
				_ks = new File(confFile.getParentFile(), keystore);
			FileInputStream fis = new FileInputStream(_ks);
			ks.load(fis, keystorePass.toCharArray());
			fis.close();
			// Only the first alias in the keystore is used; an empty keystore throws.
			Enumeration e = ks.aliases();
			String alias=null;
			if (e.hasMoreElements())
				alias = (String) e.nextElement();
			else
				throw new Exception(Common.format(1200102, null));
			privateKey = (PrivateKey) ks.getKey(alias, keystorePass.toCharArray());
			Certificate[] _cert = ks.getCertificateChain(alias);
			// The chain is copied element by element into an X509Certificate array, and
			// System.arraycopy checks each element's type during the copy.
			cert = new X509Certificate[_cert.length];
			System.arraycopy(_cert, 0, cert, 0, _cert.length);

			// The truststore follows the same rules as the keystore: both its path and its
			// password are required, the password goes through SimpleEnker2.decrypt, and a
			// relative path is resolved against the configuration file's directory.
			String _truststore = props.getProperty(TRUSTSTORE);
			String _truststorePass = props.getProperty(TRUSTSTORE_PASS);
			if (_truststore == null)
				throw new Exception(Common.format(1200103, null));
			if (_truststorePass == null)
				throw new Exception(Common.format(1200104, null));
			_truststorePass = SimpleEnker2.decrypt(_truststorePass);
			trustedCerts = KeyStore.getInstance(KEYSTORE_TYPE);
			File _ts = new File(_truststore);
			//if not absolute path
			if (!_ts.isAbsolute())
				_ts = new File(confFile.getParentFile(), _truststore);
			fis = new FileInputStream(_ts);
			trustedCerts.load(fis, _truststorePass.toCharArray());
			fis.close();
			// A signature algorithm name is required whenever SAML is on.
			sigAlgorithm = props.getProperty(SIG_ALGORITHM);
			if (sigAlgorithm == null)
				throw new Exception(Common.format(1200105, null));
		}

		// The value must be exactly two comma-separated tokens, a provider id and a class name,
		// for example "X,p.Q"; the class is instantiated and added to java.security.Security
		// before its id is handed to JCEMapper.
		String jce = props.getProperty(JCE_PROVIDER);
		if (jce != null && jce.length() > 0)
		{
			StringTokenizer st = new StringTokenizer(jce, ",");
			if (st.countTokens() != 2)
				throw new Exception(Common.format(1200111, null));
			try
			{
				String jceName = st.nextToken();
				Security.addProvider((Provider) Class.forName(st.nextToken()).newInstance());
				JCEMapper.setProviderId(jceName);
			}
			catch (Throwable ex)
			{
                // Any failure, including an unknown class, clears JCEMapper's provider id, prints
                // the stack trace and lets init finish normally instead of throwing.
                JCEMapper.setProviderId(null);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes the given properties to the file passed to init(String), laid over a copy of the
	 * current props, so that the keys not given keep their values in the file. This returns false
	 * when init was given only a stream or when the write fails.
	 */
	static boolean setLocalConfig(Properties ps)
	{
		if (confFile != null)
		{
			try
			{
				// The merge goes into a fresh Properties, so the in-memory props is not changed
				// and readers see the new values only after init runs again.
				Properties _ps = new Properties();
				if (props != null)
					_ps.putAll(props);
				_ps.putAll(ps);
				FileOutputStream fos = new FileOutputStream(confFile);
				// Properties.store writes the header comment plus a timestamp line and escapes the
				// values, so the rewritten file differs in layout and comments from the one that
				// was read.
				_ps.store(fos, "tmaxeamagent.conf");
				fos.close();
				return true;
			}
			catch (IOException ex)
			{
				System.out.println ("[TMAXEAM]" + Common.format(1000000, new Object[]{Common.toString(ex)}));
				return false;
			}
		}
		else
			return false;
	}

	/**
	 * Removes at most one leading "!", then at most one leading "(", then at most one trailing
	 * ")", in that order: "!(abc)" becomes "abc", but "(!a)" becomes "!a" because the "!" check
	 * has already run; a null value throws NullPointerException.
	 */
	static String trim(String value)
	{
		if (value.startsWith("!"))
			value = value.substring(1);
		if (value.startsWith("("))
			value = value.substring(1);
		if (value.endsWith(")"))
			value = value.substring(0, value.length()-1);
		return value;
	}

}
