/*
 * Decides whether an IPv4 address string is allowed by single addresses and ranges read from a
 * comma-separated setting. init parses each entry into an inclusive range of packed 32-bit values
 * and files it under the deny list when it starts with "!", or under the accept list otherwise.
 * isAccessible checks deny ranges first, then accept ranges, and stores the reason for its answer
 * in a field that getReason returns. A setting that leaves both lists empty accepts every address.
 */
package com.renmeno.eam;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class IPRestriction implements Restriction
{
    /**
     * Inclusive range; a single address has start equal to end, and a range with start above end
     * never matches.
     */
    static class IPs
    {
        IPs(String startText,int start,String endText,int end){this.startText=startText;this.endText=endText;this.start=start;this.end=end;}
        String startText;
        String endText;
        int end;
        int start;
    }
    private ArrayList denyIP=new ArrayList();
    private ArrayList acceptIP=new ArrayList();
    private String reason;

    public IPRestriction(){}

    public void init(String ips) throws Exception
    {
        // Clearing makes a repeated init replace the earlier setting; an entry that fails to parse
        // throws partway through and leaves the entries before it in place.
        denyIP.clear();
        acceptIP.clear();

        // Both lists stay empty here, which isAccessible treats as accepting everything.
        if(ips.equals("") || ips.equals("*"))
        {
            EAMFilter.info(Common.format(1100016,null));
        }
        else
        {
            StringTokenizer st = new StringTokenizer(ips, ",");
            while (st.hasMoreTokens())
            {
                String t = (st.nextToken()).trim();
                boolean not = false;
                if (t.startsWith("!"))
                {
                    not = true;
                    t = t.substring(1);
                }

                IPs se=toIPs(t);
                if(se==null)
                {
                    throw new Exception(Common.format(1200024,new Object[]{t}));
                }
                else
                {
                    if(not==true)
                    {
                        denyIP.add(se);
                    }
                    else
                    {
                        acceptIP.add(se);
                    }
                }
            }
            EAMFilter.info(Common.format(1100015,null));
        }
    }

    /**
     * Needs exactly four dot-separated decimal parts from 0 to 255, packed as a<<24|b<<16|c<<8|d;
     * a non-number throws NumberFormatException, and three parts throw Exception.
     */
    public static int toInt(String ip) throws Exception
    {
        StringTokenizer st = new StringTokenizer(ip, ".");
        if (st.countTokens() == 4)
        {
            int a = Integer.parseInt(st.nextToken());
            int b = Integer.parseInt(st.nextToken());
            int c = Integer.parseInt(st.nextToken());
            int d = Integer.parseInt(st.nextToken());
            if (a > 255 || b > 255 || c > 255 || d > 255
                || a < 0 || b < 0 || c < 0 || d < 0) throw new Exception();
            return ((a << 24) | (b << 16) | (c << 8) | d);
        }
        else
        {
            throw new Exception();
        }
    }

    /**
     * Strips one optional parenthesis at each end, and a '~' splits start and end; parse errors
     * from toInt propagate to init.
     */
    public static IPs toIPs(String d) throws Exception
    {
        String t = d.trim();
        if (t.startsWith("(")) t = t.substring(1);
        if (t.endsWith(")")) t = t.substring(0, t.length() - 1);
        int idx = t.indexOf('~');
        if (idx > 0)
        {
            String s = (t.substring(0, idx)).trim();
            String e = (t.substring(idx+1)).trim();
            return new IPs(s, toInt(s), e, toInt(e));
        }
        else
        {
            return new IPs(t, toInt(t), t, toInt(t));
        }
    }

    public String getReason()
    {
        return reason;
    }

    public byte isAccessible(String ip)
    {
        // This returns before reason is reset, so getReason still holds the text from the previous
        // call.
        if(this.denyIP.isEmpty() && this.acceptIP.isEmpty()) return ACCEPT;
        reason = "";
        int v = 0;
        try
        {
            v = toInt(ip);
        }
        catch(Exception ex)
        {
            EAMFilter.fatal(Common.toString(ex));
            reason = Common.format(1200024,new Object[]{ip});
            return NOTACCEPTABLE;
        }
        // Deny ranges are checked first, so a deny entry wins over an overlapping accept entry.
        for (int i = 0; i < denyIP.size(); i++)
        {
            IPs se = (IPs) denyIP.get(i);
            EAMFilter.debug(Common.format(1000053,
                                          new Object[]{ip,se.startText,se.endText}));
            // Unsigned comparison is needed because a first octet of 128 or more sets the sign
            // bit: 200<<24 is 3,355,443,200 unsigned but negative as an int, and a signed
            // comparison would put it below lower first octets.
            if(Integer.compareUnsigned(v, se.start) >= 0 && Integer.compareUnsigned(v, se.end) <= 0)
            {
                reason = Common.format(1180006,new Object[]{ip});
                return DENY;
            }
        }

        for (int j = 0; j < acceptIP.size(); j++)
        {
            IPs se = (IPs) acceptIP.get(j);
            EAMFilter.debug(Common.format(1000054,
                                          new Object[]{ip,se.startText,se.endText}));
            if(Integer.compareUnsigned(v, se.start) >= 0 && Integer.compareUnsigned(v, se.end) <= 0)
            {
                // On acceptance the reason is the address itself.
                reason = ip;
                return ACCEPT;
            }
        }

        // An address that matches nothing is refused, even when only deny entries are configured.
        reason = Common.format(1180006,new Object[]{ip});
        return NOTACCEPTABLE;
    }
}
