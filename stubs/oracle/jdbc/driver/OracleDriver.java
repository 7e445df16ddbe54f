/* Stand-in for the Oracle JDBC driver, on H2 (see standin.DbServer). */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import standin.DbServer;
import standin.ServerDriver;

/**
 * Stand-in for the Oracle JDBC driver: hands each connection on to the H2 database standing in
 * for the Oracle server (see standin.DbServer). jdbc:oracle:thin:@host:port:sid and
 * jdbc:oracle:oci:@tns each name one server. The user "system" sees the whole database; any other
 * user is an H2 schema, which must exist and becomes the default schema. Passwords are not checked.
 */
public class OracleDriver extends ServerDriver
{
  private static final String PREFIX = "jdbc:oracle:";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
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
    String l_server = "oracle_" + p_url.substring(p_url.indexOf('@') + 1).replaceAll("[^A-Za-z0-9]+", "_");
    String l_user = p_info.getProperty("user");
    // A null user opens the whole database here; the Oracle driver would refuse a logon without a
    // user.
    boolean l_system = l_user == null || l_user.equalsIgnoreCase("system");
    return DbServer.connect(l_server, "Oracle", l_system ? null : l_user, false);
  }

  public boolean acceptsURL(String p_url)
  {
    return p_url != null && p_url.startsWith(PREFIX) && p_url.indexOf('@') > 0;
  }
}
