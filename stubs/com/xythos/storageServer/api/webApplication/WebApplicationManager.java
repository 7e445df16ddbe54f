/* Stand-in for the document engine's web-application module manager, written from its callers in src/main/java. */
package com.xythos.storageServer.api.webApplication;

import com.xythos.common.api.XythosException;
import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class WebApplicationManager
{
  private WebApplicationManager()
  {
  }

  public static boolean moduleExists(String p_name) throws XythosException
  {
    return findWebApplicationModuleByName(p_name) != null;
  }

  /** The module of that name, or null. */
  public static WebApplicationModuleBase findWebApplicationModuleByName(String p_name) throws XythosException
  {
    return ContextImpl.read(null, p_context -> {
      Integer l_id = selectInt(p_context.getBaseDBConnection(),
                               "SELECT MODULE_ID FROM XY_WEB_APPLICATION_MODULES WHERE MODULE_NAME = ?", p_name);
      return l_id == null ? null : new WebApplicationModuleBase(l_id);
    });
  }

  /** Creates a module with its principal and session manager classes, registering each class when new. */
  public static void create(String p_name, boolean p_protected, String p_principalManager, String p_sessionManager,
                            String p_implClassName, Context p_context) throws XythosException
  {
    ContextImpl.write(p_context, p_ctx -> {
      Connection l_con = p_ctx.getBaseDBConnection();
      int l_principalImpl = implID(l_con, "XY_PRINCIPAL_MANAGER_IMPLS", "PRINCIPAL_IMPL", p_principalManager);
      int l_sessionImpl = implID(l_con, "XY_SESSION_MANAGER_IMPLS", "SESSION_IMPL", p_sessionManager);
      try (PreparedStatement l_stmt = l_con.prepareStatement(
             "INSERT INTO XY_WEB_APPLICATION_MODULES (MODULE_ID, MODULE_NAME, PROTECTED, PRINCIPAL_MANAGER, "
             + "SESSION_MANAGER, MODULE_IMPL_CLASS_NAME) VALUES (?, ?, ?, ?, ?, ?)"))
      {
        l_stmt.setInt(1, ContextImpl.nextValue(l_con, "xy_web_application_modules"));
        l_stmt.setString(2, p_name);
        l_stmt.setString(3, p_protected ? "Y" : "N");
        l_stmt.setInt(4, l_principalImpl);
        l_stmt.setInt(5, l_sessionImpl);
        l_stmt.setString(6, p_implClassName);
        l_stmt.executeUpdate();
      }
      return null;
    });
  }

  private static int implID(Connection p_con, String p_table, String p_prefix, String p_className) throws SQLException
  {
    Integer l_id = selectInt(p_con, "SELECT " + p_prefix + "_ID FROM " + p_table + " WHERE " + p_prefix
                             + "_CLASS_NAME = ?", p_className);
    if (l_id == null)
    {
      l_id = ContextImpl.nextValue(p_con, p_table.toLowerCase());
      try (PreparedStatement l_stmt = p_con.prepareStatement(
             "INSERT INTO " + p_table + " (" + p_prefix + "_ID, " + p_prefix + "_CLASS_NAME) VALUES (?, ?)"))
      {
        l_stmt.setInt(1, l_id);
        l_stmt.setString(2, p_className);
        l_stmt.executeUpdate();
      }
    }
    return l_id;
  }

  private static Integer selectInt(Connection p_con, String p_sql, String p_param) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(p_sql))
    {
      l_stmt.setString(1, p_param);
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        return l_rs.next() ? Integer.valueOf(l_rs.getInt(1)) : null;
      }
    }
  }
}
