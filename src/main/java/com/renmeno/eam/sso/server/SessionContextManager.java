/*
 * Keeps the SSO server's in-memory state in three maps: tokens by session index, one SessionInfo
 * per SSOUser, and per-index tables of logout URLs. It mirrors changes to a clustered partner.
 * Most mutators update their map under that map's own lock, then queue a SyncMsg in a list the
 * caller supplies. The list is serialized and sent through ClusteringSender once it passes 100
 * entries, when a call asks for an immediate send, or when the caller flushes it. Incoming bytes
 * go through sync, which applies each message with the private *Sync variants; those never queue
 * messages, so received changes are not echoed back. Static helpers turn a session index into a
 * randomized hex string and back.
 */
package com.renmeno.eam.sso.server;

import com.renmeno.eam.Common;
import com.renmeno.eam.SessionInfo;
import com.renmeno.eam.TmaxSSOToken;
import com.renmeno.eam.URLInfo;
import com.renmeno.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * User Context Manager service
 */
class SessionContextManager {
    
    private static final int TOKEN = 0;// key(String): sessionIndex, value(TmaxSSOToken):token
    private static final int SINGLESESSION = 1;// key(SSOUser): user
    // value(SessionInfo): sessionIndex,sesionId,accessTime,clientIp
    private static final int TODELETE = 2;
    private static final int LOGOUT = 3;
    private static final int ALL_SYNC = 4;
    private static final int DUMMY = 5;
    
    /**
     * Operation codes carried in SyncMsg.syncType. ALL_SYNC and DUMMY messages reuse their uid
     * value as syncType instead of one of these.
     */
    private static final int SYNC_REMOVE = 0;
    private static final int SYNC_REGIST = 1;
    private static final int SYNC_UPDATE = 2;
    
    /**
     * Each of the three maps is guarded by synchronizing on the map object itself rather than on
     * this, so work on one map does not block the others.
     */
    private final Map tokens = new HashMap();//key : sessionindex, value: token
    private final Map singleSession = new HashMap();//key : user, value: session info.
    /**
     * Key is a session index; value is a Hashtable from service name to URLInfo, filled by
     * addLogoutURL and handed out once by getLogoutURL.
     */
    private final Map logouts = new HashMap();

    SessionIndexManager sessionIndexManager;

    private final Calendar calendar = new GregorianCalendar();

    /**
     * Day of the last daily clear, or of init; checkDate compares the current date against these
     * to detect a new day.
     */
    private int year;
    private int today;
	
    /**
     * Null until init runs with clustering. flushSyncMsg locks on it, so it must be set whenever
     * SSOServerConf.clustering is true.
     */
    public ClusteringSender clusteringSender;
    private ClusteringReceiver clusteringReceiver;

    /**
     * Calls reset first, so a repeated init stops the previous sender and receiver before new ones
     * start. It also builds sessionIndexManager, which registToken needs, so init must run before
     * any token is issued.
     */
    synchronized void init(boolean clustering,
                           boolean odd,
                           int listen,
                           String host,
                           int port,
                           URL partnerBase)
    {
        // Clustering 준비 및 Session 정보를 설정
        reset();

        // 날짜를 설정
        calendar.setTimeInMillis(Common.getTime());
        year = calendar.get(Calendar.YEAR);
        today = calendar.get(Calendar.DAY_OF_YEAR);

        // Session Index를 설정한다.
        this.sessionIndexManager = new SessionIndexManager();

        // With clustering, the index generator gets the odd flag, and a receiver listening on
        // listen plus a sender toward host, port and partnerBase are started. Without clustering,
        // neither is created and the generator runs alone.
        if (clustering) {
            sessionIndexManager.init(true, odd);
            clusteringSender = new ClusteringSender(host, port, partnerBase);
            clusteringReceiver = new ClusteringReceiver(listen, clusteringSender);
            clusteringReceiver.start();
            clusteringSender.start();
        } else {
            sessionIndexManager.init(false, false);
        }
    }

    /**
     * Stops and drops whichever of sender and receiver exists; a part that is already null is left
     * alone.
     */
    synchronized void reset()
    {
        if (clusteringSender != null) { 
            clusteringSender.destroy();
            clusteringSender = null;
        }
        if (clusteringReceiver != null) {
            clusteringReceiver.destroy();
            clusteringReceiver = null;
        }
    }

    /*
     * 날짜가 바뀐 뒤 새벽 3시 이후에 clear하는 작업.
     */
    void checkDate() {
        calendar.setTimeInMillis(Common.getTime());
        int _year = calendar.get(Calendar.YEAR);
        int _today = calendar.get(Calendar.DAY_OF_YEAR);

        // A new day is acted on only from 03:00. For example, with today = 100, a call at 01:30 on
        // day 101 returns without updating year/today, so a later call at 03:05 still sees the
        // change and clears all three maps. The clear is local only; no sync message is queued.
        if (_year != year || _today != today) { 
            int _hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (_hour < 3) return;
            year = _year;
            today = _today;
            synchronized (singleSession) {
                singleSession.clear();
            }
            synchronized (logouts) {
                logouts.clear();
            }
            synchronized (tokens) {
                tokens.clear();  
            }
        }
    }
    /*
     * 로그인된 User의 session 정보를 가져옴
     */
    SessionInfo getSession(SSOUser ssoUser) {
        SessionInfo sinfo;
        synchronized (singleSession) {
            sinfo = (SessionInfo)singleSession.get(ssoUser);
        }
        return sinfo;
    }
    /*
     * Session Index로 SSO token을 가져옴
     */
    TmaxSSOToken getToken(String sessionIndex) {
        TmaxSSOToken token;
        synchronized (tokens) {
            token = (TmaxSSOToken)tokens.get(sessionIndex);
        }
        return token;
    }

    /*
     * syncMsgs Queue에 저장, 사이즈가 100을 넘거나 또는 syncNow=true이면 sync작업.
     */
    private void registSyncMsg(List syncMsgs, SyncMsg msg)
    {
        registSyncMsg(syncMsgs, msg, false);
    }
    /**
     * Without clustering the message is dropped, so the list stays empty and flushSyncMsg has
     * nothing to send. Otherwise the list is sent once it holds more than 100 messages (the 101st
     * add triggers it), or at once when syncNow is true.
     */
    private void registSyncMsg(List syncMsgs, SyncMsg msg, boolean syncNow)
    {
        // clustering이 아니면 sync msg를 만들어야 할 필요가 없음.
        if (!SSOServerConf.clustering) {
            return;
        }
        syncMsgs.add(msg);
        int size = syncMsgs.size();
        ServerCommon.debug(Common.format(1000001, new Object[]{String.valueOf(size)}));
        if (size > 100 || syncNow) {
            flushSyncMsg(syncMsgs);
        }
    }

    /*
     * 입력된 msg를 partner로 전송
     */
    void flushSyncMsg(List syncMsgs) {
        // clustering이 아니면 전송할 필요가 없음.
        if (!SSOServerConf.clustering) {
            return;
        }
        int size = syncMsgs.size();
        if (size == 0) {
            return;
        }
        ServerCommon.debug(Common.format(1000002, null));
        ServerCommon.debug(Common.format(1000003, new Object[]{String.valueOf(size)}));

        try {
            // The whole list is written as one serialized object. The partner's sync(byte[]) casts
            // what it reads to ArrayList, so lists passed here must be ArrayLists.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(syncMsgs);
            oos.flush();
            byte out[] = bao.toByteArray();
            bao.close();
            boolean rs;  
            // Sends are serialized on the sender object, so concurrent flushes from different
            // request threads do not interleave their bytes.
            synchronized (clusteringSender) {
                rs = clusteringSender.send(out);
            }
            // On success the caller's list is emptied, so the same messages are not resent. On
            // failure they stay and go out with the next flush (e.g. 3 unsent plus 1 new are sent
            // as 4), until a failed batch holds more than 10000 messages and is discarded.
            if (rs) {
                syncMsgs.clear();
            } else {
                // 전송에 실패한 데이터를 계속 유지하면, 해당 기능 못 씀.
                // -> 그렇다고 데이터를 날려버리는 것은 위험.
                // -> 1만건이 넘으면 그 때 데이터 날려버림.
                if (size > 10000) {
                    ServerCommon.debug(Common.format(1000004, null));
                    syncMsgs.clear();
                }
            }
        } catch (IOException ex) {
            // Serialization errors are only logged; the list is left as it was.
            ServerCommon.fatal(Common.format(1000000, new Object[]{Common.toString(ex)}));
        }
    }
    /**
     * Any failure while reading or applying, including an unknown class or a bad cast, is caught
     * and logged, so no exception reaches the caller.
     */
    void sync(byte[] data) throws IOException, ServletException {
        try {
            ByteArrayInputStream b = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(b);
            ArrayList list = (ArrayList)ois.readObject();
            ois.close();
            ServerCommon.debug(Common.format(1000005, null));
            sync(list);
            ServerCommon.debug(Common.format(1000006, null));
        } catch (Throwable ex) {
            ServerCommon.fatal(Common.format(1000000, new Object[]{Common.toString(ex)}));
        }
    }
    /*
     * 파라미터로 넘어온 msgs만큼 for문을 돌면서 처리
     */
    private void sync(List msgs) {
        ServerCommon.debug(Common.format(1000007, new Object[]{String.valueOf(msgs.size())}));

        for (Iterator itr = msgs.iterator(); itr.hasNext();) {
            SyncMsg msg = (SyncMsg)itr.next();
            // Dispatch is by uid, then by syncType. A message whose required key or value is null,
            // or whose syncType does not fit its uid, is skipped silently. Only TOKEN has an
            // update case.
            switch (msg.uid) {
            case TOKEN:
                if (msg.syncType ==  SYNC_REGIST && msg.key != null && msg.value != null) {
                    registTokenSync((String)msg.key, (TmaxSSOToken)msg.value);
                } else if (msg.syncType ==  SYNC_REMOVE && msg.key != null) {
                    unregistTokenSync((String)msg.key);
                } else if (msg.syncType ==  SYNC_UPDATE && msg.key != null && msg.value != null) {
                    updateTokenSync((String)msg.key, (TmaxSSOToken)msg.value);
                }
                break;
            case SINGLESESSION:
                if (msg.syncType ==  SYNC_REGIST && msg.key != null && msg.value != null) {
                    addSessionSync((SSOUser)msg.key, (SessionInfo)msg.value);
                } else if (msg.syncType ==  SYNC_REMOVE && msg.key != null) {
                    removeSessionSync((SSOUser)msg.key);
                }
                break;
            case LOGOUT:
                if (msg.syncType ==  SYNC_REGIST && msg.key != null && msg.value != null) {
                    addLogoutURLSync((String)msg.key, (Map)msg.value);
                } else if (msg.syncType ==  SYNC_REMOVE && msg.key != null) {
                    removeLogoutURLSync((String)msg.key);
                }
                break;
            case ALL_SYNC:
                ServerCommon.debug("ALL_SYNC 처리를 시작합니다.");
                // ALL_SYNC is a request from the partner; this server answers by sending its whole
                // state back through addAllSync.
                if (msg.syncType ==  ALL_SYNC) {
                    addAllSync();
                }
                break;
            case DUMMY:
                ServerCommon.debug("DUMMY Packet을 받았습니다.");
                break;
            // TODELETE는 현재 사용되지 않고 있음.
            case TODELETE:
            default :
                break;
            }
        }
    }

    /**
     * Sends a single DUMMY message at once, with empty key and value; the receiving side only logs
     * it.
     */
    void addDummy() {
        ServerCommon.debug("dummy 노드를 전송합니다.");
        List syncMsgs = new ArrayList();
        registSyncMsg(syncMsgs, new SyncMsg(DUMMY, DUMMY, "", ""), true);
    }

    /**
     * Asks the partner for its full state. The partner's sync handles the ALL_SYNC message by
     * calling addAllSync, which pushes every token, session and logout table back here.
     */
    void allSync() {
        ServerCommon.debug("전체 Sync를 받기 위한 요청을 보냅니다.");
        List syncMsgs = new ArrayList();
        registSyncMsg(syncMsgs, new SyncMsg(ALL_SYNC, ALL_SYNC, "", ""), true);
    }
    /*
     * 현시점까지의 모든 데이터를 sync작업 할 수 있도록 처리
     */
    private void addAllSync() {
        ServerCommon.debug("상대방 SSO Server로 Sync를 위한 Data를 전송합니다.");
        // Each entry is queued with syncNow true, so after a successful send the list is empty
        // again and every entry travels as its own batch. If sends fail, entries pile up and are
        // retried with the next one, up to the 10000 limit in flushSyncMsg. Each map stays locked
        // while its entries are being sent.
        List syncMsgs = new ArrayList();
        synchronized (tokens) {
            Iterator iter = tokens.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String sessionIndex = (String)entry.getKey();
                TmaxSSOToken token = (TmaxSSOToken)entry.getValue();
                registSyncMsg(syncMsgs, new SyncMsg(TOKEN, SYNC_REGIST, sessionIndex, token), true);
            }
        }
        synchronized (singleSession) {
            Iterator iter = singleSession.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                SSOUser u = (SSOUser)entry.getKey();
                SessionInfo sessionInfo = (SessionInfo)entry.getValue();
                registSyncMsg(syncMsgs, new SyncMsg(SINGLESESSION, SYNC_REGIST, u, sessionInfo), true);
            }
        }
        synchronized (logouts) {
            Iterator iter = logouts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String sessionIndex = (String)entry.getKey();
                Hashtable list = (Hashtable)entry.getValue();
                registSyncMsg(syncMsgs, new SyncMsg(LOGOUT, SYNC_REGIST, sessionIndex, list), true);
            }
        }
    }

    /**
     * Applies a partner's session as it arrives, replacing any session the user had here, without
     * queuing a message.
     */
    private void addSessionSync(SSOUser u, SessionInfo sinfo) {
        synchronized (singleSession) {
            singleSession.put(u, sinfo);
        }
        ServerCommon.debug(Common.format(1000008, new Object[]{String.valueOf(singleSession.size())}));
    }

    /**
     * One SessionInfo per user, so a new login for the same SSOUser overwrites the previous entry.
     * The message is queued without an immediate send; it goes out at the 101st message or when
     * the caller flushes.
     */
    void addSession(SSOUser u,
                                   String sessionIndex,
                                   String sessionId,
                                   long time,
                                   String clientIp,
                                   List syncMsgs) {
        SessionInfo sinfo = new SessionInfo(sessionIndex, sessionId, time, clientIp);
        synchronized (singleSession) {
            singleSession.put(u, sinfo);
        }
        ServerCommon.debug(Common.format(1000008, new Object[]{String.valueOf(singleSession.size())}));
        registSyncMsg(syncMsgs, new SyncMsg(SINGLESESSION, SYNC_REGIST, u, sinfo));
    }

    /*
     * 특정 user의 세션정보 삭제
     */
    private void removeSessionSync(SSOUser u) {
        boolean affected;
        synchronized (singleSession) {
            affected = singleSession.remove(u) != null;
        }
        if (affected) {
            ServerCommon.debug(Common.format(1000009, new Object[]{String.valueOf(singleSession.size())}));
        } else {
            ServerCommon.debug(Common.format(1000010, new Object[]{String.valueOf(singleSession.size())}));
        }
    }

    /**
     * A remove message is queued only if the user had a session, so removing an absent user sends
     * nothing. u must not be null, since its fields are read for the log line.
     */
    void removeSession(SSOUser u, List syncMsgs) {
        boolean affected = false;
        ServerCommon.debug("(SSO Server) SessionContextManager 삭제할 - u.id : " + u.identity + " , idtype : " + u.idType);
        synchronized (singleSession) {
            affected = singleSession.remove(u) != null;
        }
        if (affected) {
            ServerCommon.debug(Common.format(1000009, new Object[]{String.valueOf(singleSession.size())}));
            registSyncMsg(syncMsgs, new SyncMsg(SINGLESESSION, SYNC_REMOVE, u, null));
        } else {
            ServerCommon.debug(Common.format(1000010, new Object[]{String.valueOf(singleSession.size())}));
        }
    }
    /*
     * Session Index와 매칭되는 사용자 정보를 삭제
     */
    void removeSession(String sessionIdx, List syncMsgs) {
        boolean affected = false;
        SSOUser su = null;

        // Does a linear scan over all users for the first SessionInfo whose sessionIndex equals
        // sessionIdx; sessionIdx must not be null. The return right after remove ends the loop
        // before the iterator is used again. It leaves su holding the matched user for the finally
        // block, which queues the message after the map lock is released. When nothing matches, su
        // holds the last user scanned but affected stays false, so nothing is queued.
        try {
            synchronized (singleSession) {
                for (Iterator itr = singleSession.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry me = (Map.Entry)itr.next();
                    su = (SSOUser)me.getKey();
                    SessionInfo si = (SessionInfo)me.getValue();
                    if (sessionIdx.equals(si.sessionIndex)) {
                        singleSession.remove(su);
                        ServerCommon.debug(Common.format(1000009, new Object[]{String.valueOf(singleSession.size())}));
                        affected = true;
                        return;
                    }
                }
            }
            ServerCommon.debug(Common.format(1000010, new Object[]{String.valueOf(singleSession.size())}));
        } finally {
            // 삭제된 경우에만 partner로 sync msg를 등록
            if (affected) {
                registSyncMsg(syncMsgs, new SyncMsg(SINGLESESSION, SYNC_REMOVE, su, null));
            }
        }
    }
    /*
     * 특정 Session Index와 해당하는 Service에 로그아웃 URL정보 저장.
     */
    private void addLogoutURLSync(String sessionIndex, Map urlInfos) {
        Hashtable list;
        synchronized (logouts) {
            list = (Hashtable)logouts.get(sessionIndex);
            if (list == null) {
                list = new Hashtable();
                logouts.put(sessionIndex, list);
            }
        }
        // Partner entries are merged into any existing table for the index rather than replacing
        // it, so a service missing from the message keeps its local URL. putAll runs outside the
        // logouts lock; Hashtable methods lock the table itself.
        list.putAll(urlInfos);
        ServerCommon.debug(Common.format(1000014, new Object[]{String.valueOf(logouts.size())}));
    }

    /**
     * One URL per service per session index: a second call for the same service replaces its
     * URLInfo. The queued message carries the whole table, not just the new entry, and the partner
     * merges it.
     */
    void addLogoutURL(String sessionIndex,
                                     String service,
                                     String url,
                                     String sessionid,
                                     List syncMsgs) {
                                         
        ServerCommon.debug("################# addLogoutURL ##############");  
        ServerCommon.debug("sessionIndex : " + sessionIndex);
        ServerCommon.debug("url : " + url); 
        Hashtable list;
        synchronized (logouts) {
            list = (Hashtable)logouts.get(sessionIndex);
            if (list == null) {
                list = new Hashtable();
                logouts.put(sessionIndex, list);
            }
        }
        list.put(service, new URLInfo(url, sessionid));
        ServerCommon.debug(Common.format(1000014, new Object[]{String.valueOf(logouts.size())}));
        registSyncMsg(syncMsgs, new SyncMsg(LOGOUT, SYNC_REGIST, sessionIndex, list));
    }

    /**
     * Returns whether a table existed; removeLogoutURL uses this to queue a remove only when
     * something was actually removed.
     */
    private boolean removeLogoutURLSync(String sessionIndex) {
        boolean affected;
        synchronized (logouts) {
            affected = logouts.remove(sessionIndex) != null;
        }
        if (affected) {
            ServerCommon.debug(Common.format(1000015, new Object[]{String.valueOf(logouts.size())}));
        }
        return affected;
    }

    void removeLogoutURL(String sessionIndex, List syncMsgs) {
        boolean affected = removeLogoutURLSync(sessionIndex);
        if (affected) {
            registSyncMsg(syncMsgs, new SyncMsg(LOGOUT, SYNC_REMOVE, sessionIndex, null));
        }
    }

    /*
     * Session Index에 등록된 로그아웃 URL 중 host가 같은 것이 있는지 확인
     */
    boolean isLogoutHost(String sessionIndex, String host) {
        Hashtable list;
        synchronized (logouts) {
            list = (Hashtable)logouts.get(sessionIndex);
        }
        // With no table for the index, the enumeration is null and the loop is skipped, giving
        // false. Each URL's host from SSOServer.hostOf is compared case-insensitively, so "HOST"
        // matches a stored "host".
        for (Enumeration e = list == null ? null : list.elements(); e != null && e.hasMoreElements();) {
            if (host.equalsIgnoreCase(SSOServer.hostOf(((URLInfo)e.nextElement()).url))) return true;
        }
        return false;
    }

    /**
     * Removes and returns the table in one step, so only the first caller for an index gets it and
     * later calls return null. The removal is queued for the partner only when a table was there.
     */
    Hashtable getLogoutURL(String sessionIndex, List syncMsgs) {
        Hashtable h;
        synchronized (logouts) {
            h = (Hashtable)logouts.remove(sessionIndex);
        }
        if (h != null) {
            ServerCommon.debug(Common.format(1000015, new Object[]{String.valueOf(logouts.size())}));
            registSyncMsg(syncMsgs, new SyncMsg(LOGOUT, SYNC_REMOVE, sessionIndex, null));
        }
        return h;
    }

    /*
     * 새 Session Index를 발급받아 token을 등록하고 partner로 즉시 sync.
     */
    String registToken(TmaxSSOToken token, List syncMsgs) {

        // The new token is sent at once (syncNow true) rather than waiting for a batch, so the
        // partner can resolve the index as soon as it is issued.
        String sessionIndex = sessionIndexManager.next();
        synchronized (tokens) {
            tokens.put(sessionIndex, token);
        }
        registSyncMsg(syncMsgs, new SyncMsg(TOKEN, SYNC_REGIST, sessionIndex, token), true);
        return sessionIndex;
    }

    /**
     * Stores a partner's token under the index the partner chose, overwriting any local token with
     * the same index; no message is queued.
     */
    private String registTokenSync(String sessionIndex, TmaxSSOToken token) {

        ServerCommon.debug("(registTokenSync) Sync 등록할 sessionIndex : " + sessionIndex);

        synchronized (tokens) {
            tokens.put(sessionIndex, token);
        }
        ServerCommon.debug(Common.format(1000076, new Object[]{String.valueOf(tokens.size())}));
        return sessionIndex;
    }

    /**
     * The removal is sent at once, but only if a token was there.
     */
    void unregistToken(String sessionIndex, List syncMsgs) {
        boolean affected = unregistTokenSync(sessionIndex);
        if (affected) {
            registSyncMsg(syncMsgs, new SyncMsg(TOKEN, SYNC_REMOVE, sessionIndex, null), true);
        }
    }

    private boolean unregistTokenSync(String sessionIndex) {
        boolean affected;
        synchronized (tokens) {
            affected = tokens.remove(sessionIndex) != null;
        }
        if (affected) {
            ServerCommon.debug(Common.format(1000077, new Object[]{String.valueOf(tokens.size())}));
        }
        return affected;
    }

    /**
     * The partner is told only when a token already existed, even though updateTokenSync stores
     * the token either way.
     */
    void updateToken(String sessionIndex, TmaxSSOToken token, List syncMsgs) {
        boolean affected = updateTokenSync(sessionIndex, token);
        if (affected) {
            registSyncMsg(syncMsgs, new SyncMsg(TOKEN, SYNC_UPDATE, sessionIndex, token), true);
        }
    }
    /**
     * Remove then put under one lock. The put always happens, and the result reports whether an
     * old token was replaced.
     */
    private boolean updateTokenSync(String sessionIndex, TmaxSSOToken token) {
        boolean affected;
        synchronized (tokens) {
            affected = tokens.remove(sessionIndex) != null;
            tokens.put(sessionIndex, token);
        }
        return affected;
    }

    /**
     * Returns null for null or empty input. The output is the hex of three len-byte blocks, len =
     * sessionIndexLength + 6: random bytes with the index bytes added (wrapping mod 256), a second
     * random block (seed), and seed XOR random. For sessionIndexLength 10 that is 3 × 16 = 48
     * bytes, or 96 hex characters. Index bytes use the platform default charset and must fit in
     * len bytes; positions past the index stay plain random.
     */
    static String encodeSessionIndex(String sessionIndex) {
        if (sessionIndex != null && !sessionIndex.equals("")) {
                
          int len = SSOServerConf.sessionIndexLength+6;

          byte[] bytesSessionIndex = sessionIndex.getBytes();
                                                
          byte[] bytesRandom = new byte[len];
          SecureRandom sr = new SecureRandom();
          sr.nextBytes(bytesRandom);        // bytesRandom : checksum encode 값1
                                                              
          byte[] bytesSeed = new byte[len];
          sr.nextBytes(bytesSeed);          // bytesSeed : checksum encode 값2
                                                                    
          byte[] bytesCheckSum = new byte[len];
          for (int i=0; i<len; i++){
               bytesCheckSum[i] = (byte) (bytesSeed[i]^bytesRandom[i]);
          }                                                                
                                                           
          // Worked byte: random 0x10 plus index 0x31 gives 0x41. With seed 0x22 the checksum is
          // 0x32, and decoding gives 0x22 XOR 0x32 = 0x10, then 0x41 - 0x10 = 0x31.
          for (int i=0; i<bytesSessionIndex.length; i++){
               bytesRandom[i]+=bytesSessionIndex[i];                 
          }                                                                
                                                               
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          try {
               baos.write(bytesRandom);                                
               baos.write(bytesSeed);
               baos.write(bytesCheckSum);
          } catch (IOException ex) {    
               ex.printStackTrace();     
          }                              

          return Hex.encode(baos.toByteArray());
        }
        return null;
    }

    /**
     * Reverses encodeSessionIndex. It returns null for null, empty or undecodable hex, or for
     * fewer than 3 × len bytes; bytes past 3 × len are ignored.
     */
    static String  decodeSessionIndex(String encodeSessionIndex) {
        if (encodeSessionIndex != null && !encodeSessionIndex.equals("")) {
          int i=0, j=0;
          int len = SSOServerConf.sessionIndexLength+6;
            
          byte[]    encode = Hex.decode(encodeSessionIndex);
            
          if (encode == null || encode.length < len*3) {
               ServerCommon.debug("encoded SessionIndex : null");
               return null;
          }
                                                               
          // bytesCheckSum : encode의 마지막 부분.
          // bytesSeed     : encode의 그 다음 부분.
          // bytesRandom   : encode의 맨 앞 부분.
          byte[] bytesSeed = new byte[len];
          byte[] bytesCheckSum = new byte[len];                                      
          byte[] bytesRandom = new byte[len];
                                                                                 
          // Splits the bytes into the three len-byte blocks, in the order encodeSessionIndex wrote
          // them.
          for (i=0;i<len;i++)    bytesRandom[i] = encode[i];      
          i=0;                                                                   
          for (j=len;j<len*2;j++){                                                   
               bytesSeed[i] = encode[j];              
               i++;                                          
          }
    i=0;
          for (j=len*2;j<len*3;j++){
               bytesCheckSum[i] = encode[j];
               i++;
          }
          
          // bytesCheckSum과 bytesSeed를 XOR하면 encode시의 random 값이 복원됨.
          byte[] retCheckSum = new byte[len];
          for(i=0;i<len;i++){
               retCheckSum[i] = (byte)(bytesSeed[i]^bytesCheckSum[i]);
          }
          
          // sessionIndex에 담겨진 byte는 bytesRandom에서 retCheckSum을 뺀 값.
          byte[] sessionIndex = new byte[len];
          for (i=0;i<len;i++){
               sessionIndex[i] = (byte)(bytesRandom[i]-retCheckSum[i]);
          }
          
          // session index가 정상적으로 decode 됐다면, 앞에서부터 바이트 값이 차례로 있어야 됨.
          // 만일 session index가 10자리 string이면, 나머지 bytes는 0으로 채워져 있어야 함.
          // 이에 따라, 0이 아닌 byte 수만큼만 sessionIndex String 값으로 추출.
          int count =0 ;
          // Padding positions decode to 0 because they are random minus the same random. count is
          // then used as a prefix length for the string, so a decoded index must contain no 0 byte
          // of its own.
          for (i=0;i<len;i++){
               if (sessionIndex[i]!=0) count++;
               
          }
          return (new String(sessionIndex, 0,count));  

        }
        return null;

    }
    
}
