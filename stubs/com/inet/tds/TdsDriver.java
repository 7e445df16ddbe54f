/* Stand-in for the SQL Server JDBC driver, on H2 (see standin.DbServer). */
package com.inet.tds;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import standin.DbServer;
import standin.ServerDriver;

/**
 * Stand-in for the SQL Server JDBC driver: hands each connection on to the H2 database standing in
 * for the SQL Server (see standin.DbServer). jdbc:inetdae7:host[\instance]:port?database=X names
 * one server by host, instance and port; database X is an H2 schema and the connection's default
 * schema ("master" sees the whole database). Passwords are not checked.
 */
public class TdsDriver extends ServerDriver
{
  private static final String PREFIX = "jdbc:inetdae7:";

  static
  {
    try
    {
      DriverManager.registerDriver(new TdsDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String p_url, Properties p_info) throws SQLException
  {
    if (!acceptsURL(p_url))
    {
      return null;
    }
    String l_rest = p_url.substring(PREFIX.length());
    int l_query = l_rest.indexOf('?');
    String l_server = "mssql_" + (l_query < 0 ? l_rest : l_rest.substring(0, l_query)).replaceAll("[^A-Za-z0-9]+", "_");
    String l_database = null;
    if (l_query >= 0)
    {
      for (String l_pair : l_rest.substring(l_query + 1).split("&"))
      {
        if (l_pair.startsWith("database="))
        {
          l_database = l_pair.substring("database=".length());
        }
      }
    }
    boolean l_master = l_database == null || l_database.isEmpty() || l_database.equalsIgnoreCase("master");
    return DbServer.connect(l_server, "MSSQLServer", l_master ? null : l_database, true);
  }

  public boolean acceptsURL(String p_url)
  {
    return p_url != null && p_url.startsWith(PREFIX);
  }
}
