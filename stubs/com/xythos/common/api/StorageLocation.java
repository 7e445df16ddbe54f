/* Stand-in for the document engine's storage location, written from its callers in src/main/java. */
package com.xythos.common.api;

import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Where a docstore keeps file contents: 0 is the database itself, others are folders (XY_STORAGE_LOCATIONS). */
public class StorageLocation
{
  private final int _id;

  protected StorageLocation(int p_id)
  {
    _id = p_id;
  }

  public static StorageLocation forID(int p_id)
  {
    return new StorageLocation(p_id);
  }

  public int getID()
  {
    return _id;
  }

  /** The location with that Windows or Unix path, or null. */
  public static StorageLocation find(String p_path, Context p_context) throws XythosException
  {
    return ContextImpl.read(p_context, p_ctx -> {
      try (PreparedStatement l_stmt = p_ctx.getBaseDBConnection().prepareStatement(
             "SELECT ID FROM XY_STORAGE_LOCATIONS WHERE UNIX_PATH = ? OR WINDOWS_PATH = ?"))
      {
        l_stmt.setString(1, p_path);
        l_stmt.setString(2, p_path);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          return l_rs.next() ? new StorageLocation(l_rs.getInt(1)) : null;
        }
      }
    });
  }
}
