/*
 * Pulls the issuer and the first session index out of a SAML LogoutRequest so the getters can read
 * them.
 */
package com.renmeno.eam.saml;

import com.renmeno.saml2.protocol.LogoutRequest;
import com.renmeno.saml2.protocol.SessionIndex;

import java.util.List;

public class LogoutRequestInfo
{
  private String issuer;
  private String sessionIndex;
  private String nextUrl;
  
  public void parse(LogoutRequest logoutRequest)
  {
    this.issuer = logoutRequest.getIssuer().getValue();
    
    List sessionIdxs = logoutRequest.getSessionIndex();
    // With no session index, sessionIndex keeps its earlier value, null on a fresh instance; when
    // several are given, only the first is used.
    if ((sessionIdxs != null) && (sessionIdxs.size() > 0)) {
      this.sessionIndex = ((SessionIndex)sessionIdxs.get(0)).getValue();
    }
  }
  
  public String getIssuer()
  {
    return this.issuer;
  }
  
  public String getSessionIndex()
  {
    return this.sessionIndex;
  }
  
  public String getNextUrl()
  {
    return this.nextUrl;
  }
}
