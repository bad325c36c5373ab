/*
 * Cleans up SSO state when the servlet container destroys an HTTP session that carries the session
 * index attribute; sessions without it are ignored. The token, the user's session entry and the
 * logout URLs for that index are removed in that order, sharing one sync list. unregistToken sends
 * the token removal to the partner at once; the other removals are queued and go out with the
 * final flushSyncMsg.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class TmaxSessionListener implements HttpSessionListener
{
    public TmaxSessionListener() {
    }

    public void sessionCreated(HttpSessionEvent event)
    {
    }
    /**
     * Session Destroy시에 SessionIndex를 조사하여 해당 token, session, 로그아웃 URL 정보를 삭제한다. 
     */
    public void sessionDestroyed(HttpSessionEvent event)
    {
        HttpSession sess = event.getSession();
        // SessionIndex를 매핑해두었던 서비스 세션이 존재하는지 여부를 파악
        String sessionIdx = (String)sess.getAttribute("__tmax_eam_session_index__");
        if (sessionIdx != null)
        {
            List syncMsgs = new ArrayList(); 
            SSOServer.sessionContextManager.unregistToken(sessionIdx, syncMsgs);
            SSOServer.sessionContextManager.removeSession(sessionIdx, syncMsgs);
            SSOServer.sessionContextManager.removeLogoutURL(sessionIdx, syncMsgs);
            ServerCommon.debug(Common.format(1000068, new Object[]{sessionIdx}));
            SSOServer.sessionContextManager.flushSyncMsg(syncMsgs);
        }
    }
}
