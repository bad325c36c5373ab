/*
 * Static support for the SSO server: init() finds the server, issuer and agent conf files, loads
 * SSOServerConf, then rebuilds the shared logger, NTP sync, issuer and agent lists and token
 * manager. Because init() calls reset() before initLogger(), each later init builds a fresh
 * logger. Session-log queries read from the database when SSOServerConf.jConnectionPool is set and
 * from the daily session log file otherwise. The remaining helpers are host-prefixed logging
 * wrappers, a per-byte bit rotation paired with Hex encoding, cookie lookup, local back-channel
 * URLs, a fixed error page and statistics calls forwarded to the logger.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;
import com.renmeno.eam.FileLogger;
import com.renmeno.eam.LogAnalyzer;
import com.renmeno.eam.LogTarget;
import com.renmeno.eam.Logger;
import com.renmeno.eam.NTPSync;
import com.renmeno.eam.SessionLog;
import com.renmeno.util.Hex;
import com.renmeno.util.etc.JConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class ServerCommon {
    /**
     * SHIFT is the rotation width encrypt() and decrypt() pass to _encrypt and _decrypt.
     */
    final static public int
        SHIFT = 1,
        ALWAY = 3,
        USUAL = 2,
        RAREL = 1;
    static private String
        deny_content = null;
    static public Logger logger = new Logger();
    /**
     * The token manager is destroyed by reset() and by every init(), and started again only when
     * SSOServerConf.needRole is set.
     */
    final static TokenManager tm = new TokenManager();
    final static NTPSync autoNTPSync = new NTPSync();
    /**
     * When true, initLogger() returns without doing anything; reset() clears it so the next init()
     * can rebuild the logger.
     */
    static boolean loggerInit = false;
    static JConnectionPool pool;
    /**
     * Filled by init() from tmaxeamadmin-issuer.conf as key/value pairs; null when the file is
     * absent or unreadable.
     */
    static String[][] _issuerList;
    static String[][] _agentList;

    /**
     * Returns the stored array itself, so callers see whatever the last init() loaded.
     */
    public static String[][] getIssuerList() {
        return _issuerList;
    }

    public static String[][] getAgentList() {
        return _agentList;
    }
	
/**
	* 자기자신에 대한 backchannel을 위한 prefix 문자열을 만들어 준다.
	* <b>기본형식은 다음과 같다</b><br>
	*   <code>&lt;PROTOCOL &gt;//127.0.0.1:&lt;PORT NUMBER&gt;</code>
    * 
    * @param req Request
    * @return backchannel을 위한 prefix 주소 및 포트값
*/

public static String makeLocalBase(HttpServletRequest req) {				
    URL _url=null;
    try {
        _url=new URL(req.getRequestURL().toString());
    } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return null;
    }
    int port=_url.getPort();
    if (port<=0)
        port=_url.getDefaultPort();
    if (req.isSecure())
        return "https://127.0.0.1:"+port;
    else 
        return "http://127.0.0.1:"+port;
}        

	/**
	* SSO Server를 기동하기 위해 local에 flag를 서버기동simulation request를 보낸다. 
    * 각종 초기화 이후 이 flag가 인식되면 SSO Server 기동을 시작한다.
    * 
    * @param request Request
*/

public static void wakeupSSOServer(HttpServletRequest request){ 
        // Skipped once the server reports it is initialised; any failure is only printed.
        if (!SSOServer.isInit())
        try{
        HttpURLConnection con = (HttpURLConnection)new URL(makeLocalBase(request) + request.getContextPath() + "/__tmax_eam_server__").openConnection();
        System.out.println("wakeupSSOServer url : "+ new URL(makeLocalBase(request) + request.getContextPath() + "/__tmax_eam_server__"));
        // Reading the response code is what makes the connection actually send the request; the
        // body is never read.
        con.getResponseCode();
        con.disconnect();
        }catch(Exception e){ e.printStackTrace();}
    }
    
    public static void wakeupSSOServer(HttpServletRequest request,String ssoServerUrl){     
        // A null or empty server URL falls back to the loopback address built from the request.
        if (ssoServerUrl == null || ssoServerUrl.length() == 0) {
            wakeupSSOServer(request);
            return;
        }
        if (!SSOServer.isInit())
        try{
        HttpURLConnection con = (HttpURLConnection)new URL(ssoServerUrl + "/__tmax_eam_server__").openConnection();
        System.out.println("[ServerCommon] wakeupSSOServer url : "+ new URL(ssoServerUrl + "/__tmax_eam_server__"));
        debug("(wakeupSSOServer url) : "+ new URL(ssoServerUrl + "/__tmax_eam_server__"));
        con.getResponseCode();
        con.disconnect();
        }catch(Exception e){ e.printStackTrace();}
    }
    
    static void init() throws Exception {
      try {
        String conf=null, agentList=null, issuerList=null;
        // With a conf directory set, each file is used only if it exists, so a missing server conf
        // leaves conf null. Without one, paths are resolved by Common.toAbsolute and not checked
        // here; an unreadable list file later yields a null list in initList.
        if (SSOServer.confpath!=null) {
            if (new File(SSOServer.confpath+"tmaxeamserver"+".conf").exists())
                conf=SSOServer.confpath+"tmaxeamserver"+".conf";
            if (new File(SSOServer.confpath+"tmaxeamadmin-issuer.conf").exists())
                issuerList=SSOServer.confpath+"tmaxeamadmin-issuer.conf";
            if (new File(SSOServer.confpath+"tmaxeamadmin-agent.conf").exists())
                agentList=SSOServer.confpath+"tmaxeamadmin-agent.conf"; 
        }            
        else {
            conf=Common.toAbsolute("tmaxeamserver"+".conf");
            issuerList=Common.toAbsolute("tmaxeamadmin-issuer.conf");
            agentList=Common.toAbsolute("tmaxeamadmin-agent.conf");            
        }
        if (conf==null)
            throw new Exception(Common.format(1200028, null));                
        // Keeps the current pool, because SSOServerConf.init may replace
        // SSOServerConf.jConnectionPool.
        JConnectionPool logPool = SSOServerConf.jConnectionPool;
        SSOServerConf.init(conf);
        Common.setLanguage(SSOServerConf.logLanguage);
        Common.initialize();            
        // Must run before initLogger: it clears loggerInit, without which initLogger would keep
        // the old logger.
        reset();
        // the log pool of an earlier init is closed once the logger has written its last entries
        if (logPool != null && logPool != SSOServerConf.jConnectionPool) logPool.destroy();
        initLogger(SSOServerConf.thisHost,SSOServerConf.logpath,"tmaxeamserver",SSOServerConf.localTarget,SSOServerConf.jConnectionPool,SSOServerConf.remoteTarget,SSOServerConf.level,SSOServerConf.preserve);
        // A positive autoNTPSync value starts periodic sync with the shared logger; zero or less
        // resets it.
        if (SSOServerConf.autoNTPSync>0)
            autoNTPSync.start(SSOServerConf.autoNTPSync, logger);
        else autoNTPSync.reset();
        _issuerList=initList(issuerList);
        _agentList=initList(agentList);
        System.out.println("[TMAXEAM]"+Common.format(1100027, new Object[]{"3.0",Logger.toLevel(SSOServerConf.level)}));
        // The token manager is cleared before the role check, so with needRole off it stays
        // destroyed.
        tm.destroy();        
	    if (SSOServerConf.needRole)
	      try {
	          tm.init(SSOServerConf.eimJConnectionPool, SSOServerConf.tokenBufSize);
	      } catch (SQLException ex) {
              System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(ex)}));
	          if(SSOServerConf.level == Logger.DEBUG) {
	              System.out.println("file name : ServerCommon.java ");
	              System.out.println("function name : init()");
	          }
	          // The rethrown SQLException reaches the outer catch, which prints the message a
	          // second time before rethrowing.
	          throw ex;
	      }          
      } catch (Exception ex) {
          System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(ex)}));
          if(SSOServerConf.level == Logger.DEBUG) {
              System.out.println("file name : ServerCommon.java ");
              System.out.println("function name : init()");
          }
          throw ex;
      }
    }
    
    /**
     * Turns a properties file into rows of {key, value}. Row order follows Properties iteration,
     * not the file's line order. A readable but empty file gives a zero-length array; a null name
     * or read failure gives null.
     */
    private static String[][] initList(String file) {
        if (file==null)
            return null;
        Properties props=null;
        InputStream in=null;
        try {
         in=new FileInputStream(file);
         props=new Properties();
         props.load(in);
        } catch (Exception ex) {
          System.out.println("[TMAXEAM]"+Common.format(1000000, new Object[]{Common.toString(ex)}));
          if(SSOServerConf.level == Logger.DEBUG) {
              System.out.println("file name : ServerCommon.java ");
              System.out.println("function name : initList(String)");
          }
          return null;
        } finally {
          try { if (in!=null) in.close(); } catch (Exception ex) {}
        }
        // Safe to size from props here, because every failure path above has already returned.
        String[][] rs=new String[props.size()][2];
        int i=0;
        Iterator itr=props.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry=(Map.Entry)itr.next();
            rs[i][0]=(String)entry.getKey();
            rs[i][1]=(String)entry.getValue();
            i++;
        }
        return rs;
    }

    private static void initLogger(String name,String path,String prefix,LogTarget target,JConnectionPool pool,LogTarget remoteTarget,byte level,int preserve) throws Exception {
        if (loggerInit) return;
        logger.init(name,path,prefix,target,pool,remoteTarget,level);
        String[] toDelete = null;
        // The deletion list is built only for a database pool: the host name plus each component
        // suffix used when logging through log(). With no pool, setDeletion receives null.
        if (pool != null)
        toDelete = new String[] {
                SSOServerConf.thisHost, 
                SSOServerConf.thisHost + "(check registration)",
                SSOServerConf.thisHost + "(handshake)",
                SSOServerConf.thisHost + "(tokenmanager)",
                SSOServerConf.thisHost + "(register)",
                SSOServerConf.thisHost + "(distributor)",
                SSOServerConf.thisHost + "(disposer)",
                SSOServerConf.thisHost + "(logouter)"};
        logger.setDeletion(preserve, toDelete);     
        loggerInit = true;
    }

	/**
	 * Scans from the last cookie to the first, so when the same name appears twice the later value
	 * is returned. Returns null when there are no cookies or no match.
	 */
	public static String getCookies(HttpServletRequest req, String cookieName) {
        Cookie[] cs = req.getCookies();
		if (cs != null) {
            for (int i = cs.length-1; i >= 0; i --) {
				if (cs[i].getName().equals(cookieName)) {
					return cs[i].getValue();
				}            
			}
		}
        return null;
    }    

    public static void reset() {
        logger.destroy();
        tm.destroy();
        loggerInit = false;
    }
    
    public static SessionLog parseRemoteSess(byte status, long timeout, String _service, String _ids, String _ips, int max, long curr) {
        if (SSOServerConf.jConnectionPool != null) {
            Connection con = SSOServerConf.jConnectionPool.getConnection();
            try {
                // The product-name check is case-insensitive, so "Oracle" sets the flag that is
                // passed on to LogAnalyzer.
                boolean groupByAllColumn = con.getMetaData().getDatabaseProductName().toLowerCase().indexOf("oracle") >= 0;
                return com.renmeno.eam.LogAnalyzer.parseRemoteSess(status, timeout, con,_service, _ids, _ips, max, curr, groupByAllColumn);
            }
            catch (Exception ex) {
                fatal(Common.format(1000000, new Object[] {Common.toString(ex)}));
                return null; 
            }
            finally {
                // The connection goes back to the pool in every case, including the exception path
                // that returns null.
                SSOServerConf.jConnectionPool.releaseConnection(con);
            }
        }
        // Without a database pool, reads the session file that FileLogger names for the log path,
        // the "tmaxeamserver_sess" prefix and the time curr.
        File f=new File(FileLogger.format(SSOServerConf.logpath,"tmaxeamserver" + "_sess",curr));
        return com.renmeno.eam.LogAnalyzer.parseFileSess(status, timeout, f, _service, _ids, _ips, max);        
    }
    
    /**
     * The day string must match yyyy/MM/dd. A null or empty day means the current time from
     * Common.getTime(), and an unparsable day is logged as fatal and returns null.
     */
    public static SessionLog parseFileSess(byte status, long timeout, String _service, String _ids, String _ips, int max, String _day) {
        long day=0;
        if (_day!=null && _day.length()>0) {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
            try {
             day=sdf.parse(_day).getTime();   
            }
            catch (ParseException ex) {fatal(Common.format(1000000, new Object[] {Common.toString(ex)})); return null; }
        }
        else day=Common.getTime();
        File f=new File(FileLogger.format(SSOServerConf.logpath,"tmaxeamserver" + "_sess",day));
        return com.renmeno.eam.LogAnalyzer.parseFileSess(status, timeout, f, _service, _ids, _ips, max);
    }

    /**
     * 지정된 날짜의 세션 로그에서 주어진 ssoid 의 세션 정보를 읽어 온다.
     * DB 로거가 설정되어 있으면 DB에서, 그렇지 않으면 로그 파일에서 읽는다.
     * 
     * @param ssoid     사용자 id
     * @param day       조회할 날짜 (yyyy/MM/dd), 없으면 오늘
     * @return 파싱된 {@link com.renmeno.eam.SessionLog.Session Session} 객체들을 포함하고 있는 list
     */

    public static ArrayList parseSessionInfo(String ssoid, String day) {
        // A configured pool selects the database path; otherwise the file path with a null
        // connection.
        if (SSOServerConf.jConnectionPool != null)
            return parseSessionInfo(ssoid,day,true);
        else return parseSessionInfo(null, ssoid, day, false);
    }

    public static ArrayList parseSessionInfo(String ssoid, String day, boolean remote) {
        // Whenever a pool exists a connection is borrowed and released, even when remote is false
        // and the file path ignores it.
        if (SSOServerConf.jConnectionPool != null) {
            Connection con = SSOServerConf.jConnectionPool.getConnection();
            try {
                return parseSessionInfo(con, ssoid,day,remote); 
            }
            finally {
                SSOServerConf.jConnectionPool.releaseConnection(con);
            }
        }
        else return parseSessionInfo(null, ssoid, day, remote);
    }

    public static ArrayList parseSessionInfo(Connection con, String ssoid, boolean remote) {
        return parseSessionInfo(con, ssoid, null, remote); 
    }
    
    public static ArrayList parseSessionInfo(Connection con, String ssoid, String _day, boolean remote) {
        // Example: with a maximum heap of 1,073,741,824 bytes, maxline is about 3,221,225 lines.
        long mmax = Runtime.getRuntime().maxMemory();
        int maxline = (int) (mmax*0.3f/100); // 한계상황의 데이터를 처리하기 위해 최대 메모리의 0.3%에 해당하는 줄 수만 처리하도록 유도한다.
        String _ssoid = ssoid;
        // An empty ssoid is treated like null and passed on to the analyzer as null.
        if (_ssoid != null && _ssoid.length() == 0) _ssoid=null;
        long day=0;
        if (_day!=null && _day.length()>0) {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd");
            try {
             day=sdf.parse(_day).getTime();   
            }
            catch (ParseException ex) {
                fatal(Common.format(1000000, new Object[] {Common.toString(ex)}));
                return new ArrayList(); 
            }
        }
        else day=Common.getTime();        
        if (!remote) {
            File f=new File(FileLogger.format(SSOServerConf.logpath,"tmaxeamserver" + "_sess",day));
            return LogAnalyzer.parseFileSess(f,_ssoid, maxline);
        }
        else {
            return LogAnalyzer.parseRemoteSess(con,_ssoid, maxline, day);
        }
    }

    public static void debug(String msg) {
        ServerCommon.debug(null, msg);
    }

    public static void debug(String name, String msg) {
        // debug and info record a success flag of true, while warn and fatal record false; all
        // four use the RUNTIME action.
        log(Logger.DEBUG, name, true, Logger.RUNTIME, msg);
    }

    public static void info(String msg) {
        ServerCommon.info(null, msg);
    }

    public static void info(String name, String msg) {
        log(Logger.INFO, name, true, Logger.RUNTIME, msg);
    }

    public static void warn(String msg) {
        ServerCommon.warn(null, msg);
    }

    public static void warn(String name, String msg) {
        log(Logger.WARN, name, false, Logger.RUNTIME, msg);
    }

    public static void fatal(String msg) {
        ServerCommon.fatal(null, msg);
    }

    public static void fatal(String name, String msg) {
        log(Logger.FATAL, name, false, Logger.RUNTIME, msg);
    }
    
    public static void log(byte level, String name, boolean suc, byte action, String msg) {
        String n=SSOServerConf.thisHost;
        // The name is appended directly, with no separator, so "(handshake)" logs as
        // "<host>(handshake)", matching the names initLogger lists for deletion.
        if (name!=null) n=n+name;
        logger.log(level, n, suc, action, msg);
    }
    
    /**
     * Rotates every byte left by SHIFT and hex-encodes the result; decrypt() reverses it.
     */
    public static String encrypt(byte[] data) {
        return Hex.encode(_encrypt(ServerCommon.SHIFT, data, 0, data.length));
    }

    /**
     * Rotates each byte of data[off..off+len) left by shift bits within 8 bits. A shift outside
     * 0..8 gives null, and 0 or 8 gives a plain copy. Example with shift 1: 0x81 becomes
     * ((0x81<<1)|(0x81>>7)) & 0xFF = 0x03.
     */
    public static byte[] _encrypt(int shift, byte[] data, int off, int len) {
        if (shift<0 || shift>8) return null;
        byte[] out=new byte[len];
        if (shift==0 || shift==8) {           
            System.arraycopy(data,off,out,0,len);
            return out;
        }
        int i=off;
        for (int j=0; j<len; j++) {
            // The & 0xFF stops sign extension, so a negative byte's high bits do not leak into the
            // right shift.
            out[j]=(byte)(((data[i]&0xFF)<<shift)|(((data[i]&0xFF)>>(8-shift))));
            i++;
        }
        return out;
    }

    public static byte[] decrypt(String data) {
        byte[] enc=Hex.decode(data);
        return _decrypt(ServerCommon.SHIFT, enc, 0, enc.length);
    }

    /**
     * Right rotation undoes _encrypt's left rotation by the same shift. Example with shift 1: 0x03
     * becomes (0x03>>1)|((0x03<<7) & 0xFF) = 0x81.
     */
    public static byte[] _decrypt(int shift, byte[] data, int off, int len) {
        if (shift<0 || shift>8) return null;
        byte[] out=new byte[len];
        if (shift==0 || shift==8) {
            System.arraycopy(data,off,out,0,len);
            return out;
        }
        int i=off;
        for (int j=0; j<len; j++) {
            out[j]=(byte)(((data[i]&0xFF)>>shift)|(((data[i]&0xFF)<<(8-shift))));
            i++;
        }        
        return out;
    }
    
    /**
     * Builds url?key=value with the parts appended as given. Example: ("/login", "t", "abc") gives
     * "/login?t=abc".
     */
    public static String genReturnURL(String url, String key, String value) {
        StringBuffer sb=new StringBuffer();
        sb.append(url);  sb.append('?');  sb.append(key);  sb.append('=');  sb.append(value);
        return sb.toString();
    }
    
    /**
     * Writes a fixed red HTML error page and flushes it; the writer is left open.
     */
    public static void printError(PrintWriter w) {
        w.write("<html><body bgcolor='red'><center><b><br><br><font size='+1'>");
        w.write("Invalid Parameters or User access</font><br><br><br>Example Corp</b></center></body></html>");
        w.flush();            
    }
    
    /**
     * The statistics methods only forward to the shared logger, so they depend on init() having
     * set the logger up.
     */
    public static Collection getUserStatistics(int year,int month){
        return logger.getUserStatistics(year, month);    
    }
    
    public static Collection getResourceStatistics(int year,int month){
        return logger.getResourceStatistics(year, month);    
    }
    
    public static Collection getDayStatistics(int year,int month){
        return logger.getDayStatistics(year, month);    
    }
    
    public static Collection getHourStatistics(int year,int month,int day){
        return logger.getHourStatistics(year, month, day);    
    }
    
    public static Collection getHourStatistics(int year,int month){
        return logger.getHourStatistics(year, month);    
    }    
    
    public static void main(String[] args) {
            
    }
}
