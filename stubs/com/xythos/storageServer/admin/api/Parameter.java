/* Stand-in for the document engine's parameter, written from its callers in src/main/java. */
package com.xythos.storageServer.admin.api;

import com.xythos.common.api.XythosException;
import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** A parameter of the default server group, in XY_SERVER_GROUP_PARAMETERS of the installed global schema. */
public class Parameter
{
  private final String _name;
  private final String _defaultValue;

  public Parameter(String p_name, String p_defaultValue)
  {
    _name = p_name;
    _defaultValue = p_defaultValue;
  }

  public String getDefaultValue()
  {
    return _defaultValue;
  }

  /** The stored value; the default when none is stored. */
  public String getValue() throws XythosException
  {
    return ContextImpl.read(null, p_context -> {
      try (PreparedStatement l_stmt = p_context.getBaseDBConnection().prepareStatement(
             "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = 'default' AND PARAMETER_NAME = ?"))
      {
        l_stmt.setString(1, _name);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          return l_rs.next() ? l_rs.getString(1) : _defaultValue;
        }
      }
    });
  }

  public void setParameterValue(String p_value, Context p_context) throws XythosException
  {
    ContextImpl.write(p_context, p_ctx -> {
      try (PreparedStatement l_update = p_ctx.getBaseDBConnection().prepareStatement(
             "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE GROUP_NAME = 'default' AND PARAMETER_NAME = ?"))
      {
        l_update.setString(1, p_value);
        l_update.setString(2, _name);
        if (l_update.executeUpdate() == 0)
        {
          try (PreparedStatement l_insert = p_ctx.getBaseDBConnection().prepareStatement(
                 "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) VALUES ('default', ?, ?)"))
          {
            l_insert.setString(1, _name);
            l_insert.setString(2, p_value);
            l_insert.executeUpdate();
          }
        }
      }
      return null;
    });
  }
}
