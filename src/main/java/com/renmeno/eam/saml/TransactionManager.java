/*
 * Keeps pending transactions in a TreeMap keyed by relay state. register overwrites any entry that
 * has the same key, and get either reads an entry or removes it for one-time use.
 */
package com.renmeno.eam.saml;

import java.net.URI;
import java.util.TreeMap;

public class TransactionManager
{
  private TreeMap transactions = new TreeMap();
  
  public synchronized void register(String relayState, String requestId, URI recipientUrl)
  {
    // A null relay state throws NullPointerException, because a TreeMap with natural ordering
    // rejects null keys.
    this.transactions.put(relayState, new Transaction(relayState, requestId, recipientUrl));
  }
  
  public synchronized Transaction get(String relayState, boolean delete)
  {
    return delete ? (Transaction)this.transactions.remove(relayState) : (Transaction)this.transactions.get(relayState);
  }
}
