/*
 * Rejects replayed or stale tokens by keeping a static list of tokens already accepted, guarded by
 * the class lock. isValid first prunes entries from the head while they fall outside
 * EAMAgentConf.timeout. It then refuses a token already in the list, as judged by equals, or one
 * whose time is too far from now, and otherwise records it.
 */
package com.renmeno.eam;

import java.util.ArrayList;

public class TokenValidator
{
  TokenValidator() {}
  
  private static final ArrayList tokens = new ArrayList();
  
  public static synchronized boolean isValid(TmaxSSOToken token)
  {
    // Drop expired tokens from the head of the list
    while (tokens.size() > 0)
    {
      TmaxSSOToken t = (TmaxSSOToken)tokens.get(0);
      // Pruning stops at the first head entry still within the timeout; entries after it are not
      // examined.
      if (_isValid(t)) {
        break;
      }
      tokens.remove(t);
    }
    EAMFilter.debug(Common.format(1000059, new Object[] { String.valueOf(tokens.size()) }));
    if (tokens.contains(token))
    {
      EAMFilter.fatal(Common.format(1200052, new Object[] { token.getSID() }));
      return false;
    }
    long time = token.getTime();
    long _curr = Common.getTime();
    EAMFilter.debug(Common.format(1000060, new Object[] {String.valueOf(time),  String.valueOf(_curr),  String.valueOf(_curr - time),  String.valueOf(EAMAgentConf.timeout) }));
    // Math.abs allows skew either way: with timeout 300, a token time of 1000 passes for current
    // times 700 through 1300.
    if (Math.abs(_curr - time) > EAMAgentConf.timeout)
    {
      EAMFilter.fatal(Common.format(1200053, new Object[] { token.getSID() }));
      return false;
    }
    tokens.add(token);
    return true;
  }
  
  private static boolean _isValid(TmaxSSOToken token)
  {
    long time = token.getTime();
    long _curr = Common.getTime();
    EAMFilter.debug(Common.format(1000060, new Object[] { String.valueOf(time),  String.valueOf(_curr),  String.valueOf(_curr - time),  String.valueOf(EAMAgentConf.timeout) }));
    return Math.abs(_curr - time) <= EAMAgentConf.timeout;
  }
}
