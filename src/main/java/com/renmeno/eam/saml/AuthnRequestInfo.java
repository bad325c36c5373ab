/*
 * Extracts fields from a SAML AuthnRequest: the issuer, the request ID, a token type derived from
 * the NameIDPolicy, and the assertion consumer URL. It also reads the SyskeeperIAMExtensions block
 * for session invalidation details, the final destination URL and encryption settings. parse fills
 * the fields in place and the getters only read them, so parse must run first. Problems surface as
 * exceptions, not return codes.
 */
package com.renmeno.eam.saml;

import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.exception.InvalidResourceException;
import com.renmeno.saml2.exception.ResourceNotFoundException;
import com.renmeno.saml2.ext.EncryptionInfo;
import com.renmeno.saml2.ext.SessionInvalidation;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.AuthnRequest;

import java.util.Iterator;
import java.util.List;

public class AuthnRequestInfo
{
  private String issuer;
  /**
   * 2 for the entity NameID format, 1 for persistent; stays 0 when the request has no
   * NameIDPolicy.
   */
  private int tokenType;
  private String logoutURL;
  private boolean keepOne;
  private String returnURL;
  private String nextURL;
  private String sessionId;
  private String requestId;
  private String encryptionAlgorithm;
  /**
   * Stays 0 when no EncryptionInfo element is present.
   */
  private int keySize;
  private String keyType;
  
  /**
   * Package-private; the getter values are meaningful only after this returns normally.
   */
  void parse(AuthnRequest authnRequest)
  {
    this.issuer = authnRequest.getIssuer().getValue();
    this.requestId = authnRequest.getID();
    if (authnRequest.getNameIDPolicy() != null)
    {
      // The token type comes from SPNameQualifier, compared with the NameID format identifiers;
      // any other value, including null, throws InvalidResourceException.
      String _tokenType = authnRequest.getNameIDPolicy().getSPNameQualifier();
      if (Identifiers.NAMEID_ENTITY.toString().equals(_tokenType)) {
        this.tokenType = 2;
      } else if (Identifiers.NAMEID_PERSISTENT.toString().equals(_tokenType)) {
        this.tokenType = 1;
      } else {
        throw new InvalidResourceException("SPNameQualifier=" + _tokenType);
      }
    }
    this.returnURL = authnRequest.getAssertionConsumerServiceURL().toString();
    
    SyskeeperIAMExtensions exts = null;SessionInvalidation sessionInvalidation = null;
    // Only an outer extension whose local name is SyskeeperIAMExtensions is opened, and unknown
    // names at either level are skipped. If several inner elements share a name, the last one
    // wins.
    List list = authnRequest.getExtensions().getExtensions();
    if (list != null)
    {
      Iterator _itr = list.iterator();
      while (_itr.hasNext())
      {
        SAMLEncodable _encodable = (SAMLEncodable)_itr.next();
        String _n = _encodable.getLocalName();
        if ("SyskeeperIAMExtensions".equals(_n))
        {
          exts = (SyskeeperIAMExtensions)_encodable;
          Iterator itr = exts.getExtensions().iterator();
          while (itr.hasNext())
          {
            SAMLEncodable encodable = (SAMLEncodable)itr.next();
            String n = encodable.getLocalName();
            if ("SessionInvalidation".equals(n))
            {
              sessionInvalidation = (SessionInvalidation)encodable;
              this.logoutURL = sessionInvalidation.getURL();
              this.keepOne = sessionInvalidation.isKeepOne();
              this.sessionId = sessionInvalidation.getSessionid();
            }
            else if ("UltimateDestinationUrl".equals(n))
            {
              UltimateDestinationUrl ultimateDestinationUrl = (UltimateDestinationUrl)encodable;
              this.nextURL = ultimateDestinationUrl.getValue();
            }
            else if ("EncryptionInfo".equals(n))
            {
              EncryptionInfo encryptionInfo = (EncryptionInfo)encodable;
              this.encryptionAlgorithm = encryptionInfo.getAlgorithm();
              this.keyType = encryptionInfo.getKeyType();
              this.keySize = encryptionInfo.getKeySize();
            }
          }
        }
      }
    }
    // SessionInvalidation and UltimateDestinationUrl are both required and are checked in that
    // order; the first one missing is named in the ResourceNotFoundException. A
    // SessionInvalidation with a null URL counts as missing.
    if (this.logoutURL == null) {
      throw new ResourceNotFoundException("SessionInvalidation");
    }
    if (this.nextURL == null) {
      throw new ResourceNotFoundException("UltimateDestinationUrl");
    }
  }
  
  public String getIssuer()
  {
    return this.issuer;
  }
  
  public boolean isKeepOne()
  {
    return this.keepOne;
  }
  
  public String getLogoutURL()
  {
    return this.logoutURL;
  }
  
  public String getNextURL()
  {
    return this.nextURL;
  }
  
  public String getReturnURL()
  {
    return this.returnURL;
  }
  
  public int getTokenType()
  {
    return this.tokenType;
  }
  
  public String getSessionId()
  {
    return this.sessionId;
  }
  
  public String getRequestId()
  {
    return this.requestId;
  }
  
  public String getEncryptionAlgorithm()
  {
    return this.encryptionAlgorithm;
  }
  
  public int getKeySize()
  {
    return this.keySize;
  }
  
  public String getKeyType()
  {
    return this.keyType;
  }
}
