package com.renmeno.eam.sso.server;

import java.io.Serializable;

/*
 * Cluster 동기화용 메세지 객체
 */
public class SyncMsg implements Serializable {

    /**
     * Integer codes must match the constants in SessionContextManager. Lists of these are written
     * with ObjectOutputStream, so key and value must be serializable as well.
     */
    public int uid;// 0 ~ 5 : 0: TOKEN, 1: SINGLESESSION, 2: TODELETE, 3: LOGOUT, 4: ALL_SYNC, 5: DUMMY
    public Object key;
    public Object value;
    public int syncType;// 0: delete, 1: insert, 2:update

    /*
     * @param _uid - 0 ~ 5 : 0: TOKEN, 1: SINGLESESSION, 2: TODELETE, 3: LOGOUT, 4: ALL_SYNC, 5: DUMMY
     * @param _syncType - 0 : delete, 1 : insert, 2 : update
     */
    public SyncMsg(int _uid, int _syncType, Object _key, Object _value) {
        uid = _uid;
        syncType = _syncType;
        key = _key;
        value = _value;
    }
    
}
