/* Stand-in for the document engine's folder, written from its callers in src/main/java. */
package com.xythos.storageServer.api;

import com.xythos.common.api.XythosException;
import com.xythos.common.dbConnect.JDBCConnection;
import com.xythos.security.ContextImpl;
import com.xythos.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** A folder found in a context. */
public class FileSystemDirectory
{
  private final ContextImpl _context;
  private final String _docstore;
  private final String _path;
  private final int _virtualServer;
  private final int _fileID;

  FileSystemDirectory(ContextImpl p_context, String p_docstore, String p_path, int p_virtualServer, int p_fileID)
  {
    _context = p_context;
    _docstore = p_docstore;
    _path = p_path;
    _virtualServer = p_virtualServer;
    _fileID = p_fileID;
  }

  /** The folder's entry for the principal; the principal gets the docstore's internal id it lacks. */
  public DirectoryAccessControlEntry getAccessControlEntry(String p_principalID) throws XythosException
  {
    return ContextImpl.write(_context, p_ctx -> {
      JDBCConnection l_con = p_ctx.getDBConnection(_docstore);
      Integer l_internalID = null;
      try (PreparedStatement l_stmt = l_con.prepareStatement(
             "SELECT INTERNAL_PRINCIPAL_ID FROM XYF_PRINCIPAL_LOOKUPS WHERE PRINCIPAL_ID = ?"))
      {
        l_stmt.setString(1, p_principalID);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          if (l_rs.next())
          {
            l_internalID = l_rs.getInt(1);
          }
        }
      }
      if (l_internalID == null)
      {
        l_internalID = ContextImpl.nextValue(l_con, "xy_principal_lookups");
        FileSystem.update(l_con, "INSERT INTO XYF_PRINCIPAL_LOOKUPS (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (?, ?)",
                          l_internalID, p_principalID);
        FileSystem.update(l_con, "INSERT INTO XYF_PRINCIPAL_LOOKUP_ALIASES (INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID) VALUES (?, ?)",
                          l_internalID, p_principalID);
      }
      return new DirectoryAccessControlEntry(p_ctx, _docstore, _path, _virtualServer, _fileID, l_internalID);
    });
  }
}
