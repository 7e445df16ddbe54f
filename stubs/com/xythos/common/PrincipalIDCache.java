/* Stand-in for the document engine's principal id cache, written from its callers in src/main/java. */
package com.xythos.common;

import com.xythos.common.api.XythosException;
import com.xythos.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class PrincipalIDCache
{
  private PrincipalIDCache()
  {
  }

  /**
   * The internal id of a principal in a pool ("XYTHOS_POOL" for the global schema, else a docstore
   * name), or -1 when it has none; none is created.
   */
  public static int getInternalPrincipalIDNoCreate(String p_pool, String p_principalID, JDBCConnection p_con)
    throws XythosException
  {
    String l_table = "XYTHOS_POOL".equals(p_pool) ? "XY_PRINCIPAL_LOOKUPS" : "XYF_PRINCIPAL_LOOKUPS";
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "SELECT INTERNAL_PRINCIPAL_ID FROM " + l_table + " WHERE PRINCIPAL_ID = ?"))
    {
      l_stmt.setString(1, p_principalID);
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        return l_rs.next() ? l_rs.getInt(1) : -1;
      }
    }
    catch (SQLException e)
    {
      throw new XythosException(e.getMessage(), e);
    }
  }
}
