/* Stand-in for the document engine's document store administration, written from its callers in src/main/java. */
package com.xythos.storageServer.admin.api;

import com.xythos.common.api.StorageLocation;
import com.xythos.common.api.XythosException;
import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** A docstore as the global schema records it in XY_FILE_SYSTEMS. */
public class DocumentStore
{
  private final String _name;

  private DocumentStore(String p_name)
  {
    _name = p_name;
  }

  /** The docstore of that name, or null. */
  public static DocumentStore findDocumentStoreByDisplayName(String p_name) throws XythosException
  {
    return ContextImpl.read(null, p_context -> {
      try (PreparedStatement l_stmt = p_context.getBaseDBConnection().prepareStatement(
             "SELECT NAME FROM XY_FILE_SYSTEMS WHERE NAME = ?"))
      {
        l_stmt.setString(1, p_name);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          return l_rs.next() ? new DocumentStore(l_rs.getString(1)) : null;
        }
      }
    });
  }

  public void setNewJDBCConnectionURL(String p_url, Context p_context) throws XythosException
  {
    update("JDBC_URL = ?", p_context, p_url);
  }

  public void setNewDBPassword(String p_password, Context p_context) throws XythosException
  {
    update("DB_PASSWORD = ?", p_context, p_password);
  }

  public void setStorageLocations(Context p_context, StorageLocation p_storage, StorageLocation p_temporary)
    throws XythosException
  {
    update("STORAGE_LOCATION = ?, TEMPORARY_STORAGE_LOCATION = ?", p_context, p_storage.getID(), p_temporary.getID());
  }

  public StorageLocation getTemporaryStorageLocation(Context p_context) throws XythosException
  {
    return ContextImpl.read(p_context, p_ctx -> {
      try (PreparedStatement l_stmt = p_ctx.getBaseDBConnection().prepareStatement(
             "SELECT TEMPORARY_STORAGE_LOCATION FROM XY_FILE_SYSTEMS WHERE NAME = ?"))
      {
        l_stmt.setString(1, _name);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          l_rs.next();
          return StorageLocation.forID(l_rs.getInt(1));
        }
      }
    });
  }

  private void update(String p_set, Context p_context, Object... p_values) throws XythosException
  {
    ContextImpl.write(p_context, p_ctx -> {
      try (PreparedStatement l_stmt = p_ctx.getBaseDBConnection().prepareStatement(
             "UPDATE XY_FILE_SYSTEMS SET " + p_set + " WHERE NAME = ?"))
      {
        for (int i = 0; i < p_values.length; i++)
        {
          l_stmt.setObject(i + 1, p_values[i]);
        }
        l_stmt.setString(p_values.length + 1, _name);
        l_stmt.executeUpdate();
      }
      return null;
    });
  }
}
