/*
 * Hands out JDBC connections by looking up a DataSource in JNDI under a configured name on every
 * acquire, and takes them back by closing them. A lookup or connection failure is printed and
 * yields null instead of an exception, so callers of acquire must check for null before use.
 */
package com.renmeno.eam;

import com.renmeno.tmaxrbac.interfaces.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class TmaxSsoConnectionPool
  implements ConnectionPool
{
  private DataSource ds = null;
  private String dataSourceName;
  
  public TmaxSsoConnectionPool(String dbsource)
  {
    this.dataSourceName = dbsource;
  }
  
  public TmaxSsoConnectionPool()
  {
    this.dataSourceName = "datasource2";
  }
  
  public Connection acquire()
  {
    return getConnection();
  }
  
  public void release(Connection connection)
  {
    // Null is ignored, so the null result of a failed acquire can be passed straight back here.
    if (connection != null) {
      try
      {
        connection.close();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private Connection getConnection()
  {
    Connection con = null;
    try
    {
      // The DataSource is looked up again on each call and stored in ds, replacing the previous
      // one.
      InitialContext ic = new InitialContext();
      this.ds = ((DataSource)ic.lookup(this.dataSourceName));
      con = this.ds.getConnection();
    }
    catch (Exception ex)
    {
      System.out.print("[TMAXEAM]" + 
      
      
        "[FATAL][" + 1200019 + "] " + Common.format(1200019, null));
      ex.printStackTrace();
    }
    return con;
  }
}
