package com.renmeno.eam.saml;

public abstract interface Constants
{
  public static final int SUCCESS = 0;
}
