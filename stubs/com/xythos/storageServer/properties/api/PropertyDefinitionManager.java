/* Stand-in for the document engine's property definition manager, written from its callers in src/main/java. */
package com.xythos.storageServer.properties.api;

import com.xythos.common.api.XythosException;
import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Property definitions in XY_PROPERTY_DEFINITIONS, by namespace (XY_NAMESPACES). */
public final class PropertyDefinitionManager
{
  private PropertyDefinitionManager()
  {
  }

  /**
   * The definitions of the namespace whose names match the pattern ('*' matches any text).
   *
   * @param p_includeHidden part of the engine's search; every definition here is visible
   * @param p_includeReadOnly part of the engine's search; every definition here is writable
   */
  public static PropertyDefinition[] searchForPropertyDefinitions(String p_namePattern, String p_namespace,
                                                                  boolean p_includeHidden, boolean p_includeReadOnly,
                                                                  Context p_context) throws XythosException
  {
    return ContextImpl.read(p_context, p_ctx -> {
      List<PropertyDefinition> l_found = new ArrayList<PropertyDefinition>();
      try (PreparedStatement l_stmt = p_ctx.getBaseDBConnection().prepareStatement(
             "SELECT XPD.PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS XPD, XY_NAMESPACES XN "
             + "WHERE XPD.NAMESPACE_ID = XN.NAMESPACE_ID AND XN.NAMESPACE_NAME = ? AND XPD.PROPERTY_NAME LIKE ?"))
      {
        l_stmt.setString(1, p_namespace);
        l_stmt.setString(2, p_namePattern.replace('*', '%'));
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          while (l_rs.next())
          {
            l_found.add(new PropertyDefinition(p_namespace, l_rs.getString(1)));
          }
        }
      }
      return l_found.toArray(new PropertyDefinition[l_found.size()]);
    });
  }

  /** Creates a definition, and its namespace when new; of the flags, the table keeps case sensitivity and full-text indexing. */
  public static PropertyDefinition createPropertyDefinition(String p_namespace, String p_name, int p_dataType,
                                                            boolean p_readOnly, boolean p_multiValued,
                                                            boolean p_caseSensitive, boolean p_fullTextIndexed,
                                                            boolean p_hidden, boolean p_versioned,
                                                            String p_displayName, Context p_context)
    throws XythosException
  {
    return ContextImpl.write(p_context, p_ctx -> {
      Connection l_con = p_ctx.getBaseDBConnection();
      try (PreparedStatement l_stmt = l_con.prepareStatement(
             "INSERT INTO XY_PROPERTY_DEFINITIONS (ID, NAMESPACE_ID, PROPERTY_NAME, DATATYPE, CASE_SENSITIVE, "
             + "IS_FULL_TEXT_INDEXED) VALUES (?, ?, ?, ?, ?, ?)"))
      {
        int l_namespaceID = namespaceID(l_con, p_namespace);
        l_stmt.setInt(1, ContextImpl.nextValue(l_con, "xy_property_definitions"));
        l_stmt.setInt(2, l_namespaceID);
        l_stmt.setString(3, p_name);
        l_stmt.setInt(4, p_dataType);
        l_stmt.setString(5, p_caseSensitive ? "Y" : "N");
        l_stmt.setString(6, p_fullTextIndexed ? "Y" : "N");
        l_stmt.executeUpdate();
      }
      return new PropertyDefinition(p_namespace, p_name);
    });
  }

  private static int namespaceID(Connection p_con, String p_namespace) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = ?"))
    {
      l_stmt.setString(1, p_namespace);
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        if (l_rs.next())
        {
          return l_rs.getInt(1);
        }
      }
    }
    int l_id = ContextImpl.nextValue(p_con, "xy_namespaces");
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "INSERT INTO XY_NAMESPACES (NAMESPACE_ID, NAMESPACE_NAME) VALUES (?, ?)"))
    {
      l_stmt.setInt(1, l_id);
      l_stmt.setString(2, p_namespace);
      l_stmt.executeUpdate();
    }
    return l_id;
  }
}
