/*
 * Serializable holder pairing a URL with a session id, both set by the constructor.
 */
package com.renmeno.eam;

import java.io.Serializable;

public class URLInfo
  implements Serializable
{
  public String url;
  public String sessionid;
  
  public URLInfo(String url, String sessionid)
  {
    this.url = url;
    this.sessionid = sessionid;
  }
}
