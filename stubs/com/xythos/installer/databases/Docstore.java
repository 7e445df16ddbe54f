/* Stand-in for the document engine's docstore descriptions, written from their callers in src/main/java. */
package com.xythos.installer.databases;

import com.xythos.common.api.Value;
import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.installer.MSSQLDocstoreInfo;
import com.xythos.storageServer.api.installer.OracleDocstoreInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/** A document store schema; its Oracle (type 1) and SQL Server (type 2) kinds. Its id is its name. */
public abstract class Docstore extends DatabaseInfoImpl implements DocstoreSchemaInfoInternal
{
  private final Value _name = new Value("docstore name");

  Docstore(InstallModel p_model, int p_type)
  {
    super(p_model, p_type);
  }

  public Value getDocstoreName()
  {
    return _name;
  }

  public Value getDocstoreId()
  {
    return _name;
  }

  public GlobalSchemaInfo getGlobalSchemaInfo()
  {
    try
    {
      return getInstallModel().getGlobalSchema();
    }
    catch (InstallModelException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  protected String getDDLResource()
  {
    return "docstore.sql";
  }

  /**
   * Records the docstore in the global schema's file systems (storage in the database) and makes it
   * the new users' docstore when none is set yet.
   */
  protected void seed(Connection p_con) throws SQLException, XythosException
  {
    try (Connection l_global = ((DatabaseInfoImpl) getGlobalSchemaInfo()).createConnection())
    {
      try (PreparedStatement l_delete = l_global.prepareStatement("DELETE FROM XY_FILE_SYSTEMS WHERE NAME = ?");
           PreparedStatement l_insert = l_global.prepareStatement(
             "INSERT INTO XY_FILE_SYSTEMS (NAME, JDBC_URL, DB_USERNAME, DB_PASSWORD, STORAGE_LOCATION, "
             + "TEMPORARY_STORAGE_LOCATION) VALUES (?, ?, ?, ?, 0, 0)");
           PreparedStatement l_newUsers = l_global.prepareStatement(
             "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? "
             + "WHERE PARAMETER_NAME = 'Xythos.Security.NewUserDocumentStore' "
             + "AND (PARAMETER_VALUE IS NULL OR PARAMETER_VALUE = '')"))
      {
        l_delete.setString(1, _name.getValue());
        l_delete.executeUpdate();
        l_insert.setString(1, _name.getValue());
        l_insert.setString(2, getJDBCURL());
        l_insert.setString(3, getUsername().getValue());
        l_insert.setString(4, getPassword().get());
        l_insert.executeUpdate();
        l_newUsers.setString(1, _name.getValue());
        l_newUsers.executeUpdate();
      }
      l_global.commit();
    }
  }

  public String toString()
  {
    return "docstore " + _name.get();
  }

  public static class Oracle extends Docstore implements OracleDocstoreInfo
  {
    public Oracle(InstallModel p_model)
    {
      super(p_model, 1);
    }
  }

  public static class Mssql extends Docstore implements MSSQLDocstoreInfo
  {
    public Mssql(InstallModel p_model)
    {
      super(p_model, 2);
    }
  }
}
