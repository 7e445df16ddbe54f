/* Stand-in for the document engine's plug-in instance manager, written from its callers in src/main/java. */
package com.xythos.security;

import com.xythos.common.api.XythosException;
import com.xythos.security.api.PrincipalManagerBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public final class InstanceManager
{
  private InstanceManager()
  {
  }

  /** An instance of the principal manager class registered under the id, or null when none is. */
  public static PrincipalManagerBase getPrincipalManagerInstance(int p_implID)
  {
    try
    {
      String l_className = ContextImpl.read(null, p_context -> {
        try (PreparedStatement l_stmt = p_context.getBaseDBConnection().prepareStatement(
               "SELECT PRINCIPAL_IMPL_CLASS_NAME FROM XY_PRINCIPAL_MANAGER_IMPLS WHERE PRINCIPAL_IMPL_ID = ?"))
        {
          l_stmt.setInt(1, p_implID);
          try (ResultSet l_rs = l_stmt.executeQuery())
          {
            return l_rs.next() ? l_rs.getString(1) : null;
          }
        }
      });
      if (l_className == null)
      {
        return null;
      }
      return (PrincipalManagerBase) Class.forName(l_className).getDeclaredConstructor().newInstance();
    }
    catch (XythosException | ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot load principal manager " + p_implID + ": " + e.getMessage(), e);
    }
  }
}
