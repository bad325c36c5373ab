package com.renmeno.eam;

import com.renmeno.util.Hex;
import com.renmeno.util.SunBase64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.security.Key;

/**
 * This class stores information like ID, password etc in Web session after user
 * is authenticated.
 * 
 */
public class TmaxSSOToken implements Serializable, Comparable
{
  /**
   * Stays Long.MIN_VALUE until a constructor sets it or decode reads it from the token.
   */
  private long _time = Long.MIN_VALUE;
  private String _sid;
  private String _identity;
  private String _secret;
  private String _uniId;
  private String _servicename;
  private String _role;
  private String _cmm;
  private String _etc;
  /**
   * Transient, so a deserialized token has no logger and log() falls back to standard output.
   */
  private transient Logger logger;

  /**
   * Decode a token with the key of this host: with a fixed key mode the built-in keys of its
   * algorithm, else its client key.
   */
  public TmaxSSOToken(String encoded, Logger logger)
  {
    this.logger = logger;

    // In fixed mode no key is given and fixedAlg is the configured algorithm, so only built-in
    // keys of that algorithm are accepted. Otherwise fixedAlg -1 rejects built-in key ids and the
    // host's client key is required.
    if (EAMAgentConf.fixed)
      decode(encoded, null, Common.algorithm(EAMAgentConf.algorithm, EAMAgentConf.keysize));
    else
      decode(encoded, EAMFilter.cryptoKeyManager.getClientKey(EAMAgentConf.thisHost), -1);
  }

  /**
   * Decode a token with the given key, or with the built-in key that its first two bytes name.
   */
  public TmaxSSOToken(String encoded, Key key, Logger logger)
  {
    this.logger = logger;

    // fixedAlg 0 accepts a built-in key of any algorithm; otherwise the given key is used.
    decode(encoded, key, 0);
  }

  /**
   * New SSO Token for single sign-on
   */
  public TmaxSSOToken(String servicename, String identity, String secret,
                        String common, Logger logger)
  {
    this.logger = logger;

    _servicename = servicename;
    _identity = identity;
    _secret = secret;
    _cmm = common;
    _time = Common.getTime();
    genSID();
  }

  public TmaxSSOToken(String servicename, String identity, String secret,
                  String common, String etc, Logger logger)
  {
    this.logger = logger;

    _servicename = servicename;
    _identity = identity;
    _secret = secret;
    _cmm = common;
    _time = Common.getTime();
    _etc = etc;
    genSID();
  }

  public TmaxSSOToken(String servicename, String id, String pass, String uniid,
                        String role, String cmm, String sid, Logger logger)
  {
    // The SID is supplied by the caller here, not generated.
    this(servicename, id, pass, uniid, role, cmm, sid, null, logger);
  }

  /**
   * New SSO Token for SSO based on EAM server.
   */
  public TmaxSSOToken(String servicename, String id, String pass, String uniid,
                        String role, String cmm, String sid, String etc, Logger logger)
  {
    this.logger = logger;

    _servicename = servicename;
    _identity = id;
    _secret = pass;
    _uniId = uniid;
    _role = role;
    _cmm = cmm;
    _sid = sid;
    _time = Common.getTime();
    _etc = etc;
  }

  /**
   * This method generates session ID.
   */
  private void genSID()
  {
    // Example: service "portal", identity "alice", time 1234 gives "portal**alice**1234", which is
    // hashed and Base64-encoded. A null identity appends "null", and if hashing returns null the
    // plain string becomes the SID.
    StringBuffer sb = new StringBuffer();
    sb.append(_servicename);
    sb.append("**");
    sb.append(getIdentity());
    sb.append("**");
    sb.append(_time);

    byte[] hash = Common.hash(sb.toString());
    if (hash != null)
      _sid = SunBase64.byteArrayToBase64(hash);
    else
      _sid = sb.toString();
  }

  /**
   * Compare sessions.
   * 
   * @param o
   *           the object to compare this token to
   * @return true if both sessions have same service name, sid
   */
  public boolean equals(Object o)
  {
    if (o == null || !(o instanceof TmaxSSOToken))
    {
      return false;
    }

    TmaxSSOToken s = (TmaxSSOToken) o;
    // Both _sid and _servicename must be non-null on this token, or this throws.
    return _sid.equals(s._sid) && _servicename.equals(s._servicename);
  }

  /**
   * Compare sessions to know whether they are owned by the same user.
   * 
   * @param o
   *           the object to compare this token to
   * @return true if both tokens share the common name, the unique id, or the
   *         service name together with the identity
   */
  public boolean isTheSameUser(Object o)
  {
    if (o == null || !(o instanceof TmaxSSOToken))
      return false;

    TmaxSSOToken s = (TmaxSSOToken) o;
    // Any one clause is enough; a null on either side never matches.
    return (_cmm != null && s._cmm != null && _cmm.equals(s._cmm)) ||
           (_uniId != null && s._uniId != null && _uniId.equals(s._uniId)) ||
           _servicename.equals(s._servicename) && (_identity != null && s._identity != null && _identity.equals(s._identity));
  }

  /**
   * Implement natural ordering on session
   * 
   */
  public int compareTo(Object o)
  {
    if (o == null || !(o instanceof TmaxSSOToken))
      return -1;

    TmaxSSOToken ssoUser = (TmaxSSOToken) o;

    // The argument is compared to this, so ordering is descending by service name, then by
    // identity. A null or non-token argument yields -1.
    int i = ssoUser._servicename.compareTo(this._servicename);
    if (i == 0)
      return ssoUser.getIdentity().compareTo(this.getIdentity());
    else
      return i;
  }

  /**
   * Get session ID.
   * 
   * @return session/token ID
   */
  public String getSID()
  {
    return _sid;
  }

  /**
   * Set extra tmaxsso token info.
   * 
   * @param etc
   *           extra token info
   */
  public void setETC(String etc)
  {
    _etc = etc;
  }

  /**
   * Get extra tmaxsso token info.
   * 
   * @return extra token info
   */
  public String getETC()
  {
    return _etc;
  }

  /**
   * Insert logic as follows: input[off+0~ ] ==> output[0~ ]
   */
  private static byte[] _decode(byte[] in, int off)
  {
    // The length is one unsigned byte (0..255) and the value starts at off+1. For example,
    // {3,'a','b','c'} gives "abc". A short array throws, and decode catches that.
    int len = in[off] & 0xFF;

    if (len <= 0)
    {
      return new byte[0];
    }

    byte[] out = new byte[len];
    System.arraycopy(in, off + 1, out, 0, len);

    return out;
  }

  /**
   * Insert logic as follows: input[off+0~ ] ==> output[0~ ]
   * this method handles the case that the length of value exceeds 127(max)
   */
  private static byte[] _decodeShort(byte[] in, int off)
  {
    byte[] byteLen = new byte[2];
    System.arraycopy(in, off, byteLen, 0, 2);

    if (byteLen[0] == 0 && byteLen[1] == 0)
      return new byte[0];

    // The length is two bytes, big-endian (0..65535). For example, {0x01,0x2C} gives 300 bytes
    // starting at off+2.
    int len = 0;
    len |= (byteLen[0] << 8) & 0x0000FF00;
    len |= byteLen[1] & 0x000000FF;
    byte[] out = new byte[len];
    System.arraycopy(in, off + 2, out, 0, len);

    return out;
  }

  /**
   * Decrypt given data and initialize internal data in this object.
   * 
   * @param _raw
   *           hex string. token data
   * @param key
   *           java.security.Key. the key for decryption
   * @param fixedAlg
   *           the algorithm whose built-in keys the token may name: -1 none, 0 any
   */
  private void decode(String _raw, Key key, int fixedAlg)
  {
    byte[] _encoded = null;
    byte[] master, tmp;
    int alg, keyid;

    if (_raw == null || _raw.length() == 0)
    {
      log(Logger.FATAL, Common.format(1200033, null));
      throw new RuntimeException(Common.format(1200034, null));
    }

    tmp = Hex.decode(_raw);

    if (tmp.length < 2)
      throw new RuntimeException(Common.format(1200034, null));

    // The first two bytes are the header (algorithm id, key id); the rest is ciphertext.
    byte[] input = new byte[tmp.length - 2];
    System.arraycopy(tmp, 2, input, 0, input.length);

    // Bytes are signed, so a header byte of 0xFF (-1, written by getEncoded(Key)) or any negative
    // byte takes the key branch.
    alg = tmp[0];
    keyid = tmp[1];

    if (alg >= 0 && keyid >= 0)
    {
      // A built-in key is allowed only for an in-range id, and only when fixedAlg permits it: -1
      // never, 0 any algorithm, above 0 only that algorithm.
      if (keyid >= Common.KEYS.length || fixedAlg < 0 || (fixedAlg > 0 && alg != fixedAlg))
      {
        log(Logger.FATAL, Common.format(1200034, null));
        throw new RuntimeException(Common.format(1200034, null));
      }
      master = Hex.decode(Common.KEYS[keyid]);
    }
    else
    {
      if (key == null)
      {
        log(Logger.FATAL, Common.format(1200031, null));
        log(Logger.FATAL, Common.format(1200034, null));
        throw new RuntimeException(Common.format(1200034, null));
      }

      master = key.getEncoded();
      // The algorithm follows from the key's name and bit length, e.g. a 16-byte key gives 128.
      alg = Common.algorithm(key.getAlgorithm(), master.length * 8);
    }

    // Only a hash of the key is logged.
    log(Logger.DEBUG, Common.format(1000061, new Object[] {Hex.encode(Common.hash(master))}));

    try
    {
      // decrypt 'input' with the specified key
      _encoded = Common.compute(false, input, master, alg);
    }
    catch (Exception e)
    {
      log(Logger.FATAL, Common.format(1000000, new Object[] {Common.toString(e)}));
      System.out.println(new StringBuffer().append("[TMAXEAM] ").append(Common.format(1200034, null)).toString());
      throw new RuntimeException(Common.format(1200034, null));
    }

    // A null result from compute only logs at debug level. The fields stay unset and _time keeps
    // Long.MIN_VALUE.
    if (_encoded != null)
    {
      if (_encoded.length == 0)
      {
        log(Logger.FATAL, Common.format(1200033, null));
        throw new RuntimeException(Common.format(1200034, null));
      }

      try
      {
        // The field order must match encode(): sid, service name, identity, secret, unique id,
        // role, common, etc (two-byte length), then the time. Each step advances by the value
        // length plus its prefix size.
        int idx = 0;
        byte[] _sd = _decode(_encoded, idx);
        idx += _sd.length + 1;

        byte[] _sn = _decode(_encoded, idx);
        idx += _sn.length + 1;

        byte[] _id = _decode(_encoded, idx);
        idx += _id.length + 1;

        byte[] _st = _decode(_encoded, idx);
        idx += _st.length + 1;

        byte[] _ui = _decode(_encoded, idx);
        idx += _ui.length + 1;

        byte[] _rl = _decode(_encoded, idx);
        idx += _rl.length + 1;

        byte[] _cm = _decode(_encoded, idx);
        idx += _cm.length + 1;

        byte[] _et = _decodeShort(_encoded, idx);
        idx += _et.length + 2;

        _sid = new String(_sd, "utf-8");
        _servicename = new String(_sn, "utf-8");
        _identity = new String(_id, "utf-8");
        _secret = new String(_st, "utf-8");
        _uniId = new String(_ui, "utf-8");
        _role = new String(_rl, "utf-8");
        _cmm = new String(_cm, "utf-8");
        _etc =  new String(_et, "utf-8");
        // The time is what encode() wrote after the last field, as 8 bytes.
        _time = Common.toLong(_encoded, idx);

        log(Logger.DEBUG, toString());
      }
      catch (Exception ex)
      {
        log(Logger.FATAL, Common.format(1000000, new Object[] {Common.toString(ex)}));
        System.out.println(new StringBuffer().append("[TMAXEAM] ").append(Common.format(1200034, null)).toString());
        throw new RuntimeException(Common.format(1200034, null));
      }
    }
    else
      log(Logger.DEBUG, Common.format(1200033, null));
  }

  /*
   * Write the message to the logger, or to standard output when no logger is set.
   */
  void log(byte level, String msg)
  {
    if (logger != null)
      logger.log(level, logger.getName(), true, Logger.RUNTIME, msg);
    else
      System.out.println("[TMAXEAM] " + msg);
  }

  /**
   * Insert logic as follows: input[0~ ] ==> output[off+0~ ]
   */
  private static byte[] _encode(String s, String encoding)
    throws Exception
  {
    // Null and empty both become a single zero byte and decode to "", so null does not survive a
    // round trip.
    if (s == null || s.length() == 0)
    {
      return new byte[] {(byte) 0};
    }

    byte[] bytes = s.getBytes(encoding);
    byte[] out = new byte[1 + bytes.length];
    // decode reads this length byte back as unsigned.
    out[0] = (byte) bytes.length;
    System.arraycopy(bytes, 0, out, 1, bytes.length);

    return out;
  }

  /**
   * Insert logic as follows: input[0~ ] ==> output[off+0~ ]
   * this method handles the case that the length of value exceeds 127(max)
   */
  private static byte[] _encodeShort(String s, String encoding)
    throws Exception
  {
    if (s == null || s.length() == 0)
      return new byte[] {(byte) 0, (byte) 0};

    byte[] bytes = s.getBytes(encoding);
    byte[] out = new byte[2 + bytes.length];
    // Big-endian, e.g. 300 gives 0x01, 0x2C.
    short len = (short) bytes.length;
    out[0] = (byte) ((len & 0xFF00) >> 8);
    out[1] = (byte) (len & 0x00FF);

    System.arraycopy(bytes, 0, out, 2, bytes.length);

    return out;
  }

  /**
   * Encode given data.
   * 
   * @return encoded data
   */
  private byte[] encode()
    throws Exception
  {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    byte[] bytes;

    // A service name is required; without it getEncoded logs and returns null.
    if (_servicename == null || _servicename.length() == 0)
    {
      throw new Exception(Common.format(1200035, null));
    }

    bytes = _encode(_sid, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encode(_servicename, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encode(_identity, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encode(_secret, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encode(_uniId, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encode(_role, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encode(_cmm, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = _encodeShort(_etc, "utf-8");
    bao.write(bytes, 0, bytes.length);

    bytes = new byte[8];
    Common.toBytes(_time, bytes, 0);
    bao.write(bytes, 0, bytes.length);

    return bao.toByteArray();
  }

  /**
   * Encode using key as encrypter. The first two bytes of the output are set
   * to -1 to mark that an external key was used.
   * 
   * @param key
   *           java.security.Key. encoder
   * @return an encoded token, which is hex string
   */
  public String getEncoded(Key key)
  {
    // The header -1,-1 tells decode to use a caller-supplied key, so the same key must be given
    // when decoding.
    byte[] keyBytes = key.getEncoded();
    int alg = Common.algorithm(key.getAlgorithm(), keyBytes.length * 8);
    return getEncoded(keyBytes, alg, false, -1);
  }

  /**
   * Encode with one of the built-in keys, chosen at random. The algorithm and
   * key id are stored in the first two bytes of the output.
   * 
   * @param algorithm
   *           key algorithm
   * @param keysize
   *           key size (in bit)
   * @return an encoded token, which is hex string
   */
  public String getEncoded(String algorithm, int keysize)
  {
    int alg = Common.algorithm(algorithm, keysize);
    // The index is in [0, KEYS.length) and is written into the header so decode can find the same
    // key.
    int keyid = (int) (Math.random() * Common.KEYS.length);
    byte[] master = Hex.decode(Common.KEYS[keyid]);
    return getEncoded(master, alg, true, keyid); // EAM format
  }

  /**
   * Encode token data for storage from class-owned info.
   */
  private String getEncoded(byte[] key, int algorithm, boolean explicit, int keyid)
  {
    log(Logger.DEBUG, Common.format(1000062, new Object[] {Hex.encode(Common.hash(key))}));

    byte[] _encoded = null, out;
    try
    {
      _encoded = encode();
    }
    catch (Exception ex)
    {
      log(Logger.FATAL, Common.format(1000000, new Object[] {Common.toString(ex)}));
      log(Logger.FATAL, Common.format(1200036, null));
      return null;
    }

    if (_encoded != null)
    {
      try
      {
        out = Common.compute(true, _encoded, key, algorithm);
      }
      catch (Exception ex)
      {
        log(Logger.FATAL, Common.toString(ex));
        return null;
      }

      byte[] rs = new byte[2 + out.length];
      if (explicit)
      {
        // Stored as single bytes, so alg and keyid must stay within 0..127 to read back as
        // non-negative and take the built-in key branch.
        rs[0] = (byte) algorithm;
        rs[1] = (byte) keyid;
      }
      else
      {
        rs[0] = -1;
        rs[1] = -1;
      }
      System.arraycopy(out, 0, rs, 2, out.length);
      // Hex output is twice as long as the 2 header bytes plus the ciphertext.
      return Hex.encode(rs);
    }
    return null;
  }

  public long getTime()
  {
    return _time;
  }

  public String getRole()
  {
    return _role;
  }

  public String getServiceName()
  {
    return  _servicename;
  }

  public String getCommon()
  {
    return _cmm;
  }

  public String getUID()
  {
    return _uniId;
  }

  public String getIdentityType()
  {
    // The order matches getIdentity(): (I) identity, (C) common, (U) unique id, (X) none.
    if (_identity != null && _identity.length() > 0)
      return "(I)";

    if (_cmm != null && _cmm.length() > 0)
      return "(C)";

    if (_uniId != null && _uniId.length() > 0)
      return "(U)";

    return "(X)";
  }

  public String getUserId()
  {
    return _identity;
  }

  public String getIdentity()
  {
    // Falls back from identity to common to unique id. Returns null when all are empty.
    if (_identity != null && _identity.length() > 0)
      return _identity;

    if (_cmm != null && _cmm.length() > 0)
      return _cmm;

    if (_uniId != null && _uniId.length() > 0)
      return _uniId;

    return null;
  }

  public String getSecret()
  {
    return _secret;
  }

  public String getTokenAllInfo()
  {
    // Unlike toString, this includes the secret and the extra info. toString is what decode logs
    // at debug level.
    StringBuffer stringbuffer = new StringBuffer();

    stringbuffer.append(Common.format(1100115, new Object[] {getSID()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100116, new Object[] {Common.formatDate(getTime())}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100108, new Object[] {getServiceName()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100109, new Object[] {getUserId()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100110, new Object[] {getSecret()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100111, new Object[] {getCommon()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100112, new Object[] {getUID()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100113, new Object[] {getRole()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100114, new Object[] {getETC()}, false));

    return stringbuffer.toString();
  }

  public String getTokenInfo()
  {
    // Leaves out the SID, secret, role and extra info.
    StringBuffer stringbuffer = new StringBuffer();

    stringbuffer.append(Common.format(1100116, new Object[] {Common.formatDate(getTime())}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100108, new Object[] {getServiceName()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100109, new Object[] {getUserId()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100111, new Object[] {getCommon()}, false));

    stringbuffer.append(';');
    stringbuffer.append(Common.format(1100112, new Object[] {getUID()}, false));

    return stringbuffer.toString();
  }

  /**
   * To know what were stored.
   * 
   * @return concatenation of internal data
   */
  public String toString()
  {
    StringBuffer stringBuffer = new StringBuffer();

    stringBuffer.append(Common.format(1100115, new Object[] {getSID()}, false));

    stringBuffer.append(';');
    stringBuffer.append(Common.format(1100116, new Object[] {Common.formatDate(getTime())}, false));

    stringBuffer.append(';');
    stringBuffer.append(Common.format(1100108, new Object[] {getServiceName()}, false));

    stringBuffer.append(';');
    stringBuffer.append(Common.format(1100109, new Object[] {getUserId()}, false));

    stringBuffer.append(';');
    stringBuffer.append(Common.format(1100111, new Object[] {getCommon()}, false));

    stringBuffer.append(';');
    stringBuffer.append(Common.format(1100112, new Object[] {getUID()}, false));

    stringBuffer.append(';');
    stringBuffer.append(Common.format(1100113, new Object[] {getRole()}, false));

    return stringBuffer.toString();
  }
}
