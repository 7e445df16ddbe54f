/* Stand-in for the document engine's global schema descriptions, written from their callers in src/main/java. */
package com.xythos.installer.databases;

import com.xythos.common.api.Value;
import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.Parameters;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.MSSQLGlobalSchemaInfo;
import com.xythos.storageServer.api.installer.OracleGlobalSchemaInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

/** The global schema; its Oracle (type 1) and SQL Server (type 2) kinds. */
public abstract class GlobalSchema extends DatabaseInfoImpl implements GlobalSchemaInfo
{
  private final Value _defaultVirtualServerName = new Value("default virtual server name");

  GlobalSchema(InstallModel p_model, int p_type)
  {
    super(p_model, p_type);
  }

  public Value getDefaultVirtualServerName()
  {
    return _defaultVirtualServerName;
  }

  protected String getDDLResource()
  {
    return "global.sql";
  }

  /** The default server group's parameters with their defaults, and the default virtual server. */
  protected void seed(Connection p_con) throws SQLException, XythosException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) VALUES ('default', ?, ?)"))
    {
      for (Map.Entry<String, String> l_param : Parameters.getDefaults().entrySet())
      {
        l_stmt.setString(1, l_param.getKey());
        l_stmt.setString(2, l_param.getValue());
        l_stmt.executeUpdate();
      }
    }
    try (PreparedStatement l_stmt = p_con.prepareStatement("INSERT INTO XY_VIRTUAL_SERVERS (ID, NAME) VALUES (1, ?)"))
    {
      l_stmt.setString(1, _defaultVirtualServerName.getValue());
      l_stmt.executeUpdate();
    }
  }

  public String toString()
  {
    return "global schema";
  }

  public static class Oracle extends GlobalSchema implements OracleGlobalSchemaInfo
  {
    public Oracle(InstallModel p_model)
    {
      super(p_model, 1);
    }
  }

  public static class Mssql extends GlobalSchema implements MSSQLGlobalSchemaInfo
  {
    public Mssql(InstallModel p_model)
    {
      super(p_model, 2);
    }
  }
}
