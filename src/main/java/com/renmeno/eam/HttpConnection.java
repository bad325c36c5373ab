/*
 * Sends one HTTP request and stores the status code, the body and two response headers in a result
 * object. The session id comes either from the argument or from a ";jsessionid=" segment cut out
 * of the URL, and is sent as a Cookie header. A non-null msg is written as UTF-8 in the request
 * body. A 2xx body is read in full and checked with Common.verifyHmac when an HMAC header is
 * present, while a 3xx response gets an empty body. Errors are logged rather than thrown, and the
 * partly filled result is still returned.
 */
package com.renmeno.eam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection
{
    /**
     * Shared empty array for a successful response without content; getBody gives null instead
     * after an error or for statuses other than 2xx and 3xx.
     */
    public static final byte[] OK = new byte[0];

    /**
     * Sends no session, no request body and no keep-alive header, and does no logging.
     */
    public static HttpConnection getContent(String url, boolean followRedirect) {
        return getContent(url, null, followRedirect, null, false, null);
    }

    public static HttpConnection getContent(String url, String _sessionid, boolean followRedirect, String msg, boolean keepalive, Logger logger)
    {
        HttpConnection httpConnection = new HttpConnection();
        String _url = null;

        String sessionid = _sessionid;
        if (sessionid == null) {
            int idx = url.toLowerCase().indexOf(";jsessionid=");
            if (idx > 0) {
                int idx2 = url.indexOf('?', idx+";jsessionid=".length());
                if(idx2>0) {
                    sessionid = new StringBuffer().append("JSESSIONID=").append(url.substring(idx+";jsessionid=".length(),idx2)).toString();
                    _url = new StringBuffer().append(url.substring(0, idx)).append(url.substring(idx2)).toString();
                }else{
                    sessionid = new StringBuffer().append("JSESSIONID=").append(url.substring(idx+";jsessionid=".length())).toString();
                    _url = url.substring(0, idx);
                }
            } else _url = url;
        } else _url = url;

        HttpURLConnection con=null;
        try
        {
            con=(HttpURLConnection)(new URL(_url)).openConnection();
            con.setInstanceFollowRedirects(followRedirect);
            if (sessionid != null) con.setRequestProperty("Cookie", sessionid);
            if (keepalive) con.setRequestProperty("Connection", "Keep-Alive");
            con.setDoInput(true);
            if (msg == null) {
                con.setDoOutput(false);
            } else {
                con.setDoOutput(true);
                // Calling getOutputStream makes HttpURLConnection send the request as POST.
                final BufferedOutputStream output=new BufferedOutputStream(con.getOutputStream());
                output.write(msg.getBytes("utf-8"));
                output.flush();
            }
            // This call sends the request; if it throws, code stays 0 and body stays null.
            httpConnection.code = con.getResponseCode();
            int statusClass = httpConnection.code / 100;
            if (statusClass == 2) {
                InputStream input=(InputStream)con.getContent();
                int len=con.getContentLength();
                byte[] buf = null;

                if(input!=null) {
                    input = new BufferedInputStream(input);
                    // One byte is read first to detect an empty body, in which case buf stays null
                    // and becomes OK below.
                    int f=input.read();
                    if(f>=0) {
                        // A content length of -1 means it is unknown, so the rest is copied in
                        // 4096-byte chunks.
                        if(len<0) {
                            final ByteArrayOutputStream bao = new ByteArrayOutputStream();
                            bao.write(f);
                            byte[] tmp=new byte[4096];
                            int i=0;
                            while((i=input.read(tmp))>0) bao.write(tmp, 0, i);
                            buf=bao.toByteArray();
                        } else {
                            // With a known length, the loop fills the array until len bytes are
                            // read or read returns 0 or -1.
                            buf = new byte[len];
                            buf[0]=(byte)f;
                            int i=0;
                            int j = 1;
                            while (j<len && (i = input.read(buf, j, len-j))>0) j = j + i;
                        }
                    }
                    input.close();
                }
                if (buf == null) buf = OK;
                httpConnection.macValue = con.getHeaderField("TmaxSysKeeperHMac");
                // Without the header, macVerified keeps its default of false.
                if (httpConnection.macValue != null) httpConnection.macVerified = Common.verifyHmac(buf, httpConnection.macValue);
                httpConnection.serverUID = con.getHeaderField("TmaxSysKeeperSID");
                httpConnection.body = buf;
            } else if (statusClass == 3) {
                httpConnection.body = OK;
            }
        }
        catch(Exception ex)
        {
            if(logger!=null)logger.log(Logger.FATAL,logger.getName(),false,Logger.RUNTIME,Common.toString(ex));
        } finally {
            // Runs after errors too, so the status (0 if none was received) is always logged at
            // DEBUG before disconnecting.
            if(logger!=null)logger.log(Logger.DEBUG,logger.getName(),true,Logger.RUNTIME,Common.format(1000069,new Object[]{String.valueOf(httpConnection.code)}));
            if (con != null) con.disconnect();
        }
        return httpConnection;
    }

    private byte[] body;
    private int code;
    private String macValue;
    private boolean macVerified;
    private String serverUID;
    public int getCode() { return code; }
    public String getMacValue() { return macValue; }
    public byte[] getBody() { return body; }
    public boolean isMacVerified() { return macVerified; }
    public String getServerUID() { return serverUID; }
}
