/* Stand-in for the document engine's external storage location, written from its callers in src/main/java. */
package com.xythos.common.api;

import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;

/** A folder outside the database that holds file contents. */
public class ExternalStorageLocation extends StorageLocation
{
  private ExternalStorageLocation(int p_id)
  {
    super(p_id);
  }

  public static ExternalStorageLocation create(String p_windowsPath, String p_unixPath, Context p_context)
    throws XythosException
  {
    return ContextImpl.write(p_context, p_ctx -> {
      Connection l_con = p_ctx.getBaseDBConnection();
      int l_id = ContextImpl.nextValue(l_con, "xy_storage_locations");
      try (PreparedStatement l_stmt = l_con.prepareStatement(
             "INSERT INTO XY_STORAGE_LOCATIONS (ID, WINDOWS_PATH, UNIX_PATH) VALUES (?, ?, ?)"))
      {
        l_stmt.setInt(1, l_id);
        l_stmt.setString(2, p_windowsPath);
        l_stmt.setString(3, p_unixPath);
        l_stmt.executeUpdate();
      }
      return new ExternalStorageLocation(l_id);
    });
  }
}
