/*
 * Shared result code: the parse methods return SUCCESS, zero, when every check passes.
 */
package com.renmeno.eam.saml;

public interface Constants
{
  public static final int SUCCESS = 0;
}
