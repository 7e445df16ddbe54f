/* Stand-in for the host platform's database utilities, written from its callers in src/main/java. */
package blackboard.db;

import java.sql.Connection;
import java.sql.SQLException;

public final class DbUtil
{
  private DbUtil()
  {
  }

  /** True when the connection's server reports SQL Server 2005 (version 9). */
  public static boolean isSQLServer2005(Connection p_con) throws SQLException
  {
    return p_con.getMetaData().getDatabaseProductVersion().startsWith("9.");
  }

  /** True when the connection's server reports SQL Server 2008 (version 10). */
  public static boolean isSQLServer2008(Connection p_con) throws SQLException
  {
    return p_con.getMetaData().getDatabaseProductVersion().startsWith("10.");
  }
}
