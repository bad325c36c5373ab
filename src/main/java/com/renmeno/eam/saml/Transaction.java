/*
 * Mutable record of one pending exchange: it holds the request ID and recipient URL registered for
 * a relay state in TransactionManager, which also uses that relay state as the map key.
 */
package com.renmeno.eam.saml;

import java.net.URI;

public class Transaction
{
  private String relayState;
  private String requestId;
  private URI recipientUrl;
  
  public Transaction(String relayState, String requestId, URI recipientUrl)
  {
    this.relayState = relayState;
    this.requestId = requestId;
    this.recipientUrl = recipientUrl;
  }
  
  public URI getRecipientUrl()
  {
    return this.recipientUrl;
  }
  
  public String getRequestId()
  {
    return this.requestId;
  }
  
  public String getRelayState()
  {
    return this.relayState;
  }
  
  public void setRecipientUrl(URI recipientUrl)
  {
    this.recipientUrl = recipientUrl;
  }
  
  public void setRequestId(String requestId)
  {
    this.requestId = requestId;
  }
  
  public void setRelayState(String relayState)
  {
    this.relayState = relayState;
  }
}
