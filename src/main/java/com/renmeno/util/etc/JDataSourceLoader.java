/*
 * Reads the service name and JDBC settings from a ResourceBundle and builds a JDataSource from
 * them. init must run before the getters; until then the name and data source are null and the
 * pool size is 3. The user id and password are passed through SimpleEnker2.decrypt before they
 * reach the data source.
 */
package com.renmeno.util.etc;

import java.util.ResourceBundle;

public class JDataSourceLoader {
	private String name;
	/**
	 * Default of 3 applies only when com.renmeno.jdbc.poolsize is present but empty;
	 * ResourceBundle.getString throws MissingResourceException for an absent key.
	 */
	private int poolsize=3;
	private JDataSource dataSource;
	
	public String getServiceName() {
		return name;
	}	
	
	public int poolSize(){return poolsize;}

	public JDataSource getJDataSource() { return dataSource; }

	/**
	 * Any missing key makes getString throw, and empty required values raise an Exception. Either
	 * way init stops before the data source is assigned.
	 */
	public void init(ResourceBundle pr) throws Exception {
		name = pr.getString("service.name");
		String driver = pr.getString("com.renmeno.jdbc.driver");
		String url    = pr.getString("com.renmeno.jdbc.url");
		String id     = pr.getString("com.renmeno.jdbc.userid");
		String pass   = pr.getString("com.renmeno.jdbc.passwd");
		String pool  = pr.getString("com.renmeno.jdbc.poolsize");

		if(driver == null || driver.length()==0) 
			throw new Exception("com.renmeno.jdbc.driver not specified");
	
		if(url == null || url.length()==0) 
			throw new Exception("com.renmeno.jdbc.url not specified");
		
		if(id == null || id.length()==0) 
			throw new Exception("com.renmeno.jdbc.userid not specified");
		else id = SimpleEnker2.decrypt(id);		

		if(pass == null || pass.length()==0) 
			throw new Exception("com.renmeno.jdbc.passwd not specified");
		else pass = SimpleEnker2.decrypt(pass);	
		
		// A non-numeric pool size makes Integer.parseInt throw NumberFormatException out of init,
		// so no data source is created.
		if(pool != null && pool.length() > 0)
			poolsize = Integer.parseInt(pool);
		dataSource = new JDataSource(driver,url,id,pass);		
	}
}
