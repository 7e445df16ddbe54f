/* Stand-in for the document engine's manager cache, written from its callers in src/main/java. */
package com.xythos.security;

import com.xythos.common.api.XythosException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class ManagerCache
{
  private ManagerCache()
  {
  }

  /** The id the principal manager class is registered under, or -1. */
  public static int getPrincipalImplID(String p_className) throws XythosException
  {
    return ContextImpl.read(null, p_context -> {
      try (PreparedStatement l_stmt = p_context.getBaseDBConnection().prepareStatement(
             "SELECT PRINCIPAL_IMPL_ID FROM XY_PRINCIPAL_MANAGER_IMPLS WHERE PRINCIPAL_IMPL_CLASS_NAME = ?"))
      {
        l_stmt.setString(1, p_className);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          return l_rs.next() ? l_rs.getInt(1) : -1;
        }
      }
    });
  }
}
