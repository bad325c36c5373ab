/*
 * Contract returning yes or no for a realm, user, URL, time and path info.
 */
package com.renmeno.eam;

public interface HttpUrlAccessControl
{
    public boolean isAccessible(String realm,String user,String url,long time,String pathinfo);
}
