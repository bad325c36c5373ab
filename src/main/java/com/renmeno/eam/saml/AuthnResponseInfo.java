/*
 * Validates a SAML Response against the pending request and records what it carries. parse reads
 * the destination URL from the SyskeeperIAMExtensions block and then checks the first
 * SubjectConfirmation of the first Assertion. The recipient must equal the consumer URL,
 * NotOnOrAfter must be later than the given time, InResponseTo must equal the request ID, and any
 * Address must match the caller's. It finally takes the session index and expiry from the first
 * statement, which must be an AuthnStatement. Each failure is logged as fatal and returned as a
 * numeric code.
 */
package com.renmeno.eam.saml;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.AuthnStatement;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.SubjectConfirmation;
import com.renmeno.saml2.SubjectConfirmationData;
import com.renmeno.saml2.ext.SyskeeperIAMExtensions;
import com.renmeno.saml2.ext.UltimateDestinationUrl;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.util.Formatter;

import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;

public class AuthnResponseInfo
{
  private String sessionIdx;
  private String _subject;
  private Date sessionNotOnOrAfter;
  private URI recipient;
  private Date notOnOrAfter;
  private String inResponseTo;
  private String address;
  private String nextUrl;
  
  /**
   * Returns at the first failed check, so later fields stay unset; read the getters only after
   * Constants.SUCCESS.
   */
  public int parse(Response targetResponse, String requestId, URI consumerUrl, Date time, String _address, Log logger)
  {
    SyskeeperIAMExtensions exts = null;UltimateDestinationUrl ultimateDestinationUrl = null;
    // The destination URL is optional here: nextUrl stays null when the element is absent, and the
    // last matching element wins.
    List list = targetResponse.getExtensions().getExtensions();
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
            if ("UltimateDestinationUrl".equals(n))
            {
              ultimateDestinationUrl = (UltimateDestinationUrl)encodable;
              this.nextUrl = ultimateDestinationUrl.getValue();
            }
          }
        }
      }
    }
    List assertions = targetResponse.getAssertions();
    if ((assertions == null) || (assertions.size() == 0))
    {
      logger.fatal(Formatter.format(5011004, new Object[] { "Assertion" }));
      
      return 5011004;
    }
    // Only the first assertion is examined; any others are ignored.
    Assertion assertion = (Assertion)assertions.iterator().next();
    Subject subject = assertion.getSubject();
    this._subject = subject.getNameID().getValue();
    
    SubjectConfirmationData subjectConfirmationData = null;
    List subjectConfirmations = subject.getSubjectConfirmation();
    if ((subjectConfirmations == null) || (subjectConfirmations.size() == 0))
    {
      logger.fatal(Formatter.format(5011004, new Object[] { "SubjectConfirmation" }));
      
      return 5011004;
    }
    SubjectConfirmation subjectConfirmation = (SubjectConfirmation)subjectConfirmations.iterator().next();
    subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
    
    this.recipient = subjectConfirmationData.getRecipient();
    // URI.equals compares components exactly, so a response URL ending in "/acs/" fails with
    // 5011005 when the consumer URL ends in "/acs".
    if (!this.recipient.equals(consumerUrl))
    {
      logger.fatal(Formatter.format(5011005, new Object[] { subjectConfirmationData.getRecipient() }));
      
      return 5011005;
    }
    this.notOnOrAfter = subjectConfirmationData.getNotOnOrAfter();
    // after is strict, so a NotOnOrAfter equal to time is rejected, as the not-on-or-after meaning
    // requires.
    if (!this.notOnOrAfter.after(time))
    {
      logger.fatal(Formatter.format(5011003, null));
      return 5011003;
    }
    this.inResponseTo = subjectConfirmationData.getInResponseTo();
    // A missing InResponseTo fails the same way as a mismatched one.
    if (this.inResponseTo == null || !this.inResponseTo.equals(requestId))
    {
      logger.fatal(Formatter.format(5011006, new Object[] { requestId, subjectConfirmationData.getInResponseTo() }));
      
      return 5011006;
    }
    this.address = subjectConfirmationData.getAddress();
    // The address is compared only when the confirmation carries one; when it is absent, any
    // caller address passes.
    if ((this.address != null) && (!this.address.equals(_address)))
    {
      logger.fatal(Formatter.format(5011007, new Object[] { this.address }));
      return 5011007;
    }
    List statements = assertion.getStatements();
    if ((statements == null) || (statements.size() == 0))
    {
      logger.fatal(Formatter.format(5011004, new Object[] { "AuthnStatement" }));
      
      return 5011004;
    }
    // Only the first statement is considered, so any other statement type listed first fails even
    // if an AuthnStatement follows.
    Object _statement = statements.iterator().next();
    if (!(_statement instanceof AuthnStatement))
    {
      logger.fatal(Formatter.format(5011004, new Object[] { "AuthnStatement" }));
      
      return 5011004;
    }
    AuthnStatement authnStatement = (AuthnStatement)_statement;
    this.sessionIdx = authnStatement.getSessionIndex();
    this.sessionNotOnOrAfter = authnStatement.getSessionNotOnOrAfter();
    
    return Constants.SUCCESS;
  }
  
  public String getAddress()
  {
    return this.address;
  }
  
  public String getInResponseTo()
  {
    return this.inResponseTo;
  }
  
  public Date getNotOnOrAfter()
  {
    return this.notOnOrAfter;
  }
  
  public URI getRecipient()
  {
    return this.recipient;
  }
  
  public Date getSessionNotOnOrAfter()
  {
    return this.sessionNotOnOrAfter;
  }
  
  public String getNextUrl()
  {
    return this.nextUrl;
  }
  
  public String getSessionIndex()
  {
    return this.sessionIdx;
  }
  
  public String getSubject()
  {
    return this._subject;
  }
  
  public String toString()
  {
    // Joins all fields with ';' for logging; unset fields print as null.
    return "Subject=" + this._subject + ';' + 
      "SessionIndex=" + this.sessionIdx + ';' + 
      "SessionNotOnOrAfter=" + this.sessionNotOnOrAfter + ';' + 
      "Recipient=" + this.recipient + ';' + 
      "NotOnOrAfter=" + this.notOnOrAfter + ';' + 
      "InResponseTo=" + this.inResponseTo + ';' + 
      "Address=" + this.address + ';' + 
      "NextURL=" + this.nextUrl;
  }
}
