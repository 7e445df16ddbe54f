/* Stand-in for the document engine's user SQL helper, written from its callers in src/main/java. */
package com.xythos.security.api.sql;

import com.xythos.common.api.XythosException;
import com.xythos.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** User rows of one kind of schema: the global schema (XY_) or a docstore (XYF_). */
public class UserBaseSql
{
  private final String _tablePrefix;

  public UserBaseSql(String p_tablePrefix)
  {
    _tablePrefix = p_tablePrefix;
  }

  /** Deletes the user's row. */
  public void delete(JDBCConnection p_con, int p_internalPrincipalID) throws XythosException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement("DELETE FROM IDG_USERS WHERE PRINCIPAL_ID = ?"))
    {
      l_stmt.setInt(1, p_internalPrincipalID);
      l_stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      throw new XythosException(e.getMessage(), e);
    }
  }

  /** Removes the principal's lookup and aliases, so its id no longer resolves. */
  public void invalidateInternalLookup(JDBCConnection p_con, String p_principalID) throws XythosException
  {
    for (String l_table : new String[] {"PRINCIPAL_LOOKUP_ALIASES", "PRINCIPAL_LOOKUPS"})
    {
      try (PreparedStatement l_stmt = p_con.prepareStatement(
             "DELETE FROM " + _tablePrefix + l_table + " WHERE PRINCIPAL_ID = ?"))
      {
        l_stmt.setString(1, p_principalID);
        l_stmt.executeUpdate();
      }
      catch (SQLException e)
      {
        throw new XythosException(e.getMessage(), e);
      }
    }
  }
}
