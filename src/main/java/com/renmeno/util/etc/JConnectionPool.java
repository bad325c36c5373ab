package com.renmeno.util.etc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 데이터 근원(Data Source)에 대한 JDBC Connection Pool이다.
 *  <i>  java.sql.Connection 객체들을 Pooling하여 getConnection/releaseConnection을 지원한다.</i>
 * 
 */
public class JConnectionPool {
	private int POOL_SIZE;
	private int MAX_SIZE;
	private JDataSource dataSource;
	private ArrayList cons = new ArrayList();
	private boolean isDestroyed;
	private int activeCount;
	
	/**
	 * Opens POOL_SIZE connections eagerly; an SQLException here closes those already opened and aborts
	 * construction.
	 */
	private void init() throws SQLException{
		
		try {
			for(int i=0;i<POOL_SIZE;++i)
			{
				cons.add(dataSource.getConnection());
			}
		} catch(SQLException ex) {
			destroy();
			throw ex;
		}
	}
	
	public JDataSource getDataSource() {
		return dataSource;
	}
	
	/**
	* failover를 위해 JConnection을 Close하고 다시 Connection을 생성한다.
	* 
	* @param con DataBase와 Connection이 끊겨진 java.sql.Connection 객체
	* @return java.sql.Connection 객체
	*/
	public Connection reconnect(Connection con)
	{
		if(con != null)
		{
			synchronized(cons) {
				activeCount--;
				if(activeCount<0) activeCount=0;
			}
			try {
				con.close();
			}
			catch(SQLException ex){}
		}	
		return getConnection();
	}

	/**
	 * JconnectionPool 객체 생성된 모든 java.sql.Connection을 Close한다.
	 */
	public void destroy() {
		synchronized(cons){
			Iterator itr = cons.iterator();
			while(itr.hasNext()) {
				Connection con = (Connection)itr.next();
				try {
					if(con != null) con.close();
				}
				catch(SQLException ex){}
			}
			cons.clear();
			isDestroyed = true;
		}	
		dataSource = null;
	}
	
	/**
	 * Database에 대한 java.sql.Conncetion을 하나 얻는다.
	 * @return java.sql.Conncetion 객체
	 */	
	public Connection getConnection(){
		if(isDestroyed) return null;
		for(int i=0;i<20;++i)
		{
			Connection c = _getConnection();
			if(c != null) return c;
			try {
				Thread.currentThread().sleep(100);
			}catch(InterruptedException ex){}
		}	
		return null;
	}

	Connection _getConnection(){
		
		synchronized(cons) {
			// activeCount counts connections currently lent out, pooled or newly opened, and is
			// capped by MAX_SIZE; a slot is taken under the lock before a connection is opened.
			if(activeCount >= MAX_SIZE) {
				return null;
			}
			activeCount++;
		}
		Connection c=null;
		try {
			synchronized(cons) { 	
				if(cons.size()>0) {
					c = (Connection)cons.remove(0);
					// A closed pooled connection is discarded, and a new one is opened in its
					// place below.
					if(c.isClosed()){
						try {
							c.close();
						} catch (SQLException ex1) {}
						c=null;
					}	
				}
			}	
			
			if(c ==null) {
				c = dataSource.getConnection();
			} 
			
			return c;
				
		} catch (Exception ex) {
			System.out.print("[TMAXEAM]");
			ex.printStackTrace();
			c = null;
			return null;
		} finally {
			// the slot goes back when no connection is lent
			if(c == null) synchronized(cons) { activeCount--; }
		}	
	}		

	/**
	 * JConnectionPool 객체로 부터 빌린 java.sql.Connection을 반환한다.
	 * @param con  JConnectionPool을 통해서 얻어진 java.sql.Connection
	 */	
	public void releaseConnection(Connection con) {
		if(con != null) {
			synchronized(cons){			
				activeCount--;
				if(activeCount < 0) activeCount=0;
				// After destroy, returned connections are closed instead of pooled.
				if(isDestroyed) {
					try {
						con.close();
					} catch (SQLException ex) {}
					return;
				}	
				// Idle connections beyond POOL_SIZE are closed, so only the burst between
				// POOL_SIZE and MAX_SIZE is short-lived.
				if(cons.size() < POOL_SIZE) {
					cons.add(con);					
				} else {				
					try {
						con.close();
					} catch (SQLException ex) {}
				}
			}	
		}	
	}

	/*
	 * @param poolSize  최초로 Connection 객체 생성할 개수
	 * @param maxSize  최대 Connection 개수. poolSize보다 작은수로 설정하면, 자동으로 아래처럼 설정됨
	 * MAX_SIZE = POOL_SIZE + POOL_SIZE/2;
	 */
	public JConnectionPool(JDataSource dataSource, int poolSize, int maxSize) throws SQLException
	{
		this.dataSource = dataSource;
		POOL_SIZE = poolSize;
		// For example poolSize 4 with maxSize -1 gives MAX_SIZE 6.
		if(maxSize < poolSize) MAX_SIZE = POOL_SIZE + POOL_SIZE/2;
		else MAX_SIZE = maxSize;
		init();
	}	
	
	public JConnectionPool(JDataSource dataSource,int poolSize) throws SQLException{
		this(dataSource,poolSize,-1);
	}
}
