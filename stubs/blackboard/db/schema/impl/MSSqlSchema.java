/* Stand-in for the host platform's SQL Server schema helpers, written from its callers in src/main/java. */
package blackboard.db.schema.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.PreparedStatement;

public final class MSSqlSchema
{
  private MSSqlSchema()
  {
  }

  /** T-SQL that ends every session of the login. */
  public static String getKillUserProcessesSQL(String p_login)
  {
    return "DECLARE @kill NVARCHAR(4000) = ''; SELECT @kill = @kill + 'KILL ' + CONVERT(VARCHAR(10), spid) + ';' "
           + "FROM master..sysprocesses WHERE loginame = '" + p_login.replace("'", "''") + "'; EXEC (@kill)";
  }

  public static void enableSnapshotIsolation(Connection p_con, String p_database) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement("ALTER DATABASE " + p_database
                                                          + " SET ALLOW_SNAPSHOT_ISOLATION ON"))
    {
      l_stmt.execute();
    }
  }
}
