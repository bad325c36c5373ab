package com.renmeno.eam.sso.server;

import com.renmeno.eam.SessionIndex;

/**
 * The SessionIndex is static, so every instance shares it and each init replaces it.
 */
public class SessionIndexManager {
	 
	private static SessionIndex sessionIndex;
	
	private boolean odd = false; // 입력받은 partner 정보가 odd number를 가지고 있으면 true
	private boolean clustering = false; // Clustering 여부
	
    /*
     *
     * Server ID로 Session Index 생성 툴 생성
     * 
     * @param boolean clustering - Clustering 여부
     * @param boolean odd - partner 정보가 odd number를 가지고 있는지 여부 
     *
     */
    public void init(boolean clustering, boolean odd) {

    	this.clustering = clustering;
    	this.odd = odd;

        sessionIndex = new SessionIndex(SSOServer.getServerId());
        
        // Clustering 환경에서 odd인 경우만 초기값을 -1로 설정.
        //
        // 만일 SSO Server가 한 개인 경우는 관련이 없다.
        if (clustering && this.odd && sessionIndex.getSessionIndex() == 0) {
        	sessionIndex.setSessionIndex(-1);
        }
      
    }

    
    /**
    *
    * 다음 Session Index를 생성하여 encoding된 문자열로 반환
    * 
    * @return String - 다음 값
    */
    public synchronized String next() {
    	sessionIndex.next(clustering);
    	
    	return sessionIndex.encoding();
    }
              
}
