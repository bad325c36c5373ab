package com.renmeno.eam;

import com.renmeno.eam.sso.server.ServerCommon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SSOTokenManager 동작을 위한 config 변경에 대한 servlet
 *  SSOTokenManager 의 status 확인을 위해 사용할 수 있다.
 */
public class APIConfigServlet extends HttpServlet {
	public final static String APICONFIG = "__tmax_eam_api_config__";

	/**
	 * 초기 함수
	 * 
	 * @param config ServletConfig
	 * 
	 * @throws ServletException
	 */
	public void init(ServletConfig config) throws ServletException {
		String path = config.getInitParameter("com.renmeno.eam.filter.config.path");
		// SSOTokenManager is set up from the config path given in the servlet init parameter.
		SSOTokenManager.init(false, path);
		ServerCommon.debug("APIConfigServlet#####################" + path);
	}

	/**
	 * DoGet
	 *
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 *
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		doPost(req, resp);
	}

	/**
	 * doPost
	 *
	 * @param req HttpServletRequest
	 * @param resp HttpServletResponse
	 *
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		// the configuration is shown and changed only to a user that SSO has logged in
		if (Common.getTmaxSSOToken(req.getSession()) == null) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		Properties props = null;
		String f_config = req.getParameter("f_config");
		String msg = "";

		if (f_config != null) {
			String config = Common.decode(f_config);
			Properties ps = new Properties();
			ps.load(new ByteArrayInputStream(config.getBytes()));

			// The token manager is reloaded only when the new properties were accepted. Either
			// way, the current settings are returned below.
			if (SSOAPIConf.setProperties(ps, false)) {
				msg = "<font color=blue>(" + Common.format(1100077, null, false) + ")</font>";
				SSOTokenManager.reload();
			} else {
				msg = "<font color=red>(" + Common.format(1100078, null, false) + ")</font>";
			}
		}

		props = SSOAPIConf.getProperties();
		
		if (props != null) {
			Hashtable ht = new Hashtable(props);

			// state 확인을 위한 session idle timeout설정
			ht.put("com.renmeno.sso.session.timeout", String.valueOf(req.getSession().getMaxInactiveInterval()));
			
			resp.setContentType("text/plain; utf-8");

			ServletOutputStream out = resp.getOutputStream();
			// The reply is a "msg=" line, empty when nothing was submitted, followed by the
			// property table.
			out.write(("msg=" + msg + "\n").getBytes("utf-8"));
			out.write(Common.toBytes(ht));
			out.flush();
		} else {
			// 406 is sent when no configuration is loaded.
			resp.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
	}

	/**
	 * 종료함수
	 */
	public void destroy() {
		SSOTokenManager.logger.destroy();
	}
}
