/*
 * Parses a URL string into a path, a query, a table of query parameters and a session id cut out
 * of a ";jsessionid=" segment, after first dropping a default port (":80" for http, ":443" for
 * https). equals compares path and parameter table, and parses a java.net.URL or String argument
 * with the same constructor before comparing. hashCode uses only the path, so objects that are
 * equal also hash equally. Two static helpers split a query into key/value pairs and strip the
 * scheme and host from an address.
 */
package com.renmeno.eam;

import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EAMURL
{
    public Hashtable getQueryParams(){return param;}
    public String toString(){return wholeURL;}
    /**
     * Kept exactly as passed, before the port is removed; toString returns it.
     */
    public String wholeURL;
    /**
     * Port-normalised form with the session segment removed and any query kept.
     */
    public String url;
    public String query;
    public String jsessionid;
    /**
     * Stays null when there is no '?'; an empty query gives an empty table, and _equals does not
     * treat that as equal to null.
     */
    public Hashtable param;
    public String path;

    public EAMURL(String url)
    {
        this.wholeURL = url;
        int i = url.indexOf("://");
        if (i > 0) {
            if (url.startsWith("http://")) {
                int idx2 = url.indexOf(":80", i+3);
                // The port is dropped only when followed by '/' or the end, so ":8080/" is kept:
                // the character after ":80" there is '8'.
                if (idx2 > 0 && (url.length() == idx2 + 3 || url.charAt(idx2+3)=='/')) url = url.substring(0, idx2) + url.substring(idx2+3);
            } else if (url.startsWith("https://")) {
                int idx2 = url.indexOf(":443", i+3);
                if (idx2 > 0 && (url.length() == idx2 + 4 || url.charAt(idx2+4)=='/')) url = url.substring(0, idx2) + url.substring(idx2+4);
            }
        }

        // The search ignores case, and the positions found are then applied to the original
        // string.
        int idx = url.toLowerCase().indexOf(";jsessionid=");

        if(idx>0)
        {
            path = url.substring(0, idx);
            // The '?' is searched only after the segment, e.g. "/a;jsessionid=X?b=1" gives path
            // "/a", jsessionid "X" and url "/a?b=1".
            int idx2 = url.indexOf('?', idx+";jsessionid=".length());
            if(idx2>0)
            {
                query = url.substring(idx2+1);
                param = divideQuery(query);
                jsessionid = url.substring(idx+";jsessionid=".length(),idx2);
                this.url = path + "?" + query;
            }
            else
            {
                jsessionid = url.substring(idx+";jsessionid=".length());
                this.url = path;
            }
        }
        else
        {
            int idx2 = url.indexOf('?');
            if(idx2>0)
            {
                path = url.substring(0, idx2);
		query = url.substring(idx2+1);
  		param = divideQuery(query);
            }
            else
            {
                path = url;
            }
            this.url = url;
        }
    }

    public static Hashtable divideQuery(String query)
    {
        Hashtable table = new Hashtable();
        if(query!=null && query.length()>0)
        {
            if (query.equals("*")) return table;

            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens())
            {
                String t = st.nextToken();
                int idx = t.indexOf('=');
                // Splits on the first '=', so values may contain '='; tokens without a key are
                // skipped, and for "a=1&a=2" the later put leaves a=2.
                if (idx > 0) table.put(t.substring(0, idx), t.substring(idx+1));
            }
        }
        return table;
    }

    private boolean _equals(EAMURL u)
    {
        if(path.equals(u.path))
        {
            return ((param!=null && param.equals(u.param))||(param==null && u.param==null));
        }
        else
        {
            return false;
        }
    }

    public boolean equals(Object o)
    {
        if(o==null)
        {
            return false;
        }
        if(o instanceof EAMURL)
        {
            return _equals((EAMURL) o);
        }
        else if(o instanceof URL)
        {
            // Other types go through the constructor, so port and session removal apply to both
            // sides before comparing.
            return _equals(new EAMURL(((URL) o).toString()));
        }
        else if(o instanceof String)
        {
            return _equals(new EAMURL((String) o));
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        return path.hashCode();
    }

    public static String parseAccessUrl(String url) {
        if (url == null) return null;
        int idx = url.indexOf("://");
        if (idx > 0) url = url.substring(idx+3);
        idx = url.indexOf("/");
        url = url.substring(idx+1);
        return url;
    }
}
