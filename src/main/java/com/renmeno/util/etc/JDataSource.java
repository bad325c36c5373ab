package com.renmeno.util.etc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Data Source에 대한 JDBC 연결을 위한 DataSource 객체
 */
public class JDataSource {
	
	private Class jdbcClass;
	
	/**
	 * Data Source에 대한 JDBC 연결 URL (예:
	 * jdbc:weblogic:pool:Oracle8177)
	 */
	public String jdbcURL;
	
	/**
	 * Data Source에 접속하기 위한 사용자 ID
	 */
	public String userid;
	
	/**
	 * Data Source에 접속하기 위한 사용자 암호
	 */
	public String password;
	
	/**제공된 값들로 이 클래스의 새로운 인스턴스를 초기화하도록 생성자를 정의한다.
	 * @param jdbcClass Data Source에 대한 JDBC 드라이버 클래스 이름
	 * @param jdbcURL Data Source에 대한 JDBC 연결 URL
	 * @param userid Data Source에 접속하기 위한 사용자 ID
	 * @param password Data Source에 접속하기 위한 사용자 암호
	 */	
	public JDataSource(String jdbcClass, String jdbcURL,String userid, String password) 
	{
		try {
			// A missing driver only logs; jdbcClass stays null and getConnection then returns null
			// instead of throwing.
			this.jdbcClass = Class.forName(jdbcClass);
		} catch (ClassNotFoundException ex) {
			System.out.print("[TMAXEAM]");
			ex.printStackTrace();
		}
		
		this.jdbcURL = jdbcURL;
		this.userid = userid;
		this.password = password;
	}

	/**Data Source에 대한 connection 객체 리턴하다.
	 * @return Data Source에 대한 connection 객체
	 */
	public Connection getConnection() throws SQLException{
		// Null here makes the pool treat the source as unavailable, and its init fills the pool
		// with nulls.
		if(jdbcClass == null) return null;
		
		// Every call opens a new physical connection; pooling is done by JConnectionPool.
		return DriverManager.getConnection(jdbcURL,userid,password);
	}

}
