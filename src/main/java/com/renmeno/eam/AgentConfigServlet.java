/*
 * Shows and edits the agent's local configuration, for a session that SSO has logged in. setConfig
 * may first apply a full property text from f_config. It then applies one list edit to the target,
 * IP-restriction or ID-restriction value. Each change is saved through
 * EAMAgentConf.setLocalConfig, and EAMFilter.reload runs only when the save succeeded. The
 * plain-text reply is an empty line, a msg= line and then the current properties.
 */
package com.renmeno.eam;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EAM Agent config servlet
 */
public class AgentConfigServlet extends HttpServlet
{
	public final static String AGENTCONFIG = "__tmax_eam_agent_config__";

    static boolean reload;
    static String confpath;

	/**
	 * Hands the config path init parameter to EAMFilter.init before any request is served.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		String path = config.getInitParameter("com.renmeno.eam.filter.config.path");
		EAMFilter.init(false,path);
	}

	public void doGet(HttpServletRequest req,HttpServletResponse resp) throws IOException, ServletException
	{
		doPost(req,resp);
	}

	public void doPost(HttpServletRequest req,HttpServletResponse resp) throws IOException, ServletException
	{
		// the configuration is shown and changed only to a user that SSO has logged in
		if (Common.getTmaxSSOToken(req.getSession()) == null) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		setConfig(req,resp);
	}

    private static void setConfig(HttpServletRequest req,HttpServletResponse resp) throws IOException
	{
        String f_config = req.getParameter("f_config");
        String f_target = req.getParameter("f_target");
        String f_ipres = req.getParameter("f_ipres");
        String f_idres = req.getParameter("f_idres");

        String f_add = req.getParameter("f_add");
        String f_delete = req.getParameter("f_delete");

        String msg = "";
        boolean suc = false;

		boolean update = false;
		// The posted text is decoded and loaded as properties. The current target and restriction
		// values from EAMAgentConf, when set, are put over it, so a full-text update keeps those
		// keys unchanged.
		if (f_config != null) {
			String config = Common.decode(f_config);
			Properties ps = new Properties();
			ps.load(new ByteArrayInputStream(config.getBytes()));
			if (EAMAgentConf.targets != null) {
				ps.put("com.renmeno.eam.filter.target",EAMAgentConf.targets);
			}
			if (EAMAgentConf.restric_ids != null) {
				ps.put("com.renmeno.eam.filter.restriction.id",EAMAgentConf.restric_ids);
			}
			if (EAMAgentConf.restric_ips != null) {
				ps.put("com.renmeno.eam.filter.restriction.ip",EAMAgentConf.restric_ips);
			}
			suc = EAMAgentConf.setLocalConfig(ps);
			update = true;
		}

        // Only one of f_target, f_ipres and f_idres is used, checked in that order. f_add takes
        // precedence over f_delete, and with neither of them the decoded value is saved as sent.
        try {
            // target update
            if (f_target != null)
            {
                String target = Common.decode(f_target);
                if(f_add != null && f_add.length() > 0)
                {
                    target = update(target, Common.decode(f_add), ',', false);
                }
                else if(f_delete != null && f_delete.length() > 0)
                {
                    target = update(target, Common.decode(f_delete), ',', true);
                }

                // Target and ID values pass through native2AsciiInJava before saving, while the IP
                // restriction value is saved without it.
                target = Common.native2AsciiInJava(target);
                Properties ps = new Properties();
				// Starts from a copy of the whole current configuration so only the one edited key
				// changes.
				ps.putAll(EAMAgentConf.props);

				ps.put("com.renmeno.eam.filter.target",target);
				suc = EAMAgentConf.setLocalConfig(ps);
				update = true;
            }
            // restriction ip update
            else if (f_ipres != null)
            {
                String ipres = Common.decode(f_ipres);
                if(f_add != null && f_add.length() > 0)
                    ipres = update(ipres, Common.decode(f_add), ';', false);
                else if(f_delete != null && f_delete.length() > 0)
                    ipres = update(ipres, Common.decode(f_delete), ';', true);

                Properties ps = new Properties();
				ps.putAll(EAMAgentConf.props);

				ps.put("com.renmeno.eam.filter.restriction.ip",ipres);
				suc = EAMAgentConf.setLocalConfig(ps);
				update = true;
            }
            // restriction id update
            else if (f_idres != null)
            {
                String idres = Common.decode(f_idres);
                if(f_add != null && f_add.length() > 0)
                    idres = update(idres, Common.decode(f_add), ';', false);
                else if(f_delete != null && f_delete.length() > 0)
                    idres = update(idres, Common.decode(f_delete), ';', true);

                idres = Common.native2AsciiInJava(idres);
                Properties ps = new Properties();
				ps.putAll(EAMAgentConf.props);

				ps.put("com.renmeno.eam.filter.restriction.id",idres);
				suc = EAMAgentConf.setLocalConfig(ps);
				update = true;
            }

			if (update) {
				// 저장은 성공했으나 reload 가 실패한 경우 별도 메시지
				if (suc) {
					if (EAMFilter.reload(true, false)) {
						msg = "<font color=blue>("+Common.format(1100077,null,false)+")</font>";
					} else {
						msg = "<font color=red>("+Common.format(1100081,null,false)+")</font>";
					}
				} else {
					msg = "<font color=red>("+Common.format(1100078,null,false)+")</font>";
				}
			}
        }
        catch (Exception e) {
            // An item rejected by update lands here, and its HTML message replaces msg; nothing is
            // saved and the current configuration is still printed.
            msg = e.getMessage();
        }

		// With no properties loaded, 406 is sent instead of the listing.
		if (EAMAgentConf.props != null) {
			Hashtable ht = new Hashtable(EAMAgentConf.props);

			resp.setContentType("text/plain; utf-8");

			ServletOutputStream out = resp.getOutputStream();
			out.println();
			out.write(("msg="+msg+"\n").getBytes("utf-8"));
			out.write(Common.toBytes(ht));
			out.flush();
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
    }

    private static String update(String current, String item, char delim, boolean delete) throws Exception
    {
        StringTokenizer st = new StringTokenizer(current, String.valueOf(delim));
        Vector list = new Vector();
        while (st.hasMoreTokens())
        {
            list.addElement(st.nextToken().trim());
        }
        EAMFilter.debug(Common.format(1000037, new Object[]{list.toString()}));
        if(delete)
        {
            EAMFilter.debug(Common.format(1000038, new Object[]{item}));
        }
        else
        {
            EAMFilter.debug(Common.format(1000039, new Object[]{item}));
        }
        if(delete)
            list.removeElement(item);
        else
        {
            if(list.contains(item))
                throw new Exception("<font color=red>("+Common.format(1100079,null,false)+")</font>");
            if(list.contains(item.startsWith("!") ? item.substring(1) : ("!" + item)))
                throw new Exception("<font color=red>("+Common.format(1100080,null,false)+")</font>");
            // For "!(x)" the inner x is looked up, and for a plain x the form "!(x)" is looked up.
            if(list.contains(item.startsWith("!(") ? item.substring(2, item.length() - 1) : ("!(" + item + ")")))
                throw new Exception("<font color=red>("+Common.format(1100080,null,false)+")</font>");
            list.addElement(item);
        }
        StringBuffer sb = new StringBuffer();
        if(list.size() > 0)
        {
            Enumeration itr = list.elements();
            sb.append(itr.nextElement());
            for(; itr.hasMoreElements(); sb.append(itr.nextElement()))
                sb.append(delim);

        }
        return sb.toString();
    }
}
