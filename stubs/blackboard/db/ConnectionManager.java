/* Stand-in for the host platform's connection manager, written from its callers in src/main/java. */
package blackboard.db;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.PlatformUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the platform's schema, on the database server that the bbconfig.database.* keys
 * name (SQL Server on Windows, else Oracle), as the user bbconfig.database.identifier.
 */
public class ConnectionManager
{
  ConnectionManager()
  {
  }

  public Connection getConnection() throws ConnectionNotAvailableException
  {
    ConfigurationService l_config = ConfigurationServiceFactory.getInstance();
    String l_host = l_config.getBbProperty("bbconfig.database.server.fullhostname");
    String l_port = l_config.getBbProperty("bbconfig.database.server.portnumber");
    String l_identifier = l_config.getBbProperty("bbconfig.database.identifier");
    try
    {
      String l_url;
      if (PlatformUtil.osIsWindows())
      {
        Class.forName("com.inet.tds.TdsDriver");
        l_url = "jdbc:inetdae7:" + l_host + ":" + l_port + "?database=" + l_identifier;
      }
      else
      {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        l_url = "jdbc:oracle:thin:@" + l_host + ":" + l_port + ":"
                + l_config.getBbProperty("bbconfig.database.server.instancename");
      }
      return DriverManager.getConnection(l_url, l_identifier,
                                         l_config.getBbProperty("bbconfig.database.server.password", ""));
    }
    catch (SQLException | ClassNotFoundException e)
    {
      throw new ConnectionNotAvailableException("No connection to the platform database: " + e.getMessage(), e);
    }
  }

  public void releaseConnection(Connection p_con)
  {
    try
    {
      if (p_con != null)
      {
        p_con.close();
      }
    }
    catch (SQLException e)
    {
      // The connection is closed already.
    }
  }
}
